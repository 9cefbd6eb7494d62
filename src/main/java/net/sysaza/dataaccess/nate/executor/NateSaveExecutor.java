package net.sysaza.dataaccess.nate.executor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.logicblocks.lbcaller.RuleProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This singleton executor is used to run Nate save tasks asynchronously.
 */
public final class NateSaveExecutor {

    /**
     * The flag, not the executor reference, is the source of truth for whether submissions go to
     * the pool.
     */
    private static final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private static volatile ExecutorService executorService = null;
    private static int currentPoolSize = 0;
    private static int desiredPoolSize = 0;

    private NateSaveExecutor() {
        // Prevent instantiation of this class by callers.
    }

    /**
     * Call this function to initialize the executor service with the number of threads it should
     * create. After initializing this service all calls to {@link NateSaveExecutor#submit(NwContext)}
     * are executed asynchronously until the {@link #shutdown()} method is called.
     *
     * <p>Calls made while the executor is already initialized have no effect. If you need to
     * change the number of threads you should first call {@link NateSaveExecutor#shutdown()}.
     * If asynchronous saving is disabled, only the desired pool size is recorded.
     *
     * @param poolSize the number of threads the executor should utilize.
     */
    public static synchronized void initialize(final int poolSize) {
        final boolean isAsyncEnabled = ConfigProperties.getProperty(Boolean.class, "AsyncSaveEnabled", true);
        if (isAsyncEnabled) {
            if (!isInitialized.get()) {
                // A pool size of zero or less is raised to one so the fixed pool can always be
                // created.
                currentPoolSize = poolSize > 0 ? poolSize : 1;
                desiredPoolSize = currentPoolSize;
                executorService = Executors.newFixedThreadPool(currentPoolSize, new NateSaveThreadFactory());
                isInitialized.set(true);
                NwServerLogger.info(() -> String.format("NateSaveExecutor started with a pool of %s threads. ID: %s",
                                                        currentPoolSize, System.identityHashCode(NateSaveExecutor.class)));
            }
        }
        else {
            // With async saving disabled no threads start; the size is kept so a later lazy start
            // from submit uses it.
            desiredPoolSize = poolSize;
        }
    }

    /**
     * This wrapper around {@link ExecutorService#shutdown()} only allows the executor to be re-initialized
     * if it is shut down by calling this method.
     */
    public static synchronized void shutdown() {
        if (isInitialized.get()) {
            executorService.shutdown();
            try {
                // Running saves get 800 ms to finish; after that, queued tasks are dropped and
                // running ones interrupted.
                final boolean executorStopped = executorService.awaitTermination(800, TimeUnit.MILLISECONDS);
                if (!executorStopped) { /* timed out before terminating all the tasks; cancel them now. */
                    final List<Runnable> notStarted = executorService.shutdownNow();
                    NwServerLogger.info(() -> String.format(
                            "NateSaveExecutorService shut down but had %s tasks still queued to execute:",
                            notStarted.size()));
                }
            }
            catch (final InterruptedException ex) {
                NwServerLogger.info(() -> String.format(
                        "InterruptedException occurred on NateSaveExecutorService. Shutting down now. %s", ex.toString()));
                // The interrupt status is restored so callers up the stack can still see it.
                Thread.currentThread().interrupt();
            }
            finally { // don't worry about queued runnable objects so long as atomic boolean is set to false (un-initialized)
                // State is reset even after timeout or interruption, which is what lets a later
                // initialize start a fresh pool.
                executorService = null;
                currentPoolSize = 0;
                isInitialized.set(false);
            }
        }
    }

    /**
     * Submits a save task for the given context to the executor, where it runs asynchronously.
     * If the executor has not been initialized yet it is started when asynchronous saving is
     * enabled; otherwise this throws an {@link IllegalStateException}.
     */
    public static NateSaveRunner submit(final NwContext nwCtx) {
        verifyInitialized();
        // Saves run off the request thread, so the logic block time limit is lifted for this
        // context.
        RuleProcessor.setMaximumLogicBlockExecutionTime(nwCtx, Long.MAX_VALUE);
        final NateSaveRunner save = new NateSaveRunner(nwCtx);
        executorService.submit(save);
        return save;
    }

    private static void verifyInitialized() {
        if (!isInitialized.get()) {
            final boolean isAsyncEnabled = ConfigProperties.getProperty(Boolean.class, "AsyncSaveEnabled", true);
            if (isAsyncEnabled) { // starts the executor and finishes submission as best possible.
                // A lazy start uses the last requested size; if none was ever requested,
                // initialize turns zero into a single thread.
                initialize(desiredPoolSize);
            }
            else {
                NwServerLogger.trace(() -> "NateSaveExecutor started, class hash=" +
                        System.identityHashCode(NateSaveExecutor.class));
                throw new IllegalStateException(
                        "NateSaveExecutor is not initialized. Unable to submit tasks. ID: " +
                                System.identityHashCode(NateSaveExecutor.class));
            }
        }
    }

    /**
     * Read without synchronization, so the value may be stale while another thread is initializing
     * or shutting down.
     */
    public static int getCurrentPoolSize() {
        return currentPoolSize;
    }

    public static boolean isShutDown() {
        return !isInitialized.get();
    }

    private static class NateSaveThreadFactory implements ThreadFactory {

        /**
         * Constructs a new named daemon thread for the executor.
         *
         * @param r a runnable to be executed by new thread instance
         * @return constructed thread
         */
        @Override
        public Thread newThread(@NonNull final Runnable r) {
            return new NateSaveExecutorThread(r);
        }
    }

    private static class NateSaveExecutorThread extends Thread {

        private static AtomicInteger threadCounter = new AtomicInteger(0);

        NateSaveExecutorThread(final Runnable r) {
            super(r);
            setName("NateSaveExecutor-" + threadCounter.incrementAndGet());
            // Daemon threads do not keep the JVM alive; saves still running at exit are lost
            // unless shutdown is called first.
            setDaemon(true);
        }
    }
}
