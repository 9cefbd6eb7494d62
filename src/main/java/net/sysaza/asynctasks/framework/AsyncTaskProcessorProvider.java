package net.sysaza.asynctasks.framework;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One provider handles one task class; getVersion() lets data written by an older, incompatible
 * task shape be told apart.
 */
public interface AsyncTaskProcessorProvider
{
   /**
    * Retrieve the class of the tasks processed by {@link AsyncTaskProcessorProvider#process(AsyncTask, Runnable)}.
    * <p>
    * @return The class object for the intended class.
    */
   Class<? extends AsyncTask> getProcessableTaskType();

   /**
    * The version of the processed task type; change it when backward-incompatible changes have been made.
    * <p>
    * @return The version of the data processed by this provider.
    */
   long getVersion();

   /**
    * @return Whether this AsyncTaskProcessorProvider can recover the AsyncTasks that it processes.
    */
   boolean shouldRecover();

   /**
    * Process a task of the type given by {@link #getProcessableTaskType()}.
    * <p>
    * @param task The AsyncTask to process.
    * @param acknowledge The Runnable to invoke to acknowledge the task when it is not auto-acknowledged
    *                    (see {@link AsyncTask#isAutoAcknowledged()}).
    */
   void process(@NonNull AsyncTask task, @Nullable final Runnable acknowledge);

   /**
    * Recover tasks that were persisted but not processed. Only relevant when {@link #shouldRecover()} returns true.
    */
   void recover();
}
