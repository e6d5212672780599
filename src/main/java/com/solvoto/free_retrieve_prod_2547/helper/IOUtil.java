/*
 * Reads an InputStream to its end as UTF-8 text and returns it as one String, wrapping encoding
 * and I/O errors in GuideException. The reader, and with it the stream, is closed even when
 * reading fails. The single-argument form reads 512 characters at a time.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import com.solvoto.free_retrieve_prod_2547.exception.GuideException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class IOUtil {

    public static String slurp(InputStream is) throws GuideException {
        return slurp(is, 512);
    }

    /**
     * bufferSize must be positive; it sets only how many characters each read takes, not a limit
     * on the result.
     */
    public static String slurp(InputStream is, int bufferSize) throws GuideException {
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        try {
            Reader in;
            in = new InputStreamReader(is, "UTF-8");
            try {
                for(;;) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    // read returns -1 at end of stream; any other count is appended as-is.
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            }
            finally {
                // Closing the InputStreamReader also closes the stream it wraps, so the caller
                // must not reuse it.
                in.close();
            }
        }
        catch (UnsupportedEncodingException ex) {
            throw new GuideException(ex);
        }
        catch (IOException ex) {
            throw new GuideException(ex);
        }
        return out.toString();
    }
}
