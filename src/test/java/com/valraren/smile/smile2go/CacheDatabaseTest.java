/*
 * Checks the storage layer on Robolectric's SQLite. CacheManager stores a NanoHTTPD response and
 * an OkHttp login request through DatabaseHelper, and a second CacheManager on the same helper
 * reads them back, which shows the data is in the database rather than in one manager's fields.
 * DatabaseHelper shrinks an oversized database file when it opens. PasswordCrypto keeps returning
 * the same password until it is deleted.
 */
package com.valraren.smile.smile2go;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valraren.smile.smile2go.model.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;

import okhttp3.FormBody;
import okhttp3.Request;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {
    private Context mContext;
    private DatabaseHelper mHelper;
    private CacheManager mCacheManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mHelper = new DatabaseHelper(mContext);
        mCacheManager = new CacheManager(mHelper);
    }

    @After
    public void tearDown() {
        mHelper.close();
    }

    @Test
    public void storesResponsesAndTheLoginAndClearsThem() throws Exception {
        // The body includes a 0 byte and a 0xff byte, so it only passes if it is stored as raw
        // bytes.
        byte[] body = {0, 1, 2, (byte) 0xff, 'x'};
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                "image/png", new ByteArrayInputStream(body), body.length);
        response.addHeader("Expires", "Thu, 01 Jan 2099 00:00:00 GMT");
        mCacheManager.putResponse("https://portal/a.png", response);

        ResponseWrapper cached = new CacheManager(mHelper).getResponse("https://portal/a.png");
        assertEquals(200, cached.getColCode());
        assertEquals("image/png", cached.getColContentType());
        assertArrayEquals(body, cached.getColBody());
        // The header is found by its lowercase name.
        assertEquals("Thu, 01 Jan 2099 00:00:00 GMT", cached.header("expires"));
        // A URL that was never stored gives null.
        assertNull(mCacheManager.getResponse("https://portal/other"));

        mCacheManager.putLoginRequest(new Request.Builder().url("https://portal/login")
                .header("X-Device-ID", "device").post(new FormBody.Builder().add("user", "anna").build()).build());
        Request login = new CacheManager(mHelper).getLoginRequest();
        assertEquals("POST", login.method());
        assertEquals("https://portal/login", login.url().toString());
        assertEquals("device", login.header("X-Device-ID"));
        Buffer buffer = new Buffer();
        login.body().writeTo(buffer);
        assertEquals("user=anna", buffer.readUtf8());

        // clearCache empties both the response table and the login table.
        mCacheManager.clearCache();
        assertNull(mCacheManager.getResponse("https://portal/a.png"));
        assertNull(mCacheManager.getLoginRequest());
    }

    @Test
    public void compactsTheDatabaseWhenItOpens() throws Exception {
        // The helper is closed before its file is grown to 600 MiB (600L << 20) with setLength.
        mHelper.close();
        File file = mContext.getDatabasePath("BrowserDB.sqlite");
        try (RandomAccessFile grown = new RandomAccessFile(file, "rw")) {
            grown.setLength(600L << 20);
        }
        mHelper = new DatabaseHelper(mContext);
        // After reopening, the file must be under 1 MiB (1 << 20 = 1,048,576 bytes).
        assertTrue(file.length() + " bytes", file.length() < 1 << 20);
    }

    @Test
    public void keepsTheDatabasePasswordUntilItIsDeleted() throws Exception {
        byte[] key = PasswordCrypto.getKey(mContext);
        String password = PasswordCrypto.getPassword(mContext, key);
        // The same password comes back from a key fetched again.
        assertEquals(password, PasswordCrypto.getPassword(mContext, PasswordCrypto.getKey(mContext)));
        PasswordCrypto.deletePassword(mContext);
        // After deletePassword, the same key yields a different password.
        assertNotEquals(password, PasswordCrypto.getPassword(mContext, key));
    }
}
