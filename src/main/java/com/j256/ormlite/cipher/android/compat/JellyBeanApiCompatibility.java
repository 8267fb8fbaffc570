/*
 * Lets callers run raw SQLCipher queries and create cancellation hooks that wrap an Android
 * CancellationSignal, with cancel() forwarding to that signal. rawQuery does not use the hook and
 * passes the query straight to the database.
 */
package com.j256.ormlite.cipher.android.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.CancellationSignal;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * API compatibility layer that provides a cancellation hook based on {@link CancellationSignal}.
 */
public class JellyBeanApiCompatibility extends BasicApiCompatibility {
    @Override
    public Cursor rawQuery(SQLiteDatabase sqLiteDatabase, String sql, String[] selectionArgs,
                           ApiCompatibility.CancellationHook cancellationSignal) {
        // Any non-null hook makes rawQuery throw, including one from createCancellationHook, so
        // callers must pass null to get a cursor.
        if (cancellationSignal != null)
            throw new RuntimeException("Not supported by ");
        return sqLiteDatabase.rawQuery(sql, selectionArgs);
    }

    @Override
    public ApiCompatibility.CancellationHook createCancellationHook() {
        return new JellyBeanCancellationHook();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected static class JellyBeanCancellationHook implements CancellationHook {
        private final CancellationSignal cancellationSignal = new CancellationSignal();

        public JellyBeanCancellationHook() {
        }

        @Override
        public void cancel() {
            cancellationSignal.cancel();
        }
    }
}
