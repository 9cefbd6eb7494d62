package net.sysaza.callouts.oauth;

import java.net.URI;
import java.net.URISyntaxException;

import net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Superclass for all OAuth parameters.
 */
public abstract class OAuthParameters {

    private final String oAuthName;

    private final String clientId;

    private final String clientSecret;

    private final String accessTokenServerURI;

    private final String scope;

    protected String getClientId() {

        return clientId;
    }

    protected String getClientSecret() {

        return clientSecret;
    }

    protected abstract String getGrantType();

    protected String getScope() {

        return scope;
    }

    /**
     * Short way to initialize the common fields of the subclasses
     *
     * @param oAuthRecord A document with the data to be added to the fields of the current object
     * @throws NwException The client ID, client secret or access token URL is missing or invalid, or the client
     *                     secret can't be decrypted
     */
    public OAuthParameters(final @NonNull Document oAuthRecord) throws NwException {

        // A missing name becomes an empty string rather than null, so getOAuthName can keep its
        // non-null contract.
        this.oAuthName = oAuthRecord.getString("OAuthName", "");

        // Checked before the secret is decrypted, so a record without a client ID fails with
        // MISSING_CLIENT_ID and no decryption is attempted.
        this.clientId = oAuthRecord.getString("OAuthClientID", "");
        if (StringUtils.isEmpty(clientId)) {
            throw new NwSysExternalOAuthHandlerException(NwSysExternalOAuthHandlerException.ErrorCode.MISSING_CLIENT_ID);
        }

        // The stored secret is passed through as stored and decrypted here, so only plaintext is
        // held in the field; a decrypt failure surfaces as the NwException declared on the
        // constructor.
        this.clientSecret = EncryptData.getDecryptedValue(
            "OAuthClientSecret",
            oAuthRecord.get("OAuthClientSecret")
        );
        // An empty result is rejected whether the stored secret was absent or decrypted to
        // nothing.
        if (StringUtils.isEmpty(clientSecret)) {
            throw new NwSysExternalOAuthHandlerException(NwSysExternalOAuthHandlerException.ErrorCode.MISSING_CLIENT_SECRET);
        }

        // Defaults to an empty string so validation reports MISSING_ACCESS_TOKEN_SERVER_URI rather
        // than failing on null.
        this.accessTokenServerURI = oAuthRecord.getString("OAuthAccessTokenURL", "");
        validateAccessTokenServerURI(accessTokenServerURI);

        // Scope is optional; an empty string means no scope was configured.
        this.scope = oAuthRecord.getString("OAuthScope", "");
    }

    /**
     * Return the name of the OAuth database record.
     *
     * @return the name of the OAuth database record
     */
    public @NonNull String getOAuthName() {

        return oAuthName;
    }

    /**
     * Returns a formatted representation of all the parameters, to be used in the callout's body for the http request.
     *
     * @return A form-style request body string
     */
    public abstract @NonNull String getEncodedRequestBody();

    /**
     * Return the URI of the service that will provide the access token.
     *
     * @return the URI of the service that will provide the access token
     */
    public @NonNull String getAccessTokenServerURI() {

        return accessTokenServerURI;
    }

    /**
     * Return whether an authorization header should be added to the HTTP request.
     *
     * @return whether an authorization header should be added to the HTTP request
     */
    public boolean useAuthorizationHeader() {

        // Subclasses override this to send credentials as a header; by default they go in the
        // request body.
        return false;
    }

    /**
     * Only syntax is checked: a relative or scheme-less string such as "token" still parses, so no
     * host or scheme is guaranteed.
     */
    private static void validateAccessTokenServerURI(final @Nullable String accessTokenServerURI)
            throws NwSysExternalOAuthHandlerException {

        if (StringUtils.isEmpty(accessTokenServerURI)) {
            throw new NwSysExternalOAuthHandlerException(NwSysExternalOAuthHandlerException.ErrorCode.MISSING_ACCESS_TOKEN_SERVER_URI);
        }

        // The parsed URI is discarded; the original string is kept as the field value.
        try {
            //If the URI is not valid, a URISyntaxException will be thrown
            new URI(accessTokenServerURI);
        } catch (final URISyntaxException e) {
            throw new NwSysExternalOAuthHandlerException(
                    e, NwSysExternalOAuthHandlerException.ErrorCode.INVALID_ACCESS_TOKEN_SERVER_URI, accessTokenServerURI
            );
        }
    }

}
