package net.sysaza.logicblocks.components.numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;

/**
 * Represents a number with precision.
 */
public class PrecisionNumber {

	/**
	 * The number of decimal places values are rounded to when set. A negative
	 * value means no rounding.
	 */
	private final int dataPrecision;

	/**
	 * The number of decimal places used for the display value. A negative
	 * value means the data precision is used.
	 */
	private final int displayPrecision;

	/**
	 * Holds the value after any rounding done in setValue.
	 */
	protected Double value;

	public PrecisionNumber(
		final Double value,
		final Integer dataPrecision,
		final Integer displayPrecision)
	{
		this.dataPrecision = dataPrecision == null ? -1 : dataPrecision;
		this.displayPrecision = displayPrecision == null ? -1 : displayPrecision;
		this.value = value;
	}

	public String getDisplayValue() {
		if (this.value == null) {
			return null;
		}

		// With no display precision, the stored value is formatted as is. The data precision is
		// passed on when it is set, otherwise -99999.
		if (this.displayPrecision < 0) {
			return LogicBlockRunTimeHelpers.convertToTextNumber(
				new BigDecimal(Double.toString(this.value)).toPlainString(),
				this.dataPrecision < 0 ? -99999 : this.dataPrecision);
		}
		else {
			// Display rounding never changes the stored value. For example, 2.5 with display
			// precision 0 shows as 3 and stays 2.5.
			final BigDecimal bd = round(this.value, this.displayPrecision);
			return LogicBlockRunTimeHelpers.convertToTextNumber(
				bd.toPlainString(),
				this.displayPrecision);
		}
	}

	/**
	 * Returns the value with dataPrecision.
	 */
	public Double getValue() {
		return this.value;
	}

	public Long getLongValue() {
		// Truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
		return this.value == null ? null : Long.valueOf(this.value.longValue());
	}

	public void setValue(final Object value) throws NwSysLBRunTimeException {
		// Null is never rounded. It still goes through getSafeNumber, the same as values when the
		// data precision is negative.
		if (value != null && this.dataPrecision >= 0) {
			this.value = round(
				LogicBlockDataUtils.getSafeNumber(value),
				this.dataPrecision)
					.doubleValue();
		}
		else {
			this.value = LogicBlockDataUtils.getSafeNumber(value);
		}
	}

	/**
	 * Rounds a double value to a specific number of decimal places using
	 * {@linkplain RoundingMode#HALF_UP} rounding mode.
	 */
	private static BigDecimal round(
		final double value,
		final int places)
	{
		// Going through Double.toString rounds the printed decimal, not the binary value. For
		// example, 2.675 becomes 2.68 at 2 places instead of 2.67.
		BigDecimal bd = new BigDecimal(Double.toString(value));
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd;
	}

	public int getDisplayPrecision() {
		return this.displayPrecision;
	}

	public int getDataPrecision() {
		return this.dataPrecision;
	}
}
