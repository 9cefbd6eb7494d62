package net.sysaza.generationrules.actiontype.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A leaf action (one without nested actions) whose operands cannot be combined as defined.
 */
public class NwAppLBActionLeafException extends NwAppException {

    /**
     * Resource bundle keys of these errors.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** A value of the first data type is assigned to the second without a time zone. */
        ASSIGNMENT_MISSING_TIME_ZONE("LBAL-00000");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * The key looks up the message in the resource bundle, and the two data types fill it.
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
            // "nwapplbactionleafexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwAppLBActionLeafException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
