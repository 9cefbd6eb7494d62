/*
 * Gathers in one class that cannot be instantiated the table names, document field keys, status
 * values and lookup name used for attachment cross-reference records. It also holds the table-type
 * entry that registers the cross-reference table as tenant-scoped.
 */
package net.sysaza.dataaccess.attachment;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;

/**
 * Holds the constants related to attachments in one place.
 */
public final class AttachmentConstants {

    /**
     * The attachment database table.
     */
    public static final String ATTACHMENTS_CROSS_REFERENCE_TABLE = "AttachmentsCrossReference";
    /**
     * This is the name of the core attachment cross table.
     */
    public static final String CORE_XREF_TABLE_NAME = "AttachmentsCrossReferenceCore";

    /**
     * Key of the group id field; AttachmentCrossReference maps it with the alternate key SchemaId
     * and falls back to the owning id when the group id is empty.
     */
    public static final String ATTACHMENT_GROUP_ID_FIELD = "AttachmentGroupId";

    public static final String ATTACHMENT_NAME_FIELD = "AttachmentName";
    public static final String ATTACHMENT_OWNING_SCHEMA_FIELD = "OwningSchema";
    public static final String ATTACHMENT_OWNING_ID_FIELD = "OwningId";
    public static final String ATTACHMENT_USER_KEY = "User";
    public static final String ATTACHMENT_ZONE_KEY = "AttachmentZone";
    public static final String ATTACHMENT_DESCRIPTION_KEY = "Description";
    public static final String ATTACHMENT_STATUS_FIELD = "Status";
    /**
     * Status values stored under ATTACHMENT_STATUS_FIELD: Normal for a live attachment and
     * DeleteMark for one marked as deleted.
     */
    public static final String ATTACHMENT_STATUS_NORMAL = "Normal";
    public static final String ATTACHMENT_STATUS_DELETED = "DeleteMark";
    public static final String ATTACHMENT_DELETE_DATE_FIELD = "AttachmentDeleteDate";
    public static final String ATTACHMENT_DATE_FIELD = "AttachDate";
    public static final String ATTACHMENT_FILE_SIZE_FIELD = "AttachmentFileSize";
    /**
     * Older key for the file size, given as the alternate key of the file size field in
     * AttachmentCrossReference.
     */
    public static final String LEGACY_FILE_SIZE_FIELD = "FileSize";
    public static final String ATTACHMENT_LANGUAGE_TAG = "AttachmentLanguageTag";
    public static final String ATTACHMENT_TYPE = "AttachmentType";
    public static final String ATTACHMENT_SUB_TYPE = "AttachmentSubType";
    public static final String ATTACHMENT_MIME_TYPE = "AttachmentMimeType";
    public static final String ATTACHMENT_EXTERNAL_LINK = "AttachmentExternalLink";
    public static final String ATTACHMENT_SUB_TYPE_LOOKUP_NAME = "AttachmentSubTypes";

    /**
     * Legacy name of the attachment zone field.
     */
    public static final String LEGACY_ATTACHMENT_ZONE_FIELD = "Zone";

    /**
     * Private so the constants holder cannot be instantiated.
     */
    private AttachmentConstants() {
    }

    /**
     * The {@link NwDbTableTypeEntry} for the attachment table.
     */
    public static final NwDbTableTypeEntry ATTACHMENTS_TABLE_ENTRY = new NwDbTableTypeEntry(ATTACHMENTS_CROSS_REFERENCE_TABLE, BdmType.TENANT);

}
