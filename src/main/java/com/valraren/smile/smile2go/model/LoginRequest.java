/*
 * Persists an OkHttp request as a single ORMLite row and rebuilds it later. The constructor copies
 * the method, content type, URL, body bytes and serialized header multimap into columns.
 * getRequest reverses this by deserializing the headers and wrapping the stored bytes in a new
 * body with the parsed media type. Every instance starts with id 1, so all of them share one
 * primary key.
 */
package com.valraren.smile.smile2go.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valraren.smile.smile2go.ObjectSerializer;

import java.io.IOException;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

@DatabaseTable(tableName = "login_request")
public class LoginRequest {

    @DatabaseField(columnName = "colId", id = true)
    private int mColId = 1;

    @DatabaseField(canBeNull = false, columnName = "colLastUpdateTime", dataType = DataType.SQL_DATE)
    private Date mColLastUpdateTime;

    private Map<String, String> mHeader;

    @DatabaseField(columnName = "colUrl", dataType = DataType.STRING)
    private String mColUrl;

    @DatabaseField(columnName = "colMethod", dataType = DataType.STRING)
    private String mColMethod;

    @DatabaseField(columnName = "colType", dataType = DataType.STRING)
    private String mColType;

    @DatabaseField(columnName = "colHeader", dataType = DataType.BYTE_ARRAY)
    private byte[] mColHeader;

    @DatabaseField(columnName = "colBody", dataType = DataType.BYTE_ARRAY)
    private byte[] mColBody;

    public LoginRequest() {
        // Is needed by ORMLite
    }

    public LoginRequest(Date lastUpdate, Request request) {
        mColLastUpdateTime = lastUpdate;
        // The steps run in order and any exception is swallowed, so fields set before a failure
        // keep their values and the later ones stay null.
        try {
            mColMethod = request.method();
            RequestBody requestBody = request.body();
            mColType = requestBody.contentType().toString();
            mColUrl = request.url().url().toString();
            mColBody = generateBody(requestBody);
            mColHeader = ObjectSerializer.serialize(request.headers().toMultimap());
        } catch (Exception e) {
            // ignore header and body error
        }
    }

    /**
     * Copies the body by writing it into an Okio buffer and reading the whole buffer out; a null
     * body gives an empty array rather than null.
     */
    private byte[] generateBody(RequestBody requestBody) throws IOException {
        byte[] bodyBytes;
        if (requestBody == null) {
            bodyBytes = new byte[0];
        } else {
            Buffer requestBuffer = new Buffer();
            requestBody.writeTo(requestBuffer);
            bodyBytes = requestBuffer.readByteArray();
        }
        return bodyBytes;
    }

    public Request getRequest() {

        Request.Builder builder = new Request.Builder();
        // Unchecked cast: the bytes must hold a map from header names to value lists, as the
        // constructor writes them.
        Map<String, List<String>> header = (Map<String, List<String>>) ObjectSerializer.deserialize(mColHeader);
        for (Map.Entry<String, List<String>> entry : header.entrySet()) {
            String key = entry.getKey();
            // Only the first value of each header is kept
            String value = entry.getValue().get(0);
            builder.header(key, value);
        }
        builder.url(mColUrl);
        MediaType mediaType = MediaType.parse(mColType);
        // Method and body are set together, so a saved request with a body is rebuilt with the
        // same stored bytes and content type.
        builder.method(mColMethod, RequestBody.create(mediaType, mColBody));

        return builder.build();

    }

}
