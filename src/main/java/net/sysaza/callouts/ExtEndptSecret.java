package net.sysaza.callouts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.callouts.exceptions.NwSysEndpointException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwSysUtilRuntimeException;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

/**
 * Secrets used by endpoint calls. An endpoint's EndpointSecretSub rows hold encrypted values
 * under a reference name (SecretName, SecretValue); basic authentication reads the user name and
 * encrypted password of an EndpointSecrets record. Values are decrypted only when a request is
 * built.
 */
public final class ExtEndptSecret {

    private static final String SECRET_NAME = "SecretName";
    private static final String SECRET_VALUE = "SecretValue";
    /**
     * SecretName is typed as text for the lookup query.
     */
    private static final Map<String, NwDataFieldType> SECRET_FIELD_TYPES = Map.of(SECRET_NAME, NwDataFieldType.TEXT);

    private ExtEndptSecret() {
    }

    /**
     * @return the encrypted values of the rows keyed by their reference name; encrypted values
     *     stored as documents are kept as their JSON text
     */
    public static Map<String, String> getSecrets(List<Document> secretList) {
        Map<String, String> secrets = new HashMap<>();
        if (secretList != null) {
            for (Document secret : secretList) {
                Object value = secret.get(SECRET_VALUE);
                // A repeated reference name keeps the last row's value. Documents become JSON
                // text, which getSecretReference parses back into a document.
                secrets.put(secret.getString(SECRET_NAME),
                    value instanceof Document doc ? doc.toJson() : value == null ? null : value.toString());
            }
        }
        return secrets;
    }

    /**
     * @return the decrypted secret stored under the reference name
     */
    public static String getSecretReference(ExtEndptContext endpointCtx, Map<String, String> secretMap,
            String reference) throws NwSysEndpointException {
        String encrypted = secretMap == null ? null : secretMap.get(reference);
        // A missing name and a null value both raise the reference error.
        if (encrypted == null) {
            throw new NwSysEndpointException(endpointCtx, NwSysEndpointException.ErrorCode.ENDPOINT_SECRET_REFERENCE,
                reference);
        }
        // A value starting with "{" is taken as a stored document and parsed before decrypting.
        return decrypt(endpointCtx, reference, encrypted.startsWith("{") ? Document.parse(encrypted) : encrypted);
    }

    /**
     * @return the user name and decrypted password of the EndpointSecrets record
     */
    public static Pair<String, String> getSecretPair(String secretName, ExtEndptContext endpointCtx)
            throws NwSysEndpointException {
        NwContext nwCtx = endpointCtx.getNwCtx();
        try (MetadataQuery query = new MetadataQuery()) {
            // Read at the context's lifecycle from the tenant core admin data. The Password is
            // passed on as stored.
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "EndpointSecrets", SECRET_NAME, secretName,
                BdmType.TENANTCOREADMIN, SECRET_FIELD_TYPES);
            // Only the first matching row is used.
            if (query.hasNext()) {
                Document secret = query.getNextDocument();
                return Pair.of(secret.getString("UserName"), decrypt(endpointCtx, secretName, secret.get("Password")));
            }
        } catch (NwException ex) {
            throw new NwSysEndpointException(endpointCtx, ex, NwSysEndpointException.ErrorCode.ENDPOINT_SECRET_READ,
                secretName);
        }
        // No record gives the same read error as a failed query, but without a cause.
        throw new NwSysEndpointException(endpointCtx, NwSysEndpointException.ErrorCode.ENDPOINT_SECRET_READ, secretName);
    }

    private static String decrypt(ExtEndptContext endpointCtx, String name, Object encrypted)
            throws NwSysEndpointException {
        try {
            return EncryptData.getDecryptedValue(name, encrypted);
        } catch (NwSysUtilRuntimeException ex) {
            // The decryption's runtime failure becomes the checked endpoint exception, naming the
            // secret.
            throw new NwSysEndpointException(endpointCtx, ex, NwSysEndpointException.ErrorCode.ENDPOINT_SECRET_DECRYPT,
                name);
        }
    }
}
