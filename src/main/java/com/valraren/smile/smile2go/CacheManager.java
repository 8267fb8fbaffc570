/*
 * Persists the most recent login request and server responses keyed by URL through DAOs obtained
 * from the database helper, and stamps each with the current time. The latest login request is
 * also kept in memory. Reads fall back to the stored table only when that copy is empty, as after
 * construction or clearCache.
 */
package com.valraren.smile.smile2go;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.valraren.smile.smile2go.model.LoginRequest;
import com.valraren.smile.smile2go.model.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import okhttp3.Request;

public class CacheManager {

    private DatabaseHelper mDatabaseHelper;
    private LoginRequest mLoginRequest;

    public CacheManager(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    public void putLoginRequest(Request request) {
        RuntimeExceptionDao<LoginRequest, Integer> loginRequestDao = mDatabaseHelper.getLoginRequestDao();
        // The timestamp is the current time in milliseconds wrapped in java.sql.Date, and the new
        // entity becomes the in-memory copy before it is written.
        mLoginRequest = new LoginRequest(new Date(Calendar.getInstance().getTime().getTime()),
                                         request);
        loginRequestDao.createOrUpdate(mLoginRequest);
    }

    public Request getLoginRequest() throws SQLException {
        Request request;
        if (mLoginRequest == null) {
            RuntimeExceptionDao<LoginRequest, Integer> loginRequestDao = mDatabaseHelper.getLoginRequestDao();
            // With no ordering, limit(1) takes whichever row the query returns first, and an empty
            // table yields null.
            QueryBuilder<LoginRequest, Integer> qBuilder = loginRequestDao.queryBuilder().limit(1L);
            List<LoginRequest> requestList = qBuilder.query();
            request = (requestList.size() == 0 ? null : requestList.get(0).getRequest());
        } else {
            request = mLoginRequest.getRequest();
        }
        return request;
    }

    public void putResponse(String url, NanoHTTPD.Response response) {
        RuntimeExceptionDao<ResponseWrapper, Integer> responseWrapperDao = mDatabaseHelper.getResponseWrapperDao();
        String outDate = response.getHeader("X-Cache-Out-Date");
        ResponseWrapper responseWrapper =
                new ResponseWrapper(url, new Date(Calendar.getInstance().getTime().getTime()),
                                    outDate, response);
        responseWrapperDao.createOrUpdate(responseWrapper);
    }

    public ResponseWrapper getResponse(String url) throws SQLException {
        RuntimeExceptionDao<ResponseWrapper, Integer> responseWrapperDao = mDatabaseHelper.getResponseWrapperDao();
        QueryBuilder<ResponseWrapper, Integer> qBuilder = responseWrapperDao.queryBuilder().limit(1L);
        // Only rows whose URL column equals the given string match, so query parameters must be
        // identical. No match returns null.
        List<ResponseWrapper> requestList = qBuilder.where().eq(ResponseWrapper.URL_FIELD_NAME, url).query();
        return requestList.size() == 0 ? null : requestList.get(0);
    }

    public void clearCache() throws SQLException {
        // The memory copy is dropped before the tables are cleared, so even if clearing throws,
        // getLoginRequest reads the database again.
        mLoginRequest = null;
        mDatabaseHelper.clearTables();
    }
}
