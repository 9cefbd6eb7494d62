/*
 * Defines the exception raised by date and time validation: date type mismatches, invalid date
 * values and a midnight time rule. Each ErrorCode holds its resource bundle key; for example,
 * INVALID_DATE_VALUE maps to "DTH-00002". A code falls back to the class-level INFO severity when
 * its own is null, and reports the enclosing class name in lower case as its type.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDateTimeHandlerException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_TIME_MIDNIGHT("DTH-00000"),
        INVALID_DATA_TYPE_DATE("DTH-00001"),
        INVALID_DATE_VALUE("DTH-00002");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysDateTimeHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Yields "nwsysdatetimehandlerexception" for every constant.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * The code and the optional message arguments go unchanged to NwSysException.
     */
    public NwSysDateTimeHandlerException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
