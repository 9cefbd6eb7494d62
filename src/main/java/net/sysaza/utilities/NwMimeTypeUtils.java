package net.sysaza.utilities;

import java.net.URLConnection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * MIME types of files.
 */
public final class NwMimeTypeUtils {

    private NwMimeTypeUtils() {
    }

    /**
     * @return the MIME type that the file name's extension stands for, or
     * application/octet-stream when it is not known
     */
    public static @NonNull String getMimeTypeFromFileName(@Nullable String fileName) {
        // Only the name's extension is looked at, through the JDK's file name map, and the file is
        // never read. A null name gets the default.
        final String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }
}
