package net.sysaza.metadata.dataitemtypes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An immutable currency amount, stored as a currency document: the code, the amount in minor units
 * ("CurrencyValue", e.g. 1234 for 12.34 with 2 decimals), the number of decimals, and the amount as a
 * decimal ("CurrencyBigDecimalValue", which may carry more digits than the decimals, e.g. after a
 * division).
 * <p>
 * Arithmetic between two amounts takes the code of the one that has one, and the larger number of
 * decimals; amounts of two different codes cannot be combined.
 */
@NwDataEnabled
public final class NwCurrencyObject {

    /**
     * Used for the minor units and for divide(long); the other divisions and multiply take the
     * caller's mode.
     */
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;

    /** No code, no decimals, zero amount. */
    public static final NwCurrencyObject ZERO = new NwCurrencyObject("", 0L, 0);

    @NwDataField(key = "CurrencyCode", type = NwDataFieldType.TEXT)
    private String code;

    @NwDataField(key = "CurrencyValue", type = NwDataFieldType.NUMBER)
    private long value;

    @NwDataField(key = "CurrencyDecimals", type = NwDataFieldType.NUMBER)
    private int decimals;

    @NwDataField(key = "CurrencyBigDecimalValue")
    private BigDecimal currencyBigDecValue;

    private NwCurrencyObject() {
        // for NwDataUtils
    }

    /**
     * @param value the amount in minor units.
     */
    public NwCurrencyObject(@NonNull String code, long value, int decimals) {
        // For example code, 1234 and 2 give the decimal amount 12.34.
        this(code, BigDecimal.valueOf(value, decimals), decimals);
    }

    NwCurrencyObject(@NonNull String code, @NonNull BigDecimal amount, int decimals) {
        this.code = code;
        this.decimals = decimals;
        this.currencyBigDecValue = amount;
        // The minor units are the amount rounded half up to the decimals, e.g. 12.345 with 2
        // decimals gives 1235. An unscaled value beyond the long range keeps only its low 64 bits.
        this.value = amount.setScale(decimals, ROUNDING_MODE).unscaledValue().longValue();
    }

    /**
     * A document with no decimal amount takes it from the minor units.
     */
    @NwDataPostDeserialization
    private void init() {
        // After this the code is never null, which getCode, combinedCode and equals rely on.
        if (code == null) {
            code = "";
        }
        if (currencyBigDecValue == null) {
            // For example CurrencyValue 1234 with CurrencyDecimals 2 gives 12.34.
            currencyBigDecValue = BigDecimal.valueOf(value, decimals);
        }
    }

    public @NonNull String getCode() {
        return code;
    }

    /**
     * @return the amount in minor units.
     */
    public long getValue() {
        return value;
    }

    public int getDecimals() {
        return decimals;
    }

    public @NonNull BigDecimal getCurrencyBigDecValue() {
        return currencyBigDecValue;
    }

    public @NonNull NwCurrencyObject add(@NonNull NwCurrencyObject other) {
        // For example 1.5 with 1 decimal plus 2.25 with 2 decimals gives 3.75 with 2 decimals. Two
        // different codes throw ArithmeticException.
        return new NwCurrencyObject(combinedCode(other), currencyBigDecValue.add(other.currencyBigDecValue),
            Math.max(decimals, other.decimals));
    }

    public @NonNull NwCurrencyObject subtract(@NonNull NwCurrencyObject other) {
        return new NwCurrencyObject(combinedCode(other), currencyBigDecValue.subtract(other.currencyBigDecValue),
            Math.max(decimals, other.decimals));
    }

    /**
     * @return this amount times the factor, to the given number of decimal places.
     */
    public @NonNull NwCurrencyObject multiply(@NonNull BigDecimal factor, int scale, @NonNull RoundingMode roundingMode) {
        // This amount's decimals and code are kept. The decimal amount has the given scale, and
        // the minor units are rounded to the decimals: 10.00 times 0.333 at scale 4 gives 3.3300
        // and 333.
        return new NwCurrencyObject(code, currencyBigDecValue.multiply(factor).setScale(scale, roundingMode), decimals);
    }

    /**
     * @return this amount divided by the divisor, to the given number of decimal places.
     */
    public @NonNull NwCurrencyObject divide(@NonNull BigDecimal divisor, int scale, @NonNull RoundingMode roundingMode) {
        // A zero divisor throws ArithmeticException.
        return new NwCurrencyObject(code, currencyBigDecValue.divide(divisor, scale, roundingMode), decimals);
    }

    /**
     * @return this amount divided by the count, to this amount's decimals, e.g. an average.
     */
    public @NonNull NwCurrencyObject divide(long count) {
        // For example 10.00 divided by 3 gives 3.33. A count of zero throws ArithmeticException.
        return new NwCurrencyObject(code, currencyBigDecValue.divide(BigDecimal.valueOf(count), decimals, ROUNDING_MODE), decimals);
    }

    /**
     * @return the ratio of this amount to another of the same currency, to the given number of decimal places.
     */
    public @NonNull BigDecimal divide(@NonNull NwCurrencyObject other, int scale, @NonNull RoundingMode roundingMode) {
        // Called only for its check, so a ratio of two different codes throws.
        combinedCode(other);
        return currencyBigDecValue.divide(other.currencyBigDecValue, scale, roundingMode);
    }

    private @NonNull String combinedCode(@NonNull NwCurrencyObject other) {
        // An empty code takes the other's code, which may itself be empty.
        if (StringUtils.isEmpty(code)) {
            return other.code;
        }
        if (StringUtils.isEmpty(other.code) || code.equals(other.code)) {
            return code;
        }
        throw new ArithmeticException(String.format("Cannot combine the currencies %s and %s.", code, other.code));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NwCurrencyObject)) {
            return false;
        }
        NwCurrencyObject that = (NwCurrencyObject) o;
        // compareTo makes 12.3 and 12.30 match. The code, minor units and decimals must still be
        // the same.
        return value == that.value && decimals == that.decimals && code.equals(that.code)
            && currencyBigDecValue.compareTo(that.currencyBigDecValue) == 0;
    }

    @Override
    public int hashCode() {
        // The decimal amount is left out because BigDecimal.hashCode depends on the scale, while
        // equals ignores the scale.
        return Objects.hash(code, value, decimals);
    }
}
