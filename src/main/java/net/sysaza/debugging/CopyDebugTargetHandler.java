package net.sysaza.debugging;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.copyservice.CopyService;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Debug target handler for tasks in the debugger that call copy.
 */
@SuppressWarnings("dereference.of.nullable")
public class CopyDebugTargetHandler extends DebugTargetHandler {

	// Names for Document keys sent to debugger.
	private static final String COPY_TABLE = "TableSchema";
	/**
	 * These keys must match the ones written by submitDebugBatchRequest, since execute reads the
	 * job document through the same constants.
	 */
	private static final String COPY_NWID = "nwId";
	private static final String COPY_APP = "copyApp";
	private static final String CONTEXT_NATEID = "nwNateId";
	private static final String CONTEXT_LIFECYCLE = "Lifecycle";
	private static final String CONTEXT_APP = "ctxApp";

	/**
	 * These fields are filled by execute and read by getResults, so getResults only reports
	 * meaningful data after execute has run.
	 */
	private String table = null;
	private String nwId = null;
	private String copyApplication = null;
	private String nateId = null;
	private List<InterfaceHints> uiHints = null;
	private List<FormattedErrorMessage> messages = null;
	private NateRecord newRecord = null;
	/**
	 * When set, this exception's messages take the place of the context messages in the result.
	 */
	private NwException copyEx = null;
	private Document resultDoc = null;

	/**
	 * Constructs a new CopyDebugtargetHandler with a debug session.
	 *
	 * @param sessionId the debug session in which this object is called.
	 */
	CopyDebugTargetHandler(final String sessionId) {
		super(sessionId);
	}

	/**
	 * Constructs a new CopyDebugTargetHandler without a session id.
	 * This method is used to create the "key instance" in the class ensure map,
	 * and therefore constructs only minimal information to be thrown away.
	 */
	public CopyDebugTargetHandler() {
		// Default constructor to call with no session id. Cannot execute.
	}

	@Override
	public CopyDebugTargetHandler getInstance(final String sessionID) {
		// The key instance built by the no-argument constructor only serves as a factory; each
		// session gets its own handler.
		return new CopyDebugTargetHandler(sessionID);
	}

	@Override
	public String getNotificationMessage(final Locale locale) {
		return DebugMessageCode.COPY_NOTIFICATION_MESSAGE.getMessage(locale, nwId, table, copyApplication);
	}

	@Override
	public String getSummary(final Document jobDetails, final Locale locale) {
		return DebugMessageCode.COPY_SUMMARY.getMessage(locale);
	}

	@Override
	public Document getResults(final Locale locale) {

		// This method may be invoked multiple times if there are errors during the
		// commit, etc.
		// The results should not change from call to call.
		if (resultDoc == null) {

			// The document is built once and cached, so later calls return the same object even if
			// the locale differs.
			resultDoc = new Document();

			resultDoc.put(CONTEXT_NATEID, nateId);

			resultDoc.put("UserInterfaceHints", InterfaceHints.getDocumentList(uiHints));

			// See if there were errors trying to commit changes at end of execute.
			if (copyEx != null) {
				// A failed copy or commit reports only the exception's messages and drops those
				// captured from the context.
				resultDoc.put("ErrorMessages",
						copyEx.getMessageList(locale)
						.stream()
						.map(FormattedErrorMessage::toEndpointContractDocument)
						.collect(Collectors.toUnmodifiableList()));
			} else {
				// Duplicate context messages are removed with distinct(), which relies on
				// FormattedErrorMessage equality.
				resultDoc.put("ErrorMessages",
						messages.stream()
						.distinct()
						.map(FormattedErrorMessage::toEndpointContractDocument)
						.collect(Collectors.toUnmodifiableList()));
			}

			// Data is added only when the fetch after commit returned a row; on failure or an
			// empty fetch the key is absent.
			if (newRecord != null) {
				Document newRecordDoc = new Document()
						.append("appData", newRecord.getDataDocument())
						.append("nateDisposition", newRecord.getDisposition().toString())
						.append("version", newRecord.getBaseVersion());
				Document dataBlock = new Document()
						.append("nwTable", table)
						.append("records", Collections.singletonList(newRecordDoc));
				resultDoc.put("Data", dataBlock);
			}
		}

		return resultDoc;
	}

	@Override
	public boolean execute(final NwContext ctx, final Document jobDetails) throws NwException {

		// Get details about the copy we should perform.
		table = jobDetails.getString(COPY_TABLE);
		// Any key missing from the job document yields null here rather than an exception.
		nwId = jobDetails.getString(COPY_NWID);
		copyApplication = jobDetails.getString(COPY_APP);

		nateId = jobDetails.getString(CONTEXT_NATEID);

		// Save existing hints and messages to be stored in result doc
		uiHints = ctx.getUiHintsDoc();
		// Hints and messages are captured before the copy runs, so they reflect the context state
		// at job start.
		messages = ctx.getErrorDoc();

		String lifecycle = jobDetails.getString(CONTEXT_LIFECYCLE);
		String contextApplication = jobDetails.getString(CONTEXT_APP);

		// Hold the original NateId, Lifecycle, and application that we started with.
		String originalNateId = ctx.getNateId();

		// This is the data we're looking to mod.
		ctx.setNateId(nateId);

		// Save the current lifecycle for restoration after debugging.
		String originalLifecycle = ctx.getLifecycle();

		// Load the desired lifecycle.
		ctx.setLifecycle(lifecycle);

		// Save the current application for restoration after debugging.
		String originalApp = ctx.getApplication();

		// Load the application desired and attach to it.
		ctx.setApplication(contextApplication);
		// The application is read back from the context so the attached handler uses whatever
		// setApplication stored.
		attachDebugHandlerToContext(ctx, "Copy", ctx.getApplication(), getDebugSessionId());

		boolean result = false;
		try {

			try {
				// Perform the copy.
				CopyService copy = CopyService.getService();
				Set<String> detailTableInfo = copy.validateCopyRequest(ctx, table, copyApplication, null);
				String newNwId = copy.executeCopy(ctx, table, copyApplication, nwId, detailTableInfo, false, null);
				// Commit happens before the fetch so the identity fetch sees the newly copied
				// record.
				ctx.commit();

				// If commit() or executeCopy() updated this newNateId to the actual committed
				// NateId, update this ctx so
				// we capture the save committed Nate id below.
				nateId = ctx.getNateId();

				// Copy successful, so fetch and save the new record.
				FetchOperation fetchOp = NateService.getService().createIdentityFetchOperation(ctx, table, newNwId,
						null);
				// The result set is closed by try-with-resources; only the first row is kept.
				try (ResultSet results = fetchOp.execute()) {
					if (results.hasNext()) {
						newRecord = results.next();
					}
				}
				// Reached only when validation, copy, commit and fetch all complete without an
				// NwException.
				result = true;
			} catch (NwException ex) {
				// Only NwException is caught; any other exception skips the result notification
				// and propagates after the finally block.
				copyEx = ex;
			}
		} finally {
			// Whether the execute succeeded or failed, the debug data needs to be cleared
			// so we can dump
			// the final data changes in the Nate Id below. THEN we restore the info that
			// the caller had to
			// continue on.
			removeDebugHandlerFromContext(ctx);
			// The handler is removed first, then the caller's NateId, lifecycle and application
			// are restored, whether or not the copy succeeded.
			ctx.setNateId(originalNateId);
			ctx.setLifecycle(originalLifecycle);
			ctx.setApplication(originalApp);
		}

		// Notify the debugger of the final results.
		sendResultNotification(ctx, new Document("DebugResult", getResults(ctx.getLocale())));

		// The result notification is sent before returning, even when the copy failed and the
		// result is false.
		return result;
	}

	/**
	 * Submit this debug handler to the batch service to be called later.
	 *
	 * @param nwCtx       the current NwContext of the requester.
	 * @param table       the table schema to copy the record for.
	 * @param nwId        the nwId to find
	 * @param application the application id to use to invoke the copy.
	 * @return the batch session id for sending and receiving notifications.
	 * @throws NwException if the batch job cannot be queued.
	 */
	public static String submitDebugBatchRequest(final NwContext nwCtx, final String table, final String nwId, final String application)
			throws NwException {

		// Build the Document used by the DebugBatchJob to create this DebugTargetHandler object.
		Document debugDoc = new Document()
				// The type of object to create
				.append("targetType", CopyDebugTargetHandler.class.getName())
				// Properties unique to the Copy implementation of DebugTaskHandler
				.append(COPY_TABLE, table)
				.append(COPY_NWID, nwId)
				.append(COPY_APP, application)
				// Parameters about the NateId and Lifecycle to Open in the debug batch job
				.append(CONTEXT_NATEID, nwCtx.getNateId())
				.append(CONTEXT_LIFECYCLE, nwCtx.getLifecycle())
				// The application that contains the debugger being used.
				.append(CONTEXT_APP, nwCtx.getApplication());

		// Submit the request for the batch job, it will be started shortly and the new sessionId returned.
		String copySessionId = DebuggerBatchService.getService(nwCtx).queueDebuggerBatchJob(nwCtx, debugDoc);

		// Log the request and return.
		NwServerLogger.debug(() -> String.format("Copy debug request submitted, table=%s, nwId=%s, application=%s", table, nwId, application));
		// The returned id is the batch session the caller uses to exchange debugger notifications.
		return copySessionId;
	}
}
