/*
 * Serves as the processor paired with ExampleAsyncTask: it names that task type and its version,
 * declines recovery, and handles each task by logging its message.
 */
package net.sysaza.asynctasks.example;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.utilities.NwServerLogger;

/**
 * A simple implementation of {@link AsyncTaskProcessorProvider} for {@link ExampleAsyncTask}.
 */
public class ExampleAsyncTaskProcessorProvider implements AsyncTaskProcessorProvider
{
   @Override
   public Class<? extends AsyncTask> getProcessableTaskType()
   {
      return ExampleAsyncTask.class;
   }

   @Override
   public long getVersion()
   {
      // Read from the task class itself, so the version follows ExampleAsyncTask's generated
      // value.
      return ExampleAsyncTask.CLASS_VERSION;
   }

   @Override
   public boolean shouldRecover()
   {
      return false;
   }

   /**
    * acknowledge is never run here; ExampleAsyncTask keeps the default isAutoAcknowledged() of
    * true.
    */
   @Override
   public void process(final AsyncTask task, final Runnable acknowledge)
   {
      // Assumes the task matches getProcessableTaskType(); any other type throws
      // ClassCastException at this cast.
      final var exampleAsyncTask = (ExampleAsyncTask)task;
      NwServerLogger.info(exampleAsyncTask::getMessage);
   }

   @Override
   public void recover()
   {
      NwServerLogger.info(() ->
         "ExampleAsyncTask has no real persist(...) implementation. Thus, it does not have a fail-safe and " +
         "instead acts as a \"best-effort\" piece of work. In this scenario, this method does not " +
         "actually need to be implemented at all – the default implementation does nothing. " +
         "In other words, there will never be anything to recover because nothing is ever persisted."
      );
   }
}
