/*
 * Runs one logic block as a RunnableFuture whose result other threads can wait for. run() installs
 * the logger context for root blocks, optionally records timing data, pushes a call-stack entry
 * and executes the block inside a telemetry session. Any exception is turned into an output
 * carrying error messages. Whatever happens, the finally block publishes a RunnerResult through
 * setResult, which wakes threads blocked in get on the isDone monitor. cancel flags the LB context
 * of this context and of every stack entry, then interrupts the executing thread if it is still
 * running.
 */
package net.sysaza.dataaccess.logicblocks.executor;

import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.dataaccess.logicblocks.fetch.LBMessageHelpers;
import net.sysaza.logicblocks.lbcaller.LogicBlockDidntRunOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.telemetry.session.LogicBlockTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * isDone doubles as the monitor for the result handoff, while the instance itself guards
 * executeThread and cancel.
 */
public class LogicBlockRunner implements RunnableFuture<LogicBlockResult> {
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set only in setResult, together with lbResult and under the isDone monitor, so a waiter that
     * sees it true also sees the result.
     */
    private final AtomicBoolean isDone = new AtomicBoolean(false);
    private long startTime;
    /**
     * Wall-clock milliseconds written by run; endTime is set before the result is published, so
     * getElapsedTime is complete for any waiter.
     */
    private long endTime;
    /**
     * Defaults to true; when setRootLogicBlock(false) is called before run, run neither installs
     * the logger context nor logs the timing summary.
     */
    private boolean isRootLogicBlock = true;
    /**
     * Non-null only while run is executing; cancel uses it to interrupt the thread and to capture
     * its stack.
     */
    private Thread executeThread;
    /**
     * Volatile because get reads it outside the lock; null means no result has been published yet.
     */
    private volatile LogicBlockResult lbResult = null;
    private long interruptCounter = 0L;

    private final String logRequestId;
    private final NwServerLogger.Engine logEngine;
    private final LogicBlockBase logicBlock;
    private final NwContext nwContext;
    private final boolean isNewTxn;
    private final LogicBlockInput lbInput;

    /**
     * The request id and engine context are captured here so that run can reinstall them on
     * whichever thread executes it.
     */
    LogicBlockRunner(NwContext nwCtx,
                     LogicBlockBase logicBlock,
                     LogicBlockInput lbInput,
                     boolean isNewTxn) {
        if (logicBlock == null) {
            throw new IllegalArgumentException("logicBlock must not be null");
        }

        this.logicBlock = logicBlock;
        this.nwContext = nwCtx;
        this.lbInput = lbInput;
        this.isNewTxn = isNewTxn;

        logRequestId =  NwServerLogger.getRequestId();
        logEngine    =  NwServerLogger.getEngineContext();
    }

    public void run() {
        // Stays the reported output if execution never replaces it, for example when an Error
        // escapes the catch blocks and only the finally runs.
        var logicBlockOutput = (LogicBlockOutput) new LogicBlockDidntRunOutput();
        NwException nwException = null;
        try {
            if (isRootLogicBlock()) {
                NwServerLogger.setContext(
                        nwContext.getTenant(), nwContext.getUser(), nwContext.getZone(), nwContext.isForceLoglevel());
                NwServerLogger.setRequestId(logRequestId);
                NwServerLogger.setEngineContext(logEngine);
            }

            NwServerLogger.trace(() -> "Executing logic block: " + logicBlock.getName());

            // Recorded before the running flags so that cancel finds a thread to interrupt once
            // isRunning is true.
            setExecuteThread(Thread.currentThread());
            isStarted.set(true);
            isRunning.set(true);
            startTime = System.currentTimeMillis();
            // Timing is recorded only when the configuration flag is on and the context holds an
            // "lbTimingData" property.
            final LogicBlockTimingData timingData = ConfigProperties.getRecordLbExeTime() ?
                    nwContext.getProperty(LogicBlockTimingData.class, "lbTimingData") : null;
            if (timingData != null) {
                logicBlock.setTimingData(timingData);
                timingData.pushLogicBlock(logicBlock);
            }
            // Popped in the inner finally even when execute throws, keeping the stack balanced for
            // nested blocks and for cancel, which walks it.
            nwContext.getLBContext().getLogicBlockCallStack().push(
                    new LogicBlockCallStack.StackEntry(
                            logicBlock.getName(), startTime, logicBlock, isNewTxn, nwContext.getNateId()));
            // The suppliers hand over the name and stack trace lazily, and try-with-resources
            // closes the session as soon as execute returns or throws.
            try (final var ignored = TelemetrySession.getInstance(
                    nwContext,
                    LogicBlockTelemetrySession.class,
                    logicBlock::getName,
                    () -> nwContext.getLBContext().getLogicBlockCallStack().getStackTraceForLogging())) {
                logicBlockOutput = logicBlock.execute(lbInput);
            } finally {
                nwContext.getLBContext().getLogicBlockCallStack().pop();
                if (timingData != null) {
                    timingData.popLogicBlock();
                    if (isRootLogicBlock()) {
                        // Only the root logs the summary, after its own pop, so the summary covers
                        // every nested block timed under it.
                        NwServerLogger.info(() -> "LogicBlockTimingData: " + timingData.getJsonSummary());
                    }
                }
            }

        } catch (NwException nwExc) {
            nwException = nwExc;
            logicBlockOutput = new LogicBlockOutputDefault.Builder()
                    .setErrorMessages(LBMessageHelpers.convertExceptionToLBMessages(nwContext, nwException)).build();
        } catch (NwRuntimeException nwRtExc) {
            // checkException turns the runtime wrapper into an NwException so the result always
            // exposes a single exception type.
            nwException = NwException.checkException(nwRtExc);
            logicBlockOutput = new LogicBlockOutputDefault.Builder()
                    .setErrorMessages(LBMessageHelpers.convertExceptionToLBMessages(nwContext, nwException)).build();
        } catch (Exception genExc) {
            // Any other exception is wrapped as EXECUTION_FAILED with the block name as the
            // message argument.
            nwException = new NwException(genExc, true, NwSysLBExecutorException.ErrorCode.EXECUTION_FAILED,
                    new String[]{logicBlock.getName()});
            logicBlockOutput = new LogicBlockOutputDefault.Builder()
                    .setErrorMessages(LBMessageHelpers.convertExceptionToLBMessages(nwContext, nwException)).build();
        } finally {
            endTime = System.currentTimeMillis();
            isRunning.set(false);
            // Cleared so that a later cancel cannot interrupt this thread after it has moved on to
            // other work.
            setExecuteThread(null);

            NwServerLogger.trace(() -> "Logic block completed: " + logicBlock.getName() +
                    ", execution time (milliseconds): " + (endTime - startTime));

            var result = new RunnerResult(logicBlockOutput, nwException);
            setResult(result);
        }

    }

    /**
     * Sets the cancel indicator on the logic block context and interrupts the executing thread if it is running.
     *
     * @param unused the method is not using the mayInterruptIfRunning argument.
     * @return true if the logic block had not completed yet, false if it had completed already.
     */
    @Override
    public synchronized boolean cancel(boolean unused) {
        // Set the cancel indicator on the nwContext's LB context
        nwContext.getLBContext().cancel();
        // Set the cancelled indicator on all the LBs on the call stack.
        nwContext.getLBContext().getLogicBlockCallStack().getStack()
                .forEach(lb -> lb.getLbBase().getNwContext().getLBContext().cancel());
        // If we are running, then attempt to interrupt the thread we are running on.
        if(isRunning.get()) {
            // Read again through the synchronized getter because run may clear it between the
            // isRunning check and this line.
            Thread exeThread = getExecuteThread();
            if (exeThread != null) {
                exeThread.interrupt();
            }
        }

        NwServerLogger.info(this::createCancellationLogStatement);
        NwServerLogger.testTrace(this::createCancellationLogStatement);

        // The flags are set even when the block has already finished; the return value only
        // reports whether a result was still pending.
        return !isDone.get();
    }

    private String createCancellationLogStatement() {
        StringBuilder sb = new StringBuilder();
        String newLine = System.lineSeparator();
        sb.append("Requested cancellation of logic block: ")
                .append(logicBlock.getName()).append(newLine);
        sb.append("nwContext.cancelLongRunningLb = ")
                .append(nwContext.getCancelLongRunningLb()).append(newLine);
        // getting stacktrace of where the thread is executing the logic block
        if (getExecuteThread() != null) {
            sb.append("Logic block execution thread's stacktrace at time of cancel:");
            for (StackTraceElement ste : getExecuteThread().getStackTrace()) {
                sb.append(ste.toString()).append(newLine);
            }
            sb.append("-------------------------------------------------").append(newLine);
        }
        else {
            sb.append("Logic block's thread is null").append(newLine);
        }
        sb.append("Cancelling thread's stacktrace:")
                .append(newLine);
        var currentThreadStackTrace = Thread.currentThread().getStackTrace();
        // Copies at most 20 frames, indices 7 to 26, skipping the seven innermost ones; the bounds
        // check handles stacks shorter than 27 frames.
        for (int i = 7; i < 27; i++) {
            if (i < currentThreadStackTrace.length) {
                StackTraceElement ste = currentThreadStackTrace[i];
                sb.append(ste.toString()).append(newLine);
            }
        }
        sb.append("-------------------------------------------------").append(newLine);
        return sb.toString();
    }

    public boolean isStarted() {
        return isStarted.get();
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    public boolean isCancelled() {
        return logicBlock.isCanceled();
    }

    public boolean isDone() {
        return isDone.get();
    }

    /**
     * Retries the timed get with the largest timeout until a result arrives, so it returns only
     * with a result or ends with InterruptedException.
     */
    public LogicBlockResult get() throws InterruptedException {
        LogicBlockResult result = null;
        while (result == null) {
            try {
                result = get(Long.MAX_VALUE, TimeUnit.SECONDS);
            } catch (TimeoutException ignored) {}
        }
        return result;
    }

    public LogicBlockResult get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!isDone.get()) {
            // For example, 2 SECONDS becomes 2000 ms; TimeUnit.convert saturates, so
            // Long.MAX_VALUE seconds becomes Long.MAX_VALUE ms instead of overflowing.
            long millsToWait = TimeUnit.MILLISECONDS.convert(timeout, unit);
            long now = System.currentTimeMillis();
            // Saturate instead of overflowing for very long timeouts
            long abortTime = millsToWait > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millsToWait;

            // Uses the same monitor as setResult's notifyAll. With a zero or negative timeout,
            // abortTime is at or before now, so the loop never calls wait(0), which would
            // otherwise wait without limit.
            synchronized(isDone) {
                while (lbResult == null && System.currentTimeMillis() < abortTime) {
                    isDone.wait(millsToWait);
                }
            }
            // Still null means the deadline passed without setResult being called.
            if (lbResult ==  null) {
                throw new TimeoutException("Timeout while waiting for logic block result.");
            }
        }
        // When isDone was already true, lbResult is returned without taking the lock, relying on
        // its volatility.
        return lbResult;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isRootLogicBlock() {
        return isRootLogicBlock;
    }

    public void setRootLogicBlock(boolean rootLogicBlock) {
        isRootLogicBlock = rootLogicBlock;
    }

    /**
     * The value is assigned before the flag and the notification, all under isDone, so woken
     * waiters always find a non-null result.
     */
    private void setResult(LogicBlockResult result) {
        synchronized(isDone) {
            lbResult = result;
            isDone.set(true);
            isDone.notifyAll();
        }
    }

    /**
     * Synchronized on the instance, the same monitor cancel holds, so cancel sees either the
     * running thread or null.
     */
    private synchronized void setExecuteThread(Thread thread) {
        executeThread = thread;
    }

    private synchronized Thread getExecuteThread() {
        return executeThread;
    }

    /**
     * Returns the value after incrementing, so the first call returns 1.
     */
    public long incrementInterruptCounter() {
        return ++this.interruptCounter;
    }

    /**
     * An inner class that reads the outer runner's fields at call time, so wasCanceled reports the
     * block's current cancel state rather than its state when the result was built.
     */
    private class RunnerResult implements LogicBlockResult {
        private final LogicBlockOutput output;
        private final NwException exception;

        RunnerResult(LogicBlockOutput output, NwException ex) {
            this.output = output;
            this.exception= ex;
        }

        @Override
        public @NonNull LogicBlockOutput getOutput() {
            return output;
        }

        @Override
        public boolean wasCanceled() {
            return logicBlock.isCanceled();
        }

        @Override
        public boolean isException() {
            return (exception != null);
        }

        @Override
        public NwException getException() {
            return exception;
        }

        @Override
        public long getElapsedTime() {
            // Elapsed wall-clock milliseconds between the start and end stamps that run recorded.
            return endTime - startTime;
        }
    }
}
