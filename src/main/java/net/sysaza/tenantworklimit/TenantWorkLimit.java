/*
 * Maps one stored row that caps how much work a tenant may have in progress on one server, holding
 * the limit, the current in-use count and an active flag. The field keys double as storage keys,
 * and TABLE_ENTRY with FIELD_TYPE_MAP tell the database builders which table to use and how to
 * type each field. The setters reject negative values, and in-use may not exceed the limit as it
 * stands when it is set.
 */
package net.sysaza.tenantworklimit;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class TenantWorkLimit extends NwGenericObject {

  static final String TENANT_ID_KEY = "TWTenantId";
  static final String SERVER_NAME_KEY = "TWServerName";
  static final String ACTIVE_KEY = "TWActive";
  static final String LIMIT_KEY = "TWLimit";
  static final String IN_USE_KEY = "TWInUse";

  public static final BdmType BDM_TYPE = BdmType.CLOUDADMIN;
  static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("TenantWorkLimit", BDM_TYPE);
  /**
   * Built once from the annotated fields when the class loads, so it follows the NwDataField
   * declarations below.
   */
  static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(TenantWorkLimit.class, true);

  @NwDataField(key = TENANT_ID_KEY, type = NwDataFieldType.TEXT)
  private String tenantId;

  @NwDataField(key = SERVER_NAME_KEY, type = NwDataFieldType.TEXT)
  private String serverName;

  @NwDataField(key = ACTIVE_KEY, type = NwDataFieldType.TRUEFALSE)
  private boolean active;

  @NwDataField(key = LIMIT_KEY, type = NwDataFieldType.NUMBER)
  private int limit;

  @NwDataField(key = IN_USE_KEY, type = NwDataFieldType.NUMBER)
  private int inUse;

  // Empty constructor needed for documentToObject
  public TenantWorkLimit() {
  }

  /**
   * setLimit runs before setInUse because the in-use check compares against the already stored
   * limit; in the reverse order, any inUse above zero would fail against the default limit of 0.
   */
  TenantWorkLimit(@NonNull String tenantId, @NonNull String serverName, boolean active, int limit, int inUse) {
    this.tenantId = tenantId;
    this.serverName = serverName;
    this.active = active;
    setLimit(limit);
    setInUse(inUse);
  }

  String getTenantId() {
    return tenantId;
  }

  String getServerName() {
    return serverName;
  }

  boolean isActive() {
    return active;
  }

  void setActive(boolean active) {
    this.active = active;
  }

  public int getLimit() {
    return limit;
  }

  /**
   * Does not compare against inUse, so lowering the limit below the current count is allowed.
   */
  void setLimit(int limit) {
    if (limit < 0) {
      throw new IllegalArgumentException("Tenant work limit cannot be negative");
    }
    this.limit = limit;
  }

  public int getInUse() {
    return inUse;
  }

  void setInUse(int inUse) {
    if (inUse < 0) {
      throw new IllegalArgumentException("Tenant work in use cannot be set negative");
    }
    if (inUse > limit) {
      throw new IllegalArgumentException("Tenant work in use cannot be set greater than the current limit");
    }
    this.inUse = inUse;
  }
}
