/*
 * Describes one row of the LogicBlockAssetUsage table. It pairs a logic block (name, family,
 * module, lifecycle) with one object it references, gives that object's name, family, module and
 * type, and lists the actions involved with their names. Each field is bound to a column through
 * an NwDataField key taken from the constants, and ClearAssetUsageHandThrown filters its deletes
 * on the same keys. The constructor is private, so instances come only from Builder.build(); the
 * builder checks nothing, so any field left unset stays null.
 */
package net.sysaza.dataaccess.logicblocks.assetusage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = LogicBlockAssetUsage.ASSET_USAGE_TABLE_NAME)
public class LogicBlockAssetUsage extends NwGenericObject {

  /**
   * These strings are the stored table and column names; renaming one changes the persisted key
   * and the delete filter that uses it. "Lifecycle" is a bare literal here and in
   * ClearAssetUsageHandThrown.
   */
  public static final String ASSET_USAGE_TABLE_NAME = "LogicBlockAssetUsage";

  public static final String ASSET_USAGE_ACTION_INFO = "AssetUsageActionInfo";

  public static final String ASSET_USAGE_LOGIC_BLOCK_FAMILY = "AssetUsageLogicBlockFamily";

  public static final String ASSET_USAGE_LOGIC_BLOCK_MODULE = "AssetUsageLogicBlockModule";

  public static final String ASSET_USAGE_LOGIC_BLOCK_NAME = "AssetUsageLogicBlockName";

  public static final String ASSET_USAGE_OBJECT_NAME = "AssetUsageObjectName";

  public static final String ASSET_USAGE_OBJECT_FAMILY = "AssetUsageObjectFamily";

  public static final String ASSET_USAGE_OBJECT_MODULE = "AssetUsageObjectModule";

  public static final String ASSET_USAGE_OBJECT_TYPE = "AssetUsageObjectType";

  public static final String ASSET_USAGE_ACTION_NAME = "AssetUsageActionName";

  /**
   * Pairs the table name with its database type; the delete builder takes this entry as its
   * target.
   */
  public static final Map.Entry<String, BdmType> ASSET_USAGE_TABLE_ENTRY = Map.entry(ASSET_USAGE_TABLE_NAME, BdmType.TENANTCORE);

  /**
   * Each ActionInfo carries its own NwDataField keys for its position and action ID.
   */
  @NwDataField(key = ASSET_USAGE_ACTION_INFO, type = NwDataFieldType.TEXT)
  private final List<AssetUsage.ActionInfo> actionInfo;

  @NwDataField(key = ASSET_USAGE_LOGIC_BLOCK_FAMILY, type = NwDataFieldType.TEXT)
  private final String logicBlockFamily;

  @NwDataField(key = ASSET_USAGE_LOGIC_BLOCK_MODULE, type = NwDataFieldType.TEXT)
  private final String logicBlockModule;

  @NwDataField(key = ASSET_USAGE_LOGIC_BLOCK_NAME, type = NwDataFieldType.TEXT)
  private final String logicBlockName;

  @NwDataField(key = ASSET_USAGE_OBJECT_NAME, type = NwDataFieldType.TEXT)
  private final String objectName;

  @NwDataField(key = ASSET_USAGE_OBJECT_FAMILY, type = NwDataFieldType.TEXT)
  private final String objectFamily;

  @NwDataField(key = ASSET_USAGE_OBJECT_MODULE, type = NwDataFieldType.TEXT)
  private final String objectModule;

  @NwDataField(key = ASSET_USAGE_OBJECT_TYPE, type = NwDataFieldType.TEXT)
  private final ObjectType objectType;

  @NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
  private final String lifecycle;

  @NwDataField(key = ASSET_USAGE_ACTION_NAME, type = NwDataFieldType.MULTISELECT_TEXT)
  private final List<String> actionNames;

  /**
   * Setters store values as given and return this for chaining. Calling a setter twice keeps the
   * last value.
   */
  public static class Builder {

    private List<AssetUsage.ActionInfo> actionInfo;

    private String logicBlockFamily;

    private String logicBlockModule;

    private String logicBlockName;

    private String objectName;

    private String objectFamily;

    private String objectModule;

    private ObjectType objectType;

    private String lifecycle;

    private List<String> actionNames;

    public LogicBlockAssetUsage build() {
      return new LogicBlockAssetUsage(this);
    }

    public Builder setActionInfo(List<AssetUsage.ActionInfo> actionInfo) {
      this.actionInfo = actionInfo;
      return this;
    }

    public Builder setLogicBlockFamily(String logicBlockFamily) {
      this.logicBlockFamily = logicBlockFamily;
      return this;
    }

    public Builder setLogicBlockModule(String logicBlockModule) {
      this.logicBlockModule = logicBlockModule;
      return this;
    }

    public Builder setLogicBlockName(String logicBlockName) {
      this.logicBlockName = logicBlockName;
      return this;
    }

    public Builder setObjectName(String objectName) {
      this.objectName = objectName;
      return this;
    }

    public Builder setObjectFamily(String objectFamily) {
      this.objectFamily = objectFamily;
      return this;
    }

    public Builder setObjectModule(String objectModule) {
      this.objectModule = objectModule;
      return this;
    }

    public Builder setObjectType(ObjectType objectType) {
      this.objectType = objectType;
      return this;
    }

    public Builder setLifecycle(String lifecycle) {
      this.lifecycle = lifecycle;
      return this;
    }

    public Builder setActionNames(List<String> actionNames) {
      this.actionNames = actionNames;
      return this;
    }

  }

  /**
   * Lists are assigned by reference, not copied, so later changes to a list passed to the builder
   * show up in the built record.
   */
  private LogicBlockAssetUsage(Builder builder) {
    this.actionInfo = builder.actionInfo;
    this.logicBlockFamily = builder.logicBlockFamily;
    this.logicBlockModule = builder.logicBlockModule;
    this.logicBlockName = builder.logicBlockName;
    this.objectName = builder.objectName;
    this.objectFamily = builder.objectFamily;
    this.objectModule = builder.objectModule;
    this.objectType = builder.objectType;
    this.lifecycle = builder.lifecycle;
    this.actionNames = builder.actionNames;
  }

  /**
   * Each constant holds a plural table name, a singular field name and a display name; only the
   * display name is written to and read from storage.
   */
  public enum ObjectType {
    DATA_ITEM("DataItems", "DataItem", "Data item"), TABLE("TableSchemas", "TableSchema", "Table"), LOGIC_BLOCK(
        "LogicBlocks",
        "LogicBlock", "Logic block"), LOGIC_ACTION("LogicActions", "LogicAction", "Logic action");

    private final String tableName;

    private final String field;

    private final String displayName;

    // Keyed by lower-cased display name for case-insensitive lookup
    private static final Map<String, ObjectType> ENUM_MAP = Arrays.stream(ObjectType.values())
        .collect(Collectors.toMap(a -> a.enumValueFrom().toLowerCase(), a -> a));

    private ObjectType(String tableName, String field, String displayName) {
      this.tableName = tableName;
      this.field = field;
      this.displayName = displayName;
    }

    public String getTableName() {
      return tableName;
    }

    public String getField() {
      return field;
    }

    public String getDisplayName() {
      return displayName;
    }

    /**
     * The stored form is the display name, so TABLE is written as "Table".
     */
    @NwDataEnumValueFrom
    public String enumValueFrom() {
      return displayName;
    }

    /**
     * Lower-cases the input before the lookup, so "TABLE", "table" and "Table" all give TABLE and
     * "data item" gives DATA_ITEM. Only the four display names, in any case, match.
     */
    @NwDataEnumValueOf
    public static @NonNull ObjectType enumValueOf(String s) {
      return ENUM_MAP.get(s.toLowerCase());
    }

  }

}
