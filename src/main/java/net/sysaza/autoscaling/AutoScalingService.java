/*
 * Contract for auto scaling participants: scaling factor, protection need, and shutdown notify and
 * undo hooks.
 */
package net.sysaza.autoscaling;

import java.util.Map;

import net.sysaza.utilities.exceptions.NwException;

public interface AutoScalingService {
    int getAutoScalingFactor() throws NwException;

    boolean needsScaleInProtection();

    Map.Entry<String, String> onShutdownNotify();
    void onShutdownUndo();
}
