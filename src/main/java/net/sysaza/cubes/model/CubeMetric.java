/*
 * Describes one cube metric: an alias, an aggregation, up to two parameters each drawn from a data
 * source table with an optional index and value, a routing filter and a differentiating dimension.
 * Each parameter's data source key is built lazily as "table" or "table[index]" and cached in an
 * unpersisted field. getRestrictedFieldsByTable reports the parameter-one field the metric reads
 * from its table, except for AVG aggregations or when no parameter-one value is set. After
 * deserialization a missing parameter-two table becomes an empty string.
 */
package net.sysaza.cubes.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cubes.model.lookups.CubeMetricAggregation;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class CubeMetric {

  public static final String ALIAS_FIELD_KEY = "CubeMetricAlias";
  public static final String AGGREGATION_KEY = "CubeMetricAggregation";
  public static final String PARAM_ONE_DATA_SOURCE_KEY = "CubeMetricParamOneDataSource";
  public static final String PARAM_ONE_DATA_SOURCE_INDEX_KEY =
      "CubeMetricParamOneDataSourceIndex";
  public static final String PARAM_ONE_VALUE_KEY = "CubeMetricParamOne";
  public static final String PARAM_TWO_DATA_SOURCE_KEY = "CubeMetricParamTwoDataSource";
  public static final String PARAM_TWO_DATA_SOURCE_INDEX_KEY =
      "CubeMetricParamTwoDataSourceIndex";
  public static final String PARAM_TWO_VALUE_KEY = "CubeMetricParamTwo";
  public static final String ROUTING_FILTER_KEY = "CubeMetricRoutingFilter";
  public static final String DIFFERENTIATING_DIMENSION_KEY = "CubeDifferentiatingDimension";

  @NwDataField(key = ALIAS_FIELD_KEY, type = NwDataFieldType.TEXT, required = true)
  private String aliasField;

  @NwDataField(key = AGGREGATION_KEY, type = NwDataFieldType.TEXT, required = true)
  private CubeMetricAggregation aggregationFunction;

  @NwDataField(key = PARAM_ONE_DATA_SOURCE_KEY, type = NwDataFieldType.TEXT, required = true)
  private String paramOneDataSourceTable;

  @NwDataField(key = PARAM_ONE_DATA_SOURCE_INDEX_KEY, type = NwDataFieldType.TEXT)
  private String paramOneDataSourceIndex;

  @NwDataField(key = PARAM_ONE_VALUE_KEY, type = NwDataFieldType.TEXT)
  private String parameterOneValue;

  @NwDataField(key = PARAM_TWO_DATA_SOURCE_KEY, type = NwDataFieldType.TEXT)
  private String paramTwoDataSourceTable;

  @NwDataField(key = PARAM_TWO_DATA_SOURCE_INDEX_KEY, type = NwDataFieldType.TEXT)
  private String paramTwoDataSourceIndex;

  @NwDataField(key = PARAM_TWO_VALUE_KEY, type = NwDataFieldType.TEXT)
  private String parameterTwoValue;

  @NwDataField(key = ROUTING_FILTER_KEY, type = NwDataFieldType.TEXT)
  private String routingFilter;

  @NwDataField(key = DIFFERENTIATING_DIMENSION_KEY, type = NwDataFieldType.TEXT)
  private String differentiatingDimension;

  /**
   * Lazily built caches for the two key getters; they carry no NwDataField annotation and are left
   * out of equals and hashCode.
   */
  private String paramOneDataSourceKey;

  private String paramTwoDataSourceKey;

  public String getAliasField() {
    return aliasField;
  }

  public CubeMetricAggregation getAggregationFunction() {
    return aggregationFunction;
  }

  public String getParamOneDataSourceTable() {
    return paramOneDataSourceTable;
  }

  public String getParamOneDataSourceIndex() {
    return paramOneDataSourceIndex;
  }

  public String getRoutingFilter() {
    return routingFilter;
  }

  public String getDifferentiatingDimension() {
    return differentiatingDimension;
  }

  @NwDataPostDeserialization
  private void postDeserialize() {
    // Replaces null with "" because getParamTwoDataSourceKey passes this table to the
    // StringBuilder constructor, which throws NullPointerException on null.
    if (paramTwoDataSourceTable == null) {
      paramTwoDataSourceTable = "";
    }
  }

  public String getParamOneDataSourceKey() {
    // The cache test uses isEmpty, so a key that comes out empty is rebuilt on each call;
    // otherwise the first result is reused.
    if (StringUtils.isEmpty(paramOneDataSourceKey)) {
      // The table is a required field; if it is still null here, the StringBuilder constructor
      // throws NullPointerException.
      StringBuilder keyBuilder = new StringBuilder(paramOneDataSourceTable);
      if (StringUtils.isNotEmpty(paramOneDataSourceIndex)) {
        keyBuilder.append("[");
        keyBuilder.append(paramOneDataSourceIndex);
        keyBuilder.append("]");
      }
      // Example: table "Orders" with index "2" yields "Orders[2]"; with a null or empty index it
      // yields "Orders".
      paramOneDataSourceKey = keyBuilder.toString();
    }
    return paramOneDataSourceKey;
  }

  public String getParamTwoDataSourceKey() {
    // With the empty table set after deserialization and no index, the key is "" and is rebuilt on
    // every call.
    if (StringUtils.isEmpty(paramTwoDataSourceKey)) {
      StringBuilder keyBuilder = new StringBuilder(paramTwoDataSourceTable);
      if (StringUtils.isNotEmpty(paramTwoDataSourceIndex)) {
        keyBuilder.append("[");
        keyBuilder.append(paramTwoDataSourceIndex);
        keyBuilder.append("]");
      }
      paramTwoDataSourceKey = keyBuilder.toString();
    }
    return paramTwoDataSourceKey;
  }

  public String getParameterOneValue() {
    return parameterOneValue;
  }

  public String getParameterTwoValue() {
    return parameterTwoValue;
  }

  @NonNull
  public Map<String, Set<String>> getRestrictedFieldsByTable() {
    // AVG metrics report no restricted fields whatever their parameters.
    if (aggregationFunction == CubeMetricAggregation.AVG) {
      return Collections.emptyMap();
    }
    // Without a parameter-one value there is no field to restrict, which also keeps null out of
    // Set.of below.
    if (StringUtils.isEmpty(parameterOneValue)) {
      return Collections.emptyMap();
    }
    Map<String, Set<String>> restrictedFieldsByTable = new HashMap<>();
    // Keyed by the bare table name, not the indexed key: table "Orders" with index "2" and value
    // "Amount" gives {Orders=[Amount]}.
    restrictedFieldsByTable.put(paramOneDataSourceTable, Set.of(parameterOneValue));
    // The map is wrapped as unmodifiable, and the inner Set.of set is immutable too, so callers
    // cannot change either.
    return Collections.unmodifiableMap(restrictedFieldsByTable);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CubeMetric that = (CubeMetric) o;
    // Compares all ten persisted fields, with the aggregation compared by identity; the cached
    // keys are derived and not compared.
    return Objects.equals(aliasField, that.aliasField)
        && aggregationFunction == that.aggregationFunction
        && Objects.equals(paramOneDataSourceTable, that.paramOneDataSourceTable)
        && Objects.equals(paramOneDataSourceIndex, that.paramOneDataSourceIndex)
        && Objects.equals(parameterOneValue, that.parameterOneValue)
        && Objects.equals(paramTwoDataSourceTable, that.paramTwoDataSourceTable)
        && Objects.equals(paramTwoDataSourceIndex, that.paramTwoDataSourceIndex)
        && Objects.equals(parameterTwoValue, that.parameterTwoValue)
        && Objects.equals(routingFilter, that.routingFilter)
        && Objects.equals(differentiatingDimension, that.differentiatingDimension);
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        aliasField,
        aggregationFunction,
        paramOneDataSourceTable,
        paramOneDataSourceIndex,
        parameterOneValue,
        paramTwoDataSourceTable,
        paramTwoDataSourceIndex,
        parameterTwoValue,
        routingFilter,
        differentiatingDimension);
  }
}
