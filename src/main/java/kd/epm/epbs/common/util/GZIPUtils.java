/*
 * Inflates gzip bytes and decodes them as a UTF-8 string.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import kd.bos.exception.KDBizException;

public class GZIPUtils {

    public static String uncompressToString(byte[] bytes) {
        // Null or zero-length input returns null rather than an empty string.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Invalid gzip data or a truncated stream surfaces as a KDBizException carrying the
            // I/O message.
            throw new KDBizException(e.getMessage());
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
