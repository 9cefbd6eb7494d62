/*
 * Unchecked counterpart of NwSysUtilException, taking the same error codes and message arguments
 * and passing them unchanged to NwRuntimeException.
 */
package net.sysaza.utilities;

import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Unchecked failure of a utility, for code that cannot declare NwException.
 */
public class NwSysUtilRuntimeException extends NwRuntimeException {

    private static final long serialVersionUID = 1L;

    public NwSysUtilRuntimeException(@NonNull NwSysUtilErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * displayCausedBy is not used here; it is passed straight on to NwRuntimeException with the
     * cause.
     */
    public NwSysUtilRuntimeException(@NonNull Throwable cause, boolean displayCausedBy,
            @NonNull NwSysUtilErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
