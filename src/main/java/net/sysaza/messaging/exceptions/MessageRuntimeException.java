/*
 * Runtime exception whose constructors accept only NwMessageErrorCode, not any ErrorCodeBase,
 * forwarding code, arguments and optional cause to NwRuntimeException.
 */
package net.sysaza.messaging.exceptions;

import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@code MessageRuntimeException} is a runtime exception for use with an error code and a list of arguments.
 */
public class MessageRuntimeException extends NwRuntimeException {
    public MessageRuntimeException(final @NonNull NwMessageErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Uses the three-argument super constructor, leaving the caused-by display choice to
     * NwRuntimeException.
     */
    public MessageRuntimeException(final @NonNull Throwable cause, final @NonNull NwMessageErrorCode errorCode, final @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * Lets the caller decide whether the cause is displayed.
     */
    public MessageRuntimeException(final @NonNull Throwable cause, final boolean displayCausedBy, final @NonNull NwMessageErrorCode errorCode, final @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
