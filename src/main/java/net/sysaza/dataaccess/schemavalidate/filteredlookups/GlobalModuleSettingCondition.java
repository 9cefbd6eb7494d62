/*
 * Filters on a module setting. pass loads the settings document for settingTable, reads the
 * configured setting field, and checks the lookup record against that value, treating an unset
 * setting as a pass. The setting field's dd entries are resolved on every call before its name is
 * read.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import net.sysaza.dataaccess.ModuleSettingsHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GlobalModuleSettingCondition implements Condition {
    private final ValueAndValueRelated destinationValue;
    private final ValueAndValueRelated settingValue;
    private final String settingTable;

    public GlobalModuleSettingCondition(@NonNull ValueAndValueRelated destinationValue, @NonNull ValueAndValueRelated settingValue, @NonNull String settingTable) {
        this.destinationValue = destinationValue;
        this.settingValue = settingValue;
        this.settingTable = settingTable;
    }

    @Override
    public ConditionResult pass(@NonNull NwContext nwCtx, @NonNull String table, @NonNull String bdmReference, @NonNull Document dependentRecord, @NonNull Document tluRecord) throws NwException {
        // TODO: ideally this should only be done once, not for every table it is set on
        //  set the bdmField
        settingValue.setDdFields(nwCtx, settingTable);
        ModuleSettingsHandler handler = new ModuleSettingsHandler(Boolean.TRUE);
        Document moduleSetting = handler.fetchSettings(nwCtx, settingTable, true, "");
        Object moduleSettingValue = moduleSetting.get(settingValue.determineFieldNameToUseInFilterComparison());
        // The workflow instance field is handled by WorkflowCondition with the setting value,
        // instead of by a typed comparison.
        if (StringUtils.equals(destinationValue.determineFieldNameToUseInFilterComparison(), "znwWorkflowInstance")) {
            return new WorkflowCondition(moduleSettingValue, destinationValue).pass(nwCtx, table, bdmReference, dependentRecord, tluRecord);
        }
        // A null-like setting puts no restriction on the lookup, and is reported as "null" for
        // both expected and actual.
        if (TypedConstantCondition.isNullValue(moduleSettingValue)) {
            return new ConditionResult(true, "null", "null");
        }
        // Otherwise the setting value is compared with the destination field of the record chosen
        // by the caller.
        TypedConstantCondition condition = TypedConstantCondition.buildTypedConstantCondition(destinationValue, moduleSettingValue);
        return condition.pass(tluRecord);
    }

    /**
     * Always runs, whatever the dependent record holds.
     */
    @Override
    public boolean shouldProcess(Document dependentRecord) {
        //dependentRecord - record with dependentField
        return true;
    }

    @Override
    public ValueAndValueRelated getDestinationField() {
        return destinationValue;
    }

    /**
     * This condition carries no filter prefix.
     */
    @Override
    public String filterPrefix() {
        return null;
    }

    @Override
    public String toString() {
        return "GLOBAL MODULE SETTING: table - " + settingTable + ", field in setting - " + settingValue + " = " + destinationValue;
    }
}
