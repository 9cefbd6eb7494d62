/*
 * Builds the SQL WHERE clause for a report query from a BSON filter document, joining an optional
 * ViewFilter with the query's nwFilter. processFilter walks a filter recursively: $and/$or keys
 * become bracketed conjunctions, operator documents go to processDocument, and plain values become
 * equality tests. Each operator maps to a function in operationFunctionMap that joins the
 * formatted field reference with a right-hand side built by processRHS, which renders literals,
 * report parameters ($P{...}) and system values and adds casts for Date and DateTime fields.
 * processFilterSubfield rewrites parameter names inside the filter documents before rendering, so
 * the input Document is changed in place.
 */
package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Turns the "ViewFilter" and "nwQueryObject.nwFilter" parts of the JSON held by
 * SqlFragmentGenerator into WHERE text; field references and field and parameter types come from
 * the superclass.
 */
final class WhereClauseGenerator extends SqlFragmentGenerator {
    /**
     * Keyed by lowercase operator name; each function takes the formatted field reference and the
     * expression container and returns a SQL fragment, or null when the condition should be
     * dropped.
     */
    private final Map<String, BiFunction<String, ExpressionContainer, String>> operationFunctionMap;
    private final Document params;
    private final ReportInputSysValues inputSysValues;
    private final Document viewFilter;

    /**
     * Builds the map once per generator, because the lambdas capture this instance's params and
     * inputSysValues for use in processRHS.
     */
    private static Map<String, BiFunction<String, ExpressionContainer, String>> generateOperationFunctionMap(Document params, ReportInputSysValues inputSysValues) {

        Map<String, BiFunction<String, ExpressionContainer, String>> opMap = new HashMap<>();

        opMap.put("$in", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> {

            if (!(expressionContainer.expression instanceof List)) {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.IN_MISSING_RHS);
            }
            List<?> expressions = (List<?>) expressionContainer.expression;
            // A regex Pattern as the first element replaces the whole list with a test that is
            // true when the field is '' or null: "f = '' IS NOT FALSE" is true for '' and for
            // null, false for 'a'.
            if (!expressions.isEmpty() && expressions.get(0) instanceof Pattern) {
                return key + " = '' IS NOT FALSE ";
            }

            // In SQL "f IN (null)" is never true, so an empty $in list matches no rows instead of
            // producing invalid "IN ( )".
            if (expressions.isEmpty()) {
                return key + " IN (null) ";
            }

            // Example: key f, list ["a", 3], field type "" gives "f IN ( 'a', 3 )"; a null
            // right-hand side from processRHS is added by StringJoiner as the text "null".
            StringJoiner joiner = new StringJoiner(", ", key + " IN ( ", " )");
            expressions.forEach(expr -> joiner.add(processRHS(new ExpressionContainer(expr, expressionContainer.fieldType), params, inputSysValues)));
            return joiner.toString();
        });
        opMap.put("$nin", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> {

            if (!(expressionContainer.expression instanceof List)) {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.NIN_MISSING_RHS);
            }
            List<?> expressions = (List<?>) expressionContainer.expression;

            // An empty exclusion list excludes nothing, so the condition becomes plain TRUE and
            // the key is not used.
            if (expressions.isEmpty()) {
                return " TRUE ";
            }

            StringJoiner joiner = new StringJoiner(", ", key + " NOT IN ( ", " )");
            expressions.forEach(expr -> joiner.add(processRHS(new ExpressionContainer(expr, expressionContainer.fieldType), params, inputSysValues)));
            return joiner.toString();
        });
        // "??|" and "??&" are the escaped forms of the jsonb "?|" and "?&" operators
        opMap.put("$multi", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> {

            if (!(expressionContainer.expression instanceof List)) {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.MULTI_MISSING_RHS);
            }
            List<?> expressions = (List<?>) expressionContainer.expression;

            if (expressions.isEmpty()) {
                // The empty array needs the ::text[] cast because an untyped empty array literal
                // has no element type for the jsonb operator.
                return key + " ??| array[]::text[] ";
            }

            StringJoiner joiner = new StringJoiner(", ", key + " ??| array[", "]");
            // Only $multi sets stripParameterQuotes, so parameters here render as $P!{name}, which
            // JasperReports splices into the SQL as raw text rather than binding as one value.
            expressions.forEach(expr -> joiner.add(processRHS(new ExpressionContainer(expr, expressionContainer.fieldType, true), params, inputSysValues)));
            return joiner.toString();
        });
        opMap.put("$multini", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> {

            if (!(expressionContainer.expression instanceof List)) {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.MULTINI_MISSING_RHS);
            }
            List<?> expressions = (List<?>) expressionContainer.expression;

            if (expressions.isEmpty()) {
                // The negated form matches rows whose jsonb value holds none of the listed keys;
                // with an empty list the inner test has no keys to find.
                return "NOT (" + key + " ??| array[]::text[])";
            }

            StringJoiner joiner = new StringJoiner(", ", "NOT (" + key + " ??| array[", "])");
            expressions.forEach(expr -> joiner.add(processRHS(new ExpressionContainer(expr, expressionContainer.fieldType), params, inputSysValues)));
            return joiner.toString();
        });
        opMap.put("$multiand", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> {

            if (!(expressionContainer.expression instanceof List)) {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.MULTIAND_MISSING_RHS);
            }
            List<?> expressions = (List<?>) expressionContainer.expression;

            if (expressions.isEmpty()) {
                return key + " ??& array[]::text[] ";
            }

            StringJoiner joiner = new StringJoiner(", ", key + " ??& array[", "]");
            expressions.forEach(expr -> joiner.add(processRHS(new ExpressionContainer(expr, expressionContainer.fieldType), params, inputSysValues)));
            return joiner.toString();
        });
        // Single-value comparisons go through processOperatorFunction so that a null right-hand
        // side (a supplied parameter set lacking the parameter) makes the whole function return
        // null and the condition is skipped.
        opMap.put("$lt", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> processOperatorFunction(key + " < ",processRHS(expressionContainer, params, inputSysValues),""));
        opMap.put("$le", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> processOperatorFunction(key + " <= ",processRHS(expressionContainer, params, inputSysValues),""));
        // $lte reuses the $le function object, so it must be registered after $le; the same holds
        // for $gte and $ge.
        opMap.put("$lte", opMap.get("$le"));
        opMap.put("$gt", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> processOperatorFunction(key + " > ",processRHS(expressionContainer, params, inputSysValues),""));
        opMap.put("$ge", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> processOperatorFunction(key + " >= ",processRHS(expressionContainer, params, inputSysValues),""));
        opMap.put("$gte", opMap.get("$ge"));
        opMap.put("$ne", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> processOperatorFunction(key + " <> ",processRHS(expressionContainer, params, inputSysValues),""));
        opMap.put("$eq", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> processOperatorFunction(key + " = ",processRHS(expressionContainer, params, inputSysValues),""));
        // $empty and $notempty ignore the expression; "= '' IS NOT FALSE" counts null as empty,
        // while "IS FALSE" needs a non-null, non-blank value.
        opMap.put("$empty", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> "trim(cast(" + key + " as text)) = '' IS NOT FALSE");
        opMap.put("$notempty", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> "trim(cast(" + key + " as text)) = '' IS FALSE");
        // Case-insensitive equality: key f and right-hand side 'Ab' give "lower( cast(f as text))
        // = lower( cast('Ab' as text))".
        opMap.put("$nocase", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> processOperatorFunction("lower( cast(" + key + " as text)) = lower( cast(",processRHS(expressionContainer, params, inputSysValues)," as text))"));
        opMap.put("$like", (BiFunction<String, ExpressionContainer, String>) (key, expressionContainer) -> {
            String rhs = processRHS(expressionContainer, params, inputSysValues);
            if (rhs == null) {
                return null;
            }
            // The "*" wildcard is mapped to SQL "%" across the whole rendered right-hand side, so
            // 'ab*' becomes 'ab%'; the match is also case-insensitive through lower().
            return "lower( cast(" + key + " as text)) LIKE lower( cast(" + rhs.replace("*", "%") + " as text))";
        });

        return Collections.unmodifiableMap(opMap);
    }
    /**
     * params may be null; the operator map and the view filter are fixed here, so later changes to
     * params are not seen by the lambdas.
     */
    public WhereClauseGenerator(@NonNull Document bson, @Nullable Document params, boolean addFields, ReportInputSysValues inputSysValues) {
        super(bson, addFields);
        this.params = params;
        this.inputSysValues = inputSysValues;
        this.operationFunctionMap = generateOperationFunctionMap(params, inputSysValues);
        this.viewFilter = parseViewFilter(bson);
    }


    /**
     * Returns null when the document has no "ViewFilter" key, which generate treats as no view
     * filter.
     */
    public static Document parseViewFilter(@NonNull Document bson) {
        return bson.getDocument("ViewFilter");
    }

    @Override
    public @NonNull
    String generate() {

        // Each part is added only when it renders non-empty; example: view filter "a = 1" and
        // nwFilter "b = 2" give " WHERE a = 1 and b = 2", and no filters give "".
        Document bson = getJson();
        StringBuilder whereClause = new StringBuilder();
        boolean addedViewFilter = false;

        if (viewFilter != null) {
            String viewFilterWhereClause = processFilter(viewFilter, true);
            if (StringUtils.isNotEmpty(viewFilterWhereClause)) {
                addedViewFilter = true;
                whereClause.append(" WHERE ");
                whereClause.append(viewFilterWhereClause);
            }
        }

        // Requires an "nwQueryObject" sub-document; only "nwFilter" inside it may be absent.
        Document filter = bson.getDocument("nwQueryObject").getDocument("nwFilter");
        if (filter != null) {
            String where = processFilter(filter, false);
            if (!StringUtils.isEmpty(where)) {
                if (addedViewFilter) {
                    whereClause.append(" and ");
                } else {
                    whereClause.append(" WHERE ");
                }
                whereClause.append(where);
            }
        }

        return whereClause.toString();
    }

    /**
     * Propagates null from processRHS instead of building text such as "f = null".
     */
    private static String processOperatorFunction(String operatorFunction, String rhs, String suffix) {
        return rhs == null ? null : operatorFunction + rhs + suffix;
    }

    /**
     * Returns null when every sub-filter renders empty, so the caller leaves the conjunction out;
     * ["a = 1", "b = 2"] with " OR " gives "( a = 1 OR b = 2 )".
     */
    private String processConjunction(@NonNull List<Document> docs, @NonNull String delimiter, boolean isForView) {
        List<String> filters = docs.stream()
                .map(d -> processFilter(d, isForView))
                .filter(f -> !StringUtils.isEmpty(f))
                .collect(Collectors.toList());
        if (filters.isEmpty()) {
            return null;
        }
        return filters.stream().collect(Collectors.joining(delimiter, "( ", " )"));
    }

    /**
     * All rendered conditions of one document are joined with AND, so {"a": 1, "b": 2} gives "a =
     * 1 AND b = 2" when both fields have no date type.
     */
    private String processFilter(@NonNull Document doc, boolean isForView) {
        List<String> filters = new ArrayList<>();
        doc.forEach((key, value) -> {
            // Any key starting with "$" other than the listed field prefixes is read as a
            // conjunction; only $or and $and (in any case) are accepted, any other throws.
            if (isAndOrKey(key)) {
                final String operator = key.toLowerCase();
                final String delimiter;
                switch (operator) {
                    case "$or":
                        delimiter = " OR ";
                        break;
                    case "$and":
                        delimiter = " AND ";
                        break;
                    default:
                        throw new NwReportingRuntimeException(ReportBuilderErrorCode.UNRECOGNIZED_KEYWORD, key.toLowerCase());
                }
                if (!(value instanceof List)) {
                    throw new NwReportingRuntimeException(ReportBuilderErrorCode.BAD_CONJUNCTION_RHS, operator);
                }
                // Each list element must be a Document, since getDocumentList reads the list as
                // documents.
                String filter = processConjunction(doc.getDocumentList(key), delimiter, isForView);
                if (!StringUtils.isEmpty(filter)) {
                    filters.add(filter);
                }
            } else if (value instanceof Document) {
                String filter = processDocument(key, (Document) value, isForView);
                if (!StringUtils.isEmpty(filter)) {
                    filters.add(filter);
                }
            } else {
                // A plain value is an equality test; "$sl_" keys are turned into a field name by
                // QueryUtils before the field reference and type lookup.
                String fieldName = key;
                if (key.startsWith("$sl_")){
                    fieldName = QueryUtils.processFieldPrefix(fieldName);
                }
                String formattedFieldReference = generateFieldReference(fieldName, isForView);
                // A field missing from the field types gets "", which means no cast in processRHS.
                ExpressionContainer expressionContainer = new ExpressionContainer(value, this.getFieldTypes().getString(fieldName,""));
                filters.add(formattedFieldReference + " = " + processRHS(expressionContainer, params, inputSysValues));
            }
        });

        if (filters.isEmpty()) {
            return "";
        } else {
            final StringJoiner joiner = new StringJoiner(" AND ").setEmptyValue("");
            filters.forEach(joiner::add);
            return joiner.toString();
        }
    }

    /**
     * The key must be non-empty, since charAt(0) is read first; "$ex_", "$sl_", "$lu_" and "$slu_"
     * mark prefixed field names, not conjunctions.
     */
    private static boolean isAndOrKey(String key) {
        return key.charAt(0) == '$'
                && !key.startsWith("$ex_")
                && !key.startsWith("$sl_")
                && !key.startsWith("$lu_")
                && !key.startsWith("$slu_");
    }

    /**
     * Only the first entry of the operation document is used; any further entries are ignored.
     */
    private String processDocument(@NonNull String fieldName, @NonNull Document operation, boolean isForView) {

        // Subfields are resolved on both the operation document and its value, because a parameter
        // reference may sit at either level.
        processFilterSubfield(operation);

        final Iterator<Map.Entry<String, Object>> iter = operation.entrySet().iterator();

        if (iter.hasNext()) {
            Map.Entry<String, Object> nextEntry = iter.next();
            String operator = nextEntry.getKey().toLowerCase();
            Object expression = nextEntry.getValue();

            processFilterSubfield(expression);

            // a bare parameter or system value is treated as an equality check
            if (operator.equals("system") || operator.equals("parameter")) {
                // A bare {"parameter": "p"} is rewrapped so the $eq function sees the Document
                // {"parameter": "p"}, which processRHS renders as $P{p}; the key is matched after
                // lowercasing.
                expression = new Document(operator, expression);
                operator = "$eq";
            }

            // Operator keys are lowercased before lookup, so "$IN" and "$in" both reach the same
            // function; unknown operators throw.
            if (operationFunctionMap.containsKey(operator)) {
                String formattedFieldReference = generateFieldReference(fieldName, isForView);
                ExpressionContainer expressionContainer = new ExpressionContainer(expression, this.getFieldTypes().getString(fieldName,""));
                return operationFunctionMap.get(operator).apply(formattedFieldReference, expressionContainer);
            } else {
		throw new NwReportingRuntimeException(ReportBuilderErrorCode.UNRECOGNIZED_OPERATION, operator);
            }
        } else {
            // An empty operation document has no operator to apply, so it is logged and reported
            // as a query error.
            NwServerLogger.error(() -> "Error creating query in WhereClauseGenerator : " + fieldName + ": " + operation.toJson());
            throw new NwReportingRuntimeException(ReportBuilderErrorCode.ERROR_CREATING_QUERY, fieldName + ": " + operation.toJson());
        }
    }

    /**
     * Pairs a filter value with the type name of the field it is compared against, which decides
     * the casts in processRHS.
     */
    private static class ExpressionContainer {
        private final Object expression;
        private final String fieldType;
        /**
         * When true, parameters render as $P!{...} instead of $P{...}.
         */
        private boolean stripParameterQuotes;

        ExpressionContainer(Object expression, String fieldType) {
            this.expression = expression;
            this.fieldType = fieldType;
            this.stripParameterQuotes = false;
        }

        ExpressionContainer(Object expression, String fieldType, boolean stripParameterQuotes){
            this.expression = expression;
            this.fieldType = fieldType;
            this.stripParameterQuotes = stripParameterQuotes;
        }
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Returns SQL text for one value, or null when params is non-empty and holds no value for the
     * named parameter; a null expression fails requireNonNull.
     */
    private static String processRHS(@NonNull ExpressionContainer expressionContainer, Document params, ReportInputSysValues inputSysValues) {

        Objects.requireNonNull(expressionContainer, "Expression container in WhereClauseGenerator is null.");
        Object expression = expressionContainer.expression;
        Objects.requireNonNull(expression, "Expression in WhereClauseGenerator is null.");

        String expressionPrefix;
        String expressionSuffix;

        // fieldType must be non-null; callers pass a "" default. Example: a Date field and the
        // string x give "cast('x' as date)".
        if (expressionContainer.fieldType.equals("DateTime")) {
            expressionPrefix = "cast(";
            expressionSuffix = " as timestamp with time zone)";
        } else if (expressionContainer.fieldType.equals("Date")) {
            expressionPrefix = "cast(";
            expressionSuffix = " as date)";
        } else {
            expressionPrefix = "";
            expressionSuffix = "";
        }

        if (expression instanceof String) {
            // Strings are quoted after escaping, so O'Neil becomes 'O''Neil'.
            return expressionPrefix + "'" + escapeLiteral(expression) + "'" + expressionSuffix;
        } else if (expression instanceof Document) {
            Document doc = (Document) expression;
            if (doc.containsKey("parameter")) {
                // a parameter that was supplied without a value drops the condition
                if (params != null && !params.isEmpty() && params.get(doc.getString("parameter")) == null) {
                    return null;
                }
                // Parameter names come after processFilterSubfield may have added a suffix, so
                // {"parameter": "p", "subField": "City"} renders $P{p_City}.
                String parameterPrefix = expressionContainer.stripParameterQuotes ? "$P!{" : "$P{";
                return expressionPrefix + parameterPrefix + doc.getString("parameter") + "}" + expressionSuffix;
            } else if (doc.containsKey("system")) {
                String sysValueName = doc.getString("system");
                switch (sysValueName) {
                    case "nwsvusername":
                        return expressionPrefix + "'" + escapeLiteral(inputSysValues.getUsername()) + "'" + expressionSuffix;
                    case "nwsvcurrenttime":
                        // The current time is inserted without quotes, unlike the date and
                        // date-time values below, so getCurrentTime must already be valid SQL
                        // text.
                        return expressionPrefix + inputSysValues.getCurrentTime() + expressionSuffix;
                    case "nwsvcurrentdate":
                        return expressionPrefix + "'" + inputSysValues.getCurrentDate() + "'" + expressionSuffix;
                    case "nwsvcurrentdatetime":
                        return expressionPrefix + "'" + inputSysValues.getCurrentDateTime() + "'" + expressionSuffix;
                    default:
			throw new NwReportingRuntimeException(ReportBuilderErrorCode.UNSUPPORTED_SYS_VALUE_IN_FILTER,sysValueName);
                }
            }
        } else if (expression instanceof Boolean) {
            // Booleans and numbers are inserted through toString without quotes; other types, such
            // as a List, reach the exception below.
            return expressionPrefix + expression.toString() + expressionSuffix;
        } else if (expression instanceof Double) {
            return expressionPrefix + expression.toString() + expressionSuffix;
        } else if (expression instanceof Long) {
            return expressionPrefix + expression.toString() + expressionSuffix;
        } else if (expression instanceof Integer) {
            return expressionPrefix + expression.toString() + expressionSuffix;
        }
        throw new NwReportingRuntimeException(ReportBuilderErrorCode.UNRECOGNIZED_FILTER_VALUE, String.valueOf(expression));
    }

    /**
     * Changes the filter document in place: it appends the subfield to the parameter name, removes
     * "subField" so a second pass does not append it again, and then maps compound parameter types
     * to a display subfield.
     */
    private void processFilterSubfield(@NonNull Object expression) {

        if (expression instanceof Document) {
            Document operation = (Document)expression;

            DataItemType parameterDataItemType;
            String parameterNameWithSubfield;

            if (operation.containsKey("subField")) {
                String subfield = operation.getString("subField");
                if (!StringUtils.isEmpty(subfield)) {
                    if (!StringUtils.isEmpty(operation.getString("parameter"))) {
                        operation.put("parameter", operation.getString("parameter") + "_" + subfield);
                    } else if (!StringUtils.isEmpty(operation.getString("system"))) {
                        // System values cannot take a subfield, so a non-empty subField next to
                        // "system" is rejected.
                        throw new NwReportingRuntimeException(ReportingErrorCode.SYSTEM_VALUE_FILTER_SUBFIELDS_NOT_SUPPORTED, operation.getString("system"), subfield);
                    }
                }
                operation.remove("subField");
            }
            // When field adding is on, the parameter, already carrying any subfield suffix, is
            // registered for flattening before the type mapping below renames it.
            if (isAddFields()) {
                String parameterToProcess = operation.getString("parameter");
                if (StringUtils.isNotEmpty(parameterToProcess)) {
                    addFlattenedParameters(Set.of(parameterToProcess));
                }
            }

            // compound parameter types are compared through their flattened display subfield
            if (operation.containsKey("parameter") && !getParameterTypes().isEmpty()) {
                String parameterName = operation.getString("parameter");
                // The type is looked up by the name after any subfield suffix, so a suffixed
                // parameter only gets a mapping if that suffixed name has its own type entry.
                String parameterType = getParameterTypes().getString(parameterName,"");

                if (StringUtils.isNotEmpty(parameterType)) {

                    parameterDataItemType = DataItemType.getEnum(parameterType);
                    parameterNameWithSubfield = null;

                    // Types not listed here leave parameterNameWithSubfield null and the name
                    // unchanged; an Address parameter "addr" becomes "addr_AddressFull".
                    switch (parameterDataItemType) {
                        case Name:
                            parameterNameWithSubfield = parameterName + "_NameNameInverted";
                            break;
                        case Address:
                            parameterNameWithSubfield = parameterName + "_AddressFull";
                            break;
                        case ZnwWorkflowInstance:
                            parameterNameWithSubfield = parameterName + "_WorkflowCurrentState";
                            break;
                        case TranslatableText:
                        case TranslatableTextArea:
                        case TranslatableTextEditor:
                            parameterNameWithSubfield = parameterName + "_translationValue";
                            break;
                    }
                    if (StringUtils.isNotEmpty(parameterNameWithSubfield)) {
                        operation.put("parameter", parameterNameWithSubfield);
                    }
                }
            }
        }
    }
}
