/*
 * Picks a mail provider from the service stored in the user's linked account; only "gmail" is
 * supported, and any other value raises NO_SUCH_SERVICE.
 */
package net.sysaza.externalaccounts;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public interface NwMailService {

	static NwMailService getMailService(NwContext nwCtx) throws NwException {
		String service = ExAccountUtils.getService(nwCtx);
		if (service.equals("gmail")) {
			return new NwMailServiceGMail(nwCtx);
		}
		throw new NwSysExternalAccountsException(NwSysExternalAccountsException.ErrorCode.NO_SUCH_SERVICE);
	}

	Document syncAccounts(Document inDoc) throws NwException;
	
	Document send(Document inDoc) throws NwException;

}
