/*
 * Runs a single in-process service that routes asynchronous tasks into distributed work queues and
 * drains them on a pool of scheduled processor threads. Task processor providers are found once
 * through ServiceLoader, keyed by the task type each one can process. start builds one producer
 * queue handle per zone and task type, plus one consumer handle per zone, task type and processor
 * thread, then schedules one polling task per thread and one recovery task. submit picks a
 * sequential lane and a priority, optionally persists the task, and enqueues it on the producer
 * handle now or through a context listener. Failure counters and a trailing busy count feed
 * needsHelp, and stop or restart tear the handles down again.
 */
package net.sysaza.asynctasks;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.managedStructures.NwManagedStructure;
import net.sysaza.managedStructures.NwQueue;
import net.sysaza.managedStructures.NwQueueBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AsyncTaskService implements AsyncTaskExecutionService, AsyncTaskSubmissionService {

    /**
     * Fields are zone, task type canonical name, local identifier, test/real marker and stack
     * marker; the trailing hyphen lets the full format append the provider version directly.
     */
    private static final String WORK_QUEUE_NAME_FORMAT_PARTIAL = "%s-%s-%s-%s-%s-";

    private static final String WORK_QUEUE_NAME_FORMAT_FULL = WORK_QUEUE_NAME_FORMAT_PARTIAL + "%d";

    /**
     * 15 seconds in nanoseconds; it is both the slow-processing warning threshold and the wake-up
     * gap after which needsHelp reports trouble.
     */
    private static final long MAX_PROCESSING_NANOS = 15000000000L;

    /**
     * Seconds, because stop passes the timeout to awaitTermination with TimeUnit.SECONDS; restart
     * uses this value.
     */
    private static final int DEFAULT_TERMINATION_TIMEOUT = 15;

    /**
     * The comparison against this limit is strictly greater-than, so a task type is refused only
     * once its failure count reaches 101.
     */
    private static final int MAX_PROCESSING_FAILURES = 100;

    /**
     * Also compared with strictly greater-than, so recovery for a provider class stops after its
     * 16th failure.
     */
    private static final int MAX_RECOVERY_FAILURES = 15;

    /**
     * Upper bound of trailingBusyIntervalCount; reaching it makes needsHelp return true.
     */
    private static final int MAX_TRAILING_BUSY_INTERVAL_COUNT = 20;

    private static final int NEXT_DEBUG_LOG_TIME_INTERVAL_MINUTES = 15;

    /**
     * Immutable map filled once in the static initializer; each task type maps to exactly one
     * provider, or class initialization fails.
     */
    private static final Map<Class<? extends AsyncTask>, AsyncTaskProcessorProvider> providers;

    private static AsyncTaskService instance = null;

    /**
     * Failure totals per task type, kept across runs of one start and cleared by the next start.
     */
    private final Map<Class<? extends AsyncTask>, Integer> processingFailureCounts = new ConcurrentHashMap<>();

    /**
     * Recovery failure totals keyed by the provider's concrete class rather than by task type.
     */
    private final Map<Class<? extends AsyncTaskProcessorProvider>, Integer> recoveryFailureCounts =
            new ConcurrentHashMap<>();

    /**
     * Keyed by the versioned full queue name, which is the same key submit computes, so a lookup
     * hit means a handle already exists for that zone, task type and version.
     */
    private final Map<String, NwQueue<AsyncTask>> producerWorkQueues = new ConcurrentHashMap<>();

    /**
     * Keyed by processor thread index 0 to processorThreads-1; each thread only polls its own set
     * of unique handles.
     */
    private final Map<Integer, Set<NwQueue<AsyncTask>>> consumerWorkQueues = new ConcurrentHashMap<>();

    /**
     * Stays non-null after stop, so isStarted relies on isShutdown rather than on null after the
     * first successful start.
     */
    private ScheduledExecutorService threadPool;

    private int processorThreads;

    private long processorInitialMillis;

    private long processorIntervalMillis;

    private long recoveryInitialMillis;

    private long recoveryIntervalMillis;

    /**
     * Replaced only when start receives a non-empty identifier; restart passes the current value
     * back in, so it survives restarts.
     */
    private String localIdentifier = "live";

    /**
     * Boxed so null can mean not yet looked up; see isRunningOnTestServer.
     */
    private Boolean isRunningOnTestServer;

    private ZonedDateTime nextDebugLogTime;

    /**
     * Moves up by one whenever a processor tick begins processing a task and down by one on an
     * empty poll, clamped to 0..MAX_TRAILING_BUSY_INTERVAL_COUNT.
     */
    private int trailingBusyIntervalCount = 0;

    /**
     * System.nanoTime value, only meaningful when compared with another nanoTime reading.
     */
    private long lastProcessorThreadWakeUpTime = System.nanoTime();

    private ZonedDateTime lastStartTime;

    static {

        // A duplicate task type throws from the static initializer, which makes the class itself
        // fail to load rather than letting one provider silently replace another.
        Map<Class<? extends AsyncTask>, AsyncTaskProcessorProvider> locatedProviders = new HashMap<>();
        ServiceLoader.load(AsyncTaskProcessorProvider.class).iterator().forEachRemaining(provider -> {
            Class<? extends AsyncTask> taskType = provider.getProcessableTaskType();
            if(locatedProviders.containsKey(taskType)) {
                throw new AsyncTaskServiceRuntimeException(
                        AsyncTaskServiceRuntimeException.ErrorCode.AMBIGUOUS_PROVIDERS_FOUND,
                        taskType.getCanonicalName());
            }
            locatedProviders.put(taskType,provider);
        });
        providers = Collections.unmodifiableMap(locatedProviders);
    }

    private AsyncTaskService() {
        // Singleton.
    }

    /**
     * Creates the singleton lazily on first call; the static accessors below synchronize on the
     * class before delegating here.
     */
    public static AsyncTaskService getInstance() {
        if(instance == null) {
            instance = new AsyncTaskService();
        }
        return instance;
    }

    public static String getDebugString() {
        // Renders the provider map through StringUtils.join for diagnostics.
        return String.format("Task Providers:       %s",StringUtils.join(providers));
    }

    /*
     * Static Builders.
     */

    public static synchronized AsyncTaskExecutionService getExecutionInstance() {
        return AsyncTaskService.getInstance();
    }

    public static synchronized AsyncTaskSubmissionService getSubmissionInstance() {
        return AsyncTaskService.getInstance();
    }

    /*
     * Service Implementations.
     */

    @Override
    public synchronized void start(int processorThreads,long processorInitialMillis,long processorIntervalMillis,
            long recoveryInitialMillis,long recoveryIntervalMillis,@Nullable String localIdentifier)
                    throws NwException {
        // A second start while the pool is running is rejected; a stopped service can be started
        // again because isStarted then sees a shut-down pool.
        if(isStarted()) {
            throw new AsyncTaskServiceRuntimeException(AsyncTaskServiceRuntimeException.ErrorCode.ALREADY_RUNNING);
        }
        this.processorThreads = processorThreads;
        this.processorInitialMillis = processorInitialMillis;
        this.processorIntervalMillis = processorIntervalMillis;
        this.recoveryInitialMillis = recoveryInitialMillis;
        this.recoveryIntervalMillis = recoveryIntervalMillis;
        // Null or empty keeps whatever identifier is already set, initially "live".
        if(StringUtils.isNotEmpty(localIdentifier)) {
            this.localIdentifier = localIdentifier;
        }
        NwServerLogger.debug(() -> String.format("The following Async Task Service configuration value were provided " +
                        "upon service startup: " +
                        "processorThreads=%d, " +
                        "processorInitialMillis=%d, " +
                        "processorIntervalMillis=%d, " +
                        "recoveryInitialMillis=%d, " +
                        "recoveryIntervalMillis=%d, " +
                        "localIdentifier=%s.",
                this.processorThreads,
                this.processorInitialMillis,
                this.processorIntervalMillis,
                this.recoveryInitialMillis,
                this.recoveryIntervalMillis,
                this.localIdentifier));
        // Resetting these makes the first tick log debug information at once and gives needsHelp a
        // fresh baseline instead of reacting to the previous run.
        nextDebugLogTime = null;
        trailingBusyIntervalCount = 0;
        lastProcessorThreadWakeUpTime = System.nanoTime();
        processingFailureCounts.clear();
        recoveryFailureCounts.clear();
        // With zero or fewer threads no pool is created, so isStarted stays false and LOCAL-mode
        // queues reject submissions, even though lastStartTime is still set below.
        if(this.processorThreads > 0) {
            threadPool = Executors.newScheduledThreadPool(
                    this.processorThreads,new NamedThreadFactory("AsyncTaskService-"));
            // Must run after processorThreads is stored, because it creates one consumer handle
            // per thread index for every zone and provider.
            initWorkDequeReferences();
            // No zones means no producer handles; the pool exists and isStarted is true, but
            // nothing is scheduled on it.
            if(!producerWorkQueues.isEmpty()) {
                // The pool has processorThreads threads but processorThreads + 1 periodic tasks,
                // so the recovery task shares threads with the processors.
                for(int i = 0;i < this.processorThreads;i++) {
                    scheduleProcessorThread(i,this.processorInitialMillis,this.processorIntervalMillis);
                }
                scheduleRecoveryThread(this.recoveryInitialMillis,this.recoveryIntervalMillis);
            } else {
                NwServerLogger.warning(() -> "Async Task Service will not consume any threads as there are no " +
                        "active work queues for this server to monitor and process. " +
                        "(Hint: Does this server actually have any Zones assigned to it?)");
            }
        } else {
            NwServerLogger.warning(() -> "Async Task Service will not consume any threads as none were supplied " +
                    "to it. (Hint: Were greater than 0 processor thread provided to the service via the " +
                    "appropriate server config property?)");
        }
        lastStartTime = ZonedDateTime.now();
        NwServerLogger.info(() -> "Async Task Service has started.");
    }

    @Override
    public synchronized void stop(boolean destroy,int timeout) {
        if(!isStarted()) {
            NwServerLogger.debug(() -> "Async Task Service is not running. There is nothing to stop.");
            return;
        }
        NwServerLogger.trace(() -> String.format("Stopping the Async Task Service (destroy = %s)...",destroy));
        // After shutdown the pool runs no further periodic executions, while a run already in
        // progress may finish within the timeout.
        threadPool.shutdown();
        NwServerLogger.trace(() -> String.format("...Async Task Service waiting up to %d seconds for " +
                        "currently-processing tasks to finish...",
                timeout));
        try {
            if(!threadPool.awaitTermination(timeout,TimeUnit.SECONDS)) {
                NwServerLogger.fatal(() -> "...Async Task Service failed to terminate within " +
                        "the allotted timeout! (Hint: Is work is still being processed?)...");
            }
        } catch(InterruptedException ex) {
            NwServerLogger.fatal(() -> "...Main thread was interrupted while waiting for Async Task "
                    + "Service to terminate...",
                    ex);
            // Restores the interrupt flag so the caller can still see the interruption after the
            // forced shutdown path below.
            Thread.currentThread().interrupt();
        }
        if(threadPool.isTerminated()) {
            NwServerLogger.trace(() -> "...Async Task Service successfully terminated on its own...");
        } else {
            NwServerLogger.trace(() -> "...Async Task Service failed to terminate on its own. Attempting to " +
                    "force terminate (no guarantees)...");
            // shutdownNow interrupts running workers; a provider that ignores interruption may
            // keep running after this returns.
            threadPool.shutdownNow();
        }
        // Queue handles are closed only after the threads have stopped or been interrupted, so
        // pollers do not see handles closing underneath them; destroy additionally destroys the
        // structures.
        deInitWorkQueueReferences(destroy);
        NwServerLogger.info(() -> String.format("The Async Task Service has stopped. (terminated = %s, shutdown = %s)",
                threadPool.isTerminated(),threadPool.isShutdown()));
    }

    @Override
    public synchronized void restart() throws NwException {
        if(!isStarted()) {
            NwServerLogger.debug(() -> "Async Task Service is not running \u2013 there is nothing to restart.");
            return;
        }
        NwServerLogger.trace(() -> "Restarting the Async Task Service...");
        // Stops without destroying, so queued distributed work is kept, then starts again with the
        // saved configuration, which rebuilds all handles and clears the failure counters.
        stop(false,DEFAULT_TERMINATION_TIMEOUT);
        start(processorThreads,processorInitialMillis,processorIntervalMillis,
                recoveryInitialMillis,recoveryIntervalMillis,localIdentifier);
        NwServerLogger.info(() -> "The Async Task Service has restarted.");
    }

    @Override
    public synchronized void submitImmediate(@NonNull NwContext nwCtx,@NonNull AsyncTask task,boolean shouldPersist) {
        // Both public entry points funnel into the same path; they differ only in whether the
        // listener runs now or is registered on the context.
        submit(nwCtx,task,shouldPersist,true);
    }

    @Override
    public synchronized void submit(@NonNull NwContext nwCtx,@NonNull AsyncTask task,boolean shouldPersist) {
        submit(nwCtx,task,shouldPersist,false);
    }

    private synchronized void submit(@NonNull NwContext nwCtx,@NonNull AsyncTask task,boolean shouldPersist,
            boolean immediate) {

        // A task that names its own sequential ID keeps it; lanes apply only to tasks without one.
        String sequentialProcessingId = task.getSequentialProcessingID();
        if(StringUtils.isEmpty(sequentialProcessingId)) {
            // Example: an async context with the default of 15 background lanes draws lane 0..14,
            // giving an ID such as "B7"; an interactive context with the default of 0 lanes leaves
            // the ID empty.
            final int lanes;
            final String format;
            // If the context is asynchronous (background)...
            if(nwCtx.isAsync()) {
                // The ATS has been configured to look for AsyncTaskBackgroundLanes on the 
                // NW server for how many shared lanes to use by backgrounded tasks.
                lanes = ConfigProperties.getProperty(Integer.class,"AsyncTaskBackgroundLanes",
                        15);
                format = "B%d";
            } else { // else the context is interactive...
                // The ATS has been configured to look for AsyncTaskInteractiveLanes on the 
                // NW server for how many shared lanes to use by interactive tasks.
                lanes = ConfigProperties.getProperty(Integer.class,"AsyncTaskInteractiveLanes",
                        0);
                format = "I%d";
            }
            // Assuming the sequential processing lanes are enabled...
            if(lanes > 0) {
                // Assign the request to a random lane. 
                int lane = ThreadLocalRandom.current().nextInt(0,lanes);
                // nextInt's upper bound is exclusive, so lane numbers run from 0 to lanes-1.
                sequentialProcessingId = String.format(format,lane);
            }
        }

        // Use the task's own queue priority, else...
        NwQueue.Priority priority = task.getPriority();
        // A task's explicit priority always wins; otherwise background work gets DEFAULT and
        // interactive work HIGH.
        if(priority == null) {
            // If the context is asynchronous (background)...
            if(nwCtx.isAsync()) {
                // Enqueue it as normal priority.
                priority = NwQueue.Priority.DEFAULT;
            } else { // else the context is interactive...
                // Enqueue it as interactive priority.
                priority = NwQueue.Priority.HIGH;
            }
        }

        submit(nwCtx,task,shouldPersist,immediate,sequentialProcessingId,priority);
    }

    private synchronized void submit(@NonNull NwContext nwCtx,@NonNull AsyncTask task,boolean shouldPersist,
            boolean immediate,@Nullable String sequentialProcessingID,NwQueue.Priority priority) {
        // The lookup name includes the provider version, so a producer handle obtained for an
        // older provider version does not match.
        String workQueueName = generateWorkQueueName(nwCtx.getZone(),task.getClass(),true);
        // Zones not assigned to this server at start have no handle yet; one is created here and
        // stored in producerWorkQueues by obtainProducerWorkQueueHandle, so the get below finds
        // it.
        if(!producerWorkQueues.containsKey(workQueueName)) {
            NwServerLogger.trace(() -> String.format("There is currently no handle on the Async Task work "
                            + "queue named \"%s\". Attempting to obtain an ad-hoc one...",
                    workQueueName));
            Class<? extends AsyncTask> taskType = task.getClass();
            AsyncTaskProcessorProvider taskTypeProcessor = providers.get(taskType);
            // A task type without a provider cannot be routed and is rejected with the queue and
            // type names.
            if(taskTypeProcessor == null) {
                throw new AsyncTaskServiceRuntimeException(
                        AsyncTaskServiceRuntimeException.ErrorCode.UNKNOWN_WORK_QUEUE,
                        workQueueName,taskType.getCanonicalName());
            }
            String zone = nwCtx.getZone();
            NwQueue<AsyncTask> workQueue = obtainProducerWorkQueueHandle(zone,taskType,taskTypeProcessor);
            NwServerLogger.trace(() -> String.format("...Obtained ad-hoc handle on the Async Task work queue named \"%s\".",
                    workQueue.getName()));
        }
        NwQueue<AsyncTask> workQueue = producerWorkQueues.get(workQueueName);
        // A LOCAL-mode queue is only drained by this server's own threads, so accepting work while
        // stopped would leave it unprocessed.
        if(workQueue.getStructureMode() == NwManagedStructure.Mode.LOCAL && !isStarted()) {
            throw new AsyncTaskServiceRuntimeException(
                    AsyncTaskServiceRuntimeException.ErrorCode.UNPROCESSABLE_WORK_QUEUE,workQueueName);
        }
        // Persisting happens before the listener exists, so with deferred submission the task is
        // saved even if the enqueue later fails.
        if(shouldPersist) {
            task.persist(nwCtx);
        }

        NwContext.NwContextListener listener = new AsyncTaskSubmissionContextCommitListener(workQueue,task,
                sequentialProcessingID,priority);

        // Immediate mode runs the commit callback now and converts its NwException into a runtime
        // exception; otherwise enqueueing waits for the context to invoke the listener.
        if(immediate) {
            try {
                listener.afterCommit(nwCtx);
            } catch(NwException ex) {
                NwServerLogger.error(() -> "Failed to immediately submit async task. " +
                        ex.getJsonMessages(NwConstants.DEFAULT_LOCALE),ex);
                throw new AsyncTaskServiceRuntimeException(
                        AsyncTaskServiceRuntimeException.ErrorCode.LISTENER_FAILED_COMMIT,
                        workQueueName,ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
            }
        } else {
            nwCtx.addListener(listener);
        }

    }

    @Override
    public synchronized boolean isStarted() {
        return threadPool != null
                && !threadPool.isShutdown();
    }

    @Override
    public synchronized void clearWorkQueues() {
        // Drains only this server's consumer handles; tasks in queues it has no handle on are left
        // alone.
        if(isStarted()) {
            Map<Class<? extends AsyncTask>,Integer> workThrownAway = new HashMap<>();
            for(int i = 0;i < processorThreads;i++) {
                // Each element is acknowledged and closed before the next poll; an acknowledge or
                // close failure throws and abandons the rest of the purge.
                for(NwQueue<AsyncTask>.Element wrappedWork = pollForWork(i);
                        wrappedWork != null;
                        wrappedWork = pollForWork(i)) {
                    try {
                        wrappedWork.acknowledge();
                        wrappedWork.close();
                    } catch(Exception e) {
                        throw new AsyncTaskServiceRuntimeException(e,
                                AsyncTaskServiceRuntimeException.ErrorCode.ACK_FAILED_DURING_CLEAR);
                    }
                    // Counts purged tasks per task type for the debug log below.
                    workThrownAway.compute(wrappedWork.value().getClass(),(k,v) -> v == null ? 1 : v + 1);
                }
            }
            workThrownAway.forEach((k,v) -> NwServerLogger.debug(() -> String.format("Threw away %d Async Tasks of type %s.",
                    v,k.getCanonicalName())));
        } else {
            NwServerLogger.debug(() -> "The Async Task Service is not running. There are no work queues to purge.");
        }
    }

    @Override
    public synchronized boolean needsHelp() {
        // A stopped service never asks for help.
        if(isStarted()) {
            // If the trailing busy interval count seems to validate the need for help...
            if(trailingBusyIntervalCount >= MAX_TRAILING_BUSY_INTERVAL_COUNT) {
                NwServerLogger.info(() -> String.format("The Async Task service is requesting help " +
                                "(e.g. via a scale-out) because a trailing count of its last %d processor thread " +
                                "intervals have shown busy behavior.",
                        MAX_TRAILING_BUSY_INTERVAL_COUNT));
                return true;
            }

            // If the time of the last processor thread wake up seems to validate the need for help...
            if(lastProcessorThreadWakeUpTime <= System.nanoTime() - MAX_PROCESSING_NANOS) {
                NwServerLogger.info(() -> String.format("The Async Task service is requesting help " +
                                "(e.g. via a scale-out) because it has not had a processor thread wake up " +
                                "in over %d nanoseconds. " +
                                "(Hint: Are all processor threads consumed with long-running units of work.)",
                        MAX_PROCESSING_NANOS));
                return true;
            }

        }
        return false;
    }

    @Override
    public ZonedDateTime getLastStartTime() {
        return lastStartTime;
    }

    @Override
    public int getTotalProcessingFailureCount() {
        // Not synchronized; it reads the ConcurrentHashMap while processor threads may be updating
        // it, so the total is a point-in-time estimate.
        int count = 0;
        for(Map.Entry<Class<? extends AsyncTask>,Integer> failures : processingFailureCounts.entrySet()) {
            count += failures.getValue();
        }
        return count;
    }

    @Override
    public int getTotalRecoveryFailureCount() {
        // Same approach as the processing total, summed over provider classes.
        int count = 0;
        for(Map.Entry<Class<? extends AsyncTaskProcessorProvider>,Integer> failures : recoveryFailureCounts.entrySet()) {
            count += failures.getValue();
        }
        return count;
    }

    private void updateLastProcessorThreadWakeUpTime() {
        lastProcessorThreadWakeUpTime = System.nanoTime();
    }

    private void incrementTrailingBusyIntervalCount() {
        // Clamped so a long busy stretch cannot bank credit that would delay needsHelp going false
        // once polls start coming back empty.
        if(trailingBusyIntervalCount < MAX_TRAILING_BUSY_INTERVAL_COUNT) {
            trailingBusyIntervalCount++;
        }
    }

    private void decrementTrailingBusyIntervalCount() {
        if(trailingBusyIntervalCount > 0) {
            trailingBusyIntervalCount--;
        }
    }

    /**
     * Polls the given thread's consumer work queues in random order.
     * @return The first wrapped work item found, or null if there is none. 
     */
    private synchronized @Nullable NwQueue<AsyncTask>.Element pollForWork(int threadIndex) {

        // Returns null rather than throwing when the service is stopped or the thread has no
        // handles, so callers treat both like an empty poll.
        if(!isStarted()) {
            return null;
        }

        Set<NwQueue<AsyncTask>> threadConsumerWorkQueues = consumerWorkQueues.get(threadIndex);

        if(threadConsumerWorkQueues == null) {
            return null;
        }

        // Get a randomized set of the work queues.
        List<NwQueue<AsyncTask>> randomizedWorkQueues = new ArrayList<>(threadConsumerWorkQueues);
        // Shuffling gives every queue a chance to be polled first; a fixed order would let the
        // first busy queue starve the rest.
        Collections.shuffle(randomizedWorkQueues);

        // For each of the randomized work queues...
        for(NwQueue<AsyncTask> workQueue : randomizedWorkQueues) {

            // Poll for tasks.
            NwQueue<AsyncTask>.Element wrappedWork = workQueue.poll();

            // If work was found...
            if(wrappedWork != null) {
                // Return the work found.
                return wrappedWork;
            }
        }

        // No work was found for this thread.
        return null;
    }

    /*
     * Processor and Recovery Scheduling.
     */

    private void scheduleProcessorThread(final int threadIndex,final long initialMillis,final long intervalMillis) {

        // Used for the thread name and as the scale-in protection key, so each processor index
        // holds its own protection.
        final String threadName = "ATS-Processor-" + threadIndex;

        NwServerLogger.trace(() -> String.format("Scheduling Async Task Service Processor Thread "
                        + "(initial = %d ms, interval = %d ms, id: %d, name: %s)...",
                initialMillis,intervalMillis,threadIndex,threadName));

        // With a fixed delay, the next tick starts intervalMillis after the previous one ends, so
        // a slow task only delays its own thread's polling.
        threadPool.scheduleWithFixedDelay(() -> {

            // The outer catch keeps exceptions from escaping the runnable, because a scheduled
            // executor stops repeating a periodic task whose run throws.
            try {

                // Name the thread.
                Thread.currentThread().setName(threadName);

                // In shutdown mode each tick does nothing, and the wake-up time is not refreshed,
                // so needsHelp can start reporting after 15 seconds.
                if(ConfigProperties.getShutdownMode()) {
                    return;
                }

                logDebugInformation();
                // Refreshed before polling, so an empty poll still counts as a wake-up for
                // needsHelp.
                updateLastProcessorThreadWakeUpTime();
                NwServerLogger.verbose(() -> "Polling for Async Tasks to process...");
                // Try-with-resources closes the element on every exit path and skips close when
                // the poll returned null.
                try(NwQueue<AsyncTask>.Element wrappedWork = pollForWork(threadIndex)) {
                    if(wrappedWork != null) {

                        // If scale-in protection cannot be obtained the task is left
                        // unacknowledged; the finally still releases protection and the element is
                        // closed.
                        if(!AsyncTaskScalingService.getInstance().enableScaleInProtection(threadName)) {
                            return;
                        }

                        AsyncTask work = wrappedWork.value();

                        // Auto-acknowledged tasks are acknowledged before processing; other tasks
                        // rely on the provider calling the acknowledge callback passed to process.
                        if(work.isAutoAcknowledged()) {
                            wrappedWork.acknowledge();
                        }

                        Class<? extends AsyncTask> workType = work.getClass();

                        AsyncTaskProcessorProvider provider = providers.get(workType);

                        // computeIfAbsent seeds a zero entry so the type appears in the map even
                        // before any failure.
                        int workTypeFailureCount = processingFailureCounts.computeIfAbsent(workType,key -> 0);
                        long workFailureCount = work.getFailureCount();
                        long workMaxFailureCount = work.getMaxFailureCount();

                        // Refused work is returned without processing or acknowledgement, unless
                        // it was auto-acknowledged above.
                        if(workTypeFailureCount > MAX_PROCESSING_FAILURES) {
                            NwServerLogger.error(() -> String.format("The Async Task Service is refusing to process an Async Task of type %s "
                                            + "because processing has already failed %d times for said type.",
                                    workType.getCanonicalName(),MAX_PROCESSING_FAILURES));
                            return;
                        }

                        // Example: a task with max 3 is still processed at failure count 3 and
                        // refused at 4.
                        if(workFailureCount > workMaxFailureCount) {
                            NwServerLogger.error(() -> String.format("The Async Task Service is refusing to process an Async Task"
                                            + " (%s) because processing this specific unit of work has already failed"
                                            + " %d times.",
                                    work.toString(),workMaxFailureCount));
                            return;
                        }

                        try {
                            // Counted before processing starts, so a tick that fails processing
                            // still counts as busy.
                            incrementTrailingBusyIntervalCount();
                            long startNanos = System.nanoTime();
                            // The acknowledge method reference lets providers decide when the
                            // element is acknowledged for tasks that are not auto-acknowledged.
                            provider.process(work,wrappedWork::acknowledge);
                            long totalNanos = System.nanoTime() - startNanos;
                            // Only logged; the task is neither interrupted nor counted as failed.
                            if(totalNanos > MAX_PROCESSING_NANOS) {
                                NwServerLogger.warning(() -> String.format("Processing of a %s Async Task "
                                                + "took %d ns, which is greater than the max allowed %d ns.",
                                        work.getClass().getCanonicalName(),totalNanos,MAX_PROCESSING_NANOS));
                            }
                        } catch(Exception e) {
                            NwServerLogger.error(() -> String.format("A critical failure occurred while "
                                    + "the Async Task Service was trying to process an Async Task of type %s.",
                                    workType.getCanonicalName()),e);
                            // Both the per-type counter and the task's own counter are raised,
                            // feeding the two refusal checks above on later polls.
                            processingFailureCounts.merge(workType,1,Integer::sum);
                            work.incrementFailureCount();
                        }
                    } else {
                        decrementTrailingBusyIntervalCount();
                    }
                } finally {
                    // Runs even when protection was never requested, for example after an empty
                    // poll.
                    AsyncTaskScalingService.getInstance().disableScaleInProtection(threadName);
                }
            } catch(Exception e) {
                NwServerLogger.error(() -> "A critical failure occurred while the Async Task Service "
                        + "was either trying to obtain an Async Task to process, or to handle one that "
                        + "failed to process (see above logs).",e);
            }

        },staggerValue(initialMillis),intervalMillis,TimeUnit.MILLISECONDS);

        NwServerLogger.trace(() -> "Scheduled Async Task Service Processor Thread.");

    }

    private void scheduleRecoveryThread(final long initialMillis,final long intervalMillis) {

        // One fixed name serves as both thread name and scale-in protection key for recovery.
        final String threadName = "ATS-Recovery";

        NwServerLogger.trace(() -> String.format("Scheduling Async Task Service Recovery Thread "
                        + "(initial: %d ms, interval: %d ms, name: %s)...",
                initialMillis,intervalMillis,threadName));

        threadPool.scheduleWithFixedDelay(() -> {

            // Name the thread.
            Thread.currentThread().setName(threadName);

            try {

                if(ConfigProperties.getShutdownMode()) {
                    return;
                }

                NwServerLogger.trace(() -> "Attempting to recover lost Async Tasks...");

                // Get a randomized set of the ATS recovery providers.
                List<AsyncTaskProcessorProvider> randomizedProviders = new ArrayList<>(providers.values());
                // Random order keeps a slow or failing provider from always delaying the same ones
                // behind it.
                Collections.shuffle(randomizedProviders);

                // For each of the randomized providers...
                for(AsyncTaskProcessorProvider provider : randomizedProviders) {

                    Class<? extends AsyncTaskProcessorProvider> providerType = provider.getClass();

                    // Seeds a zero count per provider class so the limit check below has a value.
                    int providerTypeFailureCount = recoveryFailureCounts.computeIfAbsent(providerType,key -> 0);

                    if(providerTypeFailureCount > MAX_RECOVERY_FAILURES) {
                        NwServerLogger.error(() -> String.format("The Async Task Service is refusing to execute " +
                                        "recovery of the Async Task Processor Provider of type %s because doing so has " +
                                        "already failed %d times for said type.",
                                providerType.getCanonicalName(),MAX_RECOVERY_FAILURES));
                        // A provider over the limit is skipped for this round while the others
                        // still run.
                        continue;
                    }

                    // If the provider should recover due to the nature of its tasks to process...
                    if(provider.shouldRecover()) {
                        try {
                            // Returning here ends the whole round, skipping the remaining
                            // providers; the finally below still releases protection.
                            if(!AsyncTaskScalingService.getInstance().enableScaleInProtection(
                                    threadName)) {
                                return;
                            }
                            // Trigger recovery.
                            provider.recover();
                        } catch(Exception e) {
                            NwServerLogger.error(() -> String.format("A critical failure occurred while the Async " +
                                            "Task Service was trying to execute Async Task search and recovery for " +
                                            "the Async Task Processor Provider of type %s.",
                                    providerType.getCanonicalName()),e);
                            // Failures are counted per provider class and the loop moves on to the
                            // next provider.
                            recoveryFailureCounts.merge(providerType,1,Integer::sum);
                        } finally {
                            AsyncTaskScalingService.getInstance().disableScaleInProtection(
                                    threadName);
                        }
                    }
                }
            } catch(Exception e) {
                NwServerLogger.error(() -> "A critical failure occurred while the Async Task Service "
                        + "was trying to perform Async Task search and recovery.",e);
            }

        },staggerValue(initialMillis),intervalMillis,TimeUnit.MILLISECONDS);
        NwServerLogger.trace(() -> "Scheduled Async Task Service Recovery Thread.");

    }

    /*
     * Work Queue Handle Initializers and De-Initializers.
     */

    private void initWorkDequeReferences() throws NwException {

        NwServerLogger.trace(() -> String.format(
                "The Async Task Service is obtaining work queue handles for server %s...",
                ConfigProperties.getServerId()));

        // The server ID from configuration selects which zones this server drains.
        CloudServers server = CloudServers.createSvrDetails(ConfigProperties.getServerId());

        // Fail if the server details could not be obtained.
        NwDebugUtils.requireNonEmpty(server,
                String.format("For some reason, CloudServers details for the \"%s\" server could not be obtained",
                        ConfigProperties.getServerId()));

        // Example: 2 zones, 3 providers and 4 threads give 6 producer handles and 24 consumer
        // handles, 6 per thread.
        List<String> zones = server.getServerZones();

        NwServerLogger.debug(() -> String.format("Zones known by the Async Task Service are: %s",
                Arrays.toString(zones.toArray())));

        // For each of the zones...
        for(String zone : zones) {

            // For each group of known provider data...
            for(Map.Entry<Class<? extends AsyncTask>,AsyncTaskProcessorProvider> entry :
                    providers.entrySet()) {

                Class<? extends AsyncTask> taskType = entry.getKey();
                AsyncTaskProcessorProvider taskTypeProcessor = entry.getValue();

                // Producer handles are created for every zone and type even though this server
                // also creates them ad hoc on submit.
                obtainProducerWorkQueueHandle(zone,taskType,taskTypeProcessor);

                for(int i = 0;i < processorThreads;i++) {
                    // Each thread gets its own unique handle on the same named queue, so threads
                    // poll independently.
                    obtainUniqueConsumerWorkQueueHandle(zone,taskType,taskTypeProcessor,i);
                }
            }
        }
    }

    private NwQueue<AsyncTask> obtainProducerWorkQueueHandle(@NonNull String zone,
            @NonNull Class<? extends AsyncTask> taskType,@NonNull AsyncTaskProcessorProvider taskTypeProcessor) {
        // The partial name plus the version identifies the structure to the builder, while the
        // full name is only the local map key.
        String partialName = generateWorkQueueName(zone,taskType,false);
        String fullName = generateWorkQueueName(zone,taskType,true);
        long version = taskTypeProcessor.getVersion();
        NwQueue<AsyncTask> workQueue = obtainWorkQueueHandle(partialName,version,false);
        // A second call for the same zone, type and version replaces the stored handle without
        // closing the old one.
        producerWorkQueues.put(fullName,workQueue);
        NwServerLogger.debug(() -> String.format("The Async Task Service obtained a PRODUCER work queue "
                        + "handle on \"%s\" (partialName: \"%s\", version: %d).",
                fullName,partialName,version));

        return workQueue;
    }

    /**
     * Obtain and store unique queue handles for the processor threads.
     * @param zone - The zone to obtain the handle for.
     * @param taskType - The task type to obtain the handle for.
     * @param taskTypeProcessor - The task type processor to obtain the handle for.
     * @param threadIndex - The threadIndex for which the unique queue is used by.
     */
    private void obtainUniqueConsumerWorkQueueHandle(@NonNull String zone,
            @NonNull Class<? extends AsyncTask> taskType,@NonNull AsyncTaskProcessorProvider taskTypeProcessor,
            int threadIndex) {
        String partialName = generateWorkQueueName(zone,taskType,false);
        long version = taskTypeProcessor.getVersion();
        // Passing true asks the builder for a unique handle in distributed mode rather than a
        // shared existing one.
        NwQueue<AsyncTask> workQueue = obtainWorkQueueHandle(partialName,version,true);
        if(workQueue == null) {
            throw new AsyncTaskServiceRuntimeException(
                    AsyncTaskServiceRuntimeException.ErrorCode.NULL_CONSUMER_WORK_QUEUE_HANDLE,
                    partialName,Long.toString(version));
        }
        // Sets are created lazily per thread index; pollForWork treats a missing set as no work.
        Set<NwQueue<AsyncTask>> threadConsumerWorkQueues =
                consumerWorkQueues.computeIfAbsent(threadIndex,k -> new HashSet<>());
        threadConsumerWorkQueues.add(workQueue);
        String fullName = generateWorkQueueName(zone,taskType,true);
        NwServerLogger.debug(() -> String.format("The Async Task Service obtained a CONSUMER work queue "
                        + "handle on \"%s\" (partialName: \"%s\", version: %d).",
                fullName,partialName,version));
    }

    private static NwQueue<AsyncTask> obtainWorkQueueHandle(@NonNull String name,long version,
            boolean forceUniqueIfDistributed) {
        // Always requests DISTRIBUTED mode; buildOrGetExisting may return an already-built
        // structure, whose mode submit checks.
        return new NwQueueBuilder(name,version,AsyncTask.class,NwManagedStructure.Mode.DISTRIBUTED).buildOrGetExisting(
                forceUniqueIfDistributed);
    }

    private void deInitWorkQueueReferences(boolean destroy) {

        NwServerLogger.trace(() -> String.format("De-initializing distributed work queue structures "
                        + "(destroy = %s)...",
                destroy));

        // Close – and maybe destroy – all stored producer work queue handles.
        for(NwQueue<AsyncTask> workQueue : producerWorkQueues.values()) {
            // Destroy runs before close so the structure is removed while the handle is still
            // open.
            if(destroy) {
                workQueue.destroy();
            }
            try {
                workQueue.close();
            } catch(Exception e) {
                // A close failure throws at once, leaving the remaining handles open and both maps
                // uncleared.
                throw new AsyncTaskServiceRuntimeException(e,
                        AsyncTaskServiceRuntimeException.ErrorCode.WORK_QUEUE_CLOSE_FAILED);
            }
        }
        producerWorkQueues.clear();

        // Close- and maybe destroy – all stored consumer
        // work queue handles for all of the thread indexes.
        for(int i = 0;i < processorThreads;i++) {

            Set<NwQueue<AsyncTask>> threadConsumerWorkQueues = consumerWorkQueues.get(i);

            if(threadConsumerWorkQueues == null) {
                int threadIndex = i;
                NwServerLogger.debug(() -> String.format("The set of work queue consumer handles for the Async Task "
                                + "Service's %d processor thread is null. Skipping.",
                        threadIndex));
                continue;
            }

            for(NwQueue<AsyncTask> workQueue : threadConsumerWorkQueues) {
                if(destroy) {
                    workQueue.destroy();
                }
                try {
                    workQueue.close();
                } catch(Exception e) {
                    throw new AsyncTaskServiceRuntimeException(e,
                            AsyncTaskServiceRuntimeException.ErrorCode.WORK_QUEUE_CLOSE_FAILED);
                }
            }
        }
        // Cleared after the loop so the next start rebuilds every consumer set from scratch.
        consumerWorkQueues.clear();
    }

    /*
     * Miscellaneous.
     */

    /**
     * Logs useful debug information at the rate configured by {@link #NEXT_DEBUG_LOG_TIME_INTERVAL_MINUTES}.
     */
    public void logDebugInformation() {

        // Called from every processor tick without synchronization, so near a boundary two threads
        // may both log.
        ZonedDateTime now = ZonedDateTime.now();

        // A null next time, set at start, makes the first tick after start log immediately.
        if(nextDebugLogTime == null) {
            nextDebugLogTime = now;
        }

        if(now.isAfter(nextDebugLogTime)
                || now.isEqual(nextDebugLogTime)) {
            NwServerLogger.debug(() -> String.format("(Async Task Service) Consumed Work Queues (Count): %d",
                    producerWorkQueues.size()));
            NwServerLogger.debug(() -> String.format("(Async Task Service) Consumed Work Queues (Names): %s",
                    StringUtils.join(producerWorkQueues.keySet())));
            NwServerLogger.debug(() -> String.format("(Async Task Service) Active Providers: %s",
                    StringUtils.join(providers)));
            // Schedules the next log 15 minutes later; ticks before then return without logging.
            nextDebugLogTime = now.plusMinutes(NEXT_DEBUG_LOG_TIME_INTERVAL_MINUTES);
            NwServerLogger.debug(() -> String.format("(Async Task Service) Next Debug Log Time: %s",nextDebugLogTime));
        }
    }

    private String generateWorkQueueName(@NonNull String zone,Class<? extends AsyncTask> taskType,
            boolean includeVersion) {

        // If the ATS is running in a test or real environment...
        String sysIdentifier = isRunningOnTestServer() ? "test" : "real";

        String psrStackName = ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_PSR_STACK_NAME);

        // An empty stack name becomes "nonpsr", so servers outside a named stack share that
        // segment.
        String psrIdentifier = StringUtils.isEmpty(psrStackName) ? "nonpsr" : psrStackName;

        // If the version is included...
        if(includeVersion) {
            // Example: zone "z1", type com.x.T, identifier "live", a real server and no stack give
            // "z1-com.x.T-live-real-nonpsr-", and with provider version 3 the full name ends in
            // "-nonpsr-3".
            return String.format(WORK_QUEUE_NAME_FORMAT_FULL,zone,taskType.getCanonicalName(),
                    localIdentifier,sysIdentifier,psrIdentifier,
                    providers.get(taskType).getVersion());
        } 
        // else the version is not included.
        return String.format(WORK_QUEUE_NAME_FORMAT_PARTIAL,zone,taskType.getCanonicalName(),
                localIdentifier,sysIdentifier,psrIdentifier);
    }

    /**
     * @return A boolean indicating whether or not the current ATS is running on a test server.
     */
    private boolean isRunningOnTestServer() {

        // If the server's status has already been determined...
        if(isRunningOnTestServer != null) {
            // The first answer is cached for the life of the singleton, so a restart does not
            // re-read the test flag.
            return isRunningOnTestServer;
        }

        isRunningOnTestServer = ConfigProperties.getIsTest();

        return isRunningOnTestServer;
    }

    private static long staggerValue(long maxValue) {
        // Uniform between half the value and the value itself inclusive, for example 1000 gives
        // 500..1000; the value must be non-negative, since a negative one makes the range invalid
        // and ThreadLocalRandom throws.
        return ThreadLocalRandom.current().nextLong((maxValue / 2),maxValue + 1);
    }
}
