package net.sysaza.dataaccess.attachment;

import static net.sysaza.dataaccess.attachment.AttachmentConstants.*;

import java.util.Objects;
import java.util.Optional;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class AttachmentCrossReference implements AttachmentDescriptor {

    @NwDataField(key = "nwId", type = NwDataFieldType.ID)
    private String nwId;
    @NwDataField(key = ATTACHMENT_NAME_FIELD, altKey = "FileName", type = NwDataFieldType.TEXT)
    private String attachmentName;
    /**
     * Shares the alternate key SchemaId with owningId below; when this field is empty, getGroupId
     * returns owningId instead.
     */
    @NwDataField(key = ATTACHMENT_GROUP_ID_FIELD, altKey = "SchemaId", type = NwDataFieldType.TEXT)
    private String groupId;
    @NwDataField(key = ATTACHMENT_OWNING_SCHEMA_FIELD, altKey = "Schema", type = NwDataFieldType.TEXT)
    private String owningTable;
    @NwDataField(key = ATTACHMENT_OWNING_ID_FIELD, altKey = "SchemaId", type = NwDataFieldType.TEXT)
    private String owningId;
    /**
     * Integer rather than int so a missing size stays null; the legacy key FileSize is named as
     * the alternate.
     */
    @NwDataField(key = ATTACHMENT_FILE_SIZE_FIELD, altKey = LEGACY_FILE_SIZE_FIELD, type = NwDataFieldType.NUMBER)
    private Integer fileSize;
    @NwDataField(key = ATTACHMENT_DESCRIPTION_KEY, type = NwDataFieldType.TEXT)
    private String description;
    @NwDataField(key = ATTACHMENT_STATUS_FIELD, type = NwDataFieldType.TEXT)
    private String status;
    @NwDataField(key = ATTACHMENT_ZONE_KEY, type = NwDataFieldType.TEXT)
    private String zone;
    @NwDataField(key = ATTACHMENT_USER_KEY, type = NwDataFieldType.TEXT)
    private String user;
    @NwDataField(key = ATTACHMENT_DATE_FIELD, type = NwDataFieldType.DATE)
    private String date;
    @NwDataField(key = ATTACHMENT_LANGUAGE_TAG, type = NwDataFieldType.TEXT)
    private String languageTag;
    @NwDataField(key = "nwTenantStripe", type = NwDataFieldType.TEXT)
    private String tenant;

    @NwDataField(key = ATTACHMENT_EXTERNAL_LINK, type = NwDataFieldType.TEXT)
    private String externalLink;

    @NwDataField(key = ATTACHMENT_TYPE, type = NwDataFieldType.TEXT)
    private String attachmentType;

    @NwDataField(key = ATTACHMENT_SUB_TYPE, type = NwDataFieldType.TEXT)
    private String attachmentSubType;

    @NwDataField(key = ATTACHMENT_MIME_TYPE, type = NwDataFieldType.TEXT)
    private String attachmentMimeType;


    /**
     * Package-private; adds the file size on top of the three-argument constructor and is the step
     * the Builder path chains through.
     */
    AttachmentCrossReference(String owningTable, String owningId, String attachmentName, Integer fileSize) {
        this(owningTable, owningId, attachmentName);
        this.fileSize = fileSize;
    }

    public AttachmentCrossReference(String owningTable, String owningId, String attachmentName) {
        this.attachmentName = attachmentName;
        this.owningTable = owningTable;
        this.owningId = owningId;
    }

    /**
     * Chains to the four-argument constructor for name, owner and size, then copies the optional
     * values. The type enum is stored as its getValue string. A null type, which Builder's
     * four-argument constructor allows, stores null.
     */
    private AttachmentCrossReference(Builder builder) {
        this(builder.owningTable, builder.owningId, builder.attachmentName, builder.fileSize);
        this.description = builder.description;
        this.languageTag = builder.languageTag;
        this.attachmentType = Optional.ofNullable(builder.attachmentType).map(AttachmentType::getValue).orElse(null);
        this.attachmentSubType = builder.attachmentSubType;
        this.attachmentMimeType = builder.mimeType;
        this.externalLink = builder.externalLink;
    }

    /**
     * Leaves every field null; groupId stays unset on every constructor path, so getGroupId falls
     * back to owningId.
     */
    public AttachmentCrossReference() {
        //do nothing
    }

    /**
     * Maps a Document onto a new instance by the field keys and rethrows any
     * NwSysDataUtilsException wrapped in NwAttachmentException, which needs no throws clause.
     */
    public static AttachmentCrossReference fromDoc(Document doc) {
        try {
            return NwDataUtils.documentToObject(AttachmentCrossReference.class, doc);
        } catch (NwSysDataUtilsException ex) {
            throw new NwAttachmentException(ex);
        }
    }

    /**
     * Inverse of fromDoc: writes the annotated fields into a Document under their keys, wrapping
     * mapping failures the same way.
     */
    public Document toDoc() {
        try {
            return NwDataUtils.objectToDocument(this);
        } catch (NwSysDataUtilsException ex) {
            throw new NwAttachmentException(ex);
        }
    }

    public @Nullable String getNwId() {
        return this.nwId;
    }

    @Override
    public @NonNull String getDescription() {
        return this.description;
    }

    @Override
    public @NonNull String getAttachmentName() {
        return this.attachmentName;
    }

    @Override
    public @NonNull String getGroupId() {
        // Example: groupId null or "" with owningId "42" gives "42"; groupId "g1" gives "g1"
        // whatever owningId is.
        return StringUtils.isNotEmpty(groupId) ? groupId : this.owningId;
    }

    @Override
    public Integer getFileSize() {
        return this.fileSize;
    }

    @Override
    public @NonNull String getOwningTable() {
        return this.owningTable;
    }

    @Override
    public @NonNull String getOwningId() {
        return this.owningId;
    }

    public String getStatus() {
        return this.status;
    }

    public String getZone() {
        return this.zone;
    }

    public String getTenant() {
        return tenant;
    }

    @Override
    public String getLanguageTag() {
        return languageTag;
    }

    /**
     * Converts the stored string back to the enum through AttachmentType.of each time it is read.
     */
    @Override
    public @NonNull AttachmentType getAttachmentType() {
        return AttachmentType.of(this.attachmentType);
    }

    @Override
    public @Nullable String getAttachmentSubType() {
        return this.attachmentSubType;
    }

    @Override
    public @Nullable String getMimeType() {
        return this.attachmentMimeType;
    }

    @Override
    public @Nullable String getExternalLink() {
        return this.externalLink;
    }

    /**
     * Mutable collector of the values for a new cross-reference; each setter returns the builder
     * for chaining.
     */
    public static class Builder {

        private String attachmentName;
        private String owningTable;
        private String owningId;
        private Integer fileSize;
        private String description;
        private String languageTag;
        private AttachmentType attachmentType;
        private String attachmentSubType;
        private String mimeType;
        private String externalLink;

        /**
         * Defaults the type to FILE; all other values stay null until set.
         */
        public Builder() {
            attachmentType = AttachmentType.FILE;
        }

        /**
         * Copies every value the descriptor exposes except getGroupId. The built record therefore
         * has no group id of its own, and its getGroupId reports the copied owning id.
         */
        public Builder(AttachmentDescriptor attachment) {
            this(attachment.getAttachmentType(), attachment.getOwningTable(), attachment.getOwningId(), attachment.getAttachmentName());
            this.languageTag = attachment.getLanguageTag();
            this.description = attachment.getDescription();
            this.fileSize = attachment.getFileSize();
            this.attachmentSubType = attachment.getAttachmentSubType();
            this.mimeType = attachment.getMimeType();
            this.externalLink = attachment.getExternalLink();
        }

        public Builder(String owningTable, String owningId, String attachmentName) {
            this(AttachmentType.FILE, owningTable, owningId, attachmentName);
        }

        /**
         * Unlike setAttachmentType, accepts a null type without a check; build then stores null as
         * the type string.
         */
        public Builder(AttachmentType type, String owningTable, String owningId, String attachmentName) {
            this.attachmentType = type;
            this.owningTable = owningTable;
            this.attachmentName = attachmentName;
            this.owningId = owningId;
        }

        public Builder setAttachmentName(String attachmentName) {
            this.attachmentName = attachmentName;
            return this;
        }

        public Builder setOwningTable(String owningTable) {
            this.owningTable = owningTable;
            return this;
        }

        public Builder setOwningId(String owningId) {
            this.owningId = owningId;
            return this;
        }

        public Builder setFileSize(Integer fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setAttachmentType(@NonNull AttachmentType attachmentType) {
            // Rejects null with a NullPointerException carrying the given message.
            this.attachmentType = Objects.requireNonNull(attachmentType, "attachmentType must not be null");
            return this;
        }

        public Builder setAttachmentSubType(String attachmentSubType) {
            this.attachmentSubType = attachmentSubType;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setExternalLink(String externalLink) {
            this.externalLink = externalLink;
            return this;
        }

        public Builder setLanguageTag(@NonNull String languageTag) {
            this.languageTag = languageTag;
            return this;
        }

        /**
         * Each call creates a new record from the builder's current values; later setter calls do
         * not change records already built.
         */
        public AttachmentCrossReference build() {
            return new AttachmentCrossReference(this);
        }

    }

}
