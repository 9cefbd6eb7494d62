package net.sysaza.reporting;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.sysaza.reporting.api.types.ReportOutputType;

/**
 * Constants of report executions.
 */
public final class ReportingConstants {

    /**
     * The formats a report execution is exported to unless the report limits them, e.g. "pdf, html".
     */
    public static final String DEFAULT_EXPORT_FORMATS = Arrays.stream(ReportOutputType.values())
        .filter(type -> type != ReportOutputType.JSON && type != ReportOutputType.NWJSON)
        .map(type -> type.name().toLowerCase()).collect(Collectors.joining(", "));

    /**
     * Notification types of report executions.
     */
    public enum NotificationPrefix {
        /**
         * toString returns the text, so the constant appears as "Report Submitted" in strings.
         */
        SUBMITTED("Report Submitted");

        private final String text;

        NotificationPrefix(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Holds only constants; it is never instantiated.
     */
    private ReportingConstants() {
    }
}
