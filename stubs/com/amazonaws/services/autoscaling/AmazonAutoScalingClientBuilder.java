/*
 * Stand-in for Amazon EC2 Auto Scaling behind the client builder of
 * com.amazonaws:aws-java-sdk-autoscaling (the group of a cloud server's instance): no auto scaling
 * service is reachable here, so build() returns one client shared by the process that keeps one
 * group, "local" (minimum 1, maximum 2, desired 1, cooldown 300 s), holding this machine's instance
 * (the id of the stand-in EC2MetadataUtils) in service until it is detached. It keeps the group's
 * sizes, cooldown, tags and each instance's scale-in protection; a desired capacity outside the
 * group's sizes is refused as AWS refuses it (ValidationError). Each change is appended to
 * autoscaling.log in the folder of the setting StandInFolder (see net.sysaza.standins.StandInRecord).
 * The group launches no instance. Credentials are accepted and not used.
 */
package com.amazonaws.services.autoscaling;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.autoscaling.model.AmazonAutoScalingException;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.CreateOrUpdateTagsRequest;
import com.amazonaws.services.autoscaling.model.CreateOrUpdateTagsResult;
import com.amazonaws.services.autoscaling.model.DeleteTagsRequest;
import com.amazonaws.services.autoscaling.model.DeleteTagsResult;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsResult;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesResult;
import com.amazonaws.services.autoscaling.model.DescribeTagsRequest;
import com.amazonaws.services.autoscaling.model.DescribeTagsResult;
import com.amazonaws.services.autoscaling.model.DetachInstancesRequest;
import com.amazonaws.services.autoscaling.model.DetachInstancesResult;
import com.amazonaws.services.autoscaling.model.Instance;
import com.amazonaws.services.autoscaling.model.SetDesiredCapacityRequest;
import com.amazonaws.services.autoscaling.model.SetDesiredCapacityResult;
import com.amazonaws.services.autoscaling.model.SetInstanceProtectionRequest;
import com.amazonaws.services.autoscaling.model.SetInstanceProtectionResult;
import com.amazonaws.services.autoscaling.model.TagDescription;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupResult;
import com.amazonaws.util.EC2MetadataUtils;

import net.sysaza.standins.StandInRecord;

public final class AmazonAutoScalingClientBuilder {

    private static final AmazonAutoScaling CLIENT = new LocalAutoScaling();

    public static AmazonAutoScalingClientBuilder standard() {
        return new AmazonAutoScalingClientBuilder();
    }

    public AmazonAutoScalingClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AmazonAutoScaling build() {
        return CLIENT;
    }

    private static final class LocalAutoScaling extends AbstractAmazonAutoScaling {

        private static final String GROUP = "local";
        private final int minSize = 1;
        private final int maxSize = 2;
        private int desired = 1;
        private int cooldown = 300;
        /** The group's instances, by id, with their scale-in protection. */
        private final Map<String, Boolean> instances = new ConcurrentHashMap<>(Map.of(EC2MetadataUtils.getInstanceId(), false));
        private final Map<String, String> tags = new ConcurrentHashMap<>();

        private static AmazonAutoScalingException invalid(String message) {
            final AmazonAutoScalingException ex = new AmazonAutoScalingException(message);
            ex.setErrorCode("ValidationError");
            ex.setStatusCode(400);
            return ex;
        }

        private void group(String name) {
            if (!GROUP.equals(name)) {
                throw invalid("AutoScalingGroup name not found - " + name);
            }
        }

        private void record(String line) {
            StandInRecord.append("autoscaling.log", line);
        }

        @Override
        public DescribeAutoScalingInstancesResult describeAutoScalingInstances(DescribeAutoScalingInstancesRequest request) {
            // An empty list of instance ids yields no instances here, unlike AWS, which then
            // describes every instance; only the id, group, lifecycle state and protection are
            // filled in.
            return new DescribeAutoScalingInstancesResult().withAutoScalingInstances(request.getInstanceIds().stream()
                    .filter(instances::containsKey).map(id -> new AutoScalingInstanceDetails().withInstanceId(id)
                            .withAutoScalingGroupName(GROUP).withLifecycleState("InService").withProtectedFromScaleIn(instances.get(id)))
                    .collect(Collectors.toList()));
        }

        @Override
        public synchronized DescribeAutoScalingGroupsResult describeAutoScalingGroups(DescribeAutoScalingGroupsRequest request) {
            // An empty list of group names yields no group here, unlike AWS, which then describes
            // every group.
            if (!request.getAutoScalingGroupNames().contains(GROUP)) {
                return new DescribeAutoScalingGroupsResult();
            }
            return new DescribeAutoScalingGroupsResult().withAutoScalingGroups(new AutoScalingGroup().withAutoScalingGroupName(GROUP)
                    .withMinSize(minSize).withMaxSize(maxSize).withDesiredCapacity(desired).withDefaultCooldown(cooldown)
                    .withInstances(instances.entrySet().stream().map(instance -> new Instance().withInstanceId(instance.getKey())
                            .withLifecycleState("InService").withProtectedFromScaleIn(instance.getValue())).collect(Collectors.toList())));
        }

        @Override
        public SetInstanceProtectionResult setInstanceProtection(SetInstanceProtectionRequest request) {
            group(request.getAutoScalingGroupName());
            for (String id : request.getInstanceIds()) {
                if (instances.replace(id, request.getProtectedFromScaleIn()) == null) {
                    throw invalid("The instance " + id + " is not part of Auto Scaling group " + GROUP + ".");
                }
            }
            record("SetInstanceProtection " + request.getInstanceIds() + " " + request.getProtectedFromScaleIn());
            return new SetInstanceProtectionResult();
        }

        @Override
        public synchronized DetachInstancesResult detachInstances(DetachInstancesRequest request) {
            group(request.getAutoScalingGroupName());
            request.getInstanceIds().forEach(id -> {
                if (instances.remove(id) != null && request.getShouldDecrementDesiredCapacity()) {
                    desired--;
                }
            });
            record("DetachInstances " + request.getInstanceIds() + " desired " + desired);
            return new DetachInstancesResult();
        }

        @Override
        public synchronized SetDesiredCapacityResult setDesiredCapacity(SetDesiredCapacityRequest request) {
            group(request.getAutoScalingGroupName());
            if (request.getDesiredCapacity() < minSize || request.getDesiredCapacity() > maxSize) {
                throw invalid("New SetDesiredCapacity value " + request.getDesiredCapacity() + " is outside of the group's sizes.");
            }
            desired = request.getDesiredCapacity();
            record("SetDesiredCapacity " + desired);
            return new SetDesiredCapacityResult();
        }

        @Override
        public synchronized UpdateAutoScalingGroupResult updateAutoScalingGroup(UpdateAutoScalingGroupRequest request) {
            group(request.getAutoScalingGroupName());
            // Only the default cooldown is taken from the request; sizes and other settings given
            // in it are ignored here, unlike AWS, which applies them.
            cooldown = request.getDefaultCooldown();
            record("UpdateAutoScalingGroup cooldown " + cooldown);
            return new UpdateAutoScalingGroupResult();
        }

        /** The group's tags (the one filter the server gives names the group). */
        @Override
        public DescribeTagsResult describeTags(DescribeTagsRequest request) {
            // The request's filters are not read and every tag is returned; PropagateAtLaunch is
            // always reported as false whatever the tag was created with, unlike AWS, which
            // applies the filters and keeps that flag.
            return new DescribeTagsResult().withTags(tags.entrySet().stream().map(tag -> new TagDescription().withResourceId(GROUP)
                    .withResourceType("auto-scaling-group").withKey(tag.getKey()).withValue(tag.getValue()).withPropagateAtLaunch(false))
                    .collect(Collectors.toList()));
        }

        @Override
        public CreateOrUpdateTagsResult createOrUpdateTags(CreateOrUpdateTagsRequest request) {
            request.getTags().forEach(tag -> {
                group(tag.getResourceId());
                tags.put(tag.getKey(), tag.getValue());
            });
            record("CreateOrUpdateTags " + tags);
            return new CreateOrUpdateTagsResult();
        }

        @Override
        public DeleteTagsResult deleteTags(DeleteTagsRequest request) {
            request.getTags().forEach(tag -> {
                group(tag.getResourceId());
                tags.remove(tag.getKey());
            });
            record("DeleteTags " + tags);
            return new DeleteTagsResult();
        }

        @Override
        public void shutdown() {
            // The one client of the process stays.
        }
    }
}
