/*
 * Computes new values for a cube row's Number and Currency metrics from a single cube event by
 * applying the change to the row's current value rather than recomputing from all source data.
 * Both overridden entry points pick a static calculator from one of two dispatch tables, keyed by
 * the metric's aggregation function, and pass it the row's current values, the metric, the
 * inherited cube and the event. Every calculator first reads the row's current value under the
 * metric's alias. It returns that value unchanged when the event has no qualified data for this
 * cube under the metric's parameter-one data source key. The inherited cube must be loaded before
 * either entry point is called.
 */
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
 * Subclass of {@link CubeEventProcessor} that also processes transitional tables, applying metric changes additively
 */
class AdditiveCubeEventProcessor extends CubeEventProcessor
{
    /**
     * Number calculators keyed by aggregation function; Map.of yields an immutable table, so
     * supporting another aggregation means adding an entry here and a matching static method.
     */
    private static Map<CubeMetricAggregation, NumberMetricCalculatorFunction> numberMetricCalculatorMethods = Map.of(
            CubeMetricAggregation.CNT, AdditiveCubeEventProcessor::calculateCountNumberMetric,
            CubeMetricAggregation.SUM, AdditiveCubeEventProcessor::calculateSumNumberMetric,
            CubeMetricAggregation.AVG, AdditiveCubeEventProcessor::calculateAverageNumberMetric,
            CubeMetricAggregation.SET, AdditiveCubeEventProcessor::calculateSetNumberMetric
    );

    /**
     * Currency calculators have no CNT entry, so a Currency metric aggregated by CNT ends at the
     * UnsupportedOperationException in calculateCurrencyMetric.
     */
    private static Map<CubeMetricAggregation, CurrencyMetricCalculatorFunction> currencyMetricCalculatorMethods = Map.of(
            CubeMetricAggregation.SUM, AdditiveCubeEventProcessor::calculateSumCurrencyMetric,
            CubeMetricAggregation.AVG, AdditiveCubeEventProcessor::calculateAverageCurrencyMetric,
            CubeMetricAggregation.SET, AdditiveCubeEventProcessor::calculateSetCurrencyMetric
    );

    AdditiveCubeEventProcessor(@NonNull CubeEvent event)
    {
        super(event);
    }

    /**
     * Returning true opts this processor in to transitional-table processing handled by the base
     * class.
     */
    @Override
    protected boolean shouldProcessForTransitionalTable()
    {
        return true;
    }

    @Override
    protected BigDecimal calculateNumberMetric(Map<String, Object> rowMetrics, CubeMetric metric)
    {
        // The static calculators take cube as an argument and read its name, so an unloaded cube
        // is checked here with this message rather than surfacing inside a calculator.
        NwDebugUtils.requireNonEmpty(cube, "Cube must have been loaded before calling this method.");
        // Any aggregation absent from the Number table is rejected here instead of calling get and
        // applying a null function.
        if (!numberMetricCalculatorMethods.containsKey(metric.getAggregationFunction()))
            throw new UnsupportedOperationException(String.format(
                    "No %s Number-type Metric calculation function is implemented for %s.", metric.getAggregationFunction(),
                    this.getClass().getCanonicalName()));
        // The calculator's result is returned as the metric's new value for this row.
        return numberMetricCalculatorMethods.get(metric.getAggregationFunction())
                .apply(rowMetrics, metric, cube, event);
    }

    @Override
    protected NwCurrencyObject calculateCurrencyMetric(Map<String, Object> rowMetrics, CubeMetric metric)
    {
        NwDebugUtils.requireNonEmpty(cube, "Cube must have been loaded before calling this method.");
        // For example a CNT metric reaching this point throws, since only SUM, AVG and SET have
        // Currency calculators.
        if (!currencyMetricCalculatorMethods.containsKey(metric.getAggregationFunction()))
            throw new UnsupportedOperationException(String.format(
                    "No %s Currency-type Metric calculation function is implemented for %s.", metric.getAggregationFunction(),
                    this.getClass().getCanonicalName()));
        return currencyMetricCalculatorMethods.get(metric.getAggregationFunction())
                .apply(rowMetrics, metric, cube, event);
    }

    /**
     * Adds one whenever the event has qualified data for this cube under the parameter-one data
     * source key; e.g. a row at 3 becomes 4. Unlike the other calculators it never looks inside
     * that data, so a key mapped to null still counts.
     */
    private static BigDecimal calculateCountNumberMetric(@NonNull Map<String, Object> rowMetrics, @NonNull CubeMetric metric,
            @NonNull Cube cube, @NonNull CubeEvent event)
    {
        // The cast requires the row to hold Number metrics as BigDecimal.
        BigDecimal currentValue = (BigDecimal)rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) return currentValue;
        else return currentValue.add(BigDecimal.ONE);
    }

    /**
     * Adds the parameter-one field of the document under the parameter-one data source key,
     * converted to BigDecimal, to the current total; e.g. current 10.5 and a field that converts
     * to 2 gives 12.5.
     */
    private static BigDecimal calculateSumNumberMetric(@NonNull Map<String, Object> rowMetrics, @NonNull CubeMetric metric,
            @NonNull Cube cube, @NonNull CubeEvent event)
    {
        BigDecimal currentValue = (BigDecimal)rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) return currentValue;
        Document relevantData = event.getQualifiedDataForCube(cube.getName()).getDocument(metric.getParamOneDataSourceKey());
        // The key was found above, so a null here means it is mapped to no document; this is
        // reported against the triggering table and the metric's alias.
        if (relevantData == null)
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING, event.getTriggeringDataTable(), metric.getAliasField());
        Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        BigDecimal valueToAdd;
        if (parameterOneValue != null) {
            // A value that cannot be converted is rethrown as METRIC_PARAMETER_NOT_VALID_TYPE
            // naming the alias, data source key and field.
            try { valueToAdd = NwDataConversionUtils.attemptConversion(BigDecimal.class, parameterOneValue); }
            catch (NwSysDataUtilsException e) { throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                    metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue()); }
        } else {
            NwServerLogger.trace(() -> String.format("The parameter (%s.%s) for the sum Metric aliased as %s on the Cube named %s"
                    + " is empty or missing. Adding ZERO instead.", metric.getParamOneDataSourceKey(),
                    metric.getParameterOneValue(), metric.getAliasField(), cube.getName()));
            // An absent or null field contributes nothing, so the total stays as it was; the
            // fallback is logged only at trace level.
            valueToAdd = BigDecimal.ZERO;
        }
        return currentValue.add(valueToAdd);
    }

    /**
     * Currency counterpart of the Number sum: the field is expected to be an embedded Document
     * that converts to NwCurrencyObject, and the addition is done by NwCurrencyObject.add.
     */
    private static NwCurrencyObject calculateSumCurrencyMetric(@NonNull Map<String, Object> rowMetrics, @NonNull CubeMetric metric,
            @NonNull Cube cube, @NonNull CubeEvent event)
    {
        NwCurrencyObject currentValue = (NwCurrencyObject)rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) return currentValue;
        Document relevantData = event.getQualifiedDataForCube(cube.getName()).getDocument(metric.getParamOneDataSourceKey());
        if (relevantData == null)
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING, event.getTriggeringDataTable(), metric.getAliasField());
        Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        NwCurrencyObject valueToAdd;
        if (parameterOneValue != null) {
            try {
                // The field is read again and cast to Document before conversion; a conversion
                // failure maps to METRIC_PARAMETER_NOT_VALID_TYPE just as in the Number sum.
                Document valueToAddDoc = ((Document)relevantData.get(metric.getParameterOneValue()));
                valueToAdd = NwDataUtils.documentToObject(NwCurrencyObject.class, valueToAddDoc);
            } catch (NwSysDataUtilsException e) { throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                    metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue()); }
        } else {
            NwServerLogger.trace(() -> String.format("The parameter (%s.%s) for the sum Metric aliased as %s on the Cube named %s"
                    + " is empty or missing. Adding ZERO instead.", metric.getParamOneDataSourceKey(),
                    metric.getParameterOneValue(), metric.getAliasField(), cube.getName()));
            // NwCurrencyObject.ZERO keeps the total unchanged when the field is absent or null.
            valueToAdd = NwCurrencyObject.ZERO;
        }
        return currentValue.add(valueToAdd);
    }

    /**
     * Recomputes the average from the row's own values rather than from event data. Parameter one
     * names the row metric holding the count and parameter two the one holding the sum. The event
     * only decides whether this cube is affected at all.
     */
    private static BigDecimal calculateAverageNumberMetric(@NonNull Map<String, Object> rowMetrics, @NonNull CubeMetric metric,
            @NonNull Cube cube, @NonNull CubeEvent event)
    {
        BigDecimal currentValue = (BigDecimal)rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) return currentValue;
        BigDecimal count = (BigDecimal)rowMetrics.get(metric.getParameterOneValue());
        BigDecimal sum = (BigDecimal)rowMetrics.get(metric.getParameterTwoValue());
        // divide with only a rounding mode keeps the sum's scale, so a sum of 10 and a count of 4
        // give 2.5, rounded HALF_DOWN to 2, while a sum of 10.00 gives 2.50; a zero count makes
        // BigDecimal.divide throw ArithmeticException.
        return sum.divide(count, RoundingMode.HALF_DOWN);
    }

    /**
     * Currency average built the same way, reading the count and sum from the row under the
     * parameter-one and parameter-two names.
     */
    private static NwCurrencyObject calculateAverageCurrencyMetric(@NonNull Map<String, Object> rowMetrics, @NonNull CubeMetric metric,
            @NonNull Cube cube, @NonNull CubeEvent event)
    {
        NwCurrencyObject currentValue = (NwCurrencyObject)rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) return currentValue;
        // The count is truncated to a long through toBigInteger, so a stored count of 3.9 divides
        // the sum by 3.
        long count = ((BigDecimal)rowMetrics.get(metric.getParameterOneValue())).toBigInteger().longValue();
        NwCurrencyObject sum = (NwCurrencyObject)rowMetrics.get(metric.getParameterTwoValue());
        return sum.divide(count);
    }

    /**
     * Replaces the metric with the incoming parameter-one field converted to BigDecimal instead of
     * accumulating; e.g. current 7 and a field that converts to 5 gives 5.
     */
    private static BigDecimal calculateSetNumberMetric(@NonNull Map<String, Object> rowMetrics, @NonNull CubeMetric metric,
            @NonNull Cube cube, @NonNull CubeEvent event)
    {
        BigDecimal currentValue = (BigDecimal)rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) return currentValue;
        Document relevantData = event.getQualifiedDataForCube(cube.getName()).getDocument(metric.getParamOneDataSourceKey());
        if (relevantData == null)
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING, event.getTriggeringDataTable(), metric.getAliasField());
        Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        BigDecimal valueToSet;
        if (parameterOneValue != null) {
            try {
                valueToSet = NwDataConversionUtils.attemptConversion(BigDecimal.class, relevantData
                        .get(metric.getParameterOneValue()));
            } catch (NwSysDataUtilsException e) { throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                    metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue()); }
        } else {
            NwServerLogger.trace(() -> String.format("The parameter (%s.%s) for the set Metric aliased as %s on the Cube named %s"
                            + " is empty or missing. The old value will remain.", metric.getParamOneDataSourceKey(),
                    metric.getParameterOneValue(), metric.getAliasField(), cube.getName()));
            // An absent or null field leaves the metric as it was rather than clearing it.
            valueToSet = currentValue;
        }
        return valueToSet;
    }

    /**
     * Currency version of set: the field is expected to be an embedded Document, and the
     * NwCurrencyObject converted from it replaces the current value outright.
     */
    private static NwCurrencyObject calculateSetCurrencyMetric(@NonNull Map<String, Object> rowMetrics, @NonNull CubeMetric metric,
            @NonNull Cube cube, @NonNull CubeEvent event)
    {
        NwCurrencyObject currentValue = (NwCurrencyObject)rowMetrics.get(metric.getAliasField());
        if (!event.getQualifiedDataForCube(cube.getName()).containsKey(metric.getParamOneDataSourceKey())) return currentValue;
        Document relevantData = event.getQualifiedDataForCube(cube.getName()).getDocument(metric.getParamOneDataSourceKey());
        if (relevantData == null)
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RELEVANT_DATA_MISSING, event.getTriggeringDataTable(), metric.getAliasField());
        Object parameterOneValue = relevantData.get(metric.getParameterOneValue());
        NwCurrencyObject valueToSet;
        if (parameterOneValue != null) {
            try {
                Document valueToSetDoc = (Document)relevantData.get(metric.getParameterOneValue());
                valueToSet = NwDataUtils.documentToObject(NwCurrencyObject.class, valueToSetDoc);
            }
            catch (NwSysDataUtilsException e) { throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.METRIC_PARAMETER_NOT_VALID_TYPE,
                    metric.getAliasField(), metric.getParamOneDataSourceKey(), metric.getParameterOneValue()); }
        } else {
            NwServerLogger.trace(() -> String.format("The parameter (%s.%s) for the set Metric aliased as %s on the Cube named %s"
                            + " is empty or missing. The old value will remain.", metric.getParamOneDataSourceKey(),
                    metric.getParameterOneValue(), metric.getAliasField(), cube.getName()));
            valueToSet = currentValue;
        }
        return valueToSet;
    }
}
