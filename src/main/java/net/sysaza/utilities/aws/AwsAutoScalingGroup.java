package net.sysaza.utilities.aws;

import com.amazonaws.services.autoscaling.model.AutoScalingGroup;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The sizes of an auto scaling group, as read from AWS.
 */
public final class AwsAutoScalingGroup {

    /**
     * This is a snapshot. The values are those read when the group was described, and they never
     * refresh.
     */
    private final AutoScalingGroup group;

    AwsAutoScalingGroup(@NonNull AutoScalingGroup group) {
        this.group = group;
    }

    public int getMinSize() {
        return group.getMinSize();
    }

    public int getMaxSize() {
        return group.getMaxSize();
    }

    public int getDesiredCapacity() {
        return group.getDesiredCapacity();
    }

    /**
     * Counts the instances listed at that read. The count can differ from the desired capacity
     * while the group is scaling.
     */
    public int getInstanceCount() {
        return group.getInstances().size();
    }

    /**
     * @return the seconds the group waits after a scaling activity before the next one
     */
    public int getDefaultCooldown() {
        return group.getDefaultCooldown();
    }
}
