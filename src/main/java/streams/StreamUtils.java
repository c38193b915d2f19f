/*
 * Copies streams through a 4 KB buffer. copy reads until the end of the stream and returns the
 * number of bytes written, and readBytes gathers a whole stream into a byte array. Neither method
 * closes the streams.
 */
package streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static long copy(InputStream input, OutputStream output) throws IOException
    {
        int bufferSize = 1024 * 4;

        byte[] buffer = new byte[bufferSize];
        int count;
        long total = 0;

        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            total += count;
        }

        return total;
    }

    public static byte[] readBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(stream, output);
        return output.toByteArray();
    }

}
