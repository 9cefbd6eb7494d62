/*
 * Runs migrations and release marking through system library endpoints and checks the outcome with
 * SQL on the tables they write. Lifecycles are enabled before all tests through
 * ObjectLifecycleTest, and the earlier base lifecycle kept in a static field is restored
 * afterwards. The run helper stores a migration definition, starts the batch job and polls the
 * async job table until the job ends; tests then compare the report, the error text and the rows
 * that were copied or marked. Data items are inserted straight into core.dataitems, and rows named
 * MigItem% or RelItem% are deleted first so each test starts from only its own rows.
 */
package net.sysaza.migration;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleTest;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Migration of metadata between lifecycles as a batch job (system library migrationrun, run by
 * MigrationBatchServiceImpl): data items copied from a development lifecycle to the base one,
 * with the report of what was added, replaced, refused as locked, skipped by the family filter
 * or missing; definitions the run refuses; the attachments of a table's records copied to the
 * target tenant; the validation of a definition (migrationutilityvalidation) and the marking of a
 * release (markrelease).
 */
class MigrationTest {

    /**
     * Value returned by useLifecycles, handed back to restoreLifecycles once all tests are done.
     */
    private static String baseLifecycle;

    @BeforeAll
    static void setUp() throws Exception {
        baseLifecycle = ObjectLifecycleTest.useLifecycles();
    }

    @AfterAll
    static void tearDown() throws Exception {
        ObjectLifecycleTest.restoreLifecycles(baseLifecycle);
    }

    /**
     * Builds the row in SQL with jsonb ||, where the right operand wins, so `fields` can override
     * SystemGroup, DataItemType or Lifecycle; rows go into the _base stripe with setup audit
     * values.
     */
    private static void item(String name, String lifecycle, Document fields) throws Exception {
        TestData.sql("INSERT INTO core.dataitems VALUES (uuid_generate_v1(), ?::jsonb || ?::jsonb, NULL, '_base', now(), 'setup', now(), 'setup',"
                + " '00000000-0000-0000-0000-000000000000')", new Document("DataItem", name).append("Lifecycle", lifecycle)
                .append("SystemGroup", "System").append("DataItemType", "Text")
                .toJson(), fields.toJson());
    }

    private static String items() throws Exception {
        // Returns one comma-joined string ordered by name, then lifecycle. concat_ws skips nulls,
        // so an untouched source row reads as "MigItemNew:devcycle:Text" with no status or
        // migration name.
        return TestData.sql("SELECT string_agg(concat_ws(':', nwData->>'DataItem', nwData->>'Lifecycle', nwData->>'DataItemType',"
                + " nwData->>'ObjectStatus', nwData->'MigrationAudit'->0->>'SourceMigrationName'), ',' ORDER BY nwData->>'DataItem',"
                + " nwData->>'Lifecycle') FROM core.dataitems WHERE nwData->>'DataItem' LIKE 'MigItem%'");
    }

    /** Stores the migration definition, runs it and returns its job record once the job ended. */
    private static Document run(Document definition) throws Exception {
        // Both zones are local, so the source and the target are the same database.
        TestData.put("cloud", "MigrationUtility", "MigrationName", definition.append("FromZone", "local").append("ToZone", "local"));
        final String id = TestData.sql("SELECT nwId FROM cloud.migrationutility WHERE nwData->>'MigrationName' = ?",
                definition.getString("MigrationName"));
        // Removes jobs from earlier runs of this definition; otherwise the poll below could return
        // an old finished job.
        TestData.sql("DELETE FROM cloud.znwasyncjobs WHERE nwData->'JobDetails'->>'Id' = ?", id);
        TestServer.call(200, "POST", "syslib/migrationrun", new Document("nwId", id).toJson());
        final String job = "SELECT nwData::text FROM cloud.znwasyncjobs WHERE nwData->'JobDetails'->>'Id' = ? AND nwData->>'JobStatus' IN ('Success', 'Failed')";
        // Polls every 200 ms, up to 300 times (about 60 seconds), until a job for this id is
        // Success or Failed.
        for (int i = 0; i < 300 && TestData.sql(job, id) == null; i++) {
            Thread.sleep(200);
        }
        return Document.parse(TestData.sql(job, id));
    }

    @Test
    void migratesDataItemsToTheBaseLifecycle() throws Exception {
        TestData.sql("DELETE FROM core.dataitems WHERE nwData->>'DataItem' LIKE 'MigItem%'");
        // New exists only in devcycle (expected Added); Changed exists in both lifecycles
        // (Replaced); Locked has a base row with ObjectStatus CHECK (refused); Other belongs to
        // another family and asks for the family check (Skipped); Missing is never inserted.
        item("MigItemNew", "devcycle", new Document());
        item("MigItemChanged", "devcycle", new Document("DataItemType", "Number"));
        item("MigItemChanged", "base", new Document());
        item("MigItemLocked", "devcycle", new Document("DataItemType", "Number"));
        item("MigItemLocked", "base", new Document("ObjectStatus", "CHECK"));
        item("MigItemOther", "devcycle", new Document("SystemGroup", "MigOtherFamily"));
        final Document job = run(new Document("MigrationName", "MigRun").append("FromLifecycle", "devcycle").append("ToLifecycle", "base")
                .append("FamilyFilter", List.of(new Document("SystemGroup", "System")))
                .append("DataItemTransfer", List.of(new Document("DataItem", "MigItemNew"), new Document("DataItem", "MigItemChanged"),
                        new Document("DataItem", "MigItemLocked"), new Document("DataItem", "MigItemOther").append("ForceFamilyFilterCheck", true),
                        new Document("DataItem", "MigItemMissing"))));

        assertEquals("Success", job.getString("JobStatus"));
        final Document report = job.get("JobResults", Document.class).get("MigRun", Document.class);
        // Counts trace the setup: New and Changed succeed (2), Locked and Missing fail (2), Other
        // is skipped (1), and no tables are copied.
        assertEquals("From Zone: local To Zone: local Successful: 2 Tables: 0 Failed: 2 Skipped: 1", report.getString("Summary"));
        // Drops everything up to the first space of each line before sorting, so only the action
        // and the item are compared.
        assertEquals(List.of("Added: DataItems: {\"DataItem\": \"MigItemNew\"}", "Replaced: DataItems: {\"DataItem\": \"MigItemChanged\"}"),
                report.getList("Transferred", String.class).stream().map(line -> line.substring(line.indexOf(' ')).strip()).sorted().toList());
        assertEquals(List.of("Locked: DataItems: {\"DataItem\": \"MigItemLocked\"}", "Missing: DataItems: {\"DataItem\": \"MigItemMissing\"}"),
                report.getList("FailedList", String.class).stream().sorted().toList());
        assertEquals(List.of("Skipped - not in Product Family Filter: DataItems: {\"DataItem\": \"MigItemOther\"} Found in Family: MigOtherFamily"),
                report.getList("SkippedList", String.class));
        // Copies arrive open, with the migration in their audit; the locked target is left as it was.
        assertEquals("MigItemChanged:base:Number:OPEN:MigRun,MigItemChanged:devcycle:Number,MigItemLocked:base:Text:CHECK,"
                + "MigItemLocked:devcycle:Number,MigItemNew:base:Text:OPEN:MigRun,MigItemNew:devcycle:Text,MigItemOther:devcycle:Text", items());

        // Definitions the run refuses: no family filter, a lifecycle that does not exist.
        assertEquals("Failed MIG-00403", failure(run(new Document("MigrationName", "MigRunNoFamily").append("FromLifecycle", "devcycle")
                .append("ToLifecycle", "base").append("FamilyFilter", List.of()))));
        // The error text ends with the name of the lifecycle that was not found.
        assertEquals("Failed MIG-00404B: nocycle", failure(run(new Document("MigrationName", "MigRunNoLifecycle")
                .append("FromLifecycle", "nocycle").append("ToLifecycle", "base").append("FamilyFilter", List.of(new Document("SystemGroup", "System"))))));
    }

    @Test
    void copiesTheAttachmentsOfATableToTheTargetTenant() throws Exception {
        TestData.table("MigAttDocs", "Tenant", "Main", "MigAttName", null);
        // Copies the _base tenant row as migtenant, dropping both domain fields and replacing the
        // id and name.
        TestData.sql("SELECT nw_put('cloudauth', 'znwTenants', 'TenantID', nwData - 'TenantDomain' - 'TenantEmailDomain' || '{\"TenantID\": \"migtenant\","
                + " \"TenantName\": \"Mig target\"}') FROM cloudauth.znwtenants WHERE nwData->>'TenantID' = '_base'");
        // The record is created through the data API in the base tenant; its nwId ties the
        // attachment and the copied row together.
        final String id = TestServer.call(200, "POST", "data/MigAttDocs", new Document("MigAttName", "a").toJson()).get("Data", Document.class)
                .getString("nwId");
        // The target tenant holds the same record, as a copy of the rows would leave it.
        TestData.sql("INSERT INTO tenant.migattdocs SELECT nwId, nwData, nwCustom, 'migtenant', now(), 'setup', now(), 'setup', nwNateId"
                + " FROM tenant.migattdocs WHERE nwId::text = ?", id);
        // The declared size of 5 matches the five bytes of "hello".
        try (NwContext ctx = TestData.adminContext()) {
            AttachmentService.getService().uploadAttachment(ctx, new AttachmentCrossReference.Builder("MigAttDocs", id, "note.txt").setFileSize(5)
                    .build(), new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        }
        // No source tenant: the records are read in the base tenant, their attachments go to the target one.
        final Document job = run(new Document("MigrationName", "MigAttachments").append("FromLifecycle", "base").append("ToLifecycle", "base")
                .append("FamilyFilter", List.of(new Document("SystemGroup", "System"))).append("TargetTenant", "migtenant")
                .append("DataCopy", List.of(new Document("FromTable", "MigAttDocs").append("ProcessAttachments", true))));

        assertEquals("Success", job.getString("JobStatus"));
        // Exactly one cross reference outside _base is expected: note.txt in migtenant, owned by
        // the same record id.
        assertEquals("migtenant:note.txt", TestData.sql("SELECT string_agg(nwTenantStripe || ':' || (nwData->>'AttachmentName'), ',')"
                + " FROM tenant.attachmentscrossreference WHERE nwData->>'OwningId' = ? AND nwTenantStripe <> '_base'", id));
    }

    /**
     * Joins the job status and error message so one assertion covers both.
     */
    private static String failure(Document job) {
        return job.getString("JobStatus") + " " + job.getString("JobErrorMessage");
    }

    @Test
    void validatesAMigrationDefinition() throws Exception {
        final Document valid = new Document("DataItemTransfer", List.of(new Document("DataItem", "MigA"), new Document("DataItem", "MigB")))
                .append("ApplicationTransfer", List.of(new Document("ApplicationName", "MigApp").append("MigrateRef", true).append("IncludeTables", true)));
        // A valid definition comes back unchanged as Data.
        assertEquals(valid, TestServer.call(200, "POST", "syslib/migrationutilityvalidation", valid.toJson()).get("Data"));
        // Two rows with the same DataItem are rejected as DUPLICATE_ROW.
        assertEquals("DUPLICATE_ROW", error(TestServer.call(400, "POST", "syslib/migrationutilityvalidation", new Document("DataItemTransfer",
                List.of(new Document("DataItem", "MigA"), new Document("DataItem", "MigA"))).toJson())));
        // A row whose only field is an empty TableSchema is rejected as EMPTY_ROW.
        assertEquals("EMPTY_ROW", error(TestServer.call(400, "POST", "syslib/migrationutilityvalidation", new Document("TableTransfer",
                List.of(new Document("TableSchema", ""))).toJson())));
        // MigrateRef without IncludeTables is rejected.
        assertEquals("INCLUDE_REF_MISSING_INCLUDE_TABLE", error(TestServer.call(400, "POST", "syslib/migrationutilityvalidation",
                new Document("ApplicationTransfer", List.of(new Document("ApplicationName", "MigApp").append("MigrateRef", true))).toJson())));
    }

    @Test
    void marksTheUnreleasedMetadataOfAFamilyWithARelease() throws Exception {
        TestData.sql("DELETE FROM core.dataitems WHERE nwData->>'DataItem' LIKE 'RelItem%'");
        // Unreleased and in the family, so it gets ReleasedWith Rel1.
        item("RelItemNew", "base", new Document("SystemGroup", "RelFamily"));
        // Already released with Rel0 and flagged Deprecate, so it gets DeprecatedWith Rel1 while
        // keeping Rel0.
        item("RelItemOld", "base", new Document("SystemGroup", "RelFamily").append("ReleasedWith", "Rel0").append("Deprecate", true));
        // In devcycle, not base, so it stays unmarked.
        item("RelItemDev", "devcycle", new Document("SystemGroup", "RelFamily"));
        // In another family, so it stays unmarked.
        item("RelItemOther", "base", new Document("SystemGroup", "RelOtherFamily"));
        final Document request = new Document("ReleaseName", "Rel1").append("ReleaseManagementTables", List.of("DataItems"))
                .append("ReleasedFamilies", List.of(new Document("SystemGroup", "RelFamily"))).append("SourceZones", List.of(new Document("Zone", "local")));
        final String released = "SELECT string_agg(concat_ws(':', nwData->>'DataItem', nwData->>'ReleasedWith', nwData->>'DeprecatedWith'), ','"
                + " ORDER BY nwData->>'DataItem') FROM core.dataitems WHERE nwData->>'DataItem' LIKE 'RelItem%'";

        // One item released and one deprecated, matching RelItemNew and RelItemOld.
        assertEquals(Document.parse("{\"DataItems-deprecated\": 1, \"DataItems-released\": 1}"), TestServer.call(200, "POST", "syslib/markrelease",
                request.toJson()).get("Data", Document.class).get("_Run Details"));
        assertEquals("RelItemDev,RelItemNew:Rel1,RelItemOld:Rel0:Rel1,RelItemOther", TestData.sql(released));
        // Marked once: a second run finds nothing left to mark.
        assertEquals(Document.parse("{\"DataItems-deprecated\": 0, \"DataItems-released\": 0}"), TestServer.call(200, "POST", "syslib/markrelease",
                request.append("ReleaseName", "Rel2").toJson()).get("Data", Document.class).get("_Run Details"));
        assertEquals("RelItemDev,RelItemNew:Rel1,RelItemOld:Rel0:Rel1,RelItemOther", TestData.sql(released));

        // new Document(request) copies the fields, so each failing variant leaves `request`
        // unchanged.
        assertEquals("EMPTY_RELEASE", error(TestServer.call(400, "POST", "syslib/markrelease", new Document(request).append("ReleaseName", "").toJson())));
        // A family entry without SystemGroup counts as no family, giving EMPTY_LIST.
        assertEquals("EMPTY_LIST", error(TestServer.call(400, "POST", "syslib/markrelease", new Document(request)
                .append("ReleasedFamilies", List.of(new Document("ProductModule", "MigModule"))).toJson())));
        // A zone entry without a Zone value gives EMPTY_ZONE.
        assertEquals("EMPTY_ZONE", error(TestServer.call(400, "POST", "syslib/markrelease", new Document(request)
                .append("SourceZones", List.of(new Document())).toJson())));
    }
}
