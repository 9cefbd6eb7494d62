/*
 * Checks a numeric time field value and normalizes it: whole Doubles become Long, Integer and Long
 * pass through unchanged, and any other type fails. Unless the schema document marks the field as
 * a duration, the value must lie from 0 to 86400000 inclusive. checkDefault uses the same duration
 * flag to choose which default key to read.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class TimeTypeHandler implements BaseTypeHandler, Serializable {

	/**
	 * This is 24 * 60 * 60 * 1000, and the upper check is inclusive, so exactly 86400000 passes.
	 */
	private static final long DAY_LIMIT = 86400000;
	private boolean isDuration = false;

	public TimeTypeHandler(Document doc) {
		if (doc == null) {
			return;
		}
		// A null schema document leaves isDuration false, so the day range applies.
		this.isDuration = doc.getBoolean("TimeAsDuration", false);
	}

	@Override
	public Object validate(NwContext nwCtx, DataDictBuilder ddDict, Object value, Document parentDoc)
			throws NwException {
		if (value instanceof Double) {
			double primitiveToCovert = ((Double) value).doubleValue();
			// Any fractional part, such as 2.5, fails before the bound checks run.
			if (Math.abs(primitiveToCovert % 1) > 0) {
				throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.MUST_BE_WHOLE_NUMBER,
						ddDict.getName());
			}
			// Both bounds are ±Long.MAX_VALUE with exclusive checks; a whole value such as
			// 3600000.0 passes and becomes Long 3600000.
			NumberHandlerUtilities.validateMax(ddDict.getName(), primitiveToCovert, Long.MAX_VALUE, true, true);
			NumberHandlerUtilities.validateMin(ddDict.getName(), primitiveToCovert, -Long.MAX_VALUE, true, true);
			value = (long) primitiveToCovert;
		} else if (!(value instanceof Integer) && !(value instanceof Long)) {
			throw new NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode.MUST_BE_NUMBER,
					ddDict.getName());
		}
		long testvalue;
		if (value instanceof Long) {
			testvalue = (Long) value;
		} else {
			testvalue = (Integer) value;
		}
		if (isDuration) { // durations are not limited to a single day
			return value;
		}
		// Negative values and values above the limit, such as -1 or 86400001, reach the exception
		// below.
		if ((testvalue >= 0) && (testvalue <= DAY_LIMIT)) {
			return value;
		}
		throw new NwSysDateTimeHandlerException(NwSysDateTimeHandlerException.ErrorCode.INVALID_TIME_MIDNIGHT,
				Long.toString(testvalue));
	}

	@Override
	public Object checkDefault(Document doc) {
		if (doc == null) {
			return null;
		}
		// The stored default is returned as is, without being checked against the range.
		return isDuration ? doc.get("DefaultDuration") : doc.get("DefaultTime");
	}

}
