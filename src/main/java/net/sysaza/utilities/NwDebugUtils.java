package net.sysaza.utilities;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Checks of arguments and state, and stack traces as text.
 */
public final class NwDebugUtils {

    private NwDebugUtils() {
    }

    /**
     * @throws IllegalArgumentException with the message when the value is null or empty (empty
     *                                  text, collection, map, document or array)
     */
    public static void requireNonEmpty(@Nullable Object value, @NonNull String message) {
        // ObjectUtils.isEmpty counts null, empty text, arrays, collections and maps as empty, so
        // an empty Document is rejected too. Text of only spaces is not empty.
        if (ObjectUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @return the stack frames, one per line
     */
    public static @NonNull String parseStackTrace(StackTraceElement @NonNull [] stackTrace) {
        // Frames are joined without a trailing newline. An empty array gives an empty string.
        return Arrays.stream(stackTrace).map(StackTraceElement::toString).collect(Collectors.joining("\n"));
    }

    /**
     * @return the stack of the calling code, one frame per line
     */
    public static @NonNull String getCurrentStackTrace() {
        // Skip 2 leaves out NwUtilities.getStackTrace and this method, so the first line is the
        // caller's frame. Integer.MAX_VALUE means no limit on depth.
        return parseStackTrace(NwUtilities.getStackTrace(2, Integer.MAX_VALUE).toArray(new StackTraceElement[0]));
    }
}
