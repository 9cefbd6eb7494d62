/*
 * Process-wide cloud client for this instance, built once from the server's stored credentials.
 * Each operation delegates to AwsUtils with the shared AwsClient, covering protection, group
 * lookup, detach, tagging and termination.
 */
package net.sysaza.autoscaling;

import java.util.Map;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.aws.AwsAutoScalingGroup;
import net.sysaza.utilities.aws.AwsClient;
import net.sysaza.utilities.aws.AwsUtils;
import net.sysaza.utilities.aws.NwSysAWSUtilitiesException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

public class AwsCloudClient implements AutoCloseable {

    /**
     * Cached after the first successful build; a failed build leaves it null, so the next call
     * tries again.
     */
    private static AwsCloudClient instance;

    private final AwsClient client;

    private AwsCloudClient(AwsClient awsClient) {
        this.client = awsClient;
    }

    public static AwsCloudClient getInstance() throws NwException {
        if (instance == null) {
            //get the auth key and auth secret from the server details
            final String nwServerName = ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_SERVER_ID);
            // Server details are looked up by the server ID argument; none found gives
            // UNKNOWN_SERVER_ID.
            final CloudServers nwServer = CloudServers.createSvrDetails(nwServerName);
            if (nwServer == null) {
                throw new AutoScalingRuntimeException(AutoScalingRuntimeException.ErrorCode.UNKNOWN_SERVER_ID);
            }
            final String authKey = nwServer.getAuthKey();
            final String authSecret = nwServer.getAuthSecret();
            // A null or empty key or secret fails with MISSING_AWS_CREDENTIALS before any
            // AwsClient is built.
            if (StringUtils.isAnyEmpty(authKey, authSecret)) {
                throw new AutoScalingRuntimeException(AutoScalingRuntimeException.ErrorCode.MISSING_AWS_CREDENTIALS);
            }
            instance = new AwsCloudClient(AwsUtils.getClient(authKey, authSecret));
        }
        return instance;
    }

    public void setInstanceProtection(boolean protect) throws NwSysAWSUtilitiesException {
        AwsUtils.setInstanceProtection(client, protect);
    }

    public String getAutoScalingGroupName() {
        return AwsUtils.getAutoScalingGroupName(client);
    }

    public AwsCloudAutoScalingGroup getAutoScalingGroup() {
        AwsAutoScalingGroup utilsAsg = AwsUtils.getAutoScalingGroup(client);
        // Null when no group is found; otherwise the group is wrapped.
        return utilsAsg == null ? null : new AwsCloudAutoScalingGroup(utilsAsg);
    }

    public void detachInstance(boolean shouldDecrementDesiredCapacity) {
        AwsUtils.detachInstance(client, shouldDecrementDesiredCapacity);
    }

    public Map<String, String> describeInstanceTags() {
        return AwsUtils.describeInstanceTags(client);
    }

    public void createInstanceTags(Map<String, String> tags) {
        AwsUtils.createInstanceTags(client, tags);
    }

    public void deleteInstanceTags(Map<String, String> tags) {
        AwsUtils.deleteInstanceTags(client, tags);
    }

    public Map<String, String> describeAsgTags() {
        return AwsUtils.describeAsgTags(client);
    }

    public void createAsgTags(Map<String, String> tags) {
        // Create-or-update, so an existing tag with the same key gets the new value.
        AwsUtils.createOrUpdateAsgTags(client, tags);
    }

    public void deleteAsgTags(Map<String, String> tags) {
        AwsUtils.deleteAsgTags(client, tags);
    }

    public void terminateInstance() {
        AwsUtils.terminateInstance(client);
    }

    @Override
    public void close() {
        client.close();
    }
}
