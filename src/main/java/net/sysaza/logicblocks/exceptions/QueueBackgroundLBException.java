/*
 * Unchecked exception, since it extends NwRuntimeException, carrying a
 * LogicBlockExecutionErrorCode and optional message arguments for the superclass.
 */
package net.sysaza.logicblocks.exceptions;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception that is thrown during the execution of
 * {@link net.sysaza.logicblocks.systemlogic.nwapp.queue.QueueBackgroundLB} logic block.
 */
public class QueueBackgroundLBException extends NwRuntimeException {
    public QueueBackgroundLBException(@NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Same as the first constructor but also keeps the underlying Throwable as the cause.
     */
    public QueueBackgroundLBException(@NonNull Throwable cause, @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
