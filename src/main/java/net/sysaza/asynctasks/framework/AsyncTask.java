package net.sysaza.asynctasks.framework;

import java.io.Serializable;

import net.sysaza.managedStructures.NwQueue;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Tasks are Serializable so they can be queued and persisted; fields added to an implementation
 * must be serializable too.
 */
@NwDataEnabled
public interface AsyncTask extends Serializable
{
   /**
    * Store the task persistently so that it can be recovered if processing is interrupted.
    * <p>
    * The default implementation does nothing.
    * <p>
    * @param nwCtx The NwContext to use to persist the task.
    */
   default void persist(@NonNull final NwContext nwCtx)
   {
   }

   /**
    * This counts the number of times the persist step has failed.
    * <p>
    * The default implementation returns {@code 0L}.
    * <p>
    * @return The number of persist failures for this task.
    *
    * @see AsyncTask#persist
    * @see AsyncTask#incrementFailureCount
    */
   default long getFailureCount()
   {
      return 0L;
   }

   /**
    * Returns the maximum allowable number of failures.
    * <p>
    * @return The maximum allowable number of failures.
    */
   default long getMaxFailureCount()
   {
      // With the default getFailureCount() staying at zero, this limit of one is never reached
      // unless both methods are overridden.
      return 1L;
   }

   /**
    * Increments the number of persist failures for this task.
    * <p>
    * The default implementation does nothing.
    * <p>
    * @see AsyncTask#getFailureCount
    */
   default void incrementFailureCount()
   {
   }

   /**
    * Returns a key identifying a sequence of tasks that are to be processed one after another.
    * <p>
    * The default implementation returns null, meaning the task is not part of a sequence.
    * <p>
    * @return A key for identifying a sequence of AsyncTasks.
    */
   default String getSequentialProcessingID()
   {
      // Tasks that return the same non-null key are processed one after another; null places no
      // ordering on the task.
      return null;
   }

   /**
    * When this is set to false, {@link AsyncTaskProcessorProvider#process(AsyncTask, Runnable)} is responsible for
    * deciding when to acknowledge the task by running the Runnable.
    * <p>
    * The default implementation returns true.
    * <p>
    * @return Whether receipt of the task is acknowledged automatically.
    */
   default boolean isAutoAcknowledged()
   {
      // Returning false makes the processor responsible for running the acknowledge Runnable
      // itself.
      return true;
   }

   /**
    * The priority of this task.
    * <p>
    * The default implementation returns null.
    * <p>
    * @return The priority.
    */
   default NwQueue.Priority getPriority()
   {
      return null;
   }
}
