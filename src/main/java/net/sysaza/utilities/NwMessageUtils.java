package net.sysaza.utilities;

import java.util.Locale;

import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Translated message texts. The messages of one type (an error type such as "nwsysjdbcexception",
 * or "logicblock", "telemetry" ...) are in the resource bundle of that name, looked up as the
 * exceptions' messages are.
 */
public final class NwMessageUtils {

    private NwMessageUtils() {
    }

    /**
     * @return the message of the key in the locale, with the arguments filled in
     * @see NwExceptionUtils#getLocalizedErrorMessage(Locale, String, String, String...)
     */
    public static @NonNull String getLocalizedMessage(@Nullable Locale locale, @NonNull String type,
            @NonNull String key, @Nullable String... args) {
        // The type names the resource bundle, so messages and error texts of one type come from
        // the same bundle. Arguments fill its placeholders in order.
        return NwExceptionUtils.getLocalizedErrorMessage(locale, type, key, args);
    }
}
