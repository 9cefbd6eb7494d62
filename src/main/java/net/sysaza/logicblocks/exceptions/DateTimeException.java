/*
 * Checked exception, since it extends NwException, so methods that throw it must declare it.
 */
package net.sysaza.logicblocks.exceptions;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception thrown within {@link net.sysaza.logicblocks.systemlogic.nwapp.datetime} logic blocks.
 */
public class DateTimeException extends NwException {
    /**
     * Forwards the error code and optional message arguments unchanged; the second constructor
     * also keeps a cause.
     */
    public DateTimeException(@NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public DateTimeException(@NonNull Throwable cause, @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
