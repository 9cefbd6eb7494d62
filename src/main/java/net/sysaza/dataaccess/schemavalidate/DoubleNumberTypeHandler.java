/*
 * Validates and normalizes decimal number fields against optional minimum and maximum bounds read
 * from a schema document. It converts whole numbers to doubles and rounds values to the configured
 * precision. The constructor reads the bounds once. validate then sends a single value, or each
 * element of an ArrayList for multi fields, through validateSingle, which checks the bounds with
 * NumberHandlerUtilities and rounds with roundValue. Converted single values are written back into
 * the parent document under the field name, while list elements are replaced in place.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Type handler for decimal number fields. Works on single values as well as on lists of values
 * when the field is a multi field.
 *
 */
@SuppressWarnings({"PMD.AtLeastOneConstructor", "PMD.AvoidDuplicateLiterals"})
public class DoubleNumberTypeHandler implements BaseTypeHandler, Serializable {
    // Decimal places kept when rounding; at PRECISION_UNLIMITED or above, Double input is returned
    // untouched.
    private int dataPrecision = 0; // suppress PMD InitializationWrapper
    private static final int PRECISION_UNLIMITED = 15;

    private static final String MIN_EXCLUISIVE = "MinExclusive";
    private static final String MAX_EXCLUISIVE = "MaxExclusive";
    private boolean isMinExclusive;
    private boolean isMaxExclusive;
    private double minAsPrimitive;
    private boolean hasMin = false; // suppress PMD InitializationWrapper
    private double maxAsPrimitive;
    private boolean hasMax = false; // suppress PMD InitializationWrapper
    private boolean isMulti = false;

    // A null document leaves every default in place (no bounds, precision 0, single-value mode),
    // so the precision and isMulti arguments are ignored as well.
    DoubleNumberTypeHandler(Document doc, int precision, boolean isMulti) {
        if (doc == null) {
            return;
        }

        this.isMulti = isMulti;
        dataPrecision = precision;

        isMinExclusive = doc.getBoolean(MIN_EXCLUISIVE, false);
        Object minValue = doc.get("NumberMin");
        Double doubleValue = getMinMaxValue(minValue);
        if (doubleValue != null) {
            hasMin = true;
            minAsPrimitive = doubleValue.doubleValue();
        }
        isMaxExclusive = doc.getBoolean(MAX_EXCLUISIVE, false);
        Object maxValue = doc.get("NumberMax");
        doubleValue = getMinMaxValue(maxValue);
        if (doubleValue != null) {
            hasMax = true;
            maxAsPrimitive = doubleValue.doubleValue();
        }

    }

    // Widens Integer and Long bounds to double and unboxes Double; any other type, including null,
    // returns null, so the caller records no bound.
    private static Double getMinMaxValue(Object MinMaxValue) {
        Double actualValue = null;
        if(MinMaxValue!=null) {
            if(MinMaxValue instanceof Integer) {
                int temp = ((Integer)MinMaxValue).intValue();
                actualValue = (double) temp;
            } else if(MinMaxValue instanceof Long) {
                long temp = ((Long)MinMaxValue).longValue();
                actualValue = (double) temp;
            } else if(MinMaxValue instanceof Double) {
                actualValue = ((Double)MinMaxValue).doubleValue();
            }
        }
        return actualValue;
    }

    @Override
    public Object validate(NwContext nwCtx, DataDictBuilder ddDict,  Object value, Document parentDoc)
            throws NwException {
        if (value == null) {
            return null;
        }

        if (ddDict == null || parentDoc == null) {
            throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.WHOLE_NUMBER_PARAMETERS_NULL);
        }

        Object newVal = null;
        // Only an ArrayList counts as a multi value; with isMulti false, or with another
        // collection type, the value goes to validateSingle and fails the number check. The list
        // is edited in place, so parentDoc needs no update.
        if (isMulti && value instanceof ArrayList<?>) {
            @SuppressWarnings("unchecked")
            ArrayList<Object> values = (ArrayList<Object>) value;
            multiLookupHandler(values, ddDict.getName());
            return value;
        } else { // not multiple values
            newVal = validateSingle(value, ddDict.getName());
            // Identity, not equality, decides the write-back. An Integer 5 becomes Double 5.0 and
            // is stored; a Double at precision below 15 is rounded and reboxed as a new object, so
            // it is written back even when the number is unchanged.
            if(newVal != value) { // value was converted or rounded
                parentDoc.put(ddDict.getName(), newVal);
            }
        }
        return newVal;
    }

    private void multiLookupHandler(ArrayList<Object> value, String name) throws NwException {
        Object newVal = null;
        int cnt = 0;
        // cnt tracks the index so a converted element can be replaced with set; set keeps the size
        // the same, so the enhanced-for loop is not disturbed.
        for (Object individual : value) {
            newVal = validateSingle(individual, name);
            if(newVal != individual) { // value was converted or rounded
                value.set(cnt, newVal);
            }
            cnt++;
        }
    }

    private Object validateSingle(Object value, String name) throws NwException {
        // Doubles are bounds-checked before rounding: with an inclusive max of 2.34 and precision
        // 2, the value 2.341 fails even though it would round to 2.34.
        if (value instanceof Double) {
            double valueDouble = ((Double) value).doubleValue();
            NumberHandlerUtilities.validateMax(name, valueDouble, maxAsPrimitive, hasMax,
                    isMaxExclusive);
            NumberHandlerUtilities.validateMin(name, valueDouble, minAsPrimitive, hasMin,
                    isMinExclusive);
            if (dataPrecision >= PRECISION_UNLIMITED) {
                return value;
            } else {
                value = roundValue(valueDouble);
            }
        } else { // must be an Integer or Long instance
            long valueAsPrimitive;
            if (value instanceof Long) {
                valueAsPrimitive = ((Long) value).longValue();
            } else if (value instanceof Integer) {
                valueAsPrimitive = ((Integer) value).intValue();
            } else {
                throw new NwSysNumberHandlerException(
                        NwSysNumberHandlerException.ErrorCode.MUST_BE_NUMBER, name);
            }
            // Whole numbers are stored as doubles
            if (dataPrecision > 0) {
                // For whole numbers the conversion happens first, so 7 becomes 7.0, and the bounds
                // are then checked on that double.
                value = roundValue(valueAsPrimitive);
            } else {
                value = (double) valueAsPrimitive;
            }

            NumberHandlerUtilities.validateMax(name, ((Double) value).doubleValue(), maxAsPrimitive,
                    hasMax, isMaxExclusive);
            NumberHandlerUtilities.validateMin(name, ((Double) value).doubleValue(), minAsPrimitive,
                    hasMin, isMinExclusive);
        }
        return value;
    }

    // BigDecimal.valueOf works from the double's shortest decimal string, so 2.345 at precision 2
    // rounds HALF_UP to 2.35 instead of following the binary approximation.
    private double roundValue(double value) {
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(dataPrecision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    // When hasMin or hasMax is false, the matching bound getter returns 0.0.
    public boolean isHasMin() {
        return hasMin;
    }

    public boolean isHasMax() {
        return hasMax;
    }

    public double getMinAsPrimitive() {
        return minAsPrimitive;
    }

    public double getMaxAsPrimitive() {
        return maxAsPrimitive;
    }

    public boolean isMinExclusive() {
        return isMinExclusive;
    }

    public boolean isMaxExclusive() {
        return isMaxExclusive;
    }

    @Override
    public Object checkDefault(Document doc) {
        if(doc == null) {
            return null;
        }
        return doc.get("DefaultNumber");
    }
}
