/*
 * Defines the lookup processor's exception, whose two codes are keyed LLOOKUPS-nnnnn and may carry
 * their own severity. A caller passes a code, optional message arguments and, optionally, a cause
 * to one of two constructors, both of which forward to NwSysException. The enum getters supply the
 * key, severity and type. Severity falls back to the shared INFO constant when a code sets none.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLookupProcessorExceptions extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {

        CANNOT_FIND_LOOKUP("LLOOKUPS-00001"),
        /**
         * Built with the two-argument constructor, so this code reports ERROR. CANNOT_FIND_LOOKUP
         * uses the one-argument form and falls back to INFO.
         */
        INVALID_DISPLAY_VALUE("LLOOKUPS-00002", ErrorLogSeverity.ERROR);

        private String value;
        /**
         * Stays null for constants built with the one-argument constructor, which is what triggers
         * the fallback in the getter.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(String value) {
            this.value = value;
        }

        ErrorCode(String value, ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull
        String getResourceBundleKey() {
            return this.value;
        }

        public @Nullable
        ErrorLogSeverity getErrorLogSeverity() {
            return null == this.errorLogSeverity
                    ? NwSysLookupProcessorExceptions.errorLogSeverity : this.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Yields "nwsyslookupprocessorexceptions" for both codes.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwSysLookupProcessorExceptions(NwSysLookupProcessorExceptions.ErrorCode errorCode,
                                          @Nullable String... originalArgs) {
        super(errorCode, originalArgs);
    }

    /**
     * @param cause        Exception, unedited
     * @param errorCode    Custom errorCode object with resource bundle key
     * @param originalArgs Optional args to hydrate resource bundle
     */
    public NwSysLookupProcessorExceptions(@NonNull Throwable cause,
                                          NwSysLookupProcessorExceptions.ErrorCode errorCode,
                                          @Nullable String... originalArgs) {
        super(cause, errorCode, originalArgs);
    }
}
