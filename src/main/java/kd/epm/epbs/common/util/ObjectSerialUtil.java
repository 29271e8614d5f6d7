/*
 * Converts an object to Base64 text through Java serialization and back. RealTimeJobBuilder uses
 * it to pass a job's context as a string parameter.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.exception.KDBizException;

public class ObjectSerialUtil {

    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The object graph must be serializable; otherwise the IOException is rethrown as a
            // KDBizException.
            out.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // Read only after the stream is closed, so the buffered output has been flushed into the
        // byte array.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String serial) {
        // Expects text produced by toByteSerialized. An unknown class or a broken stream becomes a
        // KDBizException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
