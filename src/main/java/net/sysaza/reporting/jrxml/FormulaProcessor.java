package net.sysaza.reporting.jrxml;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.reportbuilder.ReportBuilderGenerationException;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Processor for FEELv1 formula expressions.
 * 
 * Finds known variables in the expression and maps them to variable names that can be used in the expression for the
 * jrxml layout.
 */
final class FormulaProcessor implements Consumer<Document>
{
    /** Delimiter between the field name and the applied calculation in the report builder. */
    private static final String CALCULATION_DELIMITER = "$";
    
    /** Known system value keys that require the formula to be evaluated at master evaluation time. */
    private static final Set<String> MASTER_EVAL_TIME_KEYS = Set.of(
        "nwsvpagecount",
        "nwsvpagenumber",
        "nwsvpagenumberofcount");
        
    /** Matcher for processed FEEL variables. */
    private static final Pattern FEEL_VARIABLE_PATTERN = Pattern.compile("\\$\\w+\\.(\\w+\\.)?\\w+(\\$\\w+)*");
    
    private final PreprocessorContext context;

    /**
     * Creates a new processor.
     * @param context a non-null context
     */
    FormulaProcessor(PreprocessorContext context)
    {
        this.context = Objects.requireNonNull(context, "context is required");
    }
    
    @Override
    public void accept(Document formula)
    {
        // Formulas of any other version are left untouched, with no variable map appended.
        String version = formula.getString("ExpressionVersion");
        if (!"FEELv1".equals(version))
            // Only process FEELv1 formulas.
            return;
        
        String expression = formula.getString("ExpressionFormula");
        if (StringUtils.isEmpty(expression))
            throw new ReportBuilderGenerationException(ReportBuilderErrorCode.EMPTY_FORMULA_EXPRESSION);
        
        String contentItemId = formula.getString("contentItemId");
        int bucketIndex = ProcessorUtilities.getBucketIndex(formula);
        // Building the map also registers fields, parameters and calculation variables on the
        // context as a side effect.
        Map<String, Map<String, Object>> expressionVars = buildVariableMap(expression, contentItemId, bucketIndex);
        formula.append("FEEL_VAR_NAME_MAP", expressionVars);
        
        // Deal with master level fields.
        Optional.ofNullable(expressionVars.get("$S")).ifPresent(sysValues ->
        {
            // It is assumed that all members of MASTER_EVAL_TIME_KEYS are also in supported system values.
            // Any of these keys being present turns the whole system value usage of the formula into a master eval.
            if (!Collections.disjoint(sysValues.keySet(), MASTER_EVAL_TIME_KEYS))
                formula.put("evaluationTime", ExpressionEvaluationTime.MASTER);
        });
        
        // A formula was found for a crosstab element.
        if (formula.getBoolean("isCrosstabElement", false))
            context.addCrosstabFormula(formula.getString("identifier"), formula);
    }
    
    /**
     * Maps keys of the expression into a map consisting of lists to variable names.
     * 
     * <pre>{@code
     * buildVarNameMap("$F.B + $F.C.D + $I.G + $S.H") = {"$F": ["B", "C.D"], "$I": ["G"], "$S": ["H"]}
     * }</pre>
     * 
     * @param expression the expression to evaluate
     * @return the mapping from a variable type to the used variables
     */
    static Map<String, Set<String>> buildVarNameMap(String expression)
    {
        // The pattern matches a "$" sigil, a dot, an optional table segment, a field name, then
        // any number of "$calc" suffixes; for example "$F.T.A$bucketsum" matches whole, so a
        // calculation stays attached to its variable.
        try(Scanner scanner = new Scanner(expression))
        {
            Stream<String> varStream = scanner.findAll(FEEL_VARIABLE_PATTERN).map(MatchResult::group);
            // The group key is everything before the first dot ("$F", "$I", "$S") and the value is
            // the rest; collecting into sets means a variable used twice in one expression is
            // mapped once.
            return varStream.collect(Collectors.
                groupingBy(f -> f.substring(0, f.indexOf('.')),
                    Collectors.mapping(f -> f.substring(f.indexOf('.') + 1), Collectors.toSet())));
        }
    }
    
    /**
     * Get the FEEL variable translated to the jrxml field variable.
     * 
     * @param feelVarName the name of the FEEL variable
     * @param bucketIndex the bucket index
     * @return the jrxml field variable name
     */
    String getJrxmlVariableForFeelVariable(String feelVarName, int bucketIndex)
    {
        String tableName = "";
        String fieldName = feelVarName;
        int dotIndex = feelVarName.indexOf('.');
        if (dotIndex > 0)
        {
            tableName = feelVarName.substring(0, dotIndex);
            fieldName = feelVarName.substring(dotIndex + 1);
        }
        
        String tableAlias = context.getTableAlias(tableName);
        // Final gathering of the resulting field name.
        // This code must not reference fieldName and tableName as these have another meaning in the next code block.
        String fieldRef = "$F{" + tableAlias + "_%baseFieldName%}";
        
        if (!feelVarName.contains("$"))
            // If no calculation is included in the field it points to a non-calculated field.
            return fieldRef;
        
        // Past the guard above, a "$" is present in the name; if it sits only in the table part,
        // calcIndex is -1, the whole field name is read as the calculation, and the field name is
        // cut to empty.
        int calcIndex = fieldName.indexOf(CALCULATION_DELIMITER);
        String calculation = fieldName.substring(calcIndex + 1);
        boolean isBucketCalculation = false;
        
        // A "bucket" prefix on the calculation marks a calculation per bucket.
        String processedCalculation;
        if (calculation.startsWith("bucket"))
        {
            // Strips the six characters of the "bucket" prefix, so "bucketsum" becomes "sum" and
            // only then is looked up as a calculation.
            processedCalculation = calculation.substring(6);
            isBucketCalculation = true;
        }
        else
        {
            processedCalculation = calculation;
        }
        
        fieldName = fieldName.substring(0, calcIndex);
        
        CalculationScopeMapping.Calculation calc =
            CalculationScopeMapping.Calculation.getFromNwValueLowerCase(processedCalculation);
        // An unrecognised calculation name falls back to the plain field value with a warning,
        // rather than failing the report.
        if (calc == null)
        {
            calc = CalculationScopeMapping.Calculation.FIELD_VALUE;
            NwServerLogger.warning(() -> "Unexpected ReportBuilder calculation value: " + processedCalculation +
                " defaulting to " + CalculationScopeMapping.Calculation.FIELD_VALUE.getNwVal());
        }
        
        if (calc == CalculationScopeMapping.Calculation.FIELD_VALUE)
            // If the calculation is the field value this results in a non-calculated field.
            return fieldRef;
        
        CalculationScopeMapping.CalculationScope scope = CalculationScopeMapping.getScopeForCalculation(context.getCurrentSection(), calc);
        // A bucket index of -1 is what is passed when the calculation is not bucket-scoped, so
        // plain and per-bucket calculations on the same field yield different variables.
        int bucketIndexForCalculation = isBucketCalculation ? bucketIndex : -1;
        String variableName = ContentItemProcessor.createVariableForFieldCalculation(
            context, tableName, fieldName, calc, scope, false, bucketIndexForCalculation);

        return "$V{" + variableName + "}";
    }
    
    private static String getReportFieldName(@NonNull String formulaFieldName)
    {
        // Example: "T.A$sum" gives start 1 and end 4, so the result is ".A" with the dot kept;
        // "A$sum" gives start 0 and returns "A"; "A" with no dot or calculation returns "A"
        // unchanged.
        int startPos = formulaFieldName.indexOf('.');
        int endPos = formulaFieldName.indexOf(CALCULATION_DELIMITER);

        // Clamping to zero keeps names without a dot from starting at -1, and the end falls back
        // to the full length when there is no calculation suffix.
        startPos = Math.max(startPos, 0);
        endPos = endPos >= 0 ? endPos : formulaFieldName.length();

        return formulaFieldName.substring(startPos, endPos);
    }

    /**
     * Maps field names as used in the expression into a map consisting of nw_field keys with the associated variable name.
     * Field names with a table prefix are grouped in a nested map per table.
     * 
     * @param fieldNames the field names supported by the nw_formula
     * @param contentItemId id of the nw component usage
     * @param bucketIndex the bucket index
     * @return the nw formula field name mapped to the nw_field with type or calculation fields replaced for their jrxml field name
     */
    Map<String, Object> buildFieldMap(Collection<String> fieldNames, String contentItemId, int bucketIndex)
    {
        final Map<String, Object> result = new HashMap<>();
        fieldNames.forEach(fieldName ->
        {
            int pos = fieldName.indexOf('.');
            // A dot at position 0 is not taken as a table separator; such a name goes to the flat
            // branch.
            if (pos > 0)
            {
                String tableName = fieldName.substring(0, pos);
                String actualFieldName = fieldName.substring(pos + 1);
                
                // The tableName to field mapping is created here as a Map, but is not added to the result unless a field
                // is encountered, which prevents the existence of table names with no corresponding fields.
                result.computeIfAbsent(tableName, k -> new HashMap<>());
                // The unchecked cast holds because only this branch stores values under a
                // table-name key, and those values are always HashMaps of strings.
                Map<String, String> tableMap = (Map<String, String>)result.get(tableName);
                tableMap.put(actualFieldName, getJrxmlVariableForFeelVariable(fieldName, bucketIndex));
                
                String reportFieldName = getReportFieldName(actualFieldName);
                // Every referenced field, calculated or not, is registered by its base name so
                // that the report declares it as a field.
                context.addField(reportFieldName, null, tableName);
                FormulaFormatDataItemInfo.addField(context.getFormulaFormatInfo(), contentItemId, tableName, reportFieldName);
            }
            else
            {
                result.put(fieldName, getJrxmlVariableForFeelVariable(fieldName, bucketIndex));
                
                String reportFieldName = getReportFieldName(fieldName);
                context.addField(reportFieldName, null, null);
                FormulaFormatDataItemInfo.addField(context.getFormulaFormatInfo(), contentItemId, null, reportFieldName);
            }
        });
        
        return result;
    }
    
    /**
     * Maps input names as used in the expression into a map consisting of nw_parameter keys with the associated {@code $P{name}}.
     * 
     * <pre>{@code 
     * buildInputMap(["P1", "P2"]) = {
     *      "P1": "$P{P1}",
     *      "P2": "$P{P2}"
     * }
     * }</pre>
     * 
     * @param inputNames the input names supported by the nw_formula
     * @param contentItemId id of the nw component usage
     * @return the nw formula field name mapped to the nw_parameter{@code $P{name}}
     */
    Map<String, Object> buildInputMap(Collection<String> inputNames, String contentItemId)
    {
        // toMap rejects duplicate keys, but the input is a set from buildVarNameMap, so every name
        // is distinct.
        return inputNames.stream().collect(Collectors.toMap(Function.identity(), inputName ->
            {
                // Input names can contain calculations just like field names.
                
                if (!inputName.contains("$")) 
                {
                    FormulaFormatDataItemInfo.addParameter(context.getFormulaFormatInfo(), contentItemId, inputName);
                    return "$P{" + inputName + "}";
                }
                
                int calcIndex = inputName.indexOf(CALCULATION_DELIMITER);
                String calculation = inputName.substring(calcIndex + 1);
                String inputBaseName = inputName.substring(0, calcIndex);
                
                CalculationScopeMapping.Calculation calc =
                        CalculationScopeMapping.Calculation.getFromNwValueLowerCase(calculation);
                // An unknown calculation returns null here and does not match FIELD_VALUE, so it
                // goes on to the variable declaration below.
                if (calc == CalculationScopeMapping.Calculation.FIELD_VALUE)
                {
                    FormulaFormatDataItemInfo.addParameter(context.getFormulaFormatInfo(), contentItemId, inputBaseName);
                    return "$P{" + inputBaseName + "}";
                }
                // A calculated input becomes a report variable over the parameter, while the
                // parameter itself is still recorded for formatting.
                String variableName = context.addParameterCalcVariableDeclaration(inputBaseName, calc);

                FormulaFormatDataItemInfo.addParameter(context.getFormulaFormatInfo(), contentItemId, inputBaseName);
                return "$V{" + variableName + "}";
            }));
    }
    
    /**
     * Maps system value keys as used in the expression into a map consisting of nw_system_value keys with the associated JRXML expression.
     * Unsupported system value keys are skipped.
     * 
     * @param inputNames the system value names supported by the nw_formula
     * @return the nw formula system value key mapped to the jrxml expression
     */
    static Map<String, Object> buildSystemValueMap(Collection<String> inputNames)
    {
        // System values without a known expression are dropped, so the "$S" map may hold fewer
        // keys than the formula uses.
        return inputNames.stream()
            .filter(JrxmlGenerator.SYSTEM_VALUE_TO_EXPRESSION::containsKey)
            .collect(Collectors.toMap(Function.identity(), JrxmlGenerator.SYSTEM_VALUE_TO_EXPRESSION::get));
    }
    
    /**
     * Creates the mapping of FEEL variable names to jrxml variables.
     * Fields ({@code $F}), inputs ({@code $I}) and system values ({@code $S}) are mapped.
     * 
     * @param expression the expression to evaluate
     * @param contentItemId id of the nw component usage
     * @param bucketIndex the bucket index
     * @return the nw property referenced mapped to the jrxml variable name
     */
    Map<String, Map<String, Object>> buildVariableMap(String expression, String contentItemId, int bucketIndex)
    {
        Map<String, Set<String>> expressionVars = buildVarNameMap(expression);
        
        HashMap<String, Map<String, Object>> result = new HashMap<>(expressionVars.size());
        // Each group is built only when the expression uses it, so absent kinds have no key in the
        // result.
        if (expressionVars.containsKey("$F"))
            result.put("$F", buildFieldMap(expressionVars.get("$F"), contentItemId, bucketIndex));
        if (expressionVars.containsKey("$I"))
            result.put("$I", buildInputMap(expressionVars.get("$I"), contentItemId));
        if (expressionVars.containsKey("$S"))
            result.put("$S", buildSystemValueMap(expressionVars.get("$S")));
        
        // The map is read-only once stored on the formula document under FEEL_VAR_NAME_MAP.
        return Collections.unmodifiableMap(result);
    }
}
