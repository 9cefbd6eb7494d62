/*
 * Unchecked exception for AWS utility failures: configuration problems and failed auto scaling,
 * EC2 or Lambda requests. Each ErrorCode carries a resource bundle key from "AWSU-00001" to
 * "AWSU-00007", an error type taken from the outer class name and severity ERROR for every code.
 * The two constructors differ only in whether a cause is kept.
 */
package net.sysaza.utilities.aws;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Failures of the AWS utilities: configuration, and AWS requests (auto scaling, EC2, Lambda).
 */
public class AwsUtilitiesRuntimeException extends NwRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant's string is returned as its resource bundle key by getResourceBundleKey.
     */
    public enum ErrorCode implements ErrorCodeBase {
        CANNOT_DETERMINE_SERVER_ID("AWSU-00001"),
        SERVER_DETAILS_NOT_FOUND("AWSU-00002"),
        NO_AUTH_KEY_SPECIFIED("AWSU-00003"),
        NO_AUTH_SECRET_SPECIFIED("AWSU-00004"),
        AUTO_SCALING_RATE_EXCEEDED("AWSU-00005"),
        SCALING_ACTIVITY_IN_PROGRESS("AWSU-00006"),
        AWS_REQUEST_FAILED("AWSU-00007");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // ErrorCode's declaring class is this exception, so every code reports the type
            // "awsutilitiesruntimeexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    public AwsUtilitiesRuntimeException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Keeps the AWS exception as cause so its details remain in the chain.
     */
    public AwsUtilitiesRuntimeException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
