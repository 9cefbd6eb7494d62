/*
 * Binds a required logic block trigger name to an optional data source table name, and uses both
 * values for equality and hashing.
 */
package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class CubeLogicBlockHookBase {

  @NwDataField(key = "CubeLogicBlockTrigger", type = NwDataFieldType.TEXT, required = true)
  private String logicBlockName;

  /**
   * Optional, unlike the trigger; its getter is marked Nullable, and Objects.equals keeps equals
   * correct when it is null.
   */
  @NwDataField(key = "CubeHookDataSourceTable", type = NwDataFieldType.TEXT)
  private String tableName;

  public String getLogicBlockName() {
    return logicBlockName;
  }

  @Nullable
  public String getTableName() {
    return tableName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CubeLogicBlockHookBase that = (CubeLogicBlockHookBase) o;
    return Objects.equals(logicBlockName, that.logicBlockName) && Objects.equals(tableName, that.tableName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(logicBlockName, tableName);
  }
}
