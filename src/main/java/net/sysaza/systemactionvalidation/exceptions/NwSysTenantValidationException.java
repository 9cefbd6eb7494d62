/*
 * Defines the exception for tenant-setup validation failures and its nested ErrorCode enum of
 * keys. Constructors forward a code, optional string arguments and, in one form, a cause with a
 * displayCausedBy flag to NwSysException. Codes default to TRACE severity and report the
 * lowercased outer class name as their error type.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysTenantValidationException extends NwSysException {
    /**
     * This is the fallback returned by ErrorCode.getErrorLogSeverity. No constructor sets a
     * per-constant severity, so every code here reports TRACE.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.TRACE;

    public enum ErrorCode implements ErrorCodeBase {
        NO_PARENT_TENANT_PREFIX("TENANT-VAL-00001"),
        BOTH_METADATA_AND_PARENT_TENANT("TENANT-VAL-00002"),
        PARENT_TENANT_HAS_PARENT("TENANT-VAL-00003"),
        ERROR_CREATING_CLOUD_TENANT("TENANT-VAL-00004"),
        DEFAULT_ZONE_MISSING_FROM_TENANT_ZONES("TENANT-VAL-00005"),
        /**
         * The trailing comma and the lone semicolon let a new constant be added as a single line,
         * above this one.
         */
        ;


        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is the outer exception, so the result is
            // nwsystenantvalidationexception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysTenantValidationException.errorLogSeverity : errorLogSeverity;
        }
    }

    public NwSysTenantValidationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * This form accepts any ErrorCodeBase, not only this class's ErrorCode. A code from another
     * enum is forwarded as it is and keeps its own key, severity and error type.
     */
    public NwSysTenantValidationException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
