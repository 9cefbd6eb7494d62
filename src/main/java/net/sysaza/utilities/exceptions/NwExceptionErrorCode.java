package net.sysaza.utilities.exceptions;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The code of an exception that carries no code of its own: its arguments are its message.
 */
public enum NwExceptionErrorCode implements ErrorCodeBase {
    /**
     * The key is returned by getResourceBundleKey, but the text never comes from a bundle.
     */
    DEFAULT("NW-00000");

    private final String value;

    NwExceptionErrorCode(@NonNull String value) {
        this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    @Override
    public @NonNull String getErrorType() {
        return getDeclaringClass().getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.ERROR;
    }

    /**
     * The arguments joined by blanks; no resource bundle is involved.
     */
    @Override
    public String getErrorMessage(@Nullable Locale locale, @Nullable String... args) {
        // Example: arguments "Save" and "failed" give "Save failed". A null array gives an empty
        // text, and a null element prints as "null".
        return args == null ? "" : String.join(" ", args);
    }
}
