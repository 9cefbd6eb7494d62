/*
 * Checks a number against an optional lower or upper bound and throws a number-handler exception
 * naming the field and the offending value when the bound is broken. The long and double overloads
 * follow the same rules. A false has-flag skips the check, an exclusive bound also rejects
 * equality, and an inclusive bound accepts it.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A class containing a collection of utility functions for validating number bounds.
 *
 */
public class NumberHandlerUtilities {

    private NumberHandlerUtilities() {
        // utility class, not instantiable
    }

    public static void validateMax(String name, long value, long maxValue, boolean hasMax,
            boolean isMaxExclusive) throws NwException {
        if (!hasMax) {
            return;
        }

        if (isMaxExclusive) {
            // With an exclusive max of 10, both 10 and 11 fail with the less-than code, while 9
            // passes.
            if (value > maxValue || value == maxValue) {
                throw new NwSysNumberHandlerException(
                        NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_LESS_THAN_MAX,
                        name, Long.toString(value));
            }
        } else {
            if (value > maxValue) {
                throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_LESS_THAN_OR_EQUAL_MAX,
                        name, Long.toString(value));
            }
        }
    }

    /**
     * Mirrors validateMax for the lower bound: with an inclusive min of 0, the value -1 fails and
     * 0 passes.
     */
    public static void validateMin(String name, long value, long minValue, boolean hasMin,
            boolean isMinExclusive) throws NwException {
        if (!hasMin) {
            return;
        }

        if (isMinExclusive) {
            if (value < minValue || value == minValue) {
                throw new NwSysNumberHandlerException(
                        NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_GREATER_THAN_MIN,
                        name, Long.toString(value));
            }
        } else {
            if (value < minValue) {
                throw new NwSysNumberHandlerException(
                        NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_GREATER_THAN_OR_EQUAL_MIN,
                        name, Long.toString(value));
            }
        }
    }

    public static void validateMax(String name, double value, double maxValue, boolean hasMax,
            boolean isMaxExclusive) throws NwException  {
        if (!hasMax) {
            return;
        }

        // Double.compare orders NaN above every number and -0.0 below 0.0, so NaN breaks any max
        // here, while an inclusive max of -0.0 rejects 0.0.
        int compareVal = Double.compare(value, maxValue);
        if (isMaxExclusive) {
            if (compareVal >= 0) {
                throw new NwSysNumberHandlerException(
                        NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_LESS_THAN_MAX,
                        name, Double.toString(value));
            }
        } else {
            if (compareVal > 0) {
                throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_LESS_THAN_OR_EQUAL_MAX,
                        name, Double.toString(value));
            }
        }
    }

    public static void validateMin(String name, double value, double minValue, boolean hasMin,
            boolean isMinExclusive) throws NwException  {
        if (!hasMin) {
            return;
        }

        // Under Double.compare, NaN passes any min and an inclusive min of 0.0 rejects -0.0; with
        // an exclusive min of 1.5, the value 1.5 fails and 1.6 passes.
        int compareVal = Double.compare(value, minValue);
        if (isMinExclusive) {
            if (compareVal <= 0) {
                throw new NwSysNumberHandlerException(
                        NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_GREATER_THAN_MIN,
                        name, Double.toString(value));
            }
        } else {
            if (compareVal < 0) {
                throw new NwSysNumberHandlerException(
                        NwSysNumberHandlerException.ErrorCode.NUMBER_MUST_BE_GREATER_THAN_OR_EQUAL_MIN,
                        name, Double.toString(value));
            }
        }
    }
}
