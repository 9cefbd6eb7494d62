/*
 * Static entry points for debugger batch jobs whose implementation is loaded by class name through
 * reflection. getService first looks for an instance cached on the context under CTX_KEY;
 * otherwise it loads the implementation class, builds it with its no-argument constructor and
 * caches it, so later calls on the same context reuse it. The static helpers only resolve the
 * service and delegate to the matching do methods.
 */
package net.sysaza.debugging;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.sysaza.context.NwPropertyContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface DebuggerBatchService
{
    /**
     * Holds the IDs of jobs being processed and the count of pending jobs; the list is stored as
     * given, not copied.
     */
    class JobsInAsyncResult
    {
        private final List<String> processingJobs;  // IDs of processing jobs
        private final int pendingJobsCount;

        public JobsInAsyncResult( List<String> processingJobs, int pendingJobsCount )
        {
            this.processingJobs = processingJobs;
            this.pendingJobsCount = pendingJobsCount;
        }

        public List<String> getProcessingJobs()
        {
            return processingJobs;
        }

        public int getPendingJobsCount()
        {
            return pendingJobsCount;
        }
    }

    /**
     * Context property key built from an underscore and this interface's canonical name.
     */
    String CTX_KEY = "_" + DebuggerBatchService.class.getCanonicalName();

    /**
     * Every reflective failure, including a missing class or a missing public no-argument
     * constructor, is rethrown as IllegalStateException with the original exception as its cause,
     * so callers never see a null service.
     */
    static @NonNull DebuggerBatchService getService(@NonNull NwPropertyContext ctx)
    {
        DebuggerBatchService service = (DebuggerBatchService) ctx.getProperty( DebuggerBatchService.class, CTX_KEY );
        if ( service == null )
        {
            try
            {
                final String IMPL_CLASS_NAME = "net.sysaza.debugging.batch.DebuggerBatchServiceImpl";
                // Resolved through the current thread's context class loader, so the
                // implementation must be visible to that loader.
                final ClassLoader loader = Thread.currentThread().getContextClassLoader();
                @SuppressWarnings( "unchecked" )
                Class<? extends DebuggerBatchService> clazz = (Class<? extends DebuggerBatchService>) loader.loadClass( IMPL_CLASS_NAME );
                service = clazz.getConstructor().newInstance();
                ctx.setProperty( CTX_KEY, service );
            }
            catch ( ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex )
            {
                throw new IllegalStateException( "Class path not configured correctly: " + ex.getMessage(), ex );
            }
        }

        return service;
    }

    static boolean updateProgress( @NonNull NwContext ctx, @NonNull String text )
    {
        final DebuggerBatchService service = getService( ctx );
        return service.doUpdateProgress( ctx, text );
    }

    static boolean checkForCanceled( @NonNull NwContext ctx )
    {
        final DebuggerBatchService service = getService( ctx );
        return service.doCheckForCanceled( ctx );
    }

    static JobsInAsyncResult jobsInAsync( @NonNull NwContext ctx ) throws NwException
    {
        final DebuggerBatchService service = getService( ctx );
        return service.doJobsInAsync( ctx ) ;
    }

    static boolean checkForPending( @NonNull NwContext ctx, @NonNull String id ) throws NwException
    {
        final DebuggerBatchService service = getService( ctx );
        return service.doCheckForPending( ctx, id ) ;
    }

    static @NonNull String getStatus( @NonNull NwContext ctx, @NonNull String id ) throws NwException
    {
        final DebuggerBatchService service = getService( ctx );
        return service.doGetStatus( ctx, id ) ;
    }

    /**
     * Queues the job document and returns its id; LogicBlockDebugJobSubmission returns that id to
     * its caller as the debug session id.
     */
    @NonNull
    String queueDebuggerBatchJob( @NonNull final NwContext ctx, @NonNull final Document jobDetails ) throws NwException;
    boolean doUpdateProgress( @NonNull NwContext ctx, @NonNull String text );
    boolean doCheckForCanceled( @NonNull NwContext ctx );
    JobsInAsyncResult doJobsInAsync( @NonNull NwContext ctx ) throws NwException;
    boolean doCheckForPending( @NonNull NwContext ctx, @NonNull String id ) throws NwException;
    @NonNull String doGetStatus( @NonNull NwContext ctx, @NonNull String id ) throws NwException;
}
