package net.sysaza.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Gzip compression of text (UTF-8), to keep large JSON in memory at a fraction of its size.
 */
public final class GzipUtils {

    private GzipUtils() {
    }

    public static byte @NonNull [] compress(@NonNull String text) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray. Closing writes the final block and
        // trailer, and without them the bytes cannot be decompressed.
        try (OutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * @throws IOException when the bytes are not gzip data
     */
    public static @NonNull String decompress(byte @NonNull [] compressed) throws IOException {
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            // The whole text is held in memory. Empty or truncated input fails with an IOException
            // such as EOFException.
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
