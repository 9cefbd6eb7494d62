/*
 * Filters a lookup by a module setting chosen through an org unit taken from the dependent record.
 * pass resolves the org unit from sourceField, fetches that org unit's settings from settingTable
 * and reads the setting named by settingValue. It then compares that setting with the destination
 * field of the lookup record, handing znwWorkflowInstance destinations to WorkflowCondition. The
 * ValueAndValueRelated fields are shared by every call and have their data dictionary fields set
 * on each call.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import net.sysaza.dataaccess.ModuleSettingsHandler;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class OrgUnitModuleSettingCondition implements Condition {

  private final ValueAndValueRelated destinationValue;
  private final ValueAndValueRelated settingValue;
  private final String settingTable;
  private final ValueAndValueRelated sourceField;

  public OrgUnitModuleSettingCondition(
      @NonNull ValueAndValueRelated destinationValue,
      @NonNull ValueAndValueRelated settingValue,
      @NonNull String settingTable,
      @NonNull ValueAndValueRelated sourceField) {
    this.destinationValue = destinationValue;
    this.settingValue = settingValue;
    this.settingTable = settingTable;
    this.sourceField = sourceField;
  }

  @Override
  public ConditionResult pass(
      @NonNull final NwContext nwCtx,
      @NonNull final String table,
      @NonNull final String bdmReference,
      @NonNull final Document dependentRecord,
      @NonNull final Document tluRecord) throws NwException {
    // Both field descriptions get data dictionary fields for their own tables before the org unit
    // and setting field names are resolved below.
    settingValue.setDdFields(nwCtx, settingTable);
    sourceField.setDdFields(nwCtx, table);

    Object orgUnit = determineOrgUnitByField(nwCtx, sourceField, dependentRecord, table);
    final ModuleSettingsHandler handler = new ModuleSettingsHandler(true);
    final Document moduleSetting = handler.fetchSettings(nwCtx, settingTable, false, orgUnit);
    final Object moduleSettingValue = moduleSetting.get(settingValue.determineFieldNameToUseInFilterComparison());

    // The workflow check comes before the null check, so a workflow destination is handed the
    // setting value even when it is null-like.
    if (StringUtils.equals(destinationValue.determineFieldNameToUseInFilterComparison(), "znwWorkflowInstance")) {
      return new WorkflowCondition(moduleSettingValue, destinationValue).pass(nwCtx, table, bdmReference,
              dependentRecord, tluRecord);
    }

    // A null-like setting value puts no restriction on the lookup and passes with "null" on both
    // sides.
    if (TypedConstantCondition.isNullValue(moduleSettingValue)) {
      return new ConditionResult(true, "null", "null");
    }

    TypedConstantCondition condition =
        TypedConstantCondition.buildTypedConstantCondition(destinationValue, moduleSettingValue);
    // The typed condition is evaluated against tluRecord, the lookup record, not against the
    // dependent record.
    return condition.pass(tluRecord);
  }

  private static Object determineOrgUnitByField(
      @NonNull final NwContext nwCtx,
      @NonNull final ValueAndValueRelated orgUnitField,
      @NonNull final Document dependentRecord,
      @NonNull final String table) throws NwException {
    // Without a related field, the org unit is read from the dependent record itself. With one,
    // the related record is fetched and, for a table lookup, its nested lookups are followed
    // before the value is read.
    Document actualDependentRecord = orgUnitField.getValueRelated() == null ? dependentRecord :
      Condition.fetchRelatedFieldValue(nwCtx, table, orgUnitField, dependentRecord);
    if (orgUnitField.getValueRelated() != null
            && orgUnitField.getDdFieldRelated().getDataItemType() == DataItemType.TableLookup) {
      actualDependentRecord = FilteredTableLookupCondition.handleNestedTableLookups(nwCtx, orgUnitField, actualDependentRecord);
    }
    FilteredTableLookupCondition.setPrimaryFieldAndFieldType(nwCtx, orgUnitField);
    return Condition.getValue(orgUnitField.determineFieldNameToUseInFilterComparison(), orgUnitField.getPrimaryLookupField(), actualDependentRecord);
  }

  @Override
  public boolean shouldProcess(Document dependentRecord) {
    // Only the raw source field of the dependent record is checked, without following any related
    // field, so records lacking it are skipped.
    Object value = dependentRecord.get(sourceField.getValue());
    return !TypedConstantCondition.isNullValue(value);
  }

  @Override
  public ValueAndValueRelated getDestinationField() {
    return destinationValue;
  }

  @Override
  public String filterPrefix() {
    return null;
  }

  @Override
  public String toString() {
    return "ORG UNIT MODULE SETTING: "
        + "table - " + settingTable
        + ", field - " + sourceField
        + ", field in setting - " + settingValue
        + " = " + destinationValue;
  }
}
