/*
 * Stores attachment files under a per-transaction container path whenever the context carries a
 * nate container, and under the plain tenant prefix otherwise. Keys have the form tenantPrefix,
 * the container token, the nate id, then the attachment's relative key, all joined with the
 * storage delimiter. Reads go through getActualKey, which prefers the container key when that file
 * exists and otherwise falls back to the superclass key, so pending and committed files are both
 * visible. AttachmentNateContainerListener later calls commitContainer to move a container's files
 * under the tenant prefix, or deleteContainer to discard them.
 */
package net.sysaza.dataaccess.attachment;

import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.storage.FileStorageService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AttachmentFileStorageNate extends AttachmentFileStorage {

    static final String NATE_CONTAINER_PATH_TOKEN = "__NATE_CONTAINER";
    private static final String NW_CONTEXT_PROPERTY_KEY = AttachmentFileStorageNate.class.getName();

    AttachmentFileStorageNate(NwBasicContext context) {
        super(context);
    }

    AttachmentFileStorageNate(
        NwBasicContext context,
        FileStorageService fileStorage,
        String attachmentPath
    ) {
        super(
            context,
            fileStorage,
            attachmentPath
        );
    }

    /**
     * Lazily creates one instance per context and caches it as a context property keyed by this
     * class name. Only an NwContext can trigger creation, so any other context must already hold a
     * registered instance, or requireNonNull throws with the given message.
     */
    static AttachmentFileStorageNate getInstance(NwBasicContext context) {
        if (!context.hasProperty(NW_CONTEXT_PROPERTY_KEY) && context instanceof NwContext) {
            context.setProperty(
                NW_CONTEXT_PROPERTY_KEY,
                new AttachmentFileStorageNate(NwContext.getNwContext(context))
            );
        }
        return Objects.requireNonNull(
            context.getProperty(AttachmentFileStorageNate.class, NW_CONTEXT_PROPERTY_KEY),
            "No instance registered in NwContext"
        );
    }

    /**
     * Deletes only when the resolved key lies inside the current nate's container. Keys that
     * resolved to the committed tenant location are left untouched. Appending the delimiter keeps
     * a container whose id is "n1" from matching keys of container "n10".
     */
    void deleteFromNateContainer(AttachmentDescriptor attachment) {
        var nateIdOPt = getNateId();
        nateIdOPt.ifPresent(nateId -> {
            var key = getActualKey(attachment);
            if (key.startsWith(getNateContainerPath(nateId) + getDelimiter())) {
                NwServerLogger.trace(
                    () -> String.format(
                        "Deleting attachment from nate container %s.  Key: %s",
                        nateId,
                        key
                    )
                );
                getFileStorage().delete(getContext(), key);
            }
        });
    }

    /**
     * The source is read from wherever it actually exists, while the target key comes from
     * generateKey. When a nate is active the copy therefore lands in the container and stays
     * pending until commit.
     */
    @Override
    void copy(AttachmentDescriptor source, AttachmentDescriptor target) {
        String sourceKey = getActualKey(source);
        String targetKey = generateKey(target);
        NwServerLogger.trace(
            () -> String.format(
                "Copying attachment(s) from %s to %s",
                sourceKey,
                targetKey
            )
        );
        getFileStorage().copy(getContext(), sourceKey, targetKey);
    }

    /**
     * Serves the file straight from storage when the resolved key exists; otherwise it defers to
     * the superclass download, which receives doSparse.
     */
    @Override
    InputStream download(@NonNull AttachmentDescriptor attachment, boolean doSparse) {
        if (StringUtils.isAnyEmpty(attachment.getOwningTable(), attachment.getOwningId())) {
            throw new NwAttachmentException(
                NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS,
                "Schema and ID"
            );
        }
        var key = getActualKey(attachment);
        NwServerLogger.trace(() -> String.format("Downloading attachment from %s", key));
        if (exists(key)) {
            return getFileStorage().download(getContext(), key);
        }
        return super.download(attachment, doSparse);
    }

    void deleteContainer(String nateId) {
        var nateContainerPath = getNateContainerPath(nateId);
        NwServerLogger.debug(
            () -> String.format(
                "Deleting nate container %s, from %s",
                nateId,
                nateContainerPath
            )
        );
        getFileStorage().delete(getContext(), nateContainerPath);
    }

    /**
     * Moves everything under tenant/__NATE_CONTAINER/nateId to the tenant prefix, so each relative
     * key ends up directly under the tenant.
     */
    void commitContainer(String nateId) {
        var tenantPath = getTenantPrefix();
        var nateContainerPath = getNateContainerPath(nateId);
        NwServerLogger.debug(
            () -> String.format(
                "Committing nate container %s, moving from %s to %s",
                nateId,
                nateContainerPath,
                tenantPath
            )
        );
        getFileStorage().moveAll(getContext(), nateContainerPath, tenantPath);
    }

    /**
     * With container key <tenant>/__NATE_CONTAINER/n7/<rel> present, that key is returned. If it
     * is absent, the superclass key is used instead. Without a nate, generateKey already yields
     * the tenant-prefixed key.
     */
    final String getActualKey(AttachmentDescriptor attachment) {
        var nateKey = generateKey(attachment);
        return exists(nateKey) ? nateKey : super.generateKey(attachment);
    }

    @Override
    boolean exists(AttachmentDescriptor attachment) {
        var key = getActualKey(attachment);
        return exists(key);
    }

    @Override
    protected final String generateKey(AttachmentDescriptor attachment) {
        return generateNateKey(
            attachment.getOwningTable(),
            attachment.getOwningId(),
            attachment.getAttachmentName()
        );
    }

    /**
     * For example, nate id n7 gives <tenant><d>__NATE_CONTAINER<d>n7<d><rel>, while no nate gives
     * <tenant><d><rel>, where <d> is getDelimiter().
     */
    private String generateNateKey(String table, String owningId, String name) {
        var nateId = getNateId();
        var prefix = nateId.map(this::getNateContainerPath).orElseGet(this::getTenantPrefix);
        var attachmentRelativeKey = getAttachmentRelativeKey(table, owningId, name);
        return String.join(getDelimiter(), prefix, attachmentRelativeKey);
    }

    /**
     * An empty id would produce a path ending in the bare token, which is a prefix shared by every
     * container. Delete or move calls on it would then reach all of them.
     */
    private String getNateContainerPath(String nateId) {
        if (StringUtils.isEmpty(nateId)) {
            throw new IllegalArgumentException("Empty nateId is not allowed: " + nateId);
        }
        return String.join(
            getDelimiter(),
            getTenantPrefix(),
            NATE_CONTAINER_PATH_TOKEN,
            nateId
        );
    }

    /**
     * Only an NwContext that reports a nate container yields an id. Every other context gets
     * empty, which sends keys to the tenant prefix.
     */
    Optional<String> getNateId() {
        NwBasicContext context = getContext();
        if (context instanceof NwContext) {
            NwContext nwContext = NwContext.getNwContext(context);
            if (nwContext.hasNateContainer()) {
                return Optional.of(nwContext.getNateId());
            }
        }
        return Optional.empty();
    }
}
