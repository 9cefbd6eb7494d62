/*
 * Defines the describe-table endpoint's exception, with a small set of codes keyed as DTE-nnnnn. A
 * caller passes a code and optional message arguments to the single constructor, which hands them
 * to NwSysException. No constructor takes a cause.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDescribeTableEndPointException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {

        MISSING_TABLE("DTE-00000"),
        MISSING_RECORD("DTE-00001"),
        MISSING_TABLE_HELPER("DTE-00003"),
        FAILED_TO_CREATE_BDM("DTE-00004");

        private final String value;
        /**
         * Severity is fixed per constant at INFO here, and the class-level errorLogSeverity is
         * never read. Changing that outer constant therefore has no effect on these codes.
         */
        private final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        public ErrorLogSeverity getErrorLogSeverity() {
            return this.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Yields "nwsysdescribetableendpointexception" for every code.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwSysDescribeTableEndPointException(NwSysDescribeTableEndPointException.ErrorCode errorCode,
                                               @Nullable String... originalArgs) {
        super(errorCode, originalArgs);
    }
}
