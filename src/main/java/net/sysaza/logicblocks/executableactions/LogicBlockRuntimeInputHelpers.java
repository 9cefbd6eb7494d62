package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.logicblocks.DSNType;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeSystemParameters;
import net.sysaza.dataaccess.logicblocks.NwAppLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
@LogicBlocks
public class LogicBlockRuntimeInputHelpers {
	private LogicBlockRuntimeInputHelpers() {
	}

	/**
	 * This function get values of inputs from variable component or system or field or constant.
	 * Based on value type input value for function is obtained.
	 * @param lb				Logic block with DSNs filled by fetch tasks.
	 * @param insertInput	Template file related input parameters.
	 * @return				Value of the input parameter, or null for an unknown value type.
	 * @throws NwException
	 */
	public static Object processSingleInput(MetadataDrivenLogicBlock lb, LogicInsertInputs insertInput) throws NwException {

		// Value type match is case-insensitive; any value type outside these four yields null
		// rather than an error.
		switch (insertInput.getValueType().enumValueFrom().toLowerCase()) {
		case "system":
			return processSystem(lb, insertInput);
		case "constant":
			return processConstant(insertInput);
		case "field":
			return processField(lb, insertInput);
		case "variable":
			return processVariable(lb, insertInput);
		default:
			return null;
		}
	}

	/**
	 * This function returns system values.
	 * @param lb				Logic block with DSNs filled by fetch tasks.
	 * @param insertInput	Template file related input parameters.
	 * @return				Value of the system parameter.
	 * @throws NwException
	 */
	private static Object processSystem(MetadataDrivenLogicBlock lb, LogicInsertInputs insertInput) throws NwException {
		// The datetime and date branches make the same call, so both resolve the stored value
		// relative to today.
		if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "datetime")) {
			return LogicBlockRunTimeHelpers.getSystemDateTimeBasedOnToday(lb.getNwContext(), insertInput.getValue().toString());
		} else if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "date")) {
			return LogicBlockRunTimeHelpers.getSystemDateTimeBasedOnToday(lb.getNwContext(), insertInput.getValue().toString());
		} else {
			return LogicBlockRunTimeSystemParameters.getSystemParameterValue(lb.getNwContext(), insertInput.getValue().toString());
		}
	}

	/**
	 * This function retrieves the constant value based on its data type.
	 * @param insertInput	Template file related input parameters.
	 * @return				Value of the constant saved in the template.
	 * @throws NwException
	 */
	private static Object processConstant(LogicInsertInputs insertInput) throws NwException {

		// A string counts as true only for "true" in any case; any other string, a null or another
		// type gives false.
		if (StringUtils.equalsAnyIgnoreCase(insertInput.getDataType().enumValueFrom(), "truefalse", "boolean")) {
			boolean liiBooleanValue = false;
			Object rawValue = insertInput.getValue();
			if (rawValue instanceof String) {
				liiBooleanValue = (((String) rawValue).equalsIgnoreCase("true"));
			} else if (rawValue instanceof Boolean) {
				liiBooleanValue = (Boolean) rawValue;
			}

			return liiBooleanValue;
		} else if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "currency") ||
				   DataUtils.checkIfCompositeControl(insertInput.getDataType().enumValueFrom()) ||
				   StringUtils.equalsIgnoreCase(insertInput.getLookupType(), "multiple")) {
			// Currency, composite controls and multiple lookups pass the raw value through
			// unchanged.
			return insertInput.getValue();
		} else if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "number")) {
			return LogicBlockDataUtils.getSafeNumber(insertInput.getValue());
		} else if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "text")) {
			// Text constants have Java escapes expanded, so a stored backslash-n becomes a real
			// newline.
			return StringEscapeUtils.unescapeJava(insertInput.getValue().toString());
		} else {
			return insertInput.getValue();
		}
	}

	/**
	 * This function assign field DSNs according to its data type to input for functionality.
	 * @param lb				Logic block with DSNs filled by fetch tasks.
	 * @param insertInput	Template file related input parameters.
	 * @return				Value of the field data according data type.
	 * @throws NwException
	 */
	private static Object processField(MetadataDrivenLogicBlock lb, LogicInsertInputs insertInput)
											throws NwException {
		// All branches below read the field named by the input value from this one document DSN.
		LogicBlockDSNDocument inputDefDSN = lb.getDsnProvider().getDocumentDSN(insertInput.getDocSourceNameFrom());

		// Lookup type is checked before data type, so a multiple lookup returns the raw field
		// regardless of data type.
		if (StringUtils.equalsAnyIgnoreCase(insertInput.getLookupType(), "multiple")) {
			return inputDefDSN.get(insertInput.getValue().toString());
		} else if (StringUtils.equalsAnyIgnoreCase(insertInput.getLookupType(), "single")) {
			if (DataUtils.checkIfTextType(insertInput.getDataType().enumValueFrom()) ||
				StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "date")) {
				return LogicBlockRunTimeHelpers.singleSelectAssignText(inputDefDSN.get(insertInput.getValue().toString()));
			} else if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "number")) {
				return LogicBlockRunTimeHelpers.singleSelectAssignNumber(inputDefDSN.get(insertInput.getValue().toString()));
			} else {
				// Single lookups only allow text, date or number; any other data type fails the
				// action.
				throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.INVALID_SINGLE_LOOKUP_TYPE, insertInput.getDataType().enumValueFrom());
			}
		} else if (StringUtils.equalsAnyIgnoreCase(insertInput.getDataType().enumValueFrom(), "truefalse", "boolean")) {
			return inputDefDSN.getBoolean(insertInput.getValue().toString());
		} else if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "number")) {
			return LogicBlockDataUtils.getSafeNumber(inputDefDSN.get(insertInput.getValue().toString()));
		} else if (StringUtils.equalsIgnoreCase(insertInput.getDataType().enumValueFrom(), "currency")) {
			return LogicBlockRunTimeHelpers
				.getCurrencyPropertyValue(inputDefDSN.get(insertInput.getValue().toString()), insertInput.getValueSubType());
		} else if (DataUtils.checkIfCompositeControl(insertInput.getDataType().enumValueFrom())) {
			return LogicBlockRunTimeHelpers.convertToCompositeControl(inputDefDSN.get(insertInput.getValue().toString()));
		} else if (DataUtils.checkIfTextType(insertInput.getDataType().enumValueFrom())) {
			return LogicBlockRunTimeHelpers.objectToString((inputDefDSN.get(insertInput.getValue().toString())));
		} else {
			return inputDefDSN.get(insertInput.getValue().toString());
		}
		
		
	}

	/**
	 * This function returns the value of the variable component.
	 * @param lb				Logic block with DSNs filled by fetch tasks.
	 * @param insertInput	Template file related input parameters.
	 * @return				Value of the variable component.
	 * @throws NwException
	 */
	private static Object processVariable(MetadataDrivenLogicBlock lb, LogicInsertInputs insertInput)
										throws NwException {
		return lb.getComponentProvider().getComponent(insertInput.getVariable()).getValue();
	}

	/**
	 * This function update the input values to the table columns.
	 * @param lb				Logic block with filled DSNs .
	 * @param targetTable The name of the table where target field present.
	 * @param targetDocSourceName DSN of the target table to update the value.
	 * @param logicInsertInput Details of input xml for processing the values.
	 * @param processedInputValue Value that are to be inserted to the DSN.
	 * @throws NwException
	 */
	public static void inputAssignment(MetadataDrivenLogicBlock lb, String targetTable, String targetDocSourceName,
			LogicInsertInputs logicInsertInput, Object processedInputValue) throws NwException {
		// Branch order matters: multiple lookup wins over data type, then number, currency and the
		// remaining types.
		LogicBlockDSN targetDSN = lb.getDsnProvider().getDSN(targetDocSourceName);
		String targetField = logicInsertInput.getFieldName();
		// Matches when either the input's lookup type or the target field's lookup type is
		// "multiple".
		if (StringUtils.equalsAnyIgnoreCase("multiple", logicInsertInput.getLookupType(), logicInsertInput.getFieldLookupType())) {
			targetDSN.put(targetField, getMultiSelectValue(logicInsertInput, processedInputValue));
		}
		// Update number
		else if (StringUtils.equalsIgnoreCase("number", logicInsertInput.getDataType().enumValueFrom()) 
				&& StringUtils.equalsIgnoreCase("number", logicInsertInput.getFieldType())) {
			if (StringUtils.equalsAnyIgnoreCase("single", logicInsertInput.getLookupType(), logicInsertInput.getFieldLookupType())) {
				targetDSN.put(targetField, LogicBlockRunTimeHelpers.singleSelectAssignNumber(processedInputValue));
			} else {
				// Rounded through the target table and field, so precision follows the field
				// definition.
				targetDSN.put(targetField, LogicBlockRunTimeHelpers.getPreciseNumber(LogicBlockDataUtils.getSafeNumber(processedInputValue), lb.getNwContext(), targetTable, targetField));
			}
		} else if (StringUtils.equalsAnyIgnoreCase("currency", logicInsertInput.getDataType().enumValueFrom(), logicInsertInput.getFieldType())) {
			Document currencyInput = LogicBlockDataUtils.convertToCurrencyType(processedInputValue);
			LogicBlockRunTimeHelpers.validateCurrencyOutput(currencyInput, targetField);
			// Temp tables are looked up by their temp table name to get the schema; other DSNs use
			// the name as given.
			String tableDSN = (targetDSN.getDsnType() == DSNType.TEMPTABLE) ? lb.getDsnProvider().getTempTableDSN(targetDocSourceName).getTempTableName() : targetDocSourceName;
			targetDSN.put(targetField, LogicBlockRunTimeHelpers.assignCurrencyPropertyValue(lb.getNwContext(), currencyInput, "", currencyInput, lb.getDsnProvider().getDSN(tableDSN).getTableSchema(), targetField));
		} else if (StringUtils.equalsAnyIgnoreCase(logicInsertInput.getDataType().enumValueFrom(), "truefalse", "boolean")) {
			targetDSN.put(targetField, processedInputValue);
		} else if (StringUtils.equalsIgnoreCase(logicInsertInput.getDataType().enumValueFrom(), "date")) {
			targetDSN.put(targetField, processedInputValue);
		} else if (StringUtils.equalsIgnoreCase(logicInsertInput.getDataType().enumValueFrom(), "time")) {
			// System time inputs still carry their original token, passed along for conversion to
			// milliseconds.
			if (StringUtils.equalsIgnoreCase(logicInsertInput.getValueType().enumValueFrom(), "system")) {
				targetDSN.put(targetField, LogicBlockRunTimeHelpers
						.getSafeTimeInMilliSec(lb.getNwContext(), processedInputValue, logicInsertInput.getValue().toString()));
			} else {
				targetDSN.put(targetField, LogicBlockDataUtils.getNullableSafeLong(processedInputValue));
			}
		} else if (StringUtils.equalsIgnoreCase(logicInsertInput.getDataType().enumValueFrom(), "datetime")) {
			targetDSN.put(targetField, LogicBlockRunTimeHelpers.getDateTimeValue(processedInputValue));
		} else if (DataUtils.checkIfCompositeControl(logicInsertInput.getDataType().enumValueFrom())) {
			targetDSN.put(targetField, LogicBlockRunTimeHelpers.convertToCompositeControl(processedInputValue));
		} else if (StringUtils.equalsIgnoreCase(logicInsertInput.getDataType().enumValueFrom(), "schemalist")) {
			targetDSN.put(targetField, processedInputValue);
		} else if (DataUtils.checkIfTextType(logicInsertInput.getDataType().enumValueFrom())) {
			// The workflow instance field is matched by name before the lookup check and is built
			// from the table and text value.
			if (StringUtils.equalsIgnoreCase(targetField, "znwworkflowinstance")) {
				targetDSN.put(targetField, LogicBlockRunTimeHelpers.populateWorkFlowData(lb.getNwContext(), targetTable, LogicBlockRunTimeHelpers.objectToString(processedInputValue)));
			} else if (StringUtils.equalsAnyIgnoreCase("single", logicInsertInput.getLookupType(), logicInsertInput.getFieldLookupType())) {
				targetDSN.put(targetField, LogicBlockRunTimeHelpers.singleSelectAssignText(processedInputValue));
			} else {
				targetDSN.put(targetField, LogicBlockRunTimeHelpers.objectToString(processedInputValue));
			}
		} else {
			targetDSN.put(targetField, processedInputValue);
		}
		
	}

	/**
	 * This function sets values on the multiselect. 
	 * @param logicInsertInput Details of input xml for processing the values.
	 * @param processedInputValue Value that are to be inserted to the DSN.
	 * @return Object input value that are inserted to the list for insert to DSN.
	 * @throws NwException
	 */
	private static Object getMultiSelectValue(LogicInsertInputs logicInsertInput, Object processedInputValue)
			throws NwException {
		// The field's own lookup type is preferred; an empty one falls back to the input's lookup
		// type.
		String targetLookupType = StringUtils.isEmpty(logicInsertInput.getFieldLookupType()) ? logicInsertInput.getLookupType() :logicInsertInput.getFieldLookupType(); 
		return LogicBlockRunTimeHelpers.multiSelectFieldActions(
				"set", 
				processedInputValue, 
				null, 
				logicInsertInput.getLookupType(), 
				targetLookupType, 
				logicInsertInput.getDataType().enumValueFrom(), 
				logicInsertInput.getFieldType());
	}
}
