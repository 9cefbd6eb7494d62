/*
 * Builds storage keys for attachments and hands them, with the context, to FileStorageService for
 * upload, download, delete, copy and existence checks. A key joins tenant path, table, owningId
 * and name with the storage delimiter, leaving out an empty owningId or name. The tenant path is
 * the tenant alone or prefixed by the zone's attachment path. The constructor computes the tenant
 * paths for the tenant, parent and base tenant once; most operations use the first, while a sparse
 * download searches them in order, and getInstance caches one instance per context.
 */
package net.sysaza.dataaccess.attachment;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.storage.FileStorageService;
import net.sysaza.dataaccess.utilities.exceptions.NwSysS3HandlerExceptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class AttachmentFileStorage {

    /**
     * The class name serves as the property key, so a context holds at most one registered
     * instance.
     */
    private static final String NW_CONTEXT_PROPERTY_KEY = AttachmentFileStorage.class.getName();

    private final FileStorageService fileStorage;
    private final NwBasicContext context;
    /**
     * Non-empty, distinct tenant paths in the order tenant, parent, base; the list is
     * unmodifiable.
     */
    private final List<String> sparseTenantPaths;
    private final String tenantPrefix;

    AttachmentFileStorage(NwBasicContext context) {
        this(context, FileStorageService.getService());
    }

    AttachmentFileStorage(NwBasicContext context, FileStorageService fileStorage) {
        // Only an NwContext supplies a zone attachment path; other contexts use "", so their
        // tenant paths are bare tenant names.
        this(context, fileStorage, context instanceof NwContext ? NwContext.getNwContext(context).getZoneData().getAttachmentPath() : "");
    }

    AttachmentFileStorage(NwBasicContext context, FileStorageService fileStorage, String attachmentPath) {
        this.context = context;
        this.fileStorage = fileStorage;

        String tenant = context.getTenant();
        // With "/" as delimiter and attachment path "att", tenant "t1", parent "p" and base "t1"
        // give ["att/t1", "att/p"], because the filter and distinct drop blanks and repeats before
        // mapping.
        this.sparseTenantPaths = Stream.of(tenant, context.getParentTenant(), context.getBaseTenant())
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .map(t -> generateTenantPath(attachmentPath, t))
                .collect(Collectors.toUnmodifiableList());
        // This is the context's own tenant path whenever its tenant is non-empty; if all three
        // tenants are empty the list is empty and get(0) throws IndexOutOfBoundsException.
        this.tenantPrefix = this.sparseTenantPaths.get(0);
    }

    /**
     * Returns the instance registered on the context, creating and registering one first if none is registered
     * and the context is an NwContext.
     * @param context The context the storage instance is linked to.
     * @return The instance that was linked to the context.
     */
    static AttachmentFileStorage getInstance(NwBasicContext context) {
        // Contexts that are not NwContext get no instance here; requireNonNull throws
        // NullPointerException with the message if getProperty returns null.
        if (!context.hasProperty(NW_CONTEXT_PROPERTY_KEY) && context instanceof NwContext) {
            context.setProperty(NW_CONTEXT_PROPERTY_KEY, new AttachmentFileStorage(NwContext.getNwContext(context)));
        }
        return Objects.requireNonNull(
                context.getProperty(AttachmentFileStorage.class, NW_CONTEXT_PROPERTY_KEY),
                "No instance registered in NwContext");
    }

    /**
     * Validates the declared size and returns it unchanged; a negative size, such as the interface
     * default -1, passes every check.
     */
    static int getSize(AttachmentDescriptor attachment) {

        Integer size = attachment.getFileSize();
        if (size == null) {
            throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, "AttachmentFileSize");
        }

        if (size == 0) {
            throw new NwAttachmentException(NwSysS3HandlerExceptions.ErrorCode.FILE_SIZE_IS_ZERO);
        }

        int sizeLimitMB = ConfigProperties.getProperty(Integer.class, "AttachmentSizeLimit", 500);
        // Out-of-range settings fall back to 500 rather than clamping: 2000 gives 500, while 750
        // stays 750.
        if (sizeLimitMB < 500 || sizeLimitMB > 1000) {
            sizeLimitMB = 500;
        }
        // Decimal megabytes: 500 gives 500,000,000 and the maximum 1000 gives 1,000,000,000, below
        // Integer.MAX_VALUE, so no overflow.
        int sizeLimit = sizeLimitMB * 1000000;
        if (size > sizeLimit) {
            throw new NwAttachmentException(NwSysS3HandlerExceptions.ErrorCode.FILE_SIZE_IS_TOO_LARGE, sizeLimitMB + "MB");
        }

        return size;
    }

    FileStorageService getFileStorage() {
        return fileStorage;
    }

    NwBasicContext getContext() {
        return context;
    }

    final String getDelimiter() {
        return fileStorage.getDelimiter();
    }

    InputStream download(@NonNull AttachmentDescriptor attachment, boolean doSparse) {

        if (StringUtils.isAnyEmpty(attachment.getOwningTable(), attachment.getOwningId())) {
            throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, "Schema and ID");
        }

        String defaultKey = generateKeyImpl(this.tenantPrefix, attachment);

        String key;
        if (doSparse) {
            // Each candidate costs one exists call and the first existing key wins, e.g. own
            // tenant missing and parent present reads the parent's copy; if none exists, the
            // own-tenant key is used anyway.
            key = sparseTenantPaths.stream().map(path -> generateKeyImpl(path, attachment)).filter(this::exists)
                .findFirst().orElse(defaultKey);
            NwServerLogger.trace(() -> String.format("Attachment sparse resolved to location %s, attempting to download", key));
        } else {
            key = defaultKey;
            NwServerLogger.trace(() -> String.format("Downloading attachment from %s", key));
        }

        return fileStorage.download(context, key);
    }

    /**
     * Uses the given attachment path instead of the zone's, and the cross reference's tenant when
     * it has one, else the context's tenant.
     */
    InputStream download(@NonNull String attachmentPath, @NonNull AttachmentCrossReference attachment) {
        String key = generateKeyForAttachmentPath(attachmentPath, attachment);
        NwServerLogger.trace(() -> String.format("Downloading attachment from %s", key));
        return fileStorage.download(context, key);
    }

    String upload(AttachmentDescriptor attachment, InputStream in) {
        // getSize runs first, so an invalid size fails before any storage call.
        int size = getSize(attachment);
        String key = generateKey(attachment);

        Map<String, String> userMetadata = new HashMap<>();
        userMetadata.put("FileName", attachment.getAttachmentName());
        userMetadata.put("User", context.getUser());
        userMetadata.put("AttachmentZone", context.getZone());
        // Description may be null, as it is under the interface default.
        userMetadata.put("Description", attachment.getDescription());

        NwServerLogger.trace(() -> String.format("Uploading attachment to %s", key));

        fileStorage.upload(context, key, size, in, userMetadata);

        return key;
    }

    void delete(AttachmentDescriptor attachment) {
        String key = generateKey(attachment);
        NwServerLogger.trace(() -> String.format("Deleting attachment: %s", key));
        fileStorage.delete(context, key);
    }

    void delete(String attachmentPath, AttachmentCrossReference attachment) {
        String key = generateKeyForAttachmentPath(attachmentPath, attachment);
        NwServerLogger.trace(() -> String.format("Deleting attachment: %s", key));
        fileStorage.delete(context, key);
    }

    /**
     * Without these checks an empty id would drop out of the key, leaving the table-level key that
     * deleteAll(table) uses.
     */
    void deleteAll(String table, String id) {
        if (StringUtils.isEmpty(table)) {
            throw new IllegalArgumentException("table is required");
        }
        if (StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("id is required");
        }

        // The key stops at table and id, the common prefix of every attachment key of that record.
        String key = generateLiveKey(table, id, null);
        NwServerLogger.trace(() -> String.format("Deleting attachments: %s", key));

        fileStorage.delete(context, key);
    }

    void deleteAll(String table) {
        if (StringUtils.isEmpty(table)) {
            throw new IllegalArgumentException("table is required");
        }

        String key = generateLiveKey(table, null, null);
        NwServerLogger.trace(() -> String.format("Deleting attachments: %s", key));

        fileStorage.delete(context, key);
    }

    /**
     * Both keys use the own tenant prefix, so copies stay within the context's tenant.
     */
    void copy(AttachmentDescriptor source, AttachmentDescriptor target) {
        String sourceKey = generateKey(source);
        String targetKey = generateKey(target);

        NwServerLogger.trace(() -> String.format("Copying attachment(s) from %s to %s", sourceKey, targetKey));

        fileStorage.copy(context, sourceKey, targetKey);
    }

    boolean exists(AttachmentDescriptor attachment) {
        String key = generateKey(attachment);
        return exists(key);
    }

    final boolean exists(@NonNull String attachmentPath, @NonNull AttachmentCrossReference attachment) {
        String key = generateKeyForAttachmentPath(attachmentPath, attachment);
        return exists(key);
    }

    private @NonNull String generateKeyForAttachmentPath(@NonNull String attachmentPath, @NonNull AttachmentCrossReference attachment) {
        String tenant = StringUtils.isNotEmpty(attachment.getTenant()) ? attachment.getTenant() : this.context.getTenant();
        String tenantPath = this.generateTenantPath(attachmentPath, tenant);
        return this.generateKeyImpl(tenantPath, attachment);
    }

    final boolean exists(String key) {
        return fileStorage.exists(context, key);
    }

    String generateKey(AttachmentDescriptor attachment) {
        return this.generateLiveKey(attachment.getOwningTable(), attachment.getOwningId(), attachment.getAttachmentName());
    }

    final String getTenantPrefix() {
        return tenantPrefix;
    }

    /**
     * With "/": ("Orders", "42", "a.pdf") gives "Orders/42/a.pdf", ("Orders", null, null) gives
     * "Orders", and ("Orders", "", "a.pdf") gives "Orders/a.pdf", since empty tokens are left out
     * while the table is always kept.
     */
    final String getAttachmentRelativeKey(@NonNull String table, @Nullable String owningId, @Nullable String name) {
        List<String> tokens = new LinkedList<>();
        tokens.add(table);
        if (!StringUtils.isEmpty(owningId)) {
            tokens.add(owningId);
        }
        if (!StringUtils.isEmpty(name)) {
            tokens.add(name);
        }
        return String.join(getDelimiter(), tokens);
    }

    /**
     * Live keys always use tenantPrefix, never the parent or base tenant paths.
     */
    private String generateLiveKey(@NonNull String table, @Nullable String owningId, @Nullable String name) {
        return generateKeyImpl(tenantPrefix, table, owningId, name);
    }

    private String generateKeyImpl(@NonNull String tenantPath, @NonNull AttachmentDescriptor attachment) {
        return generateKeyImpl(tenantPath, attachment.getOwningTable(), attachment.getOwningId(), attachment.getAttachmentName());
    }

    private String generateKeyImpl(@NonNull String tenantPath, @NonNull String table, @Nullable String owningId, @Nullable String name) {
        String attachmentRelativeKey = getAttachmentRelativeKey(table, owningId, name);
        return String.join(getDelimiter(), tenantPath, attachmentRelativeKey);
    }

    /**
     * An empty attachment path returns the tenant itself, so the key gets no leading delimiter.
     */
    private String generateTenantPath(String attachmentPath, String tenant) {
        return StringUtils.isEmpty(attachmentPath) ? tenant : String.join(getDelimiter(), attachmentPath, tenant);
    }
}
