/*
 * Serves a local web server's requests from the database cache or by forwarding them through an
 * OkHttp client that does not follow redirects. Offline, cached pages are served only while a
 * login request is stored. Online, unexpired entries are served, 2xx replies are stored and
 * replayed from the cache, and a reply carrying x-authenticate triggers a resend of the stored
 * login request. sendRequest adds cookies and identification headers, stores login requests,
 * clears state on logout and rewrites location and set-cookie headers for the local host. The
 * learned login form pattern is static and shared by all instances.
 */
package com.valraren.smile.smile2go;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valraren.smile.smile2go.model.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Serves requests from the local cache or forwards them to the remote server.
 * <br>
 * "location" headers pointing to the remote server are changed to point to the local server,
 * so no redirects have to propagate to the web view.
 */
public class CacheURLProtocol {
    /**
     * Set from the pattern="..." value of any x-authenticate header seen. Until one has been seen,
     * isLoginRequest treats no request as a login.
     */
    private static String sLoginFormPattern;

    private OkHttpClient client;
    private ConnectivityManager mConnectivityManager;
    private DatabaseHelper mDatabaseHelper;
    private CacheManager mCacheManager;
    private Context mContext;
    /**
     * SimpleDateFormat keeps mutable state, so this shared instance is only used inside a lock in
     * isExpired.
     */
    private static SimpleDateFormat expireDateFormatter =
            new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private String TAG = this.getClass().getName();

    public CacheURLProtocol(ConnectivityManager connectivityManager, DatabaseHelper databaseHelper,
                            @NonNull List<Interceptor> interceptorList, Context context) {
        mDatabaseHelper = databaseHelper;
        mConnectivityManager = connectivityManager;
        mCacheManager = new CacheManager(mDatabaseHelper);
        mContext = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptorList) {
            builder.addInterceptor(interceptor);
        }
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        // Redirects are not followed, so 3xx replies reach sendRequest, where their location
        // header is rewritten to the local server.
        client = builder.followRedirects(false).followSslRedirects(false).build();
    }

    public NanoHTTPD.Response handleRequest(Request request)
            throws ConnectionException {
        String url = request.url().url().toString();
        NanoHTTPD.Response response = null;
        try {
            ResponseWrapper cachedResponse = mCacheManager.getResponse(url);

            if (isOffline()) {
                Request req = mCacheManager.getLoginRequest();
                // Without a stored login request, as after logout, cached pages are withheld and a
                // 503 with a short text body is returned.
                if (cachedResponse != null && req != null)
                    response = serveFromCache(cachedResponse);
                else response = NanoHTTPD.newFixedLengthResponse
                        (NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                                NanoHTTPD.MIME_HTML, "user is offline");
            } else {
                // isExpired also treats cached entries carrying x-authenticate as expired, so
                // while online those are fetched again.
                if (cachedResponse != null && !isExpired(cachedResponse)) {
                    response = serveFromCache(cachedResponse);
                } else {
                    response = sendRequest(request);
                    if (response != null) {
                        NanoHTTPD.Response.IStatus status = response.getStatus();
                        // Only 2xx replies are stored. Other statuses, including 3xx ones with
                        // rewritten locations, go to the client as received.
                        if (status != null && status.getRequestStatus() >= 200 && status.getRequestStatus() <= 299) {
                            mCacheManager.putResponse(url, response);
                            // The reply is rebuilt from the stored row, which carries status,
                            // content type and body but none of the received headers.
                            cachedResponse = mCacheManager.getResponse(url);
                            response = serveFromCache(cachedResponse);
                        }
                    }
                }

                // If the reply asks for authentication, the stored login request is resent and its
                // reply replaces the original. The original request is not retried.
                if (response != null && isLoginRequired(response)) {
                    Request loginRequest = mCacheManager.getLoginRequest();
                    if (loginRequest != null)
                        response = sendRequest(loginRequest);
                }
            }
        } catch (SQLException e) {
            // Failures are only printed, and the method then returns whatever response was built,
            // possibly null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public NanoHTTPD.Response sendRequest(Request request)
            throws IOException {
        NanoHTTPD.Response nanoResponse = null;
        try {
            Request.Builder builder = request.newBuilder();
            refreshCookiesForRequest(builder);
            builder.header("X-User-Agent", Config.getUserAgent());
            Request builtRequest;
            // A login request gets device headers and is persisted before it is sent, so later
            // offline sessions and x-authenticate replies can replay it.
            if (isLoginRequest(request)) {
                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                if (firebaseToken == null) firebaseToken = "";
                builder.header("X-FCM-Device-Token", firebaseToken);
                builder.header("X-Device-ID", Config.getDeviceId(mContext));
                builtRequest = builder.build();
                mCacheManager.putLoginRequest(builtRequest);
            } else if (isLogoutRequest(request)) {
                // Logout clears all web view cookies and the cache before forwarding. If clearing
                // the cache throws, the catch below returns null and nothing is sent.
                CookieManager.getInstance().removeAllCookies(null);
                mCacheManager.clearCache();
                builtRequest = builder.build();
            } else {
                builtRequest = builder.build();
            }
            // A network failure throws IOException, which is caught below, so callers get null.
            Response response = client.newCall(builtRequest).execute();
            if (response == null) return null;
            // toMultimap gives lowercase header names, which is why the comparisons below use
            // lowercase keys.
            Map<String, List<String>> headerResponseMultiMap = response.headers().toMultimap();
            String type = null;
            MediaType mediaType = response.body().contentType();
            // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html".
            if (mediaType != null) type = mediaType.type() + "/" + mediaType.subtype();
            nanoResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.lookup(response.code())
                    , type, response.body().byteStream(), response.body().contentLength());
            for (Map.Entry<String, List<String>> entry : headerResponseMultiMap.entrySet()) {
                String key = entry.getKey();
                for (String value : entry.getValue()) {
                    // Only the part equal to getServerUrl() is replaced by getStartUrl(), and the
                    // path is kept. A location naming the host under another scheme contains the
                    // host but not the server URL, so it is forwarded unchanged.
                    if (key.equals("location") && value.contains(Config.getServerHost())) {
                        value = value.replace(Config.getServerUrl(), Config.getStartUrl());
                        nanoResponse.addHeader(key, value);
                    } else {
                        if (key.equals("set-cookie")) {
                            if (value != null && !value.equals("")) {
                                // Strip the domain and secure attributes so the cookie is accepted
                                // for the local host.
                                String setCookieHeader = value;
                                // For example "sid=a; domain=x; secure; path=/" becomes "sid=a;
                                // path=/". The patterns need a leading space and a trailing
                                // semicolon and are case-sensitive, so a final "; secure" or a
                                // "Domain=" attribute survives.
                                setCookieHeader = setCookieHeader.replaceAll(" domain=[^;]*;", "");
                                setCookieHeader = setCookieHeader.replaceAll(" secure;", "");
                                // Storing it for the local host lets refreshCookiesForRequest send
                                // it with later requests.
                                CookieManager.getInstance().setCookie(Config.getLocalHost(),
                                                                      setCookieHeader);
                                nanoResponse.addHeader(key, setCookieHeader);
                            }
                        } else {
                            // a repeated header is forwarded as one, its values joined
                            String previous = nanoResponse.getHeader(key);
                            nanoResponse.addHeader(key, previous == null ? value : previous + ", " + value);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return nanoResponse;
    }

    private void refreshCookiesForRequest(final Request.Builder builder) {

        // Cookies are read from the local host's entry, where sendRequest stores the ones the
        // server sets.
        String cookie = CookieManager.getInstance().getCookie(Config.getLocalHost());
        // oh we do have we cookies for that domain, so let's add them
        if (cookie != null && !cookie.equals("")) {
            builder.header("Cookie", cookie);
        }
    }

    private NanoHTTPD.Response serveFromCache(ResponseWrapper cachedResponse) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.lookup(cachedResponse.getColCode()),
                cachedResponse.getColContentType(),
                new ByteArrayInputStream(cachedResponse.getColBody()),
                cachedResponse.getColBody().length);
    }

    public static String decompress(byte[] compressed) throws IOException {
        final StringBuilder outStr = new StringBuilder();
        if ((compressed == null) || (compressed.length == 0)) return "";
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
        String line;
        // readLine strips line terminators, so lines are concatenated: text with the two lines "a"
        // and "b" decompresses to "ab".
        while ((line = bufferedReader.readLine()) != null) {
            outStr.append(line);
        }
        return outStr.toString();
    }

    private boolean isOffline() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, and so does one that exists but is not connected.
        return !(info != null && info.isConnected());
    }

    private boolean isExpired(ResponseWrapper response) {
        // Calling isLoginRequired here can also update the stored login form pattern. An entry
        // without an expires header counts as expired.
        if (isLoginRequired(response)) return true;
        String expireHeaderValue = response.header("expires");
        if (expireHeaderValue != null) return isExpired(expireHeaderValue);
        else return true;
    }

    private boolean isExpired(@NonNull String expireHeaderValue) {
        Date dateNow = new Date();
        try {
            // Only a parseable date later than now returns false. An empty value, a parse failure
            // or any other error counts as expired.
            if (!expireHeaderValue.equals("")) {
                Date expiredDate;
                synchronized (expireDateFormatter) { // shared by the server's request threads
                    // Setting the zone and parsing both happen under the lock, so no other thread
                    // changes the formatter between them.
                    expireDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    expiredDate = expireDateFormatter.parse(expireHeaderValue);
                }
                if (dateNow.before(expiredDate)) return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return true;
    }

    private boolean isLoginRequired(ResponseWrapper response) {
        boolean loginRequired = false;
        // Besides the check, a present header updates the static login form pattern.
        String xAuthenticateHeader = response.header("x-authenticate");
        if (xAuthenticateHeader != null) {
            loginRequired = true;
            extractLoginFormPattern(xAuthenticateHeader);
        }
        return loginRequired;
    }

    private boolean isLoginRequired(NanoHTTPD.Response response) {
        boolean loginRequired = false;
        String xAuthenticateHeader = response.getHeader("x-authenticate");
        if (xAuthenticateHeader != null) {
            loginRequired = true;
            extractLoginFormPattern(xAuthenticateHeader);
        }
        return loginRequired;
    }

    private void extractLoginFormPattern(String xAuthenticateHeader) {
        // For a header containing pattern="user_login" the group is user_login. With no match, the
        // previous pattern is kept.
        Pattern pattern = Pattern.compile("pattern=\"([^\"]+)");
        Matcher m = pattern.matcher(xAuthenticateHeader);
        if (m.find())
            sLoginFormPattern = m.group(1);
    }

    private boolean isLoginRequest(Request request) {
        // The conditions short-circuit, so the body is read only for form-encoded POSTs once a
        // pattern is known. The match is a plain substring search.
        return request.method().equals("POST") && request.header("content-type") != null &&
                request.header("content-type").contains("application/x-www-form-urlencoded") &&
                sLoginFormPattern != null && !sLoginFormPattern.equals("") &&
                bodyToString(request).contains(sLoginFormPattern);
    }

    private boolean isLogoutRequest(Request request) {
        // This is a plain substring test, so any URL containing /logout counts, such as
        // /logout-info.
        return request.url().url().toString().contains(Config.getServerLogoutPathPattern());
    }

    private static String bodyToString(final Request request) {
        // If writing the body fails, this fallback text is returned and matched against instead.
        String s = "did not work";
        try {
            final Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            s = buffer.readUtf8();
        } catch (final IOException e) {
        }
        return s;
    }

    public class ConnectionException extends Exception {
        public ConnectionException(String message) {
            super(message);
        }

    }
}
