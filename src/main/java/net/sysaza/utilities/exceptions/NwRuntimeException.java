package net.sysaza.utilities.exceptions;

import java.util.List;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The unchecked exception of the server: it carries an NwException (code, arguments, messages for
 * the user) for code that cannot declare checked exceptions. NwException.checkException hands the
 * carried NwException on.
 */
public class NwRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * All state lives in the carried NwException; this class only forwards to it.
     */
    private final NwException nwException;

    public NwRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        this(null, false, errorCode, args);
    }

    public NwRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        this(cause, false, errorCode, args);
    }

    public NwRuntimeException(@Nullable Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode,
            @Nullable String... args) {
        super(cause);
        // The cause is recorded both here and in the carried NwException, so both report the same
        // cause.
        nwException = new NwException(cause, displayCausedBy, errorCode, args);
    }

    /** Carries the given checked exception unchecked. */
    public NwRuntimeException(@NonNull NwException cause) {
        super(cause);
        // Keeps the given instance itself, so checkException returns exactly the exception wrapped
        // here.
        nwException = cause;
    }

    NwException toNwException() {
        return nwException;
    }

    public @Nullable ErrorCodeBase getErrorCode() {
        return nwException.getErrorCode();
    }

    public String @Nullable [] getOriginalArgs() {
        return nwException.getOriginalArgs();
    }

    public String getTranslatedMessage(@Nullable Locale locale) {
        return nwException.getTranslatedMessage(locale);
    }

    /** Same as {@link #getTranslatedMessage(Locale)}. */
    public String getLocalizedMessage(@Nullable Locale locale) {
        return getTranslatedMessage(locale);
    }

    @Override
    public String getMessage() {
        // Forwarding keeps this message identical to the carried one, in the default locale.
        return nwException.getMessage();
    }

    public @NonNull List<FormattedErrorMessage> getMessageList(@Nullable Locale locale) {
        return nwException.getMessageList(locale);
    }

    public void addFormattedErrorMessage(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        nwException.addFormattedErrorMessage(errorCode, args);
    }

    /**
     * Logs this exception at the severity of its error code (ERROR when it has none).
     *
     * @return this exception, so that it can be thrown in the same statement
     */
    public @NonNull NwRuntimeException writeToLog() {
        // logError unwraps this to the carried NwException, so the severity of its code is used,
        // while the logged stack trace is this exception's.
        NwException.logError(this, getMessage());
        return this;
    }
}
