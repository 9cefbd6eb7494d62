package net.sysaza.utilities.exceptions;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A code of an informational (not error) message. The message type names the resource bundle
 * holding the texts and the resource bundle key names the text in it.
 */
public interface MessageCode {

    @NonNull String getResourceBundleKey();

    @NonNull String getMessageType();

    /**
     * The message text in the given locale, with the arguments filled in.
     */
    default @NonNull String getMessage(@Nullable Locale locale, @Nullable String... args) {
        // The message type serves as the bundle name, as the error type does for error codes. A
        // missing bundle or key yields the key and arguments.
        return NwExceptionUtils.getLocalizedErrorMessage(locale, getMessageType(), getResourceBundleKey(), args);
    }
}
