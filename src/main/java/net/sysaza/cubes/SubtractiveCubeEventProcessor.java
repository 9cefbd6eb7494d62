package net.sysaza.cubes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeEvent;
import net.sysaza.cubes.model.CubeMetric;
import net.sysaza.cubes.model.lookups.CubeMetricAggregation;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataConversionUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Processes a Cube Event that triggers for all relevant Dependent Cubes during a remove event or a subtractive part
 * of an update event.
 */
class SubtractiveCubeEventProcessor extends CubeEventProcessor {

    /**
     * Represents the different functions for calculating number-type Metrics on a subtractive event.
     */
    private static Map<CubeMetricAggregation, NumberMetricCalculatorFunction> numberMetricCalculatorMethods = Map.of(
            CubeMetricAggregation.CNT, SubtractiveCubeEventProcessor::calculateCountNumberMetric,
            CubeMetricAggregation.SUM, SubtractiveCubeEventProcessor::calculateSumNumberMetric,
            CubeMetricAggregation.AVG, SubtractiveCubeEventProcessor::calculateAverageNumberMetric,
            CubeMetricAggregation.SET, SubtractiveCubeEventProcessor::calculateSetNumberMetric);

    /**
     * Represents the different functions for calculating currency-type Metrics on a subtractive event.
     */
    private static Map<CubeMetricAggregation, CurrencyMetricCalculatorFunction> currencyMetricCalculatorMethods = Map
            .of(CubeMetricAggregation.SUM, SubtractiveCubeEventProcessor::calculateSumCurrencyMetric,
                    CubeMetricAggregation.AVG, SubtractiveCubeEventProcessor::calculateAverageCurrencyMetric,
                    CubeMetricAggregation.SET, SubtractiveCubeEventProcessor::calculateSetCurrencyMetric);

    /**
     * Creates a new Subtractive processor for the provided triggering Cube Event.
     *
     * @param event
     *            The source triggering Cube Event to process.
     */
    SubtractiveCubeEventProcessor(@NonNull final CubeEvent event) {
        super(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean shouldProcessForTransitionalTable() {
        // Subtractive events are never applied to the transitional table.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BigDecimal calculateNumberMetric(final Map<String, Object> rowMetrics, final CubeMetric metric) {
        // The Cube is read from the instance, so it must be loaded before any calculation is
        // dispatched.
        NwDebugUtils.requireNonEmpty(this.cube, "Cube must have been loaded before calling this method.");
        // Only CNT, SUM, AVG and SET are mapped for number metrics; any other aggregation throws.
        if (numberMetricCalculatorMethods.containsKey(metric.getAggregationFunction())) {
            return numberMetricCalculatorMethods.get(metric.getAggregationFunction()).apply(rowMetrics, metric,
                    this.cube, this.event);
        } else {
            throw new UnsupportedOperationException(
                    String.format("No %s Metric calculation function is implemented for %s.",
                            metric.getAggregationFunction(), this.getClass().getCanonicalName()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NwCurrencyObject calculateCurrencyMetric(final Map<String, Object> rowMetrics, final CubeMetric metric) {
        NwDebugUtils.requireNonEmpty(this.cube, "Cube must have been loaded before calling this method.");
        // Currency metrics have no CNT entry, so a currency Count metric reaches the exception
        // below.
        if (currencyMetricCalculatorMethods.containsKey(metric.getAggregationFunction())) {
            return currencyMetricCalculatorMethods.get(metric.getAggregationFunction()).apply(rowMetrics, metric,
                    this.cube, this.event);
        } else {
            throw new UnsupportedOperationException(
                    String.format("No %s Currency-type Metric calculation function is implemented for %s.",
                            metric.getAggregationFunction(), this.getClass().getCanonicalName()));
        }
    }

    /**
     * Calculates the change for a Count-type Metric when processing a purely subtractive event.
     *
     * @param rowMetrics
     *            The existing Metric values before the Cube Event processing.
     * @param metric
     *            The Metric defining the source data.
     * @param cube
     *            The Cube being processed.
     * @param event
     *            The Cube Event being processed.
     * @return The updated Metric value.
     */
    private static BigDecimal calculateCountNumberMetric(@NonNull final Map<String, Object> rowMetrics,
            @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event) {
        // The row value must be a BigDecimal (or null); a null row value only fails once the
        // subtraction runs.
        final BigDecimal currentValue = (BigDecimal) rowMetrics.get(metric.getAliasField());
        // When the event carries no data under this metric's source key for this Cube, the metric
        // is left as it was; every calculator below starts with this same check.
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) {
            return currentValue;
        }

        // Count does not depend on source data, always subtract 1
        return currentValue.subtract(BigDecimal.ONE);
    }

    /**
     * Calculates the change for a Sum-type Metric when processing a purely subtractive event.
     *
     * @param rowMetrics
     *            The existing Metric values before the Cube Event processing.
     * @param metric
     *            The Metric defining the source data.
     * @param cube
     *            The Cube being processed.
     * @param event
     *            The Cube Event being processed.
     * @return The updated Metric value.
     */
    private static BigDecimal calculateSumNumberMetric(@NonNull final Map<String, Object> rowMetrics,
            @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event) {
        final BigDecimal currentValue = (BigDecimal) rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) {
            return currentValue;
        }

        // Get the relevant document from the event data
        final Document relevantData = event.getQualifiedDataForCube(cube.getName())
                .getDocument(metric.getParamOneDataSourceKey());
        // The key exists but holds no document, which is reported as missing data rather than
        // treated as zero.
        if (relevantData == null) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING,
                    event.getTriggeringDataTable(), metric.getAliasField());
        }

        // Get the current sum being subtracted
        final Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        final BigDecimal valueToSubtract;
        if (parameterOneValue != null) {
            try {
                // Converts from whatever type the source field holds; a value that cannot become a
                // BigDecimal surfaces as METRIC_PARAMETER_NOT_VALID_TYPE for this metric.
                valueToSubtract = NwDataConversionUtils.attemptConversion(BigDecimal.class,
                        relevantData.get(metric.getParameterOneValue()));
            } catch (final NwSysDataUtilsException e) {
                throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                        metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue());
            }
        } else {
            NwServerLogger.trace(() -> String.format(
                    "The parameter (%s.%s) for the sum Metric aliased as %s on the Cube named %s is empty or missing. Adding ZERO instead.",
                    metric.getParamOneDataSourceKey(), metric.getParameterOneValue(), metric.getAliasField(),
                    cube.getName()));
            // A null or absent source field subtracts zero, leaving the sum unchanged; the trace
            // text says "Adding" although this path subtracts.
            valueToSubtract = BigDecimal.ZERO;
        }

        // Subtract old sum from existing cube Metric value
        return currentValue.subtract(valueToSubtract);
    }

    /**
     * Calculates the change for a Sum-type currency Metric when processing a purely subtractive event.
     *
     * @param rowMetrics
     *            The existing Metric values before the Cube Event processing.
     * @param metric
     *            The Metric defining the source data.
     * @param cube
     *            The Cube being processed.
     * @param event
     *            The Cube Event being processed.
     * @return The updated Metric value.
     */
    private static NwCurrencyObject calculateSumCurrencyMetric(@NonNull final Map<String, Object> rowMetrics,
            @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event) {
        final NwCurrencyObject currentValue = (NwCurrencyObject) rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) {
            return currentValue;
        }

        // Get the relevant document from the event data
        final Document relevantData = event.getQualifiedDataForCube(cube.getName())
                .getDocument(metric.getParamOneDataSourceKey());
        if (relevantData == null) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING,
                    event.getTriggeringDataTable(), metric.getAliasField());
        }

        // Get the current sum being subtracted
        final Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        final NwCurrencyObject valueToSubtract;
        if (parameterOneValue != null) {
            try {
                // The source field must be stored as a nested Document holding the currency; any
                // other type throws ClassCastException here, which the catch below does not
                // handle.
                final Document valueToAddDoc = (Document) relevantData.get(metric.getParameterOneValue());
                valueToSubtract = NwDataUtils.documentToObject(NwCurrencyObject.class, valueToAddDoc);
            } catch (final NwSysDataUtilsException e) {
                throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                        metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue());
            }
        } else {
            NwServerLogger.trace(() -> String.format(
                    "The parameter (%s.%s) for the sum Metric aliased as %s on the Cube named %s is empty or missing. Adding ZERO instead.",
                    metric.getParamOneDataSourceKey(), metric.getParameterOneValue(), metric.getAliasField(),
                    cube.getName()));
            // Missing currency parameter subtracts NwCurrencyObject.ZERO so the sum keeps its
            // value.
            valueToSubtract = NwCurrencyObject.ZERO;
        }

        // Subtract old sum from existing cube Metric value
        return currentValue.subtract(valueToSubtract);
    }

    /**
     * Calculates the change for a Average-type Metric when processing a purely subtractive event.
     *
     * @param rowMetrics
     *            The existing Metric values before the Cube Event processing.
     * @param metric
     *            The Metric defining the source data.
     * @param cube
     *            The Cube being processed.
     * @param event
     *            The Cube Event being processed.
     * @return The updated Metric value.
     */
    private static BigDecimal calculateAverageNumberMetric(@NonNull final Map<String, Object> rowMetrics,
            @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event) {
        final BigDecimal currentValue = (BigDecimal) rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) {
            return currentValue;
        }

        // (1) get the current count and (2) get the current sum
        final BigDecimal count = (BigDecimal) rowMetrics.get(metric.getParameterOneValue());
        final BigDecimal sum = (BigDecimal) rowMetrics.get(metric.getParameterTwoValue());

        // The average is (2)/(1); with no records left the metric is cleared
        if (count.signum() == 0) {
            return null;
        }
        return sum.divide(count, RoundingMode.HALF_DOWN);
    }

    /**
     * Calculates the change for a Average-type Currency Metric when processing a purely subtractive event.
     *
     * @param rowMetrics
     *            The existing Metric values before the Cube Event processing.
     * @param metric
     *            The Metric defining the source data.
     * @param cube
     *            The Cube being processed.
     * @param event
     *            The Cube Event being processed.
     * @return The updated Metric value.
     */
    private static NwCurrencyObject calculateAverageCurrencyMetric(@NonNull final Map<String, Object> rowMetrics,
            @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event) {
        final NwCurrencyObject currentValue = (NwCurrencyObject) rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) {
            return currentValue;
        }

        // (1) get the current count and (2) get the current sum
        final long count = ((BigDecimal) rowMetrics.get(metric.getParameterOneValue())).toBigInteger().longValue();
        final NwCurrencyObject sum = (NwCurrencyObject) rowMetrics.get(metric.getParameterTwoValue());

        // The average is (2)/(1); with no records left the metric is cleared
        if (count == 0) {
            return null;
        }
        return sum.divide(count);
    }

    /**
     * Calculates the change for a Set-type Metric when processing a purely subtractive event.
     *
     * @param rowMetrics
     *            The existing Metric values before the Cube Event processing.
     * @param metric
     *            The Metric defining the source data.
     * @param cube
     *            The Cube being processed.
     * @param event
     *            The Cube Event being processed.
     * @return The updated Metric value.
     */
    private static BigDecimal calculateSetNumberMetric(@NonNull final Map<String, Object> rowMetrics,
            @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event) {
        final BigDecimal currentValue = (BigDecimal) rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) {
            return currentValue;
        }

        // Get the relevant document from the event data
        final Document relevantData = event.getQualifiedDataForCube(cube.getName())
                .getDocument(metric.getParamOneDataSourceKey());
        if (relevantData == null) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING,
                    event.getTriggeringDataTable(), metric.getAliasField());
        }

        final BigDecimal valueToSet;
        // Get the value currently set
        final Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        if (parameterOneValue != null) {
            try {
                final BigDecimal valueToUnset = NwDataConversionUtils.attemptConversion(BigDecimal.class,
                        relevantData.get(metric.getParameterOneValue()));
                // If the value being unset is the value currently set, unset
                if (valueToUnset.equals(currentValue)) {
                    // Returning null clears the metric, so only removing the record whose value is
                    // currently set empties a Set metric; removing any other record leaves it
                    // untouched.
                    valueToSet = null;
                } else {
                    // Else, set to current value
                    valueToSet = currentValue;
                }
            } catch (final NwSysDataUtilsException e) {
                throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                        metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue());
            }
        } else {
            NwServerLogger.trace(() -> String.format(
                    "The parameter (%s.%s) for the set Metric aliased as %s on the Cube named %s is empty or missing. The old value will remain.",
                    metric.getParamOneDataSourceKey(), metric.getParameterOneValue(), metric.getAliasField(),
                    cube.getName()));
            // A null or missing source field cannot match the set value, so the current value is
            // kept.
            valueToSet = currentValue;
        }

        return valueToSet;
    }

    /**
     * Calculates the change for a Set-type currency Metric when processing a purely subtractive event.
     *
     * @param rowMetrics
     *            The existing Metric values before the Cube Event processing.
     * @param metric
     *            The Metric defining the source data.
     * @param cube
     *            The Cube being processed.
     * @param event
     *            The Cube Event being processed.
     * @return The updated Metric value.
     */
    private static NwCurrencyObject calculateSetCurrencyMetric(@NonNull final Map<String, Object> rowMetrics,
            @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event) {
        final NwCurrencyObject currentValue = (NwCurrencyObject) rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) {
            return currentValue;
        }

        // Get the relevant document from the event data
        final Document relevantData = event.getQualifiedDataForCube(cube.getName())
                .getDocument(metric.getParamOneDataSourceKey());
        if (relevantData == null) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING,
                    event.getTriggeringDataTable(), metric.getAliasField());
        }

        final NwCurrencyObject valueToSet;
        // Get the value currently set
        final Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        if (parameterOneValue != null) {
            try {
                // Like the sum case, the field must be a nested Document; other types fail with an
                // uncaught ClassCastException.
                final Document valueToSetDoc = (Document) relevantData.get(metric.getParameterOneValue());
                final NwCurrencyObject valueToUnset = NwDataUtils
                        .documentToObject(NwCurrencyObject.class, valueToSetDoc);

                // If the value being unset is the value currently set, unset
                if (valueToUnset.equals(currentValue)) {
                    valueToSet = null;
                } else {
                    // Else, set to current value
                    valueToSet = currentValue;
                }
            } catch (final NwSysDataUtilsException e) {
                throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                        metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue());
            }
        } else {
            NwServerLogger.trace(() -> String.format(
                    "The parameter (%s.%s) for the set Metric aliased as %s on the Cube named %s is empty or missing. The old value will remain.",
                    metric.getParamOneDataSourceKey(), metric.getParameterOneValue(), metric.getAliasField(),
                    cube.getName()));
            // Missing currency parameter keeps the existing set value.
            valueToSet = currentValue;
        }

        return valueToSet;
    }

}
