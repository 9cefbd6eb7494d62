/*
 * Models one routing filter persisted inside a metric: a name, a source table with an optional
 * index, a field, a filter type and a value. getDataSourceKey builds and caches "table" or
 * "table[index]" the same way CubeMetric builds its parameter keys. Equality and hashing cover the
 * six persisted fields only.
 */
package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.cubes.model.lookups.CubeFilterType;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;

/**
 * Model of a filter as it is persisted within the routing of a metric.
 */
@NwDataEnabled
public class CubeMetricRoutingFilter implements ICubeFilter {

  @NwDataField(key = "CubeRoutingFilterName", type = NwDataFieldType.TEXT, required = true)
  private String name;

  @NwDataField(key = "CubeRoutingFilterDataSource", type = NwDataFieldType.TEXT, required = true)
  private String dataSourceTable;

  @NwDataField(key = "CubeRoutingFilterDataSourceIndex", type = NwDataFieldType.TEXT)
  private String dataSourceIndex;

  @NwDataField(key = "CubeRoutingFilterField", type = NwDataFieldType.TEXT, required = true)
  private String field;

  @NwDataField(key = "CubeRoutingFilterType", type = NwDataFieldType.TEXT, required = true)
  private CubeFilterType type;

  @NwDataField(key = "CubeRoutingFilterValue", type = NwDataFieldType.OBJECT, required = true)
  private NwChameleonObject value;

  /**
   * Lazy cache for getDataSourceKey; it carries no NwDataField annotation and is excluded from
   * equals and hashCode.
   */
  private String dataSourceKey;

  public String getName() {
    return name;
  }

  public String getDataSourceTable() {
    return dataSourceTable;
  }

  public String getDataSourceIndex() {
    return dataSourceIndex;
  }

  @Override
  public String getField() {
    return field;
  }

  public CubeFilterType getType() {
    return type;
  }

  @Override
  public NwChameleonObject getValue() {
    return value;
  }

  @Override
  public String getDataSourceKey() {
    // Rebuilt while empty: table "Sales" with index "0" gives "Sales[0]", and with no index just
    // "Sales"; a null dataSourceTable makes the StringBuilder constructor throw
    // NullPointerException.
    if (StringUtils.isEmpty(dataSourceKey)) {
      StringBuilder keyBuilder = new StringBuilder(dataSourceTable);
      if (StringUtils.isNotEmpty(dataSourceIndex)) {
        keyBuilder.append("[");
        keyBuilder.append(dataSourceIndex);
        keyBuilder.append("]");
      }
      dataSourceKey = keyBuilder.toString();
    }
    return dataSourceKey;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CubeMetricRoutingFilter that = (CubeMetricRoutingFilter) o;
    // The filter type enum is compared by identity and the value through its own equals; the
    // cached key is not compared.
    return Objects.equals(name, that.name) && Objects.equals(dataSourceTable, that.dataSourceTable) && Objects.equals(dataSourceIndex, that.dataSourceIndex) && Objects.equals(field, that.field) && type == that.type && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, dataSourceTable, dataSourceIndex, field, type, value);
  }
}
