package net.sysaza.dataaccess.nate.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.NwNotification;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.notifications.NotificationUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.websockets.WebSocketMessagePayloadType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Runs one async commit of the NATE container held by the given context, and acts as its own
 * Future. A runner runs once: the state flags are only ever set, and the result is set only at the
 * end of run().
 */
public class NateSaveRunner implements RunnableFuture<NateSaveResult> {

    private static final String CLIENT_DESCRIPTIVE_FIELD_KEY = "DescriptiveField";
    private static final String CLIENT_ROOT_NWID_KEY = "RootNwId";
    protected static final String CLIENT_APPLICATION_NAME_KEY = "ApplicationName";
    private static final String CLIENT_PAYLOAD_NATEID_KEY = "PayloadNateId";
    private static final String CLIENT_APP_SETTING_NAME_KEY = "AppSettingName";
    private static final String CLIENT_APP_TYPE_KEY = "ApplicationType";

    protected static final String CLIENT_TABLE_NAME_KEY = "TableName";
    protected static final String CREATE_APP_LINK_KEY = "createAsyncLink";

    protected static final String SUCCESS_STATE_KEY = "Success";
    protected static final String FAILURE_STATE_KEY = "Failure";

    /**
     * isStarted and isRunning are set by run(). isDone is set only in setResult(), together with
     * saveResult. isDone is also the monitor that get() waits on.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final AtomicBoolean isDone = new AtomicBoolean(false);
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final AtomicBoolean sendNotification = new AtomicBoolean(false);

    /**
     * startTime is set after the logger context is in place and before the container is fetched.
     * endTime is set in run()'s finally block, so elapsed time is also recorded for a failed save.
     */
    private long startTime; // Start and end time in milliseconds
    private long endTime;

    private Thread executeThread;
    /**
     * volatile so get() sees the result written by the executing thread, even outside the isDone
     * monitor.
     */
    private volatile NateSaveResult saveResult = null;

    private final NwContext nwContext;
    private final String containerNwId;

    private Document descriptiveField = new Document();
    private Document rootNwId = new Document();
    private Document application = new Document();
    private Document table = new Document();
    private Document appSettingName = new Document();
    private Document applicationType = new Document();

    //Context error docs handed to the result when the save fails.
    @SuppressWarnings("unused")
    private List<FormattedErrorMessage> contextErrors = new ArrayList<>();

    private final NwServerLogger.Engine logEngine;
    private final String logRequestId;

    /**
     * Utility runner for async execution of the NATE smart containers.
     *
     * @param nwCtxIn The current context used within the active thread.
     */
    NateSaveRunner(final NwContext nwCtxIn) {

        // Both checks run on the calling thread, so a context without a container fails at submit
        // time and never once the async thread is running.
        if (Objects.isNull(nwCtxIn)) {
            throw new IllegalArgumentException("NwContext must not be null.");
        } else if (!nwCtxIn.hasNateContainer()) {
            throw new IllegalArgumentException("The given NwContext does not have a nate container. " +
                    "Cannot execute an async commit without a container.");
        }

        this.nwContext = nwCtxIn;
        this.containerNwId = nwCtxIn.getNateId();

        // The logging engine and request id are captured here, on the submitting thread, and
        // reapplied in run(). The worker thread has no logger context of its own.
        this.logEngine = NwServerLogger.getEngineContext();
        this.logRequestId = NwServerLogger.getRequestId();
    }

    /**
     * Commits the smart container. Meant to be executed in a separate Thread
     * so the frontend request is not held up.
     */
    @Override
    public void run() {

        boolean success = true;
        NwException commitException = null;

        try {
            NwServerLogger.verbose(() -> String.format("Starting async save for container %s",
                    this.containerNwId));
            // This must run before anything else logs on this thread. Otherwise later entries lack
            // the tenant, user and zone of the originating request.
            NwServerLogger.setContext(this.nwContext.getTenant(),
                    this.nwContext.getUser(),
                    this.nwContext.getZone(),
                    this.nwContext.isForceLoglevel());
            NwServerLogger.setEngineContext(this.logEngine);
            NwServerLogger.setRequestId(this.logRequestId);

            setExecuteThread(Thread.currentThread());

            this.isStarted.set(true);
            this.isRunning.set(true);

            this.startTime = System.currentTimeMillis();

            NateContainer container = null;

            try {
                NwServerLogger.verbose(() -> String.format(
                        "Fetching & locking container for async save. Container: %s",
                        this.containerNwId));
                //Get the necessary nate container from within the context.
                container = NateService.getService().getAndLockContainer(this.nwContext);

                // A null container becomes an NwException, so it takes the rollback and
                // error-notification path like any other commit failure.
                if (Objects.isNull(container)) {
                    throw new NwSysAsyncSaveException(NwSysAsyncSaveException.ErrorCode.NULL_CONTAINER);
                }

                //Extract first client info for use throughout execution.
                initClientStateInfo(container);

                //Check the given context and table and build a bdm for checking the table type
                boolean alwaysSendAppLink = this.checkForWorkTable(
                        this.nwContext,
                        this.table.getString(CLIENT_TABLE_NAME_KEY, "")
                );

                NwServerLogger.trace(() -> String.format(
                        "Beginning container commit for async save. Container: %s"
                        , this.containerNwId));
                //Perform commit, operating in async mode.
                container.commitContainer(this.nwContext, true);
                //Set contexts state as committed so it can be successfully 'committed' by our async mechanism.
                this.nwContext.commit();

                // The success notification is sent only after nwContext.commit(). A commit failure
                // reaches the catch below and sends a Failure notification instead.
                if (this.sendNotification.get()) {
                    //Sending success notification adhering to application configuration.
                    try {
                        sendNotification(this.nwContext, SUCCESS_STATE_KEY, null, alwaysSendAppLink);
                    } catch (final NwException notifyEx) {
                        NwServerLogger.error("Success notification failed after async save commit. Container: "
                                + this.containerNwId + " Ex: " + notifyEx);
                    }
                }

            } catch (final NwException ex) {

                // Error docs are copied from the context only when no notification will be sent.
                // In that case the result is the caller's only way to see them.
                if (!this.sendNotification.get()) {
                    this.contextErrors = this.nwContext.getErrorDoc();
                }

                // SaveExecutor catch block for NwExceptions.
                NwServerLogger.verbose(() -> String.format(
                        "Async save threw an error: %s. Rolling back context.",
                        ex));
                // The context is rolled back before rethrowing. The outer handlers then record the
                // failure without repeating the rollback.
                this.nwContext.rollback("Rolling back context for async container commit. Container:" + this.containerNwId);
                throw ex;

            } finally {

                // Unlock and detach run on success and on failure, but only if a container was
                // actually fetched. A failure in getAndLockContainer leaves nothing to release.
                if (container != null) {
                    NwServerLogger.verbose(() -> String.format(
                            "Unlocking container after attempted async save. Container: %s",
                            this.containerNwId));
                    container.dbUnlock(this.nwContext);
                    container.detachContainerFromContext(nwContext);
                }
            }

        } catch (final NwException ex) {
            NwServerLogger.verbose(() -> String.format(
                    "Exception thrown during async save attempt. Container %s, Exception: %s",
                    this.containerNwId, ex));
            success = false;
            commitException = ex;
            // NwExceptions are passed to the result as they are. Any other exception is wrapped
            // below as CONTAINER_COMMIT_FAILED with the container id.
            this.updateNateForErrors(ex);
        } catch (final Exception ex) {
            NwServerLogger.verbose(() -> String.format(
                    "Exception thrown during async save attempt. Container %s, Exception: %s",
                    this.containerNwId, ex));
            success = false;
            commitException = new NwSysAsyncSaveException(ex, true,
                    NwSysAsyncSaveException.ErrorCode.CONTAINER_COMMIT_FAILED,
                    this.containerNwId);
            // The raw exception is used here, so its own message and cause are stored on the
            // container, not the wrapper's.
            this.updateNateForErrors(ex);
        } finally {

            this.endTime = System.currentTimeMillis();
            this.isRunning.set(false);

            // The thread reference is cleared before the result is published. A cancel() that
            // comes after completion then has no thread to interrupt.
            setExecuteThread(null);

            final boolean status = success;
            //Set the result as a container for the various possible result values.
            NwServerLogger.trace(() -> String.format(
                    "Async save completed with %s status for container %s. Execution time %s.",
                    status,
                    this.containerNwId,
                    this.endTime - this.startTime));

            // Publishing the result wakes every waiter in get(). The context is closed afterwards,
            // so a waiter can return before the close has finished.
            this.setResult(new RunnerResult(success, commitException, this.contextErrors));

            try {
                NwServerLogger.verbose(() -> String.format(
                        "Attempting to close the context in NateSaveRunner for container %s",
                        this.containerNwId));
                // A failure to close is only logged. The result is already set and is not changed.
                this.nwContext.close();
            } catch (final NwException ex) {
                NwServerLogger.error("Cloned context failed to close in NateSaveRunner. Ex: " + ex);
            }
        }
    }

    /**
     * Used to cancel the async container save thread.
     * <p>
     * This interrupts the executing thread and rolls back the thread context.
     *
     * @param unused Used with Future implementation. Calling this method 'interrupts'
     *               the executing thread.
     */
    @Override
    public synchronized boolean cancel(final boolean unused) {

        // The cancelled flag is set even if the save has already finished. wasCanceled() on an
        // existing result reads this flag, so it can turn true after the fact.
        this.isCancelled.set(true);

        if (this.isRunning.get()) {
            Thread exec = this.getExecuteThread();
            if (exec != null) {
                exec.interrupt();
            }

            try {
                NwServerLogger.verbose(() -> String.format(
                        "Context rollback for failed async save. Container %s",
                        this.containerNwId
                ));
                // The rollback runs on the cancelling thread, against the same context the save
                // thread is still using.
                this.nwContext.rollback("Rolling back nwCtx. Thread was cancelled.");
            } catch (NwException ex) {
                NwServerLogger.error("NwCtx rollback for NateSaveExecutor failed.");
            }
        }

        NwServerLogger.trace(() -> String.format(
                "Requested cancellation of async save for container %s",
                this.containerNwId
        ));

        // Returns false once a result has been published, whatever state was reached above.
        return !this.isDone.get();

    }

    /**
     * Helper method for determining if the nate container save has started.
     *
     * @return T/F. True if started. False if not.
     */
    public boolean isStarted() {
        return this.isStarted.get();
    }

    /**
     * Helper method for determining if the nate container save is still executing.
     *
     * @return True if running. False if not.
     */
    public boolean isRunning() {
        return this.isRunning.get();
    }

    /**
     * Helper method for determining if the async thread was canceled.
     *
     * @return T/F. True if canceled. False if not.
     */
    @Override
    public boolean isCancelled() {
        return this.isCancelled.get();
    }

    /**
     * Helper method for determining if the container commit was
     * 'completed'. This is a different status than if the commit
     * was a success or not.
     *
     * @return T/F. True if completed. False if operation is still running.
     */
    @Override
    public boolean isDone() {
        return this.isDone.get();
    }

    /**
     * Will block until the async thread and it's result status are set.
     *
     * @return The result container for the async task.
     */
    @Override
    public NateSaveResult get() throws InterruptedException {
        NateSaveResult result = null;
        // Loops so that a wait that ends without a result never escapes as a TimeoutException.
        // This form returns only a result or throws InterruptedException.
        while (result == null) {
            try {
                result = this.get(Long.MAX_VALUE, TimeUnit.SECONDS);
            } catch (final TimeoutException ignore) {
            }
        }
        return result;
    }

    /**
     * Used to capture the result of the async container save.
     *
     * @param timeout Max time to wait for the result.
     * @param unit    Unit of time.
     * @return The result container for the async task.
     * @throws TimeoutException if the result is not set within the given time.
     */
    @Override
    public NateSaveResult get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, TimeoutException {

        // If the result is already published, it is returned at once without taking the monitor.
        if (!this.isDone.get()) {

            long toWait = TimeUnit.MILLISECONDS.convert(timeout, unit);
            long now = System.currentTimeMillis();
            // Guard against overflow for very large timeouts.
            long abortTime = toWait > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + toWait;

            synchronized (this.isDone) {
                // The loop guards against spurious wakeups. Each wait uses the full toWait again
                // instead of the time left, but the deadline check bounds the total.
                while (this.saveResult == null && System.currentTimeMillis() < abortTime) {
                    this.isDone.wait(toWait);
                }
            }
            if (this.saveResult == null) {
                throw new TimeoutException("Wait for NATE async save completion timed out.");
            }
        }
        return this.saveResult;

    }

    /**
     * Helper method used for setting the completion status of the async
     * container save thread.
     *
     * @param result The container containing the results.
     */
    protected void setResult(NateSaveResult result) {
        // The result is written and notifyAll is called under the same monitor get() waits on. A
        // waiter therefore cannot miss the wakeup between its null check and its wait.
        synchronized (this.isDone) {
            this.saveResult = result;
            this.isDone.set(true);
            this.isDone.notifyAll();
        }
    }

    protected void setIsRunning(boolean flag) {
        this.isRunning.set(flag);
    }

    private synchronized void setExecuteThread(final Thread thread) {
        this.executeThread = thread;
    }

    public synchronized void setSendNotification(boolean flag) {
        this.sendNotification.set(flag);
    }

    private synchronized Thread getExecuteThread() {
        return this.executeThread;
    }

    /**
     * Every missing client-state entry is replaced with a document holding "" under its own key.
     * Later getString calls in sendNotification then never see a null document.
     */
    protected void initClientStateInfo(NateContainer container) {
        this.table = container.getClientState(CLIENT_TABLE_NAME_KEY);
        if (Objects.isNull(this.table)) {
            this.table = new Document(CLIENT_TABLE_NAME_KEY, "");
        }

        this.application = container.getClientState(CLIENT_APPLICATION_NAME_KEY);
        if (Objects.isNull(this.application)) {
            this.application = new Document(CLIENT_APPLICATION_NAME_KEY, "");
        }

        this.descriptiveField = container.getClientState(CLIENT_DESCRIPTIVE_FIELD_KEY);
        if (Objects.isNull(this.descriptiveField)) {
            this.descriptiveField = new Document(CLIENT_DESCRIPTIVE_FIELD_KEY, "");
        }

        this.rootNwId = container.getClientState(CLIENT_ROOT_NWID_KEY);
        if (Objects.isNull(this.rootNwId)) {
            this.rootNwId = new Document(CLIENT_ROOT_NWID_KEY, "");
        }

        this.appSettingName = container.getClientState(CLIENT_APP_SETTING_NAME_KEY);
        if (Objects.isNull(this.appSettingName)) {
            this.appSettingName = new Document(CLIENT_APP_SETTING_NAME_KEY, "");
        }

        this.applicationType = container.getClientState(CLIENT_APP_TYPE_KEY);
        if (Objects.isNull(this.applicationType)) {
            this.applicationType = new Document(CLIENT_APP_TYPE_KEY, "");
        }
    }

    /**
     * Runs with a fresh context, because the save context has already been rolled back. A failure
     * here is logged and never rethrown, so it cannot hide the original error.
     */
    private void updateNateForErrors(final Exception ex) {
        String message;
        if (ex.getCause() != null) {
            // Example: an exception "Commit failed" caused by an IOException gives "Commit failed
            // Cause: java.io.IOException: ...".
            message = ex.getMessage() + " Cause: " + ex.getCause().toString();
        } else {
            message = ex.getMessage();
        }

        try (NwContext notificationCtx = this.getNewContext()) {
            NwServerLogger.verbose(() -> String.format(
                    "Setting container error state for async save. Exception: %s",
                    message));

            final NateContainer container = NateService.getService().getContainer(notificationCtx);
            container.setAysncError(message);

            if (this.sendNotification.get()) { //Send notification adhering to application config.
                sendNotification(notificationCtx, FAILURE_STATE_KEY, message, true);
            }

            // The notification is sent before this commit, so it goes out even if storing the
            // error state fails to commit.
            notificationCtx.commit();
        } catch (final NwException exception) {
            NwServerLogger.error(String.format("Failed to update container state to ASYNC_COMMIT_ERRORS. Ex: %s"
                    , exception));
        }
    }

    /**
     * No link is built only for a Success on a table that needs no app link. Every Failure gets a
     * link, and the error text is passed when building it.
     */
    protected void sendNotification(NwContext nwCtx, String status, String exception, boolean workTableLinkNeeded) throws NwException {

        final Document payloadDoc = new Document();

        payloadDoc.put(CLIENT_APPLICATION_NAME_KEY, application.getString(CLIENT_APPLICATION_NAME_KEY));
        payloadDoc.put(CLIENT_PAYLOAD_NATEID_KEY, this.containerNwId);
        payloadDoc.put(CLIENT_ROOT_NWID_KEY, rootNwId.getString(CLIENT_ROOT_NWID_KEY));
        payloadDoc.put(CLIENT_DESCRIPTIVE_FIELD_KEY, descriptiveField.getString(CLIENT_DESCRIPTIVE_FIELD_KEY));
        payloadDoc.put(CLIENT_APP_SETTING_NAME_KEY, appSettingName.getString(CLIENT_APP_SETTING_NAME_KEY));
        payloadDoc.put(CLIENT_APP_TYPE_KEY, applicationType.getString(CLIENT_APP_TYPE_KEY));

        String messageDets = "Originating application: " + application.getString(CLIENT_APPLICATION_NAME_KEY);

        String nateIdShareableLink = null;
        //if no complex app view is needed, don't build a link
        if (StringUtils.equalsIgnoreCase(status, SUCCESS_STATE_KEY) &&
                !workTableLinkNeeded) {
            payloadDoc.put(CREATE_APP_LINK_KEY, false);
            messageDets += ". No app link available for this table.";
        } else {
            payloadDoc.put(CREATE_APP_LINK_KEY, true);
            nateIdShareableLink = NotificationUtilities.generateNateIdShareableLink(nwCtx,
                    appSettingName.getString(CLIENT_APP_SETTING_NAME_KEY),
                    this.application.getString(CLIENT_APPLICATION_NAME_KEY),
                    this.applicationType.getString(CLIENT_APP_TYPE_KEY),
                    this.rootNwId.getString(CLIENT_ROOT_NWID_KEY),
                    this.containerNwId,
                    exception);
        }

        if (StringUtils.isNotEmpty(exception)) {
            payloadDoc.put("Error", exception);
        }

        // Example format: 2024-01-31T14:05:09.123+00:00. It is always in UTC, whatever the
        // server's time zone.
        payloadDoc.put("Date Completed",
                DateFormatUtils.format(
                        new Date().getTime(),
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
                        TimeZone.getTimeZone("UTC")));

        final NwNotification notification = new NwNotification("Summary", "System")
                .setTenantId(nwCtx.getTenant())
                .setUserName(nwCtx.getUser())
                .setNotificationType("Background Save Completed")
                .setMessage(" - Completed with a " + status + " status.")
                .setMessageDetails(messageDets)
                .setMessageStatus(status)
                .setNotificationPayload(payloadDoc)
                .setNotificationPayloadType(WebSocketMessagePayloadType.AsyncSave.toString())
                .setLink(nateIdShareableLink);

        NwServerLogger.verbose(() -> String.format(
                "Async save complete for %s. Sending notification now.",
                this.containerNwId));
        ServerNotification.sendLegacyNotificationAndPublishToWebsocket(nwCtx,
                NwDataUtils.objectToDocument(notification));
    }

    /**
     * Built from the original context's user, tenant, zone and application, with the same
     * container id. Only these are carried over.
     */
    private NwContext getNewContext() throws NwException {
        NwServerLogger.verbose(() -> String.format(
                "Creating new context to update nate container %s for errors in async save.",
                this.containerNwId
        ));
        return new NwUserContextBuilder(this.nwContext.getUser())
                .setTenant(nwContext.getTenant())
                .setZone(nwContext.getZone())
                .setApplication(nwContext.getApplication())
                .setNateId(this.containerNwId)
                .build();
    }

    //Build the bdm and check the table type.
    boolean checkForWorkTable(NwContext nwCtx, String tableName) throws NwException {

        // An empty table name gives true, so the success notification builds an app link. Only a
        // LogicBlock table returns false.
        if (StringUtils.isNotEmpty(tableName)) {
            //Using the client's table name build our bdm to check the table type
            final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
            return bdm.getTableType() != NwTableType.LogicBlock;
        } else {
            NwServerLogger.trace(() -> "Table name is empty in NateSaveRunner. " +
                    "Unable to build a bdm to check for a work table.");
            return true;
        }
    }

    /**
     * Utility class for holding result data
     * for the async container save thread.
     */
    private class RunnerResult implements NateSaveResult {

        private final boolean status;
        private final NwException exception;
        private final List<FormattedErrorMessage> contextErrorDocs;

        RunnerResult(final boolean status,
                     final NwException exception,
                     final List<FormattedErrorMessage> errorDocs) {
            this.status = status;
            this.exception = exception;
            this.contextErrorDocs = errorDocs;
        }

        //Set during object construction
        @Override
        public boolean getCompletionStatus() {
            return this.status;
        }

        //Based off original parent class (NateSaveRunner) check.
        @Override
        public boolean wasCanceled() {
            return NateSaveRunner.this.isCancelled();
        }

        //Was exception set during object construction?
        @Override
        public boolean isException() {
            return !Objects.isNull(this.exception);
        }

        @Override
        public NwException getException() {
            return this.exception;
        }

        //Get the completion time based off of the parent's start and end time.
        @Override
        public long getElapsedTime() {
            // Reads the runner's fields each time it is called. It is meant for use after
            // setResult, when both times are set.
            return NateSaveRunner.this.endTime - NateSaveRunner.this.startTime;
        }

        @Override
        public List<FormattedErrorMessage> getErrorDocs() {
            return this.contextErrorDocs;
        }
    }
}
