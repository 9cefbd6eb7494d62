/*
 * Checks that the server is in a healthy state for autoscaling. Calls are serialized by the class
 * lock. On AWS it writes a timestamp tag to the instance, reads it back and compares the values,
 * and always deletes the tag afterwards. It also fails if shutdown mode has been on for too long
 * while not detached. Every failure is logged and rethrown as a HEALTH_CHECK_FAILED runtime
 * exception.
 */
package net.sysaza.autoscaling;

import java.time.Instant;
import java.util.Map;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

public class AsyncServerHealthCheck {

    /**
     * 600 × 1000 ms, i.e. ten minutes allowed in shutdown mode.
     */
    private static final int SHUTDOWN_TIMEOUT = 600 * 1000;
    private static final String HEALTH_CHECK_KEY = "AsyncServerHealthCheck";

    private AsyncServerHealthCheck() {
    }

    public synchronized static void execute() {
        NwServerLogger.debug(() -> "Starting AsyncServerHealthCheck");
        try {
            if (ConfigProperties.getIsAWS()) {
                final AwsCloudClient cloudClient = AwsCloudClient.getInstance();
                // The ISO timestamp gives each run a fresh value, so a stale tag left from a
                // previous run would not compare equal.
                final String now = Instant.now().toString();
                final Map<String, String> tagMap = Map.of(HEALTH_CHECK_KEY, now);
                // Write a tag, read it back and remove it again
                try {
                    cloudClient.createInstanceTags(tagMap);
                    final String tagValue = cloudClient.describeInstanceTags().get(HEALTH_CHECK_KEY);
                    if (!now.equals(tagValue)) {
                        throw new AutoScalingRuntimeException(AutoScalingRuntimeException.ErrorCode.HEALTH_CHECK_TAG_VALUE, now, tagValue);
                    }
                }
                finally {
                    // Runs even when tagging or the comparison fails, so the check tag is removed
                    // either way.
                    cloudClient.deleteInstanceTags(tagMap);
                }
            }
            if (ConfigProperties.getShutdownMode() && !ConfigProperties.isDetached()) {
                // Milliseconds since shutdown mode last changed. For example, a change 700,000 ms
                // ago exceeds 600,000 and fails the check.
                final long ago = Instant.now().toEpochMilli() - ConfigProperties.getShutdownModeModifiedTimestamp();
                if (ago > SHUTDOWN_TIMEOUT) {
                    throw new AutoScalingRuntimeException(AutoScalingRuntimeException.ErrorCode.HEALTH_CHECK_SHUTDOWN_TIMEOUT, ago);
                }
            }
            NwServerLogger.debug(() -> "AsyncServerHealthCheck passed");
        }
        catch (final Exception ex) {
            // Also wraps the two specific exceptions thrown above, so callers always see
            // HEALTH_CHECK_FAILED with the cause attached.
            throw new AutoScalingRuntimeException(ex, true, AutoScalingRuntimeException.ErrorCode.HEALTH_CHECK_FAILED).writeToLog();
        }
    }

}
