/*
 * Holds the document key names and table schema names that the release-management classes in this
 * package read, write and compare against. The constants are package-private, so only this package
 * sees them. RELEASED_WITH and RELEASE_WITH hold the same key, so code using either one reaches
 * the same field.
 */
package net.sysaza.dataaccess.ReleaseManagement;

public class ReleaseManagementDefault {

  private ReleaseManagementDefault() {
    //static only
  }

  static final String LOOKUP_KEYS = "LookupKeys";
  static final String LOOKUPS = "Lookups";
  static final String TENANT_STRIPE = "nwTenantStripe";
  static final String EMPTY = "$empty";
  static final String RELEASED_WITH = "ReleasedWith";
  static final String LIFECYCLE = "Lifecycle";
  static final String TABLE_SCHEMAS = "TableSchemas";
  static final String TABLE_SCHEMA = "TableSchema";
  static final String SYSTEM_GROUP = "SystemGroup";
  static final String DEPRECATE = "Deprecate";
  static final String FIELD = "Field";
  static final String FIELDS = "Fields";
  static final String LOGIC_INSTANCE = "logicInstance";
  /**
   * Compared with a logic instance's logicAction value to pick out the custom logic blocks whose
   * release tags are kept or checked.
   */
  static final String CUSTOM_BLOCK = "Customize Logic Block";
  static final String LOGIC_ACTION = "logicAction";
  static final String LOOKUP_VALUE = "LookupValue";
  static final String DATA_ITEM = "DataItem";
  static final String LOGIC_BLOCKS = "LogicBlocks";
  static final String SETTINGS_FIELDS = "SettingsFields";
  static final String LOGIC_BLOCK_DATA = "LogicBlockData";
  static final String LOGIC_BLOCK_ACTIONS = "LogicBlockActions";
  static final String TABLE_TYPE = "TableSchemaType";
  static final String SETTINGS = "Settings";
  static final String DEPRECATED_WITH = "DeprecatedWith";
  static final String PRODUCT_MODULE = "ProductModule";
  static final String NW_HEADER_ID = "nwHeaderId";
  /**
   * Same value as RELEASED_WITH, so both names address one field.
   */
  static final String RELEASE_WITH = "ReleasedWith";
  /**
   * Names the workflow instance sub-document passed to the permission lookup for restricted
   * fields.
   */
  static final String WORKFLOW_INSTANCE = "znwWorkflowInstance";
  static final String DISPLAY_NAME = "DisplayName";
  static final String APPLICATION = "Applications";
  static final String APP_SETTINGS = "AppSettings";
}
