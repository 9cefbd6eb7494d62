package net.sysaza.asynctasks.example;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is an example of a simple AsyncTask that is processed by an {@link ExampleAsyncTaskProcessorProvider}. In this
 * example, it simply holds a String that the processor's process method logs with {@link NwServerLogger}.
 */
public class ExampleAsyncTask implements AsyncTask
{
   /**
    * Used for {@link ExampleAsyncTaskProcessorProvider#getVersion()}
    */
   public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(ExampleAsyncTask.class);

   /**
    * A String that is simply logged by the {@link ExampleAsyncTaskProcessorProvider}'s process method.
    */
   private final String message;

   /**
    * @param message A String that is simply logged by the {@link ExampleAsyncTaskProcessorProvider}'s process method.
    */
   public ExampleAsyncTask(final @NonNull String message)
   {
      // Empty messages are rejected here, so the processor always has something to log.
      NwDebugUtils.requireNonEmpty(message, "A message must be provided.");
      this.message = message;
   }

   public String getMessage()
   {
      return this.message;
   }

   /**
    * Persisting is a no-op, so a task lost before processing is simply gone; this matches the
    * provider's shouldRecover() returning false.
    */
   @Override
   public void persist(@NonNull final NwContext nwCtx)
   {
      NwServerLogger.info(() ->
         "ExampleAsyncTask has no real persist(...) implementation. Thus, it does not have a fail-safe and " +
         "instead acts as a \"best-effort\" piece of work. In this scenario, this method does not " +
         "actually need to be implemented at all – the default implementation does nothing."
      );
   }

   /**
    * Always zero, since incrementFailureCount() records nothing; the task never looks like it has
    * hit getMaxFailureCount().
    */
   @Override
   public long getFailureCount()
   {
      return 0L;
   }

   @Override
   public void incrementFailureCount()
   {
      NwServerLogger.info(() -> "ExampleAsyncTask has no real incrementFailureCount(...) implementation.");
   }
}
