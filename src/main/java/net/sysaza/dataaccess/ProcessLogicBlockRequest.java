/*
 * Turns a logic-block request, either a raw JSON body or a create/update/delete action on a
 * record, into an input record and service options, runs the named block once, and builds a JSON
 * response from the result. The static entry points only fill a LogicBlockInputDefault.Builder and
 * a LogicBlockServiceOptions.Builder; the constructor builds the input and calls executeRequest at
 * once, so every returned instance has already run. executeRequest stores the block's output and
 * copies its error messages and UI hints into the NwContext. getData later builds the response
 * from the driver document plus whatever messages the context holds at that moment.
 */
package net.sysaza.dataaccess;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.logicblocks.lbcaller.LogicBlockDidntRunOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ProcessLogicBlockRequest {

	/**
	 * INSERT carries the mode string "CREATE", not "INSERT"; the other two actions use their own
	 * names.
	 */
	public static enum LogicBlockAction {
		UPDATE("UPDATE"), INSERT("CREATE"), DELETE("DELETE");

		private final String lbMode;

		private LogicBlockAction(String str) {
			this.lbMode = str;
		}

		public String getLbMode() {
			return lbMode;
		}
	}

	/**
	 * Cached JSON response: an empty string means it has not been built yet, and getData builds it
	 * on first use.
	 */
	private String data = "";
	private final String tableName;
	private boolean hasExecuted = false;
	private final LogicBlockInput lbInput;
	private final LogicBlockServiceOptions.Builder lbsOptionsBuilder;
	/**
	 * Placeholder output that stays in place when a caught NwException interrupts execute, so
	 * getSuccess reports the placeholder's result instead of reading null.
	 */
	private LogicBlockOutput lbOutput = new LogicBlockDidntRunOutput();
	private static final String NW_DRIVER_DOC = "nwDriverDoc";
	private static final String NW_NATE_ID = "nwNateId";
	//Header Param names
	private static final String NW_HEADER_DOC = "nwHeaderDoc";
	private static final String NW_HEADER = "nwHeader";
	private static final String NW_LB_MODE = "LogicBlockMode";
	private static final String NW_ERROR_MESSAGE =
			"Exception in Logic block call: ";

	/**
	 * Parses the body into the two builders and runs the block; parse errors are thrown before
	 * anything executes.
	 */
	public static ProcessLogicBlockRequest callLogicBlockDirect(
			NwContext nwCtx, String logicBlockName, String tableSchema,
			String requestBody) throws NwException {
		ParsedLogicBlockInputs parsedInputs =
				parseLbRequestBody(nwCtx, tableSchema, requestBody,
						logicBlockName);
		return callLogicBlock(nwCtx, tableSchema,
				parsedInputs.getLbInputBuilder(),
				parsedInputs.getLbsOptionsBuilder());
	}//callLogicBlockDirect

	public static ProcessLogicBlockRequest callLogicBlockDirect(
			@NonNull NwContext nwCtx, @NonNull String logicBlockName,
			@NonNull String tableSchema, String requestBody,
			@NonNull Supplier<Boolean> shouldTerminate) throws NwException {
		// The callback is stored on the context under "LogicBlockTerminateCallback" before the run
		// and stays set afterward; a null callback fails here with a NullPointerException carrying
		// this message.
		nwCtx.setProperty("LogicBlockTerminateCallback",
				Objects.requireNonNull(shouldTerminate,
						"shouldTerminate callback must be specified"));
		return callLogicBlockDirect(nwCtx, logicBlockName, tableSchema,
				requestBody);
	}

	/**
	 * An empty or null body becomes an empty Document, and unparsable JSON becomes
	 * INVALID_DOCUMENT with the parse error as cause. The mode comes from LogicBlockMode, else
	 * nwAction, else "none". For example, {"nwAction":"UPDATE"} gives "UPDATE", and if both keys
	 * are present LogicBlockMode wins.
	 */
	public static ParsedLogicBlockInputs parseLbRequestBody(NwContext nwCtx,
															String tableSchema, String requestBody,
															String logicBlockName) throws NwException {
		Document requestDoc;
		try {
			requestDoc = StringUtils.isEmpty(requestBody) ? new Document() :
					Document.parse(requestBody);
		} catch (Exception ex) {
			throw new ProcessLogicBlockRequestException(ex, true,
					ProcessLogicBlockRequestException.ErrorCode.INVALID_DOCUMENT);
		}
		String lbMode;
		if (requestDoc.getString(ProcessLogicBlockRequest.NW_LB_MODE) == null)
			if (requestDoc.getString("nwAction") != null) {
				lbMode = requestDoc.getString("nwAction");
			} else
				lbMode = "none";
		else
			lbMode = requestDoc.getString(ProcessLogicBlockRequest.NW_LB_MODE);

		BdmProcessor bdm =
				BdmProcessor.createBdmProcessor(nwCtx, tableSchema);
		boolean isHD = bdm.getHeaderDetail();

		Document driverDoc;
		// Header-detail tables need the record wrapped in nwHeaderDoc, with nwHeader accepted as a
		// fallback; if neither is present the request fails with INVALID_PAYLOAD.
		if (isHD) {
			//1. HD table
			driverDoc =
					requestDoc.getDocument(ProcessLogicBlockRequest.NW_HEADER_DOC);
			if (driverDoc == null)
				driverDoc =
						requestDoc.getDocument(ProcessLogicBlockRequest.NW_HEADER);
			if (driverDoc == null)
				throw new ProcessLogicBlockRequestException(ProcessLogicBlockRequestException.ErrorCode.INVALID_PAYLOAD);
		} else {
			//NON HD
			//1. nwDriverDoc
			driverDoc =
					requestDoc.getDocument(ProcessLogicBlockRequest.NW_DRIVER_DOC);
			// When a non-header-detail body has no nwDriverDoc, the whole body becomes the record,
			// unless nwNateId equals "_NONE" ignoring case. requestDoc is then emptied, so
			// nwBaseVersion, nwFilter, nwSort and nwDetailId below all read null, and the mode is
			// forced to "none". For example, {"name":"x","nwAction":"UPDATE"} runs with that whole
			// document as the record and mode "none". With "_NONE" the record stays null.
			if (driverDoc == null){
				if(!StringUtils.equalsIgnoreCase((requestDoc.getString(NW_NATE_ID)), "_NONE"))
				{
					//Sent without wrapper nwDriverDoc
					driverDoc = requestDoc;
					requestDoc = new Document();
					lbMode = "none";
				}
			}
		}

		String baseVersion = null;
		try {
			// An absent nwBaseVersion leaves the version null; a value that fails decoding is
			// logged and turned into COULD_NOT_DECODE_BASE_VERSION.
			if (requestDoc.getString("nwBaseVersion") != null)
				baseVersion =
						NwUtilities.decodeVersion(requestDoc.getString("nwBaseVersion"));
		} catch (Exception ex) {
			NwServerLogger.info(
					() -> "Logic block decoding error (Make sure " +
							"nwBaseVersion is encoded when being sent to logic block): "
							+ ex.getMessage(), ex);
			throw new ProcessLogicBlockRequestException(ex, true,
					ProcessLogicBlockRequestException.ErrorCode.COULD_NOT_DECODE_BASE_VERSION);
		}

		// The builders are returned unbuilt so callers can change them before callLogicBlock
		// builds and runs them.
		LogicBlockInputDefault.Builder lbInputBuilder =
				new LogicBlockInputDefault.Builder()
						.setInputRecordSchemaName(tableSchema)
						.setInputRecordVersion(baseVersion)
						.setInputRecordData(driverDoc)
						.setReceivedFilter(requestDoc.getDocument("nwFilter"))
						.setReceivedSort(requestDoc.getString("nwSort"));

		LogicBlockServiceOptions.Builder lbsOptionsBuilder =
				new LogicBlockServiceOptions.Builder()
						.setLogicBlockName(logicBlockName).setIsHD(isHD)
						.setLbMode(lbMode)
						.setCurrentRow(requestDoc.getString("nwDetailId"));

		return new ParsedLogicBlockInputs(lbInputBuilder, lbsOptionsBuilder);
	}//parseLbRequestBody

	/**
	 * Wraps docIn in a NateRecord for the table and id, and takes the block name from the BDM
	 * entry matching the action. The base version comes from the record, not from a request body.
	 */
	public static ProcessLogicBlockRequest callLogicAction(NwContext nwCtx,
														   String object, BdmProcessor bdm, Document docIn,
														   LogicBlockAction action, String idParam) throws NwException {
		NateRecord nateRecord =
				new NateRecord.Builder().table(object).dataDocument(docIn).nwId(idParam)
						.build();

		String lbMode = action.getLbMode();
		String logicBlockName = getLogicBlockName(action, bdm);

		LogicBlockInputDefault.Builder lbInputBuilder =
				new LogicBlockInputDefault.Builder()
						.setInputRecordData(nateRecord.getDataDocument())
						.setInputRecordVersion(nateRecord.getBaseVersion())
						.setInputRecordSchemaName(nateRecord.getTable());

		LogicBlockServiceOptions.Builder lbsOptionsBuilder =
				new LogicBlockServiceOptions.Builder().setLbMode(lbMode)
						.setLogicBlockName(logicBlockName).setIsHD(bdm.getHeaderDetail());

		return callLogicBlock(nwCtx, nateRecord.getTable(), lbInputBuilder,
				lbsOptionsBuilder);
	}//callLogicAction

	public static String getLogicBlockName(LogicBlockAction action,
										   BdmProcessor bdm) {
		String insertBlock;
		switch (action) {
			case INSERT:
				insertBlock = bdm.getInsertBlock();
				break;
			case UPDATE:
				insertBlock = bdm.getUpdateBlock();
				break;
			case DELETE:
				insertBlock = bdm.getDeleteBlock();
				break;
			default:
				// This branch is reached only if the enum holds a constant other than these three
				// at run time.
				throw new IncompatibleClassChangeError();
		}
		return insertBlock;
	}

	public static ProcessLogicBlockRequest callLogicBlock(NwContext nwCtx,
														  String object, LogicBlockInputDefault.Builder lbInputBuilder,
														  LogicBlockServiceOptions.Builder lbsOptionsBuilder) throws NwException {
		return new ProcessLogicBlockRequest(nwCtx, object, lbInputBuilder,
				lbsOptionsBuilder);
	}

	public boolean getSuccess() {
		return lbOutput.isSuccess();
	}

	/**
	 * The schema name is filled in only when the builder has none, so a name set during parsing
	 * wins. Constructing runs the block and changes nwCtx.
	 */
	public ProcessLogicBlockRequest(NwContext nwCtx, String tableSchemaName,
									LogicBlockInputDefault.Builder lbInputBuilder,
									LogicBlockServiceOptions.Builder lbsOptionsBuilder) throws NwException {
		if (StringUtils.isEmpty(lbInputBuilder.getInputRecordSchemaName()))
			lbInputBuilder.setInputRecordSchemaName(tableSchemaName);
		this.lbInput = lbInputBuilder.build();
		this.lbsOptionsBuilder = lbsOptionsBuilder;
		this.tableName = tableSchemaName;
		this.executeRequest(nwCtx);
	}

	public void executeRequest(NwContext nwCtx) throws NwException {
		LogicBlockServiceOptions lbsOptions =
				this.lbsOptionsBuilder.setThrowErrorsAsException(true).build();
		String logicBlockName = lbsOptions.getLbName();
		Locale locale = nwCtx.getLocale();

		try {
			// The context's object is switched to the block name for the call and is not restored
			// afterward.
			nwCtx.setObject(logicBlockName);
			this.lbOutput =
					LogicBlockService.getService().execute(nwCtx, lbInput, lbsOptions);
			// Set only once the block has answered: if execute throws, getDriverDocument reads the
			// input instead of the placeholder output.
			hasExecuted = true;
			nwCtx.getErrorDoc().addAll(lbOutput.getErrorMessages());
			nwCtx.getUiHintsDoc().addAll(lbOutput.getUiHints());
		} catch (NwException ex) {
			NwServerLogger.info(() -> NW_ERROR_MESSAGE + ex.getJsonMessages(locale), ex);
			//Carry forward the error info
			nwCtx.getErrorDoc().addAll(ex.getMessageList(locale));
			//Clear error info from the carried forward exception
			ex.clearMessageList();
			NwServerLogger.info(
					() -> "Logic block call error: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)
							, ex);
		} catch (NwRuntimeException ex) {
			// Runtime exceptions are converted and rethrown. Any other exception is rethrown with
			// LOGIC_BLOCK_CALL_FAILED and the block name.
			throw NwException.checkException(ex);
		} catch (Exception ex) {
			NwServerLogger.info(() -> NW_ERROR_MESSAGE + ex.getMessage(), ex);
			throw NwException.checkException(ex,
					ProcessLogicBlockRequestException.ErrorCode.LOGIC_BLOCK_CALL_FAILED,
					logicBlockName);
		}
	}//executeRequest

	/**
	 * Builds {Data, ErrorMessages, UserInterfaceHints, DebugTransactionId}, with error messages
	 * taken from the context's de-duplicated list. It overwrites any cached response, so a later
	 * getData returns this one.
	 */
	public void setReturnData(NwContext nwCtx, Document dataDoc) {
		Document returnDoc =
				new Document("Data", dataDoc).append("ErrorMessages",
								nwCtx.getDedupErrorDoc().stream().map(FormattedErrorMessage::toEndpointContractDocument)
										.toList())
						.append("UserInterfaceHints",
								InterfaceHints.getDocumentList(nwCtx.getUiHintsDoc()));
		returnDoc.put("DebugTransactionId", nwCtx.getDebug());
		data = returnDoc.toJson();
	}

	private void setReturnData(NwContext nwCtx, String tableSchemaName) throws NwException {
		Document returnDataDoc = buildReturnDataDocument(nwCtx, tableSchemaName);

		setReturnData(nwCtx, returnDataDoc);
	}//setReturnData

	/**
	 * Detail lookups are loaded only when the context names an application; otherwise the driver
	 * document is returned as is.
	 */
	public Document buildReturnDataDocument(NwContext nwCtx, String tableSchemaName) throws NwException {
		Document returnDoc = getDriverDocument();

		if (!StringUtils.isEmpty(nwCtx.getApplication())) {
			ApplicationProcessor myApp =
					ApplicationProcessor.createApp(nwCtx, nwCtx.getApplication(), tableSchemaName);
			myApp.loadLookups(nwCtx, returnDoc, ClientTableLookupTypes.Detail);
		}

		return returnDoc;
	}//buildReturnDataDocument

	public Document getDriverDocument() {
		return hasExecuted ? lbOutput.getOutputRecordData() :
				lbInput.getInputRecordData();
	}

	/**
	 * The response is built once, and later calls return the cached string even if the context has
	 * gained messages since.
	 */
	public String getData(NwContext ctx) throws NwException {
		if (StringUtils.isEmpty(data))
			setReturnData(ctx, this.tableName);
		return data;
	}//getData

	/**
	 * Holds the two parsed builders; its private constructor means only parseLbRequestBody creates
	 * it.
	 */
	public static class ParsedLogicBlockInputs {
		private final LogicBlockInputDefault.Builder lbInput;
		private final LogicBlockServiceOptions.Builder lbsOptionsBuilder;

		private ParsedLogicBlockInputs(LogicBlockInputDefault.Builder lbInput,
									   LogicBlockServiceOptions.Builder lbsOptionsBuilder) {
			this.lbInput = lbInput;
			this.lbsOptionsBuilder = lbsOptionsBuilder;
		}//ParsedLogicBlockInputs

		public LogicBlockInputDefault.Builder getLbInputBuilder() {
			return lbInput;
		}//getLbInputBuilder

		public LogicBlockServiceOptions.Builder getLbsOptionsBuilder() {
			return lbsOptionsBuilder;
		}//getLbsOptionsBuilder
	}//ParsedLogicBlockInputs
}
