/*
 * Stand-in for AWS Lambda behind the client builder of com.amazonaws:aws-java-sdk-lambda: no Lambda
 * is reachable here, so build() returns one client shared by the process that runs the one function
 * the server calls, EmailNotificationRegistration (the registration of a sent email for its delivery
 * notices, named by the setting EmailNotificationRegistrationFunctionName): it appends the call to
 * lambda.log in the folder of the setting StandInFolder (see net.sysaza.standins.StandInRecord) and
 * answers 200 with the registration.
 * Any other function is not found (404). Credentials and region are accepted and not used.
 */
package com.amazonaws.services.lambda;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;
import com.amazonaws.services.lambda.model.ResourceNotFoundException;

import net.sysaza.standins.StandInRecord;
import net.sysaza.utilities.ConfigProperties;

public final class AWSLambdaClientBuilder {

    private static final AWSLambda CLIENT = new LocalLambda();

    public static AWSLambdaClientBuilder standard() {
        return new AWSLambdaClientBuilder();
    }

    public AWSLambdaClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AWSLambdaClientBuilder withRegion(String region) {
        return this;
    }

    public AWSLambda build() {
        return CLIENT;
    }

    private static final class LocalLambda extends AbstractAWSLambda {

        @Override
        public InvokeResult invoke(InvokeRequest request) {
            final String payload = StandardCharsets.UTF_8.decode(request.getPayload().duplicate()).toString();
            StandInRecord.append("lambda.log", request.getFunctionName() + " " + payload);
            if (!request.getFunctionName().equals(ConfigProperties.getProperty(String.class,
                    "EmailNotificationRegistrationFunctionName", "EmailNotificationRegistration"))) {
                final ResourceNotFoundException ex = new ResourceNotFoundException("Function not found: " + request.getFunctionName());
                ex.setStatusCode(404);
                throw ex;
            }
            // The invocation type is ignored, so an Event call gets 200 here, where Lambda answers
            // 202.
            return new InvokeResult().withStatusCode(200).withPayload(ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void shutdown() {
            // The one client of the process stays.
        }
    }
}
