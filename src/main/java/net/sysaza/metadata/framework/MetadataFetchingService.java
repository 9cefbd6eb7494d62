package net.sysaza.metadata.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fetches metadata objects from their TENANTCORE tables, for the context's tenant and lifecycle, as
 * NATE sees them. The table and the name field of a type come from its {@code @NwDataEnabled}
 * annotation; each object is built by NwDataUtils, whose post-deserialization hooks get the context
 * and the record's document.
 * <p>
 * Every fetch reads the stored records, so a fetch never returns stale objects; the callers that
 * keep objects in memory clear them on their cache messages.
 * <p>
 * With sparse handling, the records of one name are reduced to the one that applies: a record of
 * the context's own tenant wins over one of its metadata (or parent) tenant, which wins over one of
 * the base tenant; among records of the same tenant, the context's lifecycle wins over the base
 * lifecycle.
 */
public final class MetadataFetchingService {

    /**
     * The name under which the lifecycle may be filtered even when the type does not map it.
     */
    private static final String LIFECYCLE_KEY = "Lifecycle";
    /**
     * The record field that holds a record's tenant, used for ranking.
     */
    private static final String TENANT_KEY = "nwTenantStripe";

    /**
     * Package-private; callers get the shared instance from MetadataService.
     */
    MetadataFetchingService() {
    }

    /**
     * @return the object of the given name.
     * @throws MetadataFetchRuntimeException if there is none, or the fetch fails.
     */
    public <T extends MetadataObject> @NonNull T getObjectByName(@NonNull NwBasicContext ctx, @NonNull Class<T> clazz, @Nullable String name) {
        // A null or empty name also ends here, and the exception then carries the name as given.
        T object = findObjectByName(ctx, clazz, name);
        if (object == null) {
            throw new MetadataFetchRuntimeException(MetadataFetchRuntimeException.ErrorCode.OBJECT_NOT_FOUND,
                NwDataUtils.getPersistenceTable(clazz), name);
        }
        return object;
    }

    /**
     * @return the object of the given name, or null if there is none (or the name is empty).
     */
    public <T extends MetadataObject> @Nullable T findObjectByName(@NonNull NwBasicContext ctx, @NonNull Class<T> clazz, @Nullable String name) {
        // No query is run for a missing name.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        ResultSet<T> objects = findObjectsByFetchCriteria(ctx, clazz, new MetadataFetchSpecification.Builder()
            .setFilterCriteria(new Document(NwDataUtils.getPersistenceUniqueKey(clazz), name)).build());
        // Only the first object is returned. Sparse handling is on by default, so there is at most
        // one per name.
        return objects.hasNext() ? objects.next() : null;
    }

    public <T extends MetadataObject> @NonNull Optional<T> findObjectByNameOptional(@NonNull NwBasicContext ctx, @NonNull Class<T> clazz, @Nullable String name) {
        return Optional.ofNullable(findObjectByName(ctx, clazz, name));
    }

    /**
     * @return the objects of the given names that exist.
     */
    public <T extends MetadataObject> @NonNull ResultSet<T> findObjectsByName(@NonNull NwBasicContext ctx, @NonNull Class<T> clazz, @NonNull Set<String> names) {
        // An empty set runs no query.
        if (names.isEmpty()) {
            return new ResultSet<>(Collections.emptyList());
        }
        return findObjectsByFetchCriteria(ctx, clazz, new MetadataFetchSpecification.Builder()
            .setFilterCriteria(new Document(NwDataUtils.getPersistenceUniqueKey(clazz), new Document("$in", new ArrayList<>(names))))
            .build());
    }

    /**
     * @return the objects whose records match the specification's filter criteria.
     * @throws MetadataFetchRuntimeException if the fetch or the building of an object fails.
     */
    public <T extends MetadataObject> @NonNull ResultSet<T> findObjectsByFetchCriteria(@NonNull NwBasicContext ctx, @NonNull Class<T> clazz,
        @NonNull MetadataFetchSpecification spec) {
        // A context that is not an NwContext is resolved to the NwContext for it.
        final NwContext nwCtx = ctx instanceof NwContext ? (NwContext) ctx : NwContext.getNwContext(ctx);
        final String table = NwDataUtils.getPersistenceTable(clazz);
        // The system fields (e.g. nwId) and the lifecycle may be filtered on, whether or not the type maps them.
        final Map<String, NwDataFieldType> fieldTypes = new HashMap<>(NwGenericObject.FIELD_TYPE_MAP);
        // The type's own field types replace the system ones of the same key. putIfAbsent keeps a
        // lifecycle type the type maps itself.
        fieldTypes.putAll(NwDataUtils.getFieldsTypeMap(clazz));
        fieldTypes.putIfAbsent(LIFECYCLE_KEY, NwDataFieldType.TEXT);

        List<Document> docs = new ArrayList<>();
        // try-with-resources closes the query on every path. The filter is copied, so the criteria
        // the query adds do not change the specification's document.
        try (MetadataQuery query = new MetadataQuery()) {
            // The query adds the lifecycle criteria and sorts the context's lifecycle first.
            query.loadSingleData(nwCtx, null, table, new Document(spec.getFilterCriteria()), null, BdmType.TENANTCORE, null, fieldTypes);
            while (query.hasNext()) {
                docs.add(query.getNextDocument());
            }
            if (spec.isSparseHandling()) {
                // Reduced before any objects are built, so dropped records are never deserialized.
                docs = applicableRecords(nwCtx, docs, NwDataUtils.getPersistenceUniqueKey(clazz));
            }
            List<T> objects = new ArrayList<>(docs.size());
            for (Document doc : docs) {
                // The record's document is passed twice: once to build from, and once as the hook
                // argument.
                objects.add(NwDataUtils.documentToObject(clazz, doc, nwCtx, doc));
            }
            return new ResultSet<>(objects);
        } catch (NwException ex) {
            // An NwException from the query or the building is rethrown with the table.
            throw new MetadataFetchRuntimeException(ex, MetadataFetchRuntimeException.ErrorCode.FETCH_FAILED, table);
        }
    }

    /**
     * Keeps, for each name, the record of the most specific tenant; among records of the same tenant
     * the first, which is the one of the context's lifecycle.
     */
    private static @NonNull List<Document> applicableRecords(@NonNull NwContext ctx, @NonNull List<Document> docs, @NonNull String nameKey) {
        // The list order is the ranking: a lower index wins.
        final List<String> tenants = new ArrayList<>();
        tenants.add(ctx.getTenant());
        // The metadata tenant is used, and the parent tenant only when that is empty.
        String secondTenant = StringUtils.defaultIfEmpty(ctx.getTenantData().getMetadataTenant(), ctx.getTenantData().getParentTenant());
        if (StringUtils.isNotEmpty(secondTenant)) {
            tenants.add(secondTenant);
        }
        tenants.add(ctx.getBaseTenant());

        // A LinkedHashMap keeps names in the order they first appear in the query results. Records
        // with no name share the null key.
        Map<Object, Document> byName = new LinkedHashMap<>();
        for (Document doc : docs) {
            byName.merge(doc.get(nameKey), doc,
                (kept, other) -> tenantRank(tenants, other) < tenantRank(tenants, kept) ? other : kept);
        }
        return new ArrayList<>(byName.values());
    }

    private static int tenantRank(@NonNull List<String> tenants, @NonNull Document doc) {
        // A tenant that is not listed, or missing, ranks after all the listed ones.
        int rank = tenants.indexOf(doc.getString(TENANT_KEY));
        return rank < 0 ? tenants.size() : rank;
    }
}
