/*
 * Runs a local HTTP server that hands every request to the ProxyHandler installed with setHandler
 * and returns its response. Before that it normalises the content-type header to UTF-8, and
 * afterwards it marks the response to close the connection. setHandler must be called before the
 * first request arrives, because serve calls the handler without a null check.
 */
package com.valraren.smile.smile2go;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

public final class NanoHTTPDServer extends NanoHTTPD {
    private String TAG = getClass().getName();
    private ProxyHandler mProxyHandler;

    public NanoHTTPDServer(int port) throws IOException {
        super(port);
    }

    @Override
    public void start() throws IOException {
        super.start();
        Log.e(TAG, "Running! Point your browers to http://localhost:" + this.getListeningPort());
    }

    @Override public Response serve(IHTTPSession session) {
        if (session.getHeaders().get("content-type") != null) {
            // tryUTF8 adds a UTF-8 charset when the header names none; writing it back means body
            // parsing and the copied upstream header both use the normalised value.
            NanoHTTPD.ContentType ct = new NanoHTTPD.ContentType(session.getHeaders().get("content-type")).tryUTF8();
            session.getHeaders().put("content-type", ct.getContentTypeHeader());
        }

        Method method = session.getMethod();

        NanoHTTPD.Response response = mProxyHandler.handleRequest(method, session);
        // a kept-alive session would hand its query string on to the next request that has none
        response.closeConnection(true);
        return response;
    }

    public void setHandler(ProxyHandler requestHandler) {
        mProxyHandler = requestHandler;
    }

    public interface ProxyHandler {
        /**
         * Must return a non-null response, since serve calls closeConnection on it.
         */
        Response handleRequest(Method method, IHTTPSession session);
    }
}
