package net.sysaza.cubes.model.lookups;

import java.util.HashSet;
import java.util.Set;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.NwDebugUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum CubeMetricAggregation {
   /*
   * Enums are defined with the following parameters:
   *   0 - boolean - whether the cube metric with this CubeMetricAggregation should initialize to a null value.
   *   1 - int - the precedence priority of the CubeMetricAggregation.
   *   2 - Set<String> - the Data Item types the metric with the CubeMetricAggregation can accept as inputs and produce as outputs.
   * */
  CNT(false, 0, Set.of(DataItemType.Number.getValue())),
  SUM(false, 1, Set.of(
          DataItemType.Number.getValue(),
          DataItemType.Currency.getValue(),
          DataItemType.Time.getValue())),
  AVG(false, 2, Set.of(
          DataItemType.Number.getValue(),
          DataItemType.Currency.getValue(),
          DataItemType.Time.getValue())),
  /**
   * SET is the only aggregation that starts from null rather than zero, and it shares priority 2
   * with AVG, so the two tie on precedence.
   */
  SET(true, 2, Set.of(
          DataItemType.Number.getValue(),
          DataItemType.Currency.getValue(),
          DataItemType.Time.getValue()));

  private boolean initializesToNull;
  private int precedencePriority;
  private Set<String> validDataItemTypes;

  CubeMetricAggregation(boolean initializesToNull, int precedencePriority, @NonNull Set<String> validDataItemTypes) {
    // Fails at enum load time if a constant is declared with no Data Item types, which would stop
    // the whole class from initializing.
    NwDebugUtils.requireNonEmpty(validDataItemTypes, "The Data Item types that are valid for inputs to and outputs from the Metric must be provided.");
    this.initializesToNull = initializesToNull;
    this.precedencePriority = precedencePriority;
    // Copied into a mutable HashSet because Set.of is immutable; the getter hands back this shared
    // set, so callers that modify it change it for every metric of this aggregation.
    this.validDataItemTypes = new HashSet<>(validDataItemTypes);
  }

  public boolean initializesToNull() {
    return initializesToNull;
  }

  public int getPrecedencePriority() {
    return precedencePriority;
  }

  /**
   * Get the Data Item types that can be used as inputs or outputs of a CubeMetric of this CubeMetricAggregation.
   *
   * @return the set of Data Item types that can be used as inputs or outputs of a CubeMetric of this CubeMetricAggregation.
   */
  public Set<String> getValidDataItemTypes() {
    return validDataItemTypes;
  }
}
