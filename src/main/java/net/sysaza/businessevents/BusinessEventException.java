/*
 * Wraps a handler failure as a checked NwException with a BusinessEventErrorCode and message
 * arguments, which BusinessEventService catches and logs per handler.
 */
package net.sysaza.businessevents;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown by a BusinessEventHandler that cannot handle an event.
 */
public class BusinessEventException extends NwException {

    public BusinessEventException(@NonNull Throwable cause, @NonNull BusinessEventErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
