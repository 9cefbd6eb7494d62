/*
 * Validates whole-number field values against optional minimum and maximum bounds taken from the
 * field's schema document, converting whole Doubles to Integer or Long. validate sends a list
 * through multiLookupHandler when the field allows multiple values, and sends any other value
 * through validateSingle. Converted values are written back, either into the list slot or into the
 * parent document under the field name. checkDefault returns the schema's stored default number.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;
import java.util.ArrayList;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Handles only whole numbers. Supports multiple lookups.
 */
public class WholeNumberTypeHandler implements BaseTypeHandler, Serializable {

	private static final int INT_MAX = Integer.MAX_VALUE;

	private static final String MIN_EXCLUISIVE = "MinExclusive";
	private static final String MAX_EXCLUISIVE = "MaxExclusive";

	private boolean isMinExclusive;
	private boolean isMaxExclusive;
	/**
	 * hasMin and hasMax record whether a bound was present; without one, the matching primitive
	 * stays 0 and is passed to NumberHandlerUtilities together with its false flag.
	 */
	private boolean hasMin = false;
	private boolean hasMax = false;
	private long minAsPrimitive;
	private long maxAsPrimitive;
	private boolean isMulti = false;

	public WholeNumberTypeHandler(Document doc, boolean isMulti) {
		// A null document leaves no bounds and keeps isMulti false, whatever value was passed in.
		if (doc == null) {
			return;
		}
		this.isMulti = isMulti;

		this.isMinExclusive = doc.getBoolean(MIN_EXCLUISIVE, false);
		Object minValue = doc.get("NumberMin");
		Long longValue = getMinMaxValue(minValue);
		if (longValue != null) {
			this.hasMin = true;
			this.minAsPrimitive = longValue;
		}
		this.isMaxExclusive = doc.getBoolean(MAX_EXCLUISIVE, false);
		Object maxValue = doc.get("NumberMax");
		longValue = getMinMaxValue(maxValue);
		if (longValue != null) {
			this.hasMax = true;
			this.maxAsPrimitive = longValue;
		}

	}

	/**
	 * Only Integer and Long bounds count. A missing bound or any other type, such as a Double,
	 * gives null, so no bound is set. For example, NumberMax 10 becomes 10L.
	 */
	private static Long getMinMaxValue(Object maxValue) {
		Long actualValue = null;
		if (maxValue != null) {
			if (maxValue instanceof Integer) {
				int temp = (Integer) maxValue;
				actualValue = (long) temp;
			} else if (maxValue instanceof Long) {
				actualValue = (Long) maxValue;
			}
		}
		return actualValue;
	}

	@Override
	public Object validate(NwContext nwCtx, DataDictBuilder ddDict, Object value, Document parentDoc)
			throws NwException {
		if (value == null) {
			return null;
		}
		// These checks come after the null-value check, so a null value passes even when the field
		// name or parent document is missing.
		if ((ddDict == null) || (parentDoc == null)) {
			throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.WHOLE_NUMBER_PARAMETERS_NULL);
		}
		Object newValue = null;
		// A multi field given a value that is not a list falls through to single-value validation.
		if (this.isMulti && (value instanceof ArrayList)) {
			multiLookupHandler((ArrayList<Object>) value, ddDict.getName());
			return value;
		} else {

			newValue = validateSingle(value, ddDict.getName());
			// This is an identity comparison: validateSingle returns the same object for Integer
			// and Long input, so only a converted Double is written back.
			if (value != newValue) { // store the converted value
				parentDoc.put(ddDict.getName(), newValue);
			}
			return newValue;
		}
	}

	private void multiLookupHandler(ArrayList<Object> value, String name) throws NwException {
		Object newValue = null;
		int cnt = 0;
		for (Object individual : value) {
			newValue = validateSingle(individual, name);
			// set on an existing index leaves the list's size unchanged, so the running for-each
			// continues while converted elements replace their originals in place.
			if (newValue != individual) {
				value.set(cnt, newValue);
			}
			cnt++;
		}
	}

	private Object validateSingle(Object value, String name) throws NwException {
		if (value instanceof Double) {
			double primitiveToCovert = ((Double) value).doubleValue();
			if (Math.abs(primitiveToCovert % 1) > 0) {
				throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.MUST_BE_WHOLE_NUMBER, name);
			}
			NumberHandlerUtilities.validateMax(name, primitiveToCovert, this.maxAsPrimitive, this.hasMax,
					this.isMaxExclusive);
			NumberHandlerUtilities.validateMin(name, primitiveToCovert, this.minAsPrimitive, this.hasMin,
					this.isMinExclusive);
			// The upper test is strict: 5.0 becomes Integer 5, while 2147483647.0 and 3.0E9 become
			// Long.
			if (primitiveToCovert < INT_MAX && primitiveToCovert >= Integer.MIN_VALUE) {
				value = (int) primitiveToCovert;
			} else {
				value = (long) primitiveToCovert;
			}
		} else if (value instanceof Integer) {
			NumberHandlerUtilities.validateMax(name, (Integer) value, this.maxAsPrimitive, this.hasMax,
					this.isMaxExclusive);
			NumberHandlerUtilities.validateMin(name, (Integer) value, this.minAsPrimitive, this.hasMin,
					this.isMinExclusive);

		} else if (value instanceof Long) {

			NumberHandlerUtilities.validateMax(name, (Long) value, this.maxAsPrimitive, this.hasMax,
					this.isMaxExclusive);
			NumberHandlerUtilities.validateMin(name, (Long) value, this.minAsPrimitive, this.hasMin,
					this.isMinExclusive);
		} else {
			// Strings, Booleans and other non-number types fail here.
			throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.MUST_BE_NUMBER, name);
		}
		return value;
	}

	public boolean isHasMin() {
		return hasMin;
	}

	public boolean isHasMax() {
		return hasMax;
	}

	/**
	 * Returns 0 when hasMin is false, so check isHasMin first; the same holds for the max getter.
	 */
	public long getMinAsPrimitive() {
		return minAsPrimitive;
	}

	public long getMaxAsPrimitive() {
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
		if (doc == null) {
			return null;
		}
		// Reads "DefaultNumber" as stored, without checking it against the bounds.
		return doc.get("DefaultNumber");
	}

}
