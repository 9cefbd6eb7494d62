package net.sysaza.asynctasks;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.managedStructures.NwQueue;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds a task back until the submitting context commits, so a rolled-back transaction never
 * queues it.
 */
class AsyncTaskSubmissionContextCommitListener implements NwContext.NwContextListener {

	private final NwQueue<AsyncTask> workQueue;
	private final AsyncTask task;
	private final String sequentialProcessingID;
	private final NwQueue.Priority priority;

	AsyncTaskSubmissionContextCommitListener(@NonNull NwQueue<AsyncTask> workQueue, @NonNull AsyncTask task, @Nullable String sequentialProcessingID,
											 NwQueue.Priority priority) {
		this.workQueue = workQueue;
		this.task = task;
		this.sequentialProcessingID = sequentialProcessingID;
		this.priority = priority;
	}

	@Override
	public void afterCommit(@NonNull NwContext ctx) throws NwException {
		// Write the task to the work queue so it will be processed...
		this.workQueue.add(task, sequentialProcessingID, priority);

		// Now that the transaction has committed, remove the listener from the context...
		ctx.removeListener(this);
	}

}
