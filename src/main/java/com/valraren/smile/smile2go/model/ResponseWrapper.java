/*
 * Caches a NanoHTTPD response as an ORMLite row keyed by its URL, together with a last-update date
 * and an out-date string. The constructor captures the status code, MIME type, body and headers,
 * serializing the body and the header map into byte columns. getHeader turns the header bytes back
 * into a map on first use and keeps it, and header looks up single values in that map. The
 * remaining accessors read and write the columns directly.
 */
package com.valraren.smile.smile2go.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valraren.smile.smile2go.ObjectSerializer;

import fi.iki.elonen.NanoHTTPD;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "response")
public class ResponseWrapper {

    /**
     * Public so that queries can name the key column without repeating the string.
     */
    public final static String URL_FIELD_NAME = "colUrl";

    @DatabaseField(canBeNull = false, id = true, columnName = URL_FIELD_NAME)
    private String mColUrl;

    @DatabaseField(canBeNull = false, columnName = "colLastUpdateTime", dataType = DataType.SQL_DATE)
    private Date mColLastUpdateTime;

    @DatabaseField(columnName = "colOutDate")
    private String mColOutDate;

    @DatabaseField(columnName = "colCode")
    private int mColCode;

    @DatabaseField(columnName = "colContentType")
    private String mColContentType;

    @DatabaseField(columnName = "colBody", dataType = DataType.BYTE_ARRAY)
    private byte[] mColBody;

    @DatabaseField(columnName = "colHeader", dataType = DataType.BYTE_ARRAY)
    private byte[] mColHeader;

    /**
     * Not a column; it holds the deserialized header map after the first getHeader call, so later
     * calls skip deserialization.
     */
    private Map<String, String> mHeader;

    public ResponseWrapper() {
        // Is needed by ORMLite
    }

    public ResponseWrapper(String url, Date lastUpdate, String outDate, NanoHTTPD.Response response) {
        mColUrl = url;
        mColLastUpdateTime = lastUpdate;
        mColOutDate = outDate;
        String contentType = response.getMimeType();
        // Starts empty so that, if the reflective read below fails, an empty map is still
        // serialized.
        Map<String, String> header = new HashMap<>();
        try {
            // The response headers are only reachable through the private field
            Field lowerCaseHeader = NanoHTTPD.Response.class.getDeclaredField("lowerCaseHeader");
            lowerCaseHeader.setAccessible(true);
            header = (Map<String, String>) lowerCaseHeader.get(response);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mColContentType = contentType;
        // Stores the numeric status, for example 200 for an OK response.
        mColCode = response.getStatus().getRequestStatus();
        // Any serialization failure is swallowed, which leaves the body or header column null.
        try {
            mColBody = ObjectSerializer.serialize(response.getData());
            mColHeader = ObjectSerializer.serialize(header);
        } catch (Exception e) {
            // ignore header and body error
        }
    }

    /**
     * Deserializes the header column only while the cached map is null, so a null result is
     * retried on the next call.
     */
    public Map<String, String> getHeader() {
        if (mHeader == null) {
            mHeader = (Map<String, String>) ObjectSerializer.deserialize(mColHeader);
        }
        return mHeader;
    }

    /**
     * Returns null when no header map is available; otherwise this is an exact-key lookup, so the
     * key must match the stored name's case.
     */
    public String header(String key) {
        Map<String, String> header = getHeader();
        if (header == null) {
            return null;
        }
        return header.get(key);
    }

    public int getColCode() {
        return mColCode;
    }

    public void setColCode(int colCode) {
        mColCode = colCode;
    }

    public byte[] getColBody() {
        return mColBody;
    }

    public void setColBody(byte[] colBody) {
        mColBody = colBody;
    }

    public String getColUrl() {
        return mColUrl;
    }

    public void setColUrl(String colUrl) {
        mColUrl = colUrl;
    }

    public Date getColLastUpdateTime() {
        return mColLastUpdateTime;
    }

    public void setColLastUpdateTime(Date colLastUpdateTime) {
        mColLastUpdateTime = colLastUpdateTime;
    }

    public String getColOutDate() {
        return mColOutDate;
    }

    public void setColOutDate(String colOutDate) {
        mColOutDate = colOutDate;
    }

    public String getColContentType() {
        return mColContentType;
    }

    public void setColContentType(String colContentType) {
        mColContentType = colContentType;
    }

}
