/*
 * Builds a caching request handler from the connectivity service and database helper, serves it
 * through a local HTTP server, and after a splash delay points a JavaScript-enabled web view at
 * the start URL. Push notifications arrive as local broadcasts and are shown as dialogs that can
 * open their link in the same web view. onDestroy unregisters the receiver, stops the server and
 * closes the database.
 */
package com.valraren.smile.smile2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Interceptor;

/**
 * Starts the local proxy server and shows the portal through it in a web view.
 */
public class MainActivity extends Activity {
    private DatabaseHelper mDatabaseHelper;
    private NanoHTTPDServer mServer;
    private WebView mWebView;

    private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each occurrence of the server URL is replaced by the start URL, so the dialog's
            // button opens the matching page under the start URL instead of the server address.
            final String linkUrl = intent.getStringExtra("link_url")
                    .replace(Config.getServerUrl(), Config.getStartUrl());
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(intent.getStringExtra("title"))
                    .setMessage(intent.getStringExtra("message"))
                    .setPositiveButton(R.string.open_link, (dialog, which) -> mWebView.loadUrl(linkUrl))
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDatabaseHelper = new DatabaseHelper(this);
        CacheURLProtocol cacheURLProtocol = new CacheURLProtocol(
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE), mDatabaseHelper,
                new ArrayList<Interceptor>(), this);
        // A startup failure is only logged; the rest of onCreate still runs and the web view still
        // loads the start URL.
        try {
            mServer = new NanoHTTPDServer(Config.getLocalPort());
            mServer.setHandler(new NanoHTTPDRequestHandler(cacheURLProtocol));
            mServer.start();
        } catch (IOException e) {
            CustCrashlytics.logException(e); e.printStackTrace();
        }

        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The handler's identifier is appended to the default user agent, so every request from
        // this web view carries it.
        mWebView.getSettings().setUserAgentString(
                mWebView.getSettings().getUserAgentString() + NanoHTTPDRequestHandler.SMILE2GO_ID);
        // A plain WebViewClient keeps navigation inside this web view instead of handing links to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        final View splash = findViewById(R.id.splash);
        // The splash is hidden and the start URL loaded together, on the main thread, once the
        // configured delay has passed.
        mWebView.postDelayed(() -> {
            splash.setVisibility(View.GONE);
            mWebView.loadUrl(Config.getStartUrl());
        }, Config.getSplashScreenDurationMillis());

        LocalBroadcastManager.getInstance(this).registerReceiver(mPushReceiver,
                new IntentFilter(FirebaseMessagingService.PUSH_NOTIFICATION));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushReceiver);
        mServer.stop();
        mDatabaseHelper.close();
        super.onDestroy();
    }
}
