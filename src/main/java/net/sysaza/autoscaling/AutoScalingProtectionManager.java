/*
 * Tracks this instance's scale-in protection in its auto scaling group and handles shutdown notify
 * and undo cache messages for this server. setScaleInProtection turns protection on through the
 * cloud client and schedules unsetScaleInProtection on a single-thread scheduler. That check
 * reschedules itself after each delay until no registered AutoScalingService needs protection,
 * then clears protection, or terminates the instance when in shutdown mode and detached. The
 * scaleInProtected flag also serves as the monitor guarding flag changes, the service list and the
 * nested handlers, so shutdown handling and protection changes never interleave. The cloud client
 * is created on first need and then reused.
 */
package net.sysaza.autoscaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.aws.NwSysAWSUtilitiesException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class AutoScalingProtectionManager {

    /**
     * ASG tag key whose value "true" marks the group as shutting down; getShutdownModeTag reads
     * it, the notify handler writes it and the undo handler deletes it.
     */
    static final String SHUTDOWN_MODE = "ShutdownMode";
    /**
     * Instance tag key holding the ISO time at which the notify handler detached the instance.
     */
    static final String DETACHED_TIMESTAMP = "DetachedTimestamp";

    private static final AutoScalingProtectionManager INSTANCE = new AutoScalingProtectionManager();

    public static AutoScalingProtectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * True while protection is recorded as set; also the lock object for every state change in
     * this class, and left non-private so the nested handlers lock on it too.
     */
    final AtomicBoolean scaleInProtected = new AtomicBoolean();

    /**
     * Null until a method first needs the cloud, then kept for all later calls.
     */
    private AwsCloudClient client;
    /**
     * True while a scale-in is underway; while set, setScaleInProtection refuses to protect.
     */
    private final AtomicBoolean scalingIn = new AtomicBoolean();
    private final List<AutoScalingService> services = new ArrayList<>();
    /**
     * Single thread, so scheduled unset checks run one after another, never in parallel.
     */
    private final ScheduledExecutorService scheduler;

    private AutoScalingProtectionManager() {
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("AutoScalingProtectionManager-"));
    }

    public void addService(@NonNull AutoScalingService service) {
        Objects.requireNonNull(service, "AutoScalingService cannot be null");
        synchronized (scaleInProtected) {
            services.add(service);
        }
    }

    public List<AutoScalingService> getServices() {
        // Returns an immutable snapshot; services added later do not appear in it.
        return List.copyOf(services);
    }

    void clearServices() {
        services.clear();
    }

    /**
     * Off AWS this answers false without any cloud call; otherwise membership means the cloud
     * reports a group name.
     */
    public boolean isInAutoScalingGroup() throws NwException {
        if (client == null) {
            if (!ConfigProperties.getIsAWS()) {
                return false;
            }
            client = AwsCloudClient.getInstance();
        }
        return client.getAutoScalingGroupName() != null;
    }

    public boolean getShutdownModeTag() throws NwException {
        if (client == null) {
            if (!ConfigProperties.getIsAWS()) {
                return false;
            }
            client = AwsCloudClient.getInstance();
        }
        Map<String, String> asgTags = client.describeAsgTags();
        // A missing map or tag gives false, and parseBoolean treats any value other than
        // case-insensitive "true" as false.
        return asgTags != null && Boolean.parseBoolean(asgTags.get(SHUTDOWN_MODE));
    }

    public boolean getScaleInProtection() {
        synchronized (scaleInProtected) {
            return scaleInProtected.get();
        }
    }

    /**
     * Returns true and runs postSetProtection once protection is in effect, or when it is not
     * applied off AWS or in local generation mode. Returns false without running it in shutdown
     * mode, during scale-in, or when the cloud call fails with IN_SERVICE_OR_STANDBY; other cloud
     * errors propagate.
     */
    public boolean setScaleInProtection(@Nullable Runnable postSetProtection) throws NwException {
        synchronized (scaleInProtected) {
            if (ConfigProperties.getShutdownMode() || scalingIn.get()) {
                return false;
            }
            // Already protected: no cloud call and no extra schedule, because an unset check is
            // already pending.
            if (scaleInProtected.get()) {
                if (postSetProtection != null) {
                    postSetProtection.run();
                }
                return true;
            }
            if (client == null) {
                // Off AWS or in local generation the callback still runs, but the flag stays false
                // and no unset check is scheduled.
                if (!ConfigProperties.getIsAWS() || ConfigProperties.getGenLocal()) {
                    if (postSetProtection != null) {
                        postSetProtection.run();
                    }
                    return true;
                }
                client = AwsCloudClient.getInstance();
            }
            try {
                client.setInstanceProtection(true);
            } catch (NwSysAWSUtilitiesException e) {
                if (e.getErrorCode() == NwSysAWSUtilitiesException.ErrorCode.IN_SERVICE_OR_STANDBY) {
                    return false;
                }
                throw e;
            }
            // The flag is set only after the cloud accepted the change, and before the callback
            // runs.
            scaleInProtected.set(true);
            if (postSetProtection != null) {
                postSetProtection.run();
            }
            // The stack-trace exception is built only when trace logging is on, to record who set
            // protection.
            if (NwLevel.TRACE.isMoreSpecificThan(ConfigProperties.getLogLevel())) {
                NwServerLogger.trace(() -> "AutoScaling: set scale in protection to true", new AutoScalingRuntimeException(AutoScalingRuntimeException.ErrorCode.STACK_TRACE));
            }
            // Starts the release loop; each unset check either clears protection or schedules the
            // next one.
            scheduleUnsetScaleInProtection();
            return true;
        }
    }

    boolean setScalingIn(boolean scalingIn) {
        // Compare-and-set from the opposite value: setScalingIn(true) returns true only for the
        // caller that flips it from false. If two callers race, one gets true; repeating the same
        // value returns false.
        return this.scalingIn.compareAndSet(!scalingIn, scalingIn);
    }

    void unsetScaleInProtection() {
        synchronized (scaleInProtected) {
            if (!scaleInProtected.get()) {
                return;
            }
            // reduce does not short-circuit, so every service is asked and logged. The result is
            // true if any service answers true, and an empty list gives false.
            boolean needScaleInProtection = services.stream()
                    .map(service -> {
                        boolean result = service.needsScaleInProtection();
                        NwServerLogger.trace(() -> "AutoScaling: " + service.getClass().getSimpleName() + ".needsScaleInProtection() = " + result);
                        return result;
                    })
                    .reduce(false, (a, b) -> a || b);
            // Protection is still needed, so keep it and check again after the delay.
            if (needScaleInProtection) {
                scheduleUnsetScaleInProtection();
                return;
            }
            // A detached instance in shutdown mode is terminated instead of unprotected. The flag
            // stays true, nothing is rescheduled, and a failure is only logged.
            if (ConfigProperties.getShutdownMode() && ConfigProperties.isDetached()) {
                try {
                    client.terminateInstance();
                    NwServerLogger.info(() -> "AutoScaling: terminate instance called");
                } catch (Exception e) {
                    NwServerLogger.error(() -> "AutoScaling: terminate instance call failed", e);
                }
                return;
            }
            try {
                if (client == null) {
                    if (!ConfigProperties.getIsAWS() || ConfigProperties.getGenLocal()) {
                        return;
                    }
                    client = AwsCloudClient.getInstance();
                }
                client.setInstanceProtection(false);
                // The flag is cleared only after the cloud call succeeds. On failure the error is
                // logged, protection stays recorded, and another check is scheduled.
                scaleInProtected.set(false);
                if (NwLevel.TRACE.isMoreSpecificThan(ConfigProperties.getLogLevel())) {
                    NwServerLogger.trace(() -> "AutoScaling: set scale in protection to false", new AutoScalingRuntimeException(AutoScalingRuntimeException.ErrorCode.STACK_TRACE));
                }
            } catch (NwException e) {
                e.writeToLog();
                scheduleUnsetScaleInProtection();
            }
        }
    }

    private void scheduleUnsetScaleInProtection() {
        // Defaults to 60 seconds; the property is read on every scheduling, so a change applies to
        // the next check.
        int delay = ConfigProperties.getProperty(Integer.class, "AutoScalingUnsetInstanceProtectionDelay", 60);
        scheduler.schedule(this::unsetScaleInProtection, delay, TimeUnit.SECONDS);
    }

    /**
     * Handles SHUTDOWN_NOTIFY for this server: enters shutdown mode, stops the AutoScalingManager,
     * tags the group, gathers tags from the services and detaches the instance if it is protected.
     */
    public static class ShutdownNotifyCacheMethod implements CacheMethod {

        @Override
        public Set<CacheMessageType> getTypes() {
            return Set.of(CacheMessageType.SHUTDOWN_NOTIFY);
        }

        @Override
        public void execute(CacheMessage cacheMessage) {
            final String serverId = cacheMessage.getServerId();
            // Ignored in local generation mode and for messages addressed to other servers.
            if (ConfigProperties.getGenLocal() || !StringUtils.equals(serverId, ConfigProperties.getServerId())) {
                return;
            }
            NwServerLogger.info(() -> String.format("AutoScaling: Shutdown notify received: serverid = %s", serverId));

            // Shutdown mode is set under the lock, so any later setScaleInProtection call returns
            // false.
            synchronized (getInstance().scaleInProtected) {

                ConfigProperties.setShutdownMode(true);
                final AutoScalingManager asm = AutoScalingManager.getInstance();
                if (asm != null) {
                    asm.stop();
                }

                //tag this asg
                AwsCloudClient lazyClient = getInstance().client;
                if (lazyClient == null) {
                    try {
                        lazyClient = AwsCloudClient.getInstance();
                    } catch (Exception e) {
                        // execute declares no checked exceptions, so a client creation failure is
                        // rethrown unchecked.
                        throw new IllegalStateException("AutoScaling: cloud client unavailable", e);
                    }
                    getInstance().client = lazyClient;
                }
                final AwsCloudClient client = lazyClient;
                client.createAsgTags(Map.of(SHUTDOWN_MODE, Boolean.TRUE.toString()));
                NwServerLogger.info(() -> String.format("AutoScaling: Tagged auto scaling group %s with ShutdownMode", client.getAutoScalingGroupName()));
                // Null entries are dropped, and values sharing a key are joined, e.g. "a" and "b"
                // become "a, b".
                Map<String, String> serviceTags = getInstance().services.stream()
                        .map(AutoScalingService::onShutdownNotify)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (o, n) -> o + ", " + n));
                // Only a protected instance that is not yet detached gets detached. The detached
                // flag is set before the cloud calls and stays set if they fail.
                if (getInstance().scaleInProtected.get() && !ConfigProperties.isDetached()) {
                    try {
                        ConfigProperties.setDetached(true);
                        try {
                            // First tries detaching while lowering desired capacity; if that
                            // throws, it detaches without lowering it.
                            client.detachInstance(true);
                        } catch (Exception e) {
                            NwServerLogger.info(() -> "AutoScaling: Could not detach and decrement desired capacity. Retrying without decrement.", e);
                            client.detachInstance(false);
                        }
                        Map<String, String> newTags = new HashMap<>();
                        Map<String, String> oldTags = client.describeInstanceTags();
                        // With no tag map the name becomes "detached-"; a map without Name gives
                        // "detached-null".
                        newTags.put("Name", "detached-" + (oldTags == null ? "" : oldTags.get("Name")));
                        newTags.put(DETACHED_TIMESTAMP, NwDateUtils.toISODateTimeNow());
                        // Service tags go in last, so a service key equal to Name or
                        // DetachedTimestamp overrides that value.
                        newTags.putAll(serviceTags);
                        client.createInstanceTags(newTags);
                        NwServerLogger.info(() -> "AutoScaling: instance detached");
                    } catch (Exception e) {
                        NwServerLogger.error(() -> "AutoScaling: instance detach failed", e);
                    }
                }
            }
        }

        @Override
        public void clearAll(boolean clearSys) {}

        @Override
        public boolean isReleaseSpecific() {
            return false;
        }

    }

    /**
     * Handles SHUTDOWN_UNDO for this server unless the instance is detached: removes the ASG tag,
     * calls each service's undo hook, restarts the manager and clears shutdown mode.
     */
    public static class ShutdownUndoCacheMethod implements CacheMethod {

        @Override
        public Set<CacheMessageType> getTypes() {
            return Set.of(CacheMessageType.SHUTDOWN_UNDO);
        }

        @Override
        public void execute(CacheMessage cacheMessage) {
            final String serverId = cacheMessage.getServerId();
            // Once the instance is detached, the undo is ignored.
            if (!StringUtils.equals(serverId, ConfigProperties.getServerId()) || ConfigProperties.isDetached()) {
                return;
            }
            NwServerLogger.info(() -> String.format("AutoScaling: Shutdown undo received: serverid = %s", serverId));

            synchronized (getInstance().scaleInProtected) {
                // remove ASG tag
                try {
                    final AwsCloudClient client = getInstance().client;
                    // A failure here is logged and the rest of the undo still runs.
                    client.deleteAsgTags(Map.of(SHUTDOWN_MODE, Boolean.TRUE.toString()));
                } catch (Exception e) {
                    NwServerLogger.error(() -> "AutoScaling: Shutdown undo failed to remove ShutdownMode tag", e);
                }
                getInstance().services.forEach(AutoScalingService::onShutdownUndo);
                final AutoScalingManager asm = AutoScalingManager.getInstance();
                if (asm != null) {
                    asm.start();
                }
                // Shutdown mode is cleared last, so protection stays refused until the services
                // and manager are restored.
                ConfigProperties.setShutdownMode(false);
            }
            NwServerLogger.info(() -> String.format("AutoScaling: Shutdown undo completed: serverid = %s", serverId));
        }

        @Override
        public void clearAll(boolean clearSys) {}

        @Override
        public boolean isReleaseSpecific() {
            return false;
        }

    }
}
