package net.sysaza.asynctasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.autoscaling.AutoScalingProtectionManager;
import net.sysaza.autoscaling.AutoScalingService;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A singleton that holds scale-in protection while any registered thread is still working.
 */
public class AsyncTaskScalingService implements AutoScalingService {

	private static final AsyncTaskScalingService INSTANCE = new AsyncTaskScalingService();

	public static AsyncTaskScalingService getInstance() {
		return AsyncTaskScalingService.INSTANCE;
	}

	/**
	 * A thread-safe set of the current thread identifiers that have requested scale-in protection.
	 */
	private final Set<String> protectedThreads = ConcurrentHashMap.newKeySet();

	private AsyncTaskScalingService() {
	}

	/**
	 * Enables scale-in protection for the thread.
	 * @param id The thread identifier.
	 * @throws NwException Thrown when the request to enable scale-in protection fails.
	 */
	public boolean enableScaleInProtection(@NonNull String id) throws NwException {
		NwDebugUtils.requireNonEmpty(id, "A thread identifier must be provided.");
		// The id is added inside the callback passed to the protection manager, so registration
		// goes through it rather than straight into the set.
		return AutoScalingProtectionManager.getInstance().setScaleInProtection(() -> this.protectedThreads.add(id));
	}

	/**
	 * Disables scale-in protection for the thread.
	 * @param id The thread identifier.
	 */
	public void disableScaleInProtection(@NonNull String id) {
		NwDebugUtils.requireNonEmpty(id, "A thread identifier must be provided.");
		// Removing an id that is not in the set does nothing. Protection lasts until every id has
		// been removed.
		this.protectedThreads.remove(id);
	}

	@Override
	public int getAutoScalingFactor() throws NwException {
		// Get the cloud server details for this server...
		CloudServers cloudServers = CloudServers.createSvrDetails(ConfigProperties.getServerId());
		// Decide which factor to return based on the async executor's state...
		if (AsyncTaskService.getExecutionInstance().needsHelp()) {
			// A busy executor asks for scale-out. Otherwise the scale-in threshold is returned.
			return cloudServers.getAsyncScaleOutThreshold();
		}
		return cloudServers.getAsyncScaleInThreshold();
	}

	@Override
	public boolean needsScaleInProtection() {
		return !this.protectedThreads.isEmpty();
	}

	@Override
	public Map.Entry<String, String> onShutdownNotify() {
		NwServerLogger.info(() -> String.format("The Async Task Service received a shutdown notify signal. (currentActiveThreads: %d)",
			this.protectedThreads.size()));
		// Reports how many threads are still protected at shutdown. The same count appears in the
		// log line above.
		return Map.entry("ATSActiveThreads", Integer.toString(this.protectedThreads.size()));
	}

	@Override
	public void onShutdownUndo() {
		NwServerLogger.info(() -> "The Async Task Service received a shutdown undo signal.");
	}

}
