/*
 * Copies the attachments of one migrated record into the destination context, acting only for the
 * DataImportTemplates and DocV2ContentUnits tables. Descriptors are listed from fromCtx through a
 * migration-specific service bound to the metadata context. Each descriptor is re-owned by newNwId
 * and uploaded through a fresh user context cloned from toCtx, with a commit after each
 * attachment. Failures are logged and passed to the optional warnings consumer instead of being
 * thrown, so one bad attachment does not stop the rest.
 */
package net.sysaza.dataaccess.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class AttachmentMigratorImpl implements AttachmentMigrator {

    private final NwContext fromCtx;
    private final NwContext toCtx;
    private final Consumer<Supplier<String>> warnings;
    /**
     * Handles listing, downloading and uploading, with table metadata resolved through
     * tableMetadataContext rather than fromCtx or toCtx.
     */
    private final AttachmentService service;

    AttachmentMigratorImpl(
        @NonNull NwContext fromCtx,
        @NonNull NwContext toCtx,
        @NonNull NwContext tableMetadataContext,
        @Nullable Consumer<Supplier<String>> warnings
    ) {
        this.fromCtx = Objects.requireNonNull(fromCtx, "fromCtx must not be null");
        this.toCtx = Objects.requireNonNull(toCtx, "toCtx must not be null");
        this.warnings = warnings;
        this.service = new AttachmentServiceMigrationImpl(
            Objects.requireNonNull(tableMetadataContext, "tableMetadataContext must not be null")
        );
    }

    @Override
    public void migrateAttachments(
        @NonNull String table,
        @NonNull Document sourceObject,
        @NonNull String newNwId
    ) throws NwException {
        // A non-string group id is rejected up front, because Document.getString below would
        // otherwise throw ClassCastException.
        if (sourceObject.containsKey("AttachmentGroupId")) {
            var grpIdObj = sourceObject.get("AttachmentGroupId");
            if (grpIdObj != null && !(grpIdObj instanceof String)) {
                warn(
                    () -> String.format(
                        "Object in table %s with nwId %s has an invalid %s.  Attachments will not be migrated.",
                        table,
                        sourceObject.getString("nwId"),
                        "AttachmentGroupId"
                    )
                );
                return;
            }
        }

        // This is null when the key is absent or null, and the anyNull check below then skips
        // migration entirely.
        var srcGrpId = sourceObject.getString("AttachmentGroupId");
        if (StringUtils.equalsAny(
            table,
            "DataImportTemplates",
            "DocV2ContentUnits"
        ) && !ObjectUtils.anyNull(newNwId, srcGrpId)) {
            // Attachments of these tables are copied over directly to the new record
            try (NwContext attToCtx = new NwUserContextBuilder(toCtx.getUser())
                .setTenant(toCtx.getTenant())
                .setZone(toCtx.getZone())
                .setLifecycle(toCtx.getLifecycle())
                .build()) {
                service.getDescriptorListing(
                    fromCtx,
                    table,
                    srcGrpId
                ).forEach(att -> {
                    try {
                        // Copies the descriptor with only the owning id replaced, so the upload is
                        // keyed under the new record.
                        var upload = new AttachmentCrossReference.Builder(att)
                            .setOwningId(newNwId)
                            .build();
                        // Only FILE attachments carry content to stream across. Other types are
                        // uploaded with null content, which carries the metadata alone.
                        if (att.getAttachmentType() == AttachmentType.FILE) {
                            try (InputStream is = service.downloadAttachment(fromCtx, att)) {
                                service.uploadAttachment(
                                    attToCtx,
                                    upload,
                                    is
                                );
                            }
                        } else {
                            service.uploadAttachment(
                                attToCtx,
                                upload,
                                null
                            );
                        }
                        // Commits each attachment on its own, so a later failure does not hold
                        // back the ones already uploaded.
                        attToCtx.commit();
                    } catch (IOException | NwRuntimeException | NwException ex) {
                        NwServerLogger.warning(
                            () -> "Failed to migrate attachment " + att.toLogString(),
                            ex
                        );
                        warn(
                            () -> String.format(
                                "Failed to migrate attachment %s: %s",
                                att.toLogString(),
                                ex.getMessage()
                            )
                        );
                    }
                });
            } catch (NwAttachmentException ex) {
                // This is reached when listing the descriptors, or other work outside the
                // per-attachment handler, fails. The record's remaining attachments are abandoned
                // with only a log entry and a warning.
                NwServerLogger.warning(
                    () -> "Failed to migrate attachments for record " + table + ':' + srcGrpId,
                    ex
                );
                warn(
                    () -> String.format(
                        "Failed to migrate attachments for record %s:%s %s",
                        table,
                        srcGrpId,
                        ex.getLocalizedMessage(NwConstants.DEFAULT_LOCALE)
                    )
                );
            }
        }
    }

    /**
     * The supplier is handed over unevaluated, so the message is built only if the consumer asks
     * for it. With no consumer, warnings are dropped.
     */
    private void warn(@NonNull Supplier<String> messageSupplier) {
        if (warnings != null) {
            warnings.accept(messageSupplier);
        }
    }
}
