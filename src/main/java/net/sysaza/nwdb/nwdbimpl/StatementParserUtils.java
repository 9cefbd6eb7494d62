/*
 * Turns the string lists and BSON Document filters of a query request into the NwDb statement
 * model: distinct, select, aggregate, group-by and sort fields, a tree of filter operations, and
 * join filters between base tables. All field strings share one syntax: an optional "$xx_" prefix,
 * then an optional "Table$" qualifier, then the field name. getField and getTable split that
 * syntax, and the prefix picks which NwDbFieldBuilder method builds the field. Most methods write
 * into the statement passed in, and that statement holds the shared state (tables, aliases,
 * group-by list) that later calls read. So group-by fields must be added before select fields if
 * they are to change how select fields are built.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.nwdb.utilities.FuzzyQueryBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Static helpers only; every method works on the builder and statement handed to it and keeps no
 * state of its own apart from the fuzzy-search table set.
 */
public class StatementParserUtils {

    /**
     * Primary tables on which a "$fuzzy" filter may be used; addFuzzyOperationToResultList rejects
     * any other table, and names must match exactly because Set.contains is case-sensitive.
     */
    private static final Set<String> allowedFuzzySearchTables = Set.of(
            "DocV2ContentUnits",
            "FuzzyTestMainTable",
            "FuzzyTestJoinTable",
            "FuzzyTestBreakTsvectorLimits"
    );

    /**
     * Throws rather than returning, so even reflective construction fails and the class is used
     * only through its static methods.
     */
    private StatementParserUtils() throws NwException {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.CANNOT_CREATE_A_STATEMENTPARSERUTILS);
    }

    /**
     * Resolves each distinct-field string to an NwDbField through the prefix dispatch and wraps it
     * in an NwDbDistinctField on the statement, keeping list order.
     */
    protected static void addToDistinctFieldList(final List<String> distinctFieldList,
                                                 final NwDbFieldBuilder fieldBuilder,
                                                 final NwDbQueryStatementImpl resultQueryStatement
    ) throws NwException {

        // A null or empty list returns before the null checks below, so callers with nothing to
        // add may pass a null builder or statement.
        if (distinctFieldList == null
                || distinctFieldList.isEmpty()) {
            return;
        }

        Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in addToDistinctFieldList!");

        Objects.requireNonNull(resultQueryStatement, "Error : resultQueryStatement is null in addToDistinctFieldList!");

        for (String distinctField : distinctFieldList) {

            // Null and blank entries are skipped rather than rejected; kept entries are trimmed
            // before parsing, so " $sl_a " and "$sl_a" give the same field.
            if (distinctField == null
                    || StringUtils.isEmpty(distinctField.trim())) {
                continue;
            }
            distinctField = distinctField.trim();

            // The field name and its table come from the same string, e.g. "$sl_Orders$status"
            // gives field "status" on the statement's table "Orders".
            final String field = getField(distinctField);

            final NwDbTable dbTable = getTable(resultQueryStatement, distinctField);
            final NwDbField dbField;
            if (StringUtils.startsWith(distinctField, "$sl_")) {
                // A table lookup may not be nested: "$sl_a_b" (two underscores) is accepted, but
                // "$sl_a_b_c" (three) is rejected before any field is built.
                if (StringUtils.countMatches(distinctField, "_") > 2) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_NESTED_TABLE_LOOKUP_USAGE);
                }
                dbField = fieldBuilder.buildTableLookupField(resultQueryStatement, dbTable, field);
            } else if (StringUtils.startsWith(distinctField, "$ex_")) {
                dbField = fieldBuilder.buildComponentField(dbTable, field, distinctField);
            } else {
                dbField = fieldBuilder.buildSimpleField(resultQueryStatement, dbTable, field, distinctField);
            }

            resultQueryStatement.addToDistinctFieldList(new NwDbDistinctField(dbField));
        }
    }

    protected static void addToSelectAndAggregateFieldList(final List<String> selectAndAggregateFieldList,
                                                           final NwDbFieldBuilder fieldBuilder,
                                                           final NwDbQueryStatementImpl resultQueryStatement
    ) throws NwException {

        if (selectAndAggregateFieldList == null
                || selectAndAggregateFieldList.isEmpty()) {
            return;
        }

        Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in addToSelectAndAggregateFieldList!");

        Objects.requireNonNull(resultQueryStatement, "Error : resultQueryStatement is null in addToSelectAndAggregateFieldList!");

        for (String field : selectAndAggregateFieldList) {

            if (field == null
                    || StringUtils.isEmpty(field.trim())) {
                continue;
            }
            field = field.trim();

            if (StringUtils.startsWith(field, "@")) {
                addToAggregateFieldList(field, fieldBuilder, resultQueryStatement);
            } else {
                addToSelectFieldList(field, fieldBuilder, resultQueryStatement);
            }
        }
    }

    /**
     * Same prefix dispatch and underscore limit as the distinct list, but the fields go to the
     * statement's group-by list, which addToSelectFieldList checks later.
     */
    protected static void addToGroupByFieldList(final List<String> groupByFieldList,
                                                final NwDbFieldBuilder fieldBuilder,
                                                final NwDbQueryStatementImpl resultQueryStatement
    ) throws NwException {

        if (groupByFieldList == null
                || groupByFieldList.isEmpty()) {
            return;
        }

        for (String groupByField : groupByFieldList) {

            if (groupByField == null
                    || StringUtils.isEmpty(groupByField.trim())) {
                continue;
            }
            groupByField = groupByField.trim();

            final String field = getField(groupByField);

            final NwDbTable dbTable = getTable(resultQueryStatement, groupByField);
            final NwDbField dbField;
            if (StringUtils.startsWith(groupByField, "$sl_")) {
                if (StringUtils.countMatches(groupByField, "_") > 2) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_NESTED_TABLE_LOOKUP_USAGE);
                }
                dbField = fieldBuilder.buildTableLookupField(resultQueryStatement, dbTable, field);
            } else if (StringUtils.startsWith(groupByField, "$ex_")) {
                dbField = fieldBuilder.buildComponentField(dbTable, field, groupByField);
            } else {
                dbField = fieldBuilder.buildSimpleField(resultQueryStatement, dbTable, field, groupByField);
            }

            // The select path looks at this list to decide between a table-lookup field and a base
            // field, so group-by entries must be added before select entries.
            resultQueryStatement.addToGroupByFieldList(dbField);
        }
    }

    /**
     * Chooses how a select string becomes a field. Strings that are not "$sl_" and whose name has
     * no underscore (or any name when the NTL opt-in is on) become component or plain select
     * fields. Otherwise the string becomes a table-lookup field when group-by fields exist, or a
     * base field cut at its first underscore.
     */
    private static void addToSelectFieldList(final String selectField,
                                             final NwDbFieldBuilder fieldBuilder,
                                             final NwDbQueryStatementImpl resultQueryStatement
    ) throws NwException {

        String field = getField(selectField);

        final NwDbTable dbTable = getTable(resultQueryStatement, selectField);
        final NwDbField dbField;

        // Without a context on the builder the opt-in cannot be read, so it counts as off and
        // underscored names take the lookup branch.
        boolean tableLookupOptIn = false;
        if (fieldBuilder.getNwCtx() != null){
            final OptInUtility optIn = OptInUtility.getOptInUtility();
            tableLookupOptIn = optIn.isEnabled(fieldBuilder.getNwCtx(), "NTL");
        }

        // Example without the opt-in: "status_label" contains "_", so it goes to the else branch.
        // With the opt-in it stays here and is built as a simple select field named
        // "status_label". Any "$sl_" string always goes to the else branch.
        if (!StringUtils.startsWith(selectField, "$sl_")
            && (tableLookupOptIn
                || !StringUtils.contains(field, "_"))) {

            if (StringUtils.startsWith(selectField, "$ex_")) {
                dbField = fieldBuilder.buildComponentField(dbTable, field, selectField);
            } else {
                dbField = fieldBuilder.buildSimpleSelectField(dbTable, field, selectField);
            }

        } else {

            // With a group-by present, the lookup field is built at once, presumably because the
            // grouped query needs the looked-up value itself.
            if (!resultQueryStatement.getGroupByFieldList().isEmpty()) {
                dbField = fieldBuilder.buildTableLookupField(resultQueryStatement, dbTable, field);
            } else {
                // Get the base fieldName without lookup extension
                if (StringUtils.contains(field, "_")) {
                    // Example: with no group-by, "status_label" becomes base field "status", built
                    // with the full original string "status_label" passed as the last argument.
                    field = field.substring(0, field.indexOf('_'));
                }
                dbField = fieldBuilder.buildSimpleField(resultQueryStatement, dbTable, field, selectField);
            }
        }

        resultQueryStatement.addToSelectFieldList(dbField);
    }

    private static void addToAggregateFieldList(String aggregateField,
                                                final NwDbFieldBuilder fieldBuilder,
                                                final NwDbQueryStatementImpl resultQueryStatement
    ) throws NwException {

        // Rejects strings lacking "@" or ":", e.g. "@sum" with no colon, before any substring call
        // that would need both.
        if (StringUtils.isEmpty(aggregateField)
                || !aggregateField.contains("@")
                || !aggregateField.contains(":")
        ) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_AGGREGATE_FIELD, aggregateField);
        }

        // The operation must be read before the next line drops everything up to the first ':'.
        final NwDbConstants.AggregateOperation aggregateOp = buildAggregateOperationFromFieldString(aggregateField);

        // Example: "@max:Orders$amount" leaves "Orders$amount", which resolves to field "amount"
        // on table "Orders".
        aggregateField = aggregateField.substring(aggregateField.indexOf(':') + 1);
        final String field = getField(aggregateField);

        final NwDbTable dbTable = getTable(resultQueryStatement, aggregateField);
        final NwDbField dbField;
        if (StringUtils.startsWith(aggregateField, "$sl_")) {
            if (StringUtils.countMatches(aggregateField, "_") > 2) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_NESTED_TABLE_LOOKUP_USAGE);
            }
            // Aggregates over a table lookup get an extra check from the builder before the field
            // is built; the select, distinct and group-by paths do not make this call.
            fieldBuilder.validateTableLookupRelatedField(field, dbTable);
            dbField = fieldBuilder.buildTableLookupField(resultQueryStatement, dbTable, field);
        } else if (StringUtils.startsWith(aggregateField, "$ex_")) {
            dbField = fieldBuilder.buildComponentField(dbTable, field, aggregateField);
        } else {
            dbField = fieldBuilder.buildSimpleField(resultQueryStatement, dbTable, field, aggregateField);
        }

        resultQueryStatement.addToAggregateFieldList(new NwDbAggregateField(dbField, aggregateOp));
    }

    private static NwDbConstants.AggregateOperation buildAggregateOperationFromFieldString(final String aggregateField) throws NwException {

        final String aggregateOpString = aggregateField.substring(aggregateField.indexOf('@') + 1, aggregateField.indexOf(':'));

        return NwDbConstants.getAggregateOpFromString(aggregateOpString);
    }

    /**
     * Parses the filter document and stores the result as the statement's user filter; an empty
     * document, or one that parses to nothing, leaves any existing user filter untouched.
     */
    protected static void setUserFilter(final Document filterDoc,
                                        final NwDbFieldBuilder fieldBuilder,
                                        final NwDbFilteredStatement resultFilteredStatement
    ) throws NwException {

        if (filterDoc == null
                || filterDoc.isEmpty()) {
            return;
        }

        Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in setUserFilter!");

        Objects.requireNonNull(resultFilteredStatement, "Error : resultQueryStatement is null in setUserFilter!");

        final NwDbOperation userFilter = parseFilter(filterDoc, fieldBuilder, resultFilteredStatement);

        if (userFilter != null) {
            resultFilteredStatement.setUserFilter(userFilter);
        }
    }


    /**
     * Recursive filter parser. Each top-level key becomes at most one operation: "$and"/"$or" hold
     * lists of sub-filters, "$not" and "$fuzzy" hold documents, and any other key is a field
     * compared with its value. Sibling keys are combined with AND, so {"a":1,"b":2} means a = 1
     * AND b = 2.
     */
    protected static NwDbOperation parseFilter(final Document filterDoc,
                                               final NwDbFieldBuilder fieldBuilder,
                                               final NwDbFilteredStatement resultFilteredStatement
    ) throws NwException {

        Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in parseFilter!");

        Objects.requireNonNull(resultFilteredStatement, "Error : resultFilteredStatement is null in parseFilter!");

        if (filterDoc == null
                || filterDoc.isEmpty()) {
            return null;
        }

        final List<NwDbOperation> resultOperationList = new ArrayList<>();
        // org.bson.Document keeps insertion order, so operations are built, and errors raised, in
        // the order the keys were written.
        for (final Map.Entry<String, Object> filterDocEntry : filterDoc.entrySet()) {

            Objects.requireNonNull(filterDocEntry, "Error : null Document in filter Document!");

            final String entryKey = filterDocEntry.getKey();
            if (StringUtils.isEmpty(entryKey)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ENTRY_KEY_IS_EMTPY_PARSE_FILTER);
            }

            final Object entryValue = filterDocEntry.getValue();

            // Operator keys are matched without regard to case. A non-list or empty list for
            // "$and"/"$or" is skipped silently, while "$not" and "$fuzzy" throw on a bad value.
            if (StringUtils.equalsAnyIgnoreCase(entryKey, "$and", "$or")) {

                if (!(entryValue instanceof List) || ((List) entryValue).isEmpty()) {
                    continue;
                }

                // The list elements are treated as Documents without a check; each one is parsed
                // as a complete sub-filter.
                addLogicalOperationToResultList((List<Document>) entryValue, entryKey, fieldBuilder, resultFilteredStatement, resultOperationList);

            } else if (StringUtils.equalsIgnoreCase(entryKey, "$not")) {

                if (!(entryValue instanceof Document) || ((Document) entryValue).isEmpty()) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_REQUIRES_DOCUMENT, "$not");
                }

                addNotOperationToResultList((Document) entryValue, fieldBuilder, resultFilteredStatement, resultOperationList);

            } else if (StringUtils.equalsIgnoreCase(entryKey, "$fuzzy")) {

                if (!(entryValue instanceof Document) || ((Document) entryValue).isEmpty()) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_REQUIRES_DOCUMENT, "$fuzzy");
                }

                addFuzzyOperationToResultList((Document) entryValue, fieldBuilder, resultFilteredStatement, resultOperationList);

            } else {

                addLeafOperationToResultList(entryValue, entryKey, fieldBuilder, resultFilteredStatement, resultOperationList);
            }
        }

        // Collapses the result: no operations gives null (the caller adds nothing), one gives
        // itself unwrapped, and several give a single AND node.
        if (resultOperationList.isEmpty()) {
            return null;
        } else if (resultOperationList.size() == 1) {
            return resultOperationList.get(0);
        } else {
            return new NwDbLogicalOperation(NwDbConstants.LogicalOperator.AND, resultOperationList);
        }
    }

    /**
     * Parses each sub-document by recursion and wraps the non-null results in one AND or OR node,
     * which is appended to the caller's list.
     */
    private static void addLogicalOperationToResultList(final List<Document> entryValue,
                                                        final String entryKey,
                                                        final NwDbFieldBuilder fieldBuilder,
                                                        final NwDbFilteredStatement resultFilteredStatement,
                                                        final List<NwDbOperation> resultOperationList
    ) throws NwException {

        final List<NwDbOperation> operationList = new ArrayList<>();

        for (final Document innerFilterDoc : entryValue) {
            final NwDbOperation operation = parseFilter(innerFilterDoc, fieldBuilder, resultFilteredStatement);

            if (operation != null) {
                operationList.add(operation);
            }
        }

        // Only "$and" or "$or" reach here, so anything that is not "$and" means OR.
        final NwDbConstants.LogicalOperator logicalOperator = StringUtils.equalsIgnoreCase(entryKey, "$and")
                ? NwDbConstants.LogicalOperator.AND
                : NwDbConstants.LogicalOperator.OR;

        // If every sub-filter parsed to null, e.g. {"$or":[{}]}, nothing is appended, so the key
        // has no effect on the filter.
        if (!operationList.isEmpty()) {
            resultOperationList.add(new NwDbLogicalOperation(logicalOperator, operationList));
        }
    }

    /**
     * Parses the inner document as a full filter (siblings inside it are ANDed) and negates the
     * whole result; an inner filter that parses to null adds nothing.
     */
    private static void addNotOperationToResultList(final Document entryValue,
                                                    final NwDbFieldBuilder fieldBuilder,
                                                    final NwDbFilteredStatement resultFilteredStatement,
                                                    final List<NwDbOperation> resultOperationList
    ) throws NwException {

        final NwDbOperation operation = parseFilter(entryValue, fieldBuilder, resultFilteredStatement);

        if (operation != null) {
            resultOperationList.add(new NwDbNotOperation(operation));
        }
    }

    /**
     * Builds a full-text match from a "fields" list and a "query" string. Checks run in order: the
     * primary table must be allowlisted, the statement must be a query, "fields" must exist, be a
     * list and be non-empty, and "query" must be non-empty. Only then are the fields parsed and
     * the tsvector and tsquery built.
     */
    private static void addFuzzyOperationToResultList(final Document entryValue,
                                                      final NwDbFieldBuilder fieldBuilder,
                                                      final NwDbFilteredStatement resultFilteredStatement,
                                                      final List<NwDbOperation> resultOperationList) throws NwException {

        // The allowlist is checked against the primary table only, whichever tables the listed
        // fields name.
        if (!isAllowedFuzzySearchTable(resultFilteredStatement.getPrimaryTable().getTableName())) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FUZZY_SEARCH_TABLE,
                    resultFilteredStatement.getPrimaryTable().getTableName(),
                    allowedFuzzySearchTables.toString());
        }

        if (!(resultFilteredStatement instanceof NwDbQueryStatementImpl)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_FILTER_NOT_QUERY);
        }

        // prepare tsvector from the parsed fields
        final Object fields = entryValue.get("fields");
        if (fields == null) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_FIELDS_NOT_FOUND);
        }

        if (!(fields instanceof List<?>)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_FIELDS_NOT_LIST);
        }

        // The raw value is already known to be a List; this reads it again as a list of Strings
        // for field parsing.
        final List<String> fieldList = entryValue.getList("fields", String.class);
        if (fieldList.isEmpty()) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_FIELDS_EMPTY);
        }

        // prepare tsquery
        final String querytext = entryValue.getString("query");
        if (StringUtils.isEmpty(querytext)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FUZZY_QUERY_NOT_FOUND);
        }

        // Each listed field uses the same string syntax as a filter key, so qualified names such
        // as "Other$text" resolve to their own table.
        List<NwDbFilterField> parsedFields = new ArrayList<>();
        for (final String field : fieldList) {
            parsedFields.add(createParsedNwDbFilterField(field, fieldBuilder, resultFilteredStatement));
        }

        // The text-search language comes from the query statement's locale display name, so the
        // same query text may give different matches under different locales.
        String language = ((NwDbQueryStatementImpl) resultFilteredStatement).getLocale().getDisplayLanguage();

        NwDbFunction tsquery = FuzzyQueryBuilder.buildTsQuery(language, querytext);
        NwDbFunction tsvector = FuzzyQueryBuilder.buildTsVector(language, parsedFields);

        resultOperationList.add(new NwDbFuzzyOperation(tsquery, tsvector));
    }

    /**
     * Builds one comparison for a field key. The operator and value come from the entry value:
     * {"age":30} gives age = 30, and {"age":{"$gt":30}} gives age > 30. A value that is itself a
     * Document is read as a FilterOperand that says whether the right side is another field or a
     * constant.
     */
    private static void addLeafOperationToResultList(final Object entryValue,
                                                     final String entryKey,
                                                     final NwDbFieldBuilder fieldBuilder,
                                                     final NwDbFilteredStatement resultFilteredStatement,
                                                     final List<NwDbOperation> resultOperationList
    ) throws NwException {

        final NwDbFilterField filterField = createParsedNwDbFilterField(entryKey, fieldBuilder, resultFilteredStatement);

        final NwDbConstants.ComparisonOperator comparisonOperator = createComparisonOperator(entryValue);

        final Object comparisonValue = getComparisonValue(entryValue);

        final NwDbOperation leafOperation;

        // A two-entry document reaches here whole (see createComparisonOperator), as does a
        // document nested under an operator, such as {"$lt": {...}}.
        if (comparisonValue instanceof Document) {
            final FilterOperand filterOperand = NwDataUtils.documentToObject(FilterOperand.class, (Document)comparisonValue);
            switch (filterOperand.getType()){
                case field:
                    leafOperation = buildFieldLeafOperation(filterField, comparisonOperator, filterOperand.getValue(), fieldBuilder, resultFilteredStatement);
                    break;
                case constant:
                    leafOperation = buildConstantLeafOperation(filterField, comparisonOperator, filterOperand.getValue());
                    break;
                default:
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.UNSUPPORTED_COMPARISON_TYPE,
                            filterOperand.getType().toString());
            }
        }
        else {
            // Scalars, lists and other non-Document values are always treated as constants.
            leafOperation = buildConstantLeafOperation(filterField, comparisonOperator, comparisonValue);
        }


        resultOperationList.add(leafOperation);
    }

    /**
     * Compares two fields of the statement; the operand value must be a non-empty String naming
     * the right-hand field.
     */
    private static NwDbOperation buildFieldLeafOperation(
            NwDbFilterField filterField,
            NwDbConstants.ComparisonOperator comparisonOperator,
            Object comparisonValue,
            final NwDbFieldBuilder fieldBuilder,
            final NwDbFilteredStatement resultFilteredStatement
    ) throws NwException {

        if (!(comparisonValue instanceof String) || StringUtils.isEmpty((String) comparisonValue)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_NOT_STRING_OR_EMPTY);
        }

        final NwDbFilterField rightFilterField = getComparisonFilterField((String)comparisonValue, fieldBuilder, resultFilteredStatement );

        return new NwDbFieldLeafOperation(filterField, comparisonOperator, rightFilterField);

    }

    /**
     * The right-hand field string is parsed exactly like a filter key, prefixes and "Table$"
     * qualifier included.
     */
    private static NwDbFilterField getComparisonFilterField(String comparisonValue,
                                                            final NwDbFieldBuilder fieldBuilder,
                                                            final NwDbFilteredStatement resultFilteredStatement
    ) throws NwException {
        return createParsedNwDbFilterField(comparisonValue, fieldBuilder, resultFilteredStatement );
    }

    /**
     * Constant comparisons go through buildOperation, which may widen NOT_EQUAL and "equals false"
     * into an OR with an empty check.
     */
    private static NwDbOperation buildConstantLeafOperation(
            NwDbFilterField filterField,
            NwDbConstants.ComparisonOperator comparisonOperator,
            Object comparisonValue
    ) throws NwException {

        return buildOperation(filterField, comparisonOperator, comparisonValue);
    }

    /**
     * Resolves a filter key to a filter field. Query statements resolve the table from the
     * "Table$" qualifier. Other filtered statements always use their primary table, so a qualifier
     * there only affects the field name.
     */
    private static NwDbFilterField createParsedNwDbFilterField(
            final String entryKey,
            final NwDbFieldBuilder fieldBuilder,
            final NwDbFilteredStatement resultFilteredStatement
    ) throws NwException {

        if (StringUtils.isEmpty(entryKey)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.ENTRY_KEY_IS_EMTPY_CREATE_PARSED);
        }

        final String field = getField(entryKey);

        NwDbTable dbTable = null;
        if (resultFilteredStatement instanceof NwDbQueryStatementImpl) {
            dbTable = getTable((NwDbQueryStatementImpl)resultFilteredStatement, entryKey);
        }
        else {
            dbTable = resultFilteredStatement.getPrimaryTable();
        }

        NwDbField dbField;
        // Table-lookup keys need a query statement to build the lookup; for any other statement
        // they throw instead of falling back to a simple field.
        if (StringUtils.startsWith(entryKey, "$sl_")) {
            if (resultFilteredStatement instanceof NwDbQueryStatementImpl) {
                dbField = fieldBuilder.buildTableLookupField((NwDbQueryStatementImpl)resultFilteredStatement, dbTable, field);
            } else {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.TL_FILTER_ONLY_IN_FETCHES);
            }
        } else if (StringUtils.startsWith(entryKey, "$ex_")) {
            dbField = fieldBuilder.buildComponentField(dbTable, field, entryKey);
        } else {
            dbField = fieldBuilder.buildSimpleField(resultFilteredStatement, dbTable, field, entryKey);
        }

        return new NwDbFilterField(dbField);
    }

    /**
     * Reads the operator from the entry value. Non-Documents and two-entry Documents mean EQUAL, a
     * one-entry Document's key names the operator, and any other size (empty, or three or more
     * entries) throws.
     */
    private static NwDbConstants.ComparisonOperator createComparisonOperator(final Object entryValue) throws NwException {

        NwDbConstants.ComparisonOperator comparisonOperator = NwDbConstants.ComparisonOperator.EQUAL;

        if (entryValue instanceof Document) {

            final Set<Map.Entry<String, Object>> entrySet = ((Document) entryValue).entrySet();

            // This size rule must match getComparisonValue, or the operator and value would come
            // from different readings of the same document.
            if (entrySet.size() == 2) {
                // A two-entry document is a plain value, not a comparison
                return comparisonOperator;
            }
            if (entrySet.size() != 1) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ENTRY_SET_TOO_LARGE_IN_CREATECOMP);
            }

            // The single entry's key is the operator, e.g. "$in" in {"$in":[1,2]}.
            final Map.Entry<String, Object> entry = entrySet.iterator().next();

            final String comparisonString = entry.getKey();
            comparisonOperator = getComparisonOperator(comparisonString);
        }

        return comparisonOperator;
    }


    /**
     * Mirrors createComparisonOperator: non-Documents and two-entry Documents are returned
     * unchanged, and a one-entry Document yields its only value, e.g. {"$in":[1,2]} gives [1,2].
     */
    private static Object getComparisonValue(final Object entryValue) throws NwException {

        Object comparisonValue = entryValue;
        if (entryValue instanceof Document) {

            final Set<Map.Entry<String, Object>> entrySet = ((Document) entryValue).entrySet();

            if (entrySet.size() == 2) {
                // A two-entry document is a plain value, not a comparison
                return comparisonValue;
            }
            if (entrySet.size() != 1) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ENTRY_SET_TOO_LARGE_IN_GETCOMP);
            }
            final Map.Entry<String, Object> entry = entrySet.iterator().next();

            comparisonValue = entry.getValue();
        }
        return comparisonValue;
    }

    /**
     * Because && binds tighter than ||, this branch is taken for any NOT_EQUAL, or for EQUAL with
     * the Boolean false; all other cases become a single constant comparison.
     */
    private static NwDbOperation buildOperation(final NwDbFilterField dbFilterField,
                                                final NwDbConstants.ComparisonOperator comparisonOperator,
                                                final Object comparisonValue
    ) throws NwException {

        if (comparisonOperator == NwDbConstants.ComparisonOperator.NOT_EQUAL
                || comparisonOperator == NwDbConstants.ComparisonOperator.EQUAL
                && comparisonValue instanceof Boolean
                && !((Boolean) comparisonValue)) {

            return addIsEmptyToOperation(dbFilterField, comparisonOperator, comparisonValue);

        } else {

            return new NwDbConstantLeafOperation(dbFilterField, comparisonOperator, new NwDbLiteral(comparisonValue));
        }
    }

    /**
     * Builds "field op value OR field is empty", e.g. {"flag":false} becomes flag = false OR flag
     * EMPTY "". This lets empty values match a "not equal" or "is false" test.
     */
    private static NwDbLogicalOperation addIsEmptyToOperation(final NwDbFilterField dbFilterField,
                                                              final NwDbConstants.ComparisonOperator comparisonOperator,
                                                              final Object comparisonValue
    ) throws NwException {

        final List<NwDbOperation> operationList = new ArrayList<>();
        operationList.add(new NwDbConstantLeafOperation(dbFilterField, comparisonOperator, new NwDbLiteral(comparisonValue)));
        operationList.add(new NwDbConstantLeafOperation(dbFilterField, NwDbConstants.ComparisonOperator.EMPTY, new NwDbLiteral("")));

        return new NwDbLogicalOperation(NwDbConstants.LogicalOperator.OR, operationList);
    }

    /**
     * Maps an operator key to its enum after lower-casing, so "$GT" and "$gt" are the same.
     * "$le"/"$lte" and "$ge"/"$gte" are aliases, and unknown keys throw with the key in the error.
     */
    private static NwDbConstants.ComparisonOperator getComparisonOperator(final String comparisonString) throws NwException {

        if (StringUtils.isEmpty(comparisonString)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.COMPARISON_STRING_EMPTY);
        }

        switch (comparisonString.toLowerCase()) {
            case "$in":
                return NwDbConstants.ComparisonOperator.IN;
            case "$nin":
                return NwDbConstants.ComparisonOperator.NOT_IN;
            case "$empty":
                return NwDbConstants.ComparisonOperator.EMPTY;
            case "$notempty":
                return NwDbConstants.ComparisonOperator.NOT_EMPTY;
            case "$like":
                return NwDbConstants.ComparisonOperator.LIKE;
            case "$nocase":
                return NwDbConstants.ComparisonOperator.NO_CASE;
            case "$ne":
                return NwDbConstants.ComparisonOperator.NOT_EQUAL;
            case "$lt":
                return NwDbConstants.ComparisonOperator.LESS_THAN;
            case "$le":
            case "$lte":
                return NwDbConstants.ComparisonOperator.LESS_THAN_OR_EQUAL;
            case "$gt":
                return NwDbConstants.ComparisonOperator.GREATER_THAN;
            case "$ge":
            case "$gte":
                return NwDbConstants.ComparisonOperator.GREATER_THAN_OR_EQUAL;
            case "$multi":
                return NwDbConstants.ComparisonOperator.MULTI;
            case "$multini":
                return NwDbConstants.ComparisonOperator.MULTI_NOT_IN;
            case "$multiand":
                return NwDbConstants.ComparisonOperator.MULTI_AND;
            default:
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.COMPARISON_OP_NOT_SUPPORTED, comparisonString);
        }
    }

    /**
     * Parses each non-blank, trimmed sort string into an NwDbSortField and appends it, keeping
     * list order as sort priority.
     */
    public static void addToSortList(final List<String> sortStringList,
                                     final NwDbFieldBuilder fieldBuilder,
                                     final NwDbQueryStatementImpl resultQueryStatement
    ) throws NwException {

        if (sortStringList == null
                || sortStringList.isEmpty()) {
            return;
        }

        Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in addToSortList!");

        Objects.requireNonNull(resultQueryStatement, "Error : resultQueryStatement is null in addToSortList!");

        for (String sortString : sortStringList) {

            if (sortString == null
                    || StringUtils.isEmpty(sortString.trim())) {
                continue;
            }
            sortString = sortString.trim();

            final NwDbSortField dbSortField = buildNwDbSortField(fieldBuilder, resultQueryStatement, sortString);

            resultQueryStatement.addToSortList(dbSortField);
        }
    }

    /**
     * For each join definition, resolves or creates both base tables, pairs table1Fields[i] with
     * table2Fields[i] into join comparisons, ANDs them when there are several, and adds one join
     * filter per definition. Tenancy and Nate handling are controlled by the two skip flags.
     */
    protected static void addBaseJoinStatements(final NwContext nwCtx,
                                                final List<SimpleJoinDef> joinDefList,
                                                final Map<String, BdmType> tableMap,
                                                final NwDbFieldBuilder fieldBuilder,
                                                final NwDbQueryStatementImpl resultQueryStatement,
                                                final boolean skipTenancy,
                                                final boolean skipNateProcessing
    ) throws NwException {

        Objects.requireNonNull(nwCtx, "Error : context is null in addBaseJoinStatements!");

        Objects.requireNonNull(joinDefList, "Error : joinDefList is empty in addBaseJoinStatements!");

        Objects.requireNonNull(tableMap, "Error : tableMap is null in addBaseJoinStatements!");

        Objects.requireNonNull(fieldBuilder, "Error : fieldBuilder is null in addBaseJoinStatements!");

        Objects.requireNonNull(resultQueryStatement, "Error : resultQueryStatement is null in addBaseJoinStatements!");

        for (final SimpleJoinDef joinDef : joinDefList) {

            final List<NwDbOperation> joinOperations = new ArrayList<>();

            Objects.requireNonNull(joinDef, "Error : joinDef is null in addBaseJoinStatements!");

            Objects.requireNonNull(joinDef.getTable1Fields(), "Error : table1Fields is null in addBaseJoinStatements!");

            Objects.requireNonNull(joinDef.getTable2Fields(), "Error : table2Fields is null in addBaseJoinStatements!");

            // Both field lists must be non-empty and the same length, since they are paired by
            // index; e.g. ["id","ver"] with ["orderId"] throws.
            if (joinDef.getTable1Fields().size() != joinDef.getTable2Fields().size() || joinDef.getTable1Fields().isEmpty()) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_SIZES_NOT_EQUAL);
            }

            // Tables named by several definitions are resolved once and reused, so they share one
            // alias.
            final NwDbTable leftTable = buildBaseDbTable(nwCtx, joinDef.getTable1(), tableMap.get(joinDef.getTable1()), resultQueryStatement);

            final NwDbTable rightTable = buildBaseDbTable(nwCtx, joinDef.getTable2(), tableMap.get(joinDef.getTable2()), resultQueryStatement);

            // Example: fields ["id","ver"] and ["orderId","orderVer"] give left.id = right.orderId
            // AND left.ver = right.orderVer.
            for (int i = 0; i < joinDef.getTable1Fields().size(); ++i) {

                final NwDbField leftField = fieldBuilder.buildSimpleField(resultQueryStatement, leftTable, joinDef.getTable1Fields().get(i), joinDef.getTable1Fields().get(i));

                final NwDbField rightField = fieldBuilder.buildSimpleField(resultQueryStatement, rightTable, joinDef.getTable2Fields().get(i), joinDef.getTable2Fields().get(i));

                joinOperations.add(buildNwDbJoinOperation(leftField, rightField));
            }

            if (joinOperations.isEmpty()) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.JOIN_OPS_EMPTY);
            }

            NwDbOperation joinFilter = null;
            if (joinOperations.size() == 1) {
                joinFilter = joinOperations.get(0);
            } else {
                joinFilter = new NwDbLogicalOperation(NwDbConstants.LogicalOperator.AND, joinOperations);
            }

            // The BdmType comes from the right table, and base handling is never skipped on this
            // path.
            final NwDbJoinFilter nwDbJoinFilter = buildNwDbJoinFilter(nwCtx,
                    leftTable,
                    rightTable,
                    tableMap.get(rightTable.getTableName()),
                    joinFilter,
                    false,
                    skipTenancy,
                    skipNateProcessing,
                    resultQueryStatement.getNateRecordTypeId(),
                    resultQueryStatement.getLiveRecordsOnly());

            resultQueryStatement.addNwDbJoinFilter(nwDbJoinFilter);
        }
    }

    /**
     * Returns the statement's table for this name and schema if it is already registered;
     * otherwise registers a new table under the next free one-character alias.
     */
    private static NwDbTable buildBaseDbTable(final NwContext inNwCtx,
                                              final String tableName,
                                              final BdmType bdmType,
                                              final NwDbQueryStatementImpl resultQueryStatement) throws NwException {

        if (StringUtils.isEmpty(tableName)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.TABLENAME_EMPTY);
        }

        // The table name is logged before the null check throws, because the exception message
        // does not include it.
        if (bdmType == null) {
            NwServerLogger.error(() -> "BdmType is null for table : " + tableName);
        }
        Objects.requireNonNull(bdmType, "Error : bdmType is null in buildBaseDbTable!");

        // The schema depends on the context and BdmType, so the same table name can resolve to
        // separate entries under different schemas.
        final String schema = SchemaFinder.getSchema(inNwCtx, bdmType);

        NwDbTable result = resultQueryStatement.getNwDbTableIfExists(tableName, schema);

        if (result != null) {

            return result;

        } else {

            // The alias is read before the counter advances, so the next new table gets a
            // different alias.
            final char alias = resultQueryStatement.getNextAlias();
            resultQueryStatement.iterateAlias();

            result = new NwDbTable(tableName, schema, Character.toString(alias));

            resultQueryStatement.addNwDbTable(result);

            return result;
        }
    }


    /**
     * Join fields are compared with EQUAL, or with MULTI when the left field is multi-select text
     * or number; the right field's type is not consulted.
     */
    protected static NwDbJoinOperation buildNwDbJoinOperation(final NwDbField leftField,
                                                              final NwDbField rightField) throws NwException {

        Objects.requireNonNull(leftField, "Error : leftField is null in buildNwDbJoinOperation");

        Objects.requireNonNull(rightField, "Error : rightField is null in buildNwDbJoinOperation");

        NwDbConstants.ComparisonOperator comparisonOperator = NwDbConstants.ComparisonOperator.EQUAL;
        if (leftField.getNwFieldType() == NwDataFieldType.MULTISELECT_TEXT
                || leftField.getNwFieldType() == NwDataFieldType.MULTISELECT_NUMBER) {
            comparisonOperator = NwDbConstants.ComparisonOperator.MULTI;
        }
        return new NwDbJoinOperation(comparisonOperator, leftField, rightField);
    }

    /**
     * Builds the join filter for the right table with the context's tenant, base tenant and parent
     * tenant. Unless Nate processing is skipped, it also adds the right table's pending rows,
     * container filter stack and excluded dispositions from the NateQuerySupport service.
     */
    protected static NwDbJoinFilter buildNwDbJoinFilter(final NwContext inNwCtx,
                                                        final NwDbTable leftTable,
                                                        final NwDbTable rightTable,
                                                        final BdmType rightBdmType,
                                                        final NwDbOperation joinFilter,
                                                        final boolean skipBaseHandling,
                                                        final boolean skipTenancy,
                                                        final boolean skipNateProcessing,
                                                        final NateRecordType.NateRecordTypeId nateRecordTypeId,
                                                        final boolean liveRecordsOnlyId)
            throws NwException {

        Objects.requireNonNull(inNwCtx, "Error : inNwCtx is null in buildNwDbJoinFilter");

        Objects.requireNonNull(rightTable, "Error : rightTable is null in buildNwDbJoinFilter");

        Objects.requireNonNull(joinFilter, "Error : joinFilter is null in buildNwDbJoinFilter");

        // Empty defaults so the builder receives non-null values when Nate processing is skipped.
        Set<String> pendingRows = Collections.emptySet();
        Deque<ContainerFilterInfo> containerFilterInfoStack = new ArrayDeque<>();
        Set<String> excludeDispositions = Collections.emptySet();
        Set<String> pendingRowIds = Collections.emptySet();

        if (!skipNateProcessing) {
            final NateQuerySupport nateQuerySupport = NateService.getService().getNateQuerySupport(inNwCtx);
            pendingRows = nateQuerySupport.getPendingUpdatesAndDeletes(inNwCtx, rightTable.getTableName());
            pendingRowIds = nateQuerySupport.getPendingRowIds(inNwCtx, rightTable.getTableName());
            containerFilterInfoStack = nateQuerySupport.getNateContainerFilterInfo(inNwCtx, rightTable.getTableName());
            excludeDispositions = nateQuerySupport.getFetchExcludeDispositions(inNwCtx);
        }

        // pendingRecordsExistOnTable is true only when the pending row-id set is non-empty; with
        // Nate skipped the empty default makes it false.
        return new NwDbJoinFilter.Builder()
                .setLeftTable(leftTable)
                .setRightTable(rightTable)
                .setJoinFilter(joinFilter)
                .setTenant(inNwCtx.getTenant())
                .setBaseTenant(inNwCtx.getBaseTenant())
                .setParentTenant(inNwCtx.getParentTenant())
                .setBdmType(rightBdmType)
                .setPendingRows(pendingRows)
                .setContainerFilterInfoStack(containerFilterInfoStack)
                .setExcludeDispositions(excludeDispositions)
                .setPendingRecordsExistOnTable(!CollectionUtils.isEmpty(pendingRowIds))
                .setSkipBaseHandling(skipBaseHandling)
                .setSkipTenancy(skipTenancy)
                .setSkipNateProcessing(skipNateProcessing)
                .setNateRecordTypeId(nateRecordTypeId)
                .setLiveRecordsOnly(liveRecordsOnlyId)
                .build();
    }

    /**
     * Extracts the bare field name. A leading "$" prefix is dropped up to and including its first
     * underscore, then a "Table$" qualifier is dropped. Examples: "$sl_Orders$status" gives
     * "status", "Orders$status" gives "status", and "name" stays "name". A "$" string with no
     * underscore throws.
     */
    private static String getField(String field) throws NwException {

        if (StringUtils.isEmpty(field)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_EMPTY);
        }

        if (StringUtils.startsWith(field, "$")) {
            if (!field.contains("_")) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD_STRING, field);
            }
            field = field.substring(field.indexOf('_') + 1, field.length());
        }

        // split drops trailing empty strings, so "Orders$" gives one part and throws, as does
        // "a$b$c" with three parts.
        if (StringUtils.contains(field, "$")) {
            final String[] parts = field.split("\\$");
            if (parts.length != 2) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD_STRING, field);
            }
            field = parts[1];
        }
        return field;
    }

    private static NwDbSortField buildNwDbSortField(final NwDbFieldBuilder fieldBuilder,
                                                    final NwDbQueryStatementImpl resultQueryStatement,
                                                    String sortString) throws NwException {

        NwDbConstants.SortOrder sortOrder = NwDbConstants.SortOrder.ASC;
        if (StringUtils.startsWith(sortString, "-")) {
            sortString = sortString.substring(1, sortString.length());
            sortOrder = NwDbConstants.SortOrder.DESC;
        }

        NwDbConstants.AggregateOperation aggregateOp = null;
        if (StringUtils.startsWith(sortString, "@")) {
            aggregateOp = buildAggregateOperationFromFieldString(sortString);
            sortString = sortString.substring(sortString.indexOf(':') + 1);
        }

        String field = getField(sortString);

        final NwDbTable dbTable = getTable(resultQueryStatement, sortString);
        final NwDbField dbField;
        // Sorting also accepts "$lu_" and "$slu_" prefixes. "$slu_" does not start with "$sl_", so
        // branch order does not matter between them.
        if (StringUtils.startsWith(sortString, "$lu_")) {
            dbField = fieldBuilder.buildListLookupField(resultQueryStatement, dbTable, field);
        } else if (StringUtils.startsWith(sortString, "$sl_")) {
            dbField = fieldBuilder.buildTableLookupField(resultQueryStatement, dbTable, field);
        } else if (StringUtils.startsWith(sortString, "$slu_")) {
            dbField = fieldBuilder.buildTableLookupSLUField(resultQueryStatement, dbTable, field);
        } else if (StringUtils.startsWith(sortString, "$ex_")) {
            dbField = fieldBuilder.buildComponentField(dbTable, field, sortString);
        } else {
            dbField = fieldBuilder.buildSimpleField(resultQueryStatement, dbTable, field, sortString);
        }

        return new NwDbSortField(dbField, sortOrder, aggregateOp);
    }

    /**
     * Finds the table a field string refers to, using the same prefix stripping as getField. A
     * "Table$" qualifier is looked up by name on the statement; without one, the primary table is
     * used.
     */
    private static NwDbTable getTable(final NwDbQueryStatementImpl resultQueryStatement,
                                      String field) throws NwException {
        if (StringUtils.startsWith(field, "$")) {
            if (!field.contains("_")) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD_STRING, field);
            }
            field = field.substring(field.indexOf('_') + 1, field.length());
        }

        if (StringUtils.contains(field, "$")) {
            final String[] parts = field.split("\\$");
            if (parts.length != 2) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD_STRING, field);
            }
            // The qualifier is the text between the prefix and "$", e.g. "Orders" in
            // "$ex_Orders$total".
            final String table = parts[0];
            return resultQueryStatement.getTableByTableName(table);
        }

        return resultQueryStatement.getPrimaryTable();
    }

    /**
     * True only for names in the fuzzy-search set, compared exactly.
     */
    protected static boolean isAllowedFuzzySearchTable(String tableName) {
        return allowedFuzzySearchTables.contains(tableName);
    }



}
