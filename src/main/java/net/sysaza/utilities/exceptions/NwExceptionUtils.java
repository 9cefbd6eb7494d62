package net.sysaza.utilities.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers for exception messages and stack traces.
 */
public final class NwExceptionUtils {

    /** The detail line of a PostgreSQL unique violation: Key (columns)=(values) already exists. */
    private static final Pattern DUP_KEY_DETAIL = Pattern.compile("Key \\((.*)\\)=\\((.*)\\) already exists");

    private NwExceptionUtils() {
    }

    /**
     * Looks the key up in the resource bundle of the given name and fills the arguments into the
     * text (MessageFormat placeholders {0}, {1}, ...). Without such a bundle or key, the text is the
     * key followed by the arguments.
     */
    public static @NonNull String getLocalizedErrorMessage(@Nullable Locale locale, @NonNull String bundleName,
            @NonNull String key, @Nullable String... args) {
        // Without a locale the JVM default is used, both to choose the bundle and to format the
        // text.
        final Locale messageLocale = locale == null ? Locale.getDefault() : locale;
        // A null argument array formats as no arguments, so placeholders such as {0} remain in the
        // text as they stand.
        final Object[] values = args == null ? new Object[0] : args;
        try {
            final ResourceBundle bundle = ResourceBundle.getBundle(bundleName, messageLocale);
            if (bundle.containsKey(key)) {
                // MessageFormat treats a single apostrophe in the bundle text as a quote, so texts
                // need '' for a literal one.
                return new MessageFormat(bundle.getString(key), messageLocale).format(values);
            }
        } catch (MissingResourceException ex) {
            // No bundle of that name: the key and arguments stand for the text below.
        }
        // Example: key "K1" with arguments "a" and "b" gives "K1: a, b"; with no arguments, just
        // "K1".
        return values.length == 0 ? key : key + ": " + String.join(", ", stringifyArgs(values));
    }

    /**
     * @return the exception with its causes and stack frames, as printStackTrace writes them
     */
    public static @NonNull String prettyStackTrace(@NonNull Throwable ex) {
        final StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Shortens the message of a database unique violation to the duplicated key, "columns = values";
     * other messages give their first line.
     */
    public static @NonNull String formatDupKeyMessage(@Nullable String sqlMessage) {
        if (sqlMessage == null) {
            return "";
        }
        final Matcher detail = DUP_KEY_DETAIL.matcher(sqlMessage);
        // Example: "Key (id, name)=(7, x) already exists" gives "id, name = 7, x". An empty
        // message gives "".
        return detail.find() ? detail.group(1) + " = " + detail.group(2) : sqlMessage.lines().findFirst().orElse("");
    }

    /**
     * @return the arguments as strings (null ones as "null"), or null for a null array
     */
    public static String @Nullable [] stringifyArgs(@Nullable Object... args) {
        // String.valueOf turns null elements into "null".
        return args == null ? null : Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
    }
}
