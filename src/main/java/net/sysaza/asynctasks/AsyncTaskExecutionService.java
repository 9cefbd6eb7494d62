/*
 * Declares the lifecycle of the async task executor: start with thread count, throttle, retention
 * and queue-timeout periods and an optional hostname, then stop, restart, and status and
 * failure-count queries.
 */
package net.sysaza.asynctasks;

import java.time.ZonedDateTime;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface AsyncTaskExecutionService {
	void start(int maxThreads, long consumerSpinThrottlePeriod, long recoveryThrottlePeriod, long retentionPeriod, long consumerWorkQueueTimeout,
		@Nullable String hostname) throws NwException;

	void stop(boolean awaitTermination, int terminationTimeoutInSeconds);

	void restart() throws NwException;

	boolean isStarted();

	void clearWorkQueues();

	/**
	 * A true result makes the scaling service report the server's async scale-out threshold
	 * instead of its scale-in threshold.
	 */
	boolean needsHelp();

	ZonedDateTime getLastStartTime();

	int getTotalProcessingFailureCount();

	int getTotalRecoveryFailureCount();
}
