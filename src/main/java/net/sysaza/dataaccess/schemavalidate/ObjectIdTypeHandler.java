/*
 * Singleton handler that accepts only String values, returns them unchanged, and supplies no
 * default.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ObjectIdTypeHandler implements BaseTypeHandler, Serializable {

    private ObjectIdTypeHandler() {
    }

    @Override
    public Object validate(NwContext nwCtx, DataDictBuilder ddDict, Object value, Document parentDoc) throws NwException {
        // Null also fails this check, so a missing value is rejected, with the field name as the
        // argument.
        if (!(value instanceof String)) {
            throw new NwSysObjectHandlerException(NwSysObjectHandlerException.ErrorCode.INVALID_DATA_TYPE_STRING, ddDict.getName());
        }
        return value;
    }

    @Override
    public Object checkDefault(Document doc) {
        return null;
    }

    /**
     * Created when the class loads; the private constructor stops other instances from being made.
     */
    private static final ObjectIdTypeHandler INSTANCE = new ObjectIdTypeHandler();

    // factory method
    public static ObjectIdTypeHandler getInstance() {
        return INSTANCE;
    }

}
