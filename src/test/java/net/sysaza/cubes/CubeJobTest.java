/*
 * Drives one mutation cube through its whole load lifecycle against a started test server,
 * checking each step by reading the cube's output table and status row straight from the database.
 * setUp builds the orders and totals tables, writes the cube record through cube("1") and seeds
 * three orders, and the single test then sends load actions through act, runs cube queries through
 * query, and calls processRebuild itself after cube("2"). Load, deletion and rebuild run as
 * asynchronous jobs, so their results are awaited with poll, while refusals and DISABLE are
 * checked at once. The static cubeId links setUp to the later version change, so cube must first
 * run with it null to create the record that it later PUTs.
 */
package net.sysaza.cubes;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;

import net.sysaza.server.TestData;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.LogicBlockBasicQueryExecutionWrapper;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cubes: a mutation cube over an orders table is loaded by the cube load logic block (CubeLoadLb,
 * called over HTTP) through CubeBatchServiceImpl's load job and the cube events it raises; its output
 * table answers cube queries with roll-ups; DESTROY empties it through the data deletion job; a new
 * cube version is rebuilt by a job that waits for that deletion. The load actions the status does not
 * allow are refused.
 */
class CubeJobTest {

    private static final String CUBE = "OrderCube";
    private static final String ORDERS = "CubeOrders";
    private static final String TOTALS = "CubeOrderTotals";
    /**
     * Totals expected after a full load of the three seeded orders, as totals() prints them
     * (region:count:total, sorted by region): "*" is the roll-up of all three (3 orders,
     * 10+5+7=22), East has 2 orders totalling 15, and West has 1 order of 7.
     */
    private static final String LOADED = "*:3:22,East:2:15,West:1:7";
    /**
     * Null until the first cube call posts the record; every later call updates the record under
     * this id.
     */
    private static String cubeId;

    /**
     * Builds the Text value of CubeRegion that the dimension uses as its roll-up specifier ("*")
     * and its empty specifier ("!"), which is why "*" shows up as a region in the totals.
     */
    private static Document specifier(String value) {
        return new Document("dataItemName", "CubeRegion").append("dataItemType", "Text").append("dataItemValue", value);
    }

    @BeforeAll
    static void setUp() throws Exception {
        // The server must be running before any TestData or TestServer call below.
        TestServer.start();

        // The cube: order count and total by region, kept by mutations of the orders table.
        TestData.sql("DO $$ BEGIN IF to_regclass('tenant." + TOTALS.toLowerCase() + "') IS NOT NULL THEN DELETE FROM tenant."
                + TOTALS.toLowerCase() + "; END IF; END $$");
        // The totals table was emptied just above only if it already existed (to_regclass yields
        // null otherwise), so a first run on a fresh database does not fail on a missing table.
        TestData.table(ORDERS, "Tenant", "Main", "CubeRegion,CubeAmount:Number", null);
        // The unique primary index on CubeRegion keeps one totals row per region, the "*" roll-up
        // row included.
        TestData.table(TOTALS, "Tenant", "Main", "CubeRegion,CubeOrderCount:Number,CubeOrderTotal:Number,CubeOrderAverage:Number", new Document("Indexes",
                List.of(new Document("IndexId", "1").append("PrimaryIndex", true).append("Unique", true)))
                .append("IndexFields", List.of(new Document("IndexId", "1").append("IndexFieldName", "CubeRegion"))));
        // Removes any earlier record of this cube, so that cube("1") creates a fresh one while
        // cubeId is still null.
        TestData.sql("DELETE FROM core.cubes WHERE nwData->>'Cube' = ?", CUBE);
        cube("1");
        // Clears the status row left by an earlier run, so status() reflects only this run.
        TestData.sql("DELETE FROM tenant.cubestatus WHERE nwData->>'Cube' = ?", CUBE);
        // Emptying the orders table first leaves exactly the three rows below, which produce
        // LOADED.
        TestData.sql("DELETE FROM tenant." + ORDERS.toLowerCase());
        for (Object[] order : new Object[][] {{"East", 10}, {"East", 5}, {"West", 7}}) {
            TestData.sql("INSERT INTO tenant." + ORDERS.toLowerCase() + " VALUES (uuid_generate_v1(), ?::jsonb, NULL, '_base',"
                    + " now(), 'admin', now(), 'admin', '00000000-0000-0000-0000-000000000000')",
                    new Document("CubeRegion", order[0]).append("CubeAmount", order[1]).toJson());
        }
    }

    /** The cube record at the version (a new one, then a change of it), and the server's cached copy of it dropped. */
    private static void cube(String version) throws Exception {
        // One dimension (CubeRegion) and three metrics: CNT and SUM over CubeAmount feed the
        // totals row, and AVG takes the count and the total as its two parameters. The mutation
        // trigger of type ALL on the orders table is what updates the totals when an order is
        // deleted at the end of the test.
        final Document cube = new Document("Cube", CUBE).append("CubeType", "Mutation")
                .append("CubeContinuousTable", TOTALS).append("CubeTimeZone", "UTC").append("Lifecycle", "base")
                .append("SystemGroup", "System").append("CubeVersion", version).append("CubeFiscalDimensionIsEnabled", false)
                .append("CubeSynchronousProcessingIsEnabled", false)
                .append("CubePrimaryDataSourcesST", List.of(new Document("CubeDataSource", ORDERS)))
                .append("CubeDimensionsST", List.of(new Document("CubeDimensionDataSource", ORDERS)
                        .append("CubeDimensionField", "CubeRegion").append("CubeDimensionAlias", "CubeRegion")
                        .append("CubeDimensionSpecifierType", "CubeRegion")
                        .append("CubeDimensionRollUpSpecifier", specifier("*")).append("CubeDimensionEmptySpecifier", specifier("!"))))
                .append("CubeTimeDimensionsST", List.of()).append("CubeFiltersST", List.of())
                .append("CubeMetricsST", List.of(
                        new Document("CubeMetricAlias", "CubeOrderCount").append("CubeMetricAggregation", "CNT")
                                .append("CubeMetricParamOneDataSource", ORDERS),
                        new Document("CubeMetricAlias", "CubeOrderTotal").append("CubeMetricAggregation", "SUM")
                                .append("CubeMetricParamOneDataSource", ORDERS).append("CubeMetricParamOne", "CubeAmount"),
                        new Document("CubeMetricAlias", "CubeOrderAverage").append("CubeMetricAggregation", "AVG")
                                .append("CubeMetricParamOneDataSource", ORDERS).append("CubeMetricParamOne", "CubeOrderCount")
                                .append("CubeMetricParamTwoDataSource", ORDERS).append("CubeMetricParamTwo", "CubeOrderTotal")))
                .append("CubeMutationTriggersST", List.of(new Document("CubeDataSourceTable", ORDERS)
                        .append("CubeMutationTriggerType", "ALL")));
        if (cubeId == null) {
            cubeId = TestServer.post("data/Cubes", cube).getString("nwId");
        } else {
            TestServer.call(200, "PUT", "data/Cubes/" + cubeId, cube.toJson());
        }
        // Without this purge the server could go on using its cached copy of the previous version
        // of the cube.
        TestServer.call(200, "POST", "syslib/purgeCubeFromCaches", new Document("Cube", CUBE).toJson());
    }

    /**
     * A load action on the cube record as the cube loader sends it, run by the cube load logic block
     * (whose errors are answered with the status 200, as the block's messages).
     */
    private static Document act(String status, String action, boolean confirmed) throws Exception {
        // The CubeStatus sent is the status the caller believes the cube is in, so each call in
        // the test passes the status it expects at that step.
        return TestServer.call(200, "POST", "logicblock/Cubes/CubeLoadLb", new Document("Cube", CUBE).append("CubeStatus", status)
                .append("CubeLoaderAction", action).append("CubeLoaderActionIsConfirmed", confirmed).toJson());
    }

    private static Document ok(Document answer) {
        // Fails both when the block reports errors and when the answer has no ErrorMessages list
        // at all, since null is not equal to an empty list.
        assertEquals(List.of(), answer.getList("ErrorMessages", Document.class));
        return answer;
    }

    private static String totals() throws Exception {
        // string_agg yields null when the table has no rows, so coalesce turns an emptied table
        // into "", the value polled for after DESTROY.
        return TestData.sql("SELECT coalesce(string_agg(concat_ws(':', nwData->>'CubeRegion', (nwData->>'CubeOrderCount')::numeric::int,"
                + " (nwData->>'CubeOrderTotal')::numeric::int), ',' ORDER BY nwData->>'CubeRegion'), '') FROM tenant." + TOTALS.toLowerCase());
    }

    private static String status() throws Exception {
        // Gives status, finished-loading flag and version joined by colons, for example
        // "READY:true:1".
        return TestData.sql("SELECT concat_ws(':', nwData->>'CubeStatus', nwData->>'CubeFinishedLoading', nwData->>'CubeVersion')"
                + " FROM tenant.cubestatus WHERE nwData->>'Cube' = ?", CUBE);
    }

    /** Waits up to a minute for the value, and returns the last one seen. */
    private static String poll(String expected, Callable<String> value) throws Exception {
        final long deadline = System.currentTimeMillis() + 60_000;
        // The value is read once before the loop, so a value that already matches returns without
        // sleeping.
        String last = value.call();
        while (!expected.equals(last) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            last = value.call();
        }
        // After the deadline the last differing value is returned, so the caller's assertEquals
        // shows what was actually seen.
        return last;
    }

    private static List<Document> query(NwContext ctx, Document filter, List<String> rollups) throws Exception {
        final LogicBlockBasicQueryExecutionWrapper query = new LogicBlockBasicQueryExecutionWrapper(ctx, CUBE, -1, false, true);
        query.setQueryFilter(filter);
        query.setRollups(rollups);
        // close runs in finally so the wrapper is released even when fetchNext throws, as in the
        // error-code checks below.
        try {
            return query.fetchNext();
        } finally {
            query.close();
        }
    }

    private static String row(Document row) {
        // Same region:count:total form as totals(), so query rows compare directly against the
        // table contents.
        return row.getString("CubeRegion") + ":" + row.get("CubeOrderCount", Number.class).intValue() + ":"
                + row.get("CubeOrderTotal", Number.class).intValue();
    }

    @Test
    void loadsQueriesDestroysAndRebuilds() throws Exception {
        // Jobs are later matched by comparing JobSubmitted as text against this instant, which
        // keeps jobs from earlier runs out of the count.
        final String start = Instant.now().toString();
        // An unconfirmed action is refused before anything runs.
        assertEquals("LOAD_ACTION_NOT_CONFIRMED", error(act("NEW", "ENABLE_CURR_LOAD_MUTATION", false)));
        // DESTROY is refused while the output table holds nothing to delete.
        assertEquals("NO_DECISIONAL_DATA_IN_OUTPUT_TABLES_FOR_DELETE", error(act("NEW", "DESTROY", true)));

        final Document loaded = ok(act("NEW", "ENABLE_CURR_LOAD_MUTATION", true)).get("Data", Document.class);
        // The answer echoes the record with the confirmation flag reset to false.
        assertEquals(List.of(CUBE, false), List.of(loaded.getString("Cube"), loaded.getBoolean("CubeLoaderActionIsConfirmed")));
        assertEquals(LOADED, poll(LOADED, CubeJobTest::totals));
        assertEquals("READY:true:1", poll("READY:true:1", CubeJobTest::status));

        try (NwContext ctx = TestData.adminContext()) {
            // Rolling up CubeRegion collapses all regions into the single "*" row.
            assertEquals(List.of("*:3:22"), query(ctx, new Document(), List.of("CubeRegion")).stream().map(CubeJobTest::row).toList());
            assertEquals(List.of("East:2:15"), query(ctx, new Document("CubeRegion", "East"), List.of()).stream().map(CubeJobTest::row).toList());
            // Only dimensions can be rolled up; naming a metric is rejected with its own error
            // code.
            assertEquals(CubeRuntimeException.ErrorCode.ERROR_CANNOT_FILTER_ROLLUP_ON_METRIC, assertThrows(CubeRuntimeException.class,
                    () -> query(ctx, new Document(), List.of("CubeOrderTotal"))).getErrorCode());
        }
        // A cube that is already READY cannot be loaded again.
        assertEquals("LOAD_ACTION_NOT_ALLOWED", error(act("READY", "ENABLE_CURR_LOAD_MUTATION", true)));

        // DISABLE keeps the data, but the cube is no longer queried, nor loaded over its data.
        ok(act("READY", "DISABLE", true));
        // Read once rather than polled, because DISABLE changes the status before act returns.
        assertEquals("NEW:true:1", status());
        try (NwContext ctx = TestData.adminContext()) {
            assertEquals(CubeRuntimeException.ErrorCode.ERROR_FETCHING_NOT_READY, assertThrows(CubeRuntimeException.class,
                    () -> query(ctx, new Document(), List.of())).getErrorCode());
        }
        // The data DISABLE left behind blocks a new load until DESTROY empties the table.
        assertEquals("DECISIONAL_DATA_IN_OUTPUT_TABLES_FOR_LOAD", error(act("NEW", "ENABLE_CURR_LOAD_MUTATION", true)));

        ok(act("NEW", "DESTROY", true));
        assertEquals("", poll("", CubeJobTest::totals));
        assertEquals("NEW:true:1", poll("NEW:true:1", CubeJobTest::status));
        ok(act("NEW", "ENABLE_CURR_LOAD_MUTATION", true));
        assertEquals(LOADED, poll(LOADED, CubeJobTest::totals));
        assertEquals("READY:true:1", poll("READY:true:1", CubeJobTest::status));

        // A new version: the rebuild destroys the data, then (a job waiting on that deletion) loads it again.
        cube("2");
        // Built here instead of through adminContext so that the connections below can be opened
        // on this context with all security skipped.
        try (NwContext ctx = new NwUserContextBuilder("admin").setTenant("_base").setZone("local")
                .setLifecycle("base").setSkipAllSecurity(true).build();
             NwDbConnection coreConn = NwDbConnection.getUncachedConnection(ctx, CubeLoadAction.TABLE_TYPE);
             NwDbConnection tenantConn = NwDbConnection.getUncachedConnection(ctx, BdmType.TENANT)) {
            // Calls the processor directly with the load action as the cube loader would send it
            // for a READY cube, then runs processRebuild instead of the ordinary load.
            new CubeLoadActionProcessor().setContext(ctx).setCoreConn(coreConn).setTenantConn(tenantConn)
                    .setCubeLoadAction(CubeLoadAction.fromCubeLoader(ctx, new Document("Cube", CUBE).append("CubeStatus", "READY")
                            .append("CubeLoaderAction", "ENABLE_CURR_LOAD_MUTATION").append("CubeLoaderActionIsConfirmed", true)))
                    .processRebuild();
            // The work processRebuild wrote through these uncached connections is committed before
            // they are closed.
            tenantConn.commit();
            coreConn.commit();
        }
        // Version 2 with READY shows that the rebuild and the load it queued have both finished.
        assertEquals("READY:true:2", poll("READY:true:2", CubeJobTest::status));
        assertEquals(LOADED, poll(LOADED, CubeJobTest::totals));
        // Load, deletion, load, then the rebuild's deletion, the rebuild waiting on it, and the load it queued.
        assertEquals("Cube load,Cube data deletion,Cube load,Cube data deletion,Cube rebuild,Cube load:Success", TestData.sql(
                "SELECT string_agg(split_part(nwData->>'JobSummary', ':', 1), ',' ORDER BY nwData->>'JobSubmitted') || ':'"
                + " || string_agg(DISTINCT nwData->>'JobStatus', ',') FROM cloud.znwasyncjobs WHERE nwData->>'JobSummary' LIKE ?"
                + " AND nwData->>'JobSubmitted' > ?", "Cube %: " + CUBE, start));
        // Postgres prints a true boolean as "t": the rebuild job's JobDependencies must be exactly
        // a one-element array holding the id of the latest data deletion job.
        assertEquals("t", TestData.sql("SELECT r.nwData->'JobDependencies' = jsonb_build_array(d.nwId::text)"
                + " FROM cloud.znwasyncjobs r, cloud.znwasyncjobs d WHERE r.nwData->>'JobSummary' = ? AND d.nwData->>'JobSummary' = ?"
                + " AND r.nwData->>'JobSubmitted' > ? ORDER BY d.nwData->>'JobSubmitted' DESC LIMIT 1",
                "Cube rebuild: " + CUBE, "Cube data deletion: " + CUBE, start));

        // Removing the last order of a region leaves its count at zero, and its average empty.
        TestServer.call(200, "DELETE", "data/" + ORDERS + "/" + TestData.sql("SELECT nwId FROM tenant." + ORDERS.toLowerCase()
                + " WHERE nwData->>'CubeRegion' = 'West'"), null);
        // Deleting West's only order through the data route fires the mutation trigger: West falls
        // to 0:0 and the roll-up to 2:15 (East's 10+5).
        assertEquals("*:2:15,East:2:15,West:0:0", poll("*:2:15,East:2:15,West:0:0", CubeJobTest::totals));
        assertNull(TestData.sql("SELECT nwData->>'CubeOrderAverage' FROM tenant." + TOTALS.toLowerCase() + " WHERE nwData->>'CubeRegion' = 'West'"));
    }
}
