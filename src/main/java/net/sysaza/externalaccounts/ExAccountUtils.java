/*
 * Keeps one linked third-party account per user as an ExternalAccounts subdocument holding a
 * service name and a refresh token, read and written through AuthenticationHandler. Reads go
 * through getUsersExternalAccount, which throws NO_ACCOUNT unless both keys are present, so a
 * caller that gets a value back has a linked account; the service-specific calls then compare the
 * stored service with the one requested.
 */
package net.sysaza.externalaccounts;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ExAccountUtils {
	public static final String OAUTH_ERROR = "OAuth Error: ";
	public static final String NWMAIL_ERROR = "NwMail Error: ";

	public static final String APP_NAME = "Nextworld";
	public static final String EXTERNAL_ACCOUNT = "ExternalAccounts";
	public static final String SERVICE = "service";
	public static final String REFRESH_TOKEN = "refreshToken";

	/*
	 * upsert third party account info into the user record
	 */
	public void addExternalAccountToUser(NwContext nwCtx, String service, String refreshToken) throws NwException {
		Document linkedAccount = new Document();
		linkedAccount.put(REFRESH_TOKEN, refreshToken);
		linkedAccount.put(SERVICE, service);
		AuthenticationHandler.setExternalAccount(nwCtx.getUser(), linkedAccount);
	}

	/**
	 * Unlinks only when an account exists and its stored service equals the given one; otherwise
	 * it throws USER_DOES_NOT_HAVE_ACCOUNT or SERVICE_MISMATCH_ON_DELETE and the user record is
	 * left untouched.
	 */
	public void clearUsersExternalAccount(NwContext nwCtx, String service) throws NwException {
		if (!userHasAccount(getUser(nwCtx))) {
			throw new NwSysExternalAccountsException(NwSysExternalAccountsException.ErrorCode.USER_DOES_NOT_HAVE_ACCOUNT);
		}
		if (getService(nwCtx).equals(service)) {
			AuthenticationHandler.setExternalAccount(nwCtx.getUser(), null);
		} else {
			throw new NwSysExternalAccountsException(NwSysExternalAccountsException.ErrorCode.SERVICE_MISMATCH_ON_DELETE);
		}
	}

	/**
	 * Returns the token only when the stored service equals the requested one, e.g. a stored
	 * "gmail" account asked for "gmail"; a mismatch raises SERVICE_MISMATCH_ON_REFRESH, and any
	 * NwException from the try block is rethrown wrapped.
	 */
	public static String getRefreshToken(NwContext nwCtx, String service) throws NwException {
		Document linkedAccount = getUsersExternalAccount(nwCtx);
		try {
			if (!linkedAccount.getString(SERVICE).equals(service)) {
				throw new NwSysExternalAccountsException(NwSysExternalAccountsException.ErrorCode.SERVICE_MISMATCH_ON_REFRESH);
			} else {
				return linkedAccount.getString(REFRESH_TOKEN);
			}
		} catch (NwException ex) {
			throw new NwSysExternalAccountsException(ex, true);
		}
	}

	public static String getService(NwContext nwCtx) throws NwException {
		return getUsersExternalAccount(nwCtx).getString(SERVICE);
	}

	/**
	 * Both keys must be present: a subdocument holding only a service, or no subdocument at all,
	 * counts as no account.
	 */
	public static Boolean userHasAccount(Document user) {
		Document linkedAccount = user.getDocument(EXTERNAL_ACCOUNT);
		return linkedAccount != null && linkedAccount.containsKey(SERVICE)
				&& linkedAccount.containsKey(REFRESH_TOKEN);
	}

	private static Document getUsersExternalAccount(NwContext nwCtx) throws NwException {
		Document user = getUser(nwCtx);
		if (userHasAccount(getUser(nwCtx))) {
			return user.getDocument(EXTERNAL_ACCOUNT);
		} else {
			throw new NwSysExternalAccountsException(NwSysExternalAccountsException.ErrorCode.NO_ACCOUNT);
		}
	}

	private static Document getUser(NwContext nwCtx) throws NwException {
		return AuthenticationHandler.getUserRecord(nwCtx.getUser());
	}

}
