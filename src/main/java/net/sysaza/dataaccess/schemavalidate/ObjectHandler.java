/*
 * Stateless singleton handler that accepts a field value only if it is a BSON Document or a
 * non-empty List made up entirely of Documents. An accepted value is returned unchanged; anything
 * else raises the object-or-list type error. The default comes from the definition's
 * "DefaultTextEditor" entry.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ObjectHandler implements BaseTypeHandler, Serializable {

    private ObjectHandler() {
    }

    @Override
    public Object validate(NwContext nwCtx, DataDictBuilder ddDict, Object value, Document parentDoc) throws NwException {
        if (value instanceof Document) {
            return value;

        } else if (value instanceof List valueAsList) {
            // match every element in the list with Document
            for (int i = 0; i < valueAsList.size(); i++) {

                // A non-Document element ends the scan. For example, [doc, "x"] breaks at index 1
                // and falls through to the throw.
                if (!(valueAsList.get(i) instanceof Document)) {
                    break;
                }

                if (i + 1 == valueAsList.size()) {
                    // end of list reached, so match found
                    return value;
                }
            }
        }
        // Reached for null, for other types, for an empty list (the loop never runs) and for a
        // list with a non-Document element.
        throw new NwSysObjectHandlerException(NwSysObjectHandlerException.ErrorCode.INVALID_DATA_TYPE_OBJECT_OR_LIST, ddDict.getName());
    }

    @Override
    public Object checkDefault(Document doc) {
        if (doc == null) {
            return null;
        }

        return doc.get("DefaultTextEditor");
    }

    private static final ObjectHandler INSTANCE = new ObjectHandler();

    // factory method
    public static ObjectHandler getInstance() {
        return INSTANCE;
    }

}
