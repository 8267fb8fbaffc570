package com.valraren.smile.smile2go;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns the cached bodies and headers into bytes for the database and back.
 * A body stream is stored as its bytes, as they are; any other object by Java serialization.
 */
public final class ObjectSerializer {

    /**
     * A stream is read to its end and closed here, so the caller cannot read it again.
     */
    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (object instanceof InputStream) {
            InputStream stream = (InputStream) object;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            stream.close();
        } else {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Null gives null. Unreadable bytes or an unknown class are logged and also give null, so
     * callers handle one case for a missing value.
     */
    public static Object deserialize(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            CustCrashlytics.logException(e); e.printStackTrace();
            return null;
        }
    }
}
