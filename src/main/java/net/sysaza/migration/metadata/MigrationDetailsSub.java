package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "MigrationDetails")
public class MigrationDetailsSub {
    public static final String PERSISTED_TABLE_NAME = "MigrationDetails";

    /**
     * The key strings are plain words such as "Message" and "Added", so the Document keys differ
     * from the Java field names and must be read through these constants.
     */
    public static final String MESSAGE_KEY = "Message";
    public static final String DELETED_KEY = "Deleted";
    public static final String UPDATED_KEY = "Updated";
    public static final String ADDED_KEY = "Added";
    public static final String COPY_DETAILS = "CopyDetails";

    /**
     * Typed TEXTAREA rather than TEXT, the only such field in these classes, while copyDetails
     * below uses TEXT.
     */
    @NwDataField(key = MigrationDetailsSub.MESSAGE_KEY, type = NwDataFieldType.TEXTAREA)
    private String message;

    /**
     * The three counts are the only fields in these classes that set mismatch to
     * ATTEMPT_CONVERSION, which selects that mode in NwDataUtils; the Long fields start null, not
     * zero.
     */
    @NwDataField(key = MigrationDetailsSub.DELETED_KEY, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long deleted;

    @NwDataField(key = MigrationDetailsSub.UPDATED_KEY, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long updated;

    @NwDataField(key = MigrationDetailsSub.ADDED_KEY, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long added;

    @NwDataField(key = MigrationDetailsSub.COPY_DETAILS, type = NwDataFieldType.TEXT)
    private String copyDetails;

    public String getMessage() {
        return message;
    }

    public MigrationDetailsSub setMessage(String value) {
        this.message = value;
        return this;
    }

    public Long getDeleted() {
        return deleted;
    }

    /**
     * Returns this; for example, new MigrationDetailsSub().setAdded(3L).setUpdated(1L) leaves
     * deleted null, so a caller summing the counts must handle null before unboxing.
     */
    public MigrationDetailsSub setDeleted(Long value) {
        this.deleted = value;
        return this;
    }

    public Long getUpdated() {
        return updated;
    }

    public MigrationDetailsSub setUpdated(Long value) {
        this.updated = value;
        return this;
    }

    public Long getAdded() {
        return added;
    }

    public MigrationDetailsSub setAdded(Long value) {
        this.added = value;
        return this;
    }

    public String getCopyDetails() {
        return copyDetails;
    }

    public MigrationDetailsSub setCopyDetails(String value) {
        this.copyDetails = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * A static factory; any NwException from NwDataUtils.documentToObject passes to the caller
     * unchanged.
     */
    public static MigrationDetailsSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(MigrationDetailsSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(MigrationDetailsSub.class);
    }
}
