/*
 * Requests about this instance and its auto scaling group, all made through a caller-owned
 * AwsClient that caches the instance id. Group operations first look up the group name with an
 * extra describeAutoScalingInstances call, and fail with AWS_REQUEST_FAILED when the instance is
 * in no group. Service errors pass through request, which maps them to an
 * AwsUtilitiesRuntimeException code. setInstanceProtection instead reports through
 * NwSysAWSUtilitiesException. Tag methods convert between maps of key to value and the SDK tag
 * lists.
 */
package net.sysaza.utilities.aws;

import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.CreateOrUpdateTagsRequest;
import com.amazonaws.services.autoscaling.model.DeleteTagsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.DetachInstancesRequest;
import com.amazonaws.services.autoscaling.model.SetDesiredCapacityRequest;
import com.amazonaws.services.autoscaling.model.SetInstanceProtectionRequest;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Requests to AWS about the instance this server runs on and its auto scaling group. A failed
 * request throws {@link AwsUtilitiesRuntimeException} (AUTO_SCALING_RATE_EXCEEDED when throttled,
 * SCALING_ACTIVITY_IN_PROGRESS, or AWS_REQUEST_FAILED).
 */
public final class AwsUtils {

    private AwsUtils() {
    }

    /**
     * The caller owns the returned client and must close it to shut down both SDK clients.
     */
    public static @NonNull AwsClient getClient(@NonNull String authKey, @NonNull String authSecret) {
        return new AwsClient(authKey, authSecret);
    }

    /**
     * ScalingActivityInProgress is tested first; then the Throttling code or HTTP 429 means
     * AUTO_SCALING_RATE_EXCEEDED, so a 400 with code Throttling still counts as throttled;
     * anything else is AWS_REQUEST_FAILED.
     */
    private static <T> T request(Supplier<T> call) {
        try {
            return call.get();
        } catch (AmazonServiceException ex) {
            final AwsUtilitiesRuntimeException.ErrorCode code;
            if ("ScalingActivityInProgress".equals(ex.getErrorCode())) {
                code = AwsUtilitiesRuntimeException.ErrorCode.SCALING_ACTIVITY_IN_PROGRESS;
            } else if ("Throttling".equals(ex.getErrorCode()) || ex.getStatusCode() == 429) {
                code = AwsUtilitiesRuntimeException.ErrorCode.AUTO_SCALING_RATE_EXCEEDED;
            } else {
                code = AwsUtilitiesRuntimeException.ErrorCode.AWS_REQUEST_FAILED;
            }
            throw new AwsUtilitiesRuntimeException(ex, code, ex.getErrorMessage());
        }
    }

    /**
     * @return the name of the auto scaling group of this instance, or null when it is in none
     */
    public static @Nullable String getAutoScalingGroupName(@NonNull AwsClient client) {
        // Asks about this instance only; an empty answer means it belongs to no group, giving
        // null.
        return request(() -> client.getAutoScaling().describeAutoScalingInstances(
                new DescribeAutoScalingInstancesRequest().withInstanceIds(client.getInstanceId())))
                .getAutoScalingInstances().stream().findFirst().map(AutoScalingInstanceDetails::getAutoScalingGroupName)
                .orElse(null);
    }

    /**
     * Throws when there is no group; when called inside a request lambda its exception is not an
     * AmazonServiceException, so request lets it through unchanged.
     */
    private static String requireGroupName(AwsClient client) {
        final String name = getAutoScalingGroupName(client);
        if (name == null) {
            throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.AWS_REQUEST_FAILED,
                    "Instance " + client.getInstanceId() + " is not in an auto scaling group");
        }
        return name;
    }

    /**
     * @return the auto scaling group of this instance, or null when it is in none
     */
    public static @Nullable AwsAutoScalingGroup getAutoScalingGroup(@NonNull AwsClient client) {
        final String name = getAutoScalingGroupName(client);
        if (name == null) {
            return null;
        }
        // A second request reads the group by name; if the group is gone by then, the empty list
        // gives null.
        final AutoScalingGroup group = request(() -> client.getAutoScaling().describeAutoScalingGroups(
                new DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(name)))
                .getAutoScalingGroups().stream().findFirst().orElse(null);
        return group == null ? null : new AwsAutoScalingGroup(group);
    }

    /**
     * Protects this instance from scale-in, or lifts the protection.
     *
     * @throws NwSysAWSUtilitiesException IN_SERVICE_OR_STANDBY when the instance is not in service
     *                                    or standby, INSTANCE_PROTECTION_FAILED for other failures
     */
    public static void setInstanceProtection(@NonNull AwsClient client, boolean protect)
            throws NwSysAWSUtilitiesException {
        // Not routed through request, so both service errors and requireGroupName's exception are
        // caught here and rewrapped.
        try {
            client.getAutoScaling().setInstanceProtection(new SetInstanceProtectionRequest()
                    .withAutoScalingGroupName(requireGroupName(client)).withInstanceIds(client.getInstanceId())
                    .withProtectedFromScaleIn(protect));
        } catch (AmazonServiceException | AwsUtilitiesRuntimeException ex) {
            // IN_SERVICE_OR_STANDBY is chosen only when the AWS message mentions "InService";
            // String.valueOf keeps a null message from failing, and a missing group always yields
            // INSTANCE_PROTECTION_FAILED.
            final boolean notInService = ex instanceof AmazonServiceException
                    && String.valueOf(((AmazonServiceException) ex).getErrorMessage()).contains("InService");
            throw new NwSysAWSUtilitiesException(ex, notInService ? NwSysAWSUtilitiesException.ErrorCode.IN_SERVICE_OR_STANDBY
                    : NwSysAWSUtilitiesException.ErrorCode.INSTANCE_PROTECTION_FAILED, client.getInstanceId());
        }
    }

    /**
     * With shouldDecrementDesiredCapacity false the group's desired capacity stays the same, so
     * AWS launches a replacement for the detached instance.
     */
    public static void detachInstance(@NonNull AwsClient client, boolean shouldDecrementDesiredCapacity) {
        request(() -> client.getAutoScaling().detachInstances(new DetachInstancesRequest()
                .withAutoScalingGroupName(requireGroupName(client)).withInstanceIds(client.getInstanceId())
                .withShouldDecrementDesiredCapacity(shouldDecrementDesiredCapacity)));
    }

    /**
     * Refusals arrive through request's mapping, so an error with code ScalingActivityInProgress
     * becomes SCALING_ACTIVITY_IN_PROGRESS.
     */
    public static void setDesiredCapacity(@NonNull AwsClient client, int desiredCapacity, boolean honorCooldown) {
        request(() -> client.getAutoScaling().setDesiredCapacity(new SetDesiredCapacityRequest()
                .withAutoScalingGroupName(requireGroupName(client)).withDesiredCapacity(desiredCapacity)
                .withHonorCooldown(honorCooldown)));
    }

    /**
     * @param cooldown seconds between scaling activities
     */
    public static void setDefaultCooldown(@NonNull AwsClient client, int cooldown) {
        // Only the cooldown is set in the update; other group settings are left as they are.
        request(() -> client.getAutoScaling().updateAutoScalingGroup(new UpdateAutoScalingGroupRequest()
                .withAutoScalingGroupName(requireGroupName(client)).withDefaultCooldown(cooldown)));
    }

    /**
     * Terminates the very instance this code runs on, with no auto scaling call involved.
     */
    public static void terminateInstance(@NonNull AwsClient client) {
        request(() -> client.getEc2().terminateInstances(new TerminateInstancesRequest().withInstanceIds(client.getInstanceId())));
    }

    /**
     * The resource-id filter limits the answer to this instance's tags, whose keys are unique per
     * resource, so toMap receives no duplicate keys.
     */
    public static @NonNull Map<String, String> describeInstanceTags(@NonNull AwsClient client) {
        return request(() -> client.getEc2().describeTags(new DescribeTagsRequest()
                .withFilters(new Filter("resource-id").withValues(client.getInstanceId()))))
                .getTags().stream().collect(Collectors.toMap(tag -> tag.getKey(), tag -> tag.getValue()));
    }

    public static void createInstanceTags(@NonNull AwsClient client, @NonNull Map<String, String> tags) {
        request(() -> client.getEc2().createTags(new CreateTagsRequest().withResources(client.getInstanceId())
                .withTags(tags.entrySet().stream().map(tag -> new Tag(tag.getKey(), tag.getValue())).collect(Collectors.toList()))));
    }

    /**
     * Each tag is sent with its value, and EC2 deletes a tag given with a value only when the
     * value matches.
     */
    public static void deleteInstanceTags(@NonNull AwsClient client, @NonNull Map<String, String> tags) {
        request(() -> client.getEc2().deleteTags(new com.amazonaws.services.ec2.model.DeleteTagsRequest()
                .withResources(client.getInstanceId())
                .withTags(tags.entrySet().stream().map(tag -> new Tag(tag.getKey(), tag.getValue())).collect(Collectors.toList()))));
    }

    public static @NonNull Map<String, String> describeAsgTags(@NonNull AwsClient client) {
        // The group name is resolved before the request so the filter names the exact group.
        final String name = requireGroupName(client);
        return request(() -> client.getAutoScaling().describeTags(new com.amazonaws.services.autoscaling.model.DescribeTagsRequest()
                .withFilters(new com.amazonaws.services.autoscaling.model.Filter().withName("auto-scaling-group").withValues(name))))
                .getTags().stream().collect(Collectors.toMap(tag -> tag.getKey(), tag -> tag.getValue()));
    }

    public static void createOrUpdateAsgTags(@NonNull AwsClient client, @NonNull Map<String, String> tags) {
        // asgTags runs inside the lambda, so the group lookup happens within request and its
        // failure passes through unchanged.
        request(() -> client.getAutoScaling().createOrUpdateTags(new CreateOrUpdateTagsRequest().withTags(asgTags(client, tags))));
    }

    public static void deleteAsgTags(@NonNull AwsClient client, @NonNull Map<String, String> tags) {
        request(() -> client.getAutoScaling().deleteTags(new DeleteTagsRequest().withTags(asgTags(client, tags))));
    }

    /**
     * Binds each entry to this group by name and resource type; PropagateAtLaunch is false so
     * instances launched later do not get these tags.
     */
    private static java.util.List<com.amazonaws.services.autoscaling.model.Tag> asgTags(AwsClient client, Map<String, String> tags) {
        final String name = requireGroupName(client);
        return tags.entrySet().stream().map(tag -> new com.amazonaws.services.autoscaling.model.Tag()
                .withResourceId(name).withResourceType("auto-scaling-group").withKey(tag.getKey())
                .withValue(tag.getValue()).withPropagateAtLaunch(false)).collect(Collectors.toList());
    }
}
