package net.sysaza.dataaccess.logicblocks;

import static net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException.ErrorCode.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.calendaring.model.CalendarDefinition;
import net.sysaza.calendaring.model.CalendarSubscription;
import net.sysaza.calendaring.model.CalendarTimePeriod;
import net.sysaza.calendaring.model.ExcludedDateEventCriteria;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.autofields.AutomaticNumberDefinition;
import net.sysaza.dataaccess.autofields.AutomaticNumberPattern;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException.ErrorCode;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.dataaccess.nate.CompensatingTransaction;
import net.sysaza.dataaccess.nate.CompensatingTransactionService;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.schemavalidate.CurrencyTypeHandler;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.transitions.WorkflowLogicBlockTransition;
import net.sysaza.debugging.DebugInstructionsHandler;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.date.DateSystemType;
import net.sysaza.logicblocks.components.datetime.Datetime;
import net.sysaza.logicblocks.components.multiselect.MultiSelectSet;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.logicblocks.components.numeric.NumericConstant;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.logicblocks.components.text.TextSystem;
import net.sysaza.logicblocks.components.text.TextSystemType;
import net.sysaza.logicblocks.components.truefalse.TrueFalse;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.exceptions.ConvertCurrencyException;
import net.sysaza.logicblocks.exceptions.DateTimeException;
import net.sysaza.logicblocks.exceptions.ExecuteReportException;
import net.sysaza.logicblocks.exceptions.QueueBackgroundLBException;
import net.sysaza.logicblocks.lbcaller.LBFinishedWithErrorsException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.metadata.CurrencyPrecision;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObjectBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.reporting.executions.ReportExecRequest;
import net.sysaza.reporting.executions.ReportExecRequestBuilder;
import net.sysaza.reporting.executions.ReportExecutionBase;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwSysUtilException;
import net.sysaza.utilities.NwTimeUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.MessageSource;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.function.NwConsumer;
import net.sysaza.utilities.logicblocks.LogicBlockCallStackEntry;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import net.sysaza.utilities.stream.NwStream;
import net.sysaza.utilities.telemetry.session.ExternalEndpointTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jsoup.Jsoup;

/**
 * This is a helper class for evaluating LogicBlock-related conditions and similar activities.
 *
 */
@SuppressWarnings({"unused", "initialization.fields.uninitialized", "ConstantConditions", "PMD.CommentSize"})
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
    /** Names of the document source and the variable that the inspection lists leave out. */
    private static final String DOLLARS = "$";
    private static final String VARIABLE_ID_THIS = "this";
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
                currencyBuilder = NwDataUtils.documentToObject(NwCurrencyObjectBuilder.class, (Document) currencyObj);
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
                nwCurrencyObjectBuilder = NwDataUtils.documentToObject(NwCurrencyObjectBuilder.class, currencyDoc);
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

    /**
     * Compares two text values, unwrapping Components first; operators are eq, ne and contains in
     * any case. A null conditionalOperator raises NullPointerException at the toLowerCase call.
     */
    @LogicBlocks
    public static boolean textConditionalComparison(Object value1,
                                                    Object value2,
                                                    String conditionalOperator,
                                                    boolean lowerCaseComparison) throws NwSysLBRunTimeException {
        //Default to false in this one
        boolean compareResult = false;

        if (value1 instanceof Component) {
            value1 = ((Component)value1).getValue();
        }
        if (value2 instanceof Component) {
            value2 = ((Component)value2).getValue();
        }

        //Operators may arrive in any case
        conditionalOperator = conditionalOperator.toLowerCase();

        // If either argument is empty, handle specially.
        if (isEmptyCheck(value1) || isEmptyCheck(value2)) {

            // If only value1 is empty the result is false; in this branch value2 must also be
            // empty otherwise, so only "both empty" yields true.
            if (isEmptyCheck(value1) && !isEmptyCheck(value2)) {
               compareResult = false; // Indicate anything cannot be contained by or equal a null ptr.
            } else if  (!isEmptyCheck(value1)) {
                    compareResult = false; // But NOTHING can be contained "by" or equal a blank string...
            } else {
                 compareResult = true; // Both are empty/null      
            }

            // Always return results of an "EQ" or "CONTAINS" operation immediately.
            if (StringUtils.equalsAny(conditionalOperator, "eq", "contains")) {
               return compareResult;
            }

            // For a negation operator, invert the equality result.
            if ("ne".equals(conditionalOperator)) {
               return !compareResult;
            }

            // Any operator other than eq, contains or ne gives false when a side is empty, without
            // raising an error.
            return false;

        } else {

            String val1;
            String val2;

            try {
               // Non-text values fail this cast and are reported as an invalid text comparison
               // instead of a ClassCastException.
               val1 = (String) value1;
               val2 = (String) value2;

               if (lowerCaseComparison) {
                  // Case insensitive comparison
                  val1 = val1.toLowerCase();
                  val2 = val2.toLowerCase();
               }

            } catch (Exception ex) {
               // Return an exception that indicates the eval errored.
               throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_VALUE_COMPARISON);
            }

            // An unknown operator matches no case and the method returns false rather than
            // throwing.
            switch (conditionalOperator) {
                case "eq":
                    compareResult = StringUtils.equals(val1, val2);
                    break;
                case "ne":
                    compareResult = !StringUtils.equals(val1, val2);
                    break;
                case "contains":
                    // StringUtils.contains is true when val2 occurs anywhere in val1, so "abc"
                    // contains "b" but "b" does not contain "abc".
                    compareResult = StringUtils.contains(val1, val2);
                    break;
            }
        }

        return compareResult;
    }

    /**
     * Compares true/false values; isempty and isnotempty look only at value1, all other operators
     * coerce both sides through getSafeTrueFalseValue.
     */
    @LogicBlocks
    public static boolean trueFalseTypeConditionalComparison(Object value1,
                                                             Object value2,
                                                             String conditionalOperator) throws NwSysLBRunTimeException {
        boolean tfVal1;
        boolean tfVal2;

        if (value1 instanceof Component) {
            value1 = ((Component)value1).getValue();
        }
        if (value2 instanceof Component) {
            value2 = ((Component)value2).getValue();
        }

        //These will return either true or false
        if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return true;
            } else{
                return false;
            }
        } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return false;
            } else {
                return true;
            }
        }

        //Not isempty, so lets continue
        tfVal1 = getSafeTrueFalseValue(value1);
        // value2 is converted even for istrue and isfalse, so an unconvertible value2 still throws
        // there.
        tfVal2 = getSafeTrueFalseValue(value2);

        switch (conditionalOperator.toLowerCase()) {
            case "eq":
                return tfVal1 == tfVal2;
            case "ne":
                return tfVal1 != tfVal2;
            case "istrue":
                return tfVal1;
            case "isfalse":
                return !tfVal1;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_CONDITIONAL_OPERATOR);
        }
    }

    /**
     * null maps to false and text maps to true only for "true" or "yes" in any case; "1", "y" and
     * other text give false. Any other type throws.
     */
    @LogicBlocks
    public static boolean getSafeTrueFalseValue(Object value) throws NwSysLBRunTimeException {
        String checkVal;
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            checkVal = ((String) value).toLowerCase();
            return StringUtils.equalsAny(checkVal, "true", "yes");
        }
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_VALUE);
    }

    /**
     * Empty checks run before the null test, so isempty on a Numeric wrapper is decided by
     * isEmptyCheck, while eq and the like route null or null-valued Numerics to
     * nullInConditionalComparison.
     */
    @LogicBlocks
    public static boolean numberTypeConditionalComparison(Object value1, Object value2, String conditionalOperator) throws NwException {

        
        // Normalize objects types if passed in as Components
          Double val1;
          Double val2;
          
       if (value1 instanceof Component) {
           value1 = ((Component)value1).getValue();
       }
       if (value2 instanceof Component) {
           value2 = ((Component)value2).getValue();
       }
       
       if ("isempty".equalsIgnoreCase(conditionalOperator)) {
           if (isEmptyCheck(value1)){
               return true;
           } else{
               return false;
           }
       } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
           if (isEmptyCheck(value1)){
               return false;
           } else {
               return true;
           }
       }
     
       boolean evalResult;
       if (numberIsNull(value1) || numberIsNull(value2)) {
           evalResult =  nullInConditionalComparison(value1, value2, conditionalOperator);
       } else {
           val1 = LogicBlockDataUtils.getSafeNumber(value1);
           val2 = LogicBlockDataUtils.getSafeNumber(value2);
           evalResult =  LogicBlockDataUtils.validNumbersConditionalComparison(val1, val2, conditionalOperator);
       }
       return evalResult;

   }


   /**
    * A Numeric with a null value counts as null, matching convertCompoundNull so both see the same
    * operands as missing.
    */
   private static boolean numberIsNull(Object value) throws NwSysLBRunTimeException {
        if (value instanceof Numeric) {
            return ((Numeric) value).getValue() == null;
        } else {
            return value == null;
        }
    }

   /**
    * Unlike the other comparisons, the empty checks here run before Components are unwrapped, so
    * isEmptyCheck receives the Component itself.
    */
   @LogicBlocks
   public static boolean timeTypeConditionalComparison(NwContext nwCtx, Object value1, Object value2, String conditionalOperator) throws NwSysLBRunTimeException, NwSysUtilException {

        if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return true;
            } else{
                return false;
            }
        } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return false;
            } else {
                return true;
            }
        }
        
        if (value1 instanceof Component) {
           value1 = ((Component)value1).getValue();
       }
       if (value2 instanceof Component) {
           value2 = ((Component)value2).getValue();
       }
       boolean evalResult;
       if (value1 == null || value2 == null) {
           evalResult = nullInConditionalComparison(value1, value2, conditionalOperator);
       } else {
           // Both sides are read as epoch milliseconds; the cast assumes getSafeTimeInMilliSec
           // returns a Long for non-null input.
           Long val1 = (Long) getSafeTimeInMilliSec(nwCtx, value1, null);
           Long val2 = (Long) getSafeTimeInMilliSec(nwCtx, value2, null);
           evalResult = LogicBlockDataUtils.validNumbersConditionalComparison(val1, val2, conditionalOperator);
       }
       return evalResult;

    }

   /**
    * Components are not unwrapped here; values go straight to getSafeLong.
    */
   @LogicBlocks
   public static boolean durationTypeConditionalComparison(Object value1, Object value2, String conditionalOperator) throws NwException{
       if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return true;
            } else{
                return false;
            }
        } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return false;
            } else {
                return true;
            }
        }
     
        boolean evalResult;
        if (value1 == null || value2 == null) {
            evalResult = nullInConditionalComparison(value1, value2, conditionalOperator);
        } else {
           long val1 = LogicBlockDataUtils.getSafeLong(value1);
           long val2 = LogicBlockDataUtils.getSafeLong(value2);
           evalResult = LogicBlockDataUtils.validNumbersConditionalComparison(val1, val2, conditionalOperator);
        }
        return evalResult;
   }

    @LogicBlocks
    public static boolean dateTimeTypeConditionalComparison(@Nullable Object lhsDateTime,
                                                            @Nullable Object rhsDateTime,
                                                            @NonNull  String conditionalOperator)
                throws NwSysLBRunTimeException, DateTimeException  {

        // Runs first so that an empty operator fails before any unwrapping or parsing.
        errorIfStringIsEmpty("conditionalOperator", conditionalOperator);

        if (lhsDateTime instanceof Component) {
            lhsDateTime = ((Component)lhsDateTime).getValue();
        }
        if (rhsDateTime instanceof Component) {
            rhsDateTime = ((Component)rhsDateTime).getValue();
        }

        // Null operands go through text comparison: eq and contains are true only when both are
        // empty, ne is its inverse, and ordering operators give false.
        if (lhsDateTime==null || rhsDateTime == null) {
            // Compare null date-times.
            return textConditionalComparison(lhsDateTime, rhsDateTime, conditionalOperator);
        }
        String isoDateTimeLHS = getDateTimeValue(lhsDateTime);
        ZonedDateTime dateTime1 = NwDateUtils.toZonedDateTime(isoDateTimeLHS);
        if (dateTime1==null) {
            throw new DateTimeException(LogicBlockExecutionErrorCode.DATETIME_PARSE_FAILURE_LHS_CONDITIONAL, String.valueOf(lhsDateTime));
        }
        String isoDateTimeRHS = getDateTimeValue(rhsDateTime);
        ZonedDateTime dateTime2 = NwDateUtils.toZonedDateTime(isoDateTimeRHS);
        if (dateTime2==null) {
            throw new DateTimeException(LogicBlockExecutionErrorCode.DATETIME_PARSE_FAILURE_RHS_CONDITIONAL, String.valueOf(rhsDateTime));
        }

        // Instants are compared, so the same instant in different zones is equal for every operator.
        int compareValue = dateTime1.toInstant().compareTo(dateTime2.toInstant());

        switch (conditionalOperator.toLowerCase()) {
            case "eq":
                return dateTime1.isEqual(dateTime2);
            case "ne":
                return !dateTime1.isEqual(dateTime2);
            case "ge":
                return compareValue >= 0;
            case "gt":
                return compareValue > 0;
            case "le":
                return compareValue <= 0;
            case "lt":
                return compareValue < 0;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_CONDITIONAL_OPERATOR, conditionalOperator);
        }
    }

    @LogicBlocks
    static boolean isCurrency(Object value1) {

       // A currency value is a Document holding a CurrencyValue key; the code itself is checked
       // separately.
       return (value1 instanceof Document) && ((Document) value1).containsKey("CurrencyValue");

    }

    /**
     * Only Currency components are unwrapped here. Only isempty is decided before validation, so a
     * malformed non-null LHS throws even for isnotempty.
     */
    @LogicBlocks
    public static boolean currencyTypeConditionalComparison(Object value1, Object value2, String conditionalOperator)
        throws NwException {

        Document currencyValue1;
        Document currencyValue2;
        if (value1 instanceof Currency) {
            value1 = ((Currency)value1).getValue();
        }
        if (value2 instanceof Currency) {
            value2 = ((Currency)value2).getValue();
        }
        if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            return isEmptyCheck(value1);
        }
        if (value1 != null) {
            isValidLeftHandSideCurrency(value1);
            currencyValue1 = (Document) value1;
            if ("isnotempty".equalsIgnoreCase(conditionalOperator)){
                return !isEmptyCheck(value1);
            }
            if (value2 != null) {
                // The literal "ZeroCurrency" in any case skips RHS validation and the currency
                // code check.
                if (value2 instanceof String && ("ZeroCurrency".equalsIgnoreCase((String) value2))) {
                    // A ZeroCurrency RHS compares the LHS amount against 0.
                    return numberTypeConditionalComparison(currencyValue1.get("CurrencyValue"), 0, conditionalOperator);
                }

                isValidRightHandSideCurrency(value2);
                currencyValue2 = (Document) value2;

                //Check the currency codes, the amounts get compared during validCurrencyTypesConditionalComparison
                if (currencyValue1.getString("CurrencyCode").compareToIgnoreCase(currencyValue2.getString("CurrencyCode"))!=0) {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.COMPARING_DIFFERENT_CURRENCY_CODES);
                } else {
                    return LogicBlockDataUtils.validCurrencyTypesConditionalComparison(currencyValue1, currencyValue2, conditionalOperator);
                }
            } else { // RHS is null

                return nullInConditionalComparison(value1, value2, conditionalOperator);

            }

        } else {  // LHS is null

            if ("isnotempty".equalsIgnoreCase(conditionalOperator)){
                return !isEmptyCheck(value1);
            }
            // Validate the RHS as a currency unless it is ZeroCurrency.
            if (value2 != null && !(value2 instanceof String && "ZeroCurrency".equalsIgnoreCase((String) value2))) {
                isValidRightHandSideCurrency(value2);

            }

            return nullInConditionalComparison(value1, value2, conditionalOperator);

        }

    }

    private static void isValidLeftHandSideCurrency(Object value) throws NwSysLBRunTimeException {
        isValidCurrency(value,
            NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE_LEFT_HAND_SIDE,
            NwSysLBRunTimeException.ErrorCode.INVALID_CURRENCY_OBJECT_LEFT_HAND_SIDE);
    }

    private static void isValidRightHandSideCurrency(Object value) throws NwSysLBRunTimeException {
        isValidCurrency(value,
            NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE_RIGHT_HAND_SIDE,
            NwSysLBRunTimeException.ErrorCode.INVALID_CURRENCY_OBJECT_RIGHT_HAND_SIDE);
    }

    /**
     * A value passes only as a Document with CurrencyValue and a CurrencyCode that is neither
     * empty nor "ERR" in any case.
     */
    private static void isValidCurrency(Object value,
                                        NwSysLBRunTimeException.ErrorCode missingCodeErrorCode,
                                        NwSysLBRunTimeException.ErrorCode invalidCurrencyObjectErrorCode) throws NwSysLBRunTimeException {
        if (!(value instanceof Document) || !((Document) value).containsKey("CurrencyValue")) {
            throw new NwSysLBRunTimeException(invalidCurrencyObjectErrorCode);
        } else {
            String cd1 = ((Document) value).getString("CurrencyCode", "");
            if (StringUtils.isEmpty(cd1) || "ERR".equalsIgnoreCase(cd1)) {
                throw new NwSysLBRunTimeException(missingCodeErrorCode);
            }
        }
    }

    //Check that a currency math result carries a currency code
   @LogicBlocks
   public static Document formatMathOutput (Object currencyOutputVariable, Document currencyOutputValue) throws NwException {

       // Unwraps a Currency and recurses, so the value is then handled by the Document overload.
       if (currencyOutputVariable instanceof Currency) {
           return formatMathOutput(((Currency)currencyOutputVariable).getValue(), currencyOutputValue);

       } else if (currencyOutputVariable != null && !(currencyOutputVariable instanceof Document)) {
           throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_DATA_TYPE_MISMATCH);

       } else {
           return formatMathOutput((Document) currencyOutputVariable, currencyOutputValue);
       }
   }

   /**
    * A null result passes through as null; a non-null result must carry a usable code.
    * currencyOutputVariable is not read here.
    */
   private static @Nullable Document formatMathOutput(Document currencyOutputVariable, Document currencyOutputValue) throws NwException {
       if (currencyOutputValue == null) {
           return null;
       }
       String currencyOutputValueCode = currencyOutputValue.getString("CurrencyCode", "");
       if (StringUtils.isEmpty(currencyOutputValueCode) || "ERR".equalsIgnoreCase(currencyOutputValueCode)) {
           throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_MATH_NEEDS_CODE);
       }
       return currencyOutputValue;
   }

   @LogicBlocks
   //Compares values where at least one side may be null
   private static boolean nullInConditionalComparison(Object value1, Object value2, String conditionalOperator) throws NwSysLBRunTimeException {

       value1 = convertCompoundNull(value1);
       value2 = convertCompoundNull(value2);
       // For ne the result is true when exactly one side is null, and false when both are null.
       if (conditionalOperator.toLowerCase().compareTo("ne") == 0) {
           return value1 == null && value2 != null || value1 != null && value2 == null;
       } else {
           boolean evalResult = false;
           // When both are null, eq, le and ge give true; every other operator, including lt and
           // gt, gives false. One null side gives false for all of these.
           if (value1 == null && value2 == null) {
               switch (conditionalOperator.toLowerCase()) {
                   case "eq":
                       evalResult = true;
                       break;
                   case "le":
                       evalResult = true;
                       break;
                   case "ge":
                       evalResult = true;
                       break;
                   default:
                       evalResult = false;
                       break;
               }
           }
           return evalResult;
       }
   }

    private static Object convertCompoundNull(Object value) throws NwSysLBRunTimeException {
       if (value instanceof Numeric) {
           if ((((Numeric) value).getValue() == null)) {
               value = null;
           }
       }
       return value;
    }

    /**
     * Converts a date value to its ISO date string.
     * @param iDate is the date to be converted.
     * @return the converted string, or null when there is no date.
     * @throws NwSysLBRunTimeException on errors.
     */
   @LogicBlocks
   public static String dateToMongoDBDate(Object iDate) throws NwSysLBRunTimeException {
        if (iDate instanceof Component) {
           iDate = ((Component)iDate).getValue();
        }

        // Returns null both for a missing value and for types getDateValue does not recognize.
        if (iDate == null) { return null; }

        Date workDate = getDateValue(iDate);
        if (workDate == null) { return null; }
        return NwDateUtils.toISOSimpleDate(workDate.getTime());
    }

    /**
     * Accepts Date, epoch millis as Long, a Mongo Document with a "$date" long, or a date string;
     * any other type returns null without an error.
     */
    @LogicBlocks
    public static Date getDateValue(Object iDate) throws NwSysLBRunTimeException {
        if (iDate instanceof Component) {
           iDate = ((Component)iDate).getValue();
        }
        Date workDate = null;
        if (iDate instanceof Date) {
            workDate = (Date) iDate;

        } else if (iDate instanceof Long) {
            // Also handle dates as epoch long values.
            workDate = new Date((Long) iDate);

        } else if (iDate instanceof Document) {
            // It may be a date in a not normalized form coming from Mongo.
            workDate = new Date(((Document) iDate).getLong("$date"));

        } else if (iDate instanceof String) {
            // Parse a date string.
            try {
                workDate = NwDateUtils.toDateTime(iDate);
                // Blank text is no date; other text that is no date is an error.
                if (workDate == null && StringUtils.isNotBlank((String) iDate)) {
                    throw new IllegalArgumentException((String) iDate);
                }
            } catch (Exception ex) {
                // Return an exception we can use.
                throw new NwSysLBRunTimeException(ex, true,
                        NwSysLBRunTimeException.ErrorCode.ERROR_GET_DATE_VALUE,  (String) iDate);
            }
        }
        return workDate;
    }

    protected static Date getDateValueNoTime(Object iDate) throws NwSysLBRunTimeException {
       Date date1 = getDateValue(iDate);
       if (date1 == null) return null;
       // Truncating to the day start makes dateCompare ignore the time, so 10:00 and 18:00 of one
       // day compare eq.
       return DateUtils.truncate(date1, Calendar.DAY_OF_MONTH);
    }

   @LogicBlocks
   public static boolean dateCompare(Object iDate1,
                                     Object iDate2,
                                     String conditionalOperator) throws NwSysLBRunTimeException {

       if ("isempty".equalsIgnoreCase(conditionalOperator)) {
           if (isEmptyCheck(iDate1)){
               return true;
           } else{
               return false;
           }
       } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)){
           if (isEmptyCheck(iDate1)){
               return false;
           } else {
               return true;
           }
       }

      boolean evalResult = false;
      if (iDate1 instanceof Component) {
          iDate1 = ((Component)iDate1).getValue();
      }
      if (iDate2 instanceof Component) {
          iDate2 = ((Component)iDate2).getValue();
      }

      Date date1 = getDateValueNoTime(iDate1);
      Date date2 = getDateValueNoTime(iDate2);
      if (date1 == null || date2 == null) {
          // cannot compare date to null if null is a parameter.
          evalResult = nullInConditionalComparison(date1, date2, conditionalOperator);

      } else {
          // An unknown operator matches no case and leaves the result false.
          switch (conditionalOperator.toLowerCase()) {
              case "eq":
                  evalResult = date1.compareTo(date2) == 0;
                  break;
              case "ge":
                  evalResult = date1.compareTo(date2) > 0 || date1.compareTo(date2) == 0;
                  break;
              case "gt":
                  evalResult = date1.compareTo(date2) > 0;
                  break;
              case "le":
                  evalResult = date1.compareTo(date2) < 0 || date1.compareTo(date2) == 0;
                  break;
              case "lt":
                  evalResult = date1.compareTo(date2) < 0;
                  break;
              case "ne":
                  evalResult = date1.compareTo(date2) != 0;
                  break;
          }
      }
      return evalResult;
   }

   //Null operands default to zero
    @LogicBlocks
    public static Double numberMath(Double value1, Double value2, String mathOperation) throws NwSysLBRunTimeException{
       // Null operands become 0.0, so 5 plus null gives 5 and null times 5 gives 0.
       if (value1 == null) {value1 = 0.0;}

       if (value2 == null) {value2 = 0.0;}

        try {
            // BigDecimal.valueOf uses the double's shortest text form, so 0.1 plus 0.2 gives 0.3
            // rather than 0.30000000000000004.
            BigDecimal bd1 = BigDecimal.valueOf(value1);
            BigDecimal bd2 = BigDecimal.valueOf(value2);
            switch (mathOperation.toLowerCase()) {
                case "sum" :
                case "plus" :
                case "add" :
                    return bd1.add(bd2).doubleValue();
                case "subtract" :
                case "minus" :
                case "sub" :
                    return bd1.subtract(bd2).doubleValue();
                case "multiply" :
                    return bd1.multiply(bd2).doubleValue();
                case "divide" :
                    //Check the divisor
                    getSafeDivisor(value2);
                    try {
                        // The exact divide throws ArithmeticException for non-terminating results
                        // such as 1 / 3, which then retries at 15 places: 0.333333333333333.
                        return bd1.divide(bd2).doubleValue();
                    } catch (ArithmeticException e){
                        //Non-terminating result, round to 15 decimals
                        return bd1.divide(bd2, INFINITE_DECIMAL_DEFAULT, RoundingMode.HALF_UP).doubleValue();
                    }

                default: throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMBER_MATH_OPERATION);
            }

        } catch (Exception ex) {
            // Every failure, including the unknown-operation error above, is rewrapped as
            // NUMBER_MATH_ERROR.
            throw new NwSysLBRunTimeException(ex, true,
                    NwSysLBRunTimeException.ErrorCode.NUMBER_MATH_ERROR);
        }

    }


    /**
     * A null amount is rejected because there is nothing to round.
     */
    static Document formatCurrencyOutput(BigDecimal opResult, int storedDecimals, String currencyCode) {

        if (opResult == null) {
            throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.NULL_CURRENCY_AMOUNT_WHEN_FORMATTING_OUTPUT);
        }

        // Set the result to the number of stored decimals.
        opResult = opResult.setScale(storedDecimals, RoundingMode.HALF_UP);

        Document outputCurrency = null;
        NwCurrencyObjectBuilder nwCurrencyObjectBuilder = new NwCurrencyObjectBuilder()
                .setCurrencyBigDecValue(opResult)
                .setCurrencyCode(currencyCode)
                .setCurrencyDecimals(storedDecimals, RoundingMode.HALF_UP);

        try {
            // A conversion failure is reported as an invalid currency.
            outputCurrency = NwDataUtils.objectToDocument(nwCurrencyObjectBuilder);

        } catch (NwSysDataUtilsException ex) {

            throw new NwLBRuntimeException(ex, true,
                    LogicBlockExecutionErrorCode.INVALID_CURRENCY);
        }
        return outputCurrency;
    }

	private static @NonNull ZonedDateTime systemDateTimeMath(@NonNull ZonedDateTime inputDateTime, @NonNull final String modType)
			throws NwSysLBRunTimeException
	{
		errorIfValueIsNull("inputDateTime", inputDateTime);
		errorIfValueIsNull("modType", modType);
		// The time is dropped first, so every system modifier returns midnight in the input's
		// zone.
		inputDateTime = inputDateTime.truncatedTo(ChronoUnit.DAYS);
		switch (modType.toLowerCase())
		{
			case "firstdayofmonth":
				return inputDateTime.with(TemporalAdjusters.firstDayOfMonth());
			case "lastdayofmonth":
				return inputDateTime.with(TemporalAdjusters.lastDayOfMonth());
			case "firstdayofyear":
				return inputDateTime.with(TemporalAdjusters.firstDayOfYear());
			case "lastdayofyear":
				return inputDateTime.with(TemporalAdjusters.lastDayOfYear());
			case "firstdayofweek":
				// Weeks run Sunday to Saturday. A Sunday input maps to itself here, and a Saturday
				// input maps to itself for the last day.
				return inputDateTime.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
			case "lastdayofweek":
				return inputDateTime.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
			case "firstdayofcalendarquarter":
				// Moves to the quarter's first month, then its first day, e.g. 14 Aug maps to 1
				// Jul.
				return inputDateTime.with(inputDateTime.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters.firstDayOfMonth());
			case "lastdayofcalendarquarter":
				ZonedDateTime firstDayOfQuarter = inputDateTime.with(inputDateTime.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters
					.firstDayOfMonth());
				// The last quarter day is the end of the month two months after the quarter start,
				// e.g. 1 Jul gives 30 Sep.
				return firstDayOfQuarter.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());
			default:
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_MODIFIER, modType);
		}
	}

	private static @NonNull ZonedDateTime addDateTime(@NonNull final ZonedDateTime inputDateTime, @NonNull final String modType, final long modValue)
			throws NwSysLBRunTimeException
	{
		errorIfValueIsNull("inputDateTime", inputDateTime);
		errorIfValueIsNull("modType", modType);
		switch (modType.toLowerCase())
		{
			case "day":
				return inputDateTime.plusDays(modValue);
			case "week":
				return inputDateTime.plusWeeks(modValue);
			case "month":
				return inputDateTime.plusMonths(modValue);
			case "year":
				return inputDateTime.plusYears(modValue);
			case "duration":
				// "duration" values are milliseconds, not days.
				return inputDateTime.plus(modValue, ChronoUnit.MILLIS);
			default:
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_MODIFIER, modType);
		}
	}

	@LogicBlocks
	public static @NonNull ZonedDateTime dateTimeMath(@NonNull final ZonedDateTime inputDateTime, @NonNull final String mathOperation,
			@NonNull final String modType, @Nullable final Object modValue)
			throws NwException
	{
		errorIfValueIsNull("inputDateTime", inputDateTime);
		errorIfValueIsNull("mathOperation", mathOperation);
		if ("system".equalsIgnoreCase(mathOperation))
		{
			return systemDateTimeMath(inputDateTime, modType);
		}
		else if ("add".equalsIgnoreCase(mathOperation))
		{
			final long safeModValue = LogicBlockDataUtils.getSafeLong(modValue);

			return addDateTime(inputDateTime, modType, safeModValue);
		}
		else if ("subtract".equalsIgnoreCase(mathOperation))
		{
			// Subtraction reuses addition with a negated amount. getSafeLong of Long.MIN_VALUE
			// would stay negative after negation.
			final long safeModValue = LogicBlockDataUtils.getSafeLong(modValue) * -1L;

			return addDateTime(inputDateTime, modType, safeModValue);
		}
		else
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_MATH_OPERATOR, mathOperation);
		}
	}

	// /////
	// Methods associated with the DateTime components and their conversion to and from Strings
	// /////

	@LogicBlocks
	public static @NonNull ZonedDateTime convertDateTimeStringToZonedDateTime(final String dateTime)
			throws NwSysLBRunTimeException
	{
		final ZonedDateTime zonedDateTime = NwDateUtils.toZonedDateTime(dateTime);
		final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
		if (zonedDateTime != null)
		{
			return zonedDateTime;
		}
		else
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_FORMAT_CORRECT_FORMAT, dateTime,
					dateTimeFormatter.toString());
		}
	}

	@LogicBlocks
	public static String convertZonedDateTimeToDateTimeString(final ZonedDateTime zonedDateTime)
	{
		return NwDateUtils.toISODateTime(zonedDateTime);
	}

	@LogicBlocks
	public static Date dateMath(final Object iDate, @NonNull String mathOperation, @NonNull final String opUnit, Object opValue)
			throws NwSysLBRunTimeException
	{
		errorIfStringIsEmpty("mathOperation", mathOperation);
		errorIfStringIsEmpty("opUnit", opUnit);
		if (iDate == null)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_DATE_IN_DATE_MATH);
		}
		if (opValue instanceof Component)
		{
			opValue = ((Component) opValue).getValue();
		}
		// This is only a placeholder, since every path either assigns a value or throws. An
		// unknown opUnit falls to default and returns the unchanged date with its time removed.
		Date resultDate = new Date();
		try
		{
			// The time of day is dropped before the arithmetic, so results are whole dates except
			// for "duration".
			final Date workDate = getDateValueNoTime(iDate);
			switch (mathOperation.toLowerCase())
			{
				case "sum":
				case "plus":
				case "add":
					mathOperation = "add";
					break;
				case "subtract":
				case "minus":
				case "sub":
					mathOperation = "sub";
					break;
				case "system":
					// leave mathOperation as system
					mathOperation = "system";
					break;
				default:
					throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_MATH_OPERATION);
			}
			if ("system".equalsIgnoreCase(mathOperation))
			{
				resultDate = getSystemDate(opUnit, workDate);
			}
			else
			{
				int safeOpValue = LogicBlockDataUtils.getSafeInteger(opValue);
				if ("sub".equals(mathOperation))
				{
					// Negation turns subtraction into addition for all units, "duration" included.
					safeOpValue = safeOpValue * -1;
				}
				switch (opUnit.toLowerCase())
				{
					case "day":
					case "days":
						resultDate = DateUtils.addDays(workDate, safeOpValue);
						break;
					case "month":
					case "months":
						resultDate = DateUtils.addMonths(workDate, safeOpValue);
						break;
					case "week":
					case "weeks":
						resultDate = DateUtils.addWeeks(workDate, safeOpValue);
						break;
					case "year":
					case "years":
						resultDate = DateUtils.addYears(workDate, safeOpValue);
						break;
					case "duration":
						resultDate = DateUtils.addMilliseconds(workDate, safeOpValue);
						break;
					default:
						break;
				}
			}
		}
		catch (final Exception ex)
		{
			// Every failure is wrapped as DATE_MATH_ERROR, including the
			// INVALID_DATE_MATH_OPERATION thrown inside this try block.
			throw new NwSysLBRunTimeException(ex, true, NwSysLBRunTimeException.ErrorCode.DATE_MATH_ERROR);
		}
		return resultDate;
	}

	@LogicBlocks
	public static Object multiSelectFieldActions(final String assignAction, final Object inputObject, final Object outputObject,
			String inputLookupType, String outputLookupType, final String inputDataType, final String outputDataType)
			throws NwSysLBRunTimeException
	{
		// Simple validation of the lookup types and data types; non-array values are allowed
		// on plain text fields.

		// validation occurs on the input field
		if (inputLookupType == null)
		{
			inputLookupType = StringUtils.EMPTY;
		}
		if (outputLookupType == null)
		{
			outputLookupType = StringUtils.EMPTY;
		}
		if (!inputLookupType.isEmpty())
		{
			// If we have a lookup type on the input field, make sure it is a valid one
			if (!("single".equalsIgnoreCase(inputLookupType) || "multiple".equalsIgnoreCase(inputLookupType)))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_LOOKUP_TYPE_INPUT,
						inputLookupType);
			}
		}
		else if (!("text".equalsIgnoreCase(inputDataType) || "number".equalsIgnoreCase(inputDataType)))
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_DATA_TYPE_INPUT, inputDataType);
		}

		if (!outputLookupType.isEmpty())
		{
			// if we have a lookup type on the output field, make sure it is a valid one
			if (!("single".equalsIgnoreCase(outputLookupType) || "multiple".equalsIgnoreCase(outputLookupType)))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_LOOKUP_TYPE_OUTPUT,
						outputLookupType);
			}
		}
		else if (!("text".equalsIgnoreCase(outputDataType) || "number".equalsIgnoreCase(outputDataType)))
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_DATA_TYPE_OUTPUT, outputDataType);
		}

		final List<Object> resultMS = multiSelectFieldActions(assignAction, inputObject, outputObject);

		// plain text or number outputs without lookups, and single lookups, only get the first value
		if (StringUtils.isEmpty(outputLookupType) &&
				StringUtils.equalsAnyIgnoreCase(outputDataType, "text", "number") ||
				StringUtils.equalsIgnoreCase(outputLookupType, "single"))
		{
			if (resultMS.isEmpty())
			{
				return null;
			}
			return resultMS.get(0);
		}
		return resultMS;
	}

	/**
	 * Constantly return a ArrayList of the combination, regardless of parameter type.
	 */
	@LogicBlocks
	public static List<Object> multiSelectFieldActions(final String assignAction, final Object inputObject, final Object outputObject)
			throws NwSysLBRunTimeException
	{
		List<Object> inputValues;
		List<Object> outputValues;
		try
		{
			if (inputObject == null)
			{
				inputValues = new ArrayList<>();
			}
			else if (inputObject instanceof Number)
			{
				inputValues = new ArrayList<>();
				inputValues.add(inputObject);
			}
			else if (inputObject instanceof String)
			{
				inputValues = new ArrayList<>();
				inputValues.addAll(LogicBlockRunTimeHelpers.plainTextToMultiselect(inputObject.toString()));
			}
			else
			{
				// Any input other than null, Number or String must be an ArrayList, or the cast
				// fails and becomes MULTI_SELECT_UNCONVERTABLE_TO_ARRAYLIST. The caller's list is
				// used directly, not copied.
				final ArrayList<Object> in = (ArrayList<Object>) inputObject;
				inputValues = in;
			}

			if (outputObject == null)
			{
				outputValues = new ArrayList<>();
			}
			else if (outputObject instanceof String || outputObject instanceof Number)
			{
				outputValues = new ArrayList<>();
				outputValues.add(outputObject);
			}
			else
			{
				// The output list is used in place, so "clear", "add" and "remove" change the
				// caller's ArrayList as well as the returned value.
				final ArrayList<Object> ou = (ArrayList<Object>) outputObject;
				outputValues = ou;
			}
		}
		catch (final Exception ex)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_UNCONVERTABLE_TO_ARRAYLIST);
		}

		switch (assignAction)
		{
			case "clear":
				outputValues.clear();
				break;
			case "add":
				for (final Object inputValue : inputValues)
				{
					// "add" skips values already present, but duplicates inside the input itself
					// are only added once because each added value is then found by contains.
					if (!outputValues.contains(inputValue))
					{
						outputValues.add(inputValue);
					}
				}
				break;
			case "remove":
				for (final Object inputValue : inputValues)
				{
					// remove(Object) drops only the first equal element per input value. Number
					// inputs are boxed, so the Object overload is used rather than removal by
					// index.
					outputValues.remove(inputValue);
				}
				break;
			// "set" falls through to default, so any unknown action also replaces the output with
			// a fresh copy of the inputs. A null action throws NullPointerException from the
			// switch.
			case "set":

			default:
				outputValues = new ArrayList<>();
				outputValues.addAll(inputValues);
				break;
		}
		return outputValues;
	}

	@LogicBlocks
	public static String objectToString(Object iString)
			throws NwSysLBRunTimeException
	{
		if (iString instanceof Component)
		{
			iString = ((Component) iString).getValue();
		}
		if (iString == null)
		{
			return null;
		}

		try
		{
			return String.valueOf(iString);
		}
		catch (final Exception ex)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_STRING_CONVERSION);
		}
	}

	@LogicBlocks
	public static String multiselectToPlainText(Object iString) throws NwSysLBRunTimeException
	{
		if (iString instanceof Component)
		{
			iString = ((Component) iString).getValue();
		}
		if (iString == null)
		{
			return null;
		}

		String isoString;
		if (iString instanceof List)
		{
			try
			{
				isoString = String.valueOf(iString);
			}
			catch (final Exception ex)
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_STRING_CONVERSION);
			}
			// Drops the brackets from List.toString, so [a, b] becomes "a, b". An empty list gives
			// "".
			isoString = isoString.substring(1, isoString.length() - 1);
		}
		else
		{
			isoString = objectToString(iString);
		}

		return isoString;
	}

	@LogicBlocks
	public static List<String> plainTextToMultiselect(final @Nullable String iString)
	{
		final List<String> multiselectValues = new ArrayList<>();
		if (iString == null)
		{
			return multiselectValues;
		}

		// Empty pieces are skipped before trimming, so whitespace-only pieces still produce ""
		// entries, e.g. "a, ,b" gives a, "", b.
		final String[] subStrings = iString.split(",");
		for (String subString : subStrings)
		{
			if (StringUtils.isNotEmpty(subString))
			{
				subString = subString.trim();
				multiselectValues.add(subString);
			}
		}
		return multiselectValues;
	}

	@LogicBlocks
	public static String convertCurrencyToStringFormat(final NwContext context, Object currency, Object subType)
			throws NwSysLBRunTimeException
	{
		if (currency instanceof Currency)
		{
			currency = ((Currency) currency).getValue();
		}

		if (currency == null)
		{
			return NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "NO_DISPLAY_CURRENCY");
		}

		String valueSubType = "";
		if (subType instanceof String)
		{
			valueSubType = (String) subType;
		}

		if (StringUtils.isEmpty(valueSubType))
		{
			valueSubType = "";
		}

		if (valueSubType.equalsIgnoreCase("code"))
		{
			final String prefix = NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "CURRENCY_CODE");
			String currencyCode;
			if (currency instanceof String)
			{
				// A bare String is treated as the currency code itself.
				return prefix + " " + currency;
			}
			if (currency instanceof Document)
			{
				currencyCode = ((Document) currency).getString("CurrencyCode", "");
				return prefix + " " + currencyCode;
			}
		}

		// If the subtype is "code" but the value is neither a String nor a Document, we fall
		// through and report INVALID_CURRENCY.
		if (!(currency instanceof Document))
		{
			return NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "INVALID_CURRENCY");
		}

		final Document currencyVal = (Document) currency;
		if (!currencyVal.containsKey("CurrencyValue"))
		{
			return NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "NO_CURRENCY");
		}

		// null marks a value that could not be read as a number
		final Double currencyValue = LogicBlockDataUtils.getSafeNumber(currencyVal.get("CurrencyValue"), (Double) null);
		final int currencyDecimal = currencyVal.getInteger("CurrencyDecimals", 0);
		final String currencyCode = currencyVal.getString("CurrencyCode", "");

		final StringBuilder outputValue = new StringBuilder();

		// An unreadable value leaves the digit buffer empty, so the decimal handling below then
		// produces only zeros, e.g. "0.00" for 2 decimals. The sign goes in front after padding.
		if (currencyValue != null)
		{
			outputValue.insert(0, Math.abs(currencyValue.longValue()));
		}

		if (currencyDecimal != 0)
		{
			// The reverse, append, reverse sequence pads on the left, since StringBuilder only
			// appends at the end.
			if (outputValue.length() < currencyDecimal)
			{
				outputValue.reverse();
				while (outputValue.length() < currencyDecimal)
				{
					outputValue.append('0');
				}
				outputValue.reverse();
			}
			// Splits the unscaled value into integer and fraction, e.g. 12345 with 2 decimals
			// gives "123.45". Shorter digit strings are first left-padded with zeros, so 5 with 3
			// decimals becomes "005", then ".005".
			outputValue.insert(outputValue.length() - currencyDecimal, ".");

			// A value with no integer digits gets a leading zero, turning ".005" into "0.005".
			if (outputValue.charAt(0) == '.')
			{
				outputValue.insert(0, "0");
			}
		}
		if (currencyValue != null && currencyValue.longValue() < 0)
		{
			outputValue.insert(0, '-');
		}

		if (valueSubType.equalsIgnoreCase("value"))
		{
			return outputValue.toString();
		}
		// Puts the currency code in front. The trim removes the leading space when the code is
		// empty.
		outputValue.insert(0, " ").insert(0, currencyCode);

		return outputValue.toString().trim();
	}

	@LogicBlocks
	public static String getTypeAheadValue(final NwContext nwCtx, final String compositeControl)
			throws NwException
	{
		final LogicBlockBasicQueryExecutionWrapper queryWrapper = new LogicBlockBasicQueryExecutionWrapper(nwCtx, "TableSchemas");
		queryWrapper.addStandardQueryFilter("TableSchema", compositeControl);
		try
		{
			final List<Document> resultList = queryWrapper.fetchNext();
			if (resultList.isEmpty())
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_TABLESCHEMA, compositeControl);
			}
			// should really be only a single item
			final Document compControl = resultList.get(0);
			if (!compControl.containsKey("LookupField"))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_TYPEAHEAD, compositeControl);
			}
			final String lookAhead = compControl.getString("LookupField");
			if (StringUtils.isEmpty(lookAhead))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_TYPEAHEAD_WITHCC, compositeControl);
			}
			return lookAhead;
		}
		finally
		{
			// The wrapper is closed on both the return path and the error paths.
			queryWrapper.close();
		}
	}

	/**
	 * Retrieves the storedDecimals for a table / data item without requiring
	 * document construction.
	 */
	private static int getCurrencyDecimals(final NwContext nwCtx, final String currencyCode, final String table, final String dataItem)
			throws NwException
	{
		CurrencyPrecision decimals = null;
		if (!StringUtils.isAnyEmpty(table, dataItem))
		{
			final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
			final DataDictBuilder dataDictBuilder = bdm.getDataItem(dataItem);

			if (dataDictBuilder != null)
			{
				if (dataDictBuilder.getValidator() instanceof CurrencyTypeHandler)
				{
					decimals = CurrencyPrecision.getDecimalPrecision(nwCtx, currencyCode,
							((CurrencyTypeHandler) dataDictBuilder.getValidator()).getAssociatedProfileGroup());
				}
			}
		}
		if (decimals == null)
		{ // Could not retrieve table or dataitem information, look up without a profile group
			// This is the fallback when the table or data item is blank, unknown, or not a
			// currency field.
			decimals = CurrencyPrecision.getDecimalPrecision(nwCtx, currencyCode, null);
		}

		return decimals.getStoredDecimals();
	}

	@LogicBlocks
	public static String convertNameAddressToString(Object value, final String typeAhead)
			throws NwSysLBRunTimeException
	{
		if (StringUtils.isEmpty(typeAhead))
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_TYPEAHEAD);
		}
		if (value instanceof Component)
		{
			value = ((Component) value).getValue();
		}
		if (value == null)
		{
			return null;
		}
		if (value instanceof Document)
		{
			return ((Document) value).getString(typeAhead, "");
		}
		throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TYPE);
	}

	@LogicBlocks
	public static double getSafeDivisor(final double input)
			throws NwSysLBRunTimeException
	{
		// BigDecimal comparison treats 0.0 and -0.0 both as zero, so either is rejected.
		final BigDecimal inputValue = BigDecimal.valueOf(input);
		if (inputValue.compareTo(BigDecimal.ZERO) == 0)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DIVIDE_BY_ZERO);
		}
		return inputValue.doubleValue();
	}

	@LogicBlocks
	public static boolean isHeaderDetail(String docSourceName, final String hdHeaderSchemaName,
			final String hdDetailSchemaName, final String logicBlockArchetype)
	{
		if (docSourceName == null || hdHeaderSchemaName == null ||
				hdDetailSchemaName == null || logicBlockArchetype == null)
		{
			return false;
		}

		// This is true only for the "hd" archetype when the source matches the header or detail
		// schema name, ignoring case.
		return (logicBlockArchetype.equalsIgnoreCase("hd")) && (
				docSourceName.equalsIgnoreCase(hdDetailSchemaName) ||
						docSourceName.equalsIgnoreCase(hdHeaderSchemaName));
	}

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

	        return sdf.format(cal.getTime());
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
		
		Object aValue = aObj;
		Object bValue = bObj;
		if(aValue instanceof Component) {
			try {
				aValue = ((Component) aValue).getValue();
			} catch (NwSysLBRunTimeException ex) {
				throw new NwLBRuntimeException(
						LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE,
						((Component) aValue).getName());
			}
		}
		if(bValue instanceof Component) {
			try {
				bValue = ((Component) bValue).getValue();
			} catch (NwSysLBRunTimeException ex) {
				throw new NwLBRuntimeException(
						LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_VALUE,
						((Component) bValue).getName());
			}
		}
		
		if((aValue == null) || (bValue == null)) {
			// Only eq and ne give a result when either side is null: two nulls are equal, one null
			// is not equal, and every other condition returns false.
			boolean areEqual = ((aValue == null) && (bValue == null));
			return ( ("eq".equals(condition)) ? areEqual : "ne".equals(condition) ? !areEqual : false );
		}else {
			// Only two Documents can compare as equal; any other type, including two equal
			// strings, returns false for every condition.
			if((aValue instanceof Document)) {
				if((bValue instanceof Document)) {
					
					Document aDoc = (Document) aValue;
					Document bDoc = (Document) bValue;
					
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

    /**
     * Random number based on lower bound and upper bound rounded to the random number precision.
     *
     * @param outputList     {@code List<Objects>} that stores the random number generated.
     * @param lowerBound     {@code Component} that stores the lower bound of the range.
     * @param upperBound     {@code Component} that stores the upper bound of the range.
     * @throws NwSysLBRunTimeException
     */
    @LogicBlocks
    public static void getRandomNumber(@NonNull List<Component> outputList, @NonNull Component lowerBound, @NonNull Component upperBound)
            throws NwSysLBRunTimeException {

        Objects.requireNonNull(outputList, "Output list of numeric components is null");
        Objects.requireNonNull(lowerBound, "Lower bound is null");
        Objects.requireNonNull(upperBound, "Upper bound is null");

        // Only the first element receives the result. An empty list throws
        // IndexOutOfBoundsException.
        Component randomOutput = outputList.get(0);

        if (!((lowerBound instanceof Numeric) && (upperBound instanceof Numeric) && (randomOutput instanceof Numeric))) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.RANDOM_NUMBER_COMPONENT_NULL_OR_INVALID_TYPE);
        }

        if (lowerBound.getValue() == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOWER_BOUND_VALUE_NULL);
        }
        if (upperBound.getValue() == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.UPPER_BOUND_VALUE_NULL);
        }

        int lowerBoundPrecision = ((Numeric) lowerBound).getDataPrecision();
        int upperBoundPrecision = ((Numeric) upperBound).getDataPrecision();

        // A negative precision stands for "unspecified" and is treated as 15 digits. The same
        // applies to the output precision below.
        if (lowerBoundPrecision < 0) {
            lowerBoundPrecision = 15;
        }
        if (upperBoundPrecision < 0) {
            upperBoundPrecision = 15;
        }

        int randomOutputPrecision = ((Numeric)randomOutput).getDataPrecision();
        if (randomOutputPrecision < 0) {
            randomOutputPrecision = 15;
        }

        // Constants take the output's precision, so a literal bound can never fail the precision
        // check that follows.
        if (lowerBound instanceof NumericConstant) {
            lowerBoundPrecision = randomOutputPrecision;
        }
        if (upperBound instanceof NumericConstant) {
            upperBoundPrecision = randomOutputPrecision;
        }

        // The output must carry at least as many decimals as either bound. For example, an output
        // precision of 2 with a bound precision of 4 is rejected.
        if ((randomOutputPrecision < lowerBoundPrecision) || (randomOutputPrecision < upperBoundPrecision)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode
                    .RANDOM_OUTPUT_PRECISION_CANNOT_BE_LESS_THAN_BOUND_PRECISION, String.valueOf(randomOutputPrecision),
                    String.valueOf(lowerBoundPrecision), String.valueOf(upperBoundPrecision));
        }

        Double lowerBoundVal = lowerBound.getNumericValue();
        Double upperBoundVal = upperBound.getNumericValue();

        Double roundedLowerBoundVal = round(lowerBoundVal, "round", lowerBoundPrecision);
        Double roundedUpperBoundVal = round(upperBoundVal, "round", upperBoundPrecision);

        // Replace a bound only when rounding moved it upward. For example, 1.005 at precision 2
        // becomes 1.01, which keeps the lower bound from sitting below what the output precision
        // can show. A bound that rounding would lower stays as is.
        if (lowerBoundVal < roundedLowerBoundVal) {
            lowerBoundVal = roundedLowerBoundVal;
        }
        if (upperBoundVal < roundedUpperBoundVal) {
            upperBoundVal = roundedUpperBoundVal;
        }

        // SecureRandom.doubles requires origin < bound. An equal or inverted range is reported
        // here with the adjusted values rather than left to fail inside the stream.
        if (lowerBoundVal >= upperBoundVal){
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOWER_BOUND_MUST_BE_LESS_THAN_UPPER_BOUND,
                    lowerBoundVal.toString(), upperBoundVal.toString());
        }

        SecureRandom secureRandom;
        try {
            // getInstanceStrong may block while waiting for entropy on some platforms, and each
            // call builds a new instance.
            secureRandom = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException ex) {
            throw new NwSysLBRunTimeException(ex, true, NwSysLBRunTimeException.ErrorCode.NO_SUCH_ALGORITHM);
        }
        // The range is half-open, so the result can equal the lower bound but always stays below
        // the upper bound. The value is stored unrounded at the output precision.
        DoubleStream doubleStream = secureRandom.doubles(1, lowerBoundVal, upperBoundVal);
        Double randomNumber = doubleStream.toArray()[0];

        randomOutput.setValue(randomNumber);

        return;
    }

    /**
     * Rounds a double value to a certain precision with the options:
     *  • Rounds the double value
     *  • Rounds up the double value
     *  • Rounds down the double value
     *  • Half round down the double value
     *  No rounding is done if no round type is given or "no rounding" is given; any other round type is an error.
     *
     * @param originalValue     {@code double} value that needs to be rounded.
     * @param roundAttribute    {@code String} value specifying type of round to be done.
     * @param precision         {@code int} precision to which the double needs to be rounded to.
     * @return The rounded value of the original double value
     * @throws NwSysLBRunTimeException
     */
    @LogicBlocks
    public static double round(Double originalValue, @Nullable String roundAttribute, int precision) throws NwSysLBRunTimeException {
        // BigDecimal.valueOf uses the double's shortest string form, so 0.1 stays 0.1 instead of
        // its binary expansion. A null originalValue throws NullPointerException.
        BigDecimal bigDecimalValue = BigDecimal.valueOf(originalValue);
        if (roundAttribute == null) roundAttribute = "no rounding";

        // Matching ignores case. The precision is a count of decimal places, and a negative value
        // rounds to the left of the point, so -1 turns 15 into 20 under "round".
        switch (roundAttribute.toLowerCase()){
            case "round":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.HALF_UP);
                break;
            case "round up":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.UP);
                break;
            case "round down":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.DOWN);
                break;
            case "half round down":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.HALF_DOWN);
                break;
            case "no rounding":
                break;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_ROUNDING_ATTRIBUTE, roundAttribute);
        }
        // Converting back to double can reintroduce binary representation error in the result.
        return bigDecimalValue.doubleValue();
    }


    /**
     * Convert a currency to text.
     * So far only USD and CAD are currencies that can be converted to text.
     * And only 2 decimals are supported for conversion to text.
     *
     * @param input
     *          {@code Object}, Either a Currency component or the nextworld Currency object.
     * @return Returns the currency translated to text.
     * @throws NwSysLBRunTimeException on error
     */
    @LogicBlocks
    public static String convertToTextCurrency(Object input) throws NwSysLBRunTimeException {
        // A Currency component is unwrapped to its stored value. Anything that is neither null nor
        // a Document fails on the cast below with ClassCastException.
        if (input instanceof Currency) input = ((Currency) input).getValue();
        // Return immediately if the input is null.
        if (input == null) return null;

        NwCurrencyObjectBuilder currencyObject =
                NwDataUtils.documentToObjectUnchecked(NwCurrencyObjectBuilder.class, (Document)input);

        // Both the currency code and the decimals must pass before text conversion is attempted.
        if (!StringUtils.equalsAnyIgnoreCase(currencyObject.getCurrencyCode(), "USD", "CAD")) {
            throw new NwSysLBRunTimeException(
                    NwSysLBRunTimeException.ErrorCode.UNSUPPORTED_CURRENCY_CONVERT_TO_TEXT,
                    currencyObject.getCurrencyCode());
        }
        if (currencyObject.getCurrencyDecimals() != 2) {
            throw new NwSysLBRunTimeException(
                    NwSysLBRunTimeException.ErrorCode.ONLY_TWO_DECIMALS_SUPPORTED_FOR_CONVERT_TO_TEXT);
        }

        return LogicBlockDataUtils.currencyToText(currencyObject);
    }

    /**
     * Gets lookup display using the multi-language content matching the user's current language.
     *
     * @param nwCtx           {@code NwContext}, required.
     * @param lookupName      {@code String}, required.
     * @param lookupValue     {@code Object}, optional.
     * @param optionalDisplay {@code String}, optional.
     * @return {@code String} lookup display using the multi-language content matching the user's current
    language.
     * @throws NwException  on error
     */
    @LogicBlocks
    public static String getLookupDisplayValue(NwContext nwCtx, String lookupName, Object lookupValue, String optionalDisplay)
            throws NwException {
       // Unwrap components first so that a component holding a collection takes the collection
       // path.
       if(lookupValue instanceof Component) lookupValue = ((Component)lookupValue).getValue();
        if (lookupValue instanceof Collection) return getLookupDisplayValue(nwCtx, lookupName, (Collection) lookupValue, optionalDisplay);
        // The name check comes after the collection dispatch, but the collection overload repeats
        // it.
        if (lookupName == null || lookupName.isEmpty()) throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOOKUP_NAME_MISSING);
        String lookupStringValue = lookupValue == null ? null : lookupValue.toString();
        // An empty display or the word "default" (in any case) selects the lookup's own display.
        if (StringUtils.isEmpty(optionalDisplay) || "default".equalsIgnoreCase(optionalDisplay)) {
             return LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue);
        }
        return LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue, optionalDisplay);
    }

    private static String getLookupDisplayValue(NwContext nwCtx, String lookupName, Collection lookupValues, String optionalDisplay)
            throws NwException {
        if (StringUtils.isEmpty(lookupName)) throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOOKUP_NAME_MISSING);
        Collection<String> displayStrings = new ArrayList<>();
        NwStream.of(lookupValues).forEach(lookupValue -> {
            // A null element in the collection throws NullPointerException here.
            String lookupStringValue = lookupValue.toString();
            if (StringUtils.isEmpty(optionalDisplay) || "default".equalsIgnoreCase(optionalDisplay)) {
                displayStrings.add(LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue));
            } else {
                displayStrings.add(LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue, optionalDisplay));
            }
        });
        // The result uses the List.toString format, for example "[A, B]", and keeps the element
        // order.
        return displayStrings.toString();
    }

    /**
     * Compares two currency values by comparing their currency codes.
     * Only eq (equals) and ne (not equals) are supported, besides the isempty and isnotempty checks.
     *
     * @param value1 This can be currency component or the currency code
     * @param value2 This can be currency component or the currency code
     * @param conditionalOp
     * @return true or false
     * @throws NwSysLBRunTimeException on error.
     */
    @LogicBlocks
    public static boolean currencyTextComparison(Object value1, Object value2, String conditionalOp)
            throws NwSysLBRunTimeException {

        // The empty checks look only at value1, and value2 is ignored.
        if ("isempty".equalsIgnoreCase(conditionalOp)){
            return isEmptyCheck(value1);
        }
        if ("isnotempty".equalsIgnoreCase(conditionalOp)) {
            return !isEmptyCheck(value1);
        }

        if (value1 == null){
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_LHS_CURRENCY_CODE);
        }else if (value2 == null){
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_RHS_CURRENCY_CODE);
        } else if (StringUtils.equalsAnyIgnoreCase(conditionalOp, "eq", "ne")){
            return textConditionalComparison(value1, value2, conditionalOp, false);
        }

        // Reached when both values are present but the operator is anything other than eq, ne,
        // isempty or isnotempty.
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_CONDITIONAL_OPERATOR_CURRENCY);
    }

    /**
     * This method is used to process all conditional comparison of system's defined Text Components.
     * It supports ALL CONDITIONAL OPERATOR SUPPORTED BY THE
     * {@link #textConditionalComparison(Object, Object, String, boolean) textConditionalComparison} method.
     *
     * @param nwCtx      {@code NwContext}, required.
     * @param value1     {@code String}, required. Left-hand side value candidate for the comparison.
     * @param value2     {@code String}, required. Right-hand side value candidate for the comparison.
     * @param conditionalOp {@code String}, required. The conditional op code to apply for the comparison.
     * @return {@code boolean}. true if conditional op returns true.
     * @throws NwException on error.
     */
    @LogicBlocks
    public static boolean systemTextComparison(NwContext nwCtx, String value1, String value2, String conditionalOp) throws NwException {
        // Compute the correct values to compare.
        Object comparisonValue1 = computeSystemTextValues(nwCtx, value1);
        Object comparisonValue2 = computeSystemTextValues(nwCtx, value2);

        // The comparison is case sensitive.
        return textConditionalComparison(comparisonValue1, comparisonValue2, conditionalOp, false);
    }

    /**
     * This method is used to process all conditional comparison of system's defined Text Components.
     * It supports ALL CONDITIONAL OPERATOR SUPPORTED BY THE
     * {@link #textConditionalComparison(Object, Object, String, boolean) textConditionalComparison} method.
     *
     * @param nwCtx                {@code NwContext}, required.
     * @param value1               {@code String}, required. Left-hand side value candidate for the comparison.
     * @param value2               {@code String}, required. Right-hand side value candidate for the comparison.
     * @param conditionalOp        {@code String}, required. The conditional op code to apply for the comparison.
     * @param lowerCaseComparison  {@code boolean}, required. If true, the comparison is done ignoring letter casing.
     *                             If false, the comparison is done strictly that is the letter casing matters.
     * @return {@code boolean}. true if conditional op returns true.
     * @throws NwException on error.
     */
    @LogicBlocks
    public static boolean systemTextComparison(NwContext nwCtx, String value1, String value2, String conditionalOp, boolean lowerCaseComparison)
            throws NwException {
        // Compute the correct values to compare.
        Object comparisonValue1 = computeSystemTextValues(nwCtx, value1);
        Object comparisonValue2 = computeSystemTextValues(nwCtx, value2);
        return textConditionalComparison(comparisonValue1, comparisonValue2, conditionalOp, lowerCaseComparison);
    }

    /**
     * This method compute the right value to use when comparing system defined text components.
     *
     * @param nwCtx      {@code NwContext}, required.
     * @param value      {@code Object}, optional.
     * @return {@code Object}, the system value if {@code value} names one, else {@code value} itself.
     * @throws NwException on error.
     */
    @LogicBlocks
    public static @Nullable Object computeSystemTextValues(@NonNull NwContext nwCtx, @Nullable Object value) throws NwException {
        String outputString = LogicBlockRunTimeHelpers.objectToString(value);
        if (outputString == null)
            return null;
        Object output;
        // Only these names, matched in any case, resolve through TextSystem. Any other text
        // compares as the original object, not as its string form.
        switch (outputString.toLowerCase())
        {
            case "userdirectoryid":
            case "nwsvusercompanyid":
            case "nwsvuserorgunitid":
            case "userorgunitid":
            case "nwsvdefaultusercompanyid":
            case "nwsvdefaultuserorgunitid":
            case "nwsvoverrideusercompanyid":
            case "nwsvoverrideuserorgunitid":
            case "namespace":
                output = new TextSystem(nwCtx, outputString).getTextValue();
                break;
            default:
                output = value;
        }

        return output;
    }

    /**
     * Processes all conditional comparisons between two components of type Date. Only the date values are compared.
     * As opposed to {@link #dateCompare(Object, Object, String) dateCompared}, this method compare system date components.
     *
     * @param nwCtx            {@code NwContext}, required.
     * @param value1Obj        {@code Object}, optional. Left-hand side value.
     * @param value2Obj        {@code Object}, optional. Right-hand side value.
     * @param conditionalOp    {@code String}, required. Conditional operator code.
     * @return {@code boolean}. true if the conditional operator returns true.
     * @throws NwException an exception is thrown if the conditional operator is not supported by this method.
     */
    @LogicBlocks
    public static boolean systemDateComparison(@NonNull NwContext nwCtx, @Nullable Object value1Obj,
                                             @Nullable Object value2Obj, @NonNull String conditionalOp) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfValueIsNull("conditionalOp", conditionalOp);
        String value1 = null;
        String value2 = null;

        // Component values are unwrapped before conversion to string, so a system date name held
        // in a component still resolves.
        if (value1Obj != null) {
            if(value1Obj instanceof Component) {
                value1Obj = ((Component)value1Obj).getValue();
            }
            value1 = value1Obj.toString();
        }

        if (value2Obj != null) {
            if(value2Obj instanceof Component) {
                value2Obj = ((Component)value2Obj).getValue();
            }
            value2 = value2Obj.toString();
        }

        // Resolve system date names to dates before comparing.
        Date lhsDate;
        if (value1 != null) {
            // Matching is case insensitive. Other strings are parsed as dates by getDateValue.
            switch (value1.toLowerCase()) {
                case "today":
                case "firstdayofmonth":
                case "lastdayofmonth":
                case "firstdayofyear":
                case "lastdayofyear":
                case "firstdayofweek":
                case "lastdayofweek":
                case "firstdayofcalendarquarter":
                case "lastdayofcalendarquarter":
                    lhsDate = getSystemDateBasedOnToday(nwCtx, value1);
                    break;
                default:
                    lhsDate = getDateValue(value1);
            }
        } else {
            // A null side still goes through getDateValue, so null handling is decided there and
            // in dateCompare.
            lhsDate = getDateValue(null);
        }
        Date rhsDate;
        if (value2 != null) {
            switch (value2.toLowerCase()) {
                case "today":
                case "firstdayofmonth":
                case "lastdayofmonth":
                case "firstdayofyear":
                case "lastdayofyear":
                case "firstdayofweek":
                case "lastdayofweek":
                case "firstdayofcalendarquarter":
                case "lastdayofcalendarquarter":
                    rhsDate = getSystemDateBasedOnToday(nwCtx, value2);
                    break;
                default:
                    rhsDate = getDateValue(value2);
            }
        } else {
            rhsDate = getDateValue(null);
        }

        return dateCompare(lhsDate, rhsDate, conditionalOp);
    }

    @LogicBlocks
    public static String getSystemDateBasedOnTodayAsString(@NonNull NwContext nwCtx, @NonNull String value) throws NwSysLBRunTimeException{
        return NwDateUtils.toISOSimpleDate(getSystemDateBasedOnToday(nwCtx, value));
    }

    protected static Date getSystemDate(@NonNull String systemValue, @Nullable Date date) throws NwSysLBRunTimeException {
        errorIfStringIsEmpty("systemValue", systemValue);

        // A null date passes through as null. An empty system value, however, is rejected before
        // this point.
        if (date == null) return null;
        DateSystemType dateSystemType = DateSystemType.getTypeName(systemValue);
        if (dateSystemType == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_MODIFIER, systemValue);
        }
        // This uses the JVM default time zone and locale, and the resulting time of day is
        // whatever the input date carried.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        switch (dateSystemType) {
            case TODAY:
                return date;
            case FIRST_DAY_OF_MONTH:
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTime();
            case LAST_DAY_OF_MONTH:
                calendar.setTime(date);
                // getActualMaximum respects the month length and leap years. For example, February
                // 2024 yields 29.
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                return calendar.getTime();
            case FIRST_DAY_OF_YEAR:
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                return calendar.getTime();
            case LAST_DAY_OF_YEAR:
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
                return calendar.getTime();
            case FIRST_DAY_OF_WEEK:
                calendar.setTime(date);
                // Calendar.DAY_OF_WEEK value 1 is SUNDAY, so the week is taken as Sunday through
                // Saturday whatever the locale's first weekday is.
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                return calendar.getTime();
            case LAST_DAY_OF_WEEK:
                calendar.setTime(date);
                // getActualMaximum(DAY_OF_WEEK) is 7, which is SATURDAY, and that pairs with the
                // Sunday start above.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
                return calendar.getTime();
            case FIRST_DAY_OF_CALENDAR_QUARTER:
                calendar.setTime(date);
                // Snap the month to the first month of its quarter with integer division. For
                // example, May is 4, and (4 / 3) * 3 = 3, which is April; together with the next
                // line this gives 1 April.
                calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTime();
            case LAST_DAY_OF_CALENDAR_QUARTER:
                calendar.setTime(date);
                // Move to the first day so a short quarter-end month does not roll over into the next month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Compute the quarter's last month (0-based) from the day-1 date. For example,
                // August is 7, and (7 / 3) * 3 + 2 = 8, which is September, so the next line lands
                // on 30 September.
                calendar.set(Calendar.MONTH, ((calendar.get(Calendar.MONTH) / 3) * 3) + 2);
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                return calendar.getTime();
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_MODIFIER,
                        systemValue);
        }
    }


    @LogicBlocks
    public static Date getSystemDateBasedOnToday(@NonNull NwContext nwCtx, @NonNull String systemValue)
            throws NwSysLBRunTimeException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfStringIsEmpty("systemValue", systemValue);

        Date currentDate = LogicBlockRunTimeSystemParameters. getSystemParameterValueAsDate(nwCtx, "today");

        // Strip the time portion so every derived system date falls at the start of the day, and
        // comparisons then depend on the date alone.
        currentDate = getDateValueNoTime(currentDate);
        return getSystemDate(systemValue, currentDate);
    }


    public static String getTodaysDateBasedOnTimeZone(@NonNull Component nestedInput) throws NwSysLBRunTimeException {

        String timeZone = nestedInput.getTextValue();
        // The zone must be an exact ID known to the JVM. A null or unknown ID raises
        // INVALID_TIME_ZONE rather than falling back to a default zone.
        if (timeZone != null && ZoneId.getAvailableZoneIds().contains(timeZone)) {
            // The current instant is taken at the call time, so the result can differ from the
            // server's local date near midnight.
            LocalDate date = (new Date()).toInstant().atZone(ZoneId.of(timeZone)).toLocalDate();
            return date.toString();
        } else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_ZONE, timeZone);
        }
    }

   /**
     * Sets "nwLineDisposition" of a document to "INSERT"
     *
     * @return            {@code Document}
     */
    @LogicBlocks
    public static Document setLinePositionOnInsertTempTable(Document inDoc) {
        // This mutates and returns the same document that was passed in.
        inDoc.put("nwLineDisposition", "INSERT");
        return inDoc;
    }

    /**
     * Returns NateDisposition type based on string representing the disposition returned in a Nate record.
     *
     * Nate disposition can be null, in which case a default value of pristine is returned
     *
     * @throws NwSysLBRunTimeException when an unknown disposition is obtained.
     */
    @LogicBlocks
    public static NateDisposition getNateDisposition(String nwNateDisposition) throws NwSysLBRunTimeException{
        // A null or empty disposition defaults to PRISTINE. Matching ignores case.
        if (StringUtils.isEmpty(nwNateDisposition)){
            return NateDisposition.PRISTINE;
        } else if (NateDisposition.INSERTED.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.INSERTED;
        } else if (NateDisposition.UPDATED.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.UPDATED;
        }else if (NateDisposition.DELETED.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.DELETED;
        }else if (NateDisposition.PRISTINE.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.PRISTINE;
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CANT_TRANSLATE_NATE_DISPOSITION, nwNateDisposition);
        }
    }

    /**
     * Returns the entryMode required for use for entryMode conditionals.
     *
     * If a NateRecord is given, its disposition is translated;
     * otherwise the "nwLineDisposition" value of the DSN document is returned.
     *
     * @param docSourceName The docSourceName of the calling document, used in the error message
     * @param dsn the DSN document from which line disposition was obtained
     * @param nateRecord The NateRecord.
     *
     * @throws NwSysLBRunTimeException when an unknown disposition is obtained.
     */
    @LogicBlocks
    public static @NonNull String getEntryModeForConditionalsWithNateRecord(@NonNull String docSourceName,
                                                                      @NonNull Document dsn,
                                                                      @Nullable NateRecord nateRecord) throws NwSysLBRunTimeException{
        String translatedEntryMode;
        if (nateRecord != null) {

            // The disposition is checked for null first, so toString below cannot throw.
            if (nateRecord.getDisposition() == null){
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CANT_TRANSLATE_NATE_DISPOSITION, "null");
            }

            translatedEntryMode = nateRecord.getDisposition().toString();
            // Map the NateDisposition names to the entry-mode words that nwLineDisposition uses.
            if (NateDisposition.INSERTED.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "INSERT";
            } else if (NateDisposition.UPDATED.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "UPDATE";
            } else if (NateDisposition.DELETED.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "DELETE";
            } else if (NateDisposition.PRISTINE.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "PRISTINE";
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CANT_TRANSLATE_NATE_DISPOSITION, translatedEntryMode);
            }
        }
        else{
            // Without a NateRecord, the document must carry nwLineDisposition, and its value is
            // returned exactly as stored.
            if (dsn.getString("nwLineDisposition") == null){
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.RECORD_MISSING_DISPOSITION, docSourceName);
            }
            translatedEntryMode = dsn.getString("nwLineDisposition");
        }

        // Both branches above already guarantee a non-null value, so this path never throws in the
        // shown code.
        if (translatedEntryMode != null) {
            return translatedEntryMode;
        }else{
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NATE_DISPOSITION_MISSING);
        }
    }

    @LogicBlocks
    public static String getEntryModeForConditionals(String docSourceName, Document dsn, LogicBlockDSNDocument dsnDocument)
            throws NwSysLBRunTimeException{
        // Always takes the DSN-document path. The dsnDocument argument is not used.
        return getEntryModeForConditionalsWithNateRecord(docSourceName, dsn, null);
    }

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
			rawValue = ((Component) rawValue).getValue();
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
			value1 = ((Component) value1).getValue();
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
				.map(dsn -> new Document(dsn, dsnProvider.getDSN(dsn).getDataDocument()))
				.collect(Collectors.toList()) : Collections.emptyList();
	}

	@LogicBlocks()
	public static List<Document> getAllVariables(Map<String, Variable> allVariables) throws NwException {
		// The VARIABLE_ID_THIS entry is left out; a null map gives an empty list.
		return allVariables == null ? Collections.emptyList() :
				NwStream.of(allVariables.entrySet())
						.filter(entry -> !VARIABLE_ID_THIS.equals(entry.getKey()))
						.map(entry -> new Document(entry.getValue().getName(), entry.getValue().getValue()))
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

	/**
	 * Helper method for the Logic Block server to find a date using the system's calendar facilities.
	 * @param nwCtx Request-specific context properties.
	 * @param calendarComponents Component objects for the primary calendar definition and
	 *                           extra calendars to include in the availability search.
	 * @param includeSubscriptionsComponent Whether to consider subscribed calendars or not
	 *                                      when looking for free time slots.
	 * @param timeZoneComponent Component object for an override of the Time Zone data of the
	 *                          current user.
	 * @param startDateComponent Component object for the initial date for the search range.
	 * @param endDateComponent Component object for the final date for the search range.
	 * @param excludedDaysComponent Component object for a set of days to exclude from the
	 *                              search range.
	 * @param excludeBusyDaysComponent Component object for whether to further exclude busy days
	 *                                 from a given search range.
	 * @param excludedDatesComponents Component objects that represents the dates to be
	 *                                excluded from the given search range.
	 * @param searchBackwardsComponent Component object for whether to start the search
	 *                                 backwards from the given start date.
	 * @param leadTimeComponent Component object for a number of lead business days to consider
	 *                          as taken during the search. Whether the lead days count should
	 *                          affect the input start date is determined also by the
	 *                          searchBackward parameter.
	 * @param excludeCriteriaList Logic Block names representing date event criteria objects.
	 *                            If the date being tested during the search happens to match
	 *                            any of the date criteria, that given date gets excluded from
	 *                            the results.
	 * @param lbDateEventCriteriaMap Date event criteria map, used to resolve from names into
	 *                               objects.
	 * @return A document containing the found calendar date and time (or null if a free
	 * date was not found.
	 * @throws NwException Base exception thrown when a problem is detected.
	 */
	@LogicBlocks
	public static @Nullable
	Document findDate
	(@NonNull final NwContext nwCtx,
	 @NonNull final List<Component> calendarComponents,
	 @NonNull final Component includeSubscriptionsComponent,
	 @NonNull final Component timeZoneComponent,
	 @NonNull final Component startDateComponent,
	 @NonNull final Component endDateComponent,
	 @NonNull final Component excludedDaysComponent,
	 @NonNull final Component excludeBusyDaysComponent,
	 @NonNull final List<Component> excludedDatesComponents,
	 @NonNull final Component searchBackwardsComponent,
	 @NonNull final Component leadTimeComponent,
	 @NonNull final Iterable<String> excludeCriteriaList,
	 @NonNull final Map<String, LogicBlockDateEventCriteria> lbDateEventCriteriaMap) throws NwException {

		// Check input for unsupported null values.
		errorIfValueIsNull("nwCtx", nwCtx);
		errorIfValueIsNull("calendarComponents", calendarComponents);
		errorIfValueIsNull("includeSubscriptionsComponent", includeSubscriptionsComponent);
		errorIfValueIsNull("timeZoneComponent", timeZoneComponent);
		errorIfValueIsNull("startDateComponent", startDateComponent);
		errorIfValueIsNull("endDateComponent", endDateComponent);
		errorIfValueIsNull("excludedDaysComponent", excludedDaysComponent);
		errorIfValueIsNull("excludeBusyDaysComponent", excludeBusyDaysComponent);
		errorIfValueIsNull("excludedDatesComponents", excludedDatesComponents);
		errorIfValueIsNull("searchBackwardsComponent", searchBackwardsComponent);
		errorIfValueIsNull("leadTimeComponent", leadTimeComponent);
		errorIfValueIsNull("excludeCriteriaList", excludeCriteriaList);
		errorIfValueIsNull("lbDateEventCriteriaMap", lbDateEventCriteriaMap);

		// Map required method parameters from the Logic Blocks Component data.
		// We expect this calendar name component to be always the first one at list.
		if (calendarComponents.isEmpty()) {
			throw new NwSysLBRunTimeException(FIND_DATE_MISSING_CALENDAR_DEFINITION);
		}
		// The primary calendar is removed from the caller's list, so the list is changed in place;
		// every component left after this call is treated as an extra calendar, and calling again
		// with the same list would take the next entry as primary.
		final Component calendarComponent = calendarComponents.remove(0);
		final String calendarName = validateCalendarComponent(calendarComponent);
		if (calendarName == null) {
			throw new NwSysLBRunTimeException
					(FIND_DATE_MISSING_CALENDAR_NAME, calendarComponent.getName());
		}
		final List<CalendarSubscription> lbExtraCalendars = new ArrayList<>();
		for (final Component extraCalendar : calendarComponents) {
			if (!(extraCalendar instanceof Text)) {
				throw new NwSysLBRunTimeException
						(INVALID_TEXT_DATA_TYPE, extraCalendar.getClass().toString());
			}
			final String extraCalendarName = ((Text)extraCalendar).getValue();
			lbExtraCalendars.add(new CalendarSubscription(extraCalendarName));
		}
		if (!(timeZoneComponent instanceof Text)) {
			throw new NwSysLBRunTimeException
					(INVALID_TEXT_DATA_TYPE, timeZoneComponent.getClass().toString());
		}
		final String inputTimeZone = ((Text)timeZoneComponent).getValue();
		final ZoneId zoneId;
		if (StringUtils.isNotEmpty(inputTimeZone)) {
			// An explicit zone text wins over the user's context; ZoneId.of rejects an unknown
			// identifier with a java.time exception rather than an NwSysLBRunTimeException.
			zoneId = ZoneId.of(inputTimeZone);
		} else {
			zoneId = getZoneIdOfTimeZone(nwCtx);
		}
		if (!(startDateComponent instanceof net.sysaza.logicblocks.components.date.Date)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATE_DATA_TYPE, startDateComponent.getClass().toString());
		}
		final LocalDate startDate =
				((net.sysaza.logicblocks.components.date.Date)startDateComponent).getLocalDate();
		if (!(endDateComponent instanceof net.sysaza.logicblocks.components.date.Date)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATE_DATA_TYPE, endDateComponent.getClass().toString());
		}
		final LocalDate endDate =
				((net.sysaza.logicblocks.components.date.Date)endDateComponent).getLocalDate();
		if (!(includeSubscriptionsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, includeSubscriptionsComponent.getClass().toString());
		}
		final boolean includeSubscriptions = ((TrueFalse)includeSubscriptionsComponent).getValue();
		if (!(excludeBusyDaysComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, excludeBusyDaysComponent.getClass().toString());
		}
		final boolean excludeBusyDays = ((TrueFalse)excludeBusyDaysComponent).getValue();
		if (!(searchBackwardsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, searchBackwardsComponent.getClass().toString());
		}
		final boolean searchBackwards = ((TrueFalse)searchBackwardsComponent).getValue();
		if (!(leadTimeComponent instanceof Numeric)) {
			throw new NwSysLBRunTimeException
					(INVALID_NUMERIC_DATA_TYPE, leadTimeComponent.getClass().toString());
		}
		final Double leadTimeComponentNumericValue = leadTimeComponent.getNumericValue();
		final int leadTime;
		// The null check is on getValue() while the number comes from getNumericValue(); a lead
		// time left empty defaults to one day rather than zero. A fractional value is truncated,
		// so 2.9 becomes 2 and -0.5 becomes 0.
		if (leadTimeComponent.getValue() != null) {
			leadTime = leadTimeComponentNumericValue.intValue();
		} else {
			leadTime = 1;
		}

		// The excludedDaysComponent data comes in the MultiSelectSet object.
		final List<DayOfWeek> excludedDays = getExcludedDays(excludedDaysComponent);

		// The excludedDatesComponents data comes in the DateComponent object.
		final List<LocalDate> excludedDates = getExcludedDates(excludedDatesComponents);

		// Finally, translate date criteria names into date criteria objects.
		final List<ExcludedDateEventCriteria> excludedDateEventCriteria =
				getExcludedDateEventCriteria(excludeCriteriaList, lbDateEventCriteriaMap);

		// Get the appointment calendar definition from the user configuration details.
		final CalendarDefinition lbCalendarDefinition =
				CalendarDefinition.load(nwCtx, null, calendarName);
		// A null definition fails here with NullPointerException, not with a Logic Block error
		// code.
		Objects.requireNonNull(lbCalendarDefinition,
				"Internal Logic Block Server Error. Couldn't load calendar definition.");

		// Try finding a free date in the range based on the given parameters.
		final CalendarTimePeriod finalCalendarTimePeriod =
				lbCalendarDefinition.findDate(nwCtx, startDate, endDate, includeSubscriptions,
						lbExtraCalendars, zoneId, searchBackwards, excludedDays, excludedDates,
						excludedDateEventCriteria, excludeBusyDays, leadTime);

		// Build LB Calendar date/time return document if we found free date.
		return buildCalendarReturnDoc(finalCalendarTimePeriod);
	}

	// Translates each selected day lookup into a DayOfWeek, keeping selection order and
	// duplicates. An empty selection yields an empty list, so no weekday is excluded.
	private static List<DayOfWeek> getExcludedDays
			(Component excludedDaysComponent) throws NwSysLBRunTimeException {
		final List<DayOfWeek> excludedDays = new ArrayList<>();
		if (excludedDaysComponent instanceof MultiSelectSet) {
			final List<Object> excludedDaysList = ((MultiSelectSet)excludedDaysComponent).getValue();
			for (final Object excludedDay : excludedDaysList) {
				// Each entry is read through toString(), so any object whose text is a two-letter
				// day code is accepted; a null entry fails with NullPointerException.
				excludedDays.add(convertDayOfWeekLookupToLiteralString(excludedDay.toString()));
			}
			return excludedDays;
		}
		else {
			throw new NwSysLBRunTimeException
					(INVALID_MULTI_SELECT_DATA_TYPE,
					excludedDaysComponent.getClass().toString());
		}
	}

	// Every entry must be a date component; the first one that is not stops the whole call, even
	// if earlier dates were valid.
	private static List<LocalDate> getExcludedDates(List<Component> excludedDatesComponents)
			throws NwSysLBRunTimeException {
		List<LocalDate> excludedDates = new ArrayList<>();
		for (Component excludedDateComponent : excludedDatesComponents) {
			if (excludedDateComponent instanceof net.sysaza.logicblocks.components.date.Date) {
				excludedDates.add(
						((net.sysaza.logicblocks.components.date.Date) excludedDateComponent).getLocalDate());
			} else {
				throw new NwSysLBRunTimeException
						(INVALID_DATE_DATA_TYPE, excludedDateComponent.getClass().toString());
			}
		}
		return excludedDates;
	}

	// Resolves each criteria name through the map and flattens all of their criteria into one
	// list, keeping name order. A name absent from the map is an error rather than being skipped.
	private static List<ExcludedDateEventCriteria> getExcludedDateEventCriteria
			(Iterable<String> excludeCriteriaList,
			 Map<String, LogicBlockDateEventCriteria> lbDateEventCriteriaMap)
			throws NwSysLBRunTimeException {

		final List<ExcludedDateEventCriteria> excludedDateEventCriteria = new ArrayList<>();
		for (final String dateEventCriteriaName : excludeCriteriaList) {
			// containsKey is checked separately from get so that a name mapped to null passes the
			// check and then fails with NullPointerException on the next call.
			if (lbDateEventCriteriaMap.containsKey(dateEventCriteriaName)) {
				final LogicBlockDateEventCriteria lbDateEventCriteria =
						lbDateEventCriteriaMap.get(dateEventCriteriaName);
				excludedDateEventCriteria.addAll(lbDateEventCriteria.getExcludedDateEventCriteria());
			} else {
				throw new NwSysLBRunTimeException(MISSING_DATE_EVENT_CRITERIA, dateEventCriteriaName);
			}
		}
		return excludedDateEventCriteria;
	}

	// Converts the found period into the Logic Block return document. Times are stored both as ISO
	// date-time text in the period's own zone and as milliseconds since midnight.
	private static @Nullable
	Document buildCalendarReturnDoc (final CalendarTimePeriod finalCalendarTimePeriod)
			throws NwSysLBRunTimeException {

		if (finalCalendarTimePeriod == null) {
			return null;
		}

		final LocalDate freeLocalStartDate = finalCalendarTimePeriod.getLocalStartDate();
		final String freeStartDate = NwDateUtils.toISOSimpleDate(freeLocalStartDate);
		final LocalTime freeLocalStartTime = finalCalendarTimePeriod.getLocalStartTime();
		// A missing start or end time is stored as 0, which is midnight of that date.
		final long startNumberOfMilliseconds = localTimeToMilliseconds(freeLocalStartTime);
		final LocalDate freeLocalEndDate = finalCalendarTimePeriod.getLocalEndDate();
		final String freeEndDate = NwDateUtils.toISOSimpleDate(freeLocalEndDate);
		final LocalTime freeLocalEndTime = finalCalendarTimePeriod.getLocalEndTime();
		final long endNumberOfMilliseconds = localTimeToMilliseconds(freeLocalEndTime);
		final ZoneId freeLocalTimeZone = finalCalendarTimePeriod.getLocalTimeZone();
		Objects.requireNonNull(freeLocalTimeZone,
				"Internal Logic Block Server Error. Time Zone can't be null");
		// The zone date-time is rebuilt from the ISO date text plus the millisecond offset in the
		// period zone, so the date-time and separate date/time fields always describe the same
		// instant.
		final ZonedDateTime freeStartZonedDateTime =
				buildZonedDateTime(freeStartDate, startNumberOfMilliseconds,
						freeLocalTimeZone.toString());
		final String freeStartDateTime =
				NwDateUtils.toISODateTime(freeStartZonedDateTime);
		final ZonedDateTime freeEndZonedDateTime =
				buildZonedDateTime(freeEndDate, endNumberOfMilliseconds,
						freeLocalTimeZone.toString());
		final String freeEndDateTime = NwDateUtils.toISODateTime(freeEndZonedDateTime);

		Document returnDoc = new Document();
		returnDoc.put("LBCalendarStartDateTime", freeStartDateTime);
		returnDoc.put("LBCalendarStartDate", freeStartDate);
		// Stored as a long count of milliseconds since midnight, e.g. 09:30 gives 34200000.
		returnDoc.put("LBCalendarStartTime", startNumberOfMilliseconds);
		returnDoc.put("LBCalendarEndDateTime", freeEndDateTime);
		returnDoc.put("LBCalendarEndDate", freeEndDate);
		returnDoc.put("LBCalendarEndTime", endNumberOfMilliseconds);
		returnDoc.put("LBCalendarTimeZone", freeLocalTimeZone.toString());

		return returnDoc;
	}

	// Maps a two-letter day code, in any letter case, to a DayOfWeek; an empty string or any other
	// code is rejected.
	@NonNull
	static DayOfWeek convertDayOfWeekLookupToLiteralString
			(@NonNull String lookupValue) throws NwSysLBRunTimeException {
		errorIfStringIsEmpty("dayOfWeekLookupValue", lookupValue);
		// toLowerCase() uses the default locale, so the codes compare as lower-case text; "MO" and
		// "Mo" both give MONDAY.
		switch (lookupValue.toLowerCase()) {
			case "su":
				return DayOfWeek.SUNDAY;
			case "mo":
				return DayOfWeek.MONDAY;
			case "tu":
				return DayOfWeek.TUESDAY;
			case "we":
				return DayOfWeek.WEDNESDAY;
			case "th":
				return DayOfWeek.THURSDAY;
			case "fr":
				return DayOfWeek.FRIDAY;
			case "sa":
				return DayOfWeek.SATURDAY;
			default:
				throw new NwSysLBRunTimeException
						(FIND_DATE_INVALID_EXCLUDED_DAYS, lookupValue);
		}
	}

	/**
	 * Helper method for the Logic Block server to find a free time slot using the system's
	 * calendar facilities.
	 * @param nwCtx Request-specific context properties.
	 * @param calendarComponents Component objects for the primary calendar definition and
	 *                           extra calendars to include in the availability search.
	 * @param includeSubscriptionsComponent Whether to consider subscribed calendars or not
	 *                                      when looking for free time slots.
	 * @param timeZoneComponent Component object for an override of the Time Zone data of the
	 *                          current user.
	 * @param startDateTimeComponent Component object for the initial date time the search range.
	 * @param endDateTimeComponent Component object for the final date time for the search range.
	 * @param eventDurationComponent Component object for the expected duration of the appointment
	 *                               or free time to find. (Required)
	 * @param reserveComponent Whether to reserve the given free time slot in the appointment
	 *                         calendar once found.
	 * @param durationIsMinimumComponent Whether the given event duration is to be considered
	 *                                   the minimum event duration.
	 * @param searchBackwardsComponent Whether to start the search backwards from the given
	 *                                 start date time.
	 * @return A document containing the found calendar date and time (or null if a free
	 * date was not found.
	 * @throws NwException Base exception thrown when a problem is detected.
	 */
	@LogicBlocks
	public static @Nullable
	Document findFreeSlot
			(@NonNull final NwContext nwCtx,
			 @NonNull final List<Component> calendarComponents,
			 @NonNull final Component includeSubscriptionsComponent,
			 @NonNull final Component timeZoneComponent,
			 @NonNull final Component startDateTimeComponent,
			 @NonNull final Component endDateTimeComponent,
			 @NonNull final Component eventDurationComponent,
			 @NonNull final Component reserveComponent,
			 @NonNull final Component durationIsMinimumComponent,
			 @NonNull final Component searchBackwardsComponent) throws NwException {

		// Check input for unsupported null values.
		errorIfValueIsNull("nwCtx", nwCtx);
		errorIfValueIsNull("calendarComponents", calendarComponents);
		errorIfValueIsNull("includeSubscriptionsComponent", includeSubscriptionsComponent);
		errorIfValueIsNull("timeZoneComponent", timeZoneComponent);
		errorIfValueIsNull("startDateTimeComponent", startDateTimeComponent);
		errorIfValueIsNull("endDateTimeComponent", endDateTimeComponent);
		errorIfValueIsNull("eventDurationComponent", eventDurationComponent);
		errorIfValueIsNull("reserveComponent", reserveComponent);
		errorIfValueIsNull("durationIsMinimumComponent", durationIsMinimumComponent);
		errorIfValueIsNull("searchBackwardsComponent", searchBackwardsComponent);

		// Map required method parameters from the Logic Blocks Component data.
		// We expect this calendar name component to be always the first one in the list.
		if (!(eventDurationComponent instanceof Numeric)) {
			throw new NwSysLBRunTimeException
					(INVALID_NUMERIC_DATA_TYPE, eventDurationComponent.getClass().toString());
		}
		final Double eventDurationValue = eventDurationComponent.getNumericValue();
		final Duration lbDuration;
		// An empty duration is an error here, unlike the lead time in findDate, which defaults.
		// The number is read as whole milliseconds, so 1800000 means thirty minutes and any
		// fraction is dropped.
		if (eventDurationComponent.getValue() != null){
			lbDuration = Duration.of(eventDurationValue.longValue(), ChronoUnit.MILLIS);
		} else {
			throw new NwSysLBRunTimeException(EVENT_DURATION_EMPTY);
		}
		if (calendarComponents.isEmpty()) {
			throw new NwSysLBRunTimeException(FIND_FREE_SLOT_MISSING_CALENDAR_DEFINITION);
		}
		// As in findDate, the primary calendar is removed from the caller's list and the rest
		// become extra calendars.
		final Component calendarComponent = calendarComponents.remove(0);
		final String calendarName = validateCalendarComponent(calendarComponent);
		if (calendarName == null) {
			throw new NwSysLBRunTimeException
					(FIND_OPEN_CALENDAR_SLOT_MISSING_CALENDAR_NAME, calendarComponent.getName());
		}
		final List<CalendarSubscription> lbExtraCalendars = new ArrayList<>();
		for (final Component extraCalendar : calendarComponents) {
			if (!(extraCalendar instanceof Text)) {
				throw new NwSysLBRunTimeException
						(INVALID_TEXT_DATA_TYPE, extraCalendar.getClass().toString());
			}
			final String extraCalendarName = ((Text)extraCalendar).getValue();
			lbExtraCalendars.add(new CalendarSubscription(extraCalendarName));
		}
		if (!(timeZoneComponent instanceof Text)) {
			throw new NwSysLBRunTimeException
					(INVALID_TEXT_DATA_TYPE, timeZoneComponent.getClass().toString());
		}
		final String inputTimeZone = ((Text)timeZoneComponent).getValue();
		final ZoneId lbZoneId;
		if (StringUtils.isNotEmpty(inputTimeZone)) {
			lbZoneId = ZoneId.of(inputTimeZone);
		} else {
			lbZoneId = getZoneIdOfTimeZone(nwCtx);
		}
		if (!(startDateTimeComponent instanceof Datetime)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATETIME_DATA_TYPE, startDateTimeComponent.getClass().toString());
		}
		final String startDateTime =
				((Datetime)startDateTimeComponent).getValue();
		// The start text is parsed with the zone's string id while the end below is parsed with
		// the ZoneId itself; both use the same resolved zone.
		final ZonedDateTime startZonedDateTime =
				NwDateUtils.stringToZonedDateTime(startDateTime, lbZoneId.toString());
		if (!(endDateTimeComponent instanceof Datetime)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATETIME_DATA_TYPE, endDateTimeComponent.getClass().toString());
		}
		final String endDateTime =
				((Datetime)endDateTimeComponent).getValue();
		final ZonedDateTime endZonedDateTime =
				NwDateUtils.stringToZonedDateTime(endDateTime, lbZoneId);
		final CalendarDefinition lbCalendarDefinition =
				CalendarDefinition.load(nwCtx, null, calendarName);
		Objects.requireNonNull(lbCalendarDefinition,
				"Internal Logic Block Server Error. Couldn't load calendar definition.");
		if (!(includeSubscriptionsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, includeSubscriptionsComponent.getClass().toString());
		}
		final boolean includeSubscriptions = ((TrueFalse)includeSubscriptionsComponent).getValue();
		if (!(reserveComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, reserveComponent.getClass().toString());
		}
		// The reserve flag is inverted because the calendar search takes a doNotReserve argument;
		// true in the component means the slot is reserved once found.
		final boolean doNotReserve = !((TrueFalse)reserveComponent).getValue();
		if (!(searchBackwardsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, searchBackwardsComponent.getClass().toString());
		}
		final boolean searchBackwards = ((TrueFalse)searchBackwardsComponent).getValue();
		if (!(durationIsMinimumComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, durationIsMinimumComponent.getClass().toString());
		}
		final boolean durationIsMinimum = ((TrueFalse)durationIsMinimumComponent).getValue();

		// The window is built from the two parsed instants as given; no check here requires the
		// start to come before the end.
		final CalendarTimePeriod lbCalendarTimePeriod =
				new CalendarTimePeriod(startZonedDateTime, endZonedDateTime);

		final CalendarTimePeriod finalCalendarTimePeriod = lbCalendarDefinition.findFreeSlot(
				nwCtx, lbCalendarTimePeriod, lbDuration, includeSubscriptions, lbExtraCalendars,
				lbZoneId, doNotReserve, searchBackwards, durationIsMinimum);

		return buildCalendarReturnDoc(finalCalendarTimePeriod);
	}

	// Milliseconds since midnight for a time of day; the nanosecond part is truncated to whole
	// milliseconds, so 10:00:01.0009 gives 36001000. Null gives 0, the same as midnight.
	private static long localTimeToMilliseconds(final @Nullable LocalTime localTime) {

		if (localTime != null) {
			// The long literals force long arithmetic; the largest result, 23:59:59.999, is
			// 86399999.
			final long hourMilliSeconds = localTime.getHour() * 3600000L;
			final long minuteMilliSeconds = localTime.getMinute() * 60000L;
			final long secondMilliSeconds = localTime.getSecond() * 1000L;
			final long nanosecondMilliSeconds = localTime.getNano() / 1000000L;
			return hourMilliSeconds + minuteMilliSeconds + secondMilliSeconds + nanosecondMilliSeconds;
		}
		else {
			return 0L;
		}
	}

    /**
     * Get the time periods of the specified calendar.
     *
     * @param nwCtx
     *          The <code>NwContext</code>.
     * @param calendarComponents
     *          The list of calendar components. The first one names the calendar, the others name extra calendars.
     * @return The matching time periods.
     * @throws NwException
     *           Thrown if an error occurs.
     */
    @SuppressWarnings("nls")
    @LogicBlocks
    public static @NonNull List<Document> getTimes (
                                                    final @NonNull NwContext nwCtx,
                                                    final @NonNull List<Component> calendarComponents,
                                                    final @NonNull Component searchTypeComponent,
                                                    final @NonNull Component includeSubscriptionsComponent,
                                                    final @NonNull Component timeZoneComponent,
                                                    final @NonNull Component startDateTimeComponent,
                                                    final @NonNull Component endDateTimeComponent,
                                                    final @NonNull Component searchBackwardsComponent)
            throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfValueIsNull("calendarComponents", calendarComponents);
        errorIfValueIsNull("searchTypeComponent", searchTypeComponent);
        errorIfValueIsNull("includeSubscriptionsComponent", includeSubscriptionsComponent);
        errorIfValueIsNull("timeZoneComponent", timeZoneComponent);
        errorIfValueIsNull("startDateTimeComponent", startDateTimeComponent);
        errorIfValueIsNull("endDateTimeComponent", endDateTimeComponent);
        errorIfValueIsNull("searchBackwardsComponent", searchBackwardsComponent);

        if (calendarComponents.isEmpty()) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FIND_FREE_SLOT_MISSING_CALENDAR_DEFINITION);
        }

        // get the first calendar
        final Component calendarComponent = calendarComponents.remove(0);

        final String calendarName = validateCalendarComponent(calendarComponent);

        if (calendarName == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FETCH_CALENDAR_TIMES_MISSING_CALENDAR_NAME, calendarComponent.getName());
        }

        final List<CalendarSubscription> lbExtraCalendars = new ArrayList<>();
        for (final Component extraCalendar : calendarComponents) {
            if (extraCalendar instanceof Text) {
                final String extraCalendarName = ((Text) extraCalendar).getValue();
                lbExtraCalendars.add(new CalendarSubscription(extraCalendarName));
            }
            else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_DATA_TYPE, extraCalendar.getClass()
                        .toString());
            }
        }

        if (searchTypeComponent instanceof Text) {
            final String searchType = ((Text) searchTypeComponent).getValue();
            final CalendarDefinition.GetTimesAlgorithm calendarAlgorithm = CalendarDefinition.GetTimesAlgorithm.valueOf(searchType);

            if (timeZoneComponent instanceof Text) {
                final String inputTimeZone = ((Text) timeZoneComponent).getValue();
                final ZoneId lbZoneId;

                if (StringUtils.isNotEmpty(inputTimeZone)) {
                    lbZoneId = ZoneId.of(inputTimeZone);
                }
                else {
                    lbZoneId = LogicBlockRunTimeHelpers.getZoneIdOfTimeZone(nwCtx);
                }

                if (startDateTimeComponent instanceof Datetime) {
                    final String startDateTime = ((Datetime) startDateTimeComponent).getValue();
                    final ZonedDateTime startZonedDateTime = NwDateUtils.stringToZonedDateTime(startDateTime, lbZoneId);

                    if (endDateTimeComponent instanceof Datetime) {
                        final String endDateTime = ((Datetime) endDateTimeComponent).getValue();
                        final ZonedDateTime endZonedDateTime = NwDateUtils.stringToZonedDateTime(endDateTime, lbZoneId);
                        final CalendarDefinition lbCalendarDefinition =
                                CalendarDefinition.load(nwCtx, null, calendarName);

                        Objects.requireNonNull(lbCalendarDefinition, "Internal Logic Block Server Error. Couldn't load calendar definition.");

                        if (includeSubscriptionsComponent instanceof TrueFalse) {
                            final boolean includeSubscriptions = ((TrueFalse) includeSubscriptionsComponent).getValue();

                            if (searchBackwardsComponent instanceof TrueFalse) {
                                final boolean searchBackwards = ((TrueFalse) searchBackwardsComponent).getValue();
                                final CalendarTimePeriod lbCalendarTimePeriod = new CalendarTimePeriod(
                                        startZonedDateTime, endZonedDateTime);
                                final List<CalendarTimePeriod> finalCalendarTimePeriods = lbCalendarDefinition.getTimes(
                                                    nwCtx,
                                                    calendarAlgorithm,
                                                    lbCalendarTimePeriod,
                                                    includeSubscriptions,
                                                    lbExtraCalendars,
                                                    lbZoneId,
                                                    searchBackwards);

                                if (finalCalendarTimePeriods == null) {
                                    return new ArrayList<>();
                                }
                                else {
                                    final List<Document> timePeriods = new ArrayList<>();

                                    for (final CalendarTimePeriod finalCalendarTimePeriod : finalCalendarTimePeriods) {
                                        timePeriods.add(buildCalendarReturnDoc(finalCalendarTimePeriod));
                                    }

                                    return timePeriods;
                                }
                            } else {
                                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_DATA_TYPE, searchBackwardsComponent.getClass().toString());
                            }
                        } else {
                            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_DATA_TYPE, includeSubscriptionsComponent.getClass().toString());
                        }
                    } else {
                        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_DATA_TYPE, endDateTimeComponent.getClass().toString());
                    }
                } else {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_DATA_TYPE, startDateTimeComponent.getClass().toString());
                }
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_DATA_TYPE, timeZoneComponent.getClass().toString());
            }
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_DATA_TYPE, searchTypeComponent.getClass()
                    .toString());
        }
    }

    @SuppressWarnings("nls")
    public static @NonNull List<Document> callExternalEndPoint(
                                                             final NwContext nwCtx,
                                                             final @NonNull String endPointConfigName,
                                                             List<Document> inDoc)
        throws NwException {

        List<Document> responseList = new ArrayList<>();

        // getFirst() throws NoSuchElementException on an empty call stack, so this helper may only
        // run inside an executing logic block. The entry's name and action number label the
        // telemetry session.
        final LogicBlockCallStackEntry stackEntry = nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst();

        final String message = NwExceptionUtils.getLocalizedErrorMessage(nwCtx.getLocale(), "logicblock", "ACTION",
                new String[] {stackEntry.name, String.valueOf(stackEntry.actionNumber)});

        try (final TelemetrySession session = TelemetrySession.getInstance(nwCtx, ExternalEndpointTelemetrySession.class,
                () -> endPointConfigName, () -> message)) {
            /*
             * App endpoint exceptions are ignored here; any other exception is passed to the
             * caller.
             */
            responseList = nwCtx.getLBContext().getExtEndpointHandler(nwCtx).invokeFromLogicBlock(endPointConfigName, inDoc);
            // Null and empty responses are handled alike. Both end the call with
            // EXTERNAL_ENDPOINT_RESULT_NULL, so a successful return always holds at least one
            // document unless an app endpoint exception was ignored.
            if (responseList == null || responseList.isEmpty()) {
                // An empty result is reported as a run-time error.
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EXTERNAL_ENDPOINT_RESULT_NULL);
            }
        } catch (NwAppEndpointException appExc) {
            NwServerLogger.testTrace(() -> "External endpoint exception ignored in LBs.", appExc);
        }

        return responseList;
    }

    /**
     * Execute the specified report.
     *
     * @param reportAppName  App name for the report.
     * @param inputList      Input data for the report.
     * @param attachments    Attachments for the report.
     * @param eventDoc       Event document to be sent after the report completes with success or failure.
     * @throws ExecuteReportException Thrown if the input is invalid or the report could not be submitted.
     */
    @LogicBlocks
    public static void executeReport(
                                     @NonNull final NwContext nwCtx,
                                     final @Nullable String reportAppName,
                                     final @Nullable Document inputList,
                                     final @Nullable String transactionTableName,
                                     final @Nullable String nwId,
                                     final @Nullable List<Document> attachments,
                                     final @NonNull Document eventDoc,
                                     final @Nullable Document publishReport) {

        if (inputList == null) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.INVALID_REPORT_INPUT, reportAppName);
        }

        ReportExecRequest execRequest;
        try {
            // Retain the report version and add the App name and parameters as input to execute the report
            final String reportVersion = inputList.getString("ReportVersion");
            final String reportAppTitle = inputList.getString("ReportTitle");

            // Only the first attachment is used.
            if (attachments != null && !attachments.isEmpty()) {
                final Document attachment = attachments.get(0);
                if (attachment != null) {
                    // ReportAttachmentTable, ReportAttachmentRecordId,
                    // ReportAttachmentName, ReportDisplay, ReportAttachmentRegenerate.
                    inputList.putAll(attachment);
                }
            }

            // The request is built by mapping a document onto ReportExecRequestBuilder. The key
            // names here must therefore match the builder's properties. Null values, such as a
            // missing title or output config, are appended as they are.
            execRequest = NwDataUtils.documentToObject(ReportExecRequestBuilder.class, new Document()
                .append("ReportVersion", reportVersion)
                .append("ReportAppName", reportAppName)
                .append("ReportAppTitle", reportAppTitle)
                .append("ReportParameters", inputList)
                .append("ReportPostProcessingTable", transactionTableName)
                .append("ReportPostProcessingNwId", nwId)
                .append("ReportOutputConfig", publishReport)).build();

            // Build the success and failure event for the report
            Document myDoc = eventDoc.getDocument("successEvent");
            // A success event is attached only when the sub-document exists and is non-empty.
            // Without it, the report runs with no follow-up event. The same rule applies to the
            // failure event below.
            if (myDoc != null && !myDoc.isEmpty()) {
                execRequest.setSuccessEvent(new BusinessEvent(myDoc.getString("eventName"),
                                                              myDoc.getDocument("mappings"),
                                                              myDoc.getString("sequentialExecutionKey")));
            }
            myDoc = eventDoc.getDocument("failureEvent");
            if (myDoc!= null && !myDoc.isEmpty()) {
                execRequest.setFailEvent(new BusinessEvent(myDoc.getString("eventName"),
                                                           myDoc.getDocument("mappings"),
                                                           myDoc.getString("sequentialExecutionKey")));
            }
        } catch (final NwException ex) {
            // Input and mapping failures are reported as INVALID_REPORT_INPUT. Failures while
            // storing or submitting the execution are reported separately below as
            // REPORT_SUBMISSION_FAILED.
            throw new ExecuteReportException(ex, true, LogicBlockExecutionErrorCode.INVALID_REPORT_INPUT);
        }

        try {
            // The execution record is inserted before the async job is submitted. If submission
            // fails, the record has already been inserted and is not removed here.
            final ReportExecutionBase reportExecution = ReportExecutionBase.insertReportExecution(nwCtx, execRequest);
            reportExecution.submitAsyncJob(nwCtx);
        } catch (final NwException ex) {
            throw new ExecuteReportException(ex, true, LogicBlockExecutionErrorCode.REPORT_SUBMISSION_FAILED, reportAppName);
        }
    }

    @SuppressWarnings("nls")
    @LogicBlocks
    public static Document buildReportAttachmentDocument(
                                                         final @NonNull Locale locale,
                                                         final @NonNull LogicBlockDSN dsn,
                                                         final @NonNull String outputType,
                                                         final @NonNull Component attachmentNameComp,
                                                         final @Nullable Component regenerateTF) throws NwSysLBRunTimeException {

        // These checks throw NullPointerException with a localized message. The empty-string
        // checks further down throw ExecuteReportException instead, so null and empty inputs fail
        // with different exception types.
        Objects.requireNonNull(dsn, LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY.getErrorMessage(locale, new String[] { "ReportAttachmentTable" }));
        Objects.requireNonNull(outputType, LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY.getErrorMessage(locale, new String[] { "ReportDisplay" }));
        Objects.requireNonNull(attachmentNameComp, LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY.getErrorMessage(locale, new String[] { "ReportAttachmentName" }));

        final String name;
        final Boolean regenerate;

        if (attachmentNameComp instanceof Text) {
            name = attachmentNameComp.getTextValue();
        } else {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_NAME_INVALID_TYPE);
        }

        // If left blank, the regenerate value stays null.
        if (regenerateTF == null) {
            regenerate = null;
        } else if (regenerateTF instanceof TrueFalse) {
            regenerate = ((TrueFalse) regenerateTF).getValue();
        } else {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_REGENERATE_INVALID_TYPE);
        }

        final String table = dsn.getTableSchema();
        final String nwId = dsn.getNwId();

        // The checks run in this order, so when several fields are empty, only the first one found
        // is reported.
        if (StringUtils.isEmpty(table)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportAttachmentTable");
        } else if (StringUtils.isEmpty(nwId)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportAttachmentRecordId");
        } else if (StringUtils.isEmpty(name)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportAttachmentName");
        } else if (StringUtils.isEmpty(outputType)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportDisplay");
        }

        return new Document()
            .append("ReportAttachmentTable", table)
            .append("ReportAttachmentRecordId", nwId)
            .append("ReportAttachmentName", name)
            .append("ReportDisplay", outputType)
            .append("ReportAttachmentRegenerate", regenerate);
    }

    /**
     * A null data document becomes one empty document. The returned list therefore always has
     * exactly one element.
     */
    public static @NonNull List<Document> getExecuteEndPointInputList(final Document dataDoc) {
        List<Document> inputList = new ArrayList<>();
        Document inData = dataDoc;
        if (inData == null) {
            inData = new Document();
        }
        inputList.add(inData);
        return inputList;
    }

    @SuppressWarnings("nls")
    @LogicBlocks
    public static int extractValueFromDate(final @Nullable Object date, final @NonNull String dateModifier)
            throws NwSysLBRunTimeException {

        if (StringUtils.isEmpty(dateModifier)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE_MODIFIER);
        }

        // An empty result means the value could not be read as a date. A non-null value is
        // reported as a bad format, and a null value as a missing date.
        final String isoDateString = NwDateUtils.toISOSimpleDate(date);

        if (StringUtils.isEmpty(isoDateString)) {

            if(date != null)
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_FORMAT, date.toString());
            else
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE);
        }

        // The ISO date is split on '-', for example "2024-03-07" gives the tokens 2024, 3 and 7. A
        // part that is missing or not numeric is returned as 0 rather than raising an error.
        final StringTokenizer tokenizedDate = new StringTokenizer(isoDateString, "-");

        String yearString = null;
        if (tokenizedDate.hasMoreTokens()) {
            yearString = tokenizedDate.nextToken();
        }

        String monthString = null;
        if (tokenizedDate.hasMoreTokens()) {
            monthString = tokenizedDate.nextToken();
        }

        String dayString = null;
        if (tokenizedDate.hasMoreTokens()) {
            dayString = tokenizedDate.nextToken();
        }

        int yearNumber = 0;
        if (StringUtils.isNumeric(yearString)) {
            yearNumber = Integer.parseInt(yearString);
        }

        int monthNumber = 0;
        if (StringUtils.isNumeric(monthString)) {
            monthNumber = Integer.parseInt(monthString);
        }

        int dayNumber = 0;
        if (StringUtils.isNumeric(dayString)) {
            dayNumber = Integer.parseInt(dayString);
        }

        // The modifier is matched without regard to case, so "Year" and "YEAR" both work. Any
        // other value raises INVALID_DATE_MODIFIER.
        switch (dateModifier.toLowerCase()) {
            case "year":
                return yearNumber;
            case "month":
                return monthNumber;
            case "day":
                return dayNumber;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_MODIFIER, dateModifier);
        }
    }

    /**
     * This Block is obsolete and so it is deprecated.
     */
    @Deprecated(forRemoval = true)
    @LogicBlocks
    public static int extractValueFromDateTime(final @NonNull NwContext nwContext,
                                               final @Nullable Object dateTime,
                                               final @NonNull String dateModifier)
            throws NwSysLBRunTimeException {

        final String date = convertDateTimeToDate(nwContext, dateTime);
        return extractValueFromDate(date, dateModifier);
    }

    /**
     * Compose the Date, Time and Time zone into a Zoned Date/Time string
     *
     * @param dateRawValue the date in string/date form
     * @param timeRawValue the number of milliseconds since midnight
     * @param timeZoneRawValue the time zone; the tenant's time zone is used when empty
     * @return the Zoned date/time in string ISO format
     * @throws NwSysLBRunTimeException when any error about the internal parameters is detected
     */
    @LogicBlocks
    public static String dateTimeComposition(final @NonNull NwContext nwContext,
                                             final @Nullable Object dateRawValue,
                                             final @Nullable Object timeRawValue,
                                             final @Nullable Object timeZoneRawValue)
            throws NwException {

        errorIfValueIsNull("nwContext", nwContext);

        if (dateRawValue == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE);
        }

        final String date = NwDateUtils.toISOSimpleDate(dateRawValue);

        if (date == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_FORMAT, objectToString(dateRawValue));
        }

        // The time is the number of milliseconds since midnight. For example, 34200000 becomes
        // 09:30.
        final long time = LogicBlockDataUtils.getSafeLong(timeRawValue);

        String timeZone = objectToString(timeZoneRawValue);

        // An empty or missing zone falls back to the tenant's time zone.
        if (StringUtils.isEmpty(timeZone)) {
            timeZone = getTenantTimeZone(nwContext);
        }

        final ZonedDateTime zonedDateTime = buildZonedDateTime(date, time, timeZone);

        return NwDateUtils.toISODateTime(zonedDateTime);
    }

    private static @NonNull ZonedDateTime buildZonedDateTime(final @NonNull String date,
                                                             final long time,
                                                             final @NonNull String timeZone)
            throws NwSysLBRunTimeException {

        errorIfStringIsEmpty("date", date);
        errorIfStringIsEmpty("timeZone", timeZone);

        //convert date/time to ZonedTimeString
        final LocalDate localDate = NwDateUtils.toLocalDate(date);
        Objects.requireNonNull(localDate);

        LocalTime localTime = LocalTime.of(0, 0, 0);
        Objects.requireNonNull(localTime);

        // Math.toIntExact throws ArithmeticException when the value is outside the int range.
        // LocalTime.plus wraps around midnight, so 90000000 ms becomes 01:00 on the same date, not
        // the next day.
        localTime = localTime.plus(Math.toIntExact(time), ChronoUnit.MILLIS);

        Objects.requireNonNull(localTime);

        // Throws DateTimeException if the zone id cannot be parsed.
        final ZoneId timeZoneZoneId = ZoneId.of(timeZone);
        Objects.requireNonNull(timeZoneZoneId);

        // In a DST gap or overlap, ZonedDateTime.of adjusts the local time according to java.time
        // rules. As a result, the returned time can differ from the composed local time.
        return ZonedDateTime.of(localDate, localTime, timeZoneZoneId);
    }

    /**
     * Return of the Date, Time and Time zone from a Zoned Date/Time string
     *
     * @param dateTimeRawValue the zoned date/time in string/datetime form
     * @param rawTimeZone the time zone to convert to
     * @return the values of Date, time and time zone in Map form
     * @throws NwSysLBRunTimeException when any error about the internal parameters is detected
     */
    @LogicBlocks
    public static @NonNull Map<String, Object> dateTimeDecomposition(final @NonNull NwContext nwContext,
                                                                     final @Nullable Object dateTimeRawValue,
                                                                     final @Nullable Object rawTimeZone)
            throws NwSysLBRunTimeException {

        errorIfValueIsNull("nwContext", nwContext);

        if (dateTimeRawValue == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE_TIME);
        }

        final String timeZone = objectToString(rawTimeZone);

        // Only region ids from the available set are accepted. A null or empty value, and offsets
        // such as "+02:00", are rejected here.
        if (!ZoneId.getAvailableZoneIds().contains(timeZone)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_ZONE, timeZone);
        }

        final String dateTime = NwDateUtils.toISODateTime(dateTimeRawValue);

        //convert date/time to TimeZone
        ZonedDateTime zonedDateTime = convertDateTimeStringToZonedDateTime(dateTime);

        // The instant is kept and only the zone changes, so the wall-clock date may move. For
        // example, 2024-01-01T01:00Z in America/New_York becomes 2023-12-31T20:00.
        zonedDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of(timeZone));

        //to be sure of returning the correct date on day shift within a time zone
        final LocalDate localDate = zonedDateTime.toLocalDate();
        final LocalTime localTime = zonedDateTime.toLocalTime();

        final String isoDateString = NwDateUtils.toISOSimpleDate(localDate);
        // The time is returned as milliseconds since midnight, the same unit that
        // dateTimeComposition accepts. A decomposed value can therefore be composed again.
        final long timeValue = NwTimeUtils.getTimeValueFromLocalTime(localTime);

        final HashMap<String, Object> dateTimeValues = new HashMap<>(3);
        dateTimeValues.put("date", isoDateString); //$NON-NLS-1$
        dateTimeValues.put("time", timeValue);     //$NON-NLS-1$
        dateTimeValues.put("timeZone", timeZone);  //$NON-NLS-1$
        return dateTimeValues;
    }

    /**
     * Puts the original HD structure name back on the "lbdriver" structure. It does nothing when
     * the name is null or empty, when the map is null, or when the map has no "lbdriver" entry.
     */
    @LogicBlocks
    public static void restoreHDStructureName(
            final @Nullable LogicBlockHDStructureMap hdStructures,
            final @Nullable String originalHDStructureName
    ) throws NwSysLBRunTimeException {
        if (StringUtils.isEmpty(originalHDStructureName)) {
            return;
        }

        if (hdStructures != null && hdStructures.containsHdStructure("lbdriver")) {
            LogicBlockHDStructure originalStructure = hdStructures.getHdStructure("lbdriver");
            originalStructure.setHdStructureName(originalHDStructureName);
        }
    }

    /**
     * This method takes a number and returns the value rounded to the data precision of the field
     * by using "half-up" mechanism. Fields named soft, medium or hard are returned unchanged.
     *
     * @param originalNumber any double value
     * @param nwCtx  needed for access to bdm
     * @param tableName  data item belongs to table
     * @param fieldName  fieldName
     * @return returns a double value properly rounded using "half-up" mechanism
     * @throws NwException in case of problems accessing BDM / Data Dict for precision
     */
    @LogicBlocks
    public static @Nullable Double getPreciseNumber(
            final @Nullable Double originalNumber,
            final @NonNull NwContext nwCtx,
            final @NonNull String tableName,
            final @NonNull String fieldName
    ) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfStringIsEmpty("tableName", tableName);
        errorIfStringIsEmpty("fieldName", fieldName);

        if (originalNumber == null) {
            return null;
        }

        // Fields named soft, medium or hard skip the dictionary lookup entirely, so they never
        // fail for a missing data item.
        if (StringUtils.equalsAnyIgnoreCase(fieldName, "soft", "medium", "hard")) {
            return originalNumber;
        }

        DataDictBuilder dataDictBuilder = getDataItemInfo(nwCtx, tableName, fieldName);

        // A negative precision means none is defined, and the number is returned unrounded. For
        // example, 2.345 with precision 2 becomes 2.35, while precision -1 leaves it as 2.345.
        int precisionDigits = dataDictBuilder.getDataPrecision();
        if (precisionDigits >= 0) {
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 2.345
            // rounds half-up to 2.35. new BigDecimal(2.345) would see the binary value just below
            // that and could give 2.34.
            return BigDecimal.valueOf(originalNumber).setScale(precisionDigits, RoundingMode.HALF_UP).doubleValue();
        }

        return originalNumber;
    }

    /**
     * This function converts a field value, which is a number, into a text value of that number.
     * This function is used in the Logic Block mapping function library to convert the value
     * for data items used as part of a variable name.
     *
     * @param nwCtx         Execution context
     * @param logicBlockDSN A DSN object which contains field value
     * @param fieldName     Name of the field with a value that is to be converted
     * @return              Textual represent of the found field's value or null if the field was not found, or it is not a number
     */
    @LogicBlocks
    public static @Nullable String convertNumberToText(
        final @NonNull NwContext nwCtx,
        final @NonNull LogicBlockDSN logicBlockDSN,
        @NonNull String fieldName
    ) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfValueIsNull("LogicBlockDSN", logicBlockDSN);
        errorIfStringIsEmpty("fieldName", fieldName);

        // This check runs before any dictionary lookup, so a missing or non-numeric value returns
        // null without touching the BDM.
        Object rawValue = logicBlockDSN.get(fieldName);
        Double safeNumber = LogicBlockDataUtils.getSafeNumber(rawValue);

        if (safeNumber == null) {
            return null;
        }

        // For a multi-select DSN, the data item looked up is the multi-select field, not the one
        // the value was read from. The special name "variable" has no dictionary entry, so its raw
        // value is returned.
        if (logicBlockDSN instanceof LogicBlockDSNMultiSelect) {
            fieldName = ((LogicBlockDSNMultiSelect) logicBlockDSN).getMultiSelectFieldName();
            if ("variable".equalsIgnoreCase(fieldName)) {
                return rawValue.toString();
            }
        } else if (logicBlockDSN instanceof LogicBlockDSNPlanner || logicBlockDSN instanceof LogicBlockDSNCube) {
            return rawValue.toString();
        }

        String tableName = logicBlockDSN.getTableSchema();

        DataDictBuilder dataDictBuilder = getDataItemInfo(nwCtx, tableName, fieldName);
        // Display precision takes priority, and data precision is the fallback. When both are
        // negative, the raw value's own toString is returned.
        int displayPrecision = dataDictBuilder.getDisplayPrecision();

        if (displayPrecision < 0) {
            displayPrecision = dataDictBuilder.getDataPrecision();
        }

        if (displayPrecision >= 0) {
            // setScale keeps trailing zeros. For example, 5.0 with precision 2 yields "5.00", not
            // "5.0".
            return Objects.requireNonNull(BigDecimal.valueOf(safeNumber).setScale(displayPrecision, RoundingMode.HALF_UP))
                    .toString();
        }

        return rawValue.toString();
    }

    /**
     * This function checks to see that the dataItem exists in BDM
     *
     * @param nwCtx             Execution context
     * @param tableName         table name contains the dataItem
     * @param fieldName         name of the field
     * @return                  the DataDictBuilder item for the found data item.
     * @throws NwException      an error occurred in underlying calls.
     */
    public static @NonNull DataDictBuilder getDataItemInfo(final @NonNull NwContext nwCtx, final @NonNull String tableName, final @NonNull String fieldName) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfStringIsEmpty("tableName", tableName);
        errorIfStringIsEmpty("fieldName", fieldName);

        String table = tableName;
        String field = fieldName;

        // A qualified name like "Orders$Amount" overrides tableName with "Orders". Any other count
        // of $-separated parts, such as "a$b$c", is rejected.
        if (field.contains("$")) {
            // table name precedes the field and is separated by a $
            String[] names = fieldName.split("\\$");
            if (names.length != 2) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FIELD_NAME_INVALID_FOR_TABLE, field, table);
            }
            table = names[0];
            field = names[1];
        }

        BdmProcessor bdmProcessor;
        // A failure to build the processor is reported as an invalid table for this context. The
        // original exception is dropped.
        try {
            bdmProcessor = Objects.requireNonNull(BdmProcessor.createBdmProcessor(nwCtx, table));
        } catch (NwException ex) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.TABLE_NAME_INVALID_FOR_CONTEXT, table);
        }

        // For a header/detail table, the lookup is redirected to the header schema, so detail
        // fields resolve only when they are defined there.
        if (Boolean.TRUE.equals(bdmProcessor.getHeaderDetail())) {
            bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, bdmProcessor.getHeaderSchema());
        }

        DataDictBuilder dataItem = null;

        // For a join, the member tables are searched in list order, and the first one that defines
        // the field wins. Duplicate field names in later tables are never reached.
        if (bdmProcessor.isJoin()) {
            List<String> names = Objects.requireNonNull(bdmProcessor.getJoinTables());

            for (int i = 0; i < names.size() && dataItem == null; i++) {
                bdmProcessor = Objects.requireNonNull(BdmProcessor.createBdmProcessor(nwCtx, names.get(i)));
                dataItem = bdmProcessor.getDataItem(field);
            }
        } else {
            dataItem = bdmProcessor.getDataItem(field);
        }

        // The error reports the table and field after any $ split, not the names the caller
        // passed.
        if (dataItem == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FIELD_NAME_INVALID_FOR_TABLE, field, table);
        }

        return dataItem;
    }

    /**
     * Async update the batch and summary table, without a severity or a DSN document.
     *
     * @param nwCtx               nw context
     * @param messageDescription  description of message
     * @param messageType         message type, see LBMessageTypes ListLookup
     * @param messageDecorators   key-value pairs to add values at runtime to the message
     */
    public static void updateAsync(
            final @NonNull NwContext nwCtx,
            final @Nullable String messageDescription,
            final @NonNull String messageType,
            final @Nullable List<Document> messageDecorators
    ) {
        updateAsync(nwCtx, messageDescription, messageType, null, messageDecorators, null);
    }

    /**
     * Async update the batch and summary table
     *
     * @param nwCtx               nw context
     * @param messageDescription  description of message
     * @param messageType         message type, see LBMessageTypes ListLookup
     * @param severity            severity of message
     * @param messageDecorators   key-value pairs to add values at runtime to the message
     * @param dsnDoc              header document that this message corresponds to, for Data Transform message type only
     */
    @LogicBlocks
    public static void updateAsync (
        final @NonNull NwContext nwCtx,
        final @Nullable String messageDescription,
        final @NonNull String messageType,
        final @Nullable String severity,
        final @Nullable List<Document> messageDecorators,
        final @Nullable LogicBlockDSNDocument dsnDoc
    ) {
        // A null or empty description makes the whole call a no-op, even when decorators are
        // present.
        if (!StringUtils.isEmpty(messageDescription)) {
            // strip any HTML from the description
            String messageDescriptionNoHTML = Jsoup.parse(messageDescription).text();

            List<String> decorators = new ArrayList<>();

            if (messageDecorators != null && !messageDecorators.isEmpty()) {
                for (Document messageDecorator : messageDecorators) {
                    // Decorators with a missing or empty key or value are skipped silently. The "
                    // - " separator is still appended even if every decorator is skipped.
                    String key = messageDecorator.getString("key");
                    String value = messageDecorator.getString("value");

                    if (StringUtils.isNoneEmpty(key, value)) {
                        decorators.add(key + ": " + value);
                    }
                }

                messageDescriptionNoHTML = messageDescriptionNoHTML + " - ";
            }

            // Message types are matched case-insensitively. Any type other than progress, summary
            // or data transform is ignored without error.
            if (LBMessageTypes.PROGRESS.getListLookupValue().equalsIgnoreCase(messageType)) {
                AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwCtx, (messageDescriptionNoHTML + String.join(", ", decorators)));
            } else if (LBMessageTypes.SUMMARY.getListLookupValue().equalsIgnoreCase(messageType)) {
                AsyncLogicBlockBatchService.updateBatchSummaryFromContext(nwCtx, messageDescriptionNoHTML + String.join(", ", decorators));
            } else if (LBMessageTypes.DATA_TRANSFORM.getListLookupValue().equalsIgnoreCase(messageType)) {
                DataTransformExecutionDetailMessage transformMessage = new DataTransformExecutionDetailMessage();
                transformMessage.setSeverity(severity);
                transformMessage.setDescription(messageDescriptionNoHTML + String.join(", ", decorators));

                // The record id and table are filled in only when a document DSN with a data
                // document is given. Otherwise the message carries only severity and description.
                if (dsnDoc != null && dsnDoc.getDataDocument() != null) {
                    transformMessage.setTransformedRecordNwId(dsnDoc.getDataDocument().getString("nwId"));
                    transformMessage.setTableName(dsnDoc.getTableSchema());
                }

                transformMessage.insertToActiveTransform(nwCtx);
            }
        }
    }

    /**
     * Update the DSN cursor so that we know that the header has been updated.
     *
     * @param dsnProvider   The DSN provider containing the DSN of the header.
     * @param hdStructure   The HD Structure which contains the modified header dsn doc.
     * @throws NwException an error occurred in underlying calls.
     */
    @LogicBlocks
    public static void updateExistingHeaderDSN(
            final @NonNull LogicBlockDSNProvider dsnProvider,
            final @NonNull LogicBlockHDStructure hdStructure
    ) throws NwException {
        errorIfValueIsNull("dsnProvider", dsnProvider);
        errorIfValueIsNull("hdStructure", hdStructure);

        // Every document DSN that is the header ("H") of a structure with the same name, compared
        // case-insensitively, gets the structure's header document. More than one match is
        // possible.
        Set<String> setOfDSNs = dsnProvider.getDSNs();
        for (String dsnName : setOfDSNs) {
            if (dsnProvider.isDocumentDSN(dsnName)) {
                LogicBlockDSNDocument dsn = dsnProvider.getDocumentDSN(dsnName);
                if (dsn.isHDStructure() &&
                        StringUtils.equalsIgnoreCase(dsn.getHdStructureName(), hdStructure.getHdStructureName()) &&
                        StringUtils.equalsIgnoreCase(dsn.getHdStructureHeaderOrDetail(), "H")) {
                    // This is the header for the structure, update it.
                    dsn.setDataDoc(hdStructure.getHeaderDoc());
                }
            }
        }
    }

    /**
     * Retrieve the next auto number. When the formatReqd parameter is true, the auto number is also
     * formatted to a string as specified in the definition.
     *
     * @param nwCtx             current runtime context
     * @param tableName         the name of the table where the autonumber is specified.
     * @param dataItemName      the data item name of the autonumber.
     * @param inputDocument     the input document, needed for autonumber pattern retrieval and autonumber
     *                          replacement when the autonumber format is specified.
     * @param formatReqd        when true, the formatted autonumber is returned as well.
     * @return                  a Map of key value Pairs. The key is either "autoNumber" or "autoNumberFormat".
     *                          The value is an integer object 'autoNumber' or a String 'autoNumberFormat'.
     * @throws NwException      an error occurred in underlying calls
     */
    @LogicBlocks
    public static Map<String, Object> getAutoNumber(
            final @NonNull NwContext nwCtx,
            final @NonNull String tableName,
            final @NonNull String dataItemName,
            final Document inputDocument,
            final boolean formatReqd
    ) throws NwException {
        // Both lookups must succeed before incrementAndGet runs, so a missing pattern or
        // definition never uses up a number.
        AutomaticNumberPattern autoNumbering = AutomaticNumberPattern.load(nwCtx, tableName, dataItemName);
        if (autoNumbering == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_AUTONUMBER_CLASS, tableName);
        }

        AutomaticNumberDefinition autoNumberPattern = autoNumbering.getDefinition(inputDocument);
        if (autoNumberPattern == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_AUTONUMBER_PATTERN, tableName);
        }

        // The counter is advanced even if formatting fails later, so a number can be used up
        // without ever being returned.
        int nextNumber = autoNumberPattern.incrementAndGet(nwCtx);

        HashMap<String, Object> autoNumberValues = new HashMap<>();
        autoNumberValues.put("autoNumber", nextNumber);

        if (formatReqd) {
            String autoNumberWithFormat = autoNumberPattern.format(nwCtx, inputDocument, nextNumber);
            autoNumberValues.put("autoNumberFormat", autoNumberWithFormat);
        }

        return autoNumberValues;
    }

    /**
     * From within a Logic Block (LB), this function queueCompensatingTransaction is called to queue a compensating transaction
     * for the DSN's record, keyed by its nwId.
     * @param nwContext             the nwContext.
     * @param logicBlockName        the name of the logic block.
     * @param dsn                   the LogicBlockDSN.
     * @param timeoutIntervalObject the timeout interval; divided by 1000 when the type is 'time'.
     * @param dataType              type can be 'time' or 'number'
     * @throws NwException  an error occurred in underlying calls.
     */
    @LogicBlocks
    public static void queueCompensatingTransaction(
            final @NonNull NwContext nwContext,
            final @NonNull String logicBlockName,
            final @Nullable LogicBlockDSN dsn,
            final @Nullable Object timeoutIntervalObject,
            @NonNull String dataType
    ) throws NwException {
        Objects.requireNonNull(nwContext, "nwContext is missing");
        if (StringUtils.isEmpty(logicBlockName)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_LOGIC_BLOCK_NAME);
        }
        if (dsn == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_QUEUE_COMPENSATING_TRANSACTION);
        }

        final String nwId = dsn.getString("nwId");
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_NWID);
        }

        if (StringUtils.isEmpty(dataType)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATA_TYPE);
        }

        final long timeoutInterval;

        // The data type is lowercased here, so "Time" and "TIME" are both accepted. The lowercased
        // value is also what the error message reports.
        dataType = dataType.toLowerCase();

        switch (dataType) {
            case "number":
                timeoutInterval = LogicBlockDataUtils.getSafeLong(timeoutIntervalObject);
                break;
            case "time":
                // A "time" interval is given in milliseconds and stored as whole seconds, with
                // integer division truncating. For example, 90500 becomes 90, and 999 becomes 0.
                timeoutInterval = LogicBlockDataUtils.getSafeLong(timeoutIntervalObject) / 1000;
                break;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATA_TYPE, dataType);
        }

        // The record's nwId is the app key, and removeCompensatingTransaction cancels by that same
        // key.
        final CompensatingTransaction.Builder builder = new CompensatingTransaction.Builder()
                .setAppKey(nwId)
                .setTable(dsn.getTableSchema())
                .setLogicBlock(logicBlockName)
                .setDriverRecord(dsn.getDataDocument())
                .setTimeoutInterval(timeoutInterval);
        CompensatingTransactionService.getService().queueTransaction(nwContext, builder.build());
    }

    /**
     * From within a Logic Block (LB), this function removeCompensatingTransaction is called to remove a compensating transaction
     * keyed by the DSN's nwId.
     * @param nwContext     the nw context.
     * @param dsn           the LogicBlockDSNInterface for removing active compensating transaction.
     * @throws NwException  an error occurred in underlying calls.
     */
    @LogicBlocks
    public static void removeCompensatingTransaction(final @NonNull NwContext nwContext, final @Nullable LogicBlockDSNInterface dsn) throws NwException {
        Objects.requireNonNull(nwContext, "nwContext is missing");
        if (dsn == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_REMOVE_COMPENSATING_TRANSACTION);
        }

        final String nwId = dsn.getString("nwId");
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_NWID);
        }

        // This cancels by nwId alone, independent of logic block or table.
        CompensatingTransactionService.getService().cancelTransactionByAppKey(nwContext, nwId);
    }

    /**
     * Deprecated no-op, kept for existing callers.
     *
     * @param docSourceName    the doc source name.
     * @param dsnProvider      the provider for the DSNs
     * @param dsnToNateRecord  NATE records by DSN.
     * @param unused           not used
     */
    @Deprecated(forRemoval = true)
    @LogicBlocks
    public static void processNateDispositionForLeafAction(
            final @NonNull String docSourceName,
            final @NonNull LogicBlockDSNProvider dsnProvider,
            final @Nullable Map<String, NateRecord> dsnToNateRecord,
            @SuppressWarnings("unused") final boolean unused
    ) throws NwException {
        // Do nothing.
    }

    /**
     * Handles a table lookup on the CurrencyConfig table schema where the schema lookup field holds
     * a currency code rather than a UUID: a DSN with that CurrencyCode is put under docSourceName.
     * Other table schemas are not handled.
     *
     * @param nwCtx The NW context
     * @param schemaLookupTableSchema the table schema which need a schema lookup
     * @param schemaLookupDocSourceName the doc source name holding the schema lookup field.
     * @param schemaLookupField the field holding the lookup value.
     * @param tableSchema the metamodel (e.g. table schema) that is being requested
     * @param docSourceName the doc source name under which the resulting DSN is put.
     * @param dsnProvider The DSN provider
     * @return TRUE if this was a CurrencyConfig type lookup
     * @throws NwException when the table schema or schema lookup inputs are empty
     */
    @LogicBlocks
    public static boolean processCurrencyConfigTextTypeTableLookup(
            final @NonNull NwContext nwCtx,
            final @NonNull String schemaLookupTableSchema,
            final @NonNull String schemaLookupDocSourceName,
            final @NonNull String schemaLookupField,
            final @NonNull String tableSchema,
            final @NonNull String docSourceName,
            final @NonNull LogicBlockDSNProvider dsnProvider
    ) throws NwException {
        // Null checks come first. The emptiness checks on the lookup inputs run only once the
        // table schema is known to be CurrencyConfig.
        Objects.requireNonNull(nwCtx, "The NwContext is null.");
        Objects.requireNonNull(schemaLookupTableSchema, "The Schema Lookup Table Schema is null.");
        Objects.requireNonNull(schemaLookupDocSourceName, "The Schema Lookup Doc Source Name is null.");
        Objects.requireNonNull(schemaLookupField, "The Schema Lookup Field name is null.");
        Objects.requireNonNull(docSourceName, "The output Doc Source Name is null.");
        Objects.requireNonNull(dsnProvider, "The DSN Provider is null");

        if (StringUtils.isEmpty(tableSchema)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.TABLE_LOOKUP_ON_EMPTY_TABLE_SCHEMA);
        }

        // Only CurrencyConfig is handled here. For any other schema the caller returns false and
        // does its normal lookup.
        if (!StringUtils.equalsIgnoreCase(tableSchema, "CurrencyConfig")) {
            return false;
        }

        if (StringUtils.isNotEmpty(schemaLookupTableSchema)) {
            if (StringUtils.isNotEmpty(schemaLookupField)) {
                if (StringUtils.isNotEmpty(schemaLookupDocSourceName)) {
                    try {
                        // The lookup value is tested by parsing it as a UUID. A UUID value, or a
                        // missing one, falls through to return false so the normal lookup handles
                        // it.
                        final Object tableLookupValue = dsnProvider.getDSN(schemaLookupDocSourceName).get(schemaLookupField);
                        if (tableLookupValue != null) {
                            UUID.fromString(tableLookupValue.toString());
                        }
                    } catch (IllegalArgumentException ex) {
                        // The value is not a UUID, so it is taken as the currency code itself.
                        dsnProvider.putDSN(docSourceName, new LogicBlockDSNDocument(tableSchema, docSourceName, new Document("CurrencyCode", dsnProvider.getDSN(schemaLookupDocSourceName).getString(schemaLookupField))));
                        return true;
                    }
                } else {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SCHEMA_LOOKUP_DSN_EMPTY);
                }
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SCHEMA_LOOKUP_FIELD_EMPTY);
            }
        } else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SCHEMA_LOOKUP_TABLE_SCHEMA_EMPTY);
        }

        return false;
    }


    /**
     * Perform deep copy of documents through a JSON round trip.
     *
     * @param documentToCopy    The document to copy.
     * @return                  The copied document. Returns null when documentToCopy is passed with null.
     */
    @LogicBlocks
    public static @Nullable Document documentDeepCopy(final @Nullable Document documentToCopy) {
        if (documentToCopy == null) {
            return null;
        }

        // The JSON round trip yields new nested documents and lists, but types that do not survive
        // JSON exactly may come back different from the original.
        String jsonDocument = documentToCopy.toJson();
        return Document.parse(jsonDocument);
    }

    /**
     * This function returns true or false in order to decide if all NATE functions
     * need to be deferred (to post-eval of driver records)
     *
     * @return true/false where true is the default
     */
    @LogicBlocks
    public static boolean deferNATEUpdates() {
        // This is a fixed policy switch: it always returns true.
        return true;
    }

    /**
     * This function is responsible for converting currency based off the targetCurrency and  a specified rate.
     * An optional list of inputs and outputs may be set to correspond respectively
     * @param nwCtx The nw context
     * @param targetCurrency the component representing the code with which to convert currencies to. Currency or Text.
     * @param overrideExchangeRate a Numeric representing the exchange rate with which to perform the conversions.
     * @param inputList a list of optional input numerics to convert.
     * @param outputList a list of optional output numerics to convert.
     * @throws NwException when exceptions occur in underlying calls.
     */
    @LogicBlocks
    public static void convertCurrency(
            final @NonNull NwContext nwCtx,
            final @Nullable Component targetCurrency,
            final @Nullable Component overrideExchangeRate,
            final @NonNull List<Component> inputList,
            final @NonNull List<Component> outputList) throws NwException {

        Objects.requireNonNull(nwCtx, "NwContext must not be null.");
        Objects.requireNonNull(inputList,  "inputList must not be null.");
        Objects.requireNonNull(outputList, "outputList must not be null.");

        String targetCurrencyCode = null;
        // Only Currency and Text are accepted as the target. Any other type, or a null, results in
        // an invalid-target error.
        if (targetCurrency instanceof Currency) { // Support for Currency autofill out-of-the-box blocks.
            targetCurrencyCode = ((Currency) targetCurrency).getCode();
        } else if (targetCurrency instanceof Text) {
            targetCurrencyCode = ((Text) targetCurrency).getValue();
        }

        if (StringUtils.isEmpty(targetCurrencyCode)) {
            throw new ConvertCurrencyException(LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INVALID_TARGET);
        }

        if (!(overrideExchangeRate instanceof Numeric)) {
            throw new ConvertCurrencyException(LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INVALID_RATE_TYPE);
        }

        // The override rate may itself be null. Whatever rate the conversion reports is written
        // back into the same Numeric, overwriting the caller's input.
        Double overrideRate = ((Numeric) overrideExchangeRate).getNumericValue();

        Double rate = Currency.convertCurrencies(inputList, outputList, targetCurrencyCode, overrideRate);
        // The rate returned by the conversion replaces the value in the caller's override
        // component.
        overrideExchangeRate.setValue(rate);
    }

    /**
     * Queues a logic block to run in the background, building its input record from the given
     * document plus any user-mapped fields.
     */
    @LogicBlocks
    public static void queueBackgroundLB(
        final NwContext nwCtx,
        final String table,
        final String lbName,
        final String lbMode,
        Document inputDSN,
        final List<Component> specifiedDSNFieldsFrom,
        final List<Component> specifiedDSNFieldsTo,
        final Component sequentialExecutionKeyComponent,
        final boolean submitImmediate
    ) throws NwException {

        // Start from the given input document, or from an empty one.
        if (inputDSN == null) {
            // Without this default, a null input would fail on the first put when field pairs are
            // present.
            inputDSN = new Document();
        }

        // The From and To lists are paired by index, so their sizes must match. Both lists must be
        // non-null.
        if (specifiedDSNFieldsFrom.size() != specifiedDSNFieldsTo.size()) {
            throw new QueueBackgroundLBException(LogicBlockExecutionErrorCode.QUEUE_BG_LB_UNEQUAL_INPUTS_AND_OUTPUTS);
        }

        // Move all additional fields specified by users.
        for (int i = 0; i < specifiedDSNFieldsFrom.size(); i++) {
            final Component specifiedDSNFieldTo = specifiedDSNFieldsTo.get(i);

            if (!(specifiedDSNFieldTo instanceof Field)) {
                throw new QueueBackgroundLBException(LogicBlockExecutionErrorCode.QUEUE_BG_LB_SPECIFIED_FIELD_NOT_A_FIELD);
            }

            // Mapped values overwrite any same-named keys already in the caller's document. The
            // caller's document is changed in place.
            inputDSN.put(((Field) specifiedDSNFieldTo).getDataItemName(), specifiedDSNFieldsFrom.get(i).getValue());
        }

        // A null key component means no sequencing key is passed. The non-null key is passed
        // through to queueAsync.
        String sequentialExecutionKey = (sequentialExecutionKeyComponent == null)
                ? null
                : sequentialExecutionKeyComponent.getTextValue();

        LogicBlockServiceOptions lbsOptions = new LogicBlockServiceOptions.Builder()
                .setLogicBlockName(lbName)
                .setLbMode(lbMode)
                .build();

        LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
                .setInputRecordData(inputDSN)
                .setInputRecordSchemaName(table)
                .build();
        LogicBlockService.getService().queueAsync(nwCtx, lbInput, lbsOptions, null, null, sequentialExecutionKey, submitImmediate);
    }

  @LogicBlocks
  public static void queueBusinessEvent(
      NwContext nwCtx, String eventName, Document eventMappings, String sequentialExecutionKey) {
    final BusinessEvent event = new BusinessEvent(eventName, eventMappings, sequentialExecutionKey);
    BusinessEventService.getService().queueBusinessEvent(nwCtx, event);
  }

  @LogicBlocks
  public static void updateComponentWithMathExpressionResult(
      @NonNull LogicBlockDSNProvider dsnProvider,
      @NonNull Component outputComponent,
      @NonNull BigDecimal expressionResult,
      @Nullable String outputCurrencyCode)
      throws NwSysLBRunTimeException {
    if (outputComponent instanceof Currency) {
      // A currency output cannot be written without a code. Both null and empty codes are
      // rejected.
      if (StringUtils.isEmpty(outputCurrencyCode)) {
        throw new NwSysLBRunTimeException(
            NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE, "output");
      }
      ((Currency) outputComponent).setValue(outputCurrencyCode, expressionResult);
    } else {
      outputComponent.setValue(expressionResult);
    }
    // The value is set on the component first, then pushed to the data source.
    outputComponent.updateDataSource(dsnProvider);
  }

  public static @Nullable String getOutputCurrencyCode(
      @NonNull Component outputComponent, @NonNull Iterable<Component> inputComponents)
      throws NwSysLBRunTimeException {
    // Returns null for any output that is not a currency, so non-currency results need no code.
    if (!(outputComponent instanceof Currency)) {
      return null;
    }
    String targetCurrencyCode = null;
    for (Component inputComponent : inputComponents) {
      if (inputComponent instanceof Currency) {
        final Currency currencyComponent = (Currency) inputComponent;
        final String currencyCode = currencyComponent.getCode();
        // A zero-valued currency input may have no code. Any nonzero input must carry one.
        if (currencyComponent.getNumericValue().doubleValue() != 0
            && StringUtils.isEmpty(currencyCode)) {
          throw new NwSysLBRunTimeException(
              NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE,
              currencyComponent.getName());
        }
        // The first non-empty input code becomes the target. Every later non-empty code must match
        // it, ignoring case, or the call fails. For example, inputs "usd" and "USD" pass, while
        // "USD" and "EUR" throw a mismatch.
        if (StringUtils.isEmpty(targetCurrencyCode) && StringUtils.isNotEmpty(currencyCode)) {
          targetCurrencyCode = currencyCode;
        }
        if (StringUtils.isNotEmpty(targetCurrencyCode)
            && StringUtils.isNotEmpty(currencyCode)
            && !StringUtils.equalsIgnoreCase(targetCurrencyCode, currencyCode)) {
          throw new NwSysLBRunTimeException(
              NwSysLBRunTimeException.ErrorCode.INPUT_CURRENCY_CODE_MISMATCH,
              outputComponent.getName(),
              targetCurrencyCode,
              currencyCode);
        }
      }
    }
    // Thrown when no currency input carries a code, including when there are no inputs or none of
    // them is a currency.
    if (StringUtils.isEmpty(targetCurrencyCode)) {
      throw new NwSysLBRunTimeException(
          NwSysLBRunTimeException.ErrorCode.MISSING_TARGET_CURRENCY_CODE,
          outputComponent.getName());
    }
    return targetCurrencyCode;
  }

  /**
   * Copy file attachments from the record of the input DSN to the record of the output DSN.
   *
   * @param nwCtx Nextworld context.
   * @param dsnProvider DSN provider.
   * @param inputDSN Input DSN to copy from
   * @param outputDSN Output DSN to copy to
   */
  @LogicBlocks
  public static void copyAttachments(
      NwContext nwCtx, LogicBlockDSNProvider dsnProvider, String inputDSN, String outputDSN)
      throws NwException {
    LogicBlockRunTimeHelpers.errorIfValueIsNull("Data Source Provider", dsnProvider);
    LogicBlockRunTimeHelpers.errorIfStringIsEmpty("Input Data Source", inputDSN);
    LogicBlockRunTimeHelpers.errorIfStringIsEmpty("Output Data Source", outputDSN);
    var input = dsnProvider.getDocumentDSN(inputDSN);
    // Both records must have an id, because attachments are cross-referenced by table schema and
    // id.
    if (StringUtils.isEmpty(input.getNwId())) {
      throw new NwSysLBRunTimeException(
          NwSysLBRunTimeException.ErrorCode.MISSING_NWID_ON_INPUT_DSN);
    }
    var output = dsnProvider.getDocumentDSN(outputDSN);
    if (StringUtils.isEmpty(output.getNwId())) {
      throw new NwSysLBRunTimeException(
          NwSysLBRunTimeException.ErrorCode.MISSING_NWID_ON_OUTPUT_DSN);
    }
    var inputRecord =
        new AttachmentCrossReference(input.getTableSchema(), input.getNwId(), null);
    var outputRecord =
        new AttachmentCrossReference(output.getTableSchema(), output.getNwId(), null);
    // The input record is checked before the output record is read, so a missing input id is
    // reported first.
    AttachmentService.getNateService().copyAttachment(nwCtx, inputRecord, outputRecord);
  }

  /**
   * Returns the target language tag for a translatable text component.
   *
   * @param nwCtx Nextworld context
   *     <p>The input type can be: - Field: returns the value from the specified field -
   *     Variable: returns the value of the variable - Constant: returns the given value -
   *     System: returns the user's or the tenant's default language
   */
  @LogicBlocks
  public static String getTranslationLanguage(
      NwContext nwCtx,
      String inputType,
      String languageValue,
      String docSourceName,
      LogicBlockDSNProvider dsnProvider,
      Map<String, Variable> variables)
      throws NwException {
    // The input type is matched without regard to case. An unknown type throws, and a null type
    // fails before the switch.
    switch (inputType.toLowerCase()) {
      case "field":
        return dsnProvider.getDSN(docSourceName).getString(languageValue);
      case "constant":
        return languageValue;
      case "system":
        if (StringUtils.equalsIgnoreCase(
            TextSystemType.USER_LANGUAGE.getType(), languageValue)) {
          return nwCtx.getLanguageTag();
        } else if (StringUtils.equalsIgnoreCase(
            TextSystemType.TENANT_LANGUAGE.getType(), languageValue)) {
          return nwCtx.getTenantData().getDefaultLanguageTag();
        } else {
          // This will fail for a translatable text set with an invalid system value.
          NwServerLogger.info(
              () ->
                  "Failed to get language for Translatable Text due to"
                      + " invalid system value: "
                      + languageValue);
          throw new NwSysLBRunTimeException(
              NwSysLBRunTimeException.ErrorCode.INVALID_LANGUAGE_SYSTEM_VALUE);
        }
      case "variable":
        // A missing variable throws. A found variable is returned as its toString value.
        var var = variables.get(languageValue);
        if (var != null) {
          return var.toString();
        }
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_LANGUAGE_VARIABLE);
      default:
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_LANGUAGE_INPUT_TYPE);
    }
  }

  /**
   * Given a table name and a list of fields, remove the fields that are not on that table or
   * that are excluded from the fetch list.
   *
   * @param nwCtx Nextworld context.
   * @param tableName Table to examine.
   * @param selectedFields Fields which are selected in the form.
   */
  @LogicBlocks
  public static List<String> filterSelectedFieldsList(
      NwContext nwCtx, String tableName, Iterable<String> selectedFields) throws NwException {
    List<String> fetchFields = new ArrayList<>();

    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);

    for (String field : selectedFields) {
      // A name with "$" is a join field of the form table$field, split at the first "$". For
      // example, "Orders$total" checks the field "total" on table "Orders".
      if (field.contains("$")) { // join
        String secondaryTable = field.substring(0, field.indexOf('$'));
        String secondaryField = field.substring(field.indexOf('$') + 1);

        BdmProcessor tempBdm = BdmProcessor.createBdmProcessor(nwCtx, secondaryTable);

        // A field is kept only if it exists on its table and is not an audit field excluded from
        // fetches. Duplicate names in the input are kept as given.
        if (tempBdm.getDataItem(secondaryField) != null
            && !NwDbConstants.NW_AUDIT_FIELD_REMOVE_FROM_FETCH_LIST.contains(secondaryField)) {
          fetchFields.add(field);
        }
      } else {
        BdmProcessor primaryBdm;
        // A plain field on a join table is looked up on the primary join table, and on a
        // header-detail table it is looked up on the header schema.
        if (bdm.isJoin()) {
          primaryBdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getPrimaryJoinTable());
        } else {
          if (bdm.getTableType() == NwTableType.HeaderDetail) {
            primaryBdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getHeaderSchema());
          } else {
            primaryBdm = bdm;
          }
        }
        if (primaryBdm.getDataItem(field) != null
            && !NwDbConstants.NW_AUDIT_FIELD_REMOVE_FROM_FETCH_LIST.contains(field)) {
          fetchFields.add(field);
        }
      }
    }
    return fetchFields;
  }

  /**
   * Handles the output of a call to another metadata-driven logic block.
   *
   * @param calledLBOutput Output of the called logic block.
   * @param currentLBMessageList Message list of the calling logic block.
   * @param onErrorActions Actions to run when the called logic block failed.
   * @param lbBase Calling logic block.
   * @param preexistingNwContextErrors Context errors present before the call.
   */
  @LogicBlocks
  public static <C extends MetadataDrivenLogicBlock> void postCallLogicBlockOldLame(
      boolean isLogErrors,
      boolean isCallPrimaryLogicBlock,
      boolean isNewTxn,
      LogicBlockOutput calledLBOutput,
      LogicBlockErrorMessagesList currentLBMessageList,
      NwConsumer<C> onErrorActions,
      C lbBase,
      List<FormattedErrorMessage> preexistingNwContextErrors)
      throws NwException {

    if (isCallPrimaryLogicBlock) {

      // reverse-add the messages to the start of the calling LB's message list
      calledLBOutput.getErrorMessages().forEach(e -> currentLBMessageList.add(0, e));

      // if the primary lb failed:
      if (!calledLBOutput.isSuccess()) {

        onErrorActions.accept(lbBase);
      }

      return;
    }

    // Only a call in the same transaction can be stopped here. A call in a new transaction never
    // throws at this step.
    if (!isNewTxn) {
      if (!calledLBOutput.isSuccess()
          && !CollectionUtils.isEmpty(calledLBOutput.getErrorMessages())) {
        // Only the last error message decides whether to stop. Earlier messages with other sources
        // do not matter.
        final MessageSource mostRecentMessageSource =
            calledLBOutput
                .getErrorMessages()
                .get(calledLBOutput.getErrorMessages().size() - 1)
                .getMessageSource();
        // if the most recent error has no source or is a system exception, stop this lb
        if (mostRecentMessageSource == null
            || mostRecentMessageSource == MessageSource.SYSTEM_EXCEPTION) {
          throw new LBFinishedWithErrorsException(calledLBOutput.getErrorMessages());
        }
      }
    }

    // backwards compatibility: adds the called LB's messages to every metadata-driven LB on the
    // call stack
    if (isLogErrors) {
      lbBase
          .getNwContext()
          .getLBContext()
          .getLogicBlockCallStack()
          .getStack()
          .stream()
          .map(LogicBlockCallStack.StackEntry::getLbBase)
          .filter(MetadataDrivenLogicBlock.class::isInstance)
          .map(MetadataDrivenLogicBlock.class::cast)
          .forEach(
              lb ->
                  lb
                      .BACKWARDS_COMPATIBILITY_DO_NOT_USE_OldCallLBAction_UnadoptedLoggedMessagesForFetch
                      .addAll(calledLBOutput.getErrorMessages()));
    }

    // When errors are logged, the called block's messages go only to the compatibility lists on
    // the call stack, not to this block's running list.
    if (!isLogErrors) {
      // reverse-add the messages to the start of the calling LB's message list
      calledLBOutput.getErrorMessages().forEach(e -> currentLBMessageList.add(0, e));
    }

    // if the called lb failed:
    if (!calledLBOutput.isSuccess()) {

      // The error actions run before the called block's messages are removed from this block's
      // list, so those actions can still read them.
      onErrorActions.accept(lbBase);

      // remove the called lb's messages from this lb's list, then drop the errors added to the
      // context since the call
      currentLBMessageList.removeAll(calledLBOutput.getErrorMessages());
      // Keeps only the context errors that existed before the call, so errors the failed call
      // added to the context are dropped. Errors present before the call are never removed.
      lbBase.getNwContext().getErrorDoc().retainAll(preexistingNwContextErrors);
    }
  }

  @LogicBlocks
  @SuppressWarnings({"PMD.AvoidThrowingRawExceptionTypes"})
  public static void moveNewMessagesFromContextToRunningState(
      List<FormattedErrorMessage> preexistingMessages,
      NwContext nwContext,
      LogicBlockErrorMessagesList currentMessageList)
      throws NwException {
    // The context error document is copied here because it is trimmed below, and new messages must
    // be found before that happens.
    final List<FormattedErrorMessage> newMessages = new ArrayList<>(nwContext.getErrorDoc());
    newMessages.removeAll(preexistingMessages);
    currentMessageList.addAll(newMessages);
    // Removes the new messages from the context, leaving only those that existed before, so they
    // are not reported twice.
    nwContext.getErrorDoc().retainAll(preexistingMessages);

    // Throws only after the messages have been moved, so warnings stay in the list and any error
    // still stops the block.
    if (newMessages.stream().anyMatch(FormattedErrorMessage::isError)) {
      throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.LB_SET_MESSAGE_ERROR, "");
    }
  }

  @Deprecated(forRemoval = false)
  @LogicBlocks
  public static Collection<FormattedErrorMessage> oldlbFetchMessages(
      MetadataDrivenLogicBlock lb) {
    final List<FormattedErrorMessage> messageObjectList =
        new ArrayList<>(lb.getLogicBlockMessageListProvider().getMessageList("currentLB"));

    final List<MetadataDrivenLogicBlock> metadataDrivenCallStack =
        lb
            .getNwContext()
            .getLBContext()
            .getLogicBlockCallStack()
            .getStack()
            .stream()
            .map(LogicBlockCallStack.StackEntry::getLbBase)
            .filter(MetadataDrivenLogicBlock.class::isInstance)
            .map(MetadataDrivenLogicBlock.class::cast)
            .collect(Collectors.toUnmodifiableList());

    // Reads the compatibility list from the last metadata-driven entry on the call stack. An empty
    // stack makes this lookup fail.
    final List<FormattedErrorMessage> oldschoolLoggedMessages =
        metadataDrivenCallStack
            .get(metadataDrivenCallStack.size() - 1)
            .BACKWARDS_COMPATIBILITY_DO_NOT_USE_OldCallLBAction_UnadoptedLoggedMessagesForFetch;

    messageObjectList.addAll(oldschoolLoggedMessages);

    return new LogicBlockErrorMessagesList(messageObjectList);
  }

  public static void addAllMessages(
      MetadataDrivenLogicBlock lb, String inputMessageList, String outputMessageList) {
    final LogicBlockErrorMessagesList inputList =
        lb.getLogicBlockMessageListProvider().getMessageList(inputMessageList);
    final LogicBlockErrorMessagesList outputList =
        lb.getLogicBlockMessageListProvider().getMessageList(outputMessageList);
    // Appends the input list to the output list and leaves the input list unchanged. Passing the
    // same name for both appends the list to itself.
    outputList.addAll(inputList);
  }

  @LogicBlocks
  public static void validateTableLabelForMutation(NwContext nwCtx, String tableName)
      throws NwException {
    final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
    // Tables labelled as holding cube decisional data are rejected for mutation. A table with no
    // labels passes.
    if (bdm.getTableLabels() != null
        && bdm.getTableLabels().contains("HOLDS_CUBE_DECISIONAL_DATA")) {
      throw new NwAppLBRunTimeException(
          NwAppLBRunTimeException.ErrorCode.INVALID_TABLE_LABEL_FOR_MUTATION, tableName);
    }
  }
}
