package net.sysaza.utilities.data;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.types.Decimal128;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Conversions between the scalar values of documents: texts, numbers (of any number type) and
 * true/false values.
 */
public final class NwDataConversionUtils {

    private NwDataConversionUtils() {
    }

    /**
     * Converts the value to the given class: a number to another number type or to text, a text to
     * a number or true/false, a number to true/false (non-zero is true), anything to text.
     *
     * @return the converted value, or null for null
     * @throws NwSysDataUtilsException the value cannot be converted
     */
    @SuppressWarnings("unchecked")
    public static <T> @Nullable T attemptConversion(@NonNull Class<T> targetClass, @Nullable Object value)
            throws NwSysDataUtilsException {
        // Null converts to null for every target, primitive classes included.
        if (value == null) {
            return null;
        }
        // Primitive classes match no instance, so int.class becomes Integer.class before the
        // isInstance check and the comparisons below.
        final Class<?> target = wrapperOf(targetClass);
        try {
            // A value already of the target type is returned as it is. For a Number target that
            // means any number, unconverted.
            if (target.isInstance(value)) {
                return (T) value;
            }
            if (target == String.class) {
                // Decimal128 goes through BigDecimal.toPlainString, so 1E+3 becomes "1000" rather
                // than exponent form.
                return (T) (value instanceof Decimal128 ? toBigDecimal(value).toPlainString() : value.toString());
            }
            if (target == Boolean.class) {
                // Any non-zero number is true: -2 gives true and 0.00 gives false. Text must be
                // "true" or "false" in any case, so "yes" fails.
                return (T) (value instanceof Number ? Boolean.valueOf(toBigDecimal(value).signum() != 0)
                        : Boolean.valueOf(parseBoolean(value.toString())));
            }
            return (T) toNumber(target, toBigDecimal(value));
        } catch (IllegalArgumentException | ArithmeticException ex) {
            // Bad numeric text throws NumberFormatException, an IllegalArgumentException, and the
            // exact conversions throw ArithmeticException. Both become CONVERSION_FAILED.
            throw new NwSysDataUtilsException(ex, NwSysDataUtilsException.ErrorCode.CONVERSION_FAILED,
                    String.valueOf(value), targetClass.getSimpleName());
        }
    }

    private static boolean parseBoolean(String text) {
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException(text);
    }

    /** @return the class of boxed values of a primitive class, or the class itself */
    static Class<?> wrapperOf(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class
                : type == boolean.class ? Boolean.class : type == float.class ? Float.class
                : type == short.class ? Short.class : type == byte.class ? Byte.class : Character.class;
    }

    /** @return a number, Decimal128 or numeric text as a BigDecimal */
    static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Decimal128) {
            return ((Decimal128) value).bigDecimalValue();
        }
        if (value instanceof Double || value instanceof Float) {
            // valueOf goes through the double's decimal text, so 0.1 stays 0.1. A Float is widened
            // first, so 0.1f gives 0.10000000149011612. NaN and infinity throw
            // NumberFormatException.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return value instanceof BigInteger ? new BigDecimal((BigInteger) value) : BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof String) {
            // Surrounding blanks are trimmed, so " 42 " converts.
            return new BigDecimal(((String) value).trim());
        }
        throw new IllegalArgumentException(value.getClass().getName());
    }

    /** @return the number as an instance of the given number class (a boxed class or Number) */
    static Number toNumber(Class<?> target, BigDecimal number) {
        if (target == Integer.class) {
            // Integer, Short and Byte are exact: 1.5, or 70000 as a Short, throws
            // ArithmeticException. Long and BigInteger drop any fraction without failing, so 1.9
            // gives 1.
            return number.intValueExact();
        }
        if (target == Long.class) {
            return number.longValue();
        }
        if (target == Double.class || target == Number.class) {
            // A Number target yields a Double.
            return number.doubleValue();
        }
        if (target == Float.class) {
            return number.floatValue();
        }
        if (target == Short.class) {
            return number.shortValueExact();
        }
        if (target == Byte.class) {
            return number.byteValueExact();
        }
        if (target == BigDecimal.class) {
            return number;
        }
        if (target == BigInteger.class) {
            return number.toBigInteger();
        }
        // Character and any other target end here and fail as CONVERSION_FAILED.
        throw new IllegalArgumentException(target.getName());
    }
}
