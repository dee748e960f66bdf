/*
 * Static helpers that turn objects into Java serialization bytes and back, and split peer IDs of
 * the form "protocol:internalID". The read path can take a list of allowed classes, checked by
 * name as each class descriptor is resolved. Failures in either direction come out as
 * IllegalArgumentException wrapping the cause.
 */
package net.sf.quatefen.cn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Iterator;
import java.util.ServiceLoader;

public final class CNUtil {
    private CNUtil() {}

    public static byte[] serialize(Object o) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            // Closing before toByteArray flushes the ObjectOutputStream's buffered block data,
            // without which the returned bytes could be cut short.
            oos.close();
            return baos.toByteArray();
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object deserialize(byte[] data) {
        return deserialize(data, 0, data.length);
    }

    public static Object deserialize(byte[] data, int offset, int length) {
        return deserialize(data, offset, length, (Class<?>[]) null);
    }

    // reads only the allowed classes; null allows any
    public static Object deserialize(byte[] data, int offset, int length, final Class<?>... allowed) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data, offset, length)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (allowed == null) return super.resolveClass(desc);
                    for (Class<?> c : allowed) {
                        // resolveClass runs for every class descriptor in the stream, so the types
                        // of nested objects must be listed too, and by exact fully qualified name.
                        if (c.getName().equals(desc.getName())) return super.resolveClass(desc);
                    }
                    // A class is rejected before it is loaded, so its readObject never runs;
                    // CNSPeerTest's Probe checks this.
                    throw new InvalidClassException(desc.getName(), "unexpected class");
                }
            };
            return ois.readObject();
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Splits at the first colon: "CNS:localhost:12001" gives protocol "CNS" and internal ID
     * "localhost:12001". With no colon, indexOf returns -1, so getProtocolFromID throws
     * StringIndexOutOfBoundsException and getInternalIDFromID returns the whole ID.
     */
    public static String getProtocolFromID(String id) { return id.substring(0, id.indexOf(':')); }
    public static String getInternalIDFromID(String id) { return id.substring(id.indexOf(':')+1); }

    public static <T> Iterator<T> providers(Class<T> service) {
        return ServiceLoader.load(service).iterator();
    }
}
