package net.sysaza.dataaccess.nate;

import java.util.Objects;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Conversions between NateRecord and NwGenericObject, and rules for reading disposition and base
 * version from data documents.
 */
public final class NateDataUtils {
    private NateDataUtils() {
    }

    /**
     * Converts a NateRecord to a {@link NwGenericObject} instance of the given class type.
     * 
     * The data in the NateRecord will be used to populate fields in the object in the same way that {@link NwDataUtils#documentToObject} is used to populate objects from standard data documents. The baseVersion and disposition of the record are
     * written into the record's data document before the object is populated from it.
     * 
     * <p>Example usage:
     * <pre>{@code
     *      Customer customer = NateDataUtils.recordToObject(Customer.class, nateRec);
     * }</pre>
     * 
     * @param <T> A {@link NwGenericObject} subclass.
     * @param clazz The type of the object to be created, that is, the subclass of NwGenericObject.
     * @param record The NateRecord containing the information to create the object.
     * @param arguments Additional arguments for population of the object, like for documentToObject.
     * @return The newly-instantiated object, populated with the data in the NateRecord.
     * @throws NwSysDataUtilsException The record cannot be converted to the new object.
     */
    public static <T extends NwGenericObject> T recordToObject(@NonNull Class<T> clazz, @NonNull NateRecord record, Object... arguments) throws NwSysDataUtilsException {
        Objects.requireNonNull(clazz, "clazz must not be null");
        Objects.requireNonNull(record, "record must not be null");

        // This is the record's own document, not a copy, so the two puts below change the record's
        // data as a side effect.
        Document data = record.getDataDocumentNoCopy();
        data.put("nwBaseVersion", record.getBaseVersion());
        data.put("nwNateDisposition", record.getDisposition().toString());

        // Let the NwDataUtils data document to object method do all the work.
        return NwDataUtils.documentToObject(clazz, data, arguments);
    }

    /**
     * Converts a NwGenericObject instance to a NateRecord, populating the NateRecord with the nwId, if present; baseVersion; disposition as well as the contents of the object in the data document.
     * 
     * NateDisposition.INSERTED is assumed for the disposition if the nwId is empty; otherwise the record disposition is taken from nwNateDisposition in the data document.
     * 
     * @param table The dot-syntax table name to associate with the record, like "Customer.SalesOrder".
     * @param object The object to create the record from.
     * @param arguments Additional arguments for the population of the record, like for objectToDocument.
     * @return A new NateRecord instance populated with data from the data document of the object.
     * @throws NwSysDataUtilsException Processing of the data document failed for some reason.
     * @throws NwSysNateException The object has an nwId, but no disposition was found in the data document.
     */
    public static <T extends NwGenericObject> NateRecord objectToRecord(@NonNull String table, @NonNull T object, Object... arguments) throws NwSysDataUtilsException, NwSysNateException {
        Objects.requireNonNull(table, "table must not be null");
        Objects.requireNonNull(object, "object must not be null");

        // A null or empty nwId marks a new record. No disposition is read from the document and no
        // base version is set.
        boolean isNewRecord = StringUtils.isEmpty(object.getNwId());

        NateRecord.Builder builder = new NateRecord.Builder().table(table).nwId(object.getNwId());

        Document data = NwDataUtils.objectToDocument(object, arguments);
        builder.dataDocument(data);

        if (isNewRecord) {
            // If we have no id, this must be an inserted record.
            builder.disposition(NateDisposition.INSERTED);
        } else {
            // Existing nwId means something was read from table, so find the disposition in the data document
            String disposition = data.getString("nwNateDisposition");
            if (StringUtils.isEmpty(disposition)) {
                // This code does not force the disposition to PRISTINE because if an object value subsequently changes and the disposition doesn't, the nate service won't be able to detect the change for the record.
                throw new NwSysNateException(NwSysNateException.ErrorCode.NO_DISPOSITION_IN_DOC);
            }
            // valueOf throws IllegalArgumentException when the text is not an exact enum constant
            // name.
            NateDisposition nateDisposition = NateDisposition.valueOf(disposition);
            builder.disposition(nateDisposition);
            builder.baseVersion(deriveBaseVersion(data));
        }

        return builder.build();
    }

    /**
     * Calculate the base version for a record, that is, the value of the last modified date appropriate to the disposition of the record. If this is a PRISTINE record, then the base version is the last modified date. Otherwise the nwBaseVersion from the
     * data document is used.
     * 
     * @param dataDoc The data document used as the basis for the NATE record data label document.
     * @return The base version, that is, the last modified date.
     * @throws NwSysNateException No disposition is set and the nateId is neither the live nor the template id.
     */
    public static String deriveBaseVersion(@NonNull Document dataDoc) throws NwSysNateException {
        Objects.requireNonNull(dataDoc, "data document must not be null");

        String baseVersion;
        NateDisposition nateDisposition;

        String disposition = dataDoc.getString("nwNateDisposition");

        if (StringUtils.isEmpty(disposition)) {
            // If the NATE disposition isn't specified, the record is treated as PRISTINE only if the nateId is the live or template id.
            String nateId = dataDoc.getString("nwNateId");
            // Matching the live or template id ignores case. Any other id, or a missing one, with
            // no disposition is an error.
            if (StringUtils.isEmpty(nateId) || !StringUtils.equalsAnyIgnoreCase(nateId, NateRecordType.LIVE_NATE_ID, NateRecordType.TEMPLATE_NATE_ID)) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.NO_DISPOSITION_IN_DOC);
            }
            nateDisposition = NateDisposition.PRISTINE;
        } else {
            // Use the disposition given in the data document.
            nateDisposition = NateDisposition.valueOf(disposition);
        }

        // Figure out what the base version should be depending on a pristine record or whatever else we've seen.
        if (nateDisposition == NateDisposition.PRISTINE) {
            // A pristine record has a base version equal to the last modified date, because the last modified date is on disk; has nothing to do with NATE changes at this point
            baseVersion = dataDoc.getString("nwLastModifiedDate");
        } else {
            // If something has been done to the record, the base version in the data document is the best bet; even if null for an inserted record
            baseVersion = dataDoc.getString("nwBaseVersion");
        }

        return baseVersion;
    }

    /**
     * Find the disposition of a record from its data document.
     * 
     * @param dataDoc The data document used as the basis for the NATE record data label document.
     * @return The disposition given in the data document
     * @throws NwSysNateException No disposition is set in the data document.
     */
    public static NateDisposition deriveDisposition(@NonNull Document dataDoc) throws NwSysNateException {
        Objects.requireNonNull(dataDoc, "data document must not be null");

        String disposition = dataDoc.getString("nwNateDisposition");

        if (StringUtils.isEmpty(disposition)) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.NO_DISPOSITION_IN_DOC);
        }

        // Unlike valueOfLabel, an empty value throws here instead of returning null.
        return NateDisposition.valueOf(disposition);
    }

}
