/*
 * Unchecked exception for auto scaling errors, built from an ErrorCode whose key and severity feed
 * NwRuntimeException, with message arguments converted to strings.
 */
package net.sysaza.autoscaling;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AutoScalingRuntimeException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {

        HEALTH_CHECK_TAG_VALUE("ASG-002", ErrorLogSeverity.ERROR),
        HEALTH_CHECK_SHUTDOWN_TIMEOUT("ASG-003", ErrorLogSeverity.ERROR),
        HEALTH_CHECK_FAILED("ASG-004", ErrorLogSeverity.FATAL),
        UNKNOWN_SERVER_ID("ASG-005", ErrorLogSeverity.ERROR),
        MISSING_AWS_CREDENTIALS("ASG-006", ErrorLogSeverity.ERROR),
        /**
         * This entry is not a failure; the protection manager creates it at trace level to capture
         * the caller's stack.
         */
        STACK_TRACE("STACK_TRACE", ErrorLogSeverity.TRACE);

        private final String value;
        private final ErrorLogSeverity errorLogSeverity;

        ErrorCode(String value, ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is this exception, so the type is
            // "autoscalingruntimeexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    AutoScalingRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable Object... args) {
        super(errorCode,
                args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null
        );
    }

    AutoScalingRuntimeException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode, @Nullable Object... args) {
        super(cause, displayCausedBy, errorCode,
                args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null
        );
    }
}
