/*
 * Contract for copying a source record's attachments onto a newly created record. The migrator is
 * built from a source context, a destination context, a context used for table metadata, and an
 * optional sink for lazily built warning messages.
 */
package net.sysaza.dataaccess.attachment;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface AttachmentMigrator {
    static AttachmentMigrator getInstance(
        @NonNull NwContext fromCtx,
        @NonNull NwContext toCtx,
        @NonNull NwContext tableMetadataContext,
        @Nullable Consumer<Supplier<String>> warnings
    ) {
        return new AttachmentMigratorImpl(
            fromCtx,
            toCtx,
            tableMetadataContext,
            warnings
        );
    }

    /**
     * Attachments are looked up from sourceObject's group id and re-owned by newNwId in the
     * destination.
     */
    void migrateAttachments(
        @NonNull String table,
        @NonNull Document sourceObject,
        @NonNull String newNwId
    ) throws NwException;
}
