/*
 * Stand-in for SQLCipher's database: its native library has no build for the JVM, so this wraps
 * Android's SQLite, unencrypted, with just the members the app calls.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase mDatabase;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public String getPath() {
        return mDatabase.getPath();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new Cursor(mDatabase.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }
}
