package net.sysaza.utilities.fieldformatting;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds the NumberFormat of a number, percent or currency field for a locale. Reports call it
 * from their compiled expressions.
 */
public final class NumberFormatBuilder {

    private final Locale locale;
    private boolean percent;
    private boolean currency;
    private @Nullable String currencyCode;
    private boolean showSymbol = true;
    private boolean showCode;
    private boolean showParentheses;
    private boolean groupingUsed = true;
    private @Nullable Integer maximumFractionDigits;
    private @Nullable Integer minimumFractionDigits;
    private @Nullable RoundingMode roundingMode;

    public NumberFormatBuilder(@NonNull Locale locale) {
        this.locale = locale;
    }

    public NumberFormatBuilder setPercent(boolean percent) {
        this.percent = percent;
        return this;
    }

    public NumberFormatBuilder setCurrency(boolean currency) {
        this.currency = currency;
        return this;
    }

    /**
     * @param currencyCode the ISO 4217 code; the locale's currency when not set
     */
    public NumberFormatBuilder setCurrencyCode(@Nullable String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    /**
     * @param showSymbol      show the currency symbol
     * @param showCode        show the currency code after the amount
     * @param showParentheses show negative amounts in parentheses instead of with a minus sign
     */
    public NumberFormatBuilder setCurrencyOptions(boolean showSymbol, boolean showCode, boolean showParentheses) {
        this.showSymbol = showSymbol;
        this.showCode = showCode;
        this.showParentheses = showParentheses;
        return this;
    }

    public NumberFormatBuilder setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
        return this;
    }

    public NumberFormatBuilder setMaximumFractionDigits(int digits) {
        this.maximumFractionDigits = digits;
        return this;
    }

    public NumberFormatBuilder setMinimumFractionDigits(int digits) {
        this.minimumFractionDigits = digits;
        return this;
    }

    public NumberFormatBuilder setRoundingMode(@NonNull RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
        return this;
    }

    public @NonNull NumberFormat build() {
        // When currency is set, percent is ignored.
        final NumberFormat format = currency ? NumberFormat.getCurrencyInstance(locale)
                : percent ? NumberFormat.getPercentInstance(locale) : NumberFormat.getNumberInstance(locale);
        if (currency && format instanceof DecimalFormat) {
            final DecimalFormat decimal = (DecimalFormat) format;
            if (currencyCode != null) {
                // Currency.getInstance throws IllegalArgumentException for a code that is not a
                // known ISO 4217 currency.
                decimal.setCurrency(Currency.getInstance(currencyCode));
            }
            // The pattern's currency signs (\u00A4 the symbol, \u00A4\u00A4 the code) follow a currency set later,
            // as a report sets each row's own.
            String positive = decimal.toPattern().split(";")[0];
            if (!showSymbol) {
                // Removing the sign can leave a space beside the digits, so the result is
                // stripped.
                positive = positive.replace("\u00A4", "").strip();
            }
            if (showCode) {
                positive += " \u00A4\u00A4";
            }
            // In a negative subpattern DecimalFormat uses only the prefix and suffix, so this
            // gives either a minus sign or enclosing parentheses around the same number.
            decimal.applyPattern(positive + ";" + (showParentheses ? "(" + positive + ")" : "-" + positive));
        }
        // Grouping and fraction digits are set after applyPattern, which resets them from the
        // pattern.
        format.setGroupingUsed(groupingUsed);
        // Maximum is set before minimum: NumberFormat raises the maximum to a larger minimum, so
        // maximum 1 with minimum 3 gives 3 digits.
        if (maximumFractionDigits != null) {
            format.setMaximumFractionDigits(maximumFractionDigits);
        }
        if (minimumFractionDigits != null) {
            format.setMinimumFractionDigits(minimumFractionDigits);
        }
        if (roundingMode != null) {
            format.setRoundingMode(roundingMode);
        }
        return format;
    }
}
