package net.sysaza.dataaccess.logicblocks.fetch;

import java.util.List;
import java.util.Objects;

import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.MessageSource;
import net.sysaza.utilities.exceptions.NwErrorDetails;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.logicblocks.LogicBlockCallStackEntry;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class LBMessageHelpers {

	/** Field name for data item name coming from logic block functions */
	private static final String LB_DATA_ITEM_NAME = "DataItemName";

	private static final String LB_ERROR_CODE = "ErrorCode";

	/** Field name for the logic block which triggered the error */
	private static final String LB_LOGIC_BLOCK_NAME = "LogicBlock";
	
	private static final String LB_FUNCTION_NUMBER = "FunctionNumber";

	/** Field name for the error description coming from logic block functions */
	private static final String LB_ERROR_DESCRIPTION = "MessageDescription";

	/** Field name for the type of message returned from logic block function */
	public static final String LB_ERROR_STYLE = "MessageType";

	/** Required field name for the error type */
	public static final String LB_ERROR_TYPE = "Severity";

	/** Required field name for Source of the error */
	private static final String LB_SOURCE = "Source";
	
	/** Field name for input values built into a string. */
	private static final String LB_ERROR_PAYLOAD_AS_STRING = "InputValues";
	
	private LBMessageHelpers() {
		super();
	}

	@LogicBlocks
	public static @NonNull Document toDocumentForLogicBlockFetch(
			final @NonNull FormattedErrorMessage formattedErrorMessage)  throws NwSysDataUtilsException {

		final Document errorDoc = new Document();
		// Data item name and error code both carry the error code
		errorDoc.put(LB_DATA_ITEM_NAME, formattedErrorMessage.getErrorCode());
		errorDoc.put(LB_ERROR_CODE, formattedErrorMessage.getErrorCode());
		errorDoc.put(LB_LOGIC_BLOCK_NAME, formattedErrorMessage.getLogicBlockName());
		errorDoc.put(LB_FUNCTION_NUMBER, formattedErrorMessage.getFunctionNumber());
		errorDoc.put(LB_ERROR_DESCRIPTION, formatMessageDescription(formattedErrorMessage.getErrorMessage()));
		// Message style falls back to the alert lookup value when the message carries none, so the
		// field is never null.
		errorDoc.put(LB_ERROR_STYLE, Objects.requireNonNullElse(formattedErrorMessage.getErrorStyle(), LBMessageTypes.ALERT.getListLookupValue()));
		// Severity is taken from the error type of the endpoint contract document
		errorDoc.put(LB_ERROR_TYPE, formattedErrorMessage.toEndpointContractDocument().getString("ErrorType") );
		// A message with no source is reported as a system exception.
		errorDoc.put(LB_SOURCE, formattedErrorMessage.getMessageSource() == null ? MessageSource.SYSTEM_EXCEPTION.toString() : formattedErrorMessage.getMessageSource().toString());
		errorDoc.put(LB_ERROR_PAYLOAD_AS_STRING, convertPayloadToString(formattedErrorMessage.getErrorPayload()));

		// The associated record's fields are merged into the top level of the document, so a
		// record field with the same name as one of the keys above overwrites it.
		if (formattedErrorMessage.getAssociatedRecord() != null) {
			errorDoc.putAll(NwDataUtils.objectToDocument(formattedErrorMessage.getAssociatedRecord()));
			// Runs after the merge so that these record system fields never reach the fetch
			// result.
			stripInvalidGenericObjectFields(errorDoc);
		}
		// Add developer centric fields
		errorDoc.put("ErrorPayload", formattedErrorMessage.getErrorPayload());
		errorDoc.put("ErrorDetails",
				formattedErrorMessage.getErrorDetails() == null ? null : NwDataUtils.objectToDocument(formattedErrorMessage.getErrorDetails()));
		return errorDoc;
	}

	public static @NonNull FormattedErrorMessage fromLogicBlockFetchDocument(final @NonNull Document document) throws NwSysDataUtilsException {

		return new TranslatedFormattedErrorMessage.Builder(document.getString(LB_ERROR_TYPE),
															document.getString(LB_ERROR_CODE, document.getString(LB_DATA_ITEM_NAME)),
															document.getString(LB_ERROR_DESCRIPTION))
				.setErrorDetails(NwDataUtils
						.documentToObject(NwErrorDetails.class, document.getDocument("ErrorDetails")))
				.setErrorStyle(document.getString(LB_ERROR_STYLE))
				.setErrorPayload(document.getDocumentList("ErrorPayload"))
				.setMessageSource(MessageSource.enumValueOf(document.getString(LB_SOURCE)))
				.setAssociatedRecord(NwDataUtils.documentToObject(NwGenericObject.class, document))
				.build();
	}
	
	/**
	 * Null becomes a fixed placeholder text; otherwise only the literal paragraph tags are
	 * removed, and other markup is kept.
	 */
	private static String formatMessageDescription(String msgDescription) { 
		if(msgDescription == null) {
			msgDescription = "No description available";
		}else {
			msgDescription = msgDescription.replace("<p>", "");
			msgDescription = msgDescription.replace("</p>", "");
		}	
		return msgDescription;
	}


	/**
	 * Join the key value pairs to a pipe separated string.
	 * @param payload key value pairs of inputs
	 * @return formatted string of key value pairs separated by pipe
	 */
	private static String convertPayloadToString(final List<Document> payload) {
		// Null and empty payloads both give an empty string, so InputValues is always present.
		if (payload == null || payload.isEmpty())
			return "";
		
		final StringBuilder output = new StringBuilder();
		for (final Document tempDoc : payload) {
			if (output.length() > 0) {
				output.append("|");
			}
			// Each entry becomes "key: value", joined by "|"; two entries give "a: 1|b: 2".
			output.append(tempDoc.getString("key")).append(": ").append(tempDoc.getString("value"));
		}
		return output.toString();
	}

	private static void stripInvalidGenericObjectFields(final Document document) {
		document.remove("nwSubTableRecordId");
		document.remove("nwBaseVersion");
		document.remove("InternalSeq");
		document.remove("AttachmentGroupId");
		document.remove("nwNateDisposition");
	}
	
	@LogicBlocks
	public static void updateSystemFieldsInErrorList(final Iterable<FormattedErrorMessage> lbErrorWarningList, final Document inputDocument, final String tableName) throws NwSysDataUtilsException {
		if (lbErrorWarningList == null)
			return;
		for (final FormattedErrorMessage formattedErrorMessage : lbErrorWarningList) {
			// Associate each message with the input record, or clear it when there is none
			formattedErrorMessage.setAssociatedRecord(inputDocument ==null ? null : NwDataUtils.documentToObject(NwGenericObject.class, inputDocument));
		}
	}
	
	/**
	 * Convert the given exception to a list of FormattedErrorMessage instances
	 * @param nwContext context providing the logic block call stack and locale
	 * @param ex if instance of NwException or NwRuntimeException, its message list is used
	 * @return the messages describing the exception
	 */
	@LogicBlocks
	public static List<FormattedErrorMessage> convertExceptionToLBMessages(final NwContext nwContext, final Exception ex) {
		final List<? extends LogicBlockCallStackEntry> callStack = nwContext.getLBContext().getLogicBlockCallStack().getStack();
		// NwRuntimeException is wrapped through NwException.checkException so both kinds share the
		// same stack-trace and message-list handling.
		if (ex instanceof NwException || ex instanceof NwRuntimeException) {
			
			final NwException e = (ex instanceof NwException ? (NwException)ex : NwException.checkException(ex));
			e.addLBStackTraceToError(callStack);
			return e.getMessageList(nwContext.getLocale());
		}
		else {
			// Other exceptions carry no error code, so the message gets an empty one and ERROR
			// severity, with the call stack in the details.
			final String errorCode = "";
			final String errorDesc = ex.getMessage();
			final FormattedErrorMessage formattedErrorMessage = new TranslatedFormattedErrorMessage.Builder(LBMessageSeverity.ERROR.getListLookupValue(), errorCode, errorDesc)
						.setErrorDetails(new NwErrorDetails.Builder().setLbStackTrace(callStack).build()).setMessageSource(MessageSource.SYSTEM_EXCEPTION).build();
			return List.of(formattedErrorMessage);
		}
	}
}
