package net.sysaza.utilities;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * String helpers.
 */
public final class NwStringUtils {

    private NwStringUtils() {
    }

    /**
     * @return the canonical (interned) copy of the text, or null for null
     */
    public static @Nullable String safeIntern(@Nullable String text) {
        // Null passes through, so optional fields can be interned without a check.
        return text == null ? null : text.intern();
    }
}
