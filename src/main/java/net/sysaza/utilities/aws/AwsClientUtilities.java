/*
 * Builds an AWS client for the server this process runs as. The server id is read from
 * configuration and used to look up that server's details. The auth key and secret from those
 * details are then passed to AwsUtils.getClient.
 */
package net.sysaza.utilities.aws;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AwsClientUtilities {
    private AwsClientUtilities() {
    }

    /**
     * The checks run in a fixed order and stop at the first failure. Each failure throws
     * AwsUtilitiesRuntimeException with its own error code, and all but the first also carry the
     * server id. A null and an empty string are both treated as missing, so no client is built
     * from partial credentials.
     */
    public static @NonNull AwsClient getAwsClient() throws NwException {
        String nwServerName = ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_SERVER_ID);
        if (StringUtils.isEmpty(nwServerName)) {
            throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.CANNOT_DETERMINE_SERVER_ID);
        }
        CloudServers nwServer = CloudServers.createSvrDetails(nwServerName);
        if (nwServer==null) {
            throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.SERVER_DETAILS_NOT_FOUND, nwServerName);
        }
        String authKey = nwServer.getAuthKey();
        if (StringUtils.isEmpty(authKey)) {
            throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.NO_AUTH_KEY_SPECIFIED, nwServerName);
        }
        String authSecret = nwServer.getAuthSecret();
        if (StringUtils.isEmpty(authSecret)) {
            throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.NO_AUTH_SECRET_SPECIFIED, nwServerName);
        }
        return AwsUtils.getClient(authKey, authSecret);
    }
}
