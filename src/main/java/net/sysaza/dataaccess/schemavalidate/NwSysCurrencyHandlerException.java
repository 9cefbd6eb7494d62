/*
 * Defines the exception raised by currency validation, with codes for wrong value types,
 * out-of-range values, null values and value/checksum mismatches. Each ErrorCode constant maps to
 * a resource bundle key. It takes its log severity from the class-level INFO unless its own field
 * is set, and reports the enclosing class name in lower case as its error type.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysCurrencyHandlerException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_DATA_TYPE_CURRENCY_DOC("CHE-00000"),
        INVALID_DATA_TYPE_INT_OR_LONG("CHE-00001"),
        INVALID_DATA_TYPE_INT("CHE-00002"),
        INVALID_RANGE_NON_ZERO("CHE-00003"),
        INVALID_RANGE_POSITIVE("CHE-00004"),
        INVALID_RANGE_NEGATIVE("CHE-00005"),

        /**
         * From here on the keys use descriptive suffixes instead of numbers, e.g. "CHE-INV_BIG_D".
         */
        INVALID_DATA_TYPE_BIG_D("CHE-INV_BIG_D"),
        INVALID_NULL_VALUES("CHE-NULL_VALUES"),
        VALUES_DIFFER_WITH_NO_CHECKSUM("CHE-NO_CHECKSUMS"),
        VALUES_AND_CHECKSUMS_DIFFER("CHE-VALUES_CHECKSUMS_DIFFER");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysCurrencyHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Goes from the constant to ErrorCode to the outer class, giving
            // "nwsyscurrencyhandlerexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * Only this class's own ErrorCode constants are accepted.
     */
    public NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
