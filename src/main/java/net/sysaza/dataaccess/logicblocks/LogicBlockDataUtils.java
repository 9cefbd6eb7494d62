package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException.ErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObjectBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.Decimal128;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Conversions and comparisons of the values logic blocks work with: numbers given as numbers,
 * numeric text or components, and currency documents (CurrencyCode, CurrencyValue in minor units,
 * CurrencyDecimals, CurrencyBigDecimalValue).
 */
public final class LogicBlockDataUtils {

    /**
     * SMALL covers 0 to 19 by index. TENS is indexed by the tens digit; its first two slots are
     * unused because numbers below 20 come from SMALL. SCALES names each group of three digits,
     * with index 0 for the units.
     */
    private static final String[] SMALL = {"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight",
        "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen",
        "Nineteen"};
    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty",
        "Ninety"};
    private static final String[] SCALES = {"", "Thousand", "Million", "Billion", "Trillion", "Quadrillion"};

    private LogicBlockDataUtils() {
    }

    /**
     * @return the value as a Double: numbers as they are, text parsed (blank text gives null),
     *     components by their value; null gives null
     * @throws NwSysLBRunTimeException FAILED_SAFE_NUMBER for anything else
     */
    public static @Nullable Double getSafeNumber(@Nullable Object value) throws NwSysLBRunTimeException {
        BigDecimal number = toBigDecimal(value);
        // doubleValue can lose digits: 0.1 stays 0.1, but a 20-digit numeric text is rounded to
        // the nearest double.
        return number == null ? null : number.doubleValue();
    }

    /**
     * Like {@link #getSafeNumber(Object)}, but gives defaultValue instead of null and instead of
     * failing on a value that is not a number.
     */
    public static Double getSafeNumber(@Nullable Object value, Double defaultValue) {
        // Both null and a failed conversion give the default, so a null default can still return
        // null.
        try {
            Double number = getSafeNumber(value);
            return number == null ? defaultValue : number;
        } catch (NwSysLBRunTimeException ex) {
            return defaultValue;
        }
    }

    /**
     * @return the value rounded to a whole number (half up)
     * @throws NwSysLBRunTimeException FAILED_SAFE_NUMBER for null or a value that is not a number
     */
    public static long getSafeLong(@Nullable Object value) throws NwSysLBRunTimeException {
        Long result = getNullableSafeLong(value);
        if (result == null) {
            throw new NwSysLBRunTimeException(ErrorCode.FAILED_SAFE_NUMBER, "null");
        }
        return result;
    }

    /**
     * Like {@link #getSafeLong(Object)}, but null (or blank text) gives null.
     */
    public static @Nullable Long getNullableSafeLong(@Nullable Object value) throws NwSysLBRunTimeException {
        BigDecimal number = toBigDecimal(value);
        try {
            // HALF_UP rounds a tie away from zero: 2.5 gives 3 and -2.5 gives -3. longValueExact
            // throws past the long range, and that is reported as FAILED_SAFE_NUMBER.
            return number == null ? null : number.setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException ex) {
            throw new NwSysLBRunTimeException(ex, ErrorCode.FAILED_SAFE_NUMBER, String.valueOf(value));
        }
    }

    /**
     * @return the value rounded to a whole number (half up)
     * @throws NwSysLBRunTimeException FAILED_SAFE_NUMBER for null, a value that is not a number or
     *     one out of the int range
     */
    public static int getSafeInteger(@Nullable Object value) throws NwSysLBRunTimeException {
        long result = getSafeLong(value);
        // The int cast keeps the low 32 bits, so only an in-range value survives the round trip:
        // 3000000000 becomes -1294967296 and is rejected.
        if (result != (int) result) {
            throw new NwSysLBRunTimeException(ErrorCode.FAILED_SAFE_NUMBER, String.valueOf(value));
        }
        return (int) result;
    }

    private static @Nullable BigDecimal toBigDecimal(@Nullable Object value) throws NwSysLBRunTimeException {
        // A component is unwrapped once, to its value.
        Object raw = value instanceof Component component ? component.getValue() : value;
        try {
            // Blank text counts as no value rather than as a failure.
            if (raw == null || raw instanceof String text && StringUtils.isBlank(text)) {
                return null;
            }
            if (raw instanceof BigDecimal decimal) {
                return decimal;
            }
            if (raw instanceof Decimal128 decimal) {
                return decimal.bigDecimalValue();
            }
            if (raw instanceof Double || raw instanceof Float) {
                // valueOf(double) goes through the shortest decimal text, so 0.1 gives 0.1 rather
                // than its binary expansion. A Float is widened first, so 0.1f gives
                // 0.10000000149011612. NaN and the infinities throw NumberFormatException, which
                // is reported as FAILED_SAFE_NUMBER.
                return BigDecimal.valueOf(((Number) raw).doubleValue());
            }
            if (raw instanceof Number number) {
                // Other numbers are taken by longValue, which drops any fraction.
                return BigDecimal.valueOf(number.longValue());
            }
            if (raw instanceof String text) {
                // Trimmed first, and exponent form is accepted, so " 1e3 " gives 1E+3.
                return new BigDecimal(text.trim());
            }
        } catch (NumberFormatException | ArithmeticException ex) {
            throw new NwSysLBRunTimeException(ex, ErrorCode.FAILED_SAFE_NUMBER, String.valueOf(raw));
        }
        // Reached for any type not handled above, e.g. a Boolean.
        throw new NwSysLBRunTimeException(ErrorCode.FAILED_SAFE_NUMBER, String.valueOf(raw));
    }

    /**
     * Compares two numbers with eq, ne, lt, le, gt or ge (any case).
     */
    public static boolean validNumbersConditionalComparison(@NonNull Number value1, @NonNull Number value2,
            @NonNull String conditionalOperator) throws NwSysLBRunTimeException {
        // Whole numbers compare as longs because doubles above 2^53 lose precision:
        // 9007199254740993 and 9007199254740992 are equal as doubles. Otherwise Double.compare
        // treats NaN as equal to itself and -0.0 as less than 0.0.
        int comparison = isWhole(value1) && isWhole(value2) ? Long.compare(value1.longValue(), value2.longValue())
            : Double.compare(value1.doubleValue(), value2.doubleValue());
        Boolean result = compare(comparison, conditionalOperator);
        if (result == null) {
            throw new NwSysLBRunTimeException(ErrorCode.INVALID_CONDITIONAL_OPERATOR, conditionalOperator);
        }
        return result;
    }

    /**
     * Compares the amounts of two currency documents (of the same code) with eq, ne, lt, le, gt or
     * ge (any case).
     */
    public static boolean validCurrencyTypesConditionalComparison(@NonNull Document currency1,
            @NonNull Document currency2, @NonNull String conditionalOperator) throws NwSysLBRunTimeException {
        // compareTo ignores scale, so 1.50 equals 1.5; the currency codes are not checked here.
        Boolean result = compare(currencyAmount(currency1).compareTo(currencyAmount(currency2)), conditionalOperator);
        if (result == null) {
            throw new NwSysLBRunTimeException(ErrorCode.INVALID_CONDITIONAL_OPERATOR_CURRENCY, conditionalOperator);
        }
        return result;
    }

    private static boolean isWhole(Number number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
    }

    /**
     * Returns null for an unknown operator, so each caller can raise its own error code.
     */
    private static @Nullable Boolean compare(int comparison, String conditionalOperator) {
        switch (StringUtils.lowerCase(conditionalOperator)) {
            case "eq":
                return comparison == 0;
            case "ne":
                return comparison != 0;
            case "lt":
                return comparison < 0;
            case "le":
                return comparison <= 0;
            case "gt":
                return comparison > 0;
            case "ge":
                return comparison >= 0;
            default:
                return null;
        }
    }

    /**
     * @return the value as a currency document: documents (and maps) as they are, currency
     *     objects and components converted, JSON text parsed; null gives null
     * @throws NwSysLBRunTimeException INVALID_CURRENCY_OBJECT for anything else
     */
    @SuppressWarnings("unchecked")
    public static @Nullable Document convertToCurrencyType(@Nullable Object value) throws NwSysLBRunTimeException {
        Object raw = value instanceof Component component ? component.getValue() : value;
        try {
            if (raw == null) {
                return null;
            }
            if (raw instanceof Document document) {
                return document;
            }
            if (raw instanceof Map<?, ?> map) {
                // The map's keys are taken to be strings.
                return new Document((Map<String, Object>) map);
            }
            if (raw instanceof NwCurrencyObject || raw instanceof NwCurrencyObjectBuilder) {
                return NwDataUtils.objectToDocument(raw);
            }
            // Only text starting with "{" after trimming is parsed. Malformed JSON fails in parse
            // and is reported as INVALID_CURRENCY_OBJECT, as is any other text.
            if (raw instanceof String text && text.trim().startsWith("{")) {
                return Document.parse(text);
            }
        } catch (NwSysDataUtilsException | RuntimeException ex) {
            throw new NwSysLBRunTimeException(ex, ErrorCode.INVALID_CURRENCY_OBJECT, String.valueOf(raw));
        }
        throw new NwSysLBRunTimeException(ErrorCode.INVALID_CURRENCY_OBJECT, String.valueOf(raw));
    }

    /**
     * @return the amount of the currency document, or null when it has none
     * @throws IllegalArgumentException when the amount is not a number
     */
    public static @Nullable Double getCurrencyValueAsDouble(@Nullable Document currency) {
        // A document with neither amount field gives null here, while currencyAmount alone would
        // give zero.
        if (currency == null || currency.get("CurrencyBigDecimalValue") == null && currency.get("CurrencyValue") == null) {
            return null;
        }
        try {
            return currencyAmount(currency).doubleValue();
        } catch (NwSysLBRunTimeException ex) {
            // Rethrown unchecked, keeping the conversion failure as the cause.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * The decimal amount, else the minor units scaled by the decimals.
     */
    private static BigDecimal currencyAmount(Document currency) throws NwSysLBRunTimeException {
        // The decimal amount wins over the minor units when both are present.
        BigDecimal amount = toBigDecimal(currency.get("CurrencyBigDecimalValue"));
        if (amount != null) {
            return amount;
        }
        BigDecimal minorUnits = toBigDecimal(currency.get("CurrencyValue"));
        if (minorUnits == null) {
            return BigDecimal.ZERO;
        }
        Number decimals = currency.get("CurrencyDecimals", Number.class);
        // 12345 minor units with 2 decimals is 123.45; without decimals the units are taken as
        // they are.
        return decimals == null ? minorUnits : minorUnits.movePointLeft(decimals.intValue());
    }

    /**
     * Writes the amount as on a check, e.g. 1234.56 as "One Thousand Two Hundred Thirty-Four and
     * 56/100".
     */
    public static @NonNull String currencyToText(@NonNull NwCurrencyObjectBuilder currency) {
        // Same precedence as currencyAmount; minor units 123456 with 2 decimals give 1234.56.
        BigDecimal amount = currency.getCurrencyBigDecValue() != null ? currency.getCurrencyBigDecValue()
            : currency.getCurrencyValue() == null ? BigDecimal.ZERO
            : BigDecimal.valueOf(currency.getCurrencyValue(), currency.getCurrencyDecimals() == null ? 0
                : currency.getCurrencyDecimals());
        // Rounded to cents first: 1234.565 becomes 1234.57.
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        BigDecimal absolute = amount.abs();
        long whole = absolute.longValue();
        // The fraction as cents, e.g. 0.56 gives 56. The sign is added separately, so -5.5 gives
        // "Negative Five and 50/100".
        int cents = absolute.subtract(BigDecimal.valueOf(whole)).movePointRight(2).intValue();
        return (amount.signum() < 0 ? "Negative " : "") + wholeToWords(whole) + " and "
            + String.format("%02d", cents) + "/100";
    }

    private static String wholeToWords(long number) {
        if (number == 0) {
            return SMALL[0];
        }
        StringBuilder words = new StringBuilder();
        long rest = number;
        // Takes three digits at a time from the right and puts each group's words in front. For
        // 1234, "Two Hundred Thirty-Four" comes first, then "One Thousand" goes before it. Zero
        // groups are skipped, so 1000000 gives "One Million".
        for (int scale = 0; rest > 0; scale++, rest /= 1000) {
            int group = (int) (rest % 1000);
            if (group != 0) {
                String groupWords = groupToWords(group) + (SCALES[scale].isEmpty() ? "" : " " + SCALES[scale]);
                words.insert(0, words.length() == 0 ? groupWords : groupWords + " ");
            }
        }
        return words.toString();
    }

    private static String groupToWords(int group) {
        StringBuilder words = new StringBuilder();
        // 105 gives "One Hundred Five"; 40 gives "Forty" with no hyphen.
        if (group >= 100) {
            words.append(SMALL[group / 100]).append(" Hundred");
            group %= 100;
            if (group > 0) {
                words.append(' ');
            }
        }
        if (group >= 20) {
            words.append(TENS[group / 10]);
            if (group % 10 > 0) {
                words.append('-').append(SMALL[group % 10]);
            }
        } else if (group > 0) {
            words.append(SMALL[group]);
        }
        return words.toString();
    }
}
