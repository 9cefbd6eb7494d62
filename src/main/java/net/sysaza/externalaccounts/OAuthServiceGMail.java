/*
 * Implements the OAuth provider contract for Gmail using Google's API client. getOAuthUrlInfo
 * assembles the authorization URL and its query parameters, taking client id and redirect URL from
 * an NwExAccount built for the context. exchangeCodeForRefreshToken later trades the code returned
 * to that redirect for a refresh token, using the same account's client credentials.
 */
package net.sysaza.externalaccounts;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@SuppressWarnings("ALL")
public class OAuthServiceGMail implements OAuthService {

    private static final String SERVICE_NAME = "gmail";
    /**
     * Offline access together with a forced consent prompt is what asks Google to issue the
     * refresh token that exchangeCodeForRefreshToken returns.
     */
    private static final String ACCESS_TYPE = "offline";
    private static final String PROMPT = "consent";

    public OAuthServiceGMail() {
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public String exchangeCodeForRefreshToken(final String code, final NwExAccount exAccount) throws NwException {
        GoogleTokenResponse tokenResponse = makeCodeExchangeRequest(code, exAccount);
        // Only the refresh token is kept; the access token in the same response is dropped.
        return tokenResponse.getRefreshToken();
    }

    private static GoogleTokenResponse makeCodeExchangeRequest(final String code, final NwExAccount exAccount) throws NwException {
        try {
            return new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(),
                    JacksonFactory.getDefaultInstance(),
                    "https://www.googleapis.com/oauth2/v4/token",
                    exAccount.getClientId(),
                    exAccount.getClientSecret(),
                    code,
                    exAccount.getRedirectUrl())
                    .setGrantType("authorization_code")
                    .execute();
        } catch (IOException e) {
            // The IOException is only logged at trace level; control falls through to the throw
            // below, so every I/O failure surfaces as FAILED_TO_EXCHANGE_CODE.
            NwServerLogger.trace(() -> "OAuth Error: Code Exchange Failure: " + e.getMessage());
        }
        throw new NwSysExternalAccountsException(
                NwSysExternalAccountsException.ErrorCode.FAILED_TO_EXCHANGE_CODE);
    }

    @Override
    public Document getOAuthUrlInfo(final NwContext nwCtx) throws NwException {
        NwExAccount clientInfo = new NwExAccount(nwCtx);
        Document urlInfo = new Document("url", clientInfo.getAuthUrl());
        Document urlParams = new Document();
        urlParams.put("client_id", clientInfo.getClientId());
        urlParams.put("redirect_uri", clientInfo.getRedirectUrl());
        urlParams.put("scope", getFullScope());
        urlParams.put("access_type", ACCESS_TYPE);
        urlParams.put("prompt", PROMPT);
        urlParams.put("response_type", "code");
        // state holds the same "Bearer <token>" string OAuthHandler sends in its Authorization
        // header, and comes back with the code on the redirect.
        urlParams.put("state", "Bearer " + nwCtx.getToken().getToken());
        urlInfo.put("params", urlParams);
        return urlInfo;
    }

    private static String getFullScope() {
        StringBuilder scope = new StringBuilder();
        // OAuth scopes are space-separated, so each entry but the last ends with a space.
        scope.append("https://www.googleapis.com/auth/gmail.labels ")
                .append("https://www.googleapis.com/auth/gmail.compose ")
                .append("https://www.googleapis.com/auth/gmail.modify");
        return scope.toString();
    }
}
