package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.logicblocks.components.Component;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Collects query filter entries built from logic block comparisons, each tagged with its logical
 * operator and an id.
 */
public class LogicBlockQueryBlueprint {

    protected List<LogicBlockQueryBlueprintDocumentQueryFilter> documentQueryFilters = new ArrayList<>();

    /**
     * Returns the live list, so callers can reorder or reinsert entries in place.
     */
    public List<LogicBlockQueryBlueprintDocumentQueryFilter> getDocumentQueryFilters() {
        return documentQueryFilters;
    }

    /**
     * @param compareFromFieldName Component name of field to compare from
     * @param rawCompareToValue    Even though it says Field it could be a value
     * @param conditionalOperator  Conditional operator such as eq
     * @param logicalOperator      Logical operator such as OR
     * @param id                   passing back the id so we can reinsert items at the right index
     * @throws NwException Exception
     */

    @LogicBlocks
    public void addDocumentQueryFilter(String compareFromFieldName
            , Object rawCompareToValue
            , String dataType
            , String compareToValueType
            , String compareToDataType
            , String conditionalOperator
            , String logicalOperator
            , String id
    ) throws NwException {

        // Any failure, including checked ones from the helpers, is rethrown as an invalid
        // blueprint error.
        try {

            // a component on the right hand side is compared by its value
            if (rawCompareToValue instanceof Component) {

                // A null component value falls through to the null handling below.
                rawCompareToValue = ((Component) rawCompareToValue).getValue();
            }

            if (rawCompareToValue == null) {
                // A null right-hand side with "ge" adds no filter at all, so the comparison counts
                // as passed.
                if (conditionalOperator.equalsIgnoreCase("ge")) {
                    // This is only equivalent to isnotempty when the right-hand side is an empty string or document;
                    // However if we pass in null, the mongo value getter returns null. Therefor, we will return with
                    // out adding query filter so it assumed true passed upstream.
                    return;
                } else {
                    // Operators with no null mapping, such as "in", pass through unchanged.
                    conditionalOperator = nullRightHS(rawCompareToValue, conditionalOperator);
                }
            }

            // Currency is checked before the list check, so a currency comparison never takes the
            // multi-select path.
            if (dataType.equalsIgnoreCase("currency")) {
                addCurrencyDocumentQueryParam(compareFromFieldName
                        , rawCompareToValue
                        , dataType
                        , conditionalOperator
                        , logicalOperator
                        , compareToDataType
                        , id);
            } else if (rawCompareToValue instanceof List) {
                addMultiSelectDocumentQueryParam(compareFromFieldName
                        , rawCompareToValue
                        , conditionalOperator
                        , logicalOperator
                        , id);
            } else {

                if (rawCompareToValue instanceof String) {
                    // The text "not used" is passed on unconverted, whatever the data type.
                    if (!((String) rawCompareToValue).equalsIgnoreCase("not used")) {
                        switch (dataType.toLowerCase()) {
                            case "number":
                            case "time":
                                // A text that is not a number falls back to 0.0, so "abc" compared
                                // as a number matches zero.
                                rawCompareToValue = LogicBlockDataUtils.getSafeNumber(rawCompareToValue
                                        , Double.valueOf(0.0));
                                break;
                            case "truefalse":
                                // Any text other than "true", ignoring case, becomes false.
                                rawCompareToValue = Boolean.parseBoolean(rawCompareToValue.toString());
                                break;
                        }
                    }
                }
                addDocumentQueryParam(compareFromFieldName
                        , rawCompareToValue
                        , dataType
                        , conditionalOperator
                        , logicalOperator
                        , id);
            }

        } catch (Exception ex) {

            throw new NwSysLBRunTimeException(ex, true, NwSysLBRunTimeException.ErrorCode.INVALID_LOGICBLOCKQUERY_BLUEPRINT);
        }
    }

    /**
     * This method will convert the conditional operator if the right hand side is null.
     *
     * @param rawCompareToFieldName rawCompareToFieldName to check for null
     * @param conditionalOperator   String
     */
    private static String nullRightHS(Object rawCompareToFieldName, String conditionalOperator) {

        // Example: "eq" with null becomes "isempty" and "gt" becomes "isnotempty"; "ge" never
        // arrives here, being handled by the caller.
        if (rawCompareToFieldName == null) {

            switch (conditionalOperator.toLowerCase()) {
                case "eq":
                    conditionalOperator = "isempty";
                    break;
                case "ne":
                    conditionalOperator = "isnotempty";
                    break;
                case "le":
                    conditionalOperator = "isempty";
                    break;
                case "lt":
                    conditionalOperator = "isempty";
                    break;
                case "gt":
                    conditionalOperator = "isnotempty";
                    break;
            }
        }

        return conditionalOperator;
    }

    /**
     * This method handles currency type queries.
     *
     * @throws NwException
     */
    private void addCurrencyDocumentQueryParam(String compareFromFieldName
            , Object rawCompareToValue
            , String dataType
            , String conditionalOperator
            , String logicalOperator
            , String compareToDataType
            , String id

    ) throws NwException {

        if (compareToDataType.equalsIgnoreCase("currency")) {

            // A null or "not used" right-hand side goes to the last branch below.
            if ((rawCompareToValue != null) && !"not used".equals(rawCompareToValue)) {

                if (rawCompareToValue instanceof String) {

                    // ZeroCurrency compares the value against 0 with no currency code condition.
                    if (((String) rawCompareToValue).equalsIgnoreCase("ZeroCurrency")) {

                        Long currencyValue = 0L;
                        addDocumentQueryParamCurrency(compareFromFieldName
                                , currencyValue
                                , rawCompareToValue
                                , conditionalOperator
                                , logicalOperator
                                , id);
                    } else {

                        // Any other text right-hand side only validates the operator; no filter is
                        // added for it.
                        final List<String> validInputs = Arrays.asList("ne", "eq", "isempty", "isnotempty");
                        if (!validInputs.contains(conditionalOperator)) {

                            throw new NwSysLBRunTimeException(
                                    NwSysLBRunTimeException.ErrorCode.INVALID_CONDITIONAL_OPERATOR
                                    , conditionalOperator);
                        }
                    }
                } else {

                    // A non-text right-hand side must be a Document with CurrencyValue and
                    // CurrencyCode; anything else fails the cast.
                    if (((Document) rawCompareToValue).get("CurrencyValue") == null) {

                        throw new NwSysLBRunTimeException(
                                NwSysLBRunTimeException.ErrorCode.COMPARETO_MISSING_CURRENCY_VALUE);
                    }

                    String rawCurrencyCode = ((Document) rawCompareToValue).getString("CurrencyCode", "");
                    // sanity check: the currency code must be present and not an error marker

                    if (StringUtils.isEmpty(rawCurrencyCode) || rawCurrencyCode.equalsIgnoreCase("ERR")) {

                        throw new NwSysLBRunTimeException(
                                NwSysLBRunTimeException.ErrorCode.COMPARETO_MISSING_CURRENCY_CODE);
                    }

                    String longValue = String.valueOf(((Document) rawCompareToValue).get("CurrencyValue"));
                    // The value must parse as a whole long; a decimal such as "12.5" throws and
                    // becomes an invalid blueprint error.
                    Long currencyValue = Long.parseLong(longValue);
                    addDocumentQueryParamCurrency(compareFromFieldName
                            , currencyValue
                            , rawCurrencyCode
                            , conditionalOperator
                            , logicalOperator
                            , id);
                }
            } else {

                // Null or "not used" arrive with the data type passed as the currency code, so the
                // code is compared unless that type text reads ZeroCurrency.
                addDocumentQueryParamCurrency(compareFromFieldName
                        , rawCompareToValue
                        , dataType
                        , conditionalOperator
                        , logicalOperator
                        , id);
            }

            // invalid type conversion: indicate that the comparison to type is invalid because it does not match the
            // right hand side type i.e. the loc property field type
        } else if (compareToDataType.equalsIgnoreCase("Text")) {

            // A text right-hand side allows only equality and emptiness checks against a currency
            // field.
            List<String> validInputs = Arrays.asList("ne", "eq", "isempty", "isnotempty");
            if (!validInputs.contains(conditionalOperator)) {

                throw new NwSysLBRunTimeException(
                        NwSysLBRunTimeException.ErrorCode.INVALID_CONDITIONAL_OPERATOR
                        , conditionalOperator);

            } else {

                addDocumentQueryParam(compareFromFieldName
                        , rawCompareToValue
                        , dataType
                        , conditionalOperator
                        , logicalOperator
                        , id);
            }

        } else {

            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NON_CURRENCY_TYPE);
        }
    }

    /**
     * Builds out a compatible query filter doc for multi-select items.
     * Example document builds out as
     * { compareFromFieldName : {
     * $multini : rawCompareToValuesList
     * }
     * }
     * </p>
     * The right-hand side, like currency, is a list as opposed to a single value.
     *
     * @throws NwException
     */
    private void addMultiSelectDocumentQueryParam(String compareFromFieldName
            , Object rawCompareToValuesList
            , String conditionalOperator
            , String logicalOperator
            , String id) throws NwException {

        // Stays empty when the value is not a list, so "in" or "ni" then compare against no
        // values.
        List<Object> multiSelectValues = new ArrayList<>();
        if (rawCompareToValuesList instanceof java.util.List) {

            multiSelectValues = NwDocumentUtils.safeTypeList(rawCompareToValuesList, Object.class);
        }

        // build the right-hand side query filter document
        Document queryFilterDoc = new Document();
        if (conditionalOperator.equalsIgnoreCase("in")) {

            queryFilterDoc.put("$multi", multiSelectValues);

        } else if (conditionalOperator.equalsIgnoreCase("ni")) {

            queryFilterDoc.put("$multini", multiSelectValues);

        } else if (conditionalOperator.equalsIgnoreCase("isempty")) {
            // We have a separate bracket because the right hand side has a null value
            queryFilterDoc.put("$empty", null);
        } else if (conditionalOperator.equalsIgnoreCase("isnotempty")) {
            // We have a separate bracket because the right hand side has a null value
            queryFilterDoc.put("$notempty", null);
        } else {
            // We are comparing a list of values... other operators are meaningless and thus, exceptional
            throw new NwSysLBRunTimeException(
                    NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_INVALID_CONDITIONAL_OPERATOR
                    , conditionalOperator);
        }

        // add to main query filter document
        Document finalQueryFilter = new Document();
        finalQueryFilter.put(compareFromFieldName, queryFilterDoc);

        // add to the main query
        documentQueryFilters.add(
                new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                        , finalQueryFilter
                        , id));
    }

    /**
     * Builds the currency query filter. Unless the currency code is 'ZeroCurrency', the filter also requires
     * the currency code to match, combined with the value comparison through $and.
     *
     * @param rawCurrencyValue     Raw Currency Value
     * @param rawCurrencyCode      currency code, or the text 'ZeroCurrency'
     * @throws NwException
     */
    private void addDocumentQueryParamCurrency(String compareFromFieldName
            , Object rawCurrencyValue
            , Object rawCurrencyCode
            , String conditionalOperator
            , String logicalOperator
            , String id) throws NwException {

        List<Document> queryParameters = new ArrayList<>();

        boolean zeroCurrencyExists = true;

        // The code must be text here; a non-string value fails the cast.
        if (!((String) rawCurrencyCode).equalsIgnoreCase("ZEROCURRENCY")) {

            // Every real currency code adds a condition on the CurrencyCode subfield, so a match
            // needs both the same code and the value test.
            queryParameters.add(new Document("$ex_" + compareFromFieldName + ":CurrencyCode"
                    , rawCurrencyCode));
            zeroCurrencyExists = false;
        }

        switch (conditionalOperator.toLowerCase()) {

            // An empty operator is treated as equality.
            case "":
            case "eq":

                queryParameters.add(new Document("$ex_" + compareFromFieldName + ":CurrencyValue"
                        , rawCurrencyValue));

                documentQueryFilters.add(new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                        , new Document("$and", queryParameters)
                        , id));
                break;

            // Emptiness checks ignore the currency code and value and test the whole field.
            case "isempty":
                Document simpleEmptyQueryFilter = new Document();
                simpleEmptyQueryFilter.put(compareFromFieldName, new Document("$empty", null));

                documentQueryFilters.add(
                        new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                                , simpleEmptyQueryFilter
                                , id));
                break;
            case "isnotempty":
                Document simpleNotEmptyQueryFilter = new Document();
                simpleNotEmptyQueryFilter.put(compareFromFieldName, new Document("$notempty", null));

                documentQueryFilters.add(
                        new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                                , simpleNotEmptyQueryFilter
                                , id));
                break;
            case "gt":
            case "ge":
            case "lt":
            case "le":
            case "ne":
                Document simpleQueryFilterDoc = new Document();
                simpleQueryFilterDoc.put("$" + conditionalOperator, rawCurrencyValue);

                queryParameters.add(
                        new Document("$ex_" + compareFromFieldName + ":CurrencyValue", simpleQueryFilterDoc));

                // only the value comparison, no $and needed
                if (zeroCurrencyExists) {
                    // With ZeroCurrency the list holds only the value comparison, so it is used
                    // alone.
                    documentQueryFilters.add(new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                            , queryParameters.get(0)
                            , id));
                } else {

                    documentQueryFilters.add(new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                            , new Document("$and", queryParameters)
                            , id));
                }
                break;

            default:
                throw new NwSysLBRunTimeException(
                        NwSysLBRunTimeException.ErrorCode.QUERY_INVALID_CONDITIONAL_OPERATOR
                        , conditionalOperator);
        }
    }

    private void addDocumentQueryParam(String compareFromFieldName
            , Object rawCompareToValue
            , String dataType
            , String conditionalOperator
            , String logicalOperator
            , String id) throws NwException {

        switch (conditionalOperator.toLowerCase()) {

            // An empty operator is treated as equality.
            case "":
            case "eq":

                Document basicQueryFilterDoc = new Document();
                basicQueryFilterDoc.put(compareFromFieldName, rawCompareToValue);

                documentQueryFilters.add(new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                        , basicQueryFilterDoc
                        , id));
                break;

            case "isfalse":
                if (!dataType.equalsIgnoreCase("truefalse")) {
                    // should never happen... but keeping it here to be safe
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_BLUEPRINT);
                }

                Document basicFalseQueryFilterDoc = new Document();
                basicFalseQueryFilterDoc.put(compareFromFieldName, false);

                documentQueryFilters.add(new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                        , basicFalseQueryFilterDoc
                        , id));
                break;

            case "istrue":
                if (!dataType.equalsIgnoreCase("truefalse")) {
                    // should never happen... but keeping it here to be safe
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_BLUEPRINT);
                }

                Document basicTrueQueryFilterDoc = new Document();
                basicTrueQueryFilterDoc.put(compareFromFieldName, true);

                documentQueryFilters.add(new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                        , basicTrueQueryFilterDoc
                        , id));
                break;

            case "isempty":
                Document simpleEmptyQueryFilter = new Document();
                simpleEmptyQueryFilter.put(compareFromFieldName, new Document("$empty", null));

                documentQueryFilters.add(
                        new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                                , simpleEmptyQueryFilter
                                , id));
                break;
            case "isnotempty":
                Document simpleNotEmptyQueryFilter = new Document();
                simpleNotEmptyQueryFilter.put(compareFromFieldName, new Document("$notempty", null));

                documentQueryFilters.add(
                        new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                                , simpleNotEmptyQueryFilter
                                , id));
                break;
            case "gt":
            case "ge":
            case "lt":
            case "le":
            case "ne":
                Document simpleQueryFilterDoc = new Document();
                // Builds e.g. {field: {"$gt": 5}}; the operator keeps the caller's case.
                simpleQueryFilterDoc.put("$" + conditionalOperator, rawCompareToValue);

                Document finalQueryFilter = new Document();
                finalQueryFilter.put(compareFromFieldName, simpleQueryFilterDoc);

                documentQueryFilters.add(new LogicBlockQueryBlueprintDocumentQueryFilter(logicalOperator
                        , finalQueryFilter
                        , id));
                break;

            default:
                throw new NwSysLBRunTimeException(
                        NwSysLBRunTimeException.ErrorCode.QUERY_INVALID_CONDITIONAL_OPERATOR
                        , conditionalOperator);
        }
    }

    /* Standard query filter
     * Comments: Exceptional is kept private and the only open method provided is standard
     */
    public void addStandardQueryFilter(String filterParam, String filterValue) {

        Document standardDoc = new Document();
        standardDoc.put(filterParam, filterValue);

        // Always joined with "or" and id "0".
        documentQueryFilters.add(
                new LogicBlockQueryBlueprintDocumentQueryFilter("or"
                        , standardDoc
                        , "0"));
    }
}
