package net.sysaza.utilities.aws;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The outcome of a Lambda function call: the HTTP status, the function error (if the function
 * failed) and the payload it returned.
 */
public final class AwsLambdaResult {

    /**
     * AwsLambdaUtils raises this to at least 500 when the function failed, so a status check alone
     * detects function errors.
     */
    private final int statusCode;
    private final @Nullable String functionError;
    /**
     * Null when the function returned no payload.
     */
    private final @Nullable String payload;

    AwsLambdaResult(int statusCode, @Nullable String functionError, @Nullable String payload) {
        this.statusCode = statusCode;
        this.functionError = functionError;
        this.payload = payload;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public @Nullable String getFunctionError() {
        return functionError;
    }

    public @Nullable String getPayload() {
        return payload;
    }
}
