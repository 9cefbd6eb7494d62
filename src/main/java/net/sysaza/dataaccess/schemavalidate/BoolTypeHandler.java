/*
 * Accepts only Boolean values for a data item and rejects anything else with an error naming the
 * item. It supplies the item's default from the "DefaultTrueFalse" key of a definition document.
 * One shared instance is reached through getInstance.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * boolean type handler
 */
public class BoolTypeHandler implements BaseTypeHandler, Serializable {

	private static final BoolTypeHandler INSTANCE = new BoolTypeHandler();

	private BoolTypeHandler() {}

	@Override
	public Object validate(final NwContext nwCtx, final DataDictBuilder ddDict, final Object value, final Document parentDoc) throws NwException {
		// instanceof is false for null, so a null value is rejected here as well.
		if (!(value instanceof Boolean)) {
			throw new NwSysBoolHandlerException(NwSysBoolHandlerException.ErrorCode.INVALID_DATA_TYPE_BOOL, ddDict.getName());
		}
		return value;
	}

	/**
	 * Checks validity and returns default value for boolean data item when not present
	 */
	@Override
	public Object checkDefault(final Document doc) {
		if (doc == null) {
			return null;
		}
		return doc.get("DefaultTrueFalse");
	}

	public static BoolTypeHandler getInstance() {
		return INSTANCE;
	}
}
