package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Binary data handler
 */
public class BinaryHandler implements BaseTypeHandler, Serializable {

	private static final BinaryHandler INSTANCE = new BinaryHandler();

	private BinaryHandler() {}

	@Override
	public Object validate(final NwContext nwCtx, final DataDictBuilder ddDict, final Object value, final Document parentDoc) throws NwException {
		// Every non-null reference is an Object, so only a null value reaches this throw; any
		// non-null value is returned unchanged.
		if (!(value instanceof Object)) {
			throw new NwSysObjectHandlerException(NwSysObjectHandlerException.ErrorCode.INVALID_DATA_TYPE_OBJECT, ddDict.getName());
		}
		return value;
	}

	/**
	 * Checks validity and returns default value for a binary data item when not present
	 */
	@Override
	public Object checkDefault(final Document doc) {
		// not allowed for binary
		return null;
	}

	public static BinaryHandler getInstance() {
		return INSTANCE;
	}
}
