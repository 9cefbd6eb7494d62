package net.sysaza.utilities.exceptions;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An error code, usually an enum nested in its exception class. The error type names the resource
 * bundle holding the message texts and the resource bundle key names the text in it.
 */
public interface ErrorCodeBase {

    /**
     * The key of the message text within the resource bundle named by getErrorType.
     */
    @NonNull String getResourceBundleKey();

    /**
     * @return the error type, by convention the lower-case simple name of the exception class
     */
    @NonNull String getErrorType();

    /**
     * @return the level to log this error at, or null when the code has none
     */
    @Nullable ErrorLogSeverity getErrorLogSeverity();

    /**
     * The message text of this code in the given locale, with the arguments filled in.
     */
    default String getErrorMessage(@Nullable Locale locale, @Nullable String... args) {
        // The error type serves as the bundle name. A missing bundle or key yields the key
        // followed by the arguments instead of a text.
        return NwExceptionUtils.getLocalizedErrorMessage(locale, getErrorType(), getResourceBundleKey(), args);
    }
}
