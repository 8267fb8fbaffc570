/*
 * Drives the whole app against a fake portal. Each test starts a fresh MockWebServer, points the
 * app at it through the system properties that Config reads, starts MainActivity through
 * RunApp.start, and then sends OkHttp requests to the app's local server at Config.getStartUrl().
 * The mock portal answers with the queued MockResponses in the order they were queued, and
 * takeRequest returns each request the app forwarded in turn. That lets a test check both what the
 * client got back and what the portal received. The helpers add the app's user agent marker and
 * close each response, and logIn leaves behind a captured login request and a session cookie.
 */
package com.valraren.smile.smile2go;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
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
    /**
     * Redirects are not followed, so the test sees the app's 302 and its rewritten Location.
     * Following it would also send another request and use up a queued portal response.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder().followRedirects(false).build();
    private MockWebServer mPortal;
    private ActivityController<MainActivity> mApp;
    private WebView mWebView;

    @Before
    public void setUp() throws IOException {
        // Each test gets its own server on a new port, and it is shut down in tearDown.
        mPortal = new MockWebServer();
        mPortal.start();
        // These properties must be set before RunApp.start, so that Config builds the server URL
        // from the mock portal's host and port. The scheme is http because the MockWebServer is
        // not set up for TLS.
        System.setProperty("smile2go.server.scheme", "http");
        System.setProperty("smile2go.server.host", mPortal.getHostName() + ":" + mPortal.getPort());
        mApp = RunApp.start();
        // RunApp.start has already let the splash pass, so the web view exists and has loaded the
        // start URL by this point.
        mWebView = mApp.get().findViewById(R.id.web_view);
    }

    @After
    public void tearDown() throws IOException {
        mApp.destroy();
        mPortal.shutdown();
    }

    /**
     * The SMILE2GO_ID suffix is the one the web view's user agent ends with (checked in the first
     * test). Without it, the local server answers 403 unless the URL is signed (see
     * letsOtherUserAgentsInOnlyWithASignedUrl).
     */
    private Response send(Request.Builder request) throws IOException {
        return mClient.newCall(request.header("User-Agent", "Mozilla/5.0" + NanoHTTPDRequestHandler.SMILE2GO_ID)
                .build()).execute();
    }

    /**
     * The path and query are appended to the local start URL. For example, "/page?x=1" becomes
     * Config.getStartUrl() + "/page?x=1".
     */
    private Response get(String pathAndQuery) throws IOException {
        return send(new Request.Builder().url(Config.getStartUrl() + pathAndQuery));
    }

    /**
     * The response is closed after its whole body is read as a string, which releases the
     * connection.
     */
    private String body(Response response) throws IOException {
        try (Response closed = response) {
            return closed.body().string();
        }
    }

    /**
     * Builds an RFC 1123 date in UTC for an Expires header. For example, expires(60) is one minute
     * ahead and expires(-60) is one minute in the past.
     */
    private static String expires(int secondsAhead) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(secondsAhead));
    }

    /** The portal asks for its login form; the user sends it and is redirected, with a session cookie. */
    private void logIn() throws IOException {
        // A 401 whose X-Authenticate names the form field trip_login is the portal asking for a
        // login. Its body is passed through to the client unchanged.
        mPortal.enqueue(new MockResponse().setResponseCode(401)
                .setHeader("X-Authenticate", "Form pattern=\"trip_login\"").setBody("login form"));
        assertEquals("login form", body(get("/account")));
        // The Set-Cookie carries the portal's domain and the secure flag, which the app rewrites
        // for its local host (see keepsTheCookieForTheLocalHostAndTurnsRedirectsToTheApp).
        mPortal.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", Config.getServerUrl() + "/account")
                .setHeader("Set-Cookie", "session=42; domain=" + mPortal.getHostName() + "; secure; path=/"));
        // The POST carries the trip_login field named in the pattern, so the app stores it as the
        // login request. Together with /account, this makes two portal requests.
        body(send(new Request.Builder().url(Config.getStartUrl() + "/login")
                .post(new FormBody.Builder().add("trip_login", "1").add("user", "anna").build())));
    }

    @Test
    public void startsTheLocalServerAndLoadsTheStartUrlAfterTheSplash() throws Exception {
        assertEquals(Config.getStartUrl(), shadowOf(mWebView).getLastLoadedUrl());
        // The user agent marker is what lets the web view's own requests past the local server's
        // check.
        assertTrue(mWebView.getSettings().getUserAgentString().endsWith(NanoHTTPDRequestHandler.SMILE2GO_ID));

        mPortal.enqueue(new MockResponse().setBody("portal page"));
        assertEquals("portal page", body(get("/page?x=1")));
        RecordedRequest request = mPortal.takeRequest();
        assertEquals("/page?x=1", request.getPath());
        // The portal sees the server's Host, not the local server's, so the app rewrites Host when
        // it forwards.
        assertEquals(Config.getServerHost(), request.getHeader("Host"));
    }

    @Test
    public void showsAPushNotificationAndOpensItsLink() {
        // The message is passed to the app's service directly. Its link_url data points at the
        // portal's server URL.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(
                "Offer", "Two for one", Collections.singletonMap("link_url", Config.getServerUrl() + "/offer")));
        // Running the main looper shows the dialog that the service posted.
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offer", shadowOf(dialog).getTitle());
        assertEquals("Two for one", shadowOf(dialog).getMessage());
        // Pressing the positive button loads the link with the server URL swapped for the local
        // start URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Config.getStartUrl() + "/offer", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void forwardsARequestWithTheHeadersRewritten() throws Exception {
        // The portal's status, Content-Type and body must reach the client unchanged.
        mPortal.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/plain")
                .setBody("no such trip"));
        try (Response response = send(new Request.Builder().url(Config.getStartUrl() + "/trips?city=Rome")
                .header("Referer", Config.getStartUrl() + "/").header("Origin", Config.getStartUrl())
                .header("Accept-Encoding", "gzip").header("Cookie", "web=view"))) {
            assertEquals(404, response.code());
            assertEquals("text/plain", response.header("Content-Type"));
            assertEquals("no such trip", response.body().string());
        }
        RecordedRequest request = mPortal.takeRequest();
        assertEquals("/trips?city=Rome", request.getPath());
        // Referer and Origin are mapped back from the local start URL to the server URL.
        assertEquals(Config.getServerUrl() + "/", request.getHeader("Referer"));
        assertEquals(Config.getServerUrl(), request.getHeader("Origin"));
        // Accept-Encoding is forced to identity. The web view's own Cookie header is not
        // forwarded.
        assertEquals("identity", request.getHeader("Accept-Encoding"));
        assertNull(request.getHeader("Cookie"));
        // NanoHTTPD adds a remote-addr entry to the headers it parses, and this checks that the
        // app does not pass it on to the portal.
        assertNull(request.getHeader("remote-addr"));
        assertEquals(Config.getUserAgent(), request.getHeader("X-User-Agent"));

        // Once the portal is down, forwarding fails and the app answers 500.
        mPortal.shutdown();
        try (Response response = get("/trips")) {
            assertEquals(500, response.code());
        }
    }

    @Test
    public void servesPagesFromTheCacheUntilTheyExpireOrAskForALogin() throws Exception {
        // The responses are queued in the order the six gets consume them. Trace: /fresh expires
        // in 60 seconds, so the second get is served from the cache and makes no portal request.
        // /stale had already expired, so it is fetched again. /asks carries X-Authenticate, so it
        // is not served from the cache even with a future Expires. That gives 1 + 2 + 2 = 5 portal
        // requests.
        mPortal.enqueue(new MockResponse().setHeader("Expires", expires(60)).setBody("fresh"));
        mPortal.enqueue(new MockResponse().setHeader("Expires", expires(-60)).setBody("stale"));
        mPortal.enqueue(new MockResponse().setBody("stale, again"));
        mPortal.enqueue(new MockResponse().setHeader("Expires", expires(60))
                .setHeader("X-Authenticate", "Form pattern=\"cache_login\"").setBody("asks"));
        mPortal.enqueue(new MockResponse().setBody("asks, again"));
        assertEquals("fresh", body(get("/fresh")));
        assertEquals("fresh", body(get("/fresh")));
        assertEquals("stale", body(get("/stale")));
        assertEquals("stale, again", body(get("/stale")));
        assertEquals("asks", body(get("/asks")));
        assertEquals("asks, again", body(get("/asks")));
        assertEquals(5, mPortal.getRequestCount());
    }

    @Test
    public void servesTheCacheOfflineOnlyWhenALoginIsStored() throws Exception {
        mPortal.enqueue(new MockResponse().setBody("my trips"));
        assertEquals("my trips", body(get("/trips")));
        // With no active network and no stored login, the cached page is refused with 503.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so that it can be restored before logIn.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        try (Response response = get("/trips")) {
            assertEquals(503, response.code());
            assertEquals("user is offline", response.body().string());
        }
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        // Once a login is stored, the cached /trips is served offline. Portal requests: /trips,
        // then /account and /login, for a total of 3.
        logIn();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals("my trips", body(get("/trips")));
        assertEquals(3, mPortal.getRequestCount());
    }

    @Test
    public void forwardsFormsAndFiles() throws Exception {
        // There is one empty response for each of the three posts below, consumed in order.
        mPortal.enqueue(new MockResponse());
        mPortal.enqueue(new MockResponse());
        mPortal.enqueue(new MockResponse());
        body(send(new Request.Builder().url(Config.getStartUrl() + "/search")
                .post(new FormBody.Builder().add("city", "Rome").add("city", "Milan").build())));
        body(send(new Request.Builder().url(Config.getStartUrl() + "/upload").post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("note", "passport").addFormDataPart("note", "visa")
                .addFormDataPart("photo", "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), "JPEG bytes"))
                .build())));
        body(send(new Request.Builder().url(Config.getStartUrl() + "/api")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"city\":\"Rome\"}"))));

        RecordedRequest form = mPortal.takeRequest();
        assertTrue(form.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // A repeated form field keeps both values, in their original order.
        assertEquals("city=Rome&city=Milan", form.getBody().readUtf8());
        RecordedRequest upload = mPortal.takeRequest();
        assertEquals("/upload", upload.getPath());
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        String parts = upload.getBody().readUtf8();
        // Each multipart part is re-encoded with its own Content-Length: 8 for "passport", 4 for
        // "visa" and 10 for "JPEG bytes". The file part keeps its filename and content type.
        assertTrue(parts, parts.contains("name=\"note\"\r\nContent-Length: 8\r\n\r\npassport"));
        assertTrue(parts, parts.contains("name=\"note\"\r\nContent-Length: 4\r\n\r\nvisa"));
        assertTrue(parts, parts.contains("name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg"
                + "\r\nContent-Length: 10\r\n\r\nJPEG bytes"));
        RecordedRequest json = mPortal.takeRequest();
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"city\":\"Rome\"}", json.getBody().readUtf8());

        // An empty POST body with no media type is still forwarded and answered.
        mPortal.enqueue(new MockResponse().setBody("liked"));
        assertEquals("liked", body(send(new Request.Builder().url(Config.getStartUrl() + "/like")
                .post(RequestBody.create(null, new byte[0])))));
    }

    @Test
    public void capturesTheLoginAndSendsItAgainWhenThePortalAsksForIt() throws Exception {
        logIn();
        // The first portal request is /account, so it is skipped here to reach the login POST.
        mPortal.takeRequest();
        RecordedRequest login = mPortal.takeRequest();
        // The header is empty because FirebaseInstanceId.getToken gives null here.
        assertEquals("", login.getHeader("X-FCM-Device-Token"));
        assertEquals(Config.getDeviceId(mApp.get()), login.getHeader("X-Device-ID"));
        DatabaseHelper database = new DatabaseHelper(mApp.get());
        // A new helper reads what the app stored, which is exactly one captured login.
        assertEquals(1, database.getLoginRequestDao().countOf());
        database.close();

        // The portal asks for the same form on /bookings. The app replays the stored POST /login
        // and returns the next response to the client, so the portal sees /bookings and then
        // /login.
        mPortal.enqueue(new MockResponse().setResponseCode(401).setHeader("X-Authenticate", "Form pattern=\"trip_login\""));
        mPortal.enqueue(new MockResponse().setBody("logged in again"));
        assertEquals("logged in again", body(get("/bookings")));
        assertEquals("/bookings", mPortal.takeRequest().getPath());
        RecordedRequest again = mPortal.takeRequest();
        assertEquals("POST /login HTTP/1.1", again.getRequestLine());
        assertEquals("trip_login=1&user=anna", again.getBody().readUtf8());
        assertEquals(Config.getDeviceId(mApp.get()), again.getHeader("X-Device-ID"));
    }

    @Test
    public void logoutClearsTheCookieAndBothTables() throws Exception {
        // Before logout there is a session cookie, a stored login and a cached /trips. The checks
        // below find all three gone.
        logIn();
        mPortal.enqueue(new MockResponse().setBody("my trips"));
        body(get("/trips"));
        mPortal.enqueue(new MockResponse().setBody("bye"));
        assertEquals("bye", body(get("/logout")));

        // The cookie is looked up for the local host, because that is where the app puts the
        // portal's session cookie.
        String cookie = CookieManager.getInstance().getCookie(Config.getLocalHost());
        assertTrue(cookie, cookie == null || !cookie.contains("session"));
        DatabaseHelper database = new DatabaseHelper(mApp.get());
        CacheManager stored = new CacheManager(database);
        assertNull(stored.getResponse(Config.getServerUrl() + "/trips"));
        assertNull(stored.getLoginRequest());
        database.close();
    }

    @Test
    public void keepsTheCookieForTheLocalHostAndTurnsRedirectsToTheApp() throws Exception {
        // The 302 carries two Set-Cookie headers and two Vary headers.
        mPortal.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", Config.getServerUrl() + "/home")
                .setHeader("Set-Cookie", "lang=it; path=/").addHeader("Vary", "Accept").addHeader("Vary", "Cookie")
                .addHeader("Set-Cookie", "session=42; domain=" + mPortal.getHostName() + "; secure; path=/"));
        mPortal.enqueue(new MockResponse());
        try (Response response = get("/")) {
            // Location is rewritten from the server URL to the local start URL. The two Vary
            // values come back as one comma-joined header.
            assertEquals(Config.getStartUrl() + "/home", response.header("Location"));
            assertEquals("Accept, Cookie", response.header("Vary"));
            // OkHttp's header() returns the last value, here the session cookie with its domain
            // and secure flag removed. Without those, the web view keeps it for the plain-http
            // local host.
            assertEquals("session=42; path=/", response.header("Set-Cookie"));
        }
        body(get("/home"));
        mPortal.takeRequest();
        // Both cookies set by the redirect are sent on to the portal.
        assertEquals("lang=it; session=42", mPortal.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void letsOtherUserAgentsInOnlyWithASignedUrl() throws Exception {
        mPortal.enqueue(new MockResponse().setBody("voucher"));
        // A request with the user agent curl is refused with 403.
        Request.Builder plain = new Request.Builder().url(Config.getStartUrl() + "/voucher").header("User-Agent", "curl");
        try (Response response = mClient.newCall(plain.build()).execute()) {
            assertEquals(403, response.code());
        }
        // OkHttp adds its own User-Agent by default, so a network interceptor strips it to test a
        // request that has none.
        OkHttpClient withoutUserAgent = mClient.newBuilder().addNetworkInterceptor(
                chain -> chain.proceed(chain.request().newBuilder().removeHeader("User-Agent").build())).build();
        try (Response response = withoutUserAgent.newCall(plain.build()).execute()) {
            assertEquals(403, response.code());
        }
        // url() changes the same builder, so signed and plain are one object.
        Request.Builder signed = plain.url(UrlSigner.sign(Config.getStartUrl() + "/voucher"));
        assertEquals("voucher", body(mClient.newCall(signed.build()).execute()));
        mPortal.enqueue(new MockResponse().setBody("half price"));
        // The query contains an escaped % and a bare name, and it still matches its signature.
        signed.url(UrlSigner.sign(Config.getStartUrl() + "/voucher?code=50%25+off&gift"));
        assertEquals("half price", body(mClient.newCall(signed.build()).execute()));
        // Only the two signed requests reach the portal; both 403s are answered locally.
        assertEquals(2, mPortal.getRequestCount());
    }

    @Test
    public void decompressesAGzipBody() throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            // The non-ASCII text checks that the decompressed bytes are decoded as UTF-8.
            out.write("Grüße aus Rom".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("Grüße aus Rom", CacheURLProtocol.decompress(gzipped.toByteArray()));
    }
}
