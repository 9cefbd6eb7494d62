/*
 * Holds one module-settings field definition read through NwDataField keys: the setting's field
 * name, the organization type it applies to, and whether a null value is kept rather than
 * inherited from a parent unit (false by default).
 */
package net.sysaza.dataaccess;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class ModuleSettingsField {
  @NwDataField(key = "Field", type = NwDataFieldType.TEXT)
  private String fieldName;

  @NwDataField(key = "OrganizationType", type = NwDataFieldType.TEXT)
  private String organizationType;

  @NwDataField(key = "DoNotTraverseOnNullSetting", type = NwDataFieldType.TRUEFALSE)
  private boolean doNotTraverseOnNullSetting = false;

  public String getFieldName() {
    return fieldName;
  }

  public String getOrganizationType() {
    return organizationType;
  }

  public boolean isDoNotTraverseOnNullSetting() {
    return doNotTraverseOnNullSetting;
  }
}
