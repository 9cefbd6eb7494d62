package net.sysaza.utilities.exceptions;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Where a logic block message came from: a set-message action of the logic block, or an exception
 * raised by the system.
 */
public enum MessageSource {
    SET_MESSAGE,
    SYSTEM_EXCEPTION;

    /**
     * @return the source of the given name, or null when the name is empty or unknown
     */
    public static @Nullable MessageSource enumValueOf(@Nullable String name) {
        for (MessageSource source : values()) {
            // Exact, case-sensitive match on the constant name. A null or empty name matches
            // nothing and gives null, where valueOf would throw.
            if (source.name().equals(name)) {
                return source;
            }
        }
        return null;
    }
}
