/*
 * Stand-in for ormlite-sqlcipher's basic compatibility layer, which Maven Central does not serve.
 */
package com.j256.ormlite.cipher.android.compat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class BasicApiCompatibility implements ApiCompatibility {

    @Override
    public Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationHook cancellationHook) {
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public CancellationHook createCancellationHook() {
        return null;
    }
}
