/*
 * Obtains an OAuth 2.0 access token as the session key for endpoint callouts, using the OAuth
 * configuration named when the handler is built. A first attempt asks for the current access
 * token, and a retry gets a new one through the configured grant. The request builder is left
 * untouched, and useTokenMap returns false.
 */
package net.sysaza.callouts.auth;

import java.net.http.HttpRequest;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.callouts.exceptions.NwSysEndpointException;
import net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException;
import net.sysaza.callouts.oauth.ExternalOAuthHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Class ExtEndptAuthOAuth is an authentication session handler that obtains
 * an OAuth 2.0 access token for endpoint callouts.
 */
public class ExtEndptAuthOAuth implements ExtEndptAuth {

    /**
     * Name of the OAuth configuration record, also returned by getName.
     */
    private final String oAuthTL;

    public ExtEndptAuthOAuth(@NonNull String oAuthTL) {
        this.oAuthTL = oAuthTL;
    }

    @Override
    public HttpRequest.Builder generateHeader(ExtEndptContext endpointCtx, String endpointName, HttpRequest.Builder builder) {
        return builder;
    }

    /**
     * Each handler failure is rethrown as a system endpoint error with its own error code, keeping
     * the cause.
     */
    @Override
    public String establishSession(ExtEndptContext endpointCtx, boolean isRetry) throws NwSysEndpointException {
        NwContext nwCtx = endpointCtx.getNwCtx();
        String oAuthName = this.oAuthTL;
        String accessToken;
        if (!isRetry) {
            try {
                accessToken = ExternalOAuthHandler.getOAuthAccessToken(nwCtx, oAuthName);
            } catch (NwException ex) {
                throw new NwSysEndpointException(endpointCtx, ex, true,
                        NwSysEndpointException.ErrorCode.UNABLE_TO_GET_ACCESS_TOKEN);
            }
        } else {
            Document oAuthConfigRecord;
            try {
                oAuthConfigRecord = ExternalOAuthHandler.getOAuthConfigRecord(nwCtx, oAuthName);
            } catch (NwSysExternalOAuthHandlerException ex) {
                throw new NwSysEndpointException(endpointCtx, ex, true,
                        NwSysEndpointException.ErrorCode.UNABLE_TO_GET_OAUTH_CONFIG_RECORD);
            }

            // The comparison ignores case, so "CLIENT_CREDENTIALS" also selects the
            // client-credentials exchange. Any other grant type, including a missing one, goes
            // through the refresh-token exchange.
            if (StringUtils.equalsIgnoreCase("client_credentials", oAuthConfigRecord.getString("OAuthGrantType"))) {
                try {
                    accessToken = ExternalOAuthHandler.exchangeClientCredentialsForAccessToken(nwCtx, oAuthName);
                } catch (NwException ex) {
                    throw new NwSysEndpointException(endpointCtx, ex, true,
                            NwSysEndpointException.ErrorCode.UNABLE_TO_GET_ACCESS_TOKEN_VIA_CLIENT_CREDENTIALS);
                }
            } else {
                try {
                    accessToken = ExternalOAuthHandler.exchangeRefreshTokenForAccessToken(nwCtx, oAuthName);
                } catch (NwException ex) {
                    throw new NwSysEndpointException(endpointCtx, ex, true,
                            NwSysEndpointException.ErrorCode.UNABLE_TO_GET_REFRESH_TOKEN);
                }
            }
        }
        // A null or empty token from either branch is an error naming the configuration.
        if (StringUtils.isEmpty(accessToken)) {
            throw new NwSysEndpointException(endpointCtx, NwSysEndpointException.ErrorCode.MISSING_ACCESS_TOKEN, oAuthName);
        }

        return accessToken;
    }

    @Override
    public String establishSession(ExtEndptContext endpointCtx) throws NwSysEndpointException, NwAppEndpointException {
        // The one-argument form always counts as a first attempt.
        return this.establishSession(endpointCtx, false);
    }

    @Override
    public boolean useTokenMap(ExtEndptContext endpointCtx) {
        // Unlike the interface default, this handler asks not to have its headers added to the
        // context's headers map.
        return false;
    }

    @Override
    public String getName() {
        return this.oAuthTL;
    }
}
