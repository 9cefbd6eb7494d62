package net.sysaza.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A credential pair (user name and password) kept in the AWS Secrets Manager as a JSON secret with
 * the keys "username" and "password". The client takes its region and credentials from the
 * server's environment. Loaded secrets are kept until {@link #clearSecrets()}.
 */
public final class SecretManager {

    /**
     * Shared by all threads. Two callers that miss at the same time may both load the secret; the
     * last put wins.
     */
    private static final Map<String, SecretManager> SECRETS = new ConcurrentHashMap<>();

    private final String secretKey;
    private final String secret;

    private SecretManager(String secretKey, String secret) {
        this.secretKey = secretKey;
        this.secret = secret;
    }

    /**
     * Gets the secret, from the kept secrets when it was loaded before.
     */
    public static @NonNull SecretManager getSecretManager(@NonNull String secretName) throws NwException {
        return getSecretManager(secretName, true, false);
    }

    /**
     * @param keep   keep the loaded secret for later calls (a secret already kept is always replaced)
     * @param reload read the secret again even when it is kept, e.g. after it was rotated
     */
    public static @NonNull SecretManager getSecretManager(@NonNull String secretName, boolean keep, boolean reload)
            throws NwException {
        // With reload the kept entry is not returned, but it is still replaced below.
        if (!reload) {
            SecretManager kept = SECRETS.get(secretName);
            if (kept != null) {
                return kept;
            }
        }
        SecretManager loaded = load(secretName);
        // An entry already kept is replaced even when keep is false, so a reload never leaves an
        // older secret kept beside the fresh one.
        if (keep || SECRETS.containsKey(secretName)) {
            SECRETS.put(secretName, loaded);
        }
        return loaded;
    }

    /**
     * Forgets every kept secret, so the next use reads it again.
     */
    public static void clearSecrets() {
        SECRETS.clear();
    }

    private static SecretManager load(String secretName) throws NwException {
        if (StringUtils.isEmpty(secretName)) {
            // An empty or null name fails before any client is built, with an empty message
            // argument.
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SECRET_RETRIEVAL_FAILED, "");
        }
        try {
            // A new client for each load, taking its region and credentials from the environment
            // each time.
            AWSSecretsManager client = AWSSecretsManagerClientBuilder.defaultClient();
            try {
                String json = client.getSecretValue(new GetSecretValueRequest().withSecretId(secretName)).getSecretString();
                Document values = Document.parse(json);
                // A missing key gives null, not an error; a key that is not a string throws a
                // ClassCastException, which is caught below.
                return new SecretManager(values.getString("username"), values.getString("password"));
            } finally {
                // In finally, so a failed read also shuts the client down.
                client.shutdown();
            }
        } catch (RuntimeException ex) {
            NwServerLogger.error(() -> "Unable to read secret " + secretName, ex);
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.SECRET_RETRIEVAL_FAILED,
                secretName);
        }
    }

    /**
     * @return the user name of the secret
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * @return the password of the secret
     */
    public String getSecret() {
        return secret;
    }
}
