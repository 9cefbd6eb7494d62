package net.sysaza.callouts.oauth;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * OAuth refresh code parameters.
 */
public class RefreshCodeParameters extends OAuthParameters {

    private final String refreshToken;

    @Override
    protected String getGrantType() {

        return "refresh_token";
    }

    /**
     * Creates the refresh token parameters from the OAuth record.
     *
     * @param oAuthRecord  A document with the data to be added to the fields of the current object
     * @param refreshToken Refresh token used to obtain a new access token
     * @throws NwException The client ID, client secret or access token URL is missing or invalid, or the client
     *                     secret can't be decrypted
     */
    public RefreshCodeParameters(final @NonNull Document oAuthRecord, final String refreshToken) throws NwException {

        super(oAuthRecord);
        // The refresh token is not checked, so a null token is stored and later rendered as the
        // text "null" in the body.
        this.refreshToken = refreshToken;
    }

    /**
     * Values are URL encoded, so a client secret or token containing '&', '=' or
     * '+' keeps its meaning in the form body.
     */
    @Override
    public @NonNull String getEncodedRequestBody() {

        return "client_id=" + URLEncoder.encode(getClientId(), StandardCharsets.UTF_8)
          + "&client_secret=" + URLEncoder.encode(getClientSecret(), StandardCharsets.UTF_8)
          + "&grant_type=" + getGrantType()
          + "&refresh_token=" + URLEncoder.encode(String.valueOf(refreshToken), StandardCharsets.UTF_8);
    }

}
