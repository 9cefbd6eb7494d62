package net.sysaza.generationrules.actiontype.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An assign values action that cannot run as defined.
 */
public class NwAppLBActionAssignValuesException extends NwAppException {

    /**
     * Resource bundle keys of these errors.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** Neither the output nor its input gives a data type. */
        MISSING_OUTPUT_DATA_TYPE("LBAV-00000");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * The key looks up the message in the resource bundle.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            // INFO, since the user fixes the definition and it is not logged as a server error.
            return ErrorLogSeverity.INFO;
        }

        @Override
        public @NonNull String getErrorType() {
            // The constant's class is ErrorCode, and its declaring class is this exception, giving
            // "nwapplbactionassignvaluesexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwAppLBActionAssignValuesException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
