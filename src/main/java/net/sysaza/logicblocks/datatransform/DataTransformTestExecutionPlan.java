/*
 * Describes one data transform test execution record, with each field tied by its NwDataField
 * annotation to a key in the DataTransformTestExecution table. The class declares only getters, so
 * its values are expected to come from that annotation-driven mapping. Two flags default to true.
 */
package net.sysaza.logicblocks.datatransform;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * The record that describes a data transform test execution run.
 */
@NwDataEnabled(table = "DataTransformTestExecution")
public class DataTransformTestExecutionPlan {
  /**
   * The public key constants let other code read or write the same document keys. Several keys
   * differ from the field names, e.g. dataTransformName uses "DataTransformLookup" and tenantId
   * uses "DataTransformTestTenant".
   */
  public static final String DATA_TRANSFORM_EXECUTION_NAME_KEY = "DataTransformExecutionName";
  public static final String DATA_TRANSFORM_NAME_KEY = "DataTransformLookup";
  public static final String DATA_TRANSFORM_ZONE_KEY = "DataTransformZone";
  public static final String DATA_TRANSFORM_TENANT_ID_KEY = "DataTransformTestTenant";
  public static final String DATA_TRANSFORM_RELEASE = "TransformTargetRelease";
  public static final String DATA_TRANSFORM_LIFECYCLE = "Lifecycle";
  public static final String DATA_TRANSFORM_UPDATE_RELEASE_KEY = "DataTransformUpdateRelease";
  public static final String DATA_TRANSFORM_INCLUDE_DEPENDENCIES_KEY = "DataTransformIncludeDependencies";

  @NwDataField(key = DATA_TRANSFORM_EXECUTION_NAME_KEY)
  private String name;
  @NwDataField(key = DATA_TRANSFORM_NAME_KEY)
  private String dataTransformName;
  @NwDataField(key = DATA_TRANSFORM_TENANT_ID_KEY)
  private String tenantId;
  @NwDataField(key = DATA_TRANSFORM_ZONE_KEY)
  private String zone;
  @NwDataField(key = DATA_TRANSFORM_RELEASE)
  private String release;
  @NwDataField(key = DATA_TRANSFORM_LIFECYCLE)
  private String lifecycle;
  /**
   * Typed TRUEFALSE so the stored value maps to a boolean. The initializer makes a new instance
   * report true until a mapped value replaces it.
   */
  @NwDataField(key = DATA_TRANSFORM_UPDATE_RELEASE_KEY, type = NwDataFieldType.TRUEFALSE)
  private boolean updateRelease = true;
  @NwDataField(key = DATA_TRANSFORM_INCLUDE_DEPENDENCIES_KEY, type = NwDataFieldType.TRUEFALSE)
  private boolean includeDependencies = true;

  public String getName() {
    return name;
  }

  public String getRelease() {
    return release;
  }

  public String getDataTransformName() {
    return dataTransformName;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getZone() {
    return zone;
  }

  public String getLifecycle() {
    return lifecycle;
  }

  public boolean isUpdateRelease() {
    return updateRelease;
  }

  public boolean isIncludeDependencies() {
    return includeDependencies;
  }
}
