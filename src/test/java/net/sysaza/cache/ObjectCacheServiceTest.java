/*
 * Checks an object cache shared between tenants. Objects are built on demand from a record
 * supplier and an object builder, and kept per tenant. They are rebuilt only when one of these
 * concerns them: a table notification, an invalidation call, or a table registered through the
 * builder's tracker. A list of tenant/name entries, cleared before each step, shows which lookups
 * had to build again. The second test expects records the supplier does not give to be read from
 * the cache's named table, with server properties loaded for the system context.
 */
package net.sysaza.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.cache.ObjectCacheService.TableOperationType;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.TableDefinition;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class ObjectCacheServiceTest {

    private final ObjectCacheService service = ObjectCacheService.getService();
    /**
     * Filled by the object builder with tenant/name for each object it builds; its size also
     * numbers the built values.
     */
    private final List<String> built = new ArrayList<>();
    /**
     * t1 and t2 share zone z1 and t3 is alone in z2, so zone-wide invalidation can be told apart
     * from tenant-wide invalidation.
     */
    private final NwBasicContext t1 = context("t1", "z1");
    private final NwBasicContext t2 = context("t2", "z1");
    private final NwBasicContext t3 = context("t3", "z2");
    private ObjectCache<String> cache;

    /**
     * A dynamic proxy answers only tenant, zone, lifecycle and user; any other method the cache
     * calls throws UnsupportedOperationException and fails the test.
     */
    private static NwBasicContext context(String tenant, String zone) {
        return (NwBasicContext) Proxy.newProxyInstance(NwBasicContext.class.getClassLoader(), new Class<?>[] {NwBasicContext.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getTenant" -> tenant;
                    case "getZone" -> zone;
                    case "getLifecycle" -> "base";
                    case "getUser" -> "tester";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /** @return the objects built again, after the change, when t1 finds A and B, t2 A and t3 A. */
    private List<String> rebuiltAfter(Runnable change) {
        // Cleared first, so the returned list holds only builds caused by this change and the
        // lookups after it.
        built.clear();
        change.run();
        for (NwBasicContext ctx : List.of(t1, t2, t3)) {
            // Only the first letter is compared because the builder appends the running build
            // count, as in A1 or A5.
            assertEquals("A", cache.findMultiKey(ctx, Map.of("Name", "A")).substring(0, 1));
        }
        assertEquals("B", cache.findMultiKey(t1, Map.of("Name", "B")).substring(0, 1));
        // A copy, since the next call clears the shared list.
        return new ArrayList<>(built);
    }

    @Test
    void objectsAreKeptPerTenantUntilAChangeConcernsThem() {
        // Record A carries a Ref, so each object built from it also depends on the Refs table; B
        // does not.
        final Map<String, Document> records = Map.of("A", new Document("Name", "A").append("Ref", "R1"), "B", new Document("Name", "B"));
        cache = service.attachOrCreateCache(t1, new ObjectCacheConfig.Builder<String>().setType(String.class).setCacheName("cache-things")
                .setTableName("Things").setMultiKeys(List.of("Name"))
                .setDocumentSupplier((ctx, key) -> records.get(key.getMultiKeys().get("Name")))
                .setObjectBuilder((ctx, record, tracker) -> {
                    // Registers the extra table this object was built from, so notifications on
                    // Refs reach objects built from a record with a Ref.
                    if (record.containsKey("Ref")) {
                        tracker.addTable("Refs");
                    }
                    built.add(ctx.getTenant() + "/" + record.getString("Name"));
                    // The value is the name plus the number of builds so far; the first build of a
                    // test gives A1, and the fourth gives B4.
                    return record.getString("Name") + built.size();
                }).build());
        // Attaching again under the same cache name, from another tenant and with only the name
        // set, returns the very same cache.
        assertSame(cache, service.attachOrCreateCache(t2, new ObjectCacheConfig.Builder<String>().setCacheName("cache-things").build()));

        // The first pass builds every object: the A of all three tenants and t1's B.
        assertEquals(List.of("t1/A", "t2/A", "t3/A", "t1/B"), rebuiltAfter(() -> { }));
        // With no change, nothing is built, as all four objects are cached.
        assertEquals(List.of(), rebuiltAfter(() -> { }));
        // An update keyed by Name=A for t1 rebuilds only t1's A; the extra Other field does not
        // widen it.
        assertEquals(List.of("t1/A"), rebuiltAfter(() -> service.notifyTableOperation(t1, TableOperationType.UPDATE, BdmType.TENANTCORE,
                "Things", List.of("Name"), new Document("Name", "A").append("Other", 1))), "the tenant's record of the changed key");
        // A delete with no key fields and an empty record rebuilds every object of that tenant in
        // the table, here t1's A and B.
        assertEquals(List.of("t1/A", "t1/B"), rebuiltAfter(() -> service.notifyTableOperation(t1, TableOperationType.DELETE, null,
                "Things", null, new Document())));
        // An insert into Refs for t1 rebuilds t1's A, whose record had a Ref, but not B and not
        // other tenants' A.
        assertEquals(List.of("t1/A"), rebuiltAfter(() -> service.notifyTableOperation(t1, TableOperationType.INSERT, BdmType.TENANTCORE,
                "Refs", List.of("Code"), new Document("Code", "R1"))), "an object built from another table as well");
        // A table no object was built from causes no rebuild.
        assertEquals(List.of(), rebuiltAfter(() -> service.notifyTableOperation(t1, TableOperationType.UPDATE, BdmType.TENANTCORE,
                "Others", null, new Document())));
        assertEquals(List.of("t1/A"), rebuiltAfter(() -> cache.invalidateMultiKey(t1, Map.of("Name", "A"))));
        assertEquals(List.of("t2/A"), rebuiltAfter(() -> service.invalidateAllInTableByTenantAndZone("Things", "t2", "z1")));
        // A context of tenant t9 in z1 clears the whole zone, so t1 and t2 rebuild while t3, in
        // z2, keeps its object.
        assertEquals(List.of("t1/A", "t2/A", "t1/B"), rebuiltAfter(() -> service.invalidateAll(context("t9", "z1"))), "every tenant of the zone");
        // A server name other than this cache's leaves everything cached, while All, next, drops
        // every object.
        assertEquals(List.of(), rebuiltAfter(() -> service.invalidateAllByServer(t1, "cache-other-server")));
        assertEquals(List.of("t1/A", "t2/A", "t3/A", "t1/B"), rebuiltAfter(() -> service.invalidateAllByServer(t1, "All")));

        // This cache has no type or multi-keys, and its builder always throws.
        final ObjectCache<String> broken = service.attachOrCreateCache(t1, new ObjectCacheConfig.Builder<String>().setCacheName("cache-broken")
                .setTableName("Things").setDocumentSupplier((ctx, key) -> new Document())
                .setObjectBuilder((ctx, record, tracker) -> {
                    throw new NwException("cannot build");
                }).build());
        // The builder's NwException reaches the caller as an NwCacheRuntimeException with
        // BUILD_FAILED.
        assertEquals(NwCacheRuntimeException.ErrorCode.BUILD_FAILED,
                assertThrows(NwCacheRuntimeException.class, () -> broken.findMultiKey(t1, Map.of())).getErrorCode());
    }

    @Test
    void aRecordThatNoSupplierGivesIsReadFromItsTable() throws Exception {
        ConfigProperties.load(Path.of("src/main/resources/server.properties"));
        try {
            final NwContext ctx = NwSystemContext.getSysCtx();
            final ObjectCache<TableDefinition> tables = service.attachOrCreateCache(ctx, new ObjectCacheConfig.Builder<TableDefinition>()
                    .setType(TableDefinition.class).setCacheName("cache-tables").setTableName("TableSchemas").setMultiKeys(List.of("TableSchema"))
                    .setDocumentSupplier((c, key) -> "Parked".equals(key.getMultiKeys().get("TableSchema")) ? new Document("TableSchema", "Parked") : null)
                    .setObjectBuilder((c, record, tracker) -> NwDataUtils.documentToObject(TableDefinition.class, record)).build());
            // The supplier returns null for Lifecycles, so its definition must come from the
            // TableSchemas table itself.
            final TableDefinition lifecycles = tables.findMultiKey(ctx, Map.of("TableSchema", "Lifecycles"));
            assertEquals("Lifecycles", lifecycles.getName());
            assertEquals("base", lifecycles.getLifecycle());
            // The second lookup returns the same instance, so the object was cached.
            assertSame(lifecycles, tables.findMultiKey(ctx, Map.of("TableSchema", "Lifecycles")));
            // Parked comes from the supplier, not the table.
            assertEquals("Parked", tables.findMultiKey(ctx, Map.of("TableSchema", "Parked")).getName());
            // A key that neither the supplier nor the table has yields null rather than an error.
            assertNull(tables.findMultiKey(ctx, Map.of("TableSchema", "CacheNoSuchTable")));

            // With no supplier and a table that does not exist, loading fails with LOAD_FAILED.
            final ObjectCache<TableDefinition> unknown = service.attachOrCreateCache(ctx, new ObjectCacheConfig.Builder<TableDefinition>()
                    .setType(TableDefinition.class).setCacheName("cache-unknown").setTableName("CacheNoSuchTable").setMultiKeys(List.of("TableSchema"))
                    .setObjectBuilder((c, record, tracker) -> NwDataUtils.documentToObject(TableDefinition.class, record)).build());
            assertEquals(NwCacheRuntimeException.ErrorCode.LOAD_FAILED,
                    assertThrows(NwCacheRuntimeException.class, () -> unknown.findMultiKey(ctx, Map.of("TableSchema", "x"))).getErrorCode());
        } finally {
            ConfigProperties.load(null);
        }
    }
}
