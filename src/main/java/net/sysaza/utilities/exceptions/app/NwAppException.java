package net.sysaza.utilities.exceptions.app;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the application exceptions: failures caused by what the user or the application asked
 * for (invalid data, missing records, ...), reported to the user.
 */
public class NwAppException extends NwException {

    /**
     * Each constructor passes its arguments unchanged to NwException, so the message arguments and
     * the cause behave as they do for every other NwException.
     */
    private static final long serialVersionUID = 1L;

    public NwAppException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwAppException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * displayCausedBy is handed on as given; the two-argument form without it leaves that choice
     * to NwException.
     */
    public NwAppException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode,
            @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
