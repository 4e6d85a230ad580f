/*
 * Turns a whole InputStream into a UTF-8 String in one blocking call, closing any non-null stream
 * even when reading fails.
 */
package com.cyritro.haascloudfingerprintlock.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response body to text.
 */
public class StreamToString {

    /**
     * Reads the stream to its end as UTF-8 and closes it. A null stream (for example
     * getErrorStream() with no body) gives "".
     */
    public static String readStream(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of stream; each chunk's real length is written, so a
            // short last read of 300 bytes adds only those 300.
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            // Decoding happens once over all bytes, so a multi-byte UTF-8 character split across
            // two 1024-byte reads is still decoded whole.
            return baos.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
