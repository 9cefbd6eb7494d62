package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException.ErrorCode;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObjectBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@LogicBlocks
public class LogicBlockRunTimeHelpers {
    public static final String NW_CONDITIONAL_EQUALS = "eq";
    public static final String NW_CONDITIONAL_NOT_EQUALS = "ne";
    public static final String NW_CONDITIONAL_LESS_THAN_OR_EQUAL = "le";
    public static final String NW_CONDITIONAL_GREATER_THAN_OR_EQUAL = "ge";
    public static final String NW_CONDITIONAL_GREATER_THAN = "gt";
    public static final String NW_CONDITIONAL_LESS_THAN = "lt";

    private static final String DATA_ITEM_DEFAULT_NULL_FORMAT = "ZZNULL";
    private static final String NW_IS_EMPTY = "isempty";
    private static final String NW_IS_NOT_EMPTY = "isnotempty";

    public static final String NW_SYSTEM = "system";

    private static final String NW_SINGLE = "single";
    private static final String NW_NUMBER = "number";
    private static final String NW_TEXT = "text";
    private static final String NW_MULTIPLE = "multiple";
    public static final String NW_LINE_DISPOSITION = "nwLineDisposition";
    public static final String NW_LINE_DISPOSITION_INSERT = "INSERT";
    public static final String NW_LINE_DISPOSITION_UPDATE = "UPDATE";
    public static final String NW_LINE_DISPOSITION_DELETE = "DELETE";
    public static final String NW_LINE_DISPOSITION_PRISTINE = "PRISTINE";
    public static final String NW_ZERO_CURRENCY = "ZeroCurrency";
    private static final String CURRENCY_CONFIG_TABLE = "CurrencyConfig";
    private static final String CURRENCY_CODE = "CurrencyCode";
    private static final int INFINITE_DECIMAL_DEFAULT = 15;

    private LogicBlockRunTimeHelpers() {
    }

    /**
     * Returns the value of a property of a Currency Document
     *
     * @param currencyObj  the Currency Document from which I want to obtain a property
     * @param propertyName the name of the property that we want to obtain
     * @return the value for the propertyName
     * @throws NwException
     */
    @LogicBlocks
    public static Object getCurrencyPropertyValue(Object currencyObj, String propertyName) throws NwException {
        if (currencyObj instanceof Currency) {
            currencyObj = ((Currency) currencyObj).getValue();
        }

        // Checked after unwrapping, so a Currency component holding null also returns null.
        if (currencyObj == null) {
            return null;
        }
        Document currencyDoc = LogicBlockDataUtils.convertToCurrencyType(currencyObj);
        if (StringUtils.isEmpty(propertyName)) {
            return currencyDoc;
        }

        // Property names are matched regardless of case; an unknown name returns the whole
        // currency Document, as an empty name does.
        switch (stringLowerCase(propertyName)) {
            case "code":
                return currencyDoc.getString(CURRENCY_CODE);
            case "amount":
                return LogicBlockDataUtils.getCurrencyValueAsDouble(currencyDoc);
            default:
                return currencyDoc;
        }
    }

    /**
     * Sets the code of a currency Document and scales its amount to that code's decimals. Throws
     * on a null currency, a null or empty code, a value that is not a String, Document or Text, or
     * a currencyObj that is not a Document.
     */
    private static Document assignCurrencyCode(NwContext nwCtx, Object currencyObj, Object value, String targetTable,
                                               String targetDataItem) throws NwException {
        if (currencyObj == null) {
            throw new NwSysLBRunTimeException(ErrorCode.NULL_CURRENCY_VALUE);
        }

        if (value == null) {
            throw new NwSysLBRunTimeException(ErrorCode.NULL_CURRENCY_PROPERTY);
        }

        String valueCode;
        if (value instanceof String) {
            valueCode = (String) value;
        } else if (value instanceof Document) {
            Document valueDoc = LogicBlockDataUtils.convertToCurrencyType(value);
            valueCode = valueDoc.getString(CURRENCY_CODE, "");
        } else if (value instanceof Text) {
            valueCode = ((Text) value).getValue();
        } else {
            throw new NwSysLBRunTimeException(ErrorCode.UNSUPPORTED_CURRENCY_FORMAT);
        }
        // "ERR" is treated like an empty code, so it can never be assigned as a real currency
        // code.
        if (StringUtils.isEmpty(valueCode) || "ERR".equalsIgnoreCase(valueCode))
            throw new NwSysLBRunTimeException(ErrorCode.NULL_CURRENCY_PROPERTY);

        // The decimal count is looked up before the amount is touched, so an unknown code fails
        // before any Document is built.
        int currencyDecimals = getCurrencyDecimals(nwCtx, valueCode, targetTable, targetDataItem);

        if (currencyObj instanceof Document) {
            NwCurrencyObjectBuilder currencyBuilder;
            try {
                currencyBuilder = (NwCurrencyObjectBuilder) NwDataUtils.documentToObject(NwCurrencyObjectBuilder.class, (Document) currencyObj);
            } catch (NwSysDataUtilsException ex) {
                throw new NwLBRuntimeException(ex, true, LogicBlockExecutionErrorCode.INVALID_CURRENCY_WITH_INFO,
                        targetTable, targetDataItem);
            }

            // A zero amount is treated as not yet assigned: it is rebuilt as exact zero with the
            // new code and that code's decimal count, so a zero currency can take any code.
            if ("0".equals(currencyBuilder.getCurrencyValue().toString())) {
                currencyBuilder.setCurrencyBigDecValue(BigDecimal.ZERO);
                currencyBuilder.setCurrencyCode(valueCode);
                currencyBuilder.setCurrencyDecimals(currencyDecimals, RoundingMode.HALF_UP);
                try {
                    return NwDataUtils.objectToDocument(currencyBuilder);
                } catch (NwSysDataUtilsException ex) {
                    throw new NwLBRuntimeException(ex, true, LogicBlockExecutionErrorCode.INVALID_CURRENCY_WITH_INFO,
                            targetTable, targetDataItem);
                }
            } else if (StringUtils.isEmpty(currencyBuilder.getCurrencyCode()) || "ERR".equalsIgnoreCase(currencyBuilder.getCurrencyCode())) {
                return formatCurrencyOutput(currencyBuilder.getCurrencyBigDecValue(), currencyDecimals, valueCode);
            } else {
                throw new NwSysLBRunTimeException(ErrorCode.REASSIGN_CURRENCY_VALUE);
            }
        }
        throw new NwSysLBRunTimeException(ErrorCode.UNSUPPORTED_CURRENCY_FORMAT);
    }

    /**
     * Builds a currency Document with no currency code from the given amount
     *
     * @param value the amount, either a String or Number to convert, or a currency Document whose value is taken
     * @return a document with the updated value
     * @throws NwException
     */
    private static Document assignCurrencyAmount(Object value) throws NwException {
        Double safeInVal;
        // Strings and numbers are parsed to a double; the BigDecimal then takes the double's
        // decimal form, e.g. 0.1 stays 0.1.
        if (value instanceof String || value instanceof Number) {
            safeInVal = LogicBlockDataUtils.getSafeNumber(value);
        } else if (value instanceof Document) {
            Document valueDoc = (Document) value;
            safeInVal = LogicBlockDataUtils.getCurrencyValueAsDouble(valueDoc);
        } else {
            throw new NwSysLBRunTimeException(ErrorCode.UNSUPPORTED_CURRENCY_FORMAT);
        }
        NwCurrencyObjectBuilder nwCurrencyObjectBuilder = new NwCurrencyObjectBuilder();
        nwCurrencyObjectBuilder.setCurrencyBigDecValue(BigDecimal.valueOf(safeInVal));
        return NwDataUtils.objectToDocument(nwCurrencyObjectBuilder);

    }

    /**
     * Method to update the value of a Currency Component or Document Property.
     * Sets correct currency type, and converts between format types.
     *
     * @param nwCtx
     * @param currencyObj The currency value object to be set
     * @param propertyName    Either Code or Amount for the currency property value being set
     * @param value       The actual currency value/object to be set
     * @param table
     * @param dataItemName
     * @return The currency object with the updated value
     * @throws NwException The error thrown if the supplied objects do not conform
     *                     to the correct formats
     */
    @LogicBlocks
    public static @Nullable Document assignCurrencyPropertyValue(NwContext nwCtx, Object currencyObj, String propertyName,
                                                                 Object value, String table, String dataItemName) throws NwException {
        if (currencyObj instanceof Currency) {
            currencyObj = ((Currency) currencyObj).getValue();
        }

        if ("code".equalsIgnoreCase(propertyName))
            return assignCurrencyCode(nwCtx, currencyObj, value, table, dataItemName);

        if ("amount".equalsIgnoreCase(propertyName)) {
            // A null amount yields null rather than an empty currency Document.
            if (value == null) {
                return null;
            }
            // An amount may only be assigned to an empty currency; the result carries no code
            // until one is assigned, after which the code assignment scales it.
            if (currencyObj != null)
                throw new NwSysLBRunTimeException(ErrorCode.NON_NULL_CURRENCY_VALUE);

            return assignCurrencyAmount(value);
        }

        //First parameter validation
        Document currencyDoc = LogicBlockDataUtils.convertToCurrencyType(currencyObj);

        //Assign the value
        currencyDoc = LogicBlockDataUtils.convertToCurrencyType(value);
        if (currencyDoc != null) {
            NwCurrencyObjectBuilder nwCurrencyObjectBuilder;
            try {
                nwCurrencyObjectBuilder = (NwCurrencyObjectBuilder) NwDataUtils.documentToObject(NwCurrencyObjectBuilder.class, currencyDoc);
            } catch (NwSysDataUtilsException ex) {
                throw new NwLBRuntimeException(ex, true, LogicBlockExecutionErrorCode.INVALID_CURRENCY_WITH_INFO,
                        table, dataItemName);
            }
            // The amount is reformatted to the decimal count of the value's own code, so a
            // whole-currency assignment also normalises scale.
            int currencyDecimals = getCurrencyDecimals(nwCtx, nwCurrencyObjectBuilder.getCurrencyCode(), table, dataItemName);
            currencyDoc = formatCurrencyOutput(nwCurrencyObjectBuilder.getCurrencyBigDecValue(), currencyDecimals, currencyDoc.getString(CURRENCY_CODE));
        }
        return currencyDoc;
    }

    @LogicBlocks
    public static void validateCurrencyOutput(Document currencyObj, String fieldName) throws NwSysLBRunTimeException {
        // A null or empty Document passes; only Documents holding an amount must also carry a
        // usable code.
        if (currencyObj == null || currencyObj.isEmpty())
            return;
        if (currencyObj.containsKey("CurrencyValue")) {
            String currencyCode = currencyObj.getString(CURRENCY_CODE, "");
            if (StringUtils.isEmpty(currencyCode) || "ERR".equalsIgnoreCase(currencyCode))
                throw new NwSysLBRunTimeException(ErrorCode.INVALID_CURRENCY_FORMAT_FIELD, fieldName);
        }
    }

    /**
     * Method to check if an object is/has empty property value
     *
     * @return true if the value is empty
     */

    @LogicBlocks
    public static boolean isEmptyCheck(Object value) {
        if (value instanceof Component) {
            try {
                value = ((Component) value).getValue();
            } catch (NwSysLBRunTimeException ex) {
                throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE, ((Component) value).getName());
            }
        }

        if (value == null)
            return true;

        // A Boolean counts as empty when false, so a false flag fails a not-empty check.
        if (value instanceof Boolean) {
            return !((Boolean) value);
        }
        if (value instanceof String) {
            // Whitespace-only text counts as empty, e.g. "  " is empty.
            return ((String) value).trim().isEmpty();

        }
        if (value instanceof Document) {
            return ((Document) value).isEmpty();
        }
        if (value instanceof Collection) {
            return CollectionUtils.isEmpty((Collection<?>) value);
        }
        // Numbers and any other types are never empty, including 0.
        return false;
    }

    @LogicBlocks
    public static boolean complexIsEmptyCheck(String fieldName, Object value) {
        if (value instanceof Component) {
            try {
                value = ((Component) value).getValue();
            } catch (NwSysLBRunTimeException ex) {
                throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE, ((Component) value).getName());
            }
        }

        if (value == null)
            return true;
        // Only a Document can yield the named field; any other non-null value is reported as not
        // empty.
        if (value instanceof Document) {
            Object fieldValue = ((Document) value).get(fieldName);
            return isEmptyCheck(fieldValue);
        }
        return false;
    }

    @LogicBlocks
    public static boolean singleSelectConditionalComparison(String dataType, Object value1, Object value2, String conditionalOperator)
            throws NwException {
        if (value1 instanceof Component)
            value1 = ((Component)value1).getValue();
        if (value2 instanceof Component)
            value2 = ((Component)value2).getValue();
        // Text single selects compare with list semantics directly; only number needs the numeric
        // path below.
        if (NW_TEXT.equalsIgnoreCase(dataType)) {
            return multiSelectConditionalComparison(value1, value2, conditionalOperator);
        }
        if (!NW_NUMBER.equalsIgnoreCase(dataType)) {
            //datatype is not one of the supported ones (text or number)
            throw new NwSysLBRunTimeException(ErrorCode.SINGLE_SELECT_DATATYPE_UNSUPPORTED, dataType);
        }

        //datatype == Number
        //A list value that does not hold exactly one item is compared as a multi select
        boolean canOnlyBeMultiSelect = false;
        Double dblValue1 = 0D;
        boolean isVal1ArrayList = false;
        if (value1 instanceof ArrayList) {
            isVal1ArrayList = true;
            // A list with zero or several items cannot reduce to one number, so the comparison
            // falls back to set semantics on the raw lists; dblValue1 stays 0 and is unused in
            // that case.
            if (((ArrayList) value1).size() != 1) {
                canOnlyBeMultiSelect = true;
            } else {
                dblValue1 = LogicBlockDataUtils.getSafeNumber(((ArrayList) value1).get(0));
            }
        } else {
            dblValue1 = LogicBlockDataUtils.getSafeNumber(value1);
        }
        Double dblValue2 = 0D;
        boolean isVal2ArrayList = false;
        if (value2 instanceof ArrayList) {
            isVal2ArrayList = true;
            if (((ArrayList) value2).size() != 1) {
                //value2 list does not hold exactly one value
                canOnlyBeMultiSelect = true;
            } else {
                //arraylist with only one item.      
                dblValue2 = LogicBlockDataUtils.getSafeNumber(((ArrayList) value2).get(0));
            }
        } else {
            //value 2 is not array list but a single value
            dblValue2 = LogicBlockDataUtils.getSafeNumber(value2);
        }

        boolean compareResult;
        // A scalar on one side is wrapped in a one-element list so both sides reach the
        // multi-select comparison as lists, e.g. 5 against [5, 7] compares {5} with {5, 7}.
        if (canOnlyBeMultiSelect) {
            List<Object> val1List = new ArrayList<>();
            List<Object> val2List = new ArrayList<>();
            if (isVal1ArrayList) {
                val1List = (List<Object>) value1;
            } else {
                val1List.add(value1);
            }
            if (isVal2ArrayList) {
                val2List = (List<Object>) value2;
            } else {
                val2List.add(value2);
            }

            compareResult = multiSelectConditionalComparison(val1List, val2List, conditionalOperator);
        } else {
            compareResult = numberTypeConditionalComparison(dblValue1, dblValue2, conditionalOperator);
        }

        return compareResult;

    }

    /**
     * Assign the value of a single select text type
     *
     * @param iString
     * @return The assigned String value
     */
    @LogicBlocks
    public static String singleSelectAssignText(Object iString) throws NwSysLBRunTimeException {
        //Value could be coming in as Object or a string
        if (iString instanceof Component) {
            iString = ((Component) iString).getValue();
        }
        try {
            if (iString == null) {
                //LB data provider returned null, must return and not check the array
                return null;
            }
            String isoString;
            if (iString instanceof ArrayList) {
                int listSize = ((ArrayList<?>) iString).size();
                // An empty list assigns an empty string, unlike a null input, which returns null.
                if (listSize == 0) {
                    //An empty list assigns an empty string
                    isoString = "";
                } else {
                    // Only the first item is used; further items in the list are ignored for text,
                    // unlike the number variant, which rejects them.
                    iString = ((ArrayList<?>) iString).get(0);//Get the first value
                    isoString = objectToString(iString);
                }
            } else {
                //Directly passed in loading assignment
                isoString = objectToString(iString);
            }
            return isoString;
        } catch (Exception ex) {
            //Exceptions from the underlying handling related to modifying component types.
            throw new NwSysLBRunTimeException(ex, true, ErrorCode.SINGLE_SELECT_ASSIGN_TEXT_ERROR);
        }
    }

    /**
     * Generic resolving of assigning values to a single select number type.
     *
     * @param iNumber
     * @return The assigned Double value
     */
    @LogicBlocks
    public static Double singleSelectAssignNumber(Object iNumber) throws NwSysLBRunTimeException {
        if (iNumber instanceof Component)
            iNumber = ((Component) iNumber).getValue();

        try {
            if (iNumber == null) {
                //LB data provider returned null, must return and not check the array
                return null;
            }

            Double isoNumber;
            if (iNumber instanceof ArrayList<?>) {
                int listSize = ((ArrayList<?>) iNumber).size();
                // A number single select needs exactly one value; empty and multi-value lists
                // raise distinct error codes.
                if (listSize == 0) {
                    throw new NwSysLBRunTimeException(ErrorCode.EMPTY_ASSIGN_SINGLE_SELECT);
                } else if (listSize > 1) {
                    //cannot convert a list with more than one value to a single number
                    throw new NwSysLBRunTimeException(ErrorCode.MORE_THAN_ONE_VALUE_ASSIGN_SINGLE_SELECT);
                }
                iNumber = ((ArrayList<?>) iNumber).get(0);//Get the first value
                //Process the value
                isoNumber = LogicBlockDataUtils.getSafeNumber(iNumber);
            } else {
                //Directly passed in loading assignment
                isoNumber = LogicBlockDataUtils.getSafeNumber(iNumber);
            }
            return isoNumber;
        } catch (Exception ex) {
            //Exceptions from the underlying handling related to modifying component types.
            throw new NwSysLBRunTimeException(ex, true, ErrorCode.SINGLE_SELECT_ASSIGN_NUMBER_ERROR);
        }
    }

    /**
     * Generic resolving of multi-select single conditional operators.
     *
     * @param value1
     * @param value2
     * @param conditionalOperator
     * @return The boolean result of the conditional comparison
     */
    @LogicBlocks
    public static boolean multiSelectConditionalComparison(Object value1, Object value2, String conditionalOperator)
            throws NwSysLBRunTimeException {
        if (value1 instanceof Component)
            value1 = ((Component) value1).getValue();
        if (value2 instanceof Component)
            value2 = ((Component) value2).getValue();

        List<Object> val1List = populateValList(value1);
        List<Object> val2List = populateValList(value2);

        // Sets give constant-time membership tests; the lists are kept because size comparisons
        // count duplicates.
        HashSet<Object> val1HashSet = new HashSet<>(val1List);
        HashSet<Object> val2HashSet = new HashSet<>(val2List);

        boolean compareResult;
        // Operators are matched case-sensitively here, unlike subtableComparison, which
        // lower-cases first; a null operator throws NullPointerException from the switch.
        switch (conditionalOperator) {
            case NW_CONDITIONAL_EQUALS:
                //check if both lists only contains the same values and the same number of values
                compareResult = (val1List.size() == val2List.size());
                if (compareResult) {
                    //same number of values
                    for (Object compVal : val1List) {
                        if (!val2HashSet.contains(compVal)) {
                            compareResult = false;
                        }
                    }
                }
                break;
            case NW_CONDITIONAL_NOT_EQUALS:
                //check if both lists are not identical
                // check every value to find if there is a leftVal that does not equal any rightVal
                compareResult = false;  //results are equal unless a var is found that is different
                for (Object compVal : val1List) {
                    if (!val2HashSet.contains(compVal)) {
                        compareResult = true;
                    }
                }

                //perform check from RHS as well
                if (!compareResult) {
                    for (Object compVal : val2List) {
                        if (!val1HashSet.contains(compVal)) {
                            compareResult = true;
                        }
                    }
                }
                //exact same variables so only the number of items on each side could be differing
                if (val1HashSet.size() != val2HashSet.size()) {
                    compareResult = true;
                }
                break;
            case NW_IS_EMPTY:
                // Empty checks look at the left side only; an empty String has already become an
                // empty list.
                return val1List.isEmpty();
            case NW_IS_NOT_EMPTY:
                return !val1List.isEmpty();
            case "in":
                //check if lhs in-list: any rhs values exists in lhs
                compareResult = false;
                // True when any right value appears on the left; an empty right list yields false.
                for (Object compVal : val2List) {
                    if (val1HashSet.contains(compVal)) {
                        compareResult = true;
                        break;
                    }
                }
                break;
            case "ni":
                //check that lhs contains none of the rhs values
                compareResult = true;
                for (Object compVal : val2List) {
                    if (val1HashSet.contains(compVal)) {
                        compareResult = false;
                        break;
                    }
                }
                break;
            case "containsall":
                //check if left hand side list contains the All values as right side
                //same as checking if right was a subset of left
                compareResult = val1HashSet.containsAll(val2HashSet);
                break;
            case "doesnotcontainall":
                //check if left hand side list does not contain all the values as right side
                //since lhs and rhs can contain non-matching vals, check if lhs contains all rhs
                //and then flip the boolean result
                compareResult = !(val1HashSet.containsAll(val2HashSet));
                break;
            default:
                //not supported conditional operator
                throw new NwSysLBRunTimeException(ErrorCode.MULTI_SELECT_INVALID_CONDITIONAL_OPERATOR,
                        conditionalOperator);
        }

        return compareResult;


    }

    private static List<Object> populateValList(Object value) throws NwSysLBRunTimeException {
        try {
            List<Object> valList;
            // Null and empty strings both become an empty list, so they compare as having no
            // values.
            if (value == null)
                valList = new ArrayList<>();
            else if (value instanceof String) {
                valList = new ArrayList<>();
                if (StringUtils.isNotEmpty((String) value))
                    valList.add(value);
            } else
                valList = (ArrayList) value;
            return valList;
        } catch (Exception ex) {
            throw new NwSysLBRunTimeException(ErrorCode.MULTI_SELECT_VALUES_UNCONVERTABLE_TO_ARRAY);
        }
    }

    //Compares the values without lower-casing them
    @LogicBlocks
    public static boolean textConditionalComparison(Object value1, Object value2, String conditionalOperator)
            throws NwSysLBRunTimeException {
        return textConditionalComparison(value1, value2, conditionalOperator, false);
    }

    @LogicBlocks
    public static boolean subtableComparison(@Nullable Object value, @NonNull String conditionalOperator)
            throws NwSysLBRunTimeException {
        errorIfStringIsEmpty("conditionalOperator", conditionalOperator);

        List<Document> valList = NwDocumentUtils.safeTypeList(value, Document.class);
        boolean compareSubtable;
        // Only the empty and not-empty checks apply to subtables; the operator is matched
        // regardless of case.
        switch (conditionalOperator.toLowerCase()) {
            case NW_IS_EMPTY:
                compareSubtable = valList.isEmpty();
                break;
            case NW_IS_NOT_EMPTY:
                compareSubtable = !valList.isEmpty();
                break;
            default:
                throw new NwSysLBRunTimeException(ErrorCode.INVALID_SUBTABLE_CONDITIONAL, conditionalOperator);
        }
        return compareSubtable;
    }

    @LogicBlocks
    public static boolean complexConditionalComparison(String field1, Object value1, String field2, Object value2, String conditionalOperator)
            throws NwSysLBRunTimeException {
        Object valueLHS = value1;
        Object valueRHS = value2;
        boolean compareResult;
        //extract the lhs and rhs values according to their fields
        if (!field1.isEmpty()) {
            if (value1 != null) {
                valueLHS = ((Document) value1).get(field1);
            }
        }
        if (!field2.isEmpty()) {
            if (value2 != null) {
                valueRHS = ((Document) value2).get(field2);
            }
        }

        //perform the conditional logic
        compareResult = textConditionalComparison(valueLHS, valueRHS, conditionalOperator);

        return compareResult;
    }
}
