/*
 * Invokes one Lambda function per call on a client built from the given key, secret and region and
 * shut down afterwards. The document travels as its JSON text. The response payload is decoded as
 * UTF-8 and bundled with the status and function error into an AwsLambdaResult. A function that
 * fails does not throw here; the result is returned for the caller to judge.
 */
package net.sysaza.utilities.aws;

import java.nio.charset.StandardCharsets;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Calls AWS Lambda functions.
 */
public final class AwsLambdaUtils {

    private AwsLambdaUtils() {
    }

    /**
     * Calls the function synchronously with the document as its JSON payload. A status of 300 or
     * more, or a function error, means the call failed.
     *
     * @throws AwsUtilitiesRuntimeException AWS_REQUEST_FAILED when the call cannot be made
     */
    public static @NonNull AwsLambdaResult invoke(String authKey, String authSecret, String region,
            @NonNull String functionName, @NonNull Document payload) {
        final AWSLambda lambda = AWSLambdaClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(authKey, authSecret)))
                .withRegion(region).build();
        try {
            final InvokeResult result = lambda.invoke(new InvokeRequest().withFunctionName(functionName)
                    .withPayload(payload.toJson()));
            // A missing response payload stays null instead of being decoded.
            final String response = result.getPayload() == null ? null
                    : StandardCharsets.UTF_8.decode(result.getPayload()).toString();
            // Lambda reports a failing function with a success status, so the status is lifted to
            // at least 500 when a function error is present: 200 with an error becomes 500, while
            // 502 stays 502; without an error the status is kept as is.
            final int status = result.getFunctionError() != null ? Math.max(result.getStatusCode(), 500) : result.getStatusCode();
            return new AwsLambdaResult(status, result.getFunctionError(), response);
        } catch (AmazonServiceException ex) {
            // Only service errors become AWS_REQUEST_FAILED; other exceptions from the SDK
            // propagate unchanged.
            throw new AwsUtilitiesRuntimeException(ex, AwsUtilitiesRuntimeException.ErrorCode.AWS_REQUEST_FAILED,
                    ex.getErrorMessage());
        } finally {
            lambda.shutdown();
        }
    }
}
