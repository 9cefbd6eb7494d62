package net.sysaza.dataaccess.attachment;

import java.io.InputStream;
import java.util.List;

import net.sysaza.context.NwBasicContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service layer for accessing attachments.
 */
public interface AttachmentService {

    /**
     * @return the default {@link AttachmentService}
     */
    static AttachmentService getService() {
        return AttachmentServiceImpl.getInstance();
    }

    /**
     * Returns the {@link AttachmentService} that works with nate containers.
     *
     * @return the {@link AttachmentService}
     */
    static AttachmentService getNateService() {
        return AttachmentServiceNateImpl.getInstance();
    }

    /**
     * Uploads an attachment to the backing store.
     *
     * @param context The {@link NwBasicContext}.
     * @param attachment Upload attachment metadata.
     * @param content The attachment content, may be null.
     */
    void uploadAttachment(
        @NonNull NwBasicContext context,
        @NonNull AttachmentDescriptor attachment,
        @Nullable InputStream content
    );

    /**
     * Updates the stored attachment metadata. Content is not passed, so it is not changed here.
     */
    void updateAttachment(
        @NonNull NwBasicContext context,
        @NonNull AttachmentDescriptor attachment
    );

    /**
     * Copies an attachment from one location to another.
     *
     * @param context The {@link NwBasicContext}.
     * @param source The source descriptor.
     * @param target The target descriptor.
     * @return True if the copy succeeded, false otherwise.
     */
    boolean copyAttachment(
        @NonNull NwBasicContext context,
        @NonNull AttachmentDescriptor source,
        @NonNull AttachmentDescriptor target
    );

    /**
     * Deletes an attachment from the backing store.
     *
     * @param context The {@link NwBasicContext}.
     * @param attachment The descriptor.
     */
    void deleteAttachment(
        @NonNull NwBasicContext context,
        @NonNull AttachmentDescriptor attachment,
        boolean doSparse
    );

    /**
     * Deletes an attachment from the backing store.
     *
     * @param context The {@link NwBasicContext}.
     * @param source The owning table.
     * @param owningId The owning ID.
     * @param attachmentName The attachment name.
     */
    void deleteAttachment(
        @NonNull NwBasicContext context,
        @NonNull String source,
        @NonNull String owningId,
        @Nullable String attachmentName,
        boolean doSparse
    );

    /**
     * Deletes all attachments from the backing store for a given group ID.
     *
     * @param context      The {@link NwBasicContext}.
     * @param source       The owning table.
     * @param owningId     The owning ID.
     */
    void deleteAttachments(@NonNull NwBasicContext context, @NonNull String source, @NonNull String owningId, boolean doSparse);

    /**
     * Deletes all attachments from the backing store for a given source.
     *
     * @param context      The {@link NwBasicContext}.
     * @param source       The owning table.
     */
    void deleteAttachments(@NonNull NwBasicContext context, @NonNull String source, boolean doSparse);

    /**
     * Returns the content stream of the attachment.
     *
     * @param context {@link NwBasicContext}.
     * @param attachment Descriptor.
     * @return  The stream.
     */
    InputStream downloadAttachment(@NonNull NwBasicContext context, AttachmentDescriptor attachment);

    /**
     * Returns the content stream of the attachment.
     *
     * @param context The {@link NwBasicContext}.
     * @param source {@link AttachmentDescriptor#getOwningTable()}.
     * @param owningId {@link AttachmentDescriptor#getOwningId()}.
     * @param attachmentName {@link AttachmentDescriptor#getAttachmentName()}.
     * @return The stream.
     */
    InputStream downloadAttachment(@NonNull NwBasicContext context, String source, String owningId, String attachmentName);

    /**
     * The attachment name may be null.
     */
    AttachmentCrossReference getDescriptor(@NonNull NwBasicContext context, @NonNull String source, @NonNull String owningId, @Nullable String attachmentName);

    /**
     * Lists the descriptors stored for the given owning table and id.
     */
    List<AttachmentCrossReference> getDescriptorListing(@NonNull NwBasicContext context, @NonNull String source, @NonNull String owningId);

    /**
     * Whether stored content exists for the descriptor.
     */
    boolean fileExists(@NonNull NwBasicContext context, @NonNull AttachmentDescriptor attachment);
}
