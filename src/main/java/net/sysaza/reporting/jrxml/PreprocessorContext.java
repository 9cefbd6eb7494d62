/*
 * Collects everything the JRXML preprocessor decides to add to the generated report: variable and
 * field declarations, subreport and crosstab data, labels, styles, formula format data and content
 * items. Callers fill it through the add methods and later read the same live collections back
 * through the getters; no copies are made. Variable and field maps keep the first entry for each
 * key, while the crosstab and subreport-input Documents keep the last. Table aliases are handed
 * out lazily as t0, t1 and so on. The current group, section and header flag are cursor state that
 * callers set while walking the report, and the shorter calculation overloads read the current
 * group as their reset group.
 */
package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Container for the information collected while preprocessing JRXML elements: variables, fields, subreport data,
 * crosstab data, labels, styles and other items to be added to the generated JRXML.
 */
@SuppressWarnings({"PMD.DataClass", "PMD.ExcessivePublicCount"})
final class PreprocessorContext {
    // Keyed by variable name; because addVariable uses putIfAbsent, the first declaration
    // registered under a name is the one that is kept.
    private final Map<String, Document> variablesToAdd = new HashMap<>();
    // Keyed by the table-qualified name from getFieldNameWithTable, e.g. "Orders_Amount", or just
    // "Amount" when no table is given.
    private final Map<String, Document> fieldsToAdd = new HashMap<>();

    // Ordered so that the entry before a group is its enclosing group; getOuterGroup and
    // getLastGroupName depend on this order.
    private final List<String> groupNames;
    // Stays null when the two-argument constructor is used.
    private final List<Document> subreportInfo;
    private final List<Document> subreportInfoToAdd = new ArrayList<>();

    // In case of subreport, the special fields we collect from the sub query
    private final Set<String> subreportParametersToAdd = new HashSet<>();
    // Maps a table to the distinct subfield names requested for it; entries are built up by
    // addFieldSubfieldFromSubreport.
    private final Map<String, Set<String>> subreportFieldsToAdd = new HashMap<>();
    // Maps a key to its list of input Documents; a later put under the same key replaces the
    // earlier list.
    private final Document flattenedSubreportInputs = new Document();

    // Content items to be added using the pagination structure
    private final Document paginationContentItems = new Document();

    // Crosstab layout information
    private final Document crosstabInfo = new Document();
    // Measures keyed by identifier; formulas keyed by formula expression; a repeated key
    // overwrites the earlier value.
    private final Document crosstabMeasures = new Document();
    private final Document crosstabFormulas = new Document();

    // Label dataItems and styles to be added to the new JRXML
    private final Set<String> labelsToAdd = new HashSet<>();
    // A list, so the same style definition added twice is kept twice.
    private final List<Document> stylesToAdd = new ArrayList<>();

    // Formula data item information used for format rules
    private final List<FormulaFormatDataItemInfo> formulaFormatInfo = new ArrayList<>();

    // Table name to alias, e.g. {Orders: t0, Items: t1}. It may start null and is then created by
    // getTableAlias; a Document passed to a constructor is changed in place, so the caller sees
    // every alias added here.
    private Document tableAliases = null;
    // Used as the reset group by the addFieldCalcVariableDeclaration overloads that take no group
    // name.
    private String currentGroupName = null;
    private CalculationScopeMapping.Section currentSection = null;

    private boolean inHeader = false;

    private boolean crosstabsEnabled = false;

    // Whether the report uses columns
    private boolean useColumns = false;

    // Content items to be added, keyed by the path they are added at
    private final Map<String, List<Document>> contentItemsToAddAtPath = new HashMap<>();

    // For a report without subreport data: subreportInfo stays null and useColumns stays false.
    PreprocessorContext(final List<String> groupNames, final Document tableAliases) {
        this.groupNames = groupNames;
        this.tableAliases = tableAliases;
        this.subreportInfo = null;
    }

    PreprocessorContext(final List<String> groupNames, final Document tableAliases, final List<Document> subreportInfo,
                        final boolean useColumns) {
        this.groupNames = groupNames;
        this.tableAliases = tableAliases;
        this.subreportInfo = subreportInfo;
        this.useColumns = useColumns;
    }

    // A repeated name is ignored rather than replaced, so a variable requested by several elements
    // is declared once.
    public void addVariable(final String name, final Document declaration) {
        variablesToAdd.putIfAbsent(name, declaration);
    }

    // Builds {name, class, table}, leaving out class when it is null and table when it is null or
    // empty; a second call for the same table and field keeps the first document.
    public void addField(@NonNull final String fieldName, @Nullable final String fieldClass,
                         @Nullable final String table) {
        final Document field = new Document("name", fieldName);
        if (fieldClass != null) {
            field.put("class", fieldClass);
        }
        if (StringUtils.isNotEmpty(table)) {
            field.put("table", table);
        }

        // Only add the field to the context if it does not already exist.
        fieldsToAdd.putIfAbsent(ProcessorUtilities.getFieldNameWithTable(table, fieldName), field);
    }

    public String getCurrentGroupName() {
        return currentGroupName;
    }

    public CalculationScopeMapping.Section getCurrentSection() {
        return currentSection;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public String addParameterCalcVariableDeclaration(String parameterName,
                                                      final CalculationScopeMapping.Calculation calc) {
        final String variableName;
        final Document variableDeclaration;
        if (calc == CalculationScopeMapping.Calculation.SHORT_FIELD_LABEL
                || calc == CalculationScopeMapping.Calculation.LONG_FIELD_LABEL) {
            parameterName = ProcessorUtilities.getLastFieldReference(parameterName);
            variableName = ProcessorUtilities.getLabelVarName(parameterName, calc.getNwVal());
            variableDeclaration = new Document("name", variableName)
                    .append("type", JrxmlGenerator.VariableType.STRING.getValue()).append("calculation", "System")
                    .append("resetType", "None");
            addLabel(parameterName);
        } else {
            variableName = parameterName + "_rbparameterDisplayValue";
            variableDeclaration = new Document("name", variableName)
                    .append("type", JrxmlGenerator.VariableType.STRING.getValue()).append("calculation", "System")
                    .append("resetType", "None");
            variableDeclaration.append("variableExpression", "$P{" + ProcessorUtilities.PREPROCESSOR_PARAMETER_PLACEHOLDER
                            + "} == null ? \"\" : java.lang.String.valueOf($P{"
                            + ProcessorUtilities.PREPROCESSOR_PARAMETER_PLACEHOLDER + "})");
            variableDeclaration.append("class", String.class.getName());
        }
        addVariable(variableName, variableDeclaration);
        return variableName;
    }

    public String addFieldCalcVariableDeclaration(final String table, final String fieldName,
                                                  final CalculationScopeMapping.CalculationScope scope,
                                                  final CalculationScopeMapping.Calculation calc,
                                                  final Class<?> varClass) {
        // Resets on the current group and uses -1, the value meaning the field is not from a
        // bucket.
        return addFieldCalcVariableDeclaration(table, fieldName, scope, calc, varClass, getCurrentGroupName(), -1);
    }

    public String addFieldCalcVariableDeclaration(final String table, final String fieldName,
                                                  final CalculationScopeMapping.CalculationScope scope,
                                                  final CalculationScopeMapping.Calculation calc,
                                                  final Class<?> varClass, final int bucketColumn) {
        return addFieldCalcVariableDeclaration(table, fieldName, scope, calc, varClass, getCurrentGroupName(), bucketColumn);
    }

    public String addFieldCalcVariableDeclaration(final String table, final String fieldName,
                                                  final CalculationScopeMapping.CalculationScope scope,
                                                  final CalculationScopeMapping.Calculation calc,
                                                  final Class<?> varClass, final String resetGroupName,
                                                  final int bucketColumn) {
        // The name doubles as the map key, so identical table, field, scope, calculation, group
        // and bucket arguments resolve to the one existing declaration.
        final String variableName = getFieldVariableName(table, fieldName, scope, calc, resetGroupName, bucketColumn);
        final Document variableDeclaration = new Document("name", variableName);

        variableDeclaration.append("type", "number")
                .append("calculation", calc.getJrxmlVal());

        // With alias t1 this is "$F{t1_%baseFieldName%}"; looking up the alias can register a new
        // table alias as a side effect.
        final String jrxmlFieldExpression = "$F{" + getTableAlias(table) + "_%baseFieldName%}";
        // Bucket fields are computed by a scriptlet call that gets the column index, the
        // %_bucketFields_% token and the field expression. BUCKET_RUNNING_TOTAL uses the
        // running-total method and every other calculation uses the plain one.
        if (bucketColumn != -1) {
            final String scriptletMethodName;
            if (calc == CalculationScopeMapping.Calculation.BUCKET_RUNNING_TOTAL) {
                scriptletMethodName = "getRunningTotalBucketCalculationValue";
            } else {
                scriptletMethodName = "getBucketCalculationValue";
            }
            variableDeclaration.append(
                    "variableExpression",
                    String.format(
                            "$P{NwReportUtils_SCRIPTLET}.%1$s(%2$s, %3$s, %4$s)",
                            scriptletMethodName,
                            bucketColumn,
                            "%_bucketFields_%",
                            jrxmlFieldExpression
                    )
            );
        } else {
            // Without a bucket, a null field value is counted as 0L.
            variableDeclaration.append(
                    "variableExpression",
                    jrxmlFieldExpression + " == null? 0L: " + jrxmlFieldExpression
            );
        }

        // The reset type is the scope's string form; only GROUP scope names a reset group.
        variableDeclaration.append("resetType", scope.toString());
        if (scope == CalculationScopeMapping.CalculationScope.GROUP) {
            variableDeclaration.append("resetGroup", resetGroupName);
        }

        // The baseFieldName attribute is used to resolve the %baseFieldName% placeholder in the variableExpression
        variableDeclaration.append("baseFieldName", fieldName);

        // A null varClass leaves the class attribute out of the declaration.
        if (varClass != null) {
            variableDeclaration.append("class", varClass.getName());
        }

        addVariable(variableName, variableDeclaration);
        return variableName;
    }

    public String getFieldVariableName(final String table, final String fieldName,
                                       final CalculationScopeMapping.CalculationScope scope,
                                       final CalculationScopeMapping.Calculation calc, final String resetGroupName) {
        return getFieldVariableName(table, fieldName, scope, calc, resetGroupName, -1);
    }
    // Builds "<alias>_<field>_rb<nwVal>_<suffix>" plus "_bkt<n>" when bucketColumn is not -1. For
    // GROUP scope the suffix is the group name with all whitespace removed, so "Region Total" with
    // bucket 2 ends in "_RegionTotal_bkt2". For other scopes the suffix is the scope's string
    // form. GROUP scope needs a non-null resetGroupName, because replaceAll is called on it.
    public String getFieldVariableName(final String table, final String fieldName,
                                         final CalculationScopeMapping.CalculationScope scope,
                                         final CalculationScopeMapping.Calculation calc, final String resetGroupName,
                                         final int bucketColumn) {
        final String suffix;
        if (scope == CalculationScopeMapping.CalculationScope.GROUP) {
            suffix = resetGroupName.replaceAll("\\s", "");
        } else {
            suffix = scope.toString();
        }

        final String bktSuffix = bucketColumn != -1 ? "_bkt" + bucketColumn : "";

        return getTableAlias(table) + "_" + fieldName + "_rb" + calc.getNwVal() + "_" + suffix + bktSuffix;
    }

    // Subtotals are always declared as Double, reset on the given group and never bucketed.
    public String addSubtotalVariableDeclaration(final String table, final String fieldName,
                                                 final CalculationScopeMapping.CalculationScope scope,
                                                 final String groupName) {
        return addFieldCalcVariableDeclaration(table, fieldName, scope, CalculationScopeMapping.Calculation.SUBTOTAL,
                Double.class, groupName, -1);
    }

    // Returns null when the report has no groups.
    public String getLastGroupName() {
        return groupNames.isEmpty() ? null : groupNames.get(groupNames.size()-1);
    }

    // Returns the entry just before the given group. It returns null for the first group and for a
    // name that is not in the list, since indexOf then returns 0 or -1.
    public String getOuterGroup(final String nestedGroupName) {
        final int index = groupNames.indexOf(nestedGroupName);
        if (index > 0) {
            return groupNames.get(index-1);
        }
        return null;
    }

    public boolean isInHeader() {
        return inHeader;
    }

    void setInHeader(final boolean inHeader) {
        this.inHeader = inHeader;
    }

    Map<String, Document> getVariablesToAdd() {
        return variablesToAdd;
    }

    Map<String, Document> getFieldsToAdd() {
        return fieldsToAdd;
    }

    void setCurrentGroupName(final String currentGroupName) {
        this.currentGroupName = currentGroupName;
    }

    void setCurrentSection(final CalculationScopeMapping.Section currentSection) {
        this.currentSection = currentSection;
    }

    // A null or empty table always maps to t0 without being recorded, so it shares t0 with the
    // first named table. New tables are numbered by the current map size: with {Orders: t0}, Items
    // becomes t1. The numbering holds only because entries are never removed.
    public String getTableAlias(final String table) {
        if (StringUtils.isEmpty(table)) {
            return "t0";
        }

        if (tableAliases == null) {
            tableAliases = new Document(table, "t0");
            return "t0";
        }

        if (tableAliases.containsKey(table)) {
            return tableAliases.getString(table);
        }

        final String newAlias = "t" + tableAliases.size();
        tableAliases.put(table, newAlias);
        return newAlias; 
    }

    Document getTableAliases() {
        return tableAliases;
    }

    List<Document> getSubreportInfo() {
        return subreportInfo;
    }

    void addParameterSubfieldFromSubreport(@NonNull final String field) {
        subreportParametersToAdd.add(field);
    }

    // Groups subfields by table and drops duplicates through the set; a null table is a valid
    // HashMap key here.
    void addFieldSubfieldFromSubreport(final String table, @NonNull final String field) {
        if (subreportFieldsToAdd.containsKey(table)) {
            final Set<String> existingFields = subreportFieldsToAdd.get(table);
            existingFields.add(field);
        } else {
            final HashSet<String> fieldToAdd = new HashSet<>();
            fieldToAdd.add(field);
            subreportFieldsToAdd.put(table, fieldToAdd);
        }
    }

    // Replaces any list already stored under the same key.
    void addFlattenedSubreportInputs(@NonNull final String key, @NonNull final List<Document> inputs) {
        flattenedSubreportInputs.put(key, inputs);
    }

    Document getFlattenedSubreportInputs() {
        return flattenedSubreportInputs;
    }

    Set<String> getSubreportParametersToAdd() {
        return subreportParametersToAdd;
    }

    Map<String, Set<String>> getSubreportFieldsToAdd() {
        return subreportFieldsToAdd;
    }

    public Document getPaginationContentItems() {
        return paginationContentItems;
    }

    // Each call appends a new {name} document, with no check for duplicates.
    void addSubreportInfo(@NonNull final String subreportName) {
        subreportInfoToAdd.add(new Document("name", subreportName));
    }

    List<Document> getSubreportInfoToAdd() {
        return subreportInfoToAdd;
    }

    // Stores the identifier list for a crosstab content id; a second call for the same id replaces
    // the first list.
    void addCrosstabInfo(@NonNull final String crosstabContentId,
                                     final List<String> identifiers) {
        crosstabInfo.put(crosstabContentId, identifiers);
    }

    public Document getCrosstabInfo() {
        return crosstabInfo;
    }

    void addCrosstabMeasure(@NonNull final String identifier,
                            @NonNull final Document measureInfo) {
        crosstabMeasures.put(identifier,measureInfo);
    }

    public Document getCrosstabMeasures() {
        return crosstabMeasures;
    }

    // A one-way switch; nothing in the class turns crosstabs off again.
    public void enableCrosstabs() {
        crosstabsEnabled = true;
    }

    public boolean isCrosstabsEnabled() {
        return crosstabsEnabled;
    }

    public void addCrosstabFormula(@NonNull final String formulaExpression,
                                   @NonNull final Document formula) {
        crosstabFormulas.put(formulaExpression,formula);
    }
    public Document getCrosstabFormulas() {
        return crosstabFormulas;
    }

    // The set keeps each data item name once, however many label variables refer to it.
    public void addLabel(@NonNull final String dataItemName) {
        labelsToAdd.add(dataItemName);
    }

    public Set<String> getLabelsToAdd() {
        return labelsToAdd;
    }

    public void addStyle(@NonNull final Document styleDefinition) {
        stylesToAdd.add(styleDefinition);
    }

    public List<Document> getStylesToAdd() {
        return stylesToAdd;
    }

    public void addFormulaFormatDataItemInfo(final FormulaFormatDataItemInfo info) {
        formulaFormatInfo.add(info);
    }

    public List<FormulaFormatDataItemInfo> getFormulaFormatInfo() {
        return formulaFormatInfo;
    }

    public boolean isUseColumns() {
        return useColumns;
    }

    // Creates the list for a path on first use and keeps items in the order they are added.
    public void addContentItemAtPath(final String path, final Document item) {
        final List<Document> items = contentItemsToAddAtPath.computeIfAbsent(path, k -> new ArrayList<>());
        items.add(item);
    }
    public Map<String, List<Document>> getContentItemsToAddAtPath() {
        return contentItemsToAddAtPath;
    }
}
