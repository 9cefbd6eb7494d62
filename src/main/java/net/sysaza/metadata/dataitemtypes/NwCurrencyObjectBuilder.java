package net.sysaza.metadata.dataitemtypes;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A currency document being built, with the keys of NwCurrencyObject; any part may be missing. The
 * decimal amount is the primary value: setting it or the decimals brings the minor units
 * ("CurrencyValue") in line.
 */
@NwDataEnabled
public class NwCurrencyObjectBuilder {

    @NwDataField(key = "CurrencyCode", type = NwDataFieldType.TEXT)
    private String currencyCode;

    @NwDataField(key = "CurrencyValue", type = NwDataFieldType.NUMBER)
    private Long currencyValue;

    @NwDataField(key = "CurrencyDecimals", type = NwDataFieldType.NUMBER)
    private Integer currencyDecimals;

    @NwDataField(key = "CurrencyBigDecimalValue")
    private BigDecimal currencyBigDecValue;

    /**
     * A document with minor units and decimals but no decimal amount takes the amount from them.
     */
    @NwDataPostDeserialization
    private void init() {
        // With either part missing the amount stays null, and build falls back to zero.
        if (currencyBigDecValue == null && currencyValue != null && currencyDecimals != null) {
            currencyBigDecValue = BigDecimal.valueOf(currencyValue, currencyDecimals);
        }
    }

    public @Nullable String getCurrencyCode() {
        return currencyCode;
    }

    public NwCurrencyObjectBuilder setCurrencyCode(@Nullable String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    /**
     * @return the amount in minor units.
     */
    public @Nullable Long getCurrencyValue() {
        return currencyValue;
    }

    public NwCurrencyObjectBuilder setCurrencyValue(@Nullable Long currencyValue) {
        // Not synced: a later setCurrencyBigDecValue or setCurrencyDecimals recomputes it from the
        // amount when there is one.
        this.currencyValue = currencyValue;
        return this;
    }

    public @Nullable Integer getCurrencyDecimals() {
        return currencyDecimals;
    }

    /**
     * Sets the decimals and rounds the decimal amount to them.
     */
    public NwCurrencyObjectBuilder setCurrencyDecimals(@Nullable Integer currencyDecimals, @NonNull RoundingMode roundingMode) {
        this.currencyDecimals = currencyDecimals;
        if (currencyDecimals != null && currencyBigDecValue != null) {
            // Rounds with the caller's mode, e.g. 12.345 to 2 decimals with HALF_UP gives 12.35.
            // syncValues then finds nothing left to round.
            currencyBigDecValue = currencyBigDecValue.setScale(currencyDecimals, roundingMode);
        }
        return syncValues();
    }

    public @Nullable BigDecimal getCurrencyBigDecValue() {
        return currencyBigDecValue;
    }

    public NwCurrencyObjectBuilder setCurrencyBigDecValue(@Nullable BigDecimal currencyBigDecValue) {
        this.currencyBigDecValue = currencyBigDecValue;
        return syncValues();
    }

    /**
     * Sets the minor units from the decimal amount: at the decimals if known, else at the amount's
     * own scale. Without a decimal amount the minor units are left as they are.
     */
    public NwCurrencyObjectBuilder syncValues() {
        if (currencyBigDecValue != null) {
            // Without decimals the amount's own scale is used: 12.5 gives 125, and 1E+3 (scale -3)
            // gives 1.
            int scale = currencyDecimals != null ? currencyDecimals : currencyBigDecValue.scale();
            currencyValue = currencyBigDecValue.setScale(scale, RoundingMode.HALF_UP).unscaledValue().longValue();
        }
        return this;
    }

    /**
     * @return the built amount; a missing code is empty, a missing amount is taken from the minor
     *         units and decimals if both are set, else zero, and missing decimals those of the amount.
     */
    public @NonNull NwCurrencyObject build() {
        // The amount is taken first; the minor units are used only when both they and the decimals
        // are set.
        BigDecimal amount = currencyBigDecValue != null ? currencyBigDecValue
            : currencyValue != null && currencyDecimals != null ? BigDecimal.valueOf(currencyValue, currencyDecimals)
            : BigDecimal.ZERO;
        return new NwCurrencyObject(currencyCode == null ? "" : currencyCode, amount,
            currencyDecimals != null ? currencyDecimals : Math.max(amount.scale(), 0));
    }
}
