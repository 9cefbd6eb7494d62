package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Validates, sanitizes and returns a db transferable object from the @param value if it is expected type.
 */
public interface BaseTypeHandler {
    /**
     * Returns the value to store, which may be the input itself, a document changed in place, or a
     * new object; an unexpected type should raise an NwException.
     */
    Object validate(NwContext nwCtx, DataDictBuilder ddDict, Object value, final Document parentDoc) throws NwException;

    /**
     * Validations that are done only in secondary validation.
     */
    default Object validateSecondary(DataDictBuilder ddDict, Object value, Document parentDoc) throws NwException {
        // The default passes the value through unchanged, so handlers without secondary checks
        // keep the primary result.
        return value;
    }

    /**
     * Checks validity and returns default value for a data item when not present
     */
    Object checkDefault(final Document doc);
}
