package net.sysaza.debugging;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The server side endpoint for the debugger functions on specific logic block.
 * Provides method for interactions between the front end debugger and the
 * backend runtime executing logic blocks in scope of debug commands.
 * <p>
 * If there is already an interpreter in debug mode & that interpreted has
 * entered a wait state then the request will be forwarded to if it it
 * acknowledges receipt then this method will return immediately to the
 * requestor.
 * <p>
 * This method is only for the runtime used by the endpoint where the execution
 * being evaluated is running.
 */
public class DebugEndpointHandler {

    /**
     * Stays null until a reply, a status document or a session summary is produced; getResults
     * returns it unchanged.
     */
    private Document resultData = null;
    private final Document requestDoc;
    private NwContext nwCtx;
    /**
     * Once true, isAcknowledgement keeps returning true for the rest of the request.
     */
    private boolean ackReceived = false;
    private boolean isSessionRequest = false;
    private boolean isInformationRequest = false;
    private int waitStateSessions = 0;
    private int noResponseCount = 0;
    /**
     * Monitor shared with DebugMessageHandler; a reply thread notifies it to wake the wait loop
     * early.
     */
    private final Object syncObject = new Object();

    /**
     * Construct a Debug Endpoint handler using the provided objects.
     *
     * @param nwCtxIn The server's NwContext to associate with this request.
     * @param docIn   The subject of this debug handler request.
     */
    public DebugEndpointHandler(final NwContext nwCtxIn, final Document docIn) throws NwDebuggerException {
        requestDoc = docIn;
        // A null context or document is rejected with MISSING_CONTEXT_OR_DOC below.
        if (nwCtxIn != null && requestDoc != null) {
            nwCtx = nwCtxIn;
            // The user name is written into the request document, overwriting any value the client
            // sent.
            requestDoc.put(DebugConstants.DEBUG_USER, nwCtxIn.getUser());
            String messageType = requestDoc.getString(DebugConstants.MESSAGE_TYPE);
            // Distinguish the request for active sessions the caller is permitted to access.
            if (StringUtils.equals(messageType, DebugMessageTypes.ActiveSessions.name())) {
                isSessionRequest = true;
            }
            // Pending execution results will be allowed to return with minimal processing,
            // in order to conserve resources.
            else if (StringUtils.equals(messageType, DebugMessageTypes.Information.name())) {
                isInformationRequest = true;
            }
            // Every type except ActiveSessions must carry a non-empty DebugSession; a null message
            // type is always rejected.
            if (!(messageType != null
                    && (StringUtils.equals(messageType, DebugMessageTypes.ActiveSessions.name())
                            || !StringUtils.isEmpty(requestDoc.getString(DebugConstants.DEBUG_SESSION))))) {
                throw new NwDebuggerException(NwDebuggerException.ErrorCode.MISSING_SESSION_OR_INVALID_TYPE);
            }
        } else {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.MISSING_CONTEXT_OR_DOC);
        }
    }

    /**
     * Processes the request and wait for a reply.
     * <p>
     * Returns true if the message was successfully processed.
     * 
     * @throws NwException any exception encountered by the boss or debugger request
     *                     handlers that is non recoverable. Any recoverable
     *                     condition will return a response document if an
     *                     associated session ID can be collected by the endpoint
     *                     that created the request.
     */
    public boolean processRequest() throws NwException {
        String targetSession = requestDoc.getString(DebugConstants.DEBUG_SESSION);
        // The target session is removed before the document is forwarded, so the receiver never
        // sees it under this key.
        requestDoc.remove(DebugConstants.DEBUG_SESSION);
        /*
         * If information is being requested about the job, then check if execution results are already waiting
         * to be retrieved, if so highly likely it will return results below, so conserve resources and
         * return now.
         */
        if (isInformationRequest && DebuggerBatchService.checkForPending(nwCtx, targetSession)) {
            // A pending result short-circuits the request with a PENDING status and no message
            // round trip.
            resultData = new Document(DebugConstants.STATUS, DebugStatus.PENDING.getValue());
            return true;
        }
        /*
         * Register this endpoint's session with the DebugMessageHandler so replies can be routed back to this
         * thread, and send the session id along with the request.
         */
        String session = DebugMessageHandler.registerDebugSession(nwCtx.getUser(), null, Thread.currentThread(),
                syncObject);
        // The reply is routed back through this session id, which is closed in the finally block.
        requestDoc.put(DebugConstants.REQUESTING_DEBUG_SESSION, session);
        List<Document> sessionList = new ArrayList<Document>();
        List<String> listInJobs;
        if (isSessionRequest) {
            DebuggerBatchService.JobsInAsyncResult result = DebuggerBatchService.jobsInAsync(nwCtx);
            listInJobs = result.getProcessingJobs();
            // Pending batch jobs are counted as waiting sessions in the summary.
            waitStateSessions += result.getPendingJobsCount();
        } else {
            listInJobs = new ArrayList<String>();
        }
        try {
            DebugMessageHandler.sendMessage(targetSession, requestDoc);
            // The loop runs for at most MAX_WAIT_FOR_RESPONSE, six seconds, from the time the
            // message is sent.
            long abortTime = System.currentTimeMillis() + DebugConstants.MAX_WAIT_FOR_RESPONSE;
            try {
                /* return control back to the client so they do not blow a time-out waiting for us */
                long waitInteral = DebugConstants.WAKE_ON_WAIT;
                if (isSessionRequest) {
                    waitInteral = DebugConstants.WAKE_ON_WAIT_SESSIONS;
                }
                while (System.currentTimeMillis() < abortTime && resultData == null) {
                    // A session request with no processing jobs never waits and goes directly to
                    // building the summary.
                    if (!listInJobs.isEmpty() || !isSessionRequest) {
                        synchronized (syncObject) {
                            resultData = DebugMessageHandler.getDebugMessage(session);
                            /*
                             * The reply may already have arrived before we start waiting.
                             */
                            ackReceived = isAcknowledgement();
                            if (resultData == null) {
                                /*
                                 * If the message is not here. Wait for waitInteral milliseconds for it to "arrive".
                                 * The thread will be notified when the interpreter is ready. If the wait times out
                                 * then endpoint thread still moves busily on.
                                 */
                                syncObject.wait(waitInteral);
                                resultData = DebugMessageHandler.getDebugMessage(session);
                                ackReceived = isAcknowledgement();
                            }
                        }
                    }
                    // Without an acknowledgement a non-session request ends after a single wait,
                    // with the job's current status.
                    if (!ackReceived && resultData == null && !isSessionRequest) {
                        /*
                         * No acknowledgement was received; reply with the current status of the job
                         * instead and return control back to the user.
                         */
                        resultData = new Document(DebugConstants.STATUS,
                                DebuggerBatchService.getStatus(nwCtx, targetSession));
                    }
                    if (isSessionRequest) {
                        proccessSessionData(sessionList, listInJobs);
                    }
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so callers can still see it; resultData may be
                // null afterwards.
                Thread.currentThread().interrupt();
            }
        } finally {
            DebugMessageHandler.closeDebugSession(session);
        }
        boolean success = true;
        // Only an ERROR response type makes the request report failure; a missing result still
        // counts as success.
        if (resultData != null
                && StringUtils.equals(resultData.getString(DebugConstants.RESPONSETYPE), DebugConstants.ERROR)) {
            success = false;
        }
        if (resultData != null) {
            // Routing keys are removed before the document reaches the client.
            resultData.remove(DebugConstants.TARGET_DEBUG_SESSION);
            /*
             * MessageTypes & RESPONSETYPE have served their purposes, don't share internal messaging information with
             * the client.
             */
            resultData.remove(DebugConstants.MESSAGE_TYPE);
            resultData.remove(DebugConstants.RESPONSETYPE);
        }
        return success;
    }

    private void proccessSessionData(List<Document> sessionList, List<String> listInJobs) {
        if (resultData != null) {
            if (resultData.containsKey(DebugConstants.ACTIVE_SESSIONS)) {
                sessionList.addAll(resultData.getDocumentList(DebugConstants.ACTIVE_SESSIONS));
            }
            // The summary replaces the reply, while sessionList accumulates sessions across loop
            // passes.
            resultData = new Document();
            resultData.put(DebugConstants.ACTIVE_SESSIONS, sessionList);
            resultData.put(DebugConstants.WAIT_JOBS, waitStateSessions);
            resultData.put(DebugConstants.ACTIVE_JOBS, sessionList.size());
            // Jobs that have not yet answered are counted as unknown; for example 3 processing
            // jobs and 1 reported session give 2.
            resultData.put(DebugConstants.UNKNOWN_JOBS, listInJobs.size() - sessionList.size());
            for (String entry : listInJobs) {
                boolean found = false;
                for (Document entry2 : sessionList) {
                    if (StringUtils.equals(entry2.getString(DebugConstants.DEBUG_SESSION), entry)) {
                        found = true;
                    }
                }
                // Any processing job absent from the reported sessions discards the summary, so
                // the loop waits again.
                if (!found) {
                    /* Disregard this status on the basis that it is not trustworthy. */
                    resultData = null;
                    return;
                }
            }
        } else {
            noResponseCount++;
            // With no reply, a summary is produced on the second empty pass, or sooner when
            // sessions are known or there are no jobs.
            if (noResponseCount > 1 || !sessionList.isEmpty() || listInJobs.isEmpty()) {
                /* Report what is known so far. */
                resultData = new Document();
                resultData.put(DebugConstants.ACTIVE_SESSIONS, sessionList);
                resultData.put(DebugConstants.WAIT_JOBS, waitStateSessions);
                resultData.put(DebugConstants.ACTIVE_JOBS, sessionList.size());
                resultData.put(DebugConstants.UNKNOWN_JOBS, listInJobs.size() - sessionList.size());
            }
        }
    }

    private boolean isAcknowledgement() {
        if (ackReceived) {
            return true;
        }
        /* A RUNNING response only acknowledges receipt; it carries no result. */
        if (resultData != null && StringUtils.equals(resultData.getString(DebugConstants.RESPONSETYPE),
                DebugStatus.RUNNING.getValue())) {
            // The RUNNING reply is cleared so the loop keeps waiting for the real result.
            resultData = null;
            return true;
        }
        return false;
    }

    /**
     * Returns the result of the DebugEndpointHandler#processRequest method.
     * 
     * @return The Document that contains the results or null if they's none.
     */
    public Document getResults() {
        return resultData;
    }
}
