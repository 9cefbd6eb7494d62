/*
 * Pauses a thread that is running logic blocks at chosen steps, takes debugger instructions for
 * one debug session, and answers them with status documents. The constructor loads persisted
 * breakpoints and registers the session, the current thread and syncObject with
 * DebugMessageHandler. The executing thread then calls waitForInstructions before each step. That
 * call records the current block, action and depth, decides through desiredState and breakPoints
 * whether to stop, and then loops on syncObject. In the loop it reads messages, and handleRequest
 * applies flow-control or cancel requests until one releases execution. closeSession marks the run
 * complete and answers any requests still queued.
 */
package net.sysaza.debugging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.logicblocks.lbcaller.LogicBlockGeneration;
import net.sysaza.logicblocks.lbcaller.LogicBlockGenerationSupplier;
import net.sysaza.logicblocks.lbcaller.RuleProcessorException;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.logicblocks.utilities.LogicBlockUtilities;
import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.notifications.builder.NotificationBuilder;
import net.sysaza.notifications.builder.NotificationStatement;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.utilities.DrillLinkBuilder;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwErrorDetails;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugInstructionsHandler {

    /**
     * Returns the session id assigned by DebugMessageHandler at construction.
     */
    public String getSession() {
        return session;
    }
    /**
     * Key used with DebugMessageHandler to read incoming messages and to close the session; it is
     * also stamped into every response document.
     */
    private final String session;

    /**
     * Stays true until the first step at which execution actually stops, so that handleFirstPause
     * runs at most once per handler.
     */
    private boolean pending = true;
    /**
     * Set only by setComplete; once true, every status reports COMPLETED ahead of any paused or
     * running state.
     */
    private boolean complete = false;
    /**
     * Cleared at the start of each waitForInstructions call and set just before the instruction
     * loop; it drives the progress text and the PAUSED status.
     */
    private boolean paused = false;
    /**
     * Nothing here sets this back to false; once set, each later waitForInstructions call throws
     * SESSION_CANCELLED at entry.
     */
    private boolean cancelled = false;
    /**
     * Construction time in milliseconds; the loop in waitForInstructions measures the two-hour
     * session limit from this point, across all pauses.
     */
    private final long sessionStarted = System.currentTimeMillis();

    /**
     * Monitor handed to DebugMessageHandler together with the thread; the instruction loop waits
     * on it for up to 10 seconds at a time, so a notify on it wakes the loop early.
     */
    private final Object syncObject = new Object();

    /**
     * Gates only the breakPoints list; stepping targets held in desiredState still stop execution
     * when this is false.
     */
    private boolean breakpointsActive = true;

    /**
     * Position of the executing thread, refreshed on every waitForInstructions call; stepping
     * commands must quote it exactly to be accepted.
     */
    private final DebugState currentState = new DebugState();
    /**
     * Stepping target. The initial all-wildcard state (depth -1, no block, no action) matches any
     * position, so the first step reached always pauses. Null after Run means that only
     * breakpoints can stop execution.
     */
    private DebugState desiredState = new DebugState();
    /**
     * Taken from the first request that carries a UserName; later requests do not replace it.
     */
    private String debugUser = null;

    /**
     * Flow-control requests that released execution; they get only a RUNNING acknowledgement at
     * once and a full status at the next pause or at closeSession.
     */
    private final LinkedList<Document> awaitingResponses = new LinkedList<>();
    /**
     * The three per-block maps are keyed by block name, so several frames of the same block share
     * one entry; convertStack reads them for every stack frame.
     */
    private final Map<String, String> lifecycleForBlock = new HashMap<>();
    private final Map<String, String> tenantForBlock = new HashMap<>();
    private final Map<String, String> lastActionForBlock = new HashMap<>();
    
    /**
     * Filled from persisted breakpoints, extended by SetBreakPoint, and shrunk by RemoveBreakPoint
     * or by a hit on a breakpoint that has no action.
     */
    private final List<DebugState> breakPoints = new ArrayList<>();

    /**
     * Serves both as the current position and as a break criterion; for a criterion, null or -1
     * fields are wildcards and the target fields add an optional value condition.
     */
    static class DebugState {
        String logicBlock = null;   // If null, consider any block
        String action = null;   // If null, consider any action
        /**
         * As a criterion, a position matches when its depth is less than or equal to this value.
         */
        int depth = -1; // If negative (-1) is ignored
        String lifecycle = null;
        /**
         * targetVar, targetValue and targetDocSource describe a conditional breakpoint; the
         * condition applies only when both targetVar and targetValue are set.
         */
        String targetVar = null;
        String targetValue = null;
        String targetDocSource = null;
        /**
         * Id returned by PersistedBreakpointHelpers.persistBreakpoint; it is used to delete the
         * stored copy when the breakpoint is removed.
         */
        String persistedBkptNwId = null;

        /**
         * Replaces only the position fields; any condition fields are left as they are.
         */
        void setState(String blockIn, String actionIn, int depthIn, String lifecycleIn) {
            action = actionIn;
            logicBlock = blockIn;
            depth = depthIn;
            lifecycle = lifecycleIn;
        }
    }

    /**
     * Block that was validated last; validation runs again only when the paused block differs from
     * it.
     */
    String previousLB = null;
    /**
     * Warnings waiting to be sent; getBasicStatus moves them into the next status and then empties
     * the list.
     */
    List<Document> debuggerWarnings = new ArrayList<>();
    /**
     * Validation result per block name; an empty document means the block produced no warning.
     */
    Map<String, Document> validatedLBs = new HashMap<>();

    /**
     * Rejects a null context with MISSING_CONTEXT before anything is registered.
     */
    public DebugInstructionsHandler(NwContext nwCtx, String debugSessionDescription, String application, String sessionIn) throws NwException {
        if (nwCtx == null)
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.MISSING_CONTEXT);

        // A blank application name falls back to the user name plus a suffix, so user dev gives
        // dev-DEBUG.
        if (StringUtils.isEmpty(application))
            application = nwCtx.getUser() + "-DEBUG";

        Document details = new Document();

        details.put("UserName", nwCtx.getUser());
        details.put("DebugSessionDescription", debugSessionDescription);
        details.put("Application", application);
        details.put("TimeStarted", System.currentTimeMillis());
        details.put("Zone", nwCtx.getZone());
        details.put("Lifecycle", nwCtx.getLifecycle());
        
        // Persisted breakpoints are loaded before registration, so they already apply at the first
        // step the thread reaches.
        breakPoints.addAll(PersistedBreakpointHelpers.loadPersistedBreakpoints(nwCtx));
                
        // Registers the constructing thread and syncObject, and stores the session id the handler
        // returns.
        session = DebugMessageHandler.registerDebugSession(nwCtx.getUser(), details, Thread.currentThread(), syncObject, sessionIn);
    }

    /**
     * Called by the executing thread before each step; it returns only when execution may
     * continue. A blank lifecycle falls back to the context lifecycle. It throws if the session is
     * cancelled or the two-hour limit is passed.
     */
    public void waitForInstructions(NwContext nwCtx, String lifecycle, String nextStep) throws NwException {
        setPaused(nwCtx, false);
        if (cancelled) {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.SESSION_CANCELLED);
        }

        // The first call-stack entry is taken as the block now running; the stack size serves as
        // its depth.
        String logicBlockName = nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst().getName();

        // Action, tenant and lifecycle are recorded for the block before the break decision, so
        // status stacks show them for frames that never paused.
        lastActionForBlock.put(logicBlockName, nextStep);
        // The tenant comes from the block's tenant stripe when a block instance exists, and from
        // the context tenant otherwise.
        if (nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst().getLbBase() != null)
            tenantForBlock.put(logicBlockName, nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst().getLbBase().getTenantStripe());
        else
            tenantForBlock.put(logicBlockName, nwCtx.getTenant());
        if (!StringUtils.isEmpty(lifecycle))
            lifecycleForBlock.put(logicBlockName, lifecycle);
        else
            lifecycleForBlock.put(logicBlockName, nwCtx.getLifecycle());

        // Checked again because setPaused may have cancelled the session when the progress update
        // failed.
        if (cancelled)
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.SESSION_CANCELLED);

        if (StringUtils.isEmpty(logicBlockName) || StringUtils.isEmpty(nextStep)) //  There isn't yet a valid or currently running Logic Block
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.INVALID_CURRENT_STATE_BLOCK_OR_ACTION);

        // The depth is the stack size, so a block called directly from the outermost block runs at
        // depth 2.
        updateCurrentState(nwCtx, logicBlockName, nextStep, nwCtx.getLBContext().getLogicBlockCallStack().getStack().size(), lifecycle);

        Document resultData;
        // Only one pending message is read here. With interruptOnly set, any stepping command
        // fails in currentIsCorrect with INTERRUPT_REQUIRED, so only Interrupt, breakpoint edits
        // and cancel take effect before a stop.
        synchronized (syncObject) {
            resultData = DebugMessageHandler.getDebugMessage(session); // There is an initial message if the user immediately interrupted execution.            
        }
        if (resultData != null) {
            // The release flag returned here is not used; the break decision below is made afresh.
            processMessage(nwCtx, resultData, true); // flush out any stale incoming requests as the stack has now been updated
        }

        // Uses desiredState first and the breakpoint list second; a one-shot breakpoint may be
        // removed during this check.
        if (!shouldBreakWrapper(nwCtx)) {
            // Not going to stop here.
            return;
        }

        // Done the first time we actually hit a break point
        if (pending) {
            handleFirstPause(nwCtx);
            pending = false;
        }

        // Generation checks run before the pause is announced, so their warnings go into the first
        // status sent.
        validateLBGenerationWrapper(nwCtx);

        // paused must be true before notifyConsumers so that the queued requesters receive a
        // PAUSED status.
        setPaused(nwCtx, true);
        notifyConsumers(nwCtx);

        // Primary loop which handles incoming instructions.
        long abortTime = System.currentTimeMillis() + 600000L;

        boolean release = false;

        while ((System.currentTimeMillis() < abortTime) && !release && !cancelled) {
            // 7200000 ms is two hours measured from construction, including every earlier pause.
            if ((System.currentTimeMillis() - sessionStarted) > 7200000L) {   //  Stop a debug session if it exceeds two hours in open time
                setCanceled(nwCtx);
                throw new NwDebuggerException(NwDebuggerException.ErrorCode.MAX_TIME_EXCEEDED);
            }
            try {
                // Checking and waiting under the same lock means that a notify sent while holding
                // syncObject after the first check is not lost; the message is read again after
                // the wait.
                synchronized (syncObject) {
                    resultData = DebugMessageHandler.getDebugMessage(session);
                    if (resultData == null) {
                        syncObject.wait(10000L);
                        resultData = DebugMessageHandler.getDebugMessage(session);
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers can see it; while the flag stays set, the
                // next wait throws again at once.
                Thread.currentThread().interrupt();
            }

            if (resultData != null) {
                release = processMessage(nwCtx, resultData, false);

                if (!release) {
                    // For example, inspecting variables every five minutes keeps the pause alive
                    // until the two-hour limit is reached.
                    abortTime = System.currentTimeMillis() + 600000L;            //     every command that is processed without releasing resets the timer and gives it another 10 minutes of life
                }
            }

            // Cancellation can also come from outside, either from the batch service or from the
            // logic-block context.
            if (checkForCanceled(nwCtx))
                setCanceled(nwCtx);
        }

        // No message on the final poll, as after the ten-minute timeout, closes the session as
        // cancelled.
        if (resultData == null) {
            setCanceled(nwCtx);
        }

        // A CancelSession request releases execution and also sets cancelled, so it ends here with
        // SESSION_CANCELLED rather than continuing the run.
        if (release) {
            if (cancelled)
                throw new NwDebuggerException(NwDebuggerException.ErrorCode.SESSION_CANCELLED);
        } else {
            breakpointsActive = false; //     Disable this debug session in the future, if a user is no longer monitoring or pinging, and would either respond after the break or in the background before.
        }
    }

    /**
     * Any exception from handleRequest becomes an Error response to the requester and an info log
     * entry, and the method returns false, so a failed request never releases execution.
     */
    private boolean processMessage(NwContext nwCtx, Document resultData, boolean interruptOnly) throws NwException {
        boolean release = false;
        try {
            release = handleRequest(nwCtx, resultData, interruptOnly);
        }
        catch (Exception ex){
            // Error texts are translated into the context locale for the response.
            Locale ctxLocale = nwCtx.getLocale();            
            NwException exNew = NwException.checkException(ex);
            
            Document errorDoc = getBasicStatus(nwCtx).append("ResponseType", "Error")
                    .append("ErrorMessages", exNew.getMessageList(ctxLocale).stream()
                            .map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toUnmodifiableList()))
                    .append("MessageType", "ResponseType");
            sendResponse(resultData, errorDoc);
            
            NwServerLogger.info(()-> "Error processing debug request: " + ex.getMessage(), ex);
        }
        return release;
    }

    /**
     * A matching desiredState wins. Otherwise, when breakpoints are active, the first matching
     * breakpoint in list order decides. For example, a breakpoint on block A with no action stops
     * at the first step inside A and is then dropped from the in-memory list.
     */
    private boolean shouldBreakWrapper(NwContext nwCtx) {
      
        boolean shouldBreak = shouldBreak(nwCtx, desiredState);
        if (breakpointsActive && !shouldBreak) {
            DebugState breakpointToRemove = null;
        
            for (DebugState entry : breakPoints) {
                shouldBreak = shouldBreak(nwCtx, entry);
                if (shouldBreak) {

                    if (entry.action == null) {
                        // The action is null which means we remove the debug point after stopping.
                        breakpointToRemove = entry;
                    }
                    break;
                }
            }
            if (breakpointToRemove != null)
                breakPoints.remove(breakpointToRemove);
        }
        return shouldBreak;
    }

    /**
     * A null criterion, as after Run, never matches.
     */
    private boolean shouldBreak(NwContext nwCtx, DebugState breakInstructions) {
        if (breakInstructions == null) {
            return false;
        }
        boolean shouldBreak = getInitialShouldBreak(breakInstructions);
        shouldBreak = getConditionalShouldBreak(shouldBreak, breakInstructions, nwCtx);
        return shouldBreak;
    }

    /**
     * Initially check if breakpoint instructions match the current state. If so,
     * then next check if breakpoint targets something specific
     *
     * @param breakInstructions The break instructions to check against
     * @return boolean If the current debugger state meets the break criteria
     */
    private boolean getInitialShouldBreak(DebugState breakInstructions) {

        // Example: at depth 2, StepOver stores depth 2, so later steps at depth 1 or 2 stop and
        // steps at depth 3 pass. StepOut stores 1, and StepInto stores 3, which matches the very
        // next step at any depth up to 3.
        return ((breakInstructions.depth == -1) || (currentState.depth <= breakInstructions.depth))
                && ((breakInstructions.action == null) || StringUtils.equals(currentState.action, breakInstructions.action))
                && ((breakInstructions.logicBlock == null) || StringUtils.equals(currentState.logicBlock, breakInstructions.logicBlock));
    }

    /**
     * Check the variable outlined in the breakpoint instructions and fetch its
     * value. If this value matches the value specified in the breakpoint
     * instructions, then the conditional variable is met.
     *
     * @return Final shouldBreak value false, if conditional variable isn't met
     */
    private static boolean getConditionalShouldBreak(boolean initialShouldBreak, DebugState breakInstructions, NwContext nwCtx) {

        // Without a complete condition the initial result passes through unchanged; with one, the
        // result is false unless the value matches.
        boolean shouldBreak = initialShouldBreak;

        // Even if we are supposed to break, only do so if we have the specified variable is in this frame
        if (shouldBreak
                && !StringUtils.isEmpty(breakInstructions.targetVar)
                && breakInstructions.targetValue != null) {
            shouldBreak = false;

            LogicBlockBase lbBase;

            try {
                // Index 0 is the running block, the same frame used for currentState.
                lbBase = nwCtx.getLBContext().getLogicBlockCallStack().getStack().get(0).getLbBase();

                // A block that is not metadata driven yields an empty document, so the variable
                // search finds nothing.
                Document lbInspect = checkIsMetadataDrivenLB(lbBase) ? ((MetadataDrivenLogicBlock) lbBase).getInspectionData() : new Document();

                if (StringUtils.isEmpty(breakInstructions.targetDocSource)) {

                    // Each variable document is checked for the target key, and values are
                    // compared case-insensitively as strings, so a target of true matches a
                    // Boolean true.
                    List<Document> variables = lbInspect.getDocumentList("Variables");
                    if (variables != null) {

                        for (Document entry : variables) {
                            Object value = entry.get(breakInstructions.targetVar);

                            if (value != null && StringUtils.equalsIgnoreCase(value.toString(), breakInstructions.targetValue)) {
                                shouldBreak = true;
                                break;
                            }
                        }
                    }
                } else {
                    // Targeting a specific DSN and field.
                    Document docValue = checkIsMetadataDrivenLB(lbBase) ? DebuggerLBIntrospectionHelpers.getAllDocSourceValues((MetadataDrivenLogicBlock) lbBase, breakInstructions.targetDocSource, false) : new Document();

                    if (valuesEqual(breakInstructions.targetValue, docValue.get(breakInstructions.targetVar))) {
                        shouldBreak = true;
                    }
                }
            }
            catch (Exception ex){
                NwServerLogger.error("Failed to check conditional breakpoint: " + ex.getMessage(), ex);
                // The variable couldn't be checked, so break rather than silently skipping the breakpoint.
                shouldBreak = true;
            }
        }
        return shouldBreak;
    }

    /**
     * Logs and returns false for any other block type, so callers fall back to empty inspection
     * data.
     */
    private static boolean checkIsMetadataDrivenLB(LogicBlockBase lbBase) {
        if (lbBase instanceof MetadataDrivenLogicBlock) {
            return true;
        } else {
            NwServerLogger.info(() -> "Debugging a logic block that is not metadata driven: " + lbBase.getName());
            return false;
        }
    }
    
    /**
     * A null value never matches; otherwise the value's text is compared ignoring case, so a
     * target of 42 matches an Integer 42.
     */
    private static boolean valuesEqual(String value1, Object value2) {

        if (value2 == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(value2.toString(), value1);
    }

    /**
     * Runs only when the paused block changes, and the result per block is cached. A cached
     * warning is still queued again on each re-entry, so pausing in A, then B, then A reports A's
     * warning twice.
     */
    public void validateLBGenerationWrapper(NwContext nwCtx) {
        String currentLB = currentState.logicBlock;
        if (!StringUtils.equals(previousLB, currentLB)) {
            previousLB = currentLB;

            Document formattedWarningMessage = validatedLBs.computeIfAbsent(currentLB, key -> validateLBGeneration(nwCtx, key));

            if (!formattedWarningMessage.isEmpty()) {
                debuggerWarnings.add(formattedWarningMessage);
            }

        }

    }

    /**
     * Checks in order that the block record can be fetched, that it exists, that its generation
     * record can be fetched, that both dates are present, that the block has not been modified
     * after it was generated, and that both lifecycles match. The first failure returns its
     * warning.
     */
    private static Document validateLBGeneration(NwContext nwCtx, String lbName) {
        LogicBlock lbDoc;
        LogicBlockGeneration lbGenDoc;

        try {
            lbDoc = LogicBlockGetUtilities.getLogicBlockFromName(nwCtx, lbName, nwCtx.getLifecycle());
        } catch (NwCacheRuntimeException ex) {
            NwServerLogger.error(() -> "Error while fetching logic block " + lbName + " : "
                    + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));

            return createDebuggerWarning(nwCtx, NwDebuggerException.ErrorCode.ERROR_FETCHING_LB_RECORD,
                    lbName, ex.getTranslatedMessage(nwCtx.getLocale()));
        }

        if (lbDoc == null) {
            NwServerLogger.error(() -> "Could not find a logic block record for logic block " + lbName);

            return createDebuggerWarning(nwCtx, NwDebuggerException.ErrorCode.LB_RECORD_NOT_FOUND, lbName);
        }

        try {
            lbGenDoc = LogicBlockGenerationSupplier.getLogicBlockGeneration(nwCtx, lbDoc.getTableSchema(), lbName);
        } catch (RuleProcessorException ex) {
            NwServerLogger.error(() -> "Error while fetching logic block generation record for " + lbName + " : "
                    + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));

            return createDebuggerWarning(nwCtx, NwDebuggerException.ErrorCode.ERROR_FETCHING_LB_GEN,
                    lbName, ex.getTranslatedMessage(nwCtx.getLocale()));
        }

        // Example: a block modified after its last generation date gets OUTDATED_GENERATION,
        // because the running code may predate the edit.
        Date lastModDate = NwDateUtils.toDateTime(lbDoc.getLastModifiedDateRaw());
        Date lastGenDate = NwDateUtils.toDateTime(lbGenDoc.getGenDate());

        if (lastModDate == null || lastGenDate == null) {
            NwServerLogger.error(() -> "Logic block " + lbName + " is missing its gen date or last modified date."
                    + "\nGen date: " + lastGenDate + " Last Modified date: " + lastModDate);

            return createDebuggerWarning(nwCtx, NwDebuggerException.ErrorCode.LB_MISSING_GEN_OR_MOD_DATE, lbName);

        } else if (lastModDate.after(lastGenDate)) {
            return createDebuggerWarning(nwCtx, NwDebuggerException.ErrorCode.OUTDATED_GENERATION, lbName);
        }

        String lbLifecycle = lbDoc.getLifecycle();
        String genLifecycle = lbGenDoc.getLifecycle();

        // Two null lifecycles count as equal here, so they raise no warning.
        if (!StringUtils.equals(lbLifecycle, genLifecycle)) {
            return createDebuggerWarning(nwCtx, NwDebuggerException.ErrorCode.MISMATCHED_GEN_LIFECYCLE, lbName, lbLifecycle, genLifecycle);
        }

        // The empty document marks the block as valid and is cached, so that block name is not
        // fetched again.
        return new Document();
    }

    // Returns true if execution should be released from the current pause.
    boolean handleRequest(NwContext nwCtx, Document request, boolean interruptOnly) throws NwException {
        // Every request must name a user; otherwise MISSING_USER is thrown, which processMessage
        // turns into an error response.
        String debugRequestUser = request.getString("UserName");
        if (StringUtils.isEmpty(debugRequestUser)) {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.MISSING_USER);
        }

        String requestType = request.getString("MessageType");

        if (StringUtils.isEmpty(debugUser)) {
            debugUser = debugRequestUser;
        }
        if (StringUtils.equals(requestType, DebugMessageTypes.FlowControl.name())) {
            // Commands that keep execution paused are answered with a full status at once.
            // Releasing commands are queued so that their full status follows at the next pause.
            boolean release = setFlowControlStep(nwCtx, request, interruptOnly);
            if (!release) {
                sendStatus(nwCtx, request);
            } else {
                awaitingResponses.add(request);

                sendResponse(request, new Document("ResponseType", DebugStatus.RUNNING.getValue())
                        .append("MessageType", "ResponseType").append("Status", DebugStatus.RUNNING.getValue()));
            }
            return release;
        }
        if (StringUtils.equals(requestType, DebugMessageTypes.CancelSession.name())) {
            // The confirmation is sent before the session is closed as cancelled and complete.
            sendResponse(request, new Document("ResponseType", "CancelConfirmed")
                    .append("MessageType", "ResponseType").append("Status", DebugStatus.CANCELED.getValue()));
            setCanceled(nwCtx);
            setComplete(nwCtx);
            Thread.currentThread().interrupt(); // this seems to be the best way to guarantee exit from thread, instead of waiting for another pause
            return true;
        } else {
            // Unknown request type. send back last state
            sendStatus(nwCtx, request);
            return false;
        }
    }

    /**
     * Stepping commands are accepted only while paused and only when CurrentAction, CurrentStack
     * and CurrentLogicBlock equal the current position, so a command based on an older position is
     * rejected. A missing CurrentStack defaults to -1 and never matches.
     */
    void currentIsCorrect(Document request, boolean interruptOnly) throws NwDebuggerException {
        if (interruptOnly) {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.INTERRUPT_REQUIRED);
        }
        if (!isCurrentState(request.getString("CurrentAction"), request.getInteger("CurrentStack", -1),
                request.getString("CurrentLogicBlock"))) {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.REQUEST_DOESNT_MATCH_CURRENT_STATE);
        }
    }

    boolean isCurrentState(String action, int depth, String logicBlock) {

        return StringUtils.equals(currentState.action, action)
                && currentState.depth == depth
                && StringUtils.equals(currentState.logicBlock, logicBlock);
    }

    /**
     * RequestDetails must be the exact name of a FlowControl constant; an unknown or missing value
     * becomes INVALID_FLOW_CONTROL. Returns whether execution should continue.
     */
    private boolean setFlowControlStep(NwContext nwCtx, Document request, boolean interruptOnly) throws NwException {

        FlowControl flowControlInstruction;
        String flowInstruction = request.getString("RequestDetails");

        try {
            flowControlInstruction = FlowControl.valueOf(flowInstruction);
        } catch (RuntimeException ex) {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.INVALID_FLOW_CONTROL, flowInstruction);
        }

        // Releasing is the default; interrupts, breakpoint edits and toggles set it to false and
        // keep the thread paused.
        boolean release = true;
        switch (flowControlInstruction) {
            case StepInto:
                currentIsCorrect(request, interruptOnly);
                desiredState = new DebugState();
                // Example: from depth 2 this stores 3, so the next step stops even when it is
                // inside a block called from here.
                desiredState.depth = nwCtx.getLBContext().getLogicBlockCallStack().getStack().size() + 1;
                desiredState.action = null;
                desiredState.logicBlock = null;
                break;
            case StepOut:
                currentIsCorrect(request, interruptOnly);
                desiredState = new DebugState();
                // Example: from depth 2 this stores 1, skipping the rest of the current block.
                // From depth 1 it stores 0, which no step matches, so only breakpoints stop
                // execution.
                desiredState.depth = nwCtx.getLBContext().getLogicBlockCallStack().getStack().size() - 1;
                desiredState.action = null;
                desiredState.logicBlock = null;
                break;
            case StepOver:
                currentIsCorrect(request, interruptOnly);
                desiredState = new DebugState();
                // Stops at the next step at this depth or shallower, skipping steps inside called
                // blocks.
                desiredState.depth = nwCtx.getLBContext().getLogicBlockCallStack().getStack().size();
                desiredState.action = null;
                desiredState.logicBlock = null;
                break;
            // Stops at the first step, at any depth, whose block and action both equal the
            // targets; both targets are required.
            case StepTo:
                currentIsCorrect(request, interruptOnly);
                desiredState = new DebugState();
                desiredState.depth = -1;
                String newAction = request.getString("TargetAction");
                String newBlock = request.getString("TargetLogicBlock");
                if (StringUtils.isAnyEmpty(newBlock, newAction)) {
                    throw new NwDebuggerException(NwDebuggerException.ErrorCode.INVALID_STEPTO_BLOCK_OR_ACTION);
                }

                desiredState.depth = -1;
                desiredState.action = newAction;
                desiredState.logicBlock = newBlock;
                break;
            case Run:
                currentIsCorrect(request, interruptOnly);
                // Clears the stepping target so that only active breakpoints stop later steps.
                desiredState = null;
                break;
            case Interrupt:
                // Needs no position check, so it also works on the message read before a stop. Its
                // wildcard target makes the next step pause.
                desiredState = new DebugState();
                desiredState.depth = -1;
                desiredState.action = null;
                desiredState.logicBlock = null;
                release = false;
                break;
            case SetBreakPoint:                                                 //    set a breakpoint anywhere
                // A block is required; an empty action makes a one-shot breakpoint that
                // shouldBreakWrapper drops after its first hit.
                DebugState debState = new DebugState();
                debState.depth = -1;
                debState.action = request.getString("TargetAction");
                debState.logicBlock = request.getString("TargetLogicBlock");
                if (StringUtils.isEmpty(debState.logicBlock))
                    throw new NwDebuggerException(NwDebuggerException.ErrorCode.INVALID_BREAKPOINT_BLOCK);
                
                try{
                    debState.targetValue = request.getString("TargetConditionValue");   // A non-string value is rejected as an invalid conditional breakpoint target
                    debState.targetVar = request.getString("TargetConditionVariable");
                    // Missing condition keys read as null, which leaves the breakpoint
                    // unconditional.
                    debState.targetDocSource = request.getString("TargetConditionDocSource");
                }
                catch (Exception ex){
                    throw new NwDebuggerException(NwDebuggerException.ErrorCode.INVALID_BREAKPOINT_TARGET_STRINGS);
                }
                        
                // Only the block and the action are persisted, not the condition. If persisting
                // throws, the breakpoint is not added to the list.
                debState.persistedBkptNwId = PersistedBreakpointHelpers.persistBreakpoint(nwCtx, debState.logicBlock, debState.action);
                
                release = false;

                breakPoints.add(debState);
                break;
            case RemoveBreakPoint:                                              //    remove the breakpoints matching TargetLogicBlock and TargetAction
                String action = request.getString("TargetAction");
                String logic = request.getString("TargetLogicBlock");
                
                if (StringUtils.isEmpty(logic))
                    throw new NwDebuggerException(NwDebuggerException.ErrorCode.INVALID_BREAKPOINT_BLOCK);

                // Matching is exact, including null, so a request without an action removes only
                // the block-level breakpoints of that block.
                removeBreakPoint(nwCtx, action, logic);

                release = false;
                break;
            case EnableBreakPoints:                                             //    enable all breakpoints and set them active even if they were disabled on a future timeout
                breakpointsActive = true;
                release = false;
                break;
            case DisableBreakPoints:                                            //    disable all breakpoints and prevent them from halting execution.
                // Only the list breakpoints are affected; desiredState stepping keeps working.
                breakpointsActive = false;
                release = false;
                break;
            default:
                break;
        }

        return release;
    }

    /**
     * Removes every in-memory match and groups the matches that have a stored copy by their
     * persisted id. The helper is called even when the groups map is empty.
     */
    private void removeBreakPoint(@NonNull NwContext nwCtx, @Nullable String action, @Nullable String block) throws NwException {
        Map<String, List<DebugState>> removedBkpts = new HashMap<>();
            
        breakPoints.removeIf(i -> {
            boolean isMatch = StringUtils.equals(action, i.action) && StringUtils.equals(block, i.logicBlock);
            
            if (isMatch && i.persistedBkptNwId != null){
                if (!removedBkpts.containsKey(i.persistedBkptNwId))
                    removedBkpts.put(i.persistedBkptNwId, new ArrayList<>());
                
                removedBkpts.get(i.persistedBkptNwId).add(i);
            }
            
            return isMatch;
        });
        PersistedBreakpointHelpers.removePersistedBreakpoint(nwCtx, removedBkpts);
    }

    private void sendResponse(Document request, Document response) throws NwException {
        
        // The response is modified to carry this session id; if the requester's session is
        // missing, the response is only logged and dropped, with no exception.
        String debugSession = request.getString("RequestingEndpointHandlerSession");
        response.put("DebugSession", session);

        if (StringUtils.isAnyEmpty(debugSession)) {
            NwServerLogger.error("Invalid request - missing arguments for requesting response to be sent: " + request.toJson());
            return;
        }
        DebugMessageHandler.sendMessage(debugSession, response);
    }

    /**
     * Sends the full status, including inspection data for the request, to the requester.
     */
    private void sendStatus(NwContext nwCtx, Document request) throws NwException {
        Document status = getFullStatus(nwCtx, request);
        sendResponse(request, status);
    }

    /**
     * Adds InspectionData to the basic status only when a request is given.
     */
    private Document getFullStatus(@NonNull NwContext nwCtx, @Nullable Document request) throws NwException {

        Document currentStateResponse = new Document(getBasicStatus(nwCtx));

        if (request != null) {
            currentStateResponse.put("InspectionData", getInspectionData(nwCtx, request));
        }

        return currentStateResponse;
    }

    /**
     * Builds the status document and moves the pending warnings into it, so each warning is sent
     * in exactly one status. COMPLETED takes precedence over PAUSED, and PAUSED over RUNNING.
     */
    private Document getBasicStatus(@NonNull NwContext nwCtx) {
        
        Document currentStateResponse = new Document();
        currentStateResponse.put("DebugSession", session);
        currentStateResponse.put("CurrentLogicBlock", currentState.logicBlock);
        currentStateResponse.put("CurrentAction", currentState.action);
        currentStateResponse.put("CurrentStack", convertStack(nwCtx));
        currentStateResponse.put("MessageType", "ResponseType");
        currentStateResponse.put("Lifecycle", currentState.lifecycle);
        currentStateResponse.put("BreakPoints", convertBreakpoints());
        currentStateResponse.put("BreakPointsEnabled", breakpointsActive);

        List<Document> errorList = new ArrayList<>();
        if (!debuggerWarnings.isEmpty()) {
            errorList.addAll(debuggerWarnings);
            debuggerWarnings.clear();
        }

        currentStateResponse.put("ErrorMessages", errorList);

        if (complete) {
            currentStateResponse.put("Status", DebugStatus.COMPLETED.getValue());
        } else if (paused || shouldBreak(nwCtx, desiredState) || (breakpointsActive && breakPoints.stream().anyMatch(bp -> shouldBreak(nwCtx, bp)))) {
            currentStateResponse.put("Status", DebugStatus.PAUSED.getValue());
        } else {
            // This status indicates that the debugger is actively tracking
            currentStateResponse.put("Status", DebugStatus.RUNNING.getValue());
        }

        return currentStateResponse;
    }

    /**
     * LogicBlockInspectDepth counts frames from the outermost block, where 1 is the outermost and
     * the stack size is the running block. It is turned into a list index, size minus depth; with
     * three frames, depth 3 maps to index 0 and depth 1 maps to index 2.
     */
    private Document getInspectionData(NwContext nwCtx, Document request) throws NwException {
        
        if (!LogicBlockUtilities.isLogicBlockRunning(nwCtx)) {
            // No LB is currently running. This prevents issue if the debugger library is initialized
            // but debugging has not started yet
            return new Document("InspectionData", "Not Available");
        }

        // Defaults to inspecting the running block at the current depth.
        String lbInspect = request.getString("LogicBlockInspect", currentState.logicBlock);

        // Can't inspect stack frames that don't exist yet.
        int lbInspectDepth = request.getInteger("LogicBlockInspectDepth", nwCtx.getLBContext().getLogicBlockCallStack().getStack().size());

        // Returns Not Available when the depth exceeds the stack or the named block is not the
        // block at that frame.
        if (lbInspectDepth > nwCtx.getLBContext().getLogicBlockCallStack().getStack().size()
                // Determine if the specified or assumed lbInspect block matches the lbInspect stack frame
                || !StringUtils.equals(lbInspect,
                        nwCtx.getLBContext().getLogicBlockCallStack().getStack().get(nwCtx.getLBContext().getLogicBlockCallStack().getStack().size() - lbInspectDepth).getName())) {
            return new Document("InspectionData", "Not Available");
        } else {
            // Convert lbInspect depth to java stack depth from vb
            lbInspectDepth = nwCtx.getLBContext().getLogicBlockCallStack().getStack().size() - lbInspectDepth;
        }

        // The depth reported back is the converted list index, not the depth that was requested.
        Document inspectData = new Document("LogicBlockInspect", lbInspect)
                .append("LogicBlockInspectDepth", lbInspectDepth);

        if (nwCtx.getLBContext().getLogicBlockCallStack().getStack().get(lbInspectDepth).getLbBase() != null) {

            LogicBlockBase lbBase = nwCtx.getLBContext().getLogicBlockCallStack().getStack().get(lbInspectDepth).getLbBase();
            if (checkIsMetadataDrivenLB(lbBase))
                inspectData.put("InspectionDetails", ((MetadataDrivenLogicBlock) lbBase).getInspectionData());

            inspectData.put("LogicBlockInspectDepth", lbInspectDepth);
            inspectData.put("LogicBlockInspect", lbInspect);

        } else {
            inspectData.put("InspectionDetails", "Not Available");
        }

        // Document-source inspection is optional; full records are returned only when
        // RetrieveFullDSNRecord is true, and other block types give an empty document.
        String docSource = request.getString("DocSourceNameInspect");
        boolean retrieveFullDSNRecord = request.getBoolean("RetrieveFullDSNRecord", false);

        if (!StringUtils.isEmpty(docSource)) {
            Document docValue = new Document();
            inspectData.put("DocSourceNameInspect", docSource);

            LogicBlockBase lbBase = nwCtx.getLBContext().getLogicBlockCallStack().getStack().get(lbInspectDepth).getLbBase();
            if (checkIsMetadataDrivenLB(lbBase))
                docValue = DebuggerLBIntrospectionHelpers.getAllDocSourceValues((MetadataDrivenLogicBlock) lbBase, docSource, retrieveFullDSNRecord);

            inspectData.put("DocSourceValue", docValue);
        }

        return inspectData;
    }

    /**
     * Reports only the block and action of each breakpoint; conditions are not included.
     */
    public List<Document> convertBreakpoints() {
        List<Document> breakpointList = new ArrayList<>();
        for (DebugState entry : breakPoints) {
            Document doc = new Document();
            doc.put("TargetLogicBlock", entry.logicBlock);
            doc.put("TargetAction", entry.action);
            breakpointList.add(doc);
        }
        return breakpointList;
    }

    /**
     * Lists frames in call-stack order and adds the last action, lifecycle and tenant recorded for
     * each block name; names that were never recorded give nulls.
     */
    private List<Document> convertStack(NwContext nwCtx) {
        List<Document> stack = new ArrayList<>();
        for (LogicBlockCallStack.StackEntry entry : nwCtx.getLBContext().getLogicBlockCallStack().getStack()) {
            stack.add(new Document("LogicBlock", entry.getName())
                    .append("TimeCalled", entry.getStartTime())
                    .append("CurrentAction", lastActionForBlock.get(entry.getName()))
                    .append("Lifecycle", lifecycleForBlock.get(entry.getName()))
                    .append("TenantStripe", tenantForBlock.get(entry.getName())));
        }
        return stack;
    }

    /**
     * Marks the session complete, then answers the queued requesters with a COMPLETED status.
     */
    public void closeSession(NwContext nwCtx) {
        setComplete(nwCtx);
        notifyConsumers(nwCtx);
    }

    /**
     * Sends each queued request a full status; a failure on one is logged and does not stop the
     * others, and the queue is emptied afterwards.
     */
    private void notifyConsumers(NwContext nwCtx) {
        awaitingResponses.forEach(doc -> {
            try {
                sendStatus(nwCtx, doc);
            } catch (NwException ex) {
                NwServerLogger.info(() -> "Debug error sending status: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            }
        });
        awaitingResponses.clear();
    }

    private void setPaused(NwContext ctx, boolean paused) {
        this.paused = paused;
        updateRunningProgress(ctx);
    }

    /**
     * Both setCanceled and setComplete close the session with a basic status snapshot, which also
     * consumes any pending warnings.
     */
    private void setCanceled(NwContext ctx) {
        this.cancelled = true;
        DebugMessageHandler.closeDebugSession(session, getBasicStatus(ctx));
        updateProgress(ctx, "Cancelled");
    }

    private void setComplete(NwContext ctx) {
        this.complete = true;
        DebugMessageHandler.closeDebugSession(session, getBasicStatus(ctx));
        updateProgress(ctx, "Completed");
    }

    private void updateCurrentState(NwContext ctx, String block, String actionGuid, int depth, String lifecycle) {
        currentState.setState(block, actionGuid, depth, lifecycle);
        updateRunningProgress(ctx);
    }

    /**
     * The progress text reads Running, or Paused with the block name. A false result from the
     * progress update cancels the session.
     */
    private void updateRunningProgress(NwContext ctx) {
        String msg = "Running";
        if (paused) {
            msg = String.format("Paused, Logic Block: %s", currentState.logicBlock);
        }
        boolean result = updateProgress(ctx, msg);
        if (!result) {
            setCanceled(ctx);
        }
    }

    private static boolean updateProgress(NwContext ctx, String text) {
        return DebuggerBatchService.updateProgress(ctx, text);
    }

    /**
     * Cancellation from either the batch service or the logic-block context counts.
     */
    private static boolean checkForCanceled(NwContext ctx) {
        return DebuggerBatchService.checkForCanceled(ctx) || ctx.getLBContext().isCanceled();
    }

    /**
     * Only a user context gets a notification: the same text goes to bell, email and SMS, with a
     * link to the debugger form for the paused block. A failure to send is logged as a warning and
     * does not stop debugging.
     */
    private void handleFirstPause(NwContext ctx) throws NwException {
                
        try{
            if (ctx instanceof NwUserContext) {
                NotificationContent content = new NotificationContent()
                        .setContent(NwDebuggerException.ErrorCode.DEBUG_SESSION_STARTED_DETAIL_MESSAGE.getErrorMessage(ctx.getLocale()));

                NotificationStatement notificationStatement = new NotificationBuilder((NwUserContext) ctx)
                        .setSeverity(NotificationSeverity.INFO)
                        .setSummary(NwDebuggerException.ErrorCode.DEBUG_SESSION_STARTED.getErrorMessage(ctx.getLocale(), currentState.logicBlock))
                        .setContent(Map.of(NotificationTransportType.BELL, content, NotificationTransportType.EMAIL, content, NotificationTransportType.SMS, content))
                        .setLink(new DrillLinkBuilder("LogicBlocks", DrillLinkBuilder.DrillLinkFormType.debugger, ctx.getLifecycle(), ctx.getZone())
                                .setParam("LogicBlock", currentState.logicBlock)
                                .setTenant(ctx.getTenant())
                                .toLink(ctx.getZoneData().getClientURL())
                        )
                        .setRecipient(ctx.getUser())
                        .setChannel("LBDebugger")
                        .build();

                notificationStatement.send();
            }
        }
        catch (NwException e){
            NwServerLogger.warning(() -> String.format("LB Debugger Notification failed to send. If this statement appears in the logs, create a bug for the Engines team and "
                    + "link it to BOT-1154 for context. If this has not been logged by the end of Telesto, this try/catch block can be removed entirely. Exception message: %s", e.getTranslatedMessage(Locale.getDefault())), e);
        }
    }

    /**
     * Builds a localized warning with the current logic-block stack trace and returns it in
     * endpoint-contract form, ready for debuggerWarnings.
     */
    private static Document createDebuggerWarning(NwContext nwCtx, ErrorCodeBase errorCode, String... args) {

        return new TranslatedFormattedErrorMessage(ErrorType.WARNING.toString(), errorCode, errorCode.getErrorMessage(nwCtx.getLocale(), args),
                new NwErrorDetails.Builder()
                        .setLbStackTrace(nwCtx.getLBContext().getLogicBlockCallStack().getStack()).build()).toEndpointContractDocument();
    }

}
