package net.sysaza.dataaccess.logicblocks.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.exception.NwSysLBRegQueryExpressionRTException;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * LB Query Expression based on simple {@link LogicBlockRegularQueryExpressionRT expression}
 *
 */
public class LogicBlockRegularQueryExpressionRT extends LogicBlockQueryExpressionBaseRT
{
	String lhsDocSourceName;
	String lhsFieldName;
	String lhsDataType;

	Object rhsRawValue;
	String rhsValueType;
	String rhsDocSourceName;
	String rhsDataType;

	String conditionalOperator;

	String rhsSubTypeValue;
	String rhsDataSubType;

	boolean isOptional;

	public LogicBlockRegularQueryExpressionRT(String tableName,
		String lhsDocSourceName, String lhsFieldName, String lhsDataType,
		Object rhsRawValue, String rhsValueType, String rhsDocSourceName, String rhsDataType,
		String rhsSubTypeValue, String rhsDataSubType,
		String conditionalOperator, boolean isOptional)
	{
		super(tableName);

		this.lhsFieldName = lhsFieldName;
		this.lhsDocSourceName = lhsDocSourceName;
		this.lhsDataType = lhsDataType;

		this.rhsRawValue = rhsRawValue;
		this.rhsValueType = rhsValueType;
		this.rhsDocSourceName = rhsDocSourceName;
		this.rhsDataType = rhsDataType;

		this.conditionalOperator = conditionalOperator;

		this.rhsSubTypeValue = rhsSubTypeValue;
		this.rhsDataSubType = rhsDataSubType;

		this.isOptional = isOptional;
	}

	/**
	 * Gets the value that indicates if this filter is optional.
	 *
	 * @return true if it is optional, otherwise return false.
	 */
	public boolean isOptional() {
		return this.isOptional;
	}

	@Override
	public Document getFilter() throws NwException {
		return getDocumentQueryFilter(lhsDocSourceName, lhsFieldName, lhsDataType
				, rhsValueType, rhsDocSourceName, rhsDataType, rhsRawValue
				, rhsDataSubType, rhsSubTypeValue, conditionalOperator);
	}

	/**
	 * This block applies the filter only if it is not optional OR if the RHS is
	 * not empty.
	 *
	 * @return true if it should be applied, otherwise return false.
	 */
	@Override
	public boolean applyFilter() {
		return !isOptional
				|| !LogicBlockRunTimeHelpers.isEmptyCheck(rhsRawValue);
	}

	/**
	 * Returns a filter document that is used to filter Database fetch queries.
	 *
	 * @param lhsDocSourceName name of the LHS document source name
	 * @param lhsFieldName field name to be fetched from the destination
	 * document/field
	 * @param lhsDataType data type of the field
	 * @param rhsDocSourceName dest doc/field to be compared
	 * @param rhsDataType data type
	 * @param conditionalOperatorName used in this document query filter
	 * @return A filter document that will be passed into Database queries to
	 * filter fetches
	 */
	private static Document getDocumentQueryFilter(String lhsDocSourceName, String lhsFieldName, String lhsDataType
			, String rhsValueType, String rhsDocSourceName, String rhsDataType, Object rhsRawValue
			, String rhsDataSubType, String rhsSubTypeValue, String conditionalOperatorName) throws NwException {
		NwDbConstants.OperandType filterType;

		// A field-to-field comparison is only possible when both sides use the same, non-empty
		// document source; any other case compares against a constant.
		if (StringUtils.equalsIgnoreCase(rhsValueType, "field")
				&& StringUtils.equalsIgnoreCase(lhsDocSourceName, rhsDocSourceName)
				&& StringUtils.isNotEmpty(lhsDocSourceName)
				&& StringUtils.isNotEmpty(rhsDocSourceName)) {
			filterType = NwDbConstants.OperandType.field;
		} else {
			filterType = NwDbConstants.OperandType.constant;
		}

		try {
			// if control is a bean
			if (rhsRawValue instanceof Component) {
				// Components are unwrapped first so the composite, currency and list checks below
				// see the plain value.
				rhsRawValue = ((Component) rhsRawValue).getValue();
			}

			// if data type is composite, use the sub-type value and sub data type
			if (DataUtils.checkIfCompositeControl(rhsDataType) && rhsRawValue != null && !rhsRawValue.toString().isEmpty()
					&& !rhsRawValue.toString().equalsIgnoreCase("not used")) {
				// Here the value is cast to Document, so a composite value of any other non-empty
				// type fails with ClassCastException and is wrapped by the catch below.
				rhsRawValue = ((Document) rhsRawValue).getString(rhsSubTypeValue);
				rhsDataType = rhsDataSubType;
			}

			// Runs after unwrapping, so emptiness is judged on the final sub-value: an empty
			// composite entry turns "eq" into "isempty".
			conditionalOperatorName = checkForEmptyRHS(rhsRawValue, conditionalOperatorName);

			// this is to deal with currency type, which, for this function, we only need the currency code
			if (lhsDataType.equalsIgnoreCase("currency")) {
				// Currency is checked before the list and constant handling, so those steps never
				// apply to a currency LHS.
				return addCurrencyDocumentQueryParam(lhsFieldName, rhsRawValue, lhsDataType, conditionalOperatorName, rhsDataType, filterType);
			}

			// check if rawValue is a list for multi selects
			if ((rhsRawValue instanceof List)) {
				// Lists go to the multi-select builder, which accepts only in, ni, isempty and
				// isnotempty.
				return buildMultiSelectDocumentFilter(lhsFieldName, rhsRawValue, conditionalOperatorName);
			}

			if (StringUtils.equalsIgnoreCase(rhsValueType, "constant")
					&& rhsRawValue instanceof String
					&& !((String) rhsRawValue).equalsIgnoreCase("not used")) {
				// value type is a constant, check the LHS data type and make sure it's casted appropriately.
				switch (lhsDataType.toLowerCase()) {
					case "number":
					case "time":
						// A constant that does not parse falls back to 0.0, so a bad number
						// filters on zero rather than failing.
						rhsRawValue = LogicBlockDataUtils.getSafeNumber(rhsRawValue, Double.valueOf(0.0));
						break;
					case "truefalse":
						// Any text other than "true", in any case, becomes false.
						rhsRawValue = Boolean.parseBoolean(rhsRawValue.toString());
						break;
				}
			}

			return buildDocumentFilter(lhsFieldName, rhsRawValue, lhsDataType, conditionalOperatorName, filterType);
		} catch (Exception ex) {
			// Every failure, including casts and number parsing, is rethrown as one query-filter
			// error with the cause attached.
			throw new NwSysLBRegQueryExpressionRTException(ex, true, 
					NwSysLBRegQueryExpressionRTException.ErrorCode.ERROR_LB_QUERY_BLUEPRINT_ADD_DOCUMENT_QUERY_FILTER);
		}
	}

	/**
	 * When generating filtering queries, we need to make sure we
	 * insert the right conditional operator if the RHS is empty in
	 * order to provide correct results. For example if user wants to query for
	 * all projects where student_id == 2, but a student with 2 as the id doesn't
	 * exist (i.e. empty value), changing the operator to $empty will provide
	 * the correct result.
	 *
	 * @param rhsRawValue
	 * @param conditionalOperatorName
	 * @return A corresponding $empty or $notempty value, or return the
	 * given <code>conditionalOperatorName</code> if no match is found.
	 */
	private static String checkForEmptyRHS(@Nullable Object rhsRawValue, String conditionalOperatorName) {
		// Only null, an empty string or an empty collection count as empty here; whitespace or
		// zero do not.
		if (rhsRawValue == null
				|| (rhsRawValue instanceof String && ((String) rhsRawValue).isEmpty())
				|| (rhsRawValue instanceof Collection && ((Collection) rhsRawValue).isEmpty())) {
			// convert the comparison operators into their respective 
			// isempty or isnotempty counterparts
			switch (conditionalOperatorName.toLowerCase()) {
				case "eq":
				case "lt":
				case "le":
					conditionalOperatorName = "isempty";
					break;
				case "ne":
				case "gt":
				case "ge":
					conditionalOperatorName = "isnotempty";
					break;
			}
		}
		return conditionalOperatorName;
	}

	/**
	 * This method is used for DocumentQuery filter
	 *
	 * @param compareFromFieldName
	 * @param rawCompareToValue
	 * @param compareToDataType
	 * @param conditionalOperator
	 * @return Returns a Document query json format that will query for data
	 * in the db.
	 */
	private static @Nullable Document addCurrencyDocumentQueryParam(
			String compareFromFieldName, Object rawCompareToValue, String dataType,
			String conditionalOperator, String compareToDataType, NwDbConstants.OperandType filterType) throws NwException {

		if (compareToDataType.equalsIgnoreCase("currency")) {
			// The string check compares by content, so any value with exactly this text matches.
			if (rawCompareToValue == null || "not used".equals(rawCompareToValue)) {
				return buildCurrencyDocumentFilter(compareFromFieldName, rawCompareToValue, dataType, conditionalOperator);
			} else if ((rawCompareToValue instanceof String)) {
				if (((String) rawCompareToValue).equalsIgnoreCase("ZeroCurrency")) {
					Long currencyValue = 0L;
					// The code argument is the original text, so buildCurrencyDocumentFilter sees
					// "ZeroCurrency" and leaves out the currency-code condition.
					return buildCurrencyDocumentFilter(compareFromFieldName, currencyValue, rawCompareToValue, conditionalOperator);
				} else {
					List validInputs = Arrays.asList("ne", "eq", "isempty", "isnotempty");
					// The comparison is case-sensitive, so "EQ" is rejected here although later
					// switches lowercase the operator.
					if (!validInputs.contains(conditionalOperator)) {
						throw new NwSysLBRegQueryExpressionRTException(
								NwSysLBRegQueryExpressionRTException.ErrorCode.INVALID_CONDITIONAL_OPERATOR_IN_FETCH);
					}
					// Returns null instead of a filter document for any other text value.
					return null;
				}
			} else if (((Document) rawCompareToValue).get("CurrencyValue") != null) {
				String rawCurrencyCode = ((Document) rawCompareToValue).getString("CurrencyCode", "");
				if (StringUtils.isEmpty(rawCurrencyCode) || rawCurrencyCode.equalsIgnoreCase("ERR")) {
					throw new NwSysLBRegQueryExpressionRTException(
							NwSysLBRegQueryExpressionRTException.ErrorCode.COMPARE_TO_VALUE_MUST_HAVE_CURRENCY_CODE);
				}
				String longValue = String.valueOf(((Document) rawCompareToValue).get("CurrencyValue"));
				// CurrencyValue must print as a whole number; a value like "12.5" fails parsing
				// and ends up as the generic filter error.
				Long currencyValue = Long.parseLong(longValue);
				return buildCurrencyDocumentFilter(compareFromFieldName, currencyValue, rawCurrencyCode, conditionalOperator);
			}
			throw new NwSysLBRegQueryExpressionRTException(
						NwSysLBRegQueryExpressionRTException.ErrorCode.COMPARE_TO_VALUE_MUST_HAVE_CURRENCY_CODE);
		} else if (compareToDataType.equalsIgnoreCase("Text")) {
			List validInputs = Arrays.asList("ne", "eq", "isempty", "isnotempty");
			if (!validInputs.contains(conditionalOperator)) {
				throw new NwSysLBRegQueryExpressionRTException(
						NwSysLBRegQueryExpressionRTException.ErrorCode.INVALID_CONDITIONAL_OPERATOR_IN_FETCH);
			}
			return buildDocumentFilter(compareFromFieldName, rawCompareToValue, dataType, conditionalOperator, filterType);
		}
		throw new NwSysLBRegQueryExpressionRTException(
					NwSysLBRegQueryExpressionRTException.ErrorCode.DATA_TYPE_MUST_BE_CURRENCY);
	}

	/**
	 * When setting up multi-select document filters, we must build
	 * the filter according to this template:
	 * { comparefromfieldname : { conditionalOpertor: rawCompareToValue } },
	 * where the type of conditional operator is
	 * <code>{ comparefromfield : { $multi: ["a", "b"] } }</code> or
	 * <code>{ comparefromfield : { $multini: ["a", "b"] } }</code>
	 *
	 * @param compareFromFieldName
	 * @param rawCompareToValue
	 * @param conditionalOperator Will be an "in", "ni", "isempty" or "isnotempty" operator
	 * @return a multi-select document filter to be used to filter fetches
	 */
	private static Document buildMultiSelectDocumentFilter(String compareFromFieldName, Object rawCompareToValue, String conditionalOperator) throws NwException {
		List<Object> multiSelectValues = new ArrayList<>();
		if (rawCompareToValue instanceof List) {
			// A fresh list stays empty when the value is not a List, so in/ni would then match
			// against no values.
			multiSelectValues = NwDocumentUtils.safeTypeList(rawCompareToValue, Object.class);
		}

		Document queryFilterDoc = new Document();
		if (conditionalOperator.equalsIgnoreCase("in")) {
			queryFilterDoc.put(
					"$multi",
					multiSelectValues);
		} else if (conditionalOperator.equalsIgnoreCase("ni")) {
			queryFilterDoc.put(
					"$multini",
					multiSelectValues);
		} else if (conditionalOperator.equalsIgnoreCase("isempty")) {
			queryFilterDoc.put("$empty", null);
		} else if (conditionalOperator.equalsIgnoreCase("isnotempty")) {
			queryFilterDoc.put("$notempty", null);
		} else {
			throw new NwSysLBRegQueryExpressionRTException(
					NwSysLBRegQueryExpressionRTException.ErrorCode.INVALID_CONDITIONAL_OPERATOR_MULTI_SELECTS,
					conditionalOperator);
		}

		Document finalQueryFilter = new Document();
		finalQueryFilter.put(compareFromFieldName, queryFilterDoc);

		return finalQueryFilter;
	}

	/**
	 * Creates a query filter for a Currency data type based on currency value and currency code
	 *
	 * @param compareFromFieldName
	 * @param rawCurrencyValue
	 * @param rawCurrencyCode
	 * @param conditionalOperator
	 * @return a document query filter used to fetch data
	 */
	private static @NonNull Document buildCurrencyDocumentFilter(
		String compareFromFieldName, Object rawCurrencyValue, Object rawCurrencyCode, String conditionalOperator)
		throws NwException
	{
		List<Document> queryParameters = new ArrayList<>();
		// "ZeroCurrency" means no currency-code condition, so only the value condition is added.
		boolean zeroCurrencyExists = true;
		if (!((String) rawCurrencyCode).equalsIgnoreCase("ZEROCURRENCY")) {
			queryParameters.add(new Document("$ex_" + compareFromFieldName + ":CurrencyCode", rawCurrencyCode));
			zeroCurrencyExists = false;
		}

		switch (conditionalOperator.toLowerCase()) {
			case "eq":
				queryParameters.add(new Document("$ex_" + compareFromFieldName + ":CurrencyValue", rawCurrencyValue));
				// "eq" always wraps in $and; with zero currency the list holds only the value
				// condition.
				return new Document("$and", queryParameters);

			case "isempty":
				Document simpleEmptyQueryFilter = new Document();
				simpleEmptyQueryFilter.put(compareFromFieldName, new Document("$empty", null));
				// Empty checks apply to the whole field and ignore both value and code.
				return simpleEmptyQueryFilter;

			case "isnotempty":
				Document simpleNotEmptyQueryFilter = new Document();
				simpleNotEmptyQueryFilter.put(compareFromFieldName, new Document("$notempty", null));
				return simpleNotEmptyQueryFilter;

			case "gt":
			case "ge":
			case "lt":
			case "le":
			case "ne":
				// append "$" to the conditional operator to make it
				// a valid DB operator.
				Document simpleQueryFilterDoc = new Document();
				// The operator is used exactly as passed, so an upper-case "GT" becomes "$GT"
				// though the switch matched it case-insensitively.
				simpleQueryFilterDoc.put("$" + conditionalOperator, rawCurrencyValue);
				queryParameters.add(new Document("$ex_" + compareFromFieldName + ":CurrencyValue", simpleQueryFilterDoc));
				if (zeroCurrencyExists) {
					// With zero currency only the value condition was added, so it is returned
					// alone instead of wrapped in $and.
					return queryParameters.get(0);
				}
				return new Document("$and", queryParameters);
			default:
				// if we get here, an invalid conditional operator was used.
				throw new NwSysLBRegQueryExpressionRTException(
						NwSysLBRegQueryExpressionRTException.ErrorCode.INVALID_CONDITIONAL_OPERATOR_IN_QUERY,
						conditionalOperator);
		}
	}

	/**
	 * Helper method for constructing a document query filter
	 *
	 * @param compareFromFieldName
	 * @param rawCompareToValue
	 * @param dataType
	 * @param lbFilterOperator
	 * @return The document filter that will be used for query fetching in the
	 * data layer
	 * @throws NwSysLBRegQueryExpressionRTException
	 */
	private static Document buildDocumentFilter(
		String compareFromFieldName, Object rawCompareToValue, String dataType,
		String lbFilterOperator, NwDbConstants.OperandType filterType) throws NwException
	{
		// determine the db filter operator
		String dbFilterOperator = null;
		Object dbCompareValue;

		// The result shape depends on the operator: eq, istrue and isfalse give { field: { type,
		// value } }; all others nest under the operator, e.g. gt with 5 gives { field: { $gt: {
		// type: constant, value: 5 } } }.
		switch (lbFilterOperator.toLowerCase()) {
			case "eq":
				dbCompareValue = rawCompareToValue;
				break;
			case "isfalse":
				if (!dataType.equalsIgnoreCase("truefalse")) {
					throw new NwSysLBRegQueryExpressionRTException(
							NwSysLBRegQueryExpressionRTException.ErrorCode.INVALID_DATA_TYPE_ISFALSE);
				}

				// The incoming value is ignored and replaced by false; istrue likewise uses true.
				dbCompareValue = false;
				break;
			case "istrue":
				if (!dataType.equalsIgnoreCase("truefalse")) {
					throw new NwSysLBRegQueryExpressionRTException(
							NwSysLBRegQueryExpressionRTException.ErrorCode.INVALID_DATA_TYPE_ISTRUE);
				}

				dbCompareValue = true;
				break;
			case "isempty":
				dbFilterOperator = "$empty";
				dbCompareValue = null;
				break;
			case "isnotempty":
				dbFilterOperator = "$notempty";
				dbCompareValue = null;
				break;
			case "gt":  // greater than
			case "ge": // greater than equal to
			case "lt": // less than
			case "le":// less than or equal to
			case "ne": // not equal
				// append "$" to the conditional operator to make it
				// a valid DB operator.
				dbFilterOperator = "$" + lbFilterOperator;
				dbCompareValue = rawCompareToValue;
				break;
			default:
				// if we get here, an invalid conditional operator was used.
				throw new NwSysLBRegQueryExpressionRTException(
						NwSysLBRegQueryExpressionRTException.ErrorCode.INVALID_CONDITIONAL_OPERATOR_IN_QUERY,
						lbFilterOperator);
		}

		// place the filter into a document
		Document finalFilterDoc = new Document();
		Document fieldValueDoc = new Document();
		// Records whether the value is a literal or another field's name, chosen by the caller
		// from the document sources.
		fieldValueDoc.put("type", filterType.toString());
		fieldValueDoc.put("value", dbCompareValue);

		if (StringUtils.isEmpty(dbFilterOperator)) {
			// if there is no DB filter operator, then the filter is a simple
			// equals operator and has form <code>{ comparefromfieldname : { type, value } }</code>
			finalFilterDoc.put(compareFromFieldName, fieldValueDoc);
		} else {
			// if there is a DB filter operator, then the filter is more
			// complex than simple equals and takes form <code>{ comparefromfieldname: { conditionoperator: { type, value } } }</code>
			Document operatorFilterDoc = new Document();
			operatorFilterDoc.put(dbFilterOperator, fieldValueDoc);
			finalFilterDoc.put(compareFromFieldName, operatorFilterDoc);
		}

		return finalFilterDoc;
	}
}
