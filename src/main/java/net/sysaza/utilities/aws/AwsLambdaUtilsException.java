/*
 * Unchecked exception for a Lambda call that returned a failure. Its constructor spreads the
 * request and the AwsLambdaResult into message arguments. Its single error code logs at WARNING,
 * below the ERROR of the other AWS exceptions.
 */
package net.sysaza.utilities.aws;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A Lambda function call that answered with a failure: names the function, its region, the
 * payload sent and the result.
 */
public class AwsLambdaUtilsException extends NwRuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * The string value is returned as this code's resource bundle key.
         */
        LAMBDA_CALL_FAILED("AWSL-00001");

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
            // The constant's declaring class is ErrorCode and that one's is the outer exception,
            // so the type is "awslambdautilsexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.WARNING;
        }
    }

    public AwsLambdaUtilsException(String region, String functionName, @NonNull Document payload,
            @NonNull AwsLambdaResult result) {
        // Arguments are strings, so the status becomes text (500 gives "500"); the function error
        // and response payload may be null, and the request document is sent again as JSON for the
        // record.
        super(ErrorCode.LAMBDA_CALL_FAILED, functionName, region, String.valueOf(result.getStatusCode()),
                result.getFunctionError(), result.getPayload(), payload.toJson());
    }
}
