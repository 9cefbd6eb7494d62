/*
 * Unchecked exception, since it extends NwRuntimeException, carrying a
 * LogicBlockExecutionErrorCode and optional message arguments; each constructor forwards its
 * arguments unchanged to the matching superclass constructor.
 */
package net.sysaza.logicblocks.exceptions;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception that is thrown when there is an error executing a report in
 * {@link net.sysaza.logicblocks.systemlogic.datalookup.report.ExecuteReport}
 */
public class ExecuteReportException extends NwRuntimeException {
    public ExecuteReportException(@NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public ExecuteReportException(@NonNull Throwable cause, @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * Also forwards displayCausedBy unchanged; what the flag changes is decided by the superclass.
     */
    public ExecuteReportException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
