/*
 * Turns data mapper objects that describe a filtered table lookup into grouped conditions, then
 * checks those conditions against a pair of records. build sends each well-formed mapping to a
 * case method chosen by its source type. That method checks the source value and passes a
 * Condition to a helper, which files it under its destination field in a shared map. Malformed or
 * unsupported mappings are only logged. Once every mapping is read, each map entry becomes one
 * FilteredTableLookupCondition; pass runs all groups against the dependent and lookup records and
 * returns every failed condition, and toString joins the groups with AND.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.applications.api.metadata.applications.ModuleSettingObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A filter used to match a record from a dependent table on records in another table (table that has a TLU)
 * For example a User filter may look like (Field in [Manager Team, Manager, Engineer] AND accountNonLocked eq true)
 */
public class TableLookupFilter {

    // The list of conditions that this filter is composed of; they are joined with AND
    private final List<FilteredTableLookupCondition> filteredTableLookupConditionList;

    /**
     * Keeps the given list reference without copying it, so later changes to that list change what
     * pass and toString see. The list must be non-null, because both methods iterate it.
     */
    public TableLookupFilter(List<FilteredTableLookupCondition> constantConditionList) {
        this.filteredTableLookupConditionList = constantConditionList;
    }

    /**
     * @param nwCtx - NwContext passed on to the conditions
     * @param table - the table where the filter is being applied
     * @param bdmReference - reference used to identify the lookup
     * @param dependentRecord - the record for which lookups are being evaluated
     * @param tluRecord - table lookup record to be evaluated against the dependent record
     * @return the conditions that failed
     * @throws NwException
     */
    public List<Condition> pass(@NonNull NwContext nwCtx, @NonNull String table, @NonNull String bdmReference, @NonNull Document dependentRecord,
                                @NonNull Document tluRecord) throws NwException {
        // Gathers failures from every group rather than stopping at the first one. An empty result
        // means no group reported a failure, which is also the result when the filter holds no
        // groups.
        List<Condition> failedConditions = new ArrayList<>();
        for (FilteredTableLookupCondition filteredTableLookupCondition : filteredTableLookupConditionList) {
            // Groups run in list order. An NwException from any group escapes at once, and the
            // failures collected so far are discarded.
            failedConditions.addAll(filteredTableLookupCondition.pass(nwCtx, table, bdmReference, dependentRecord, tluRecord));
        }
        return failedConditions;
    }

    /**
     * Extract pertinent information from the data mapper objects, and build filtered table lookup conditions
     */
    public static TableLookupFilter build(Iterable<DataMapperObject> filter, String tableName) {
        // The map is keyed by destination, so every mapping that targets the same destination ends
        // up in one list and later in one group. Keys match through ValueAndValueRelated's equals
        // and hashCode. Example: two constant mappings to "role" and one to "accountNonLocked"
        // give two keys, one list of two conditions and one list of one, and so two groups.
        Map<ValueAndValueRelated, List<Condition>> conditionMap = new HashMap<>();
        for (DataMapperObject dmo : filter) {
            // A mapping is skipped when it is null, its source value is null, its source type is
            // empty, or its destination is not a non-empty String. The non-null source value is
            // required even for "setting" mappings, whose case method reads the module setting
            // object instead. The empty-type check also keeps a null type away from the string
            // switch, which would throw on null.
            if (dmo == null || dmo.getSourceValue() == null || StringUtils.isEmpty(dmo.getSourceType())
                    || dmo.getDestinationValue() == null || !(dmo.getDestinationValue() instanceof String)
                    || StringUtils.isEmpty((String) dmo.getDestinationValue())) {
                // Incomplete mappings are only logged so that loading does not fail
                NwServerLogger.trace(() -> "Data mapper object shape is incorrect: " + dmo + ". " +
                        "The filtered table lookup was likely set up incorrectly");
            } else {
                // The destination is built once and shared by every case, so it is also the
                // grouping key for whatever condition that case adds.
                ValueAndValueRelated destinationValue = new ValueAndValueRelated((String) dmo.getDestinationValue(),
                        dmo.getDestinationValueRelated());
                // String cases match exactly and are case-sensitive. Any other type, such as
                // "Field", falls to the default branch: it is logged at warning level and adds
                // nothing.
                switch (dmo.getSourceType()){
                    case "workflow":
                        workflowCase(dmo, destinationValue, conditionMap, tableName);
                        break;
                    case "constant":
                        constantCase(dmo, destinationValue, conditionMap, tableName);
                        break;
                    case "field":
                        fieldCase(dmo, destinationValue, conditionMap);
                        break;
                    case "reserved":
                        systemFieldCase(dmo, destinationValue, conditionMap);
                        break;
                    case "setting":
                        moduleSettingCase(dmo, destinationValue, conditionMap);
                        break;
                    default:
                        NwServerLogger.warning(() -> "Unsupported filtered table lookup sourceType: " + dmo.getSourceType());
                        break;
                }
            }
        }
        // Groups are built only after every mapping is read, so each group holds all conditions
        // for its destination. If every mapping was skipped, the filter has no groups and pass
        // always returns an empty list.
        List<FilteredTableLookupCondition> tempConstantConditionList = buildConditionList(conditionMap);
        return new TableLookupFilter(tempConstantConditionList);
    }

    /**
     * Switch case for a workflow constant value
     */
    private static void workflowCase(@NonNull DataMapperObject dmo, @NonNull ValueAndValueRelated destinationValue,
                                     @NonNull Map<ValueAndValueRelated, List<Condition>> conditionMap, @NonNull String tableName) {
        // A workflow mapping is accepted only when the comparison field name derived from the
        // destination is exactly "znwWorkflowInstance". Any other destination is logged at trace
        // level and dropped.
        if (!StringUtils.equals("znwWorkflowInstance",
                destinationValue.determineFieldNameToUseInFilterComparison())) {
            NwServerLogger.trace(() -> "User set up workflow data mapping incorrectly. Expected destination value to be znwWorkflow " +
                    "instance, but was: " + destinationValue.determineFieldNameToUseInFilterComparison());
        } else if (!validateWorkflowType(dmo.getSourceValue())) {
            NwServerLogger.warning(() -> "Workflow filtered table lookup has incorrect shape. Table: " + tableName);
        } else {
            // The unchecked cast holds because validateWorkflowType has just confirmed the value
            // is a List whose elements are all Documents.
            buildWorkflowCondition((List<Document>) dmo.getSourceValue(), destinationValue, conditionMap);
        }
    }

    /**
     * Switch case for a constant/static value
     */
    private static void constantCase(@NonNull DataMapperObject dmo, @NonNull ValueAndValueRelated destinationValue,
                                     @NonNull Map<ValueAndValueRelated, List<Condition>> conditionMap, @NonNull String tableName) {
        Object sourceValue = dmo.getSourceValue();
        // Only String, List, Number and Boolean source values are accepted, so a Document source
        // value, for example, is logged and dropped. The elements of a List are not checked here.
        if (!(sourceValue instanceof String || sourceValue instanceof List || sourceValue instanceof Number || sourceValue instanceof Boolean)) {
            NwServerLogger.warning(() -> "Constant filtered table lookup has incorrect source value type. Table: " + tableName);
        } else {
            // The mapping's destination filter prefix is passed on as it is and may be null.
            buildConstantCondition(sourceValue, destinationValue, dmo.getDestinationFilterPrefix(), conditionMap);
        }
    }

    /** Switch case for dependent field value
     */
    private static void fieldCase(@NonNull DataMapperObject dmo, @NonNull ValueAndValueRelated destinationValue,
                                  @NonNull Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        // The source value names a field of the dependent record, so it must be a String. Its
        // related value may be absent, but if present it must also be a String, or the mapping is
        // dropped.
        if (dmo.getSourceValue() instanceof String) {
            if (dmo.getSourceValueRelated() != null && !(dmo.getSourceValueRelated() instanceof String)) {
                NwServerLogger.warning(() -> "For field filtered table lookups, source value related must be a string.");
                return;
            }
            ValueAndValueRelated sourceField = new ValueAndValueRelated((String) dmo.getSourceValue(),
                    (String) dmo.getSourceValueRelated());

            // Both the source field name and the derived destination field name must be non-empty.
            // If either is empty, the mapping is dropped without any log entry, for example when
            // the source value is "".
            if (StringUtils.isNoneEmpty((String) dmo.getSourceValue(), destinationValue.determineFieldNameToUseInFilterComparison())) {
                buildDependentFieldCondition(sourceField, destinationValue,
                        dmo.getDestinationFilterPrefix(), conditionMap);
            }
        } else {
            NwServerLogger.warning(() -> "For field filtered table lookups, source value must be a string.");
        }
    }

    /** Switch case for reserved system values (true, false and the user directory id)
     */
    private static void systemFieldCase(@NonNull DataMapperObject dmo, @NonNull ValueAndValueRelated destinationValue,
                                        @NonNull Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        if (dmo.getSourceValue() instanceof String) {
            // The reserved false and true values become ordinary constant conditions holding the
            // strings "false" and "true", not Booleans. They ignore the mapping's filter prefix
            // and always pass null.
            if (StringUtils.equals((String) dmo.getSourceValue(), "nwsvfalse")) {
                buildConstantCondition("false", destinationValue, null, conditionMap);
            } else if (StringUtils.equals((String) dmo.getSourceValue(), "nwsvtrue")) {
                buildConstantCondition("true", destinationValue, null, conditionMap);
            } else if (StringUtils.equals((String) dmo.getSourceValue(), "nwsvuserdirectoryid")) {
                if (dmo.getSourceValueRelated() != null && !(dmo.getSourceValueRelated() instanceof String)) {
                    NwServerLogger.warning(() -> "For field filtered table lookups, source value related must be a string.");
                    return;
                }
                ValueAndValueRelated sourceField = new ValueAndValueRelated((String) dmo.getSourceValue(),
                        (String) dmo.getSourceValueRelated());
                buildSystemCondition(sourceField, destinationValue, dmo.getDestinationFilterPrefix(), conditionMap);
            }
        } else {
            NwServerLogger.warning(() -> "For system filtered table lookups, source value must be a string.");
        }
    }

    /**
     * Switch case for the module setting type
     */
    private static void moduleSettingCase(@NonNull DataMapperObject dmo, @NonNull ValueAndValueRelated destinationValue,
                                  @NonNull Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        // Setting mappings take all their inputs from the module setting object: its field and
        // related field form the setting field, and its table is passed along.
        ModuleSettingObject moduleSetting = dmo.getModuleSettingObject();
        if(moduleSetting != null){
            ValueAndValueRelated settingField = new ValueAndValueRelated(moduleSetting.getField(),
                    moduleSetting.getFieldRelated());
            // Type matching is exact and case-sensitive. "Global" needs only the setting field and
            // table, while "OrgUnit" also builds a source field from the setting's type value and
            // type value related.
            if(StringUtils.equals(moduleSetting.getType(), "Global")){
                buildGlobalModuleSettingCondition(destinationValue, settingField, moduleSetting.getTable(), conditionMap);
            } else if (StringUtils.equals(moduleSetting.getType(), "OrgUnit")){
                ValueAndValueRelated sourceField = new ValueAndValueRelated(moduleSetting.getTypeValue(),
                        moduleSetting.getTypeValueRelated());
                buildOrgUnitModuleSettingCondition(destinationValue, settingField, moduleSetting.getTable(),
                        sourceField, conditionMap);
            } else {
                NwServerLogger.warning(() -> "Module setting object is not type Global or OrgUnit");
            }
        } else {
            NwServerLogger.warning(() -> "Module setting data mapper type is missing module setting object");
        }
    }

    /**
     * Returns true only for a List whose every element is a Document. An empty list passes, while
     * null or any non-List value fails.
     */
    private static boolean validateWorkflowType(Object sourceValue) {
        if (!(sourceValue instanceof List)) {
            return false;
        }
        for (Object val : (List) sourceValue) {
            if (!(val instanceof Document)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The six build helpers below share one pattern: append the new condition to the list already
     * filed under the destination, or start a new list for it. Within one list, conditions keep
     * the order in which their mappings were read.
     */
    private static void buildDependentFieldCondition(ValueAndValueRelated sourceField,
                                                           ValueAndValueRelated destinationField, @Nullable String filterPrefix,
                                                           Map<ValueAndValueRelated, List<Condition>> conditionMap){
        if (conditionMap.containsKey(destinationField)) {
            Condition condition = Condition.buildDependentFieldCondition(sourceField, destinationField, filterPrefix);
            conditionMap.get(destinationField).add(condition);
        } else {
            List<Condition> conditionList = new ArrayList<>();
            Condition condition = Condition.buildDependentFieldCondition(sourceField, destinationField, filterPrefix);
            conditionList.add(condition);
            conditionMap.put(destinationField, conditionList);
        }
    }

    private static void buildConstantCondition(Object sourceValue, ValueAndValueRelated destinationValue,
                                               @Nullable String filterPrefix, Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        if (conditionMap.containsKey(destinationValue)) {
            // Condition.buildConstantCondition takes the destination first and the value second.
            // This is the reverse of the dependent field builder, so keep the argument order when
            // editing.
            Condition condition = Condition.buildConstantCondition(destinationValue, sourceValue, filterPrefix);
            conditionMap.get(destinationValue).add(condition);
        } else {
            List<Condition> conditionList = new ArrayList<>();
            Condition condition = Condition.buildConstantCondition(destinationValue, sourceValue, filterPrefix);
            conditionList.add(condition);
            conditionMap.put(destinationValue, conditionList);
        }
    }

    private static void buildWorkflowCondition(List<Document> sourceValue, ValueAndValueRelated destinationValue,
                                               Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        if (conditionMap.containsKey(destinationValue)) {
            Condition condition = Condition.buildWorkflowCondition(sourceValue, destinationValue);
            conditionMap.get(destinationValue).add(condition);
        } else {
            List<Condition> conditionList = new ArrayList<>();
            Condition condition = Condition.buildWorkflowCondition(sourceValue, destinationValue);
            conditionList.add(condition);
            conditionMap.put(destinationValue, conditionList);
        }
    }

    private static void buildSystemCondition(ValueAndValueRelated sourceValue, ValueAndValueRelated destinationValue,
                                             @Nullable String filterPrefix, Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        if (conditionMap.containsKey(destinationValue)) {
            // The source here is the reserved user directory id name together with its optional
            // related value, not a field read from the dependent record.
            Condition condition = Condition.buildSystemCondition(sourceValue, destinationValue, filterPrefix);
            conditionMap.get(destinationValue).add(condition);
        } else {
            List<Condition> conditionList = new ArrayList<>();
            Condition condition = Condition.buildSystemCondition(sourceValue, destinationValue, filterPrefix);
            conditionList.add(condition);
            conditionMap.put(destinationValue, conditionList);
        }
    }

    private static void buildOrgUnitModuleSettingCondition(@NonNull ValueAndValueRelated destinationValue,
                                                           @NonNull ValueAndValueRelated settingValue, @NonNull String settingTable,
                                                           @NonNull ValueAndValueRelated sourceField,
                                                           Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        if (conditionMap.containsKey(destinationValue)) {
            // Besides the setting field and table, the org unit variant passes the source field
            // that identifies which org unit's setting to use.
            Condition condition = Condition.buildOrgUnitModuleSettingCondition(destinationValue, settingValue,
                    settingTable, sourceField);
            conditionMap.get(destinationValue).add(condition);
        } else {
            List<Condition> conditionList = new ArrayList<>();
            Condition condition = Condition.buildOrgUnitModuleSettingCondition(destinationValue, settingValue,
                    settingTable, sourceField);
            conditionList.add(condition);
            conditionMap.put(destinationValue, conditionList);
        }
    }

    private static void buildGlobalModuleSettingCondition(@NonNull ValueAndValueRelated destinationValue,
                                                          @NonNull ValueAndValueRelated settingValue, @NonNull String settingTable,
                                                           Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        if (conditionMap.containsKey(destinationValue)) {
            Condition condition = Condition.buildGlobalModuleSettingCondition(destinationValue, settingValue,
                    settingTable);
            conditionMap.get(destinationValue).add(condition);
        } else {
            List<Condition> conditionList = new ArrayList<>();
            Condition condition = Condition.buildGlobalModuleSettingCondition(destinationValue, settingValue,
                    settingTable);
            conditionList.add(condition);
            conditionMap.put(destinationValue, conditionList);
        }
    }

    private static List<FilteredTableLookupCondition> buildConditionList(Map<ValueAndValueRelated, List<Condition>> conditionMap) {
        List<FilteredTableLookupCondition> result = new ArrayList<>();
        // One group is made per destination and the keys are dropped. HashMap iteration order
        // decides the group order, so the order of groups in the list, and in toString, does not
        // follow the order of the mappings.
        for (Map.Entry<ValueAndValueRelated, List<Condition>> condition : conditionMap.entrySet()) {
            result.add(new FilteredTableLookupCondition(condition.getValue()));
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // count only marks whether the first group has been written, so " AND " goes between
        // groups. Example: groups A, B, C give "A AND B AND C"; no groups give "".
        int count = 0;
        for (FilteredTableLookupCondition filteredTLCond : filteredTableLookupConditionList) {
            if (count == 0) {
                result.append(filteredTLCond.toString());
                count++;
            } else {
                result.append(" AND ");
                result.append(filteredTLCond.toString());
            }
        }
        return result.toString();
    }

    public List<FilteredTableLookupCondition> getFilteredTableLookupConditionList() {
        // Returns the internal list itself, so a caller that changes it changes what pass
        // evaluates.
        return filteredTableLookupConditionList;
    }
}
