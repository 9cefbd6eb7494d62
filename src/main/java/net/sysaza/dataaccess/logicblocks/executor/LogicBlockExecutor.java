package net.sysaza.dataaccess.logicblocks.executor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

/**
 * LogicBlockExecutor handles the queuing and submission of Logic Blocks. Also includes
 * the lifecycle of the executor service (initialize and shutdown).
 *
 * <p>Important Note: All logic blocks, including nested logic blocks, are submitted to
 * the executor service via the {@link #submit(NwContext, LogicBlockBase, LogicBlockInput, boolean)}
 * method.  Do not call the {@link net.sysaza.dataaccess.logicblocks.executor.LogicBlockRunner} directly to execute logic blocks!
 */
public final class LogicBlockExecutor {

    /**
     * Once the call stack holds more entries than this, a nested submit is rejected, so a stack of
     * size 21 fails.
     */
    public static final int MAX_NESTED_LOGIC_BLOCK_DEPTH = 20;
    
    static final String LB_TIMING_DATA_KEY = "lbTimingData";
    
    // State of the static ExecutorService
    private static final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private static volatile ExecutorService executorService = null;
    /**
     * Written only under the class lock in initialize, but shutdown clears it without that lock.
     */
    private static int currentPoolSize = 0;

    private LogicBlockExecutor() {
        // nothing to do
    }

    /**
     * If threadCount is <= 0, then a single thread is used.
     *
     * @param threadCount Number of threads to be maintained in thread pool.
     */
    public static synchronized void initialize(int threadCount) {

        // A second call does nothing, so the pool size is fixed by the first call until shutdown.
        if (!isInitialized.get()) {

            currentPoolSize = (threadCount > 0) ? threadCount : 1;
            executorService = Executors.newFixedThreadPool(currentPoolSize, new LogicBlockThreadFactory());

            isInitialized.set(true);
            NwServerLogger.trace(() -> "LogicBlockExecutor started, pool size = " + currentPoolSize
                    + " ID: " + System.identityHashCode(LogicBlockExecutor.class)
                    + System.lineSeparator() + "class hash=" + System.identityHashCode(LogicBlockExecutor.class)
                    + System.lineSeparator() + "class loader hash=" + System.identityHashCode(LogicBlockExecutor.class.getClassLoader()));
        }
    }

    /**
     * Shuts down the {@linkplain ExecutorService} used for execution of logic
     * blocks immediately and prevents waiting tasks from executing.
     *
     * <p>This method does not wait for actively executing tasks to terminate.
     * Use {@link ExecutorService#awaitTermination(long,java.util.concurrent.TimeUnit) awaitTermination}
     * to do that.
     *
     * <p>There are no guarantees beyond best-effort attempts to stop processing
     * actively executing tasks.  For example, typical implementations will
     * cancel via {@link Thread#interrupt}, so any task that fails to respond
     * to interrupts may never terminate.
     */
    public static void shutdown() {

        if (isInitialized.get()) {

            // Running tasks are interrupted and queued ones are dropped and only counted. After
            // this, submit throws until initialize is called again.
            List<Runnable> notStarted = executorService.shutdownNow();

            executorService = null;
            currentPoolSize = 0;
            isInitialized.set(false);

            NwServerLogger.info(() -> "LogicBlockExecutor shutdown, queued but not started tasks=" + notStarted.size());
        }
    }

    public static int getCurrentPoolSize() {
        return currentPoolSize;
    }
    
    /**
     * Starts execution of a logic block. All execution of logic blocks for the server
     * must be run from this method.
     *
     * If the static executor service has not been initialized, this method throws an exception.
     *
     * Note: If this method is called from within another LogicBlockRunner, this call blocks until the
     * new logic block completes.
     * 
     * @param nwCtx
     * @param logicBlock
     * @param lbInput
     * @param isNewTxn
     * @return LogicBlockRunner
     */
    public static LogicBlockRunner submit(NwContext nwCtx, LogicBlockBase logicBlock, LogicBlockInput lbInput,
            boolean isNewTxn) {

        verifyInitialized();

        LogicBlockRunner runner = new LogicBlockRunner(nwCtx, logicBlock, lbInput, isNewTxn);
        // A nested call from a pool thread runs synchronously on that same thread instead of being
        // queued. This keeps nested blocks from waiting on a pool that their callers already fill,
        // which could deadlock.
        if (isExecutorThread()) {
            //check for excessive run depth
            runner.setRootLogicBlock(false);
            // Checked before running, so the depth seen is the caller's stack.
            if (nwCtx.getLBContext().getLogicBlockCallStack().size() > MAX_NESTED_LOGIC_BLOCK_DEPTH) {
                NwServerLogger.warning(
                        () -> String.format("%s %n %s",
                                "Excessive Logic Block call depth: ",
                                nwCtx.getLBContext().getLogicBlockCallStack().getStackTraceForLogging())
                );
                throw new NwSysLBExecutorException(NwSysLBExecutorException.ErrorCode.EXCESSIVE_CALL_DEPTH);
            }
            runner.run();
        } else {
            runner.setRootLogicBlock(true);
            // A timing object is set up only for root blocks, so all nested blocks of one request
            // share the root's timing data.
            if (ConfigProperties.getRecordLbExeTime()){
                LogicBlockTimingData timingData = new LogicBlockTimingData();
                nwCtx.setProperty(LB_TIMING_DATA_KEY, timingData);
            }
            // Returns at once; the caller must use the runner to wait for and read the result.
            executorService.submit(runner);
        }

        return runner;
    }

    private static boolean isExecutorThread(){
        // Pool threads are recognized by their class, which is why the pool has to use
        // LogicBlockThreadFactory.
        return (Thread.currentThread() instanceof LogicBlockExecutorThread);
    }

    private static void verifyInitialized() {
        if (!isInitialized.get()) {

            NwServerLogger.error(
                () -> "LogicBlockExecutor is not initialized. "
                    + "Attempted to submit a Logic Block prior to initialization "
                    + "or during server shutdown. Call stack: "
                    + Arrays.toString(Thread.currentThread().getStackTrace()));

            throw new IllegalStateException("LogicBlockExecutor is not initialized. "
             + "ID: " + System.identityHashCode(LogicBlockExecutor.class));
        }
    }

    private static class LogicBlockThreadFactory implements ThreadFactory{
        @Override
        public Thread newThread(Runnable r) {
            return new LogicBlockExecutorThread(r);
        }
    }
    private static class LogicBlockExecutorThread extends Thread{
        private static AtomicInteger threadCounter = new AtomicInteger(0);
        LogicBlockExecutorThread(Runnable r){
            super(r);
            this.setName("LogicBlockExecutor-" + threadCounter.incrementAndGet());
            // Daemon threads do not keep the JVM alive after shutdown.
            setDaemon(true);
        }
    }
}
