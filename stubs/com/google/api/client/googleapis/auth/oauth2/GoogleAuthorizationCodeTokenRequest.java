/*
 * Stand-in for the code exchange of com.google.api-client's GoogleAuthorizationCodeTokenRequest
 * with Google's OAuth token server: no Google server is reachable here, so the request, built as
 * the library builds it (the code, the client's id and secret, the redirect address), is sent
 * through the in-process Google stand-in (GoogleNetHttpTransport.newTrustedTransport()) instead of
 * the transport given, and its answer read as Google's. Only the members the server calls are kept.
 */
package com.google.api.client.googleapis.auth.oauth2;

import java.io.IOException;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

public class GoogleAuthorizationCodeTokenRequest extends AuthorizationCodeTokenRequest {

    public GoogleAuthorizationCodeTokenRequest(HttpTransport transport, JsonFactory jsonFactory, String tokenServerEncodedUrl,
            String clientId, String clientSecret, String code, String redirectUri) {
        super(GoogleNetHttpTransport.newTrustedTransport(), jsonFactory, new GenericUrl(tokenServerEncodedUrl), code);
        setClientAuthentication(new ClientParametersAuthentication(clientId, clientSecret));
        setRedirectUri(redirectUri);
    }

    @Override
    public GoogleAuthorizationCodeTokenRequest setGrantType(String grantType) {
        return (GoogleAuthorizationCodeTokenRequest) super.setGrantType(grantType);
    }

    @Override
    public GoogleTokenResponse execute() throws IOException {
        return executeUnparsed().parseAs(GoogleTokenResponse.class);
    }
}
