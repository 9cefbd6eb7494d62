package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.reporting.bucketing.BucketDefinition;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Object which provides common functionality for other report builder JSON generators.
 * 
 * @param <T> - The type of generated object.
 */
abstract class ReportBuilderGenerator<T>
{
    private final Document reportBuilderJson;

    private static final String DEFAULT_DATE_FORMAT_JSON_KEY = "defaultDateFormat";
    private static final String DEFAULT_DATETIME_FORMAT_JSON_KEY = "defaultDateTimeFormat";
    private static final String DEFAULT_TIME_FORMAT_JSON_KEY = "defaultTimeFormat";
    
    static final String BACKGROUND = "background";
    static final String PAGE_SIZE = "pageSize";
    static final String FIELD = "field";
    static final String FIELDS = "fields";
    static final String FIELD_ALIASES = "fieldAliases";
    static final String FIELD_CLASSES = "fieldClasses";
    static final String SHORT_FIELD_LABELS = "fieldLabels";
    static final String LONG_FIELD_LABELS = "longFieldLabels";
    static final String FIELD_LOOKUPS = "fieldLookups";
    static final String FIELD_LOOKUP_TYPES = "fieldLookupTypes";
    static final String FIELD_TYPES = "fieldTypes";
    static final String TABLE = "table";
    static final String TABLE_ALIASES = "tableAliases";
    static final String VARIABLES = "variables";
    static final String CLASS = "class";
    static final String TRUNCATE_DECIMALS = "truncateDecimals";
    
    static final String RB_VAR_TOKEN = "_rb";
    static final String RB_FIELD_LABEL_SUFFIX = RB_VAR_TOKEN + "fieldLabel";
    static final String RB_LONG_FIELD_LABEL_SUFFIX = RB_VAR_TOKEN + "longFieldLabel";
    static final String RB_NVSUSERNAME = RB_VAR_TOKEN + "nwsvusername";
    static final String RB_NWSVLIFECYCLE = RB_VAR_TOKEN + "nwsvlifecycle";
    static final String RB_NWSVTENANT = RB_VAR_TOKEN + "nwsvtenant";
    static final String RB_NWSVZONE = RB_VAR_TOKEN + "nwsvzone";
    static final String RB_PARAM_DISPLAY_VALUE_SUFFIX = RB_VAR_TOKEN + "parameterDisplayValue";
    static final String RB_LOOKUP = RB_VAR_TOKEN + "lookup";
    static final String RB_FORMAT_SUFFIX = RB_VAR_TOKEN + "format";
    static final String RB_FORMAT_TRUNC_DEC_SUFFIX = RB_VAR_TOKEN + "format_" + TRUNCATE_DECIMALS;
    static final String RB_FORMAT_NONE_TRUNC_DEC_SUFFIX = RB_VAR_TOKEN + "format_none_" + TRUNCATE_DECIMALS;
    static final String RB_CURRENCY_CODE = RB_VAR_TOKEN + "currencyCode";
    static final String RB_FORMULA_CURRENCY_CODE = RB_VAR_TOKEN + "FormulaCurrencyCode";
    static final String PARAM_DISPLAY_VALUE_EXPS = "parameterDisplayValueExpressions";
    
    static final String FILTER_OVERRIDE_MODE = "filterOverrideMode";
    static final String SORT_OVERRIDE_MODE = "sortOverrideMode";

    static final String FIELD_NAME_DELIMITER = "_"; //Concatenated table and field names are separated by this string for the field name in JRXML.

    static final String PARAMETER = "parameter";
    static final String PARAMETER_CLASSES = "parameterClasses";
    static final String PARAMETER_TYPES = "parameterTypes";
    static final String PARAMETERS = "parameters";
    static final String FEEL_VAR_NAME_MAP = "FEEL_VAR_NAME_MAP";
    static final String DATA_ITEM_OVERRIDE = "dataItemOverride";
    static final String FORMAT = "format";
    static final String FORMULA_CONTENT_TYPE = "formula";
    static final String EVALUATION_TIME_KEY = "evaluationTime";
    static final String EVALUATION_GROUP_KEY = "evaluationGroup";
    static final String EXPRESSION_FORMULA_KEY = "ExpressionFormula";

    static final String VISIBILITY = "visibility";
    static final String LABEL = "label";
    static final String LABELS = "labels";
    
    private static final String VARIABLE_CLASSES = "variableClasses";

    private static final String FILTER_AND = "$and";

    private static final String FLATTENED_SUBREPORT_INPUTS = "flattenedSubreportInputs";

    enum FilterOverrideMode
    {
        /**
         * Each mode is matched by its JSON value, as read by getFilterOverrideMode.
         */
        AND("And"), // If the RBJ Filter is not null, append it to the AND array of the base report's filter. If the RBJ Filter is null, do nothing.
        NONE("None"), // Do not use any filter from the RBJ, but pass through any from a base report.
        REPLACE("Replace"); // Replace the base report filter with the RBJ Filter.

        private final String value;

        private static final Map<String, FilterOverrideMode> ENUM_MAP = Stream.of(FilterOverrideMode.values()).collect(Collectors.toUnmodifiableMap(FilterOverrideMode::getValue, e -> e));

        private FilterOverrideMode(String value)
        {
            this.value = value;
        }

        static FilterOverrideMode getEnum(String name)
        {
            // Matches the JSON value exactly, so "and" or "AND" does not match "And" and gives
            // null.
            return ENUM_MAP.get(name);
        }

        String getValue()
        {
            return value;
        }
    }

    enum SortOverrideMode
    {
        AND("And"), // If the RBJ Sort is not null, append it to the base report's Sort. If the RBJ Sort is null, do nothing.
        NONE("None"), // Do not use any Sort from the RBJ, but pass through any from a base report.
        REPLACE("Replace"); // Replace the base report Sort with the RBJ Sort.

        private final String value;

        private static final Map<String, SortOverrideMode> ENUM_MAP = Stream.of(SortOverrideMode.values()).collect(Collectors.toUnmodifiableMap(SortOverrideMode::getValue, e -> e));

        private SortOverrideMode(String value)
        {
            this.value = value;
        }

        static SortOverrideMode getEnum(String name)
        {
            // Matches exactly on the JSON value, and returns null when nothing matches.
            return ENUM_MAP.get(name);
        }

        String getValue()
        {
            return value;
        }
    }

    /**
     * Constructor for this class.
     * 
     * @param json - The JsonObject to report build.
     * @throws NullPointerException if json or json.nwQueryObject is null.
     */
    ReportBuilderGenerator(@NonNull Document json)
    {
        this.reportBuilderJson = Objects.requireNonNull(json);
        // Many methods read nwQueryObject without null checks, so it is required once here.
        Objects.requireNonNull(json.getDocument("nwQueryObject"), "query object must be present");
    }
    
    /**
     * Initializes maps required for report builder generation.
     */
    void initializeMaps()
    {
        // Creates each section only if absent, so existing content is kept and repeat calls do
        // nothing.
        reportBuilderJson.computeIfAbsent(FIELDS, k -> new ArrayList<Document>());
        reportBuilderJson.computeIfAbsent(FIELD_CLASSES, k -> new Document());
        reportBuilderJson.computeIfAbsent(FIELD_TYPES, k -> new Document());
        reportBuilderJson.computeIfAbsent(SHORT_FIELD_LABELS, k -> new Document());
        reportBuilderJson.computeIfAbsent(FIELD_LOOKUPS, k -> new Document());
        reportBuilderJson.computeIfAbsent(FIELD_LOOKUP_TYPES, k -> new Document());
        reportBuilderJson.computeIfAbsent(FIELD_ALIASES, k -> new Document());
        reportBuilderJson.computeIfAbsent(PARAMETERS, k -> new ArrayList<Document>());
        reportBuilderJson.computeIfAbsent(PARAMETER_CLASSES, k -> new Document());
        reportBuilderJson.computeIfAbsent(PARAMETER_TYPES, k -> new Document());
        reportBuilderJson.computeIfAbsent(PARAM_DISPLAY_VALUE_EXPS, k -> new Document());
        reportBuilderJson.computeIfAbsent(VARIABLES, k -> new ArrayList<Document>());
        reportBuilderJson.computeIfAbsent(VARIABLE_CLASSES, k -> new Document());
    }
    
    /**
     * Transforms the JSON list of variables to a map of variables keyed by the variable name.
     */
    void preProcessVariables()
    {
        List<Document> preExistingVariables = reportBuilderJson.getDocumentList(VARIABLES);
        
        if (preExistingVariables == null)
        {
            return;
        }
        
        // Turns the list into a map keyed by the variable name, keeping the list's order. When two
        // variables share a name, the later one wins. From here on VARIABLES holds a map, which
        // getMap and getModifiableMap cast to.
        Map<String, Document> variablesMap = preExistingVariables.stream().collect(Collectors.toMap(d -> d.getString("name"), Function.identity(), (k, v)-> v, LinkedHashMap::new));

        reportBuilderJson.put(VARIABLES, variablesMap);
    }
    
    /**
     * Utility method that gets the group names from the report builder JSON.
     * 
     * @return A list of group names.
     */
    @NonNull List<String> getGroupNames()
    {
        return getDocumentList("groups").stream().map(d -> d.getString("name")).collect(Collectors.toList());
    }

    /**
     * @return The JsonArray of subreport definitions.
     */
    @NonNull
    List<Document> getSubreportInfo()
    {
        List<Document> subreports = reportBuilderJson.getDocumentList("subreports");

        if (subreports == null)
        {
            return Collections.emptyList();
        }

        return subreports;
    }

    /**
     * @return The primary table for the report builder.
     */
    @NonNull String getPrimaryTable()
    {
        Document json = getJson();
        // Assumes a dataShape is present under nwQueryObject; if it is missing, the call fails
        // with a NullPointerException.
        Document dataShape = json.getDocument("nwQueryObject").getDocument("dataShape");
        return dataShape.getString("name");
    }

    /**
     * @return a collection of used table names in the RBJ.
     */
    @NonNull Collection<String> getTableNames()
    {
        Document tableAliases = reportBuilderJson.getDocument(TABLE_ALIASES);

        if (tableAliases == null || tableAliases.isEmpty())
        {
            // With no aliases recorded, only the primary table is in use.
            return List.of(getPrimaryTable());
        }

        Set<String> tables = tableAliases.keySet();
        // A single empty-string key carries no table name, so it is treated like a missing alias
        // map.
        if (tables.size() == 1 && tables.iterator().next().isEmpty())
        {
            return List.of(getPrimaryTable());
        }

        return tables;
    }

    /**
     * @return the tableAliases Document where table names are keys and table aliases are values.  If it didn't already exist, it will add the primary table.
     */
    @NonNull Document getTableAliases()
    {
        Document tableAliases = reportBuilderJson.getDocument(TABLE_ALIASES);

        if (tableAliases == null || tableAliases.isEmpty())
        {
            // Seeds the alias map with the primary table as t0, so that getTableAlias can number
            // later tables from the map size.
            reportBuilderJson.put(TABLE_ALIASES, new Document(getPrimaryTable(), "t0"));
        }

        return reportBuilderJson.getDocument(TABLE_ALIASES);
    }

    /**
     * Gets the appropriate table alias for the passed table name. Will create a new alias if needed.
     * 
     * @param tableName - The name of the table to get the alias for.
     * @return The table alias.
     */
    @NonNull String getTableAlias(String tableName)
    {
        if (StringUtils.isEmpty(tableName))
        {
            // A null or empty table name always maps to t0, which is the alias getTableAliases
            // gives the primary table.
            return "t0";
        }
        
        Document tableAliases = getTableAliases();
        String tableAlias = tableAliases.getString(tableName);
        
        if (!StringUtils.isEmpty(tableAlias))
        {
            return tableAlias;
        }
        
        // Aliases are numbered by the map's size, which counts the primary table's t0 entry. With
        // t0 and t1 present the next table gets t2. This only stays unique while entries are added
        // and never removed.
        tableAlias = "t" + tableAliases.size(); // size works because t0 is added by the getTableAliases method and so will be counted
        tableAliases.put(tableName, tableAlias);
        
        return tableAlias;
    }

    /**
     * @return The names of the fields that are to be present in the final report.
     */
    @NonNull Collection<String> getFieldNames()
    {
        return getFields().stream().map(d -> d.getString("name")).collect(Collectors.toList());
    }
    
    /**
     * @return The names of the fields that are to be present in the final report, but prepended with the table name if required.
     */
    @NonNull Collection<String> getFieldNamesWithTables()
    {
        return getFields().stream().map(d -> ProcessorUtilities.getFieldNameWithTable(d.getString(TABLE), d.getString("name"))).collect(Collectors.toList());
    }

    /**
     * @return The fields that are to be present in the final report.
     */
    @NonNull Collection<Document> getFields()
    {
        return getDocumentList(FIELDS);
    }

    /**
     * @return The names of the content items that might be in the final report.
     */
    @NonNull Collection<String> getContentItemNames()
    {
        Collection<String> contentItemNames = getFieldNames();
        // getFieldNames returns a new mutable list, so the parameter names can be appended to it
        // without touching the JSON.
        contentItemNames.addAll(getParameterNames());
        return contentItemNames;
    }
    
    /**
     * @return The names of the parameters that are to be in the final report.
     */
    @NonNull Collection<String> getParameterNames()
    {
        return getDocumentList(PARAMETERS).stream().map(d -> d.getString("name")).collect(Collectors.toList());
    }
    
    /**
     * Flattened parameters are parameters from sub-reports (at any level) that are passed down.  This may include named and positional parameters.
     * 
     * @return the flattened parameters set.
     */
    Collection<String> getFlattenedParameterNames()
    {
        // Unchecked cast: "parametersSet" must hold a Set of names if it is present.
        Set<String> flattenedParameters = (Set<String>)reportBuilderJson.get("parametersSet");
        
        if (flattenedParameters == null)
        {
            // Without a stored set, the result is a fresh list of parameter names. Anything added
            // to this list directly is not kept.
            return getParameterNames();
        }
        
        return flattenedParameters;
    }

    /**
     * Adds the parameter-related information to the report builder JSON.
     * 
     * @param parameterName - The name of the parameter to add.
     * @param parameterClass - The class of the parameter.
     */
    void addParameter(@NonNull String parameterName, @Nullable String parameterClass)
    {
        // Names are compared across all parameters, so adding the same name again is ignored and
        // the first class given is kept.
        if (!getParameterNames().contains(parameterName))
        {
            Document json = getJson();
            // Makes sure the list exists before the add below, since getDocumentList(PARAMETERS)
            // returns an empty read-only list when the key is absent.
            json.computeIfAbsent(PARAMETERS, k -> new ArrayList<Document>());

            Document fieldDoc = new Document("name", parameterName);
            if (parameterClass != null)
            {
                fieldDoc.append(CLASS, parameterClass);
            }

            json.getDocumentList(PARAMETERS).add(fieldDoc);
        }
    }
    
    /**
     * Add names for flattened parameters (these are parameters from sub-reports (at any level) that are passed down).  This may include named and positional parameters.
     * 
     * @param flattenedParameters The set of flattened parameters to add.  Must not be null.
     */
    void addFlattenedParameters(@NonNull Set<String> flattenedParameters)
    {
        // When "parametersSet" is absent, a set is stored first, seeded with the parameter names,
        // so the new names are kept.
        reportBuilderJson.computeIfAbsent("parametersSet", k -> new HashSet<>(getParameterNames()));
        getFlattenedParameterNames().addAll(flattenedParameters);
    }

    /**
     * Adds an expression used to generate the parameter display value.
     * 
     * @param parameterName -  The name of the parameter.
     * @param parameterExpression - The expression used to generate the parameter display value.
     */
    void addParameterExpression(@NonNull String parameterName, @NonNull String parameterExpression)
    {
        reportBuilderJson.computeIfAbsent(PARAM_DISPLAY_VALUE_EXPS, k -> new Document());
        Document paramDisplayValueExpressionMap = reportBuilderJson.getDocument(PARAM_DISPLAY_VALUE_EXPS);
        paramDisplayValueExpressionMap.put(parameterName, parameterExpression);
    }

    /**
     * Adds a parameter class to the JSON
     * 
     * @param parameterName - The name of the parameter.
     * @param clazz - The class of the parameter.
     */
    void addParameterClass(@NonNull String parameterName, @NonNull String clazz)
    {
        reportBuilderJson.computeIfAbsent(PARAMETER_CLASSES, k -> new Document());
        reportBuilderJson.getDocument(PARAMETER_CLASSES).put(parameterName, clazz);
    }

    /**
     * Adds a parameter type to the JSON
     *
     * @param parameterName - The name of the parameter.
     * @param type - The type of the parameter.
     */
    void addParameterType(@NonNull String parameterName, @NonNull String type)
    {
        reportBuilderJson.computeIfAbsent(PARAMETER_TYPES, k -> new Document());
        reportBuilderJson.getDocument(PARAMETER_TYPES).put(parameterName, type);
    }

    /**
     * @return the report builder JSON parameter classes or null.
     */
    @Nullable Document getParameterClasses()
    {
        return reportBuilderJson.getDocument(PARAMETER_CLASSES);
    }

    /**
     * @return the report builder JSON parameter types or empty JsonObject.
     */
    Document getParameterTypes()
    {
        reportBuilderJson.computeIfAbsent(PARAMETER_TYPES, k -> new Document());
        return reportBuilderJson.getDocument(PARAMETER_TYPES);
    }

    /**
     * @return A collection of the variable names.
     */
    @NonNull Collection<String> getVariableNames()
    {
        return getMap(VARIABLES).keySet();
    }
    
    /**
     * @return the variable definitions
     */
    @NonNull Collection<Document> getVariables()
    {
        return getMap(VARIABLES).values();
    }

    /**
     * @return reportBuilderJson JsonObject.
     */
    @NonNull
    Document getJson()
    {
        return reportBuilderJson;
    }

    /**
     * Add the field-related information to the report builder JSON.
     * 
     * @param fieldName - The name of the field to add.
     * @param fieldClass - The class to use for a field.
     * @param tableName - The table, if applicable, to use for a field.  May be null.
     */
    void addField(@NonNull String fieldName, @Nullable String fieldClass, @Nullable String tableName)
    {
        if (!isFieldDefined(fieldName, tableName))
        {
            Document json = getJson();
            // Makes sure the fields list exists, because the field is added to the stored list
            // directly.
            json.computeIfAbsent(FIELDS, k -> new ArrayList<Document>());
            Document fieldDoc = new Document("name", fieldName);
            if (fieldClass != null)
            {
                fieldDoc.append(CLASS, fieldClass);
            }
            if (tableName != null)
            {
                fieldDoc.append(TABLE, tableName);
            }
            json.getDocumentList(FIELDS).add(fieldDoc);
        }
    }
    
    /**
     * Adds the specified field to view filter or sort fields.
     * 
     * @param fieldName - The name of the field to add
     * @param tableName - The name of the table from which the field originates.
     */
    void addViewField(@NonNull String fieldName, @NonNull String tableName)
    {
        // No duplicate check is made, so adding the same field and table twice gives two entries.
        getJson().computeIfAbsent("ViewFilterSortFields", v -> new ArrayList<Document>());
        getJson().getDocumentList("ViewFilterSortFields").add(new Document(FIELD, fieldName).append(TABLE, tableName));
    }
    
    /**
     * @return The View Filter Sort fields.
     */
    @NonNull List<Document> getViewFilterSortFields()
    {
        getJson().computeIfAbsent("ViewFilterSortFields", v -> new ArrayList<Document>());
        return getJson().getDocumentList("ViewFilterSortFields");
    }

    /**
     * Checks if the passed field is defined.  
     * 
     * @param fieldName - The name of the field to check.
     * @param tableName - The name of the table for the field.  May be null.
     * 
     * @return true if the field is already in the RBJ, or false if it isn't.
     */
    boolean isFieldDefined(@NonNull String fieldName, @Nullable String tableName)
    {
        boolean fieldDefined;
        if (StringUtils.isEmpty(tableName))
        {
            // With no table, the bare name is matched against every field's name, whatever the
            // field's table.
            fieldDefined = getFieldNames().contains(fieldName);
        }
        else
        {
            // Also matches a stored name that equals the bare field name, so a field that was
            // stored already table-qualified is counted as defined.
            fieldDefined = getFieldNamesWithTables().contains(ProcessorUtilities.getFieldNameWithTable(tableName, fieldName)) || getFieldNamesWithTables().contains(fieldName);
        }
        return fieldDefined;
    }

    /**
     * Adds subreport fields.
     * 
     * @param subreportFieldsToAdd - a map of field names to be added to subreports keyed by the table name. Must not be null.
     */
    void addSubreportFields(@NonNull Map<String, Set<String>> subreportFieldsToAdd)
    {
        // Each field is added with its table but no class, and fields already defined are skipped.
        subreportFieldsToAdd.forEach((k, v) -> v.forEach(f -> addField(f, null, k)));
    }

    /**
     * Updates the name of the passed field.
     * 
     * @param fieldName - the name of the field to update.
     * @param fieldAlias - the new name of the field.
     */
    void updateFieldName(@NonNull String fieldName, @NonNull String fieldAlias)
    {
        getFields().stream().filter(doc -> doc.getString("name", "").equals(fieldName)).findFirst().ifPresent(doc -> 
        {
            // Keeps the pre-alias name on the field document, and the alias maps to itself, which
            // ends the chain walked by getFieldAlias.
            doc.put("OriginalFieldName", fieldName);
            doc.put("name", fieldAlias);
        });
        // Only the first field with the matching name is renamed.
        getFieldAliases().put(fieldAlias, fieldAlias);
    }
    
    /**
     * Removes fields from the report builder JSON by their name.
     * 
     * @param fieldNames - The names of the fields to remove.
     */
    void removeFields(@NonNull Collection<String> fieldNames)
    {
        List<Document> fieldList = getFields().stream().filter(doc -> !fieldNames.contains(doc.getString("name"))).collect(Collectors.toList());
        // Replaces the stored list with a new filtered list, since the list returned by getFields
        // cannot be modified.
        reportBuilderJson.put(FIELDS, fieldList);
    }
    
    /**
     * Adds the classes to a list item based on a property in that list item and then a mapping of values for that property.
     * <p>
     * This method can be used, for example, to add a class to an item where the item name property has as its value the name of one of the fields in the table.
     * Thus a new mapping is used to look up the class of the table <-> field that was determined at the start of report generation.
     * 
     * @param listKey - Name of the list attribute
     * @param propertyKey - Name of property in each list item to check - the value of this will be used to lookup in the map for the class.
     * @param map - The map of values to lookup. Classes are retrieved from the value part of the lookup
     */
    void addClasses(@NonNull String listKey, @NonNull String propertyKey, @NonNull Document map)
    {
        if (reportBuilderJson.containsKey(listKey))
        {
            getDocumentList(listKey).forEach(item -> 
            {
                String key = item.getString(propertyKey);
                if (map.containsKey(key))
                {
                    // A class found in the map overwrites any existing class; otherwise String is
                    // only a fallback, and a class already set is kept.
                    item.put(CLASS, map.get(key));
                
                }
                else
                {
                    item.putIfAbsent(CLASS, String.class.getName());
                }
            });
        }
    }
    
    /**
     * Adds the classes to a list item based on a property in that list item and then a mapping of values for that property.
     * <p>
     * This method can be used, for example, to add a class to a variable where the variable expression property has as its value the name of one of the fields in the table.
     * Thus a new mapping is used to look up the class of the table <-> field that was determined at the start of report generation.
     * 
     * @param mapKey - Name of the map attribute
     * @param propertyKey - Name of property in each map item to check - the value of this will be used to lookup in the map for the class.
     * @param map - The map of values to lookup. Classes are retrieved from the value part of the lookup
     */
    void addClasses(@NonNull String mapKey, @NonNull String propertyKey, @NonNull Map<String, String> map)
    {
        getMap(mapKey).forEach((key, value) -> 
        {
            String property = value.getString(propertyKey);
            // A missing property counts as not found, so the item keeps its class or falls back to
            // String.
            if (property != null && map.containsKey(property))
            {
                value.put(CLASS, map.get(property));
            
            }
            else
            {
                value.putIfAbsent(CLASS, String.class.getName());
            }
        });
    }
    
    /**
     * Adds variables to the report builder JSON.
     * 
     * @param variables - The variables to add.
     */
    void addVariables(@NonNull Collection<Document> variables)
    {        
        // Same name-keyed merge as preProcessVariables. A variable whose name is already present
        // replaces the earlier definition and keeps that entry's position.
        getModifiableMap(VARIABLES).putAll(variables.stream().collect(Collectors.toMap((Document d) -> d.getString("name"), Function.identity(), (k, v)-> v, LinkedHashMap::new)));
    }
    
    /**
     * Removes variables from the report builder JSON by their name.
     * 
     * @param variableNames - The name of the variables to remove.
     */
    void removeVariables(Collection<String> variableNames)
    {
        getModifiableMap(VARIABLES).keySet().removeAll(variableNames);
    }

    /**
     * Add the field-related information to the report builder JSON.
     * 
     * @param fields - The fields to add.
     */
    void addFields(@NonNull Collection<Document> fields)
    {
        fields.forEach(field -> addField(field.getString("name"), field.getString(CLASS), field.getString(TABLE)));
    }

    /**
     * Adds a class to the report builder JSON.
     * 
     * @param fieldName - The name of the field to add the class entry to.
     * @param clazz - The class to use for the field.
     */
    void addFieldClass(@NonNull String fieldName, @NonNull String clazz)
    {
        getFieldClasses().put(fieldName, clazz);
    }
    
    /**
     * @return The report builder JSON field classes section (which is initialized if it doesn't exist).
     */
    @NonNull
    Document getFieldClasses()
    {
        reportBuilderJson.computeIfAbsent(FIELD_CLASSES, k -> new Document());
        return reportBuilderJson.getDocument(FIELD_CLASSES);
    }
    
    /**
     * Adds a type to the report builder JSON.
     * 
     * @param fieldName - The name of the field to add the type entry to.
     * @param type - The type to use for the field.
     */
    void addFieldType(@NonNull String fieldName, @NonNull String type)
    {
        getFieldTypes().put(fieldName, type);
    }
    
    /**
     * @return The report builder JSON field types section (which is initialized if it doesn't exist).
     */
    @NonNull
    Document getFieldTypes()
    {
        reportBuilderJson.computeIfAbsent(FIELD_TYPES, k -> new Document());
        return reportBuilderJson.getDocument(FIELD_TYPES);
    }
    
    /**
     * Adds the label content items to the report builder JSON.
     * 
     * @param labelsToAdd - The distinct set of label content items (Named or Positional) to add.
     */
    void addLabelContentItems(@NonNull Set<String> labelsToAdd)
    {
        getLabelContentItems().addAll(labelsToAdd);
    }
    
    /**
     * @return the report builder JSON label section (which is initialized if it doesn't exist).
     */
    Set<String> getLabelContentItems()
    {
        reportBuilderJson.computeIfAbsent(LABELS, k -> new HashSet<>());
        // Unchecked cast: LABELS must hold a Set; the set is created here when the key is absent.
        return (Set<String>)reportBuilderJson.get(LABELS);
    }
    
    
    /**
     * Adds a label to the report builder JSON.
     * 
     * @param fieldName - The name of the field to add the label entry to.
     * @param label - The label to use for the field.
     */
    void addShortFieldLabel(@NonNull String fieldName, @NonNull String label)
    {
        reportBuilderJson.computeIfAbsent(SHORT_FIELD_LABELS, k ->  new Document());
        reportBuilderJson.getDocument(SHORT_FIELD_LABELS).put(fieldName, label);
    }
    
    /**
     * Adds a long label (i.e. one that is NOT tied to the field name) to the report builder JSON.
     * 
     * @param fieldName - The name of the field to add the label entry to.
     * @param label - The label to use for the field.
     */
    void addLongFieldLabel(@NonNull String fieldName, @NonNull String label)
    {
        reportBuilderJson.computeIfAbsent(LONG_FIELD_LABELS, k ->  new Document());
        reportBuilderJson.getDocument(LONG_FIELD_LABELS).put(fieldName, label);
    }
    
    /**
     * @return the report builder JSON field labels section (which is initialized if it doesn't exist).
     */
    @NonNull
    Document getShortFieldLabels()
    {
        reportBuilderJson.computeIfAbsent(SHORT_FIELD_LABELS, k -> new Document());
        return reportBuilderJson.getDocument(SHORT_FIELD_LABELS);
    }
    
    /**
     * @return the report builder JSON long field labels section (which is initialized if it doesn't exist).
     */
    @NonNull Document getLongFieldLabels()
    {
        reportBuilderJson.computeIfAbsent(LONG_FIELD_LABELS, k -> new Document());
        return reportBuilderJson.getDocument(LONG_FIELD_LABELS);
    }
    
    /**
     * @param fieldName -  The name of the field for the lookup.
     * @param lookup - The fully qualified name of the java class that will be used to perform the lookup.
     */
    void addFieldLookup(@NonNull String fieldName, @NonNull String lookup)
    {
        reportBuilderJson.computeIfAbsent(FIELD_LOOKUPS, k ->  new Document());
        reportBuilderJson.getDocument(FIELD_LOOKUPS).put(fieldName, lookup);
    }
    
    /**
     * @param fieldName -  The name of the field for the lookup type.
     * @param lookupType - The type of the lookup 
     */
    void addFieldLookupType(@NonNull String fieldName, @NonNull String lookupType)
    {
        reportBuilderJson.computeIfAbsent(FIELD_LOOKUP_TYPES, k ->  new Document());
        reportBuilderJson.getDocument(FIELD_LOOKUP_TYPES).put(fieldName, lookupType);
    }
    
    /**
     * @return the field lookups defined in the report builder JSON or null.
     * 
     */
    @Nullable Document getFieldLookups()
    {
        return reportBuilderJson.getDocument(FIELD_LOOKUPS);
    }
    
    /**
     * Adds a field alias for a field name to the report builder JSON.
     * 
     * @param fieldName - The name of the field to add the alias for.
     * @param fieldAlias - The alias for the field.
     */
    void addFieldAlias(@NonNull String fieldName, @NonNull String fieldAlias)
    {
        getFieldAliases().put(fieldName, fieldAlias);
    }
    
    /**
     * @return the field aliases section of the Report Builder JSON.  Will create the section if it doesn't exist.
     */
    @NonNull Document getFieldAliases()
    {
        reportBuilderJson.computeIfAbsent(FIELD_ALIASES, k -> new Document());
        return reportBuilderJson.getDocument(FIELD_ALIASES);
    }
    
    /**
     * Gets the most recent alias of the passed field name.
     * 
     * @param fieldName
     * @return the most recent alias of the passed field name.
     */
    @NonNull String getFieldAlias(@NonNull String fieldName)
    {
        String alias;
        Document fieldAliases = getFieldAliases();
        String candidateAlias;
        alias = fieldName;
        
        // Follows each alias to the next. Example: with a mapped to b, b mapped to c and c mapped
        // to c, "a" resolves to "c", and a name with no entry comes back unchanged.
        while (fieldAliases.containsKey(alias))
        {
            candidateAlias = fieldAliases.getString(alias);
            
            if (StringUtils.equals(candidateAlias, alias))
            {
                break;
            }
            
            alias = candidateAlias;
        }
        
        return alias;
    }
    
    /**
     * Add the variable-related information to the report builder JSON.
     * 
     * @param variableName - The name of the variable to add.
     * @param clazz - The class of the variable
     */
    void addVariableClass(@NonNull String variableName, @NonNull String clazz)
    {
        reportBuilderJson.computeIfAbsent(VARIABLE_CLASSES, k -> new Document());
        reportBuilderJson.getDocument(VARIABLE_CLASSES).put(variableName, clazz);
    }
    
    /**
     * @return the filter override mode of the RBJ (which defaults to "None").
     */
    @NonNull FilterOverrideMode getFilterOverrideMode()
    {
        // Both a missing key and an unrecognized value fall back to NONE, because getEnum returns
        // null for unknown names.
        return Objects.requireNonNullElse(FilterOverrideMode.getEnum(reportBuilderJson.getString(FILTER_OVERRIDE_MODE, FilterOverrideMode.NONE.getValue())), FilterOverrideMode.NONE);
    }

    /**
     * @return The filter in the RBJ or null if not present.
     */
    @Nullable Document getFilter()
    {
        return reportBuilderJson.getDocument("nwQueryObject").getDocument("nwFilter");
    }

    /**
     * Sets the filter to use for the final report builder JSON.
     * 
     * @param filter - The filter to set.  If null, the existing filter will be removed.
     */
    void setFilter(@Nullable Document filter)
    {
        reportBuilderJson.getDocument("nwQueryObject").put("nwFilter", filter);
    }

    /**
     * Appends the passed filter to the existing filter in the report builder JSON.  Does not do anything if filterToAppend is null or empty.
     * 
     * @param filterToAppend The filter to append.  If null, nothing is appended.
     */
    void appendFilter(@Nullable Document filterToAppend)
    {
        if (filterToAppend != null && !filterToAppend.isEmpty())
        {
            Document filter = reportBuilderJson.getDocument("nwQueryObject").getDocument("nwFilter");
            if (filter == null)
            {
                // With no existing filter, the appended filter is stored directly as the filter,
                // without an $and wrapper.
                filter = filterToAppend;
            }
            else
            {
                List<Document> and = filter.getDocumentList(FILTER_AND);
                if (and == null)
                {
                    // Removes any $and value that is not a document list before the filter is
                    // wrapped, so the wrapped original keeps no such key.
                    filter.remove(FILTER_AND);
                    and = new LinkedList<>();

                    if (!filter.keySet().isEmpty())
                    {
                        and.add(filter);
                    }

                    // A filter without a top-level $and list is wrapped in a new one, with the old
                    // filter as its first clause. For example, a filter on a alone becomes an $and
                    // of the a filter and the appended filter. An empty old filter is dropped, so
                    // the new list holds only the appended filter.
                    filter = new Document(FILTER_AND, and);
                }

                // When the filter already has an $and list, the new clause is added to that same
                // list in place.
                and.add(filterToAppend);
            }

            reportBuilderJson.getDocument("nwQueryObject").put("nwFilter", filter);
        }
    }
    
    /**
     * @return the sort in the RBJ or null.
     */
    @Nullable List<Document> getSort()
    {
        return reportBuilderJson.getDocument("nwQueryObject").getDocumentList("nwSort");
    }
    
    /**
     * Sets the sort in the RBJ.
     * 
     * @param sort - The sort to set in the report builder JSON.  If null, will remove any existing sort.
     */
    void setSort(@Nullable List<Document> sort)
    {
        reportBuilderJson.getDocument("nwQueryObject").put("nwSort", sort);
    }

    /**
     * Appends the passed sort to the existing sort in the report builder JSON.  Does not do anything if sortsToAppend is null or empty.
     * 
     * @param sortsToAppend the sorts to append.  If null, nothing is appended.
     */
    void appendSort(@Nullable List<Document> sortsToAppend)
    {
        if (sortsToAppend != null && !sortsToAppend.isEmpty())
        {
            List<Document> sorts = reportBuilderJson.getDocument("nwQueryObject").getDocumentList("nwSort");

            if (sorts == null)
            {
                // With no existing sort, the caller's list is stored directly as the sort, so
                // later appends add to the caller's list.
                sorts = sortsToAppend;
            }
            else
            {
              // Appends in place to the list already stored, so the new sorts come after the base
              // report's sorts.
              sorts.addAll(sortsToAppend);  
            }

            reportBuilderJson.getDocument("nwQueryObject").put("nwSort", sorts);
        }
    }

    /**
     * @return the sort override mode of the RBJ (which defaults to "None").
     */
    SortOverrideMode getSortOverrideMode()
    {
        // Missing or unrecognized values fall back to NONE, as with the filter mode.
        return Objects.requireNonNullElse(SortOverrideMode.getEnum(reportBuilderJson.getString(SORT_OVERRIDE_MODE, SortOverrideMode.NONE.getValue())), SortOverrideMode.NONE);
    }
    
    void setDefaultDatePattern(String pattern)
    {
        reportBuilderJson.put(DEFAULT_DATE_FORMAT_JSON_KEY, pattern);
    }
    
    String getDefaultDateFormat()
    {
        // Used when no default date pattern has been set.
        return reportBuilderJson.getString(DEFAULT_DATE_FORMAT_JSON_KEY, "MM/dd/yyyy");
    }
    
    void setDefaultDateTimePattern(String pattern)
    {
        reportBuilderJson.put(DEFAULT_DATETIME_FORMAT_JSON_KEY, pattern);
    }
    
    String getDefaultDateTimeFormat()
    {
        return reportBuilderJson.getString(DEFAULT_DATETIME_FORMAT_JSON_KEY, "MM/dd/yyyy, h:mm:ss a");
    }
    
    void setDefaultTimePattern(String pattern)
    {
        reportBuilderJson.put(DEFAULT_TIME_FORMAT_JSON_KEY, pattern);
    }
    
    String getDefaultTimeFormat()
    {
        return reportBuilderJson.getString(DEFAULT_TIME_FORMAT_JSON_KEY, "h:mm:ss a");
    }

    /**
     * Returns a list of all Documents associated with the given key as an unmodifiable list.
     * 
     * @param key - The key to get the list for.
     * 
     * @return A List of Document objects for the requested key.
     */
    private @NonNull Collection<Document> getDocumentList(@NonNull String key)
    {
        // The result is read-only or empty. To add to a list, callers must go through
        // getJson().getDocumentList.
        List<Document> list = reportBuilderJson.getDocumentList(key);
        if (list == null)
        {
            list = Collections.emptyList();
        }
        else
        {
            // Wraps the stored list so that callers cannot change it through this view.
            list = Collections.unmodifiableList(list);
        }

        return list;
    }

    /**
     * Gets the modifiable map of documents keyed by the provided key. If there is no value at the key, a new map is created and added at that key.
     * 
     * @param key - The key for the map to get.
     * 
     * @return A modifiable map of the requested Documents.
     */
    @SuppressWarnings("unchecked")
    private @NonNull Map<String, Document> getModifiableMap(@NonNull String key)
    {
        // VARIABLES must hold a map by this point, via preProcessVariables or this default. If it
        // still held the raw list, the cast would fail once the map was used.
        reportBuilderJson.computeIfAbsent(key, k -> new LinkedHashMap<String, Document>());
        return (Map<String, Document>)reportBuilderJson.get(key);
    }
    
    /**
     * Gets the map of documents keyed by the provided key. If there is no value at the key, a new map is created and added at that key.
     * 
     * @param key - The key for the map to get.
     * 
     * @return An unmodifiable map of the requested Documents.
     */
    private @NonNull Map<String, Document> getMap(@NonNull String key)
    {        
        // A read-only view of the stored map. Changes made through getModifiableMap still show up
        // in it.
        return Collections.unmodifiableMap(getModifiableMap(key));
    }    
    
    /**
     * Generates the report builder output for the class.
     * 
     * @return the generated object.
     */
    public abstract T generate();

    /**
     * Adds the flattened subreport inputs to the Report Builder JSON.
     * 
     * @param subreportInputs - The flattened subreport inputs.  Must not be null.
     */
    void addFlattenedSubreportInputs(@NonNull Document subreportInputs)
    {
        // Replaces any inputs stored earlier instead of merging with them.
        getJson().put(FLATTENED_SUBREPORT_INPUTS, subreportInputs);
    }

    /**
     * @return The flattened subreport inputs or null if not present.
     */
    Document getFlattenedSubreportInputs()
    {
        return getJson().getDocument(FLATTENED_SUBREPORT_INPUTS);
    }
    
    /**
     * Adds the new crosstab objects for the report
     * 
     * @param crosstabInfo The CrosstabInfo object may contain 'dataItemCrosstab' and/or 'tableCrosstab' objects.
     * @param crosstabMeasures The crosstabMeasures object will contain a list of 'measures' for each 'crosstabId' key.
     * @param crosstabFormulas The crosstabFormulas object will contain a list of 'formulas' for each 'id' key.
     */
    void addCrosstabDetails(@NonNull Document crosstabInfo, @NonNull Document crosstabMeasures, @NonNull Document crosstabFormulas)
    {
        reportBuilderJson.put("crosstabInfo", crosstabInfo);
        reportBuilderJson.put("crosstabMeasures", crosstabMeasures);
        reportBuilderJson.put("crosstabFormulas", crosstabFormulas);
    }

    Document getCrosstabMeasures()
    {
        return reportBuilderJson.getDocument("crosstabMeasures");
    }
    
    /**
     * Adds the following temporary field to the report builder JSON:
     * <ul>
     *     <li>_rbCurrencyDataItemInfo - A map of data item names associated to currency profiles.
     * </ul>
     * 
     * @param dataItemName - The data item name to add the information for. Must not be null.
     * @param currencyProfile - The currency profile for the associated data item
     */
    void addCurrencyProfile(@NonNull String dataItemName, @Nullable String currencyProfile)
    {
        // A null or empty profile is skipped, so no entry is made for the data item.
        if (StringUtils.isNotEmpty(currencyProfile))
        {
            ((Document)reportBuilderJson.computeIfAbsent("_rbCurrencyDataItemInfo", f -> new Document())).put(dataItemName, currencyProfile);
        }
    }
    
    /**
     * Retrieves the bucket definition and associated field information and returns a comma-delimited list of comparator field references. If the bucket definition is missing, null is returned.
     * 
     * @return A comma-delimited list of comparator field references.
     */
    String getBucketComparatorFieldReferences()
    {
        BucketDefinition bucketDefinition = getJson().get("_rbBucketDefinition", BucketDefinition.class);
        
        if (bucketDefinition == null)
        {
            // A missing bucket definition gives null rather than an empty string.
            return null;
        }
        
        List<String> bucketFieldReferences = bucketDefinition.getComparatorFieldReferences();
        // Each reference becomes a primary-table field expression. For example, alias "amt" gives
        // $F{t0_amt}. A reference with no alias gives "null" in the name.
        List<String> bucketFieldAliases = bucketFieldReferences.stream().map(f -> "$F{" + getTableAlias(null) + FIELD_NAME_DELIMITER + getFieldAliases().getString(f) + "}").collect(Collectors.toList());
        return String.join(", ", bucketFieldAliases);
    }

}
