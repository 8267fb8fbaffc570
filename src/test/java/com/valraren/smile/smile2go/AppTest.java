package com.valraren.smile.smile2go;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app as it starts, with a MockWebServer as the portal; requests go to the app's local server
 * as the web view sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final OkHttpClient mClient = new OkHttpClient.Builder().followRedirects(false).build();
    private MockWebServer mPortal;
    private ActivityController<MainActivity> mApp;
    private WebView mWebView;

    @Before
    public void setUp() throws IOException {
        mPortal = new MockWebServer();
        mPortal.start();
        System.setProperty("smile2go.server.scheme", "http");
        System.setProperty("smile2go.server.host", mPortal.getHostName() + ":" + mPortal.getPort());
        mApp = RunApp.start();
        mWebView = mApp.get().findViewById(R.id.web_view);
    }

    @After
    public void tearDown() throws IOException {
        mApp.destroy();
        mPortal.shutdown();
    }

    private Response send(Request.Builder request) throws IOException {
        return mClient.newCall(request.header("User-Agent", "Mozilla/5.0" + NanoHTTPDRequestHandler.SMILE2GO_ID)
                .build()).execute();
    }

    private Response get(String pathAndQuery) throws IOException {
        return send(new Request.Builder().url(Config.getStartUrl() + pathAndQuery));
    }

    @Test
    public void startsTheLocalServerAndLoadsTheStartUrlAfterTheSplash() throws Exception {
        assertEquals(Config.getStartUrl(), shadowOf(mWebView).getLastLoadedUrl());
        assertTrue(mWebView.getSettings().getUserAgentString().endsWith(NanoHTTPDRequestHandler.SMILE2GO_ID));

        mPortal.enqueue(new MockResponse().setBody("portal page"));
        try (Response response = get("/page?x=1")) {
            assertEquals("portal page", response.body().string());
        }
        RecordedRequest request = mPortal.takeRequest();
        assertEquals("/page?x=1", request.getPath());
        assertEquals(Config.getServerHost(), request.getHeader("Host"));
    }

    @Test
    public void showsAPushNotificationAndOpensItsLink() {
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(
                "Offer", "Two for one", Collections.singletonMap("link_url", Config.getServerUrl() + "/offer")));
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offer", shadowOf(dialog).getTitle());
        assertEquals("Two for one", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Config.getStartUrl() + "/offer", shadowOf(mWebView).getLastLoadedUrl());
    }
}
