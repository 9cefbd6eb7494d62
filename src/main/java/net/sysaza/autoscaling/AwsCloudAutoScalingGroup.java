/*
 * Read-only view of an auto scaling group's minimum size, instance count and default cooldown,
 * taken from the wrapped utility object.
 */
package net.sysaza.autoscaling;

import net.sysaza.utilities.aws.AwsAutoScalingGroup;

public class AwsCloudAutoScalingGroup {

    private final AwsAutoScalingGroup asg;

    AwsCloudAutoScalingGroup(AwsAutoScalingGroup asg) {
        this.asg = asg;
    }

    public int getMinSize() {
        return asg.getMinSize();
    }

    public int getInstanceCount() {
        return asg.getInstanceCount();
    }

    public int getDefaultCooldown() {
        return asg.getDefaultCooldown();
    }
}
