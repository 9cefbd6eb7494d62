package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * currency (long) type handler
 */
public class CurrencyTypeHandler implements BaseTypeHandler, Serializable {

	public static final String NON_ZERO = "ZeroValueNotAllowed";

	public static final String NO_NEGATIVE = "NegativeValuesNotAllowed";

	public static final String NO_POS = "PositiveValuesNotAllowed";

	private boolean nonZero;
	private boolean cantBeNegative;
	private boolean cantBePos;
	private String associatedProfileGroup;

	/**
	 * A null definition leaves every flag false and the profile group null, so any value is
	 * accepted.
	 */
	public CurrencyTypeHandler(final Document doc) {
		if (doc == null) {
			return;
		}

		nonZero = doc.getBoolean(NON_ZERO, false);
		cantBeNegative = doc.getBoolean(NO_NEGATIVE, false);
		cantBePos = doc.getBoolean(NO_POS, false);
		associatedProfileGroup = doc.getString("AssociatedProfileGroup");
	}

	@Override
	public Object validate(final NwContext nwCtx, final DataDictBuilder ddDict, final Object value, final Document parentDoc) throws NwException {
		long currencyAsLong;
		if (!(value instanceof Document)) {
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_DATA_TYPE_CURRENCY_DOC, ddDict.getName());
		}
		final Document curDoc = (Document) value;
		// Currency code
		final String code = curDoc.getString("CurrencyCode");
		if (StringUtils.isAnyEmpty(code)) {
			// CurrencyCode is null or empty
			throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.MISSING_CURRENCY_CODE, ddDict.getName());
		}

		// Number of decimals
		final Object curDecimals = curDoc.get("CurrencyDecimals");
		if (!(curDecimals instanceof Integer)) {
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_DATA_TYPE_INT, ddDict.getName());
		}
		// Currency value as long
		final Object curValue = curDoc.get("CurrencyValue");
		// A null CurrencyValue is allowed here as long as CurrencyBigDecimalValue is set;
		// syncNullCurrencyValues derives the missing one.
		if (curValue != null && !(curValue instanceof Long || curValue instanceof Integer)) {
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_DATA_TYPE_INT_OR_LONG, ddDict.getName());
		}
		if (curValue instanceof Integer) {
			// Read int value in long
			final Integer intValue = (Integer) curValue;
			// Integer values are widened in the document so that the getLong below does not hit a
			// ClassCastException.
			curDoc.put("CurrencyValue", intValue.longValue());
		}
		// Currency value as BigDecimal
		final Object curBigDValue = curDoc.get("CurrencyBigDecimalValue");
		if (curBigDValue != null && !(curBigDValue instanceof BigDecimal)) {
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_DATA_TYPE_BIG_D, ddDict.getName());
		}
		// The Integer value passed here was read before widening; syncing only uses longValue and
		// checksums, so the boxed type still matters for the long checksum.
		syncCurrencyValues(curDoc, ddDict, (Number)curValue, (BigDecimal)curBigDValue, (Integer)curDecimals);
		// Syncing always leaves a long in CurrencyValue or throws, so this read is not null.
		currencyAsLong = curDoc.getLong("CurrencyValue");
		// see if the value is as allowed
		validateValue(currencyAsLong, ddDict);
		return curDoc;
	}

	@SuppressWarnings("boxing")
	private long validateValue(long currencyAsLong, final DataDictBuilder ddDict) throws NwSysCurrencyHandlerException {
		// See if zero is allowed
		if (nonZero && currencyAsLong == 0L) {
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_RANGE_NON_ZERO, ddDict.getName());
		}
		// See if it's allowed positive value
		if (cantBePos && currencyAsLong > 0L) {
			// The error code names are the reverse of the flags they enforce: a positive value
			// under cantBePos reports INVALID_RANGE_NEGATIVE.
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_RANGE_NEGATIVE, ddDict.getName());
		}
		// See if it's allowed negative value
		if (cantBeNegative && currencyAsLong < 0L) {
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_RANGE_POSITIVE, ddDict.getName());
		}
		return currencyAsLong;
	}

	/**
	 * The null-value cases and the already-equal case are handled first; only two differing
	 * non-null values fall through to the checksum comparison.
	 */
	private static void syncCurrencyValues(final Document doc, final DataDictBuilder ddDict, final Number currencyLongValue, final BigDecimal currencyBigDValue,
			final Integer currencyDecimals) throws NwException {
		final boolean valuesSynced = syncNullCurrencyValues(doc, ddDict, currencyLongValue, currencyBigDValue, currencyDecimals);
		if (!valuesSynced) {
			syncNonNullDifferentCurrencyValues(doc, ddDict, currencyLongValue, currencyBigDValue, currencyDecimals);
		}
	}

	private static boolean syncNullCurrencyValues(final Document doc, final DataDictBuilder ddDict, final Number currencyLongValue, final BigDecimal currencyBigDValue,
			final Integer currencyDecimals) throws NwException {
		boolean valuesSynced = false;

		if (currencyBigDValue == null) {
			// The value is not yet set in the Big D value.
			if (currencyLongValue == null) {
				// There's something wrong: no value set in either long or BD.
				throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.INVALID_NULL_VALUES, ddDict.getName());
			}
			// There's the long value and the decimals defining big D value.
			final BigDecimal newBigDecimal = BigDecimal.valueOf(currencyLongValue.longValue()).movePointLeft(currencyDecimals);
			doc.put("CurrencyBigDecimalValue", newBigDecimal);
			// Set the checksums
			doc.put("$CurrencyBigDecimalValueChecksum", Document.generateCheckSum(newBigDecimal));
			doc.put("$CurrencyValueChecksum", Document.generateCheckSum(currencyLongValue));
			valuesSynced = true;
		} else {
			// The Big D value is set.
			if (currencyLongValue == null) {
				// The long value is removed
				final long newLongValue = currencyBigDValue.movePointRight(currencyDecimals).longValueExact();
				doc.put("CurrencyValue", newLongValue);
				// Set checksums
				doc.put("$CurrencyValueChecksum", Document.generateCheckSum(newLongValue));
				doc.put("$CurrencyBigDecimalValueChecksum", Document.generateCheckSum(currencyBigDValue));
				valuesSynced = true;
			} else if (currencyLongValue.longValue() == currencyBigDValue.movePointRight(currencyDecimals).longValue()) {
				// The values are in sync
				valuesSynced = true;
			}
		}
		return valuesSynced;
	}

	/**
	 * The stored checksums record the last synced values, so whichever side no longer matches its
	 * checksum was edited, and the other side is rebuilt from it.
	 */
	private static void syncNonNullDifferentCurrencyValues(final Document doc, final DataDictBuilder ddDict, final Number currencyLongValue, final BigDecimal currencyBigDValue, final Integer currencyDecimals) throws NwException {
		final Object bigDCheckSumFromDoc = doc.get("$CurrencyBigDecimalValueChecksum");
		final Object longCheckSumFromDoc = doc.get("$CurrencyValueChecksum");
		// Without either checksum, there is no way to tell which side was edited.
		if (bigDCheckSumFromDoc == null && longCheckSumFromDoc == null) {
			// Neither of the checksums is set while the values differ
			throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.VALUES_DIFFER_WITH_NO_CHECKSUM, ddDict.getName());
		}
		boolean bigdChanged = false;
		boolean longChanged = false;
		final long curLongCheckSum = Document.generateCheckSum(currencyLongValue);
		final long curBigDCheckSum = Document.generateCheckSum(currencyBigDValue);
		// A missing checksum never equals a computed one, so that side counts as changed.
		if (!Objects.equals(bigDCheckSumFromDoc, curBigDCheckSum)) {
			bigdChanged = true;
		}
		if (!Objects.equals(longCheckSumFromDoc, curLongCheckSum)) {
			longChanged = true;
		}
		if (bigdChanged) {
			// Big D changed.
			if (longChanged) {
				// Long changed too
				throw new NwSysCurrencyHandlerException(NwSysCurrencyHandlerException.ErrorCode.VALUES_AND_CHECKSUMS_DIFFER, ddDict.getName());
			}
			// Only Big D is changed and thus Long need to be copied
			final long newCurrencyValue = currencyBigDValue.movePointRight(currencyDecimals).longValueExact();
			doc.put("CurrencyValue", newCurrencyValue);
			// Set the checksums
			doc.put("$CurrencyValueChecksum", Document.generateCheckSum(newCurrencyValue));
			doc.put("$CurrencyBigDecimalValueChecksum", curBigDCheckSum);
		} else if (longChanged) {
			// Only the Long is changed and Big D needs to be updated.
			final BigDecimal newBigDecimal = BigDecimal.valueOf(currencyLongValue.longValue()).movePointLeft(currencyDecimals);
			doc.put("CurrencyBigDecimalValue", newBigDecimal);
			// Set the checksums
			doc.put("$CurrencyValueChecksum", curLongCheckSum);
			doc.put("$CurrencyBigDecimalValueChecksum", Document.generateCheckSum(newBigDecimal));
		}
	}

	/**
	 * Checks validity and returns default value for currency data item when not present
	 */
	@Override
	public Object checkDefault(final Document doc) {
		if (doc == null) {
			return null;
		}
		return doc.get("DefaultNumber");
	}

	public String getAssociatedProfileGroup() {
		return associatedProfileGroup;
	}

}
