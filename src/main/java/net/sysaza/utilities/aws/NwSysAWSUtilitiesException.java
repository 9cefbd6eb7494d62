/*
 * Exception raised by AWS requests whose failures callers are expected to handle, namely instance
 * protection and the SES email requests. Each ErrorCode holds a resource bundle key from
 * "AWS-00001" to "AWS-00004", reports the outer class name as its type and logs at ERROR. The
 * constructors with a cause keep the original AWS exception in the chain.
 */
package net.sysaza.utilities.aws;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Failures of AWS requests that callers handle: instance protection and the email service (SES).
 */
public class NwSysAWSUtilitiesException extends NwSysException {

    private static final long serialVersionUID = 1L;

    /**
     * The string of each constant is what getResourceBundleKey returns for looking up its message.
     */
    public enum ErrorCode implements ErrorCodeBase {
        EMPTY_CUSTOMER_DOMAIN_SPECIFIED("AWS-00001"),
        IN_SERVICE_OR_STANDBY("AWS-00002"),
        INSTANCE_PROTECTION_FAILED("AWS-00003"),
        EMAIL_SERVICE_REQUEST_FAILED("AWS-00004");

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
            // ErrorCode is declared inside this exception, so the type is
            // "nwsysawsutilitiesexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    public NwSysAWSUtilitiesException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Used by AwsUtils and AmazonEmailServicesUtils to wrap the AWS or runtime exception that
     * caused the failure.
     */
    public NwSysAWSUtilitiesException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
