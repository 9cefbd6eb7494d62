package net.sysaza.dataaccess.logicblocks;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.workflow.transitions.WorkflowLogicBlockTransition;
import net.sysaza.debugging.DebugInstructionsHandler;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import net.sysaza.utilities.stream.NwStream;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("unused")
@LogicBlocks()
public class LogicBlockRunTimeHelpers {

	/**
	 * Returns the entry mode of the named document source, using the NATE record mapped to that name.
	 * @param docSourceName The name of a DSN in the NW document
	 * @param dsn The document
	 * @param dsnToNateRecord NATE records keyed by document source name
	 * @return The entry mode
	 */
	@LogicBlocks()
	public static String getEntryModeForConditionals(String docSourceName, Document dsn, Map<String, NateRecord> dsnToNateRecord) throws NwSysLBRunTimeException {
		return LogicBlockRunTimeHelpers.getEntryModeForConditionalsWithNateRecord(docSourceName, dsn, dsnToNateRecord.get(docSourceName));
	}

	@LogicBlocks()
	public static String stringSplit(String inputString, String toBeSplitOn, double indexToReturn1) throws NwSysLBRunTimeException {
		// The index arrives as a double from the block and is truncated, so 2.9 selects the second
		// token. Positions are 1-based; 0 and negatives are rejected before any null check.
		int indexToReturn = (int) indexToReturn1;
		if (indexToReturn <= 0) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SPLIT_INVALID_INDEX);
		}
		if (null == inputString || inputString.isEmpty()) {
			return inputString;
		}
		if (toBeSplitOn == null || toBeSplitOn.isEmpty()) {
			return inputString;
		}
		// The separator is quoted so that characters such as "." or "|" are matched literally
		// rather than as a regex.
		String[] tokens = inputString.split(java.util.regex.Pattern.quote((toBeSplitOn)));
		// String.split drops trailing empty tokens, so input made only of separators yields no
		// tokens and is returned unchanged; "a,b," split on "," has two tokens, not three.
		if (tokens.length == 0) {
			return inputString;
		}
		// An index beyond the token count is an error, not an empty result.
		if (tokens.length < indexToReturn) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SPLIT_INDEX_MISSING);
		}
		return tokens[indexToReturn - 1];
	}

	@LogicBlocks
	public static String stringSlice(String inputString, double startIndex1, double lengthOfString1) throws NwSysLBRunTimeException {
		if (null == inputString || inputString.isEmpty()) {
			return inputString;
		}
		int startIndex = (int) startIndex1;
		int lengthOfString = (int) lengthOfString1;
		if (startIndex > 0) {
			if (lengthOfString < 0) {
				inputString = StringUtils.reverse(inputString);
				// With a negative length the string is reversed, so position startIndex from the
				// left becomes index length - startIndex in the reversed text; the slice then runs
				// leftward from the start character. Example: "abcdef", start 4, length -2 gives
				// reversed "fedcba", index 2, "dc", reversed back to "cd".
				startIndex = inputString.length() - startIndex;
				lengthOfString = -1 * lengthOfString;
				inputString = StringUtils.substring(inputString, startIndex, startIndex + lengthOfString);
				return StringUtils.reverse(inputString);
			} else {
				// Positions are 1-based, so start 2 with length 3 on "abcdef" gives "bcd".
				// StringUtils.substring clamps an end past the string, so an overlong length
				// returns the rest rather than failing.
				startIndex = startIndex - 1;
				return StringUtils.substring(inputString, startIndex, startIndex + lengthOfString);
			}
		} else if (startIndex == -1) {
			if (lengthOfString > 0) {
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SLICE_INVALID_INDEX_AND_LENGTH);
			} else {
				// A start of -1 means the last character; the index is set to the length so that
				// after reversal it becomes 0. Example: "abcdef", length -3 gives "def". A
				// positive length here is rejected because nothing lies right of the last
				// character.
				startIndex = inputString.length();
				inputString = StringUtils.reverse(inputString);
				startIndex = inputString.length() - startIndex;
				lengthOfString = -1 * lengthOfString;
				inputString = StringUtils.substring(inputString, startIndex, startIndex + lengthOfString);
				return StringUtils.reverse(inputString);
			}
		} else {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SLICE_INVALID_INDEX);
		}
	}

	@LogicBlocks()
	public static int stringFind(String inputString, String findString) {
		if (null == inputString || inputString.isEmpty()) {
			return -1;
		}
		if (findString == null || findString.isEmpty()) {
			return -1;
		}
		// The 0-based position is shifted to 1-based below; -1 is kept as the not-found marker,
		// and null or empty input of either argument also gives -1.
		int length = inputString.indexOf(findString);
		if (length == -1) {
			return length;
		}
		// To convert to spreadsheet convention starting from 1
		return length + 1;
	}

	@LogicBlocks()
	public static String stringReplace(String inputString, String toBeReplaced, String replaceWith) {
		if (null == inputString || inputString.isEmpty()) {
			return inputString;
		}
		// An empty target is refused because String.replace would insert the replacement between
		// every character.
		if (toBeReplaced == null || toBeReplaced.isEmpty()) {
			return inputString;
		}
		if (replaceWith == null) {
			return inputString;
		}
		return inputString.replace(toBeReplaced, replaceWith);
	}

	@LogicBlocks()
	public static int stringLength(String inputString) {
		if (null == inputString || inputString.isEmpty()) {
			return 0;
		}
		return inputString.length();
	}

	@LogicBlocks()
	public static String stringUpperCase(String inputString) {
		if (null == inputString || inputString.isEmpty()) {
			return inputString;
		}
		return inputString.toUpperCase();
	}

	@LogicBlocks()
	public static String stringLowerCase(String inputString) {
		if (null == inputString || inputString.isEmpty()) {
			return inputString;
		}
		return inputString.toLowerCase();
	}

	@LogicBlocks()
	public static String stringTrim(String inputString, String sideToTrim, String stringToTrim) throws NwSysLBRunTimeException {
		if (StringUtils.isEmpty(inputString)) {
			return inputString;
		}
		if (StringUtils.isEmpty(stringToTrim)) {
			return inputString;
		}

		// The side name is matched case-insensitively; a null or unknown side is reported as
		// missing trim input. Each side removes at most one occurrence, so trimming "x" from "xxa"
		// at the start gives "xa".
		if (sideToTrim != null) {
			switch (sideToTrim.toLowerCase()) {
				case "start":
					return StringUtils.removeStart(inputString, stringToTrim);
				case "end":
					return StringUtils.removeEnd(inputString, stringToTrim);
				case "both":
					return StringUtils.removeEnd(StringUtils.removeStart(inputString, stringToTrim), stringToTrim);
				default:
					throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_TRIM_INPUT);
			}
		} else {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_TRIM_INPUT);
		}
	}

	/**
	 * Converts the map behind a Document into a ConcurrentHashMap, rejecting null keys and null values.
	 */
	@LogicBlocks
	public static @NonNull ConcurrentMap<String, Object> convertDocumentToMap(@Nullable Document doc) throws NwSysLBRunTimeException {
		// The result is a ConcurrentHashMap, which cannot hold null keys or values, so both are
		// turned into logic block errors below instead of a NullPointerException from put.
		ConcurrentMap<String, Object> myMap = new ConcurrentHashMap();
		if (doc == null) {
			return myMap;
		}
		LinkedHashMap<String, Object> tempMap = doc.getDocumentAsMap();
		Objects.requireNonNull(tempMap, "Null map created when converting a non null document to a map.");
		for (var entry : tempMap.entrySet()) {
			if (entry.getKey() == null) {
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INSERT_TO_NULL_FIELD);
			}
			if (entry.getValue() == null) {
				//A field with a null value is rejected.
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_INSERT_TO_CONTEXT_TABLE, entry.getKey());
			}
			myMap.put(entry.getKey(), entry.getValue());
		}
		return myMap;
	}

	/**
	 * sometimes when an value is sent of type variable, the stored value you get is raw (which is a string)
	 * this method will check if it is of type string and then try to convert it to the right type
	 * eg. number or true/false
	 */
	@LogicBlocks
	public static @Nullable Object convertRawValueToActualValue(@Nullable Object rawValue, @NonNull String dataType) throws NwException {
		errorIfStringIsEmpty("dataType", dataType);

		if (rawValue instanceof Component) {
			rawValue = ((Component<?>) rawValue).getValue();
		}
		// The text "not used" in any case is passed through as is, as are non-string values and
		// data types other than number and truefalse. Numbers that do not parse become 0.0, and
		// any text other than "true" becomes false.
		if (rawValue instanceof String && !"not used".equalsIgnoreCase((String) rawValue)) {
			switch (dataType.toLowerCase()) {
				case "number":
					return LogicBlockDataUtils.getSafeNumber(rawValue, 0.0);
				case "truefalse":
					return Boolean.parseBoolean(rawValue.toString());
			}
		}
		return rawValue;
	}

	static void errorIfValueIsNull(@NonNull String valueName, @Nullable Object value) {
		Objects.requireNonNull(value, "Internal Logic Block Server Error. " + valueName + " is missing.");
	}

	public static void errorIfStringIsEmpty(@NonNull String fieldName, String value) throws NwSysLBRunTimeException {
		if (StringUtils.isEmpty(value)) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_FIELD, fieldName);
		}
	}

	@LogicBlocks
	public static List<Object> computeMultiSelectRHS(Object value1) throws NwSysLBRunTimeException {
		// A component is unwrapped first so that a component holding null is reported as a null
		// right-hand side.
		if (value1 instanceof Component) {
			value1 = ((Component<?>) value1).getValue();
		}
		if (value1 == null) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EXPRESSION_RHS_NULL);
		}

		List<Object> tmpMS = new ArrayList<>();
		try {
			// A single string becomes a one-element list; any other value is returned as the list
			// itself, not copied, so changes to the result reach the caller's list.
			if (value1 instanceof String) {
				tmpMS.add(value1);
			} else {
				tmpMS = (List<Object>) value1;
			}
			return tmpMS;
		} catch (Exception ex) {
			throw new NwSysLBRunTimeException(ex, true, NwSysLBRunTimeException.ErrorCode.COMPUTE_MULTI_SELECT_RHS_ERROR);
		}
	}

	@LogicBlocks
	public static void debugHandler(NwContext nwCtx, String lbName, Object actionNumber) throws NwException {
		DebugInstructionsHandler debugHandler = nwCtx.getProperty(DebugInstructionsHandler.class, "debugHandler");
		// Without a debug handler in the context this does nothing, so the name check only applies
		// in debug mode.
		if (debugHandler != null) {
			if (StringUtils.isEmpty(lbName)) {
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOGIC_BLOCK_NAME_MISSING);
			}

			// Ensure we can safely cast to a String when it is provided
			String safeActionNumber = (actionNumber instanceof String ? (String) actionNumber : null);
			// The lifecycle comes from the first entry of the call stack, so the stack must not be
			// empty while debugging.
			debugHandler.waitForInstructions(nwCtx, nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst().getLbBase().getLifecycle(), safeActionNumber);
		}
	}

	/**
	 * Returns true if the debug handler property is set in the NwContext.
	 */
	public static boolean isDebugMode(@NonNull NwContext nwCtx) {
		LogicBlockRunTimeHelpers.errorIfValueIsNull("nwCtx", nwCtx);
		boolean isDebugMode = false;
		if (nwCtx.getProperty(DebugInstructionsHandler.class, "debugHandler") != null) {
			isDebugMode = true;
		}
		return isDebugMode;
	}

	/**
	 * Returns the documents of the document sources known to the provider, or an empty list without a provider.
	 */
	@LogicBlocks()
	public static List<Document> getDocSourceNames(LogicBlockDSNProvider dsnProvider) throws NwException {
		// The DOLLARS source is left out of the result.
		return (dsnProvider != null) ? NwStream.of(dsnProvider.getDSNs())
				.filter(dsn -> !DOLLARS.equals(dsn))
				.map(dsn -> dsnProvider.getDSN(dsn).getJsonValue())
				.collect(Collectors.toList()) : Collections.emptyList();
	}

	@LogicBlocks()
	public static List<Document> getAllVariables(Map<String, Variable> allVariables) throws NwException {
		// The VARIABLE_ID_THIS entry is left out; a null map gives an empty list.
		return allVariables == null ? Collections.emptyList() :
				NwStream.of(allVariables.entrySet())
						.filter(entry -> !VARIABLE_ID_THIS.equals(entry.getKey()))
						.map(entry -> entry.getValue().getJsonValue())
						.collect(Collectors.toList());
	}

	/**
	 * @return The data document of the named DSN
	 */
	@LogicBlocks()
	public static @Nullable Document getDocSourceData(@Nullable LogicBlockDSNProvider dsnProvider, @Nullable String docSourceName) throws NwSysLBRunTimeException {
		if (dsnProvider == null) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_PROVIDER, docSourceName);
		}
		return dsnProvider.getDSN(docSourceName).getDataDocument();
	}

	public static @Nullable Document getAllDocSourceData(@NonNull NwContext nwCtx, @Nullable LogicBlockDSNProvider dsnProvider, @Nullable String docSourceName) throws NwSysLBRunTimeException {
		// Narrowed sources are returned as stored, because adding every dictionary field as null
		// would widen them.
		if (dsnProvider == null || dsnProvider.getDSN(docSourceName).areFieldsNarrowed()) {
			return getDocSourceData(dsnProvider, docSourceName);
		}
		Document dsnDoc = getDocSourceData(dsnProvider, docSourceName);
		//Make sure there is a key for every dictionary field by populating the missing keys as null.
		Document fullDoc = dsnDoc == null ? new Document() : new Document(dsnDoc);
		populateAbsentKeys(nwCtx, dsnProvider.getDSN(docSourceName).getTableSchema(), fullDoc);
		return fullDoc;
	}

	public static void populateAbsentKeys(@NonNull NwContext nwCtx, @NonNull String table, @NonNull Document dsnDoc) {
		Set<String> keys = new HashSet<>();
		try {
			BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
			keys.addAll(bdm.getDictItems().keySet());
		} catch (NwException e) {
			//Errors creating the bdm are ignored; absent fields are then not populated with nulls.
		}
		// putIfAbsent keeps existing values, including ones already set to null, and adds only
		// missing keys.
		for (var key : keys) {
			dsnDoc.putIfAbsent(key, null);
		}
	}


	@LogicBlocks
	public static void updateWorkflowStateTransition(@NonNull NwContext nwContext, @NonNull LogicBlockDSN dsn) throws NwException {
		Objects.requireNonNull(nwContext, "Internal Logic Block Server Error. NwContext is null.");
		Objects.requireNonNull(dsn, "Internal Logic Block Server Error. dsn is null.");
		String tableName = dsn.getTableSchema();
		String nwId = dsn.getString("nwId");
		WorkflowLogicBlockTransition.queueLogicBlockTransition(nwContext, tableName, nwId);
	}

	/**
	 * Build Assertion Document.
	 *
	 * @param inputData                     - input of build assertion document (contains json values of logic instance)
	 * @param outputData                    - output of build assertion document (contains json values of logic instance and sometimes value)
	 * @param index                         - index of conditional expression
	 * @param conditionalOperator           - conditional operator
	 * @param conditionalExpressionValue    - boolean value of the conditional expression
	 * @throws NwSysLBRunTimeException
	 */
	@LogicBlocks
	public static Document buildAssertionDocument(@NonNull Document inputData,
		                                      @NonNull Document outputData,
		                                      @NonNull String index,
		                                      @NonNull String conditionalOperator,
		                                      boolean conditionalExpressionValue) throws NwSysLBRunTimeException {
		Objects.requireNonNull(inputData, "Input data must not be null building assertion document");
		Objects.requireNonNull(outputData, "Output data must not be null building assertion document");
		LogicBlockRunTimeHelpers.errorIfStringIsEmpty("index", index);
		LogicBlockRunTimeHelpers.errorIfStringIsEmpty("conditionalOperator", conditionalOperator);

		// Both documents are changed in place by parseLogicInstance; the results are the same
		// objects as the inputs.
		Document parsedInputData = parseLogicInstance(inputData);
		Document parsedOutputData = parseLogicInstance(outputData);

		Document finalDocument = new Document();
		finalDocument.put("index", index);
		finalDocument.put("conditionalOperator", conditionalOperator);
		finalDocument.put("inputData", parsedInputData);
		finalDocument.put("outputData", parsedOutputData);
		finalDocument.put("conditionalExpressionValue", conditionalExpressionValue);

		return finalDocument;
	}

	private static Document parseLogicInstance(@NonNull Document data) throws NwSysLBRunTimeException {
		Objects.requireNonNull(data, "Data must not be null when parsing logic instance.");
		String valueType = data.getString("valueType");
		// A missing or empty valueType leaves the document untouched; an unknown one is an error.
		// Field values keep docSourceName, and constants also lose their value.
		if (StringUtils.isNotEmpty(valueType)) {
			switch (valueType.toLowerCase()) {
				case "field":
					//Do nothing
					break;
				case "variable":
					//delete key "docSourceName"
					data.remove("docSourceName");
					break;
				case "constant":
					//delete keys "docSourceName" and "value"
					data.remove("docSourceName");
					data.remove("value");
					break;
				case "system":
					//delete key "docSourceName"
					data.remove("docSourceName");
					break;
				case "table":
					//delete key "docSourceName"
					data.remove("docSourceName");
					break;
				default:
					throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_VALUE_TYPE, valueType);
			}
		}
		return data;
	}

	/**
	 * convert the passed in datetime Object into a date in the tenant's time zone.
	 *
	 * @param nwCtx   - NwContext
	 * @param dateTime - Object with proper datetime string
	 * @return - ISO simple date string
	 */
	@Deprecated(forRemoval = true)
	@LogicBlocks()
	public static String convertDateTimeToDate(@NonNull NwContext nwCtx, @Nullable Object dateTime) throws NwSysLBRunTimeException {
		if (dateTime == null) {
			return null;
		} else if (dateTime instanceof String) {
			String timeZone = getTenantTimeZone(nwCtx);
			ZonedDateTime shiftedDateTime = NwDateUtils.stringToZonedDateTime((String) dateTime, timeZone);
			return NwDateUtils.toISOSimpleDate(shiftedDateTime);
		}

		throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_FORMAT,dateTime.toString());
	}

	/**
	 * convert the passed in datetime Object into a date in the given time zone.
	 *
	 * @param nestedInput   - Timezone
	 * @param dateTime - Datetime
	 * @return - ISO simple date string
	 */
	@LogicBlocks()
	public static String convertDateTimeToDate(@NonNull Component nestedInput, @Nullable Object dateTime) throws NwSysLBRunTimeException {
		if (dateTime == null) {
			return null;
		}

		String timeZone = nestedInput.getTextValue();
		// The zone must be a region or offset ID known to java.time, and is checked before the
		// date type so that a bad zone is reported even for an invalid date.
		if (timeZone == null || !ZoneId.getAvailableZoneIds().contains(timeZone)){
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_ZONE, timeZone);
		}

		if (dateTime instanceof String) {
			ZonedDateTime shiftedDateTime = NwDateUtils.stringToZonedDateTime((String) dateTime, timeZone);
			return NwDateUtils.toISOSimpleDate(shiftedDateTime);
		}

		throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_FORMAT,dateTime.toString());
	}

	/**
	 * convert the passed in date Object, taken in the tenant's time zone, into a UTC date time.
	 *
	 * @param nwCtx - NwContext
	 * @param date  - Object with proper date string
	 * @return - ISO date time string
	 */
	@LogicBlocks()
	public static String convertDateToDateTime(@NonNull NwContext nwCtx, @Nullable Object date) throws NwSysLBRunTimeException {
		if (date == null) {
			return null;
		} else if (date instanceof String) {
			// The date is read as a local date and time, placed in the tenant's zone and shifted
			// to UTC. Example: 2020-01-01T00:00 in a zone at UTC-5 becomes 2020-01-01T05:00 UTC.
			LocalDateTime localDateTime = NwDateUtils.toLocalDateTime(date);

			//Override the time to be specified in the Context when storing the datetime
			ZoneId timeZone = getZoneIdOfTimeZone(nwCtx);
			ZonedDateTime zoneDateTime = ZonedDateTime.of(localDateTime, timeZone);

			//Store all dates as UTC time
			ZonedDateTime utcZonedDateTime = zoneDateTime.withZoneSameInstant(ZoneId.of("UTC"));

			return NwDateUtils.toISODateTime(utcZonedDateTime);
		}

		throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_FORMAT, date.toString());
	}

	public static @NonNull String getTenantTimeZone(@NonNull NwContext nwContext) {
		Objects.requireNonNull(nwContext, "Internal Logic Block Server Error. NwContext is null.");
		// Missing tenant data and a missing or empty default zone are reported as separate errors.
		if (nwContext.getTenantData() != null) {
			String defaultTimeZone = nwContext.getTenantData().getDefaultTimeZone();
			if (StringUtils.isNotEmpty(defaultTimeZone)) {
				return defaultTimeZone;
			}
			throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.CONTEXT_MISSING_TIMEZONE);
		}
		throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.CONTEXT_MISSING_TENANT_DATA);
	}

	private static @NonNull ZoneId getZoneIdOfTimeZone(@NonNull NwContext nwContext) throws NwSysLBRunTimeException {
		String timeZone = getTenantTimeZone(nwContext);
		return ZoneId.of(timeZone);
	}
	/**
	 * Method to change the datetime to user desired timezone
	 *
	 * @param inputDateTime  - ZonedDateTime in string format
	 * @param desiredTimeZone - Timezone in which datetime has to be displayed
	 * @return - ISO date time string
	 */
	@LogicBlocks
	public static @NonNull String convertToTimeZone(String inputDateTime, String desiredTimeZone) {
		ZonedDateTime zonedDateTime = NwDateUtils.stringToZonedDateTime(inputDateTime, desiredTimeZone);
		return NwDateUtils.toISODateTime(zonedDateTime);
	}

	private static String validateCalendarComponent(Component calendarComponent) throws NwException {
		if (calendarComponent instanceof Text) {
			return ((Text) calendarComponent).getValue();
		}
		throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_DATA_TYPE, calendarComponent.getClass().toString());
	}
}
