/*
 * Defines a contract for queuing logic blocks and data transforms as asynchronous batch jobs, and
 * for reporting their progress, errors and results. getService loads an implementation by class
 * name, and setService stores an instance in a property context under CTX_KEY. Each static helper
 * looks that instance up in the given context and forwards the call to it. When no service is
 * stored, the helpers do nothing or return null, false or 0, so code that is not running inside a
 * batch job can call them freely. isBatchJobTerminated first consults a Supplier stored under
 * TERMINATE_SUPPLIER_KEY and falls back to the stored service only when none is present.
 */
package net.sysaza.dataaccess;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.context.NwPropertyContext;
import net.sysaza.logicblocks.datatransform.DataTransform;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetail;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionHeader;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface AsyncLogicBlockBatchService
{
    /**
     * Context property key under which a Supplier<Boolean> may be stored to override how
     * isBatchJobTerminated decides termination.
     */
    public static String TERMINATE_SUPPLIER_KEY = "LogicBlockTerminateCallback";
    /**
     * Context property key for the stored service, built from an underscore followed by this
     * interface's canonical name.
     */
    public static String CTX_KEY = "_" + AsyncLogicBlockBatchService.class.getCanonicalName();

    /**
     * Returns a fresh instance on every call by loading the named class through the current
     * thread's context class loader and invoking its public no-argument constructor; any
     * reflective failure is rethrown as an IllegalStateException that keeps the cause.
     */
    public static AsyncLogicBlockBatchService getService()
    {
        try
        {
            String IMPL_CLASS_NAME = "net.sysaza.logicblocks.batch.AsyncLogicBlockBatchServiceImpl";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<? extends AsyncLogicBlockBatchService> clazz = (Class<? extends AsyncLogicBlockBatchService>)loader.loadClass(IMPL_CLASS_NAME);
            return clazz.getConstructor().newInstance();
        }
        catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex)
        {
            throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
        }
    }

    /**
     * Queues a logic block run as an asynchronous job; labels and jobSubmissionParams carry no
     * non-null marker, unlike the context, options and input.
     */
    public String queueAsyncLogicBlock(@NonNull NwContext nwCtx, @NonNull LogicBlockServiceOptions options, @NonNull LogicBlockInput input,
        Collection<String> labels, JCJobSubmissionParams jobSubmissionParams, String inName, boolean inIsDraft) throws NwException;

    /**
     * Bundles everything needed to queue one data transform; header is the only component not
     * marked non-null.
     */
    public static record DataTransformInputAndOptions(@NonNull DataTransform dataTransform, @NonNull LogicBlockServiceOptions options, @NonNull LogicBlockInput input,
            @NonNull DataTransformExecutionDetail detail, DataTransformExecutionHeader header)
    {
    }

    /**
     * Takes a separate submitCtx in addition to nwCtx, so the context that submits the job can
     * differ from the one passed as nwCtx.
     */
    public String queueDataTransform(@NonNull NwContext nwCtx, @NonNull DataTransformInputAndOptions inputAndOptions, Collection<String> labels,
            @NonNull NwContext submitCtx) throws NwException;

    public void updateProgress(@NonNull String newProgress);

    public void updateSummary(@NonNull String newSummary);

    public void updateError(@NonNull String newErrorCode, @Nullable List<Document> errVal, @Nullable String error);

    public boolean checkJobContext();

    public void updateResultPayload(@NonNull Document lbPayload);

    public void updateResultCommitted(boolean resultCommitted);

    public void updateResultBackgroundTable(@NonNull String resultBackgroundTable);

    public void updateResultExecutionDetail(@NonNull String executionDetail);

    public int updateResultAddTransformMessage(DataTransformExecutionDetailMessage detailMessage);

    public String getDataTransform();

    public boolean isDraft();

    public String getLaunchTenant();

    public String getLaunchZone();

    public int getAdoptionCount();

    /**
     * Must be called before the static helpers below; until a service is stored in a context,
     * every helper given that context finds nothing.
     */
    default void setService(@NonNull NwPropertyContext nwCtx)
    {
        nwCtx.setProperty(CTX_KEY, this);
    }

    /**
     * Silently ignored when the context holds no service.
     */
    public static void updateBatchProgressFromContext(@NonNull NwPropertyContext nwCtx, @NonNull String newProgress)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            service.updateProgress(newProgress);
    }

    public static void updateBatchSummaryFromContext(@NonNull NwPropertyContext nwCtx, @NonNull String newSummary)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            service.updateSummary(newSummary);
    }

    public static void updateBatchErrorFromContext(@NonNull NwPropertyContext nwCtx, @NonNull String errorCode, @Nullable List<Document> errVals, @Nullable String errorMsg)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            service.updateError(errorCode, errVals, errorMsg);
    }

    /**
     * Returns null both when no service is stored and when the service itself reports none.
     */
    public static String getDataTransformFromContext(@NonNull NwPropertyContext nwCtx)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            return service.getDataTransform();
        return null;
    }

    /**
     * Outside a batch job this reports false, so callers treat unregistered runs as non-draft.
     */
    public static boolean isDraft(@NonNull NwPropertyContext nwCtx)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            return service.isDraft();
        return false;
    }

    public static String getLaunchTenant(@NonNull NwPropertyContext nwCtx)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            return service.getLaunchTenant();
        return null;
    }

    public static String getLaunchZone(@NonNull NwPropertyContext nwCtx)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            return service.getLaunchZone();
        return null;
    }

    /**
     * A job counts as terminated when the service's checkJobContext returns false; with no service
     * stored, it counts as not terminated.
     */
    @SuppressWarnings("unchecked")
    public static boolean isBatchJobTerminated(@NonNull NwContext nwCtx)
    {
        Supplier<Boolean> defaultShouldTerminate = () ->
        {
            AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
            if (service != null)
                return !service.checkJobContext();
            return false;
        };
        // A supplier stored under TERMINATE_SUPPLIER_KEY takes precedence, and the default lambda
        // is used only when none is set; the unchecked cast relies on whatever is stored there
        // being a Supplier<Boolean>.
        Supplier<Boolean> shouldTerminateCallback = (Supplier<Boolean>)nwCtx.getProperty(Supplier.class, TERMINATE_SUPPLIER_KEY, defaultShouldTerminate);
        return shouldTerminateCallback.get();
    }

    public static void setBatchResultPayload(@NonNull NwPropertyContext nwCtx, @NonNull Document lbPayload)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            service.updateResultPayload(lbPayload);
    }

    /**
     * Publishes a line such as "Stack depth: 3, Current: Load, Elapsed: 12 sec", taken from the
     * logic block call stack size and the name of its first entry; nothing is written when that
     * first entry is null.
     */
    public static void updateBatchResultExecutionDetail(@NonNull NwContext nwCtx, long elapsed)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
        {
            if (nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst() != null)
                service.updateResultExecutionDetail("Stack depth: " + nwCtx.getLBContext().getLogicBlockCallStack().size() + ", Current: "
                        + nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst().getName() + ", Elapsed: " + elapsed + " sec");
        }
    }

    /**
     * Overwrites the execution detail with the fixed text "Complete", replacing any elapsed-time
     * line written earlier.
     */
    public static void completeBatchResultExecutionDetail(@NonNull NwPropertyContext nwCtx)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            service.updateResultExecutionDetail("Complete");
    }

    /**
     * Passes through the count returned by the service, or 0 when no service is stored.
     */
    public static int addBatchResultTransformMessage(@NonNull NwPropertyContext nwCtx, DataTransformExecutionDetailMessage detailMessage)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            return service.updateResultAddTransformMessage(detailMessage);
        return 0;
    }

    /**
     * Returns 0 when no service is stored, the same value a job that was never adopted would
     * report.
     */
    public static int getJobAdoptionCount(@NonNull NwPropertyContext nwCtx)
    {
        AsyncLogicBlockBatchService service = nwCtx.getProperty(AsyncLogicBlockBatchService.class, CTX_KEY);
        if (service != null)
            return service.getAdoptionCount();
        return 0;
    }
}
