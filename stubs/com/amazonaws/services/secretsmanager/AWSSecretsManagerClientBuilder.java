/*
 * Stand-in for AWS Secrets Manager behind the client builder of
 * com.amazonaws:aws-java-sdk-secretsmanager (read by a cloud server, e.g. its bootstrap database's
 * user and password, BootstrapSecretName): no Secrets Manager is reachable here, so defaultClient()
 * returns one client shared by the process whose secrets are the server settings named
 * "StandInSecret." and the secret's name (the settings file of a cloud server on this machine holds
 * them); a secret without one is not found. Each read is appended (the secret's name only) to
 * secretsmanager.log in the folder of the setting StandInFolder (see net.sysaza.standins.StandInRecord).
 */
package com.amazonaws.services.secretsmanager;

import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;

import net.sysaza.standins.StandInRecord;
import net.sysaza.utilities.ConfigProperties;

public final class AWSSecretsManagerClientBuilder {

    private static final AWSSecretsManager CLIENT = new AbstractAWSSecretsManager() {
        @Override
        public GetSecretValueResult getSecretValue(GetSecretValueRequest request) {
            StandInRecord.append("secretsmanager.log", "GetSecretValue " + request.getSecretId());
            final String secret = ConfigProperties.getProperty(String.class, "StandInSecret." + request.getSecretId());
            if (secret == null) {
                final ResourceNotFoundException ex = new ResourceNotFoundException("Secrets Manager can't find the specified secret.");
                ex.setStatusCode(400);
                throw ex;
            }
            // Only the secret string is set, where Secrets Manager also returns the name, ARN and
            // version id.
            return new GetSecretValueResult().withSecretString(secret);
        }

        @Override
        public void shutdown() {
            // The one client of the process stays.
        }
    };

    private AWSSecretsManagerClientBuilder() {
    }

    public static AWSSecretsManager defaultClient() {
        return CLIENT;
    }
}
