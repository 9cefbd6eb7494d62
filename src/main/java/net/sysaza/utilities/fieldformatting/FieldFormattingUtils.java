package net.sysaza.utilities.fieldformatting;

import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Date and time formats of data items. A format key is written as users choose it: dates with
 * Y, M and D (MM/DD/YYYY, DD.MM.YYYY, YYYY-MM-DD ...), times with h (12-hour) or H (24-hour), m and
 * s (h:m:s, H:m ...).
 */
public final class FieldFormattingUtils {

    /**
     * Matches each run of one repeated letter, so "DD.MM.YYYY" is read as DD, MM, YYYY, and the
     * separators pass through.
     */
    private static final Pattern RUNS = Pattern.compile("([A-Za-z])\\1*");

    private FieldFormattingUtils() {
    }

    /**
     * @return the java.time pattern of the format key (MM/DD/YYYY gives MM/dd/yyyy, h:m:s gives
     * h:mm:ss a, H:m gives HH:mm), or defaultPattern when the key is empty or gives no pattern
     * valid in the locale
     */
    public static @NonNull String getPatternForKey(@NonNull Locale locale, @Nullable String formatKey,
            @NonNull String defaultPattern) {
        if (StringUtils.isBlank(formatKey)) {
            return defaultPattern;
        }
        final Matcher runs = RUNS.matcher(formatKey.trim());
        final StringBuilder pattern = new StringBuilder();
        while (runs.find()) {
            final String run = runs.group();
            final String converted;
            switch (run.charAt(0)) {
                // java.time uses y for the year and d for the day of month; M already means month
                // in both notations.
                case 'Y' -> converted = run.toLowerCase(Locale.ROOT);
                case 'D' -> converted = run.toLowerCase(Locale.ROOT);
                // A single H, m or s is doubled so times show two digits: H:m gives HH:mm.
                case 'H', 'm', 's' -> converted = run.length() == 1 ? run + run : run;
                // h stays single, so 12-hour hours have no leading zero.
                default -> converted = run;
            }
            runs.appendReplacement(pattern, converted);
        }
        runs.appendTail(pattern);
        // A 12-hour pattern needs the AM/PM marker; h:m:s becomes h:mm:ss a.
        if (pattern.indexOf("h") >= 0 && pattern.indexOf("a") < 0) {
            pattern.append(" a");
        }
        try {
            // The pattern is only built here to check it; ofPattern throws
            // IllegalArgumentException on unknown letters, and then the default is used.
            DateTimeFormatter.ofPattern(pattern.toString(), locale);
            return pattern.toString();
        } catch (IllegalArgumentException ex) {
            return defaultPattern;
        }
    }
}
