/*
 * Stand-in for SQLCipher's cursor (its native library has no build for the JVM): Android's cursor.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
