/*
 * Immutable pair of two decimal counts for a currency: the number of stored decimals (left) and
 * the number of displayed decimals (right). The static factory reads the currency's configuration
 * and chooses between the standard and extended precision for a profile group. Setting a value is
 * rejected, and equality compares both counts.
 */
package net.sysaza.metadata;

import java.util.Objects;

import net.sysaza.dataaccess.CurrencyConfig;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Extension of Pair to contain both the extended precision and display precision
 * values retrieved from the associated profile groups related to a provided currency code.
 */
public final class CurrencyPrecision extends Pair<Integer, Integer> {

	/**
	 * These fields back getLeft and getRight, so the Pair view and the named getters always agree.
	 */
	public final Integer storedDecimals;
	public final Integer displayDecimals;

	public CurrencyPrecision(final Integer storedDecimals, final Integer displayDecimals) {
		this.storedDecimals = storedDecimals;
		this.displayDecimals = displayDecimals;
	}

	public Integer getStoredDecimals() {
		return this.getLeft();
	}

	public Integer getDisplayDecimals() {
		return this.getRight();
	}

	@Override
	public Integer getLeft() {
		return this.storedDecimals;
	}

	@Override
	public Integer getRight() {
		return this.displayDecimals;
	}

	@Override
	public Integer setValue(final Integer value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || this.getClass() != o.getClass()) return false;
		// The Pair superclass compares left and right, which are these same two fields, before the
		// explicit field checks run.
		if (!super.equals(o)) return false;
		final CurrencyPrecision that = (CurrencyPrecision) o;
		return Objects.equals(this.storedDecimals, that.storedDecimals)
				&& Objects.equals(this.displayDecimals, that.displayDecimals);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), this.storedDecimals, this.displayDecimals);
	}

	/**
	 * Example: with standard decimals 2, extended decimals 4 and extended display enabled for the
	 * group, the result is stored 4 and display 4. With extended display disabled, the result is
	 * stored 4 and display 2. A null code gives 0 and 0 without looking up any configuration.
	 */
	public static CurrencyPrecision getDecimalPrecision(final NwContext context, final String code,
														final String associatedProfileGroup) {
		Integer displayDecimals = 0;
		Integer decimals = 0;
		if (code != null) {
			var currencyConfig = CurrencyConfig.getConfig(context, code);
			if (currencyConfig == null) {
				throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.INVALID_CURRENCY_CONFIG, code);
			}
			// Standard decimals must be present even when extended precision is displayed, so the
			// check happens before that branch.
			if (currencyConfig.getStandardDecimals() == null) {
				throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.CURRENCY_MISSING_DECIMALS);
			}
			if (currencyConfig.displayExtendedPrecision(associatedProfileGroup)) {
				displayDecimals = currencyConfig.getExtendedDecimals(associatedProfileGroup);
			} else {
				displayDecimals = currencyConfig.getStandardDecimals();
			}
			// Stored precision always uses the extended decimals for the group, whichever value is
			// displayed.
			decimals = currencyConfig.getExtendedDecimals(associatedProfileGroup);
		}
		return new CurrencyPrecision(decimals, displayDecimals);
	}

}
