/*
 * Stand-in for ormlite-sqlcipher's compatibility layer, which Maven Central does not serve:
 * just what JellyBeanApiCompatibility extends and overrides.
 */
package com.j256.ormlite.cipher.android.compat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public interface ApiCompatibility {

    Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationHook cancellationHook);

    CancellationHook createCancellationHook();

    interface CancellationHook {
        void cancel();
    }
}
