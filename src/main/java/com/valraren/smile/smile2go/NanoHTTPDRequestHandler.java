/*
 * Turns each request from the local NanoHTTPDServer into an OkHttp request to the configured
 * server and returns whatever CacheURLProtocol produces for it. A request is admitted only when
 * its user-agent contains SMILE2GO_ID or its path and query carry a signature that UrlSigner
 * accepts; others get 403. Headers are copied with host, referer and origin rewritten to the
 * server and compression disabled, while client address and cookie headers are left out. A POST
 * body is rebuilt as raw, multipart or url-encoded data, and when no response comes back an empty
 * 500 is returned.
 */
package com.valraren.smile.smile2go;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class NanoHTTPDRequestHandler implements NanoHTTPDServer.ProxyHandler {
    private String TAG = getClass().getName();
    private CacheURLProtocol mCacheURLProtocol;
    /**
     * Matched as a substring of the user-agent, leading space included, so it must follow other
     * user-agent text.
     */
    public static String SMILE2GO_ID = " smile2GO";

    public NanoHTTPDRequestHandler(CacheURLProtocol cacheURLProtocol) {
        mCacheURLProtocol = cacheURLProtocol;
    }

    private boolean allowRequest(NanoHTTPD.IHTTPSession session){
        String userAgent = session.getHeaders().get("user-agent");
        if (userAgent != null && userAgent.contains(SMILE2GO_ID)) {
            return true;
        }
        // check signature
        String url = session.getUri();
        // The query is appended only when non-empty, e.g. "/page" with "a=1&_sgn=X" gives
        // "/page?a=1&_sgn=X", the shape UrlSigner.sign produces.
        if (session.getQueryParameterString() != null && !session.getQueryParameterString().equals("")) {
            url += "?" + session.getQueryParameterString();
        }
        return UrlSigner.validateAndStripSignature(url) != null;
    }

    @Override
    public NanoHTTPD.Response handleRequest(NanoHTTPD.Method method, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response nanoResponse = null;
        String queryParam = null;
        if (!allowRequest(session)) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, NanoHTTPD.MIME_HTML, "Was versuchst du da? ;-)");
        }
        // OkHttp request builders default to GET, so every method other than POST is forwarded as
        // a GET without a body.
        Request.Builder requestBuilder = new Request.Builder();
        queryParam = session.getQueryParameterString();
        if (queryParam != null) {
            // The query, including any _sgn pair, is forwarded unchanged after the server URL and
            // path.
            requestBuilder.url(Config.getServerUrl() + session.getUri() + "?" + queryParam);
        }
        else {
            requestBuilder.url(Config.getServerUrl() + session.getUri());
        }
        Map<String, String> headerValueMap = session.getHeaders();
        // The exact lower-case name comparisons below depend on the session's header names being
        // lower-case.
        for (Map.Entry<String, String> entry : headerValueMap.entrySet()) {
            String stringKey = entry.getKey();
            String stringValue = entry.getValue();
            String modifiedValue = stringValue;
            if (stringKey.equals("host")) {
                modifiedValue = Config.getServerHost();
            }
            else if (stringKey.equals("referer")) {
                modifiedValue = Config.getServerUrl() + "/";
            }
            else if (stringKey.equals("origin")) {
                modifiedValue = Config.getServerUrl();
            }
            else if (stringKey.toLowerCase().equals("accept-encoding")){
                // Asks the server for an uncompressed body.
                modifiedValue = "identity";
            }

            // These three headers are never forwarded; every other header is, with its value
            // possibly rewritten above.
            if (!stringKey.equals("http-client-ip") && !stringKey.equals("remote-addr") && !stringKey.equals("cookie")) {
                requestBuilder.header(stringKey, modifiedValue);
            }
        }
        if (method == NanoHTTPD.Method.POST) {
            HashMap<String, String> files = new HashMap<>();
            try {
                // Parse errors are only printed, and the body is rebuilt from whatever was parsed.
                session.parseBody(files);
            }  catch (IOException e) {
                e.printStackTrace();
            } catch (NanoHTTPD.ResponseException e2) {
                e2.printStackTrace();
            }
            Map<String, List<String>> paramsValueMap = session.getParameters();
            if (files.containsKey("postData")) {// raw body, such as JSON; its content-type header is copied above
                // A null media type leaves the copied content-type header to describe the raw
                // body.
                requestBuilder.post(RequestBody.create(null, files.get("postData")));
            }
            else if (!files.isEmpty()) {// MultipartBody
                MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, List<String>> entry : paramsValueMap.entrySet()) {
                    String stringKey = entry.getKey();
                    // Only the first value of a file field is used, as the part's filename.
                    String stringValue = entry.getValue().get(0);
                    if (files.containsKey(stringKey)) {
                        File file2copy = new File(files.get(stringKey));
                        // add file part to Multipart if upload field
                        if (file2copy.isFile()) {
                            // use binary format for file parts
                            requestBodyBuilder.addFormDataPart(stringKey, stringValue, RequestBody.create(MediaType.parse("image/jpeg"), file2copy));
                        } else {
                            // use string param format if file not exists
                            requestBodyBuilder.addFormDataPart(stringKey, stringValue);
                        }
                    } else {
                        // use string param format if no file part, a part for each value
                        for (String value : entry.getValue()) {
                            requestBodyBuilder.addFormDataPart(stringKey, value);
                        }
                    }
                }
                requestBuilder.post(requestBodyBuilder.build());
            }
            else {// FormBody
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, List<String>> entry : paramsValueMap.entrySet()) {
                    String stringKey = entry.getKey();
                    for (String stringValue : entry.getValue()) {
                        // Each value of a repeated field becomes its own form pair.
                        formBuilder.add(stringKey, stringValue);
                    }
                }
                requestBuilder.post(formBuilder.build());
            }
        }
        Request request = requestBuilder.build();
        try {
            // A ConnectionException leaves nanoResponse null, which turns into the 500 below.
            nanoResponse = mCacheURLProtocol.handleRequest(request);
        } catch (CacheURLProtocol.ConnectionException e) {
            e.printStackTrace();
        }
        if (nanoResponse == null) {
            nanoResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_HTML, "");
        }
        return nanoResponse;
    }
}
