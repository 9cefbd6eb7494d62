package net.sysaza.tablecomparison;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Table comparison (system library ExecuteTableComparison) over HTTP between the zone "local" and
 * a prior zone "tabcmpzone" whose metadata (core schema "tabcmpcore") holds older table definitions:
 * fields added, changed and removed, a changed security group, a new table and one missing from
 * the current zone are recorded in TableComparisonResults; a new run replaces the results of the
 * previous one. The requests the comparison refuses.
 */
class TableComparisonTest {

    private static final String CORE = "tabcmpcore";
    private static String tenant;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // The prior zone: a core schema of its own with the metadata tables the server reads, its
        // database record, its zone record (through the route) and the base tenant's access to it.
        TestData.sql("SELECT nw_schema(?)", CORE);
        // Each metadata table of the prior zone is made, emptied so reruns start alike, and filled
        // with core's rows minus any that mention TabCmp. The two zones then differ only in the
        // rows this test writes.
        for (String table : List.of("TableSchemas", "DataItems", "Lookups", "LookupKeys", "Lifecycles")) {
            TestData.sql("SELECT nw_table(?, ?)", CORE, table);
            TestData.sql("DELETE FROM " + CORE + "." + table);
            TestData.sql("INSERT INTO " + CORE + "." + table + " SELECT * FROM core." + table + " WHERE nwData::text NOT LIKE '%TabCmp%'");
        }
        // The prior zone's database record is local's with its key and core schema replaced, since
        // jsonb || keeps the right-hand value of a shared key.
        TestData.sql("SELECT nw_put('cloudauth', 'znwDatabases', 'DatabaseKey', nwData || jsonb_build_object('DatabaseKey', 'tabcmpdb',"
                + " 'CoreSchema', ?::text)) FROM cloudauth.znwdatabases WHERE nwData->>'DatabaseKey' = 'local'", CORE);
        // The zone record of an earlier run is removed, so the post below creates it again.
        TestData.sql("DELETE FROM cloudauth.znwzones WHERE nwData->>'Zone' = 'tabcmpzone'");
        TestServer.post("data/znwZones", new Document("Zone", "tabcmpzone").append("Active", true).append("TenantDatabase", "local")
                .append("TenantCoreDatabase", "tabcmpdb").append("CloudAdminDB", "local").append("Release", "2026.1")
                .append("znwServerList", List.of(new Document("ServerType", "S3").append("ServerName", "attachments"))));
        // The whole tenant row as text, kept so that tearDown can write it back as it was.
        tenant = TestData.sql("SELECT nwData::text FROM cloudauth.znwtenants WHERE nwData->>'TenantID' = '_base'");
        // The @> containment test adds the prior zone to the base tenant's zones only if it is
        // absent, so reruns do not add it twice.
        TestData.sql("UPDATE cloudauth.znwtenants SET nwData = jsonb_set(nwData, '{znwTenantZones}', nwData->'znwTenantZones'"
                + " || '[{\"Zone\": \"tabcmpzone\"}]') WHERE nwData->>'TenantID' = '_base' AND NOT nwData->'znwTenantZones' @> '[{\"Zone\": \"tabcmpzone\"}]'");
        // The server reads the tenants and databases again (its cloud cache clear publishes only in the cloud).
        CloudTenants.clearCache(null);
        CloudDatabases.clearCache(null);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Restores the saved tenant row, then has the server read the tenants again.
        TestData.sql("UPDATE cloudauth.znwtenants SET nwData = ?::jsonb WHERE nwData->>'TenantID' = '_base'", tenant);
        CloudTenants.clearCache(null);
    }

    /** A table of the family TabCmpFamily in the core schema, with a data item for each field ("Name:Type"). */
    private static void table(String schema, String name, String group, String fields) throws Exception {
        final List<Document> rows = new ArrayList<>();
        for (String field : fields.split(",")) {
            final String[] parts = field.split(":");
            rows.add(new Document("Field", parts[0]));
            // Unlike TestData.table, every field here needs a type: "Name" alone fails on
            // parts[1].
            TestData.sql("SELECT nw_put(?, 'DataItems', 'DataItem', ?::jsonb)", schema, new Document("DataItem", parts[0])
                    .append("DataItemType", parts[1]).append("Lifecycle", "base").toJson());
        }
        // Written with nw_put into the given schema every time, with no check against an existing
        // row and no cache reload.
        TestData.sql("SELECT nw_put(?, 'TableSchemas', 'TableSchema', ?::jsonb)", schema, new Document("TableSchema", name)
                .append("SchemaCategory", "Tenant").append("TableSchemaType", "Main").append("Lifecycle", "base").append("SystemGroup", "TabCmpFamily")
                .append("TableSecurityGroup", group).append("Fields", rows).toJson());
    }

    private static Document run(String name) {
        return new Document("TableComparisonRun", name).append("FromZone", "local").append("ToZone", "tabcmpzone");
    }

    private static String results(String runId) throws Exception {
        // One line per result row, ordered by table:
        // table:NewTable:GeneralConfigChanges:fields:has-error. Each field reads "DataItem status
        // prior current", with '-' for a missing value and fields joined by ';'.
        return TestData.sql("SELECT string_agg(concat_ws(':', nwData->>'TableSchema', nwData->>'NewTable', nwData->'GeneralConfigChanges',"
                + " (SELECT coalesce(string_agg(f->>'DataItem' || ' ' || (f->>'FieldModificationStatus') || ' ' || coalesce(f->>'PriorReleaseValue', '-')"
                + " || ' ' || coalesce(f->>'CurrentReleaseValue', '-'), ';' ORDER BY f->>'DataItem'), '') FROM jsonb_array_elements(nwData->'ModifiedFields') f),"
                + " (nwData->>'ErrorDetailsTextArea' <> '')::text), E'\\n' ORDER BY nwData->>'TableSchema') FROM cloud.tablecomparisonresults"
                + " WHERE nwData->>'TableComparisonRunKey' = ?", runId);
    }

    @Test
    void comparesTheTablesOfTwoZones() throws Exception {
        // Current zone (core) against prior (CORE): TabCmpCode changes from Number to Text,
        // TabCmpQty exists only now, TabCmpNote existed only before, and the security group
        // changes from System to TabCmpGroup.
        table("core", "TabCmpOrders", "TabCmpGroup", "TabCmpCode:Text,TabCmpQty:Number");
        table(CORE, "TabCmpOrders", "System", "TabCmpCode:Number,TabCmpNote:Text");
        table("core", "TabCmpSame", "System", "TabCmpName:Text");
        table(CORE, "TabCmpSame", "System", "TabCmpName:Text");
        // Only in the current zone, so its result is marked as a new table.
        table("core", "TabCmpNew", "System", "TabCmpName:Text");
        TestData.put("cloud", "TableComparisonRuns", "TableComparisonRun", new Document("TableComparisonRun", "TabCmp"));
        // The run's nwId is the TableComparisonRunKey of its results.
        final String runId = TestData.sql("SELECT nwId FROM cloud.tablecomparisonruns WHERE nwData->>'TableComparisonRun' = 'TabCmp'");
        // The family's tables of the current zone, and a table named on its own that it lacks.
        final Document request = run("TabCmp").append("nwId", runId).append("SystemGroup", "TabCmpFamily")
                .append("ComparisonTables", List.of(new Document("TableSchema", "TabCmpGone")));

        // TabCmpGone, named on its own and found in no zone, gets only the error flag. TabCmpSame,
        // alike in both zones, has no result line.
        final String expected = "TabCmpGone:false:[]::true\n"
                + "TabCmpNew:true:[]::false\n"
                + "TabCmpOrders:false:[{\"DataItem\": \"SecurityGroup\", \"PriorValue\": \"System\", \"CurrentValue\": \"TabCmpGroup\"}]:"
                + "TabCmpCode Modified Type: Number Type: Text;"
                + "TabCmpNote Removed Type: Text, Work Field: false, Table Lookup Field: false, Locked Field: false, Required Field: false,"
                + " Type Ahead Only Field: false -;"
                + "TabCmpQty Added - Type: Number, Work Field: false, Table Lookup Field: false, Locked Field: false, Required Field: false,"
                + " Type Ahead Only Field: false:false";
        // The reply's Data is the request, unchanged.
        assertEquals(request, TestServer.call(200, "POST", "syslib/ExecuteTableComparison", request.toJson()).get("Data"));
        assertEquals(expected, results(runId));
        // A new run replaces the results of the previous one.
        TestServer.call(200, "POST", "syslib/ExecuteTableComparison", request.toJson());
        assertEquals(expected, results(runId));
    }

    @Test
    void refusesARunWithoutZonesOrTables() throws Exception {
        // Without ToZone the run is refused with status 400.
        assertEquals("MISSING_TABLE_COMP_PARAMS", error(TestServer.call(400, "POST", "syslib/ExecuteTableComparison",
                new Document("TableComparisonRun", "TabCmpBad").append("FromZone", "local").toJson())));
        // Both zones are given, but neither a family nor tables.
        assertEquals("NO_FAMILY_OR_TABLES_PROVIDED", error(TestServer.call(400, "POST", "syslib/ExecuteTableComparison",
                run("TabCmpBad").toJson())));
        // A ProductModule given with listed tables is refused with this code.
        assertEquals("NO_MODULE_SPECIFIED", error(TestServer.call(400, "POST", "syslib/ExecuteTableComparison",
                run("TabCmpBad").append("ProductModule", "TabCmpModule").append("ComparisonTables", List.of(new Document("TableSchema", "TabCmpNew"))).toJson())));
        // A family that has no tables in the current zone leaves nothing to compare.
        assertEquals("NO_TABLES_FOUND_FOR_COMPARISON", error(TestServer.call(400, "POST", "syslib/ExecuteTableComparison",
                run("TabCmpBad").append("SystemGroup", "TabCmpNoFamily").toJson())));
    }
}
