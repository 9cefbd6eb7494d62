package net.sysaza.dataaccess.logicblocks;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwSysUtilException;
import net.sysaza.utilities.NwTimeUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@LogicBlocks
public class LogicBlockRunTimeHelpers {

	@LogicBlocks
	public static Object getSafeTimeInMilliSec(NwContext nwCtx, Object value, String valueType)
		throws NwSysLBRunTimeException, NwSysUtilException {

	    // The time zone is looked up before the null check, so a failed lookup throws even when
	    // value is null.
	    String timeZone = getTenantTimeZone(nwCtx);

	    if (value == null) {
	        return null;
	    }

	    if (valueType != null && valueType.equalsIgnoreCase("now")) {
	        value = NwTimeUtils.getServerTime(timeZone);
	    }
		/*
		 * This else if is written so as to accommodate the value "NOW" coming in as a
		 * value instead of a field category.
		 */
	    else if (valueType == null && value.toString().equalsIgnoreCase("now")) {
	        value = NwTimeUtils.getServerTime(timeZone);
	    }

	    long time;

	    if (value instanceof Integer) {
	        time = ((Integer) value).longValue();
	    } else if (value instanceof Double) {
	        // A Double is truncated toward zero, so 1.9E12 becomes 1900000000000 with any fraction
	        // dropped.
	        time = ((Double) value).longValue();
	    } else if (value instanceof Long) {
	        time = ((Long) value).longValue();
	    } else if (value instanceof String) {
	        // Only plain digits are accepted, so negative, signed or decimal strings are rejected
	        // here before parsing.
	        if (!((String) value).matches("[0-9]+")) {
	            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_FORMAT,
	                Objects.toString(value));
	        }
	        time = Long.parseLong((String) value);
	    } else {
	        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_FORMAT,
	            Objects.toString(value));
	    }

	    if (!NwTimeUtils.isValidTime(time)) {
	        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_FORMAT,
	            Objects.toString(value));
	    }

	    return Long.valueOf(time);
	}

    /**
     * Converts a value into an ISO date-time string.
     */
    @LogicBlocks
    public static @Nullable String getDateTimeValue(Object value) {
        if (value == null) return null;

        // Convert using utility
        return NwDateUtils.toISODateTime(value);
    }

    @Deprecated(forRemoval = true)
    public static @Nullable String getPreciseDateTime(@Nullable String inputValue) {
        return inputValue;
    }

    /**
     * Computes a system date/time string based on a relative system value,
     * or the current instant for the literal "now".
     */
    @LogicBlocks
    public static String getSystemDateTimeBasedOnToday(
        @NonNull NwContext nwCtx, @NonNull String systemValue) throws NwSysLBRunTimeException {

        errorIfValueIsNull("nwContext", nwCtx);
        errorIfValueIsNull("systemValue", systemValue);

        // Handle the "now" case explicitly(preserves precision)
        if (StringUtils.equalsIgnoreCase("now", systemValue)) {
            return Instant.now().toString();     // ISO-8601
        }

        // Otherwise, convert the system date to a date-time
        return convertDateToDateTime(
            nwCtx,
            NwDateUtils.toISOSimpleDate(
                getSystemDateBasedOnToday(nwCtx, systemValue)
            )
        );
    }

	@LogicBlocks
	public static @NonNull List<Document> convertMultiSelectToDocuments(Object multiSelectArray)
		throws NwSysLBRunTimeException {

		// If object is a Component, fetch value from it
		if (multiSelectArray instanceof Component) {
			multiSelectArray = ((Component) multiSelectArray).getValue();
		}

		// Run time helpers should never return null.
		List<Document> multiSelectValueList = new ArrayList<>();

		if (multiSelectArray != null) {
			// Only a java.util.ArrayList is split into one Document per item; any other List type
			// is rejected as an invalid multi-select type.
			if (multiSelectArray instanceof java.util.ArrayList) {
				for (Object temp : (List<?>) multiSelectArray) {
					Document doc = new Document();
					doc.put("MultiSelectValue", temp);
					multiSelectValueList.add(doc);
				}
			}
			else if(multiSelectArray instanceof String) {
				Document doc = new Document();
				doc.put("MultiSelectValue", multiSelectArray);
				multiSelectValueList.add(doc);
			}
			else {
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_MULTI_SELECT_TYPE,
					multiSelectArray.getClass().toString());
			}
		}
		return multiSelectValueList;
	}

	@LogicBlocks
	public static @NonNull List<Document> convertSubTableToDocuments(Object subTableArray)
		throws NwSysLBRunTimeException {

		// Run time helpers should never return null.
		List<Document> subTableDocs = new ArrayList<>();

		if(subTableArray != null) {
			if(!(subTableArray instanceof List)) {
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SUBTABLE_TYPE,
					subTableArray.getClass().toString());
			}

			for(Object temp : (List<?>)subTableArray) {
				Document doc = (Document) temp;
				// Rows without nwTempListRowId get a new UUID. The row Documents are changed in
				// place, and an item that is not a Document throws ClassCastException.
				if(doc.getString("nwTempListRowId") == null) {
					doc.put("nwTempListRowId", DataUtils.getUUID());
				}

				subTableDocs.add(doc);
			}
		}
		return subTableDocs;
	}

	@LogicBlocks
	public static void addToSubTable(
		@NonNull LogicBlockDSNProvider dsnProvider,
		@NonNull String parentDocSourceName,
		@NonNull String parentFieldName,
		@NonNull String docSourceName
	) throws NwException {
		errorIfValueIsNull("dsnProvider", dsnProvider);
		errorIfStringIsEmpty("parentDocSourceName", parentDocSourceName);
		errorIfStringIsEmpty("parentFieldName", parentFieldName);
		errorIfStringIsEmpty("docSourceName", docSourceName);

		LogicBlockDSN parentDSN = dsnProvider.getDocumentDSN(parentDocSourceName);
		// The parent is marked dirty before the branch, so it stays dirty even if a later step
		// throws.
		parentDSN.setDirty(true);
		if(parentDSN instanceof LogicBlockDSNTempTable) {
			addToSubTableTempTable(dsnProvider, parentDocSourceName,parentFieldName,docSourceName);
		} else {
			Object subTableObject = parentDSN.get(parentFieldName);
			List<Document> subTableList = NwDocumentUtils.safeTypeList(subTableObject, Document.class);
			Document dsn = dsnProvider.getDocumentDSN(docSourceName).getDataDocument();
			if (dsn == null) {
				dsn = new Document();
			}
			// This record is marked UPDATED, while the temp table path marks it INSERTED; both
			// paths set nwLineDisposition to INSERT.
			dsn.put("nateDisposition", "UPDATED");
			subTableList.add(dsn);
			parentDSN.put(parentFieldName, subTableList);
            // Runs after the record is added to the list and the list is stored, so this relies on
            // the list holding the same Document object, not a copy.
            dsn.put("nwLineDisposition", "INSERT");
		}
	}

    @LogicBlocks
    private static void addToSubTableTempTable(
            @NonNull LogicBlockDSNProvider dsnProvider,
            @NonNull String parentDocSourceName,
            @NonNull String parentFieldName,
            @NonNull String docSourceName
    ) throws NwException {

        LogicBlockDSNTempTable mainDataDoc = dsnProvider.getTempTableDSN(parentDocSourceName);
        List<Document> subTableList = new ArrayList<>();

        // With no data document on the temp table, the existing subtable is not read and a new
        // list with only this record is stored.
        if(mainDataDoc.getDataDocument() != null) {
            Object subTableObject = mainDataDoc.get(parentFieldName);
            subTableList = NwDocumentUtils.safeTypeList(subTableObject, Document.class);
        }

        Document dsn  = dsnProvider.getSubtableDSN(docSourceName).getDataDocument();
        if (dsn == null) {
            dsn = new Document();
        }
        dsn.put("nateDisposition", "INSERTED");
        subTableList.add(dsn);
        // putWithNull is used here so the list is stored on the temp table DSN looked up again by
        // name.
        dsnProvider.getTempTableDSN(parentDocSourceName).putWithNull(parentFieldName, subTableList);
        dsn.put("nwLineDisposition", "INSERT");
    }

	/**
	 * Removes a given DSN object from a subtable in its parent DSN.
	 * @param dsnProvider
	 * @param docSourceName the Doc Source Name of the subtable record
	 * @throws NwException
	 */
	@LogicBlocks
	public static void removeFromSubTable(
		@NonNull LogicBlockDSNProvider dsnProvider,
		@NonNull String docSourceName
	) throws NwException {
		errorIfValueIsNull("dsnProvider", dsnProvider);
		errorIfStringIsEmpty("docSourceName", docSourceName);

		LogicBlockDSNSubtable subTableDSN = dsnProvider.getSubtableDSN(docSourceName);
		String parentDSNName = subTableDSN.getParentDSNName();
		String parentSubtableFieldName = subTableDSN.getParentSubtableFieldName();

		errorIfStringIsEmpty("parentDSNName", parentDSNName);
		errorIfStringIsEmpty("parentSubtableFieldName", parentSubtableFieldName);

		LogicBlockDSN parentDSN = dsnProvider.getDSN(parentDSNName);

		Object subTableList = parentDSN.get(parentSubtableFieldName);

		// A missing subtable field is its own error, kept apart from a field that holds something
		// other than a List.
		if (subTableList == null) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SUBTABLE_FOR_DELETE_RECORD);
		}
		if (!(subTableList instanceof List)) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SUBTABLE_TYPE,
				subTableList.getClass().toString());
		}

		List<Object> safeSubTableList = NwDocumentUtils.safeTypeList(subTableList, Object.class);
		Document dsn = dsnProvider.getSubtableDSN(docSourceName).getDataDocument();

		// remove works by Document equality, so the first row whose content equals this record is
		// removed; a content match with another row is enough.
		boolean successfulDelete = safeSubTableList.remove(dsn);

		if (!successfulDelete) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.RECORD_NOT_FOUND_IN_SUBTABLE,
				dsn.toString(), parentSubtableFieldName, parentDSNName);
		}
		parentDSN.put(parentSubtableFieldName, safeSubTableList);
		// The record is cleared and the current index moved back one before a DELETE placeholder
		// is set, so the DSN no longer points at the removed row.
		dsnProvider.getDocumentDSN(docSourceName).setDataDoc(null);
		dsnProvider.getDocumentDSN(docSourceName).decrementCurrentIndex();

		Document deletedSubtableRecordDoc = new Document("nwLineDisposition", "DELETE");
		dsnProvider.getDocumentDSN(docSourceName).setDataDoc(deletedSubtableRecordDoc);
		parentDSN.setDirty(true);
	}

	@LogicBlocks
    public static void clearSubTable(
        @NonNull LogicBlockDSNProvider dsnProvider,
        @NonNull String parentDocSourceName,
        @NonNull String parentFieldName) throws NwException {
        errorIfValueIsNull("dsnProvider", dsnProvider);
        errorIfValueIsNull("parentDocSourceName", parentDocSourceName);
        errorIfValueIsNull("parentFieldName", parentFieldName);

        /*
         * 	Clear out the existing list values and make it empty without setting to null.
         */
        List<Object> subTableList = new ArrayList<>();
        LogicBlockDSN parentDSN = dsnProvider.getDSN(parentDocSourceName);
        parentDSN.put(parentFieldName, subTableList);
    }

	@LogicBlocks
    public static String convertToTextDate(Object input, String dateFormat) throws NwSysLBRunTimeException {
    	if(input instanceof Component) {
		    input = ((Component)input).getValue();
    	}

		if (input == null) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE);
		}
		String value = String.valueOf(input);
		// "ZZNULL" or an empty format returns the input's String.valueOf text without parsing it
		// as a date.
		if ( !("ZZNULL".equals(dateFormat)) && !(StringUtils.isEmpty(dateFormat)) ) {

	    	// Every D becomes d, so "DDDD" and "dddd" both map to the full day name ("EEEE"), and
	    	// "ddd" to the short day name ("E"); other patterns go to SimpleDateFormat as written.
	    	dateFormat = dateFormat.replaceAll("D", "d");
	    	String appliedFormat = dateFormat;
	    	switch (dateFormat) {
	    		case "dddd":
	    			appliedFormat = "EEEE";
	    			break;
	    		case "ddd":
	    			appliedFormat = "E";
	    	}

    		Date iDate = getDateValue(value);
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(iDate);

	        SimpleDateFormat sdf = new SimpleDateFormat(appliedFormat);

	        String resultText = sdf.format(cal.getTime());
	        return resultText;
	    }

		return value;

	}

	/**
	 *
	 * @param input Numeric/Numeric component
	 * @param displayPrecision number of decimal places to show
	 * @return result of conversion to text
	 */
	@LogicBlocks
	public static String convertToTextNumber(Object input, int displayPrecision) {

	    if (input instanceof Component) {
	        try {
	            input = ((Component) input).getValue();
	        } catch (NwSysLBRunTimeException ex) {
	            throw new NwLBRuntimeException(
	                LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE,
	                ((Component) input).getName());
	        }
	    }

	    if (input == null) {
	        return null;
	    }

	    String value = String.valueOf(input);

	    // -99999 means no display precision was set: the value's own text is returned with no
	    // padding or trimming.
	    if (displayPrecision == -99999) {
	        return value;
	    }

	    int decimalPlace = value.indexOf('.');

	    final int numberOfDecimalPlaces;
	    if (decimalPlace >= 0) {
	        // Counts the characters after the first '.', so "12.500" has 3 decimal places;
	        // trailing zeros count because the text is taken as-is.
	        numberOfDecimalPlaces = value.length() - decimalPlace - 1;
	    } else {
	        numberOfDecimalPlaces = 0;
	    }

	    String resultText;

	    // integer case
	    if (displayPrecision == 0) {
	        if (decimalPlace < 0) {
	            resultText = value;
	        } else {
	            // Precision 0 truncates the text at the point, not rounding: "7.9" becomes "7".
	            resultText = value.substring(0, decimalPlace);
	        }
	        return resultText;
	    }

	    // If decimal places are <= display precision
	    if (numberOfDecimalPlaces <= displayPrecision) {
	        int indexesToPad = (displayPrecision - numberOfDecimalPlaces);
	        resultText = value;

	        // Value has no decimal places
	        if (decimalPlace < 0) {
	            // With no point in the value, the count from above is 0, so all displayPrecision
	            // zeros are padded after a new '.': "5" with precision 2 gives "5.00".
	            indexesToPad = displayPrecision;
	            resultText = resultText.concat(".");
	        }

	        for (int i = 0; i < indexesToPad; i++) {
	            resultText = resultText.concat("0");
	        }
	    } else {
	        // Value has more decimal places than display precision, slice off the extras
	        int values = displayPrecision + decimalPlace + 1;
	        resultText = value.substring(0, values);
	    }

	    return resultText;
	}

	/**
	 * Convert the value to text using format, pad pattern and padding alignment
	 * @param input - could be any data type
	 * @param strFormat - a string representing integer
	 * @param padWith - character to use as filler
	 * @param alignRight - align to the right
	 * @return result of the conversion
	 */
	@LogicBlocks
    public static String convertToText(Object input, String strFormat, String padWith, Boolean alignRight) {

    	if (input instanceof Component) {
    		try {
				input = ((Component) input).getValue();
			} catch (NwSysLBRunTimeException ex) {
				throw new NwLBRuntimeException(
						LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE,
						((Component) input).getName());
			}
    	}

    	if (input == null) {
    		return null;
    	}

		String value = String.valueOf(input);

		// "ZZNULL" in either strFormat or padWith, or an empty strFormat, skips formatting and
		// returns the plain text.
		if ( (!("ZZNULL".equals(strFormat)) && !("ZZNULL".equals(padWith))) && (!StringUtils.isEmpty(strFormat))) {

	        int strLength = value.length();
	    	int formatLength = strFormat.length();
	    	String resultText;

	    	// A value longer than the format is cut from the left to the format length: "123456"
	    	// with format "0000" gives "1234".
	    	if (strLength > formatLength) {
	    		resultText = value.substring(0, formatLength);
	    	} else {
		    	int padLength = formatLength - strLength;
		    	String pad = "";
		        for (int i = 0; i < padLength; i++) {
		            // padWith is repeated once per missing character, so a padWith longer than one
		            // character makes the result longer than the format.
		            pad = pad.concat(padWith);
		        }
		        // alignRight is unboxed, so a null alignRight throws when padding is needed.
		        if (alignRight) {
		        	resultText = pad;
		        	resultText = resultText.concat(value);
		        } else {
		        	resultText = value;
		        	resultText = resultText.concat(pad);
		        }
	    	}

	        return resultText;
	    }

		return value;
    }

	/**
	 * Convert the value to text using the strFormat key
	 * @param input - A Document
	 * @param strFormat - property key
	 * @return result of the conversion
	 */
	@LogicBlocks
    public static String convertToTextCompositeControl(Object input, String strFormat) {

    	if (input instanceof Component) {
    		try {
				input = ((Component) input).getValue();
			} catch (NwSysLBRunTimeException ex) {
				throw new NwLBRuntimeException(
						LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE,
						((Component) input).getName());
			}
    	}

    	if (input == null) {
    		return null;
    	}

    	// "ZZNULL" as the key gives the literal text "error", not null.
    	if ("ZZNULL".equals(strFormat)) {
			return "error";
    	} else {
	    	// A non-Document input throws ClassCastException here.
	    	Document value = (Document)input;
	    	Object result = value.get(strFormat);

	    	return (result == null) ? null : String.valueOf(result);
    	}
    }

	@LogicBlocks
	public static Document assignCompositeControlPropertyValue(
		Object compositeControlObj, String propertyName, Object value) throws NwSysLBRunTimeException {
		
		if(value instanceof Component){
			value = ((Component) value).getValue();
		}
		
		// A non-Document value with a property name is set on a Document. When the control is
		// null, a new Document is used; otherwise the control's own Document is changed in place.
		if(!(StringUtils.isEmpty(propertyName)) && !(value instanceof Document)){
			Document compositeControlDoc = new Document();
			if(compositeControlObj instanceof Component){
				compositeControlObj = ((Component) compositeControlObj).getValue();
			}
			
			if(compositeControlObj != null) {
				compositeControlDoc = (Document) convertToCompositeControl(compositeControlObj);
			}
			compositeControlDoc.put(propertyName, value);
			return compositeControlDoc;
		}
		
		// A Document value, or an empty property name, returns the value itself as the control; a
		// value of any other type makes this throw.
		return (Document)convertToCompositeControl(value);
	}

	@LogicBlocks
	public static Object getCompositeControlPropertyValue(
		Object compositeControlObj,
		String propertyName)
		throws NwSysLBRunTimeException {

		if (compositeControlObj == null) {
			return null;
		}
		Document complexControlDoc = (Document) convertToCompositeControl(compositeControlObj);
		
		// An empty property name returns the whole control Document.
		if (StringUtils.isEmpty(propertyName)) {
			return complexControlDoc;
		}

		return complexControlDoc.get(propertyName);
	}

	@LogicBlocks
	public static Object convertToCompositeControl(Object compositeControlObj)
		throws NwSysLBRunTimeException{

		if (compositeControlObj == null) {
			return null;
		}
		if(compositeControlObj instanceof Document) {
			return compositeControlObj;
		}else {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_COMPLEX_CONTROL_DATA_TYPE);
		}
	}

	@LogicBlocks
    public static boolean compositeControlsConditionalComparison(Object aObj,  Object bObj, String condition) {
		// Check isEmpty and isNotEmpty cases first, because we do not want the value of component compared here,
		// instead compared if the value of component is empty
		if ("isempty".equalsIgnoreCase(condition)) {
			return isEmptyCheck(aObj);
		}
		if ("isnotempty".equalsIgnoreCase(condition)) {
			return !isEmptyCheck(aObj);
		}
		
		Object a1 = aObj;
		Object b1 = bObj;
		if(a1 instanceof Component) {
			try {
				a1 = ((Component) a1).getValue();
			} catch (NwSysLBRunTimeException ex) {
				throw new NwLBRuntimeException(
						LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE,
						((Component) a1).getName());
			}
		}
		if(b1 instanceof Component) {
			try {
				b1 = ((Component) b1).getValue();
			} catch (NwSysLBRunTimeException ex) {
				throw new NwLBRuntimeException(
						LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE,
						((Component) b1).getName());
			}
		}
		
		if((a1 == null) || (b1 == null)) {
			// Only eq and ne give a result when either side is null: two nulls are equal, one null
			// is not equal, and every other condition returns false.
			boolean areEqual = ((a1 == null) && (b1 == null));
			return ( ("eq".equals(condition)) ? areEqual : "ne".equals(condition) ? !areEqual : false );
		}else {
			// Only two Documents can compare as equal; any other type, including two equal
			// strings, returns false for every condition.
			if((a1 instanceof Document)) {
				if((b1 instanceof Document)) {
					
					Document aDoc = (Document) a1;
					Document bDoc = (Document) b1;
					
					HashMap<String, Object> aMap = new HashMap<>();
				    for (Map.Entry<String, Object> entry : aDoc.entrySet()) {
				    	// FormatUsed is left out of both maps, so two composite values that differ
				    	// only in that key compare equal; the key match ignores case.
				    	if(!StringUtils.equalsIgnoreCase(entry.getKey(), "FormatUsed")) {
				    		aMap.put(entry.getKey(), entry.getValue());
				    	}				    
				    }
				    
				    HashMap<String, Object> bMap = new HashMap<>();
				    for (Map.Entry<String, Object> entry : bDoc.entrySet()) {
				    	if(!StringUtils.equalsIgnoreCase(entry.getKey(), "FormatUsed")) {
				    		bMap.put(entry.getKey(), entry.getValue());
				    	}				    
				    }
				    boolean equals = aMap.equals(bMap);
				    return ( ("eq".equals(condition)) ? equals : "ne".equals(condition) ? !equals : false );
				    
				}else {
					return false;
				}
				
			}else {
				return false;
			}
			
		}		

    }
	
	@LogicBlocks
	public static Document copyDocuments(Document source) throws NwSysLBRunTimeException {
		
		if (source == null) {
            return new Document();
        }
		
		// The copy is made through JSON, so the result shares no nested objects with the source; a
		// null source gives an empty Document.
		Document target = Document.parse(source.toJson());
		
		// Validate Currency object in the document
		for(Map.Entry<?, Object> entry : target.entrySet()) {
			// Only top-level embedded Documents are checked as currency values, keyed by their
			// field name.
			if(entry.getValue() instanceof Document) {
				Document currencyVal = (Document) entry.getValue();
				validateCurrencyOutput(currencyVal, (String) entry.getKey());
			}
		}
		
		return target;
	}

	@LogicBlocks
	public static Object populateWorkFlowData(NwContext nwCtx, String tableName, String value) throws NwException {
		
		// A null or empty state gives null without a workflow lookup.
		if (value == null || value.isEmpty()) {
			return null;
		}
		// Step 1: Fetch the workflow data of the given table name
        Map<String, Set<WorkflowTransition>> data = WorkflowUtilities.getWorkflowInformation(nwCtx, tableName);
        
        if(data == null || data.size() == 0){
            return null;
        }

        // Only the first entry of the workflow map is used, and then only the first transition in
        // it, so with several workflows the one used depends on iteration order.
        Set<WorkflowTransition> workflowFields = data.values().iterator().next();
        
        if(workflowFields == null || !workflowFields.iterator().hasNext()){
            throw new NwSysLBRunTimeException(
                NwSysLBRunTimeException.ErrorCode.ERROR_GETTING_WORKFLOW_INFO, tableName);
        }

        Document target = new Document();
        WorkflowTransition workflowDef = workflowFields.iterator().next();
        // Step 2: Add the fields to the Document object which is to be returned at the end.
        target.append("WorkflowChanged", true); 
        target.append("WorkflowCurrentState", value); 
        // The state type is always INIT and the instance id is always null, whatever state was
        // passed in.
        target.append("WorkflowCurrentStateType", "INIT"); 
        target.append("WorkflowInstanceId", null); 
        target.append("WorkflowName", workflowDef.getWorkflowName()); 
        target.append("WorkflowTable", tableName); 
        target.append("WorkflowStateLookup", workflowDef.getWorkflowStateLookup());
        
		return target;
    }

    // Replaces the non-null values of the numeric components in 'inputList' with rounded values
    @LogicBlocks
    public static void roundComponents(
        @NonNull List<Component> inputList,
        @NonNull Text roundAttribute
        ) throws NwSysLBRunTimeException 
    {
        Objects.requireNonNull(inputList, "Input list of numeric components is null");
        Objects.requireNonNull(roundAttribute, "Round attribute is null");
        
        for(Component input : inputList) {
            // Only Numeric components with a value are replaced; other components and nulls are
            // left unchanged.
            if (input instanceof Numeric && input.getValue() != null) {
                input.setValue(Double.valueOf(round(input.getNumericValue(), roundAttribute.getValue(), 0)));
            }
        }
    }


}
