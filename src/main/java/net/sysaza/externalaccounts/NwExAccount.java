/*
 * Reads the zone's OAUTH server entry once at construction and exposes its values as OAuth client
 * settings through read-only getters.
 */
package net.sysaza.externalaccounts;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public class NwExAccount {

	private String clientId;
	private String clientSecret;
	private String redirectUrl;
	private String authUrl;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public NwExAccount(NwContext nwCtx) throws NwException {
		initializeExAccount(getNwExAccount(nwCtx));
	}

	/**
	 * Field mapping: auth key to client id, auth secret to client secret, S3 bucket to redirect
	 * URL, path to authorization URL.
	 */
	private void initializeExAccount(CloudServers server) {
		clientId = server.getAuthKey();
		clientSecret = server.getAuthSecret();
		redirectUrl = server.getS3Bucket();
		authUrl = server.getPath();
	}

	private static CloudServers getNwExAccount(NwContext nwCtx) throws NwException {
		return CloudServers.createSvrDetails(nwCtx.getZoneData().getServerByType("OAUTH"));
	}

}
