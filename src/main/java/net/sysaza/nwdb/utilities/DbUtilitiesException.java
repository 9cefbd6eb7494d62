package net.sysaza.nwdb.utilities;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This exception is generated for indexing errors.
 */
public class DbUtilitiesException extends NwException {
    /** The severity of the error. */
    private static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    /**
     * This is set up with the list of specific errors associated with this exception.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Each constant carries the resource bundle key used to look up the message text.
         */
        IDX_REPORT_MISSING_REQUIRED_FIELD("DBUX-IdxReportMissingRequiredField"),
        IDX_REPORT_MISSING_TABLE_OR_FAMILY("DBUX-IdxReportMissingTableOrFamily"),
        IDX_REPORT_SUMMARY_MESSAGE("DBUX-IdxReportSummaryMessage");

        /** The text key for the error. */
        private String value;

        /**
         * Constructs a new ErrorCode enum.
         * @param value The text key value for the error.
         */
        ErrorCode(final @NonNull String value) {
            this.value = value;
        }

        public String getResourceBundleKey() {
            return this.value;
        }

        @Override
        public String getErrorType() {
            // The enum's declaring class is the exception class, so this yields
            // "dbutilitiesexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public ErrorLogSeverity getErrorLogSeverity() {
            // Every code in this enum shares the class-wide ERROR severity; none has its own
            // override.
            return DbUtilitiesException.errorLogSeverity;
        }
    }

    /**
     * Constructs a new DbUtilitiesException exception with the specific error data.
     *
     * @param errorCode An enumerated type defining the specific error.
     * @param args      Optional set of arguments for the exception resource strings.
     */
    public DbUtilitiesException(final ErrorCodeBase errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }
}
