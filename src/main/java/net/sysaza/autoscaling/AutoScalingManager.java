package net.sysaza.autoscaling;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.aws.AwsAutoScalingGroup;
import net.sysaza.utilities.aws.AwsClient;
import net.sysaza.utilities.aws.AwsUtilitiesRuntimeException;
import net.sysaza.utilities.aws.AwsUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class manages asynchronous services for auto scaling.
 *
 * Call initInstance to instantiate the auto scaling manager. You must explicitly shut down the
 * auto scaling manager by calling shutdown.
 */
public final class AutoScalingManager {
  private static AutoScalingManager instance;
  private final AwsClient awsClient;
  private final int delay;
  private final ScheduledExecutorService scheduler;
  private final List<AutoScalingService> services;

  private Future<?> checkAutoScalingHandle;
  private int asgDelay;

  /**
   * Create the AutoScalingManager instance if it doesn't already exist. ConfigProperties
   * serverId must be set.
   *
   * @param services a list of AutoScaling services.
   * @param delay the base delay in seconds after an auto scaling check before the next check.
   * @return an initialized instance of the auto scaling manager or null if one could not be created
   *     with the passed in parameters.
   * @throws NwException if an exception occurs.
   */
  public static synchronized @Nullable AutoScalingManager initInstance(
      final @NonNull List<? extends AutoScalingService> services, final int delay)
      throws NwException {
    // An existing instance is returned unchanged, and the services and delay passed in this call
    // are ignored.
    if (AutoScalingManager.instance == null) {

      // Don't initialize if the parameters are incorrect.
      if (CollectionUtils.isEmpty(services)) {
        NwServerLogger.info(() -> "AutoScaling: not initializing, services list is empty");
        return null;
      }
      if (delay <= 0) {
        NwServerLogger.info(
            () -> String.format("AutoScaling: not initializing, delay = %d, must be > 0", delay));
        return null;
      }
      final String serverId = ConfigProperties.getServerId();
      if (StringUtils.isEmpty(serverId)) {
        NwServerLogger.info(() -> "AutoScaling: not initializing, server id not set");
        return null;
      }

      // The server id must match a stored server whose AWS key and secret are both non-empty; any
      // missing piece logs and returns null rather than throwing.
      final CloudServers nwServer = CloudServers.createSvrDetails(serverId);
      if (nwServer == null) {
        NwServerLogger.info(() -> String
            .format("AutoScaling: not initializing, server id %s not found", serverId));
        return null;
      }

      final String authKey = nwServer.getAuthKey();
      final String authSecret = nwServer.getAuthSecret();
      if (StringUtils.isAnyEmpty(authKey, authSecret)) {
        NwServerLogger.info(() -> "AutoScaling: not initializing, AWS credentials missing");
        return null;
      }

      AutoScalingManager.instance = new AutoScalingManager(AwsUtils.getClient(authKey, authSecret),
          services, delay);
    }
    return AutoScalingManager.instance;
  }

  /**
   * Return the AutoScalingManager instance. It might be null.
   *
   * @return the AutoScalingManager instance. It might be null.
   */
  public static synchronized @Nullable AutoScalingManager getInstance() {
    return AutoScalingManager.instance;
  }

  /**
   * Set the instance variable to null.
   */
  private static synchronized void destroyInstance() {
    AutoScalingManager.instance = null;
  }

  /**
   * Create a new AutoScalingManager instance.
   *
   * @param awsClient the AWS client used for auto scaling group calls.
   * @param services a list of AutoScaling services.
   * @param delay the base delay in seconds after an auto scaling check before the next check.
   */
  private AutoScalingManager(final AwsClient awsClient,
      final List<? extends AutoScalingService> services, final int delay) {
    this.awsClient = awsClient;
    this.delay = delay;
    this.scheduler =
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("AutoScalingManager-"));
    // Taking a copy means later changes to the caller's list do not alter which services are
    // polled.
    this.services = List.copyOf(services);
  }

  /**
   * Start auto scaling monitoring. The first scaling check is delayed for a random period before
   * running to keep multiple servers from starting up and scaling at the same time.
   */
  public synchronized void start() {
    // A pending, not yet finished check makes start a no-op, so calling it twice does not schedule
    // two check loops.
    if (this.checkAutoScalingHandle == null || this.checkAutoScalingHandle.isDone()) {
      // nextInt needs a positive bound, which initInstance ensures by rejecting delay <= 0. With
      // delay 30 the first check lands 0 to 59 seconds after start.
      final int firstDelay = new Random().nextInt(this.delay * 2); // 0 to below delay * 2 seconds.

      // Schedule the first auto scaling check.
      this.checkAutoScalingHandle = this.scheduler.schedule(this::updateAutoScalingGroup,
          firstDelay, TimeUnit.SECONDS);

      NwServerLogger.info(() -> String.format(
          "Auto scaling manager started with base delay %d seconds. First delay %d seconds.",
          this.delay, firstDelay));
    }
  }

  /**
   * Stop auto scaling monitoring. It can be started again.
   */
  public synchronized void stop() {
    // Cancel a possible upcoming auto scaling check.
    if (this.checkAutoScalingHandle != null) {
      // cancel(false) lets a check already running finish; that check then sees the handle has
      // changed and schedules no successor. shutdown also stops the scheduler.
      this.checkAutoScalingHandle.cancel(false);
      this.checkAutoScalingHandle = null;
      NwServerLogger.info(() -> "Auto scaling manager stopped");
    }
  }

  /**
   * Stop the timer that checks for auto scaling and shut down the auto scaling manager.
   *
   * @param timeout the time to wait for existing tasks to finish.
   * @param unit the unit of time for timeout.
   */
  public void shutdown(final long timeout, final @NonNull TimeUnit unit) {
    // Cancel before shutting the scheduler down, so no further check is queued.
    this.stop();

    // Execute an orderly shutdown, waiting for existing tasks to complete for up to timeout.
    this.scheduler.shutdown();
    try {
      if (this.scheduler.awaitTermination(timeout, unit)) {
        NwServerLogger.info(() -> "Auto scaling manager shut down gracefully");
      } else {
        final int count = this.scheduler.shutdownNow().size();
        NwServerLogger.info(() -> String.format(
            "Auto scaling manager shut down forcefully after waiting %d %s. %d threads were interrupted.",
            timeout, unit.toString(), count));
      }
    } catch (final InterruptedException e) {
      NwServerLogger.error(() -> "Interrupted trying to shut down auto scaling manager", e);
      // Restores the interrupt flag for the caller; the client is still closed and the instance
      // cleared.
      Thread.currentThread().interrupt();
    }

    // The client is closed only after the scheduler has stopped or been forced to stop, so a
    // finishing check does not normally use a closed client.
    this.awsClient.close();

    // Clearing the singleton lets initInstance build a fresh manager, since this one's scheduler
    // cannot be restarted.
    AutoScalingManager.destroyInstance();
  }

  /**
   * Perform a single auto scaling check and schedule the next one.
   */
  void updateAutoScalingGroup() {
    AwsAutoScalingGroup asg = null;
    final Future<?> current;
    synchronized (this) {
      current = this.checkAutoScalingHandle;
    }

    try {
      // Server config is reread on every check, so threshold, enable and cooldown changes take
      // effect without a restart.
      final CloudServers cloudServers = CloudServers.createSvrDetails(ConfigProperties.getServerId());
      if (cloudServers == null || !checkServerConfig(cloudServers)) {
        return;
      }

      // Get total auto scaling factor from all services, each limited to 0..max.
      final int max = cloudServers.getAsyncScaleMaxThreshold();
      // Each service's factor is clamped to 0..max and a throwing service counts as 0, so one
      // faulty service cannot block the check or outweigh the others beyond max.
      final int totalFactor = this.services.stream()
          .mapToInt(service -> {
            try {
              final int factor = service.getAutoScalingFactor();
              if (factor < 0) {
                NwServerLogger.error(
                    () -> String.format(
                        "AutoScaling: %s factor = %d. Factor should not be < 0, using 0, fix.",
                        service.getClass().getSimpleName(), factor));
                return 0;
              }
              if (factor > max) {
                NwServerLogger.trace(() -> String.format("AutoScaling: %s factor = %d. Factor > max (%d), using max.",
                        service.getClass().getSimpleName(), factor, max));
                return max;
              }
              NwServerLogger.trace(() -> String.format("AutoScaling: %s factor = %d.",
                  service.getClass().getSimpleName(), factor));
              return factor;
            } catch (final Exception e) {
              NwServerLogger.error(
                  () -> String.format(
                      "AutoScaling: %s threw exception trying to get auto scaling factor, using 0",
                      service.getClass().getSimpleName()),
                  e);
              return 0;
            }
          }).sum();

      // A null group skips all updates but still reschedules using the previous extra delay.
      asg = AwsUtils.getAutoScalingGroup(this.awsClient);
      if (asg != null) {
        setDesiredCapacity(cloudServers, asg, totalFactor);
        setCooldownPeriod(cloudServers, asg);
        setScalingIn(asg);
      }

    } catch (final AwsUtilitiesRuntimeException awsEx) {

      // If we hit an AWS rate exceeded exception, postpone the next check: start with the base
      // delay, then double it on each further rate exceeded exception.
      if (awsEx.getErrorCode() == AwsUtilitiesRuntimeException.ErrorCode.AUTO_SCALING_RATE_EXCEEDED) {
        // The first rate-exceeded error sets the extra wait to the base delay, and each later one
        // doubles it: with delay 20 the extra wait runs 20, 40, 80.
        this.asgDelay = (this.asgDelay == 0) ? this.delay : this.asgDelay * 2;
      }
      awsEx.writeToLog();
    } catch (final Exception e) {
      NwServerLogger.error(() -> String.format("AutoScaling: %s", e.getMessage()), e);
    } finally {

      // Give increasingly more time between auto scaling checks as there are more servers. This helps
      // avoid hitting AWS rate exceeded limits when there are a large number of servers.
      if (asg != null) {
        // Once a group was read, this overwrites any rate-exceeded backoff set in the catch above,
        // so doubling only builds up across checks that failed before the group was fetched.
        // Example: delay 20 with 7 instances gives (7 - 1) * 20 / 2 = 60 extra seconds; a single
        // instance gives 0.
        this.asgDelay = (asg.getInstanceCount() - 1) * this.delay / 2;
      }

      // Add the base delay to the extra delay, keeping the total to a max of 300 seconds.
      final int nextDelay = Math.min(this.delay + this.asgDelay, 300);
      // Rescheduling sits in finally so an early return on bad config, a thrown exception or a
      // null group still keeps the check loop alive until stop cancels this handle.
      synchronized (this) {
        if (this.checkAutoScalingHandle == current) {
          this.checkAutoScalingHandle = this.scheduler.schedule(this::updateAutoScalingGroup,
              nextDelay, TimeUnit.SECONDS);
          NwServerLogger.trace(() -> String
              .format("AutoScaling: Next check scheduled for %s seconds out", nextDelay));
        }
      }
    }
  }

  /**
   * Check that auto scaling is setup and configured correctly in server config.
   *
   * @param cloudServers the server configuration details
   * @return true if the server is configured correctly for auto scaling, otherwise false.
   */
  private static boolean checkServerConfig(final CloudServers cloudServers) {
    if (!cloudServers.isAutoScalingEnabled()) {
      NwServerLogger.info(() -> "AutoScaling: Auto scaling is disabled in server config");
      return false;
    }

    // Check values to ensure valid configuration
    boolean status = true;
    final int scaleInThreshold = cloudServers.getAsyncScaleInThreshold();
    final int scaleOutThreshold = cloudServers.getAsyncScaleOutThreshold();
    final int scaleMaxThreshold = cloudServers.getAsyncScaleMaxThreshold();
    final int scaleErrorThreshold = cloudServers.getAsyncScaleErrorThreshold();
    // Thresholds must rise strictly, so setDesiredCapacity's bands (scale in, hold, scale out,
    // scale max) never overlap.
    if (0 > scaleInThreshold
        || scaleInThreshold >= scaleOutThreshold
        || scaleOutThreshold >= scaleMaxThreshold
        || scaleMaxThreshold >= scaleErrorThreshold) {
      NwServerLogger.error(() -> String
          .format(
              "AutoScaling: Must have 0 <= scaleInThreshold < scaleOutThreshold < scaleMaxThreshold < scaleErrorThreshold. Actual values: scaleInThreshold = %d, scaleOutThreshold = %d, scaleMaxThreshold = %d, scaleErrorThreshold = %d",
              scaleInThreshold, scaleOutThreshold, scaleMaxThreshold, scaleErrorThreshold));
      status = false;
    }
    final int scaleErrorWait = cloudServers.getAsyncScaleErrorWait();
    if (scaleErrorWait < 0) {
      NwServerLogger.error(() -> String.format(
          "AutoScaling: Scale error log message wait period must be >=0. Actual value: scaleErrorWait = %d",
          scaleErrorWait));
      status = false;
    }
    final int cooldownPeriod = cloudServers.getAutoScalingCooldownPeriod();
    if (cooldownPeriod < 0) {
      NwServerLogger.error(() -> String
          .format("AutoScaling: Cooldown period must be >= 0. Actual value: cooldownPeriod = %d",
              cooldownPeriod));
      status = false;
    }

    return status;
  }

  /**
   * Set the auto scaling group desired capacity based on the total factor returned by services
   * compared against the server config thresholds.
   *
   * @param cloudServers the server configuration details
   * @param asg the auto scaling group details
   * @param factor the total factor returned by all services.
   */
  private void setDesiredCapacity(final CloudServers cloudServers, final AwsAutoScalingGroup asg,
      final int factor) {
    final int scaleInThreshold = cloudServers.getAsyncScaleInThreshold();
    final int scaleOutThreshold = cloudServers.getAsyncScaleOutThreshold();
    final int scaleMaxThreshold = cloudServers.getAsyncScaleMaxThreshold();
    NwServerLogger.trace(() -> String.format(
        "AutoScaling: server config says scaleInThreshold = %d, scaleOutThreshold = %d, scaleMaxThreshold = %d",
        scaleInThreshold, scaleOutThreshold, scaleMaxThreshold));

    final int asgInstanceCount = asg.getInstanceCount();
    final int asgDesiredCapacity = asg.getDesiredCapacity();
    NwServerLogger.trace(() -> String
        .format("AutoScaling: auto scaling group says asgInstanceCount = %d, asgDesiredCapacity = %d",
            asgInstanceCount, asgDesiredCapacity));

    // Calculate new desired capacity and set whether you should honor auto scaling's default cooldown
    // period before scaling. Note that when cooldown period << delay between auto scaling checks,
    // honoring the cooldown period is about the same as not.
    final int newDesiredCapacity;
    final boolean honorCooldown;
    // At or above max, the group grows by up to AutoscalingMaxIncrement (default 10) over the
    // smaller of the instance count and the desired capacity, capped at max size, and skips
    // cooldown. Example: 4 instances, desired 5, increment 10, max 12 gives 12.
    if (factor >= scaleMaxThreshold) {
      final int increment = ConfigProperties
          .getProperty(Integer.class, "AutoscalingMaxIncrement", 10);
      newDesiredCapacity = IntStream
          .of(asgInstanceCount + increment, asgDesiredCapacity + increment, asg.getMaxSize())
          .min()
          .getAsInt();
      honorCooldown = false;
    } else if (factor >= scaleOutThreshold) {
      newDesiredCapacity = IntStream
          .of(asgInstanceCount + 1, asgDesiredCapacity + 1, asg.getMaxSize())
          .min()
          .getAsInt();
      honorCooldown = true;
    } else if (factor > scaleInThreshold) {
      return;
    } else {
      // Scale in removes one from the larger of the instance count and the desired capacity, never
      // going below min size.
      newDesiredCapacity = IntStream
          .of(asgInstanceCount - 1, asgDesiredCapacity - 1, asg.getMinSize())
          .max()
          .getAsInt();
      honorCooldown = true;
    }
    NwServerLogger.trace(
        () -> String.format("AutoScaling: determined newDesiredCapacity should be %d",
            newDesiredCapacity));

    // Change desired capacity if the new value is different. This could happen even if the upper/lower
    // limits have been hit. For example, ASG can have desiredCapacity = 10, while minSize = maxSize =
    // instanceCount = 8. Changing the desired capacity in such a case won't cause anything to happen.
    if (asgDesiredCapacity != newDesiredCapacity) {
      try {
        AwsUtils.setDesiredCapacity(this.awsClient, newDesiredCapacity, honorCooldown);
        NwServerLogger.debug(
            () -> String.format(
                "AutoScaling: set desired capacity: factor = %d, desiredCapacity = %d, honorCooldown = %b",
                factor, newDesiredCapacity, honorCooldown));
      } catch (final AwsUtilitiesRuntimeException ex) {

        // A scaling activity already in progress is not an error; log it and go on.
        if (ex.getErrorCode() == AwsUtilitiesRuntimeException.ErrorCode.SCALING_ACTIVITY_IN_PROGRESS) {
          NwServerLogger.debug(
              () -> String
                  .format(
                      "AutoScaling: set desired capacity: factor = %d, desiredCapacity = %d, honorCooldown = %b, scaling was already in progress",
                      factor, newDesiredCapacity, honorCooldown));
        } else {
          // Other AWS errors reach updateAutoScalingGroup, where a rate-exceeded code increases
          // the delay before the next check.
          throw ex;
        }
      }
    }
  }

  /**
   * Set the auto scaling group cooldown period if it is different than the server config cooldown
   * period.
   *
   * @param cloudServers the server configuration details
   * @param asg the auto scaling group details
   */
  private void setCooldownPeriod(final CloudServers cloudServers, final AwsAutoScalingGroup asg) {
    final int cooldownPeriod = cloudServers.getAutoScalingCooldownPeriod();
    NwServerLogger
        .trace(() -> String.format("AutoScaling: server config says cooldownPeriod = %d",
            cooldownPeriod));

    final int asgDefaultCooldown = asg.getDefaultCooldown();
    NwServerLogger
        .trace(() -> String.format("AutoScaling: auto scaling group says asgDefaultCooldown = %d",
            asgDefaultCooldown));

    // The group's default cooldown is made to match server config on every check, so a change made
    // directly on the group is undone.
    if (cooldownPeriod != asgDefaultCooldown) {
      AwsUtils.setDefaultCooldown(this.awsClient, cooldownPeriod);
      NwServerLogger
          .info(() -> String.format("AutoScaling: set cooldown period to %d", cooldownPeriod));
    }
  }

  /**
   * Set the scaling in flag to match the state of whether the current count is above the auto
   * scaling max. While it is set, processing of scale in protected work is paused.
   *
   * @param asg the auto scaling group details
   */
  private static void setScalingIn(final AwsAutoScalingGroup asg) {
    final int instanceCount = asg.getInstanceCount();
    final int maxSize = asg.getMaxSize();
    // The instance count can be above max size after max size is lowered; the flag stays set until
    // the group shrinks back to the limit.
    final boolean scalingIn = instanceCount > maxSize;

    // Logs only when setScalingIn reports that the flag changed, so a steady state is not logged
    // on every check.
    if (AutoScalingProtectionManager.getInstance().setScalingIn(scalingIn)) {
      NwServerLogger.info(() -> String.format(
          scalingIn
              ? "AutoScaling: Processing of scale in protected work paused until ASG scales in. instanceCount = %d, maxSize = %d"
          : "AutoScaling: Processing of scale in protected work resumed. instanceCount = %d, maxSize = %d",
          instanceCount, maxSize));
    }
  }
}
