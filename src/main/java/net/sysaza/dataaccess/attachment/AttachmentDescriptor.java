package net.sysaza.dataaccess.attachment;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Describes an attachment for attachment operations.
 */
public interface AttachmentDescriptor {

    /**
     * Get the attachment description.
     *
     * @return the attachment description or null if none.
     */
    default String getDescription() {
        // No description by default. The upload metadata then carries a null Description.
        return null;
    }

    /**
     * Get the attachment name.
     *
     * @return the attachment name.
     */
    @NonNull String getAttachmentName();

    /**
     * Get the group identifier.
     *
     * @return the group identifier; defaults to getOwningId().
     */
    default @NonNull String getGroupId() {
        // By default the group id is the same as the owning id, which matches the group id that
        // upsert writes to the business record.
        return this.getOwningId();
    }

    /**
     * Get the attachment file size.
     *
     * @return the size of the attachment file.
     */
    default Integer getFileSize() {
        // Returns -1 when the size is not known. getSize accepts -1, because only null, zero, and
        // sizes over the limit are rejected.
        return -1;
    }

    /**
     * Get the owning table/schema.
     *
     * @return the owning table/schema.
     */
    @NonNull String getOwningTable();

    /**
     * Get the id of the owning record.
     *
     * @return the id of the owning record.
     */
    String getOwningId();

    /**
     * Get the language tag of the attachment.
     *
     * @return the language tag for the upload.
     */
    @Nullable String getLanguageTag();

    /**
     * Get the attachment type.
     *
     * @return the attachment type.
     */
    @NonNull AttachmentType getAttachmentType();

    /**
     * Get the attachment sub type.
     *
     * @return the attachment sub type.
     */
    @Nullable String getAttachmentSubType();

    /**
     * Get the attachment mime type.
     *
     * @return the attachment mime type.
     */
    @Nullable String getMimeType();

    /**
     * Get the link for an attachment with type external.
     *
     * @return the external link.
     */
    @Nullable String getExternalLink();

    /**
     * Get an identifying string to be included in log messages.
     *
     * @return a string to identify the attachment in log output.
     */
    default String toLogString() {
        // Used for log output. It fails if the attachment type is null.
        String typeString = this.getAttachmentType().getValue();

        return "[" + String.join(",",
            this.getOwningTable(),
            this.getOwningId(),
            this.getAttachmentName(),
            typeString)
            + "]";
    }
}
