/*
 * Describes one OAuth provider: its service name, its code-for-token exchange and the data for its
 * authorization URL.
 */
package net.sysaza.externalaccounts;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public interface OAuthService {

    /**
     * Only "gmail" is recognised; any other name throws INVALID_SERVICE with the name as its
     * argument.
     */
    static OAuthService getOAuthService(final String service) throws NwException {
        if (service.equals("gmail")) return new OAuthServiceGMail();
        throw new NwSysExternalAccountsException(
                NwSysExternalAccountsException.ErrorCode.INVALID_SERVICE, service);
    }

    String getServiceName();

    /**
     * Exchanges an authorization code for the refresh token of the user's external account.
     */
    String exchangeCodeForRefreshToken(final String code, final NwExAccount exAccount) throws NwException;


    Document getOAuthUrlInfo(NwContext nwContext) throws NwException;
}
