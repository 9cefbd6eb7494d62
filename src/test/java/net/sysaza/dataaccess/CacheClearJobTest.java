package net.sysaza.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.sysaza.dataaccess.appdatacache.tablelookupcache.NwContextTableLookupCache;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cache clears as the system library offers them (LogicBlockComprehensiveCacheClear), carried out by
 * the CacheMethods that CacheManagement loads through ServiceLoader: a cached object changed in the
 * database stays as cached until its clear, then the change shows. A method that clears synchronously
 * (tags) clears on this server at once; the others (format definitions) clear when the notice that a
 * server in the cloud publishes on the distributed cache comes back to the servers listening to it.
 */
class CacheClearJobTest {

    private static final String TABLE = "ClearSites";

    @BeforeAll
    static void definitions() throws Exception {
        TestServer.start();
        TestData.table(TABLE, "Tenant", "Main", "ClearSiteName,ClearSiteAddress:Address", null);
        format("AddressCity");
    }

    @Test
    void aChangedFormatShowsOnceItsClearComesBackOverTheDistributedCache() throws Exception {
        format("AddressCity");
        clearAll();
        assertEquals("1 Main St Napa", address());
        format(null);
        assertEquals("1 Main St Napa", address(), "the cached format");
        // A server outside the cloud publishes no notice, so a cache cleared only by it stays.
        TestServer.call(200, "POST", "syslib/purgeFormatDefinitions", "{FormatKeyValue: 'ClearAddr'}");
        assertEquals("1 Main St Napa", address());
        inCloud("syslib/purgeFormatDefinitions", "{FormatKeyValue: 'ClearAddr'}");
        assertEquals("1 Main St", awaitAddress("1 Main St"));
    }

    @Test
    void messagesForOtherServersDatabasesOrCachesLeaveItAndAResetClearsAll() throws Exception {
        format("AddressCity");
        clearAll();
        assertEquals("1 Main St Napa", address());
        format(null);
        CacheManagement.handleMessage("{type: 'Reset', serverid: 'clearother'}");
        CacheManagement.handleMessage("{type: 'FormatDefinitions', serverid: 'All', coreSchemaCacheKey: 'clearotherdb'}");
        CacheManagement.handleMessage("{type: 'ClearNoSuchCache', serverid: 'All'}");
        CacheManagement.handleMessage("{type: 'ResetMeta', secondaryKey: 'clearunused'}");
        assertEquals("1 Main St Napa", address(), "still cached");
        // A message of no type is a full reset of this server.
        CacheManagement.handleMessage("{serverid: 'local'}");
        assertEquals("1 Main St", address());

        // resetserverall resets every server, this one as well, through the distributed cache.
        format("AddressCity");
        assertEquals("1 Main St", address());
        inCloud("syslib/resetserverall", "{}");
        assertEquals("1 Main St Napa", awaitAddress("1 Main St Napa"));
    }

    @Test
    void tagClearsRunAtOnceForTheirTableOrForAll() throws Exception {
        tagSetup("ClearTagA", "ClearColors");
        tagSetup("ClearTagB", "ClearColors");
        TestServer.call(200, "POST", "syslib/tags", "{}");
        assertEquals("ClearColors ClearColors", tags());
        tagSetup("ClearTagA", "ClearSizes");
        tagSetup("ClearTagB", "ClearSizes");
        assertEquals("ClearColors ClearColors", tags(), "cached");
        // Without the distributed cache: a tag clear needs no notice; it clears only its table.
        TestServer.call(200, "POST", "syslib/tags", "{TaggingBaseTable: 'ClearTagA'}");
        assertEquals("ClearSizes ClearColors", tags());
        TestServer.call(200, "POST", "syslib/tags", "{}");
        assertEquals("ClearSizes ClearSizes", tags());
    }

    @Test
    void aContextsLookupCacheIsClearedAtEachOfItsCommits() throws Exception {
        try (NwContext ctx = TestData.adminContext()) {
            for (int commit = 1; commit <= 2; commit++) {
                NwContextTableLookupCache.getTLCacheInstance(ctx).putTLCacheDocument(TABLE, "c1", null, new Document("n", commit));
                ctx.commit();
                assertNull(NwContextTableLookupCache.getTLCacheInstance(ctx).getTLCacheDocument(TABLE, "c1", null), "commit " + commit);
            }
        }
    }

    private static void format(String line2) throws Exception {
        TestData.put("core", "FormatDefinitions", "FormatKeyValue", new Document("FormatKeyValue", "ClearAddr").append("FormatType", "ADDR")
                .append("FormatDefault", false).append("FormatLine01", "AddressLine1").append("FormatLine02", line2));
    }

    private static void tagSetup(String table, String lookup) throws Exception {
        TestData.put("core", "TaggingSetup", "TaggingBaseTable", new Document("TaggingBaseTable", table).append("TaggingCuratedValues", lookup));
    }

    private static String tags() throws Exception {
        try (NwContext ctx = TestData.adminContext()) {
            return TaggingHandler.getTaggingData(ctx, "ClearApp", "ClearTagA").getTagLookup() + " "
                    + TaggingHandler.getTaggingData(ctx, "ClearApp", "ClearTagB").getTagLookup();
        }
    }

    /** Clears every cache of this server, as a reset notice for it does. */
    private static void clearAll() {
        CacheManagement.handleMessage("{type: 'Reset', serverid: 'local'}");
    }

    /** Calls the system library as a server in the cloud, which publishes its clears on the distributed cache. */
    private static void inCloud(String path, String body) throws Exception {
        ConfigProperties.setProperty("IsAWS", "true");
        try {
            TestServer.call(200, "POST", path, body);
        } finally {
            ConfigProperties.setProperty("IsAWS", "false");
        }
    }

    /** The address once the notice has come back (or the last one seen). */
    private static String awaitAddress(String expected) throws Exception {
        String address = address();
        for (int i = 0; i < 50 && !address.equals(expected); i++) {
            Thread.sleep(100);
            address = address();
        }
        return address;
    }

    /** The full address of a new record in the format ClearAddr. */
    private static String address() throws Exception {
        final Document record = new Document("ClearSiteName", "s").append("ClearSiteAddress", new Document("FormatUsed", "ClearAddr")
                .append("AddressLine1", "1 Main St").append("AddressCity", "Napa"));
        final String nwId = TestServer.call(200, "POST", "data/" + TABLE, record.toJson()).get("Data", Document.class).getString("nwId");
        return TestData.sql("SELECT nwData->'ClearSiteAddress'->>'AddressFull' FROM tenant.clearsites WHERE nwId = ?::uuid", nwId);
    }
}
