package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A field definition that can read its processed value from a data Document.
 */
public interface Field {

    /**
     * Extract the processed value of this field from the given Document.
     *
     * @param nwCtx The NwContext in which to evaluate the Field.
     * @param data The Document to evaluate the Field against.
     * @return An Object containing the processed value of this field. An
     * encrypted field would return the unencrypted value even if stored in the
     * db encryptedname field. In general, use the callers knowledge to cast it
     * to the target type.
     * @throws NwException Indicates that there was a processing error with the
     * supplied data.
     */
    Object getValue(NwContext nwCtx, Document data) throws NwException;

    /**
     * Get the unique key of this field.
     *
     * @return String containing the unique key of this field.
     */
    String getKey();

    /**
     * Get the field name of this field.
     *
     * @return String containing name of the target field in the DB.
     */
    String getFieldName();
}
