/*
 * Singleton that converts objects to and from byte arrays with Java serialization, logging
 * failures and returning null instead of throwing.
 */
package com.solnonia.vtlib.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Convenience to convert objects to byte arrays and back.
 */
public final class ObjectSerializer {
    public static final ObjectSerializer INSTANCE = new ObjectSerializer();

    private ObjectSerializer() {
    }

    /**
     * Returns null when writing fails, for example when the object graph contains a class that is
     * not Serializable.
     */
    public final byte[] serialize(Object obj) {
        byte[] b = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            ObjectOutputStream out = new ObjectOutputStream(stream);
            out.writeObject(obj);
            // Closing before toByteArray flushes the stream's buffered data into the byte array.
            out.close();

            b = stream.toByteArray();
        } catch (IOException e) {
            Log.e("serializeObject", "error", e);
        }

        return b;
    }

    /**
     * Returns null on an unknown class or a read error, so a null result can also mean a failure.
     */
    public final Object deserialize(byte[] b) {
        Object result = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));

            result = in.readObject();
            in.close();
        } catch (ClassNotFoundException e) {
            Log.e("deserializeObject", "class not found error", e);
        } catch (IOException e) {
            Log.e("deserializeObject", "io error", e);
        }

        return result;
    }
}
