/*
 * Singleton handler that accepts a value only if it is an ObjectId or a String, returns it
 * unchanged, and has no default value.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.bson.types.ObjectId;

public class SchemaLookupHandler implements BaseTypeHandler, Serializable {


    private SchemaLookupHandler() {}

    @Override
    public Object validate(NwContext nwCtx, DataDictBuilder ddDict, Object value, Document parentDoc) throws NwException {
        // Anything else, including null, gets the string type error code, even though ObjectId is
        // also allowed.
        if (!(value instanceof ObjectId) && !(value instanceof String)) {
            throw new NwSysObjectHandlerException(NwSysObjectHandlerException.ErrorCode.INVALID_DATA_TYPE_STRING, ddDict.getName());
        }
        return value;
    }

    @Override
    public Object checkDefault(Document doc) { return null; }

    private static final SchemaLookupHandler INSTANCE = new SchemaLookupHandler();

    // factory method
    public static SchemaLookupHandler getInstance() {
        return INSTANCE;
    }
}
