package net.sysaza.asynctasks;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The withDelay flag is passed through to the implementation. Its exact effect is left to that
 * implementation.
 */
public interface AsyncTaskSubmissionService {
	/**
	 * Submits the specified task to the Async Task Service to be processed.
	 * @param ctx The {@link NwContext} the task will be submitted under.
	 * @param task The task.
	 */
	void submit(@NonNull NwContext ctx, @NonNull AsyncTask task, boolean withDelay);

	/**
	 * Submits the specified task to the Async Task Service to be processed immediately.
	 * @param ctx The {@link NwContext} the task will be submitted under.
	 * @param task The task.
	 */
	void submitImmediate(@NonNull NwContext ctx, @NonNull AsyncTask task, boolean withDelay);
}
