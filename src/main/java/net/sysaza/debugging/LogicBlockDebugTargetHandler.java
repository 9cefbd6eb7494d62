package net.sysaza.debugging;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Debug target handler that runs a logic block request (see LogicBlockDebugJobSubmission) in the
 * debugger. The request body names the logic block under "LogicBlock"; the rest is read as by the
 * logic block endpoint (ProcessLogicBlockRequest).
 */
public class LogicBlockDebugTargetHandler extends DebugTargetHandler {

    private String table;
    private String logicBlock;
    private String nateId;
    private boolean success;
    private String data;
    private NwException failure;
    private Document resultDoc;

    /**
     * This handler is bound to one debug session, and its fields hold that session's single run.
     */
    LogicBlockDebugTargetHandler(final String sessionId) {
        super(sessionId);
    }

    /**
     * The instance the service loader makes, a factory of the handlers bound to a session.
     */
    public LogicBlockDebugTargetHandler() {
    }

    @Override
    public LogicBlockDebugTargetHandler getInstance(final String sessionId) {
        return new LogicBlockDebugTargetHandler(sessionId);
    }

    @Override
    public String getNotificationMessage(final Locale locale) {
        // The logic block and table are null until execute has run.
        return DebugMessageCode.LOGIC_BLOCK_NOTIFICATION_MESSAGE.getMessage(locale, logicBlock, table);
    }

    @Override
    public String getSummary(final Document jobDetails, final Locale locale) {
        return DebugMessageCode.LOGIC_BLOCK_SUMMARY.getMessage(locale);
    }

    /**
     * The response of the logic block endpoint (Data, ErrorMessages, UserInterfaceHints) with the
     * NATE id the request ran in; built once.
     */
    @Override
    public Document getResults(final Locale locale) {
        // The first call fixes the result, so a later call returns the same document.
        if (resultDoc == null) {
            resultDoc = new Document("nwNateId", nateId);
            if (failure != null) {
                resultDoc.append("ErrorMessages", failure.getMessageList(locale).stream()
                        .map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toUnmodifiableList()))
                        .append("UserInterfaceHints", List.of()).append("Data", new Document());
            } else {
                // The endpoint's rendered JSON is merged beside nwNateId.
                resultDoc.putAll(Document.parse(data));
            }
        }
        return resultDoc;
    }

    @Override
    public boolean execute(final NwContext ctx, final Document jobDetails) throws NwException {
        table = jobDetails.getString("Table");
        nateId = jobDetails.getString("nwNateId");
        // The body is copied so that removing the logic block name leaves the job's details as
        // they were.
        final Document requestBody = new Document(jobDetails.get("RequestBody", new Document()));
        // The name is taken out so it is not passed on to the logic block as part of its request.
        logicBlock = (String) requestBody.remove(DebugConstants.DEBUG_LOGICBLOCK);
        final String originalNateId = ctx.getNateId();
        final String originalLifecycle = ctx.getLifecycle();
        final String originalApp = ctx.getApplication();
        // The context runs the request in its NATE id, lifecycle and application. The finally
        // block restores the originals, even when the request throws.
        ctx.setNateId(nateId);
        ctx.setLifecycle(jobDetails.getString("Lifecycle"));
        ctx.setApplication(jobDetails.getString("Application"));
        attachDebugHandlerToContext(ctx, "Logic Block", ctx.getApplication(), getDebugSessionId());
        try {
            final ProcessLogicBlockRequest request = ProcessLogicBlockRequest.callLogicBlockDirect(ctx, logicBlock, table,
                    requestBody.toJson());
            // Rendered while the context still holds the request's messages and application.
            data = request.getData(ctx);
            success = request.getSuccess();
            // Only a successful request is committed.
            if (success) {
                ctx.commit();
            }
        } catch (NwException ex) {
            // A thrown failure is kept for getResults instead of being rethrown. Success is then
            // never set, so execute answers false.
            failure = ex;
        } finally {
            removeDebugHandlerFromContext(ctx);
            ctx.setNateId(originalNateId);
            ctx.setLifecycle(originalLifecycle);
            ctx.setApplication(originalApp);
        }
        // The notification is sent after the context is restored, and it uses the results built
        // once by getResults.
        sendResultNotification(ctx, new Document("DebugResult", getResults(ctx.getLocale())));
        return success;
    }
}
