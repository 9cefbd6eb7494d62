/*
 * Checked exception of the utilities, built from an NwSysUtilErrorCode and message arguments that
 * are passed unchanged to NwSysException. The second form also keeps the cause.
 */
package net.sysaza.utilities;

import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Failure of a utility (time zones, encryption, ...).
 */
public class NwSysUtilException extends NwSysException {

    private static final long serialVersionUID = 1L;

    /**
     * The arguments fill the code's message placeholders in order.
     */
    public NwSysUtilException(@NonNull NwSysUtilErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysUtilException(@NonNull Throwable cause, @NonNull NwSysUtilErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
