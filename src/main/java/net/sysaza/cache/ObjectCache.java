/*
 * Looks up built objects in a size-bounded in-memory cache keyed by context and key field values,
 * and loads and builds them on a miss. Each entry remembers the tables its object was built from,
 * so invalidateIf can drop entries by table and by a caller's test on key and tables. A shared
 * generation counter is raised by every invalidation. It lets a lookup that overlapped an
 * invalidation return its freshly built object without leaving it cached.
 */
package net.sysaza.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Objects built from the records of one table, by tenant, zone, lifecycle and key field values.
 * A miss asks the cache's document supplier for the record, then reads the table: the record of
 * the context's lifecycle, else that of the zone's base lifecycle. Records that are not found are
 * not cached.
 */
public final class ObjectCache<T> {

    private final ObjectCacheConfig<T> config;
    private final Cache<ObjectCacheKey, Entry<T>> entries;
    /**
     * Compared before and after a build: for example, a lookup reads 4, an invalidation raises it
     * to 5 during the build, so the entry just stored is dropped again.
     */
    private final AtomicLong generation = new AtomicLong();

    private static final class Entry<T> {
        private final T value;
        /**
         * Tables reported through the DependencyTracker while the object was built; invalidateIf
         * matches a table name against this set.
         */
        private final Set<String> tables;

        private Entry(T value, Set<String> tables) {
            this.value = value;
            this.tables = tables;
        }
    }

    ObjectCache(@NonNull ObjectCacheConfig<T> config) {
        this.config = config;
        // Guava evicts entries as the count nears the configured maximum; a negative maximum makes
        // the builder throw IllegalArgumentException.
        this.entries = CacheBuilder.newBuilder().maximumSize(config.getMaxSize()).build();
    }

    /**
     * Takes the values of the configured key fields in config order and ignores other entries:
     * with key fields [A, B] and {B=2, C=3} the key holds {A=null, B=2}, and that map is also the
     * filter of read.
     */
    private ObjectCacheKey key(NwBasicContext ctx, Map<String, String> multiKeys) {
        final Map<String, String> keys = new LinkedHashMap<>();
        config.getMultiKeys().forEach(field -> keys.put(field, multiKeys.get(field)));
        return new ObjectCacheKey(ctx.getTenant(), ctx.getZone(), ctx.getLifecycle(), keys);
    }

    /**
     * @param multiKeys the values of the cache's key fields
     * @return the object, or null when there is no record for it
     * @throws NwCacheRuntimeException when the record cannot be read or the object built
     */
    public @Nullable T findMultiKey(@NonNull NwBasicContext ctx, @NonNull Map<String, String> multiKeys) {
        final ObjectCacheKey key = key(ctx, multiKeys);
        final Entry<T> hit = entries.getIfPresent(key);
        if (hit != null) {
            return hit.value;
        }
        // Read before loading, so an invalidation at any later point is seen by the check after
        // the put.
        final long seen = generation.get();
        final DocumentSupplier supplier = config.getDocumentSupplier();
        Document record = supplier == null ? null : supplier.getDocument(ctx, key);
        if (record == null) {
            record = read(ctx, key);
        }
        if (record == null) {
            return null;
        }
        final DependencyTracker tracker = new DependencyTracker(config.getTableName());
        try {
            final T value = config.getObjectBuilder().build(ctx, record, tracker);
            // The put comes before the generation check; checking first would let an invalidation
            // landing between check and put leave a stale entry.
            entries.put(key, new Entry<>(value, tracker.getTables()));
            if (generation.get() != seen) {
                entries.invalidate(key);
            }
            return value;
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.BUILD_FAILED,
                    config.getCacheName(), key.toString());
        }
    }

    public void invalidateMultiKey(@NonNull NwBasicContext ctx, @NonNull Map<String, String> multiKeys) {
        // Raising the generation makes every build in flight drop its result, for any key and not
        // only this one.
        generation.incrementAndGet();
        entries.invalidate(key(ctx, multiKeys));
    }

    /**
     * Drops the entries that depend on the table and that the test accepts.
     */
    void invalidateIf(@Nullable String table, @NonNull BiPredicate<ObjectCacheKey, Set<String>> test) {
        generation.incrementAndGet();
        // Removing through the asMap view removes from the cache itself; a null table lets the
        // test alone decide.
        entries.asMap().entrySet().removeIf(entry -> (table == null || entry.getValue().tables.contains(table))
                && test.test(entry.getKey(), entry.getValue().tables));
    }

    private @Nullable Document read(NwBasicContext basicCtx, ObjectCacheKey key) {
        final NwContext ctx = NwContext.getNwContext(basicCtx);
        final String table = config.getTableName();
        try {
            final BdmType type = BdmProcessor.createBdmProcessor(ctx, table).getBdmType();
            final String baseLifecycle = ctx.getZoneData().getBaseLife();
            Document own = null;
            Document base = null;
            Document other = null;
            try (NwDbConnection conn = NwDbConnection.getConnection(ctx, type);
                 NwDbQueryResultSet rows = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(table, type))
                         .setFieldTypeMap(NwDataUtils.getFieldsTypeMap(config.getType()))
                         .setFilterCriteria(new Document(new LinkedHashMap<String, Object>(key.getMultiKeys()))).setStreamMode(true)
                         .build().execute(conn)) {
                // The last row seen for the context's lifecycle or for the base lifecycle wins,
                // while only the first row without a lifecycle is kept; rows of any other
                // lifecycle are skipped.
                while (rows.hasNext()) {
                    final Document row = rows.next();
                    final String lifecycle = row.getString("Lifecycle");
                    if (lifecycle == null) {
                        other = other == null ? row : other;
                    } else if (lifecycle.equals(key.getLifecycle())) {
                        own = row;
                    } else if (lifecycle.equals(baseLifecycle)) {
                        base = row;
                    }
                }
            }
            // Context lifecycle first, then base, then a row with no Lifecycle; for example, rows
            // with Lifecycle null and base give the base row, and no rows give null.
            return own != null ? own : base != null ? base : other;
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.LOAD_FAILED,
                    config.getCacheName(), key.toString());
        }
    }
}
