/*
 * Runs the test-suite lifecycle through POST syslib/<call> requests to the started TestServer,
 * then checks each outcome by reading cloud.servertestsuiterun and cloudauth.znwtenants directly
 * with SQL. The setup seeds one base-stripe SuiteItems row, six load-script migrations and two
 * suite definitions at BaseVersion 3. The RUN suffix makes the suite names unique to each JVM.
 * Each test reads a run back through run() and compares it as a status:owner:version string from
 * state(). Two tests switch ConfigProperties flags (IsAWS, IsTest) on and set them back to "false"
 * in finally blocks, so the other tests run with them off.
 */
package net.sysaza.dataaccess.testsuite;

import static net.sysaza.server.TestServer.error;
import static net.sysaza.server.TestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server test suite runs through the system library (TestSuitePrep): a run made from the base
 * tenant by the "Server Test Run Load Script A" migrations into a new test tenant, assigned,
 * released, cleaned and destroyed, and on a cloud server made when none is free; the runs that
 * expire; and the registered TestSuiteListener (S3Handler.S3TestSuiteListener) told of each
 * destroyed run.
 */
class TestSuiteJobTest {

    /**
     * Base-36 text of System.nanoTime, used as a short alphanumeric suffix on suite and tenant
     * names.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String SUITE = "SuiteMain" + RUN;
    private static final String PERSONAL = "SuitePersonal" + RUN;
    /**
     * Merging nwId into nwData lets one text column carry both the run document and its row id,
     * which run() parses as a single Document.
     */
    private static final String RUNS = "SELECT (nwData || jsonb_build_object('nwId', nwId))::text FROM cloud.servertestsuiterun"
            + " WHERE nwData->>'ServerTestSuite' = ?";
    /**
     * Prefix of the migration names; the loop below appends the script and ")", giving for example
     * "Server Test Run Load Script A (Tenant)".
     */
    private static final String SCRIPT = "Server Test Run Load Script A (";

    @BeforeAll
    static void scripts() throws Exception {
        // The server must be up before TestData.table and TestData.put are used.
        TestServer.start();
        TestData.table("SuiteItems", "Tenant", "Main", "SuiteItemName", null);
        // Clearing the base stripe first leaves exactly one base row, so the copied tenant later
        // reads "1:base item".
        sql("DELETE FROM tenant.suiteitems WHERE nwTenantStripe = '_base'");
        sql("INSERT INTO tenant.suiteitems VALUES (uuid_generate_v1(), '{\"SuiteItemName\": \"base item\"}', NULL, '_base', now(),"
                + " 'setup', now(), 'setup', '00000000-0000-0000-0000-000000000000')");
        // Template DataCopy row: with CopyData false and ClearTarget true it only empties
        // SuiteItems in the target, which is what the Clean script needs.
        final Document copy = new Document("FromTable", "SuiteItems").append("ClearTarget", true).append("CopyData", false)
                .append("ReplaceStripe", false);
        for (String script : List.of("Tenant", "Core", "Cloud", "Metadata", "Clean", "Base Only")) {
            // Tenant copies the data and replaces the stripe, moving the base rows into the test
            // tenant. It works on a copy of the template, so the Clean row stays unchanged. The
            // other four scripts carry no DataCopy rows.
            final List<Document> rows = script.equals("Tenant") ? List.of(new Document(copy).append("CopyData", true).append("ReplaceStripe", true))
                    : script.equals("Clean") ? List.of(copy) : List.of();
            TestData.put("cloud", "MigrationUtility", "MigrationName", new Document("MigrationName", SCRIPT + script + ")")
                    .append("FromZone", "local").append("ToZone", "local").append("FromLifecycle", "base").append("ToLifecycle", "base")
                    .append("FamilyFilter", List.of(new Document("SystemGroup", "System")))
                    .append("MoveSourceTenantObjectsToTargetTenant", true).append("DataCopy", rows));
        }
        for (String suite : List.of(SUITE, PERSONAL)) {
            // The state strings below expect ":3" for runs made now and ":4" after updateversion.
            TestData.put("cloud", "ServerTestSuite", "ServerTestSuite", new Document("ServerTestSuite", suite).append("BaseVersion", 3));
        }
    }

    /**
     * Expects HTTP 200 and unwraps the reply's Data document.
     */
    private static Document syslib(String type, Document doc) throws Exception {
        return TestServer.call(200, "POST", "syslib/" + type, doc.toJson()).get("Data", Document.class);
    }

    /**
     * Expects HTTP 400 and returns the reply's error code.
     */
    private static String failure(String type, Document doc) throws Exception {
        return error(TestServer.call(400, "POST", "syslib/" + type, doc.toJson()));
    }

    private static Document run(String suite) throws Exception {
        // Null when the suite has no run, which the destroy checks rely on.
        final String run = sql(RUNS, suite);
        return run == null ? null : Document.parse(run);
    }

    private static String state(Document run) {
        // A missing RunOwner concatenates as "null", so an unowned Available run at version 3
        // reads "Available:null:3".
        return run.getString("ServerTestStatus") + ":" + run.getString("RunOwner") + ":" + run.get("BaseVersion");
    }

    private static String items(String tenant) throws Exception {
        // string_agg over no rows is null and concat treats null as empty, so an empty tenant
        // reads "0:", and one row reads "1:base item".
        return sql("SELECT concat(count(*), ':', string_agg(nwData->>'SuiteItemName', ',')) FROM tenant.suiteitems WHERE nwTenantStripe = ?", tenant);
    }

    @Test
    void aRunIsMadeAssignedReleasedCleanedAndDestroyed() throws Exception {
        final Document suite = new Document("ServerTestSuite", SUITE);
        syslib("createruntestsuite", suite);
        Document run = run(SUITE);
        final String tenant = run.getString("TestTenant");
        final String nwId = run.getString("nwId");
        assertEquals("Available:null:3", state(run));
        assertEquals("true:_base", sql("SELECT concat_ws(':', nwData->>'IsTestTenant', nwData->>'BaseTenant') FROM cloudauth.znwtenants"
                + " WHERE nwData->>'TenantID' = ?", tenant));
        // The load script copied the base tenant's rows into the test tenant.
        assertEquals("1:base item", items(tenant));

        // Assigned: the Available run is reserved for the user, its tenant written into the document.
        assertEquals(tenant, syslib("assigntestsuite", suite).getString("TestTenant"));
        // The reserving owner is "admin", the user the test server calls as.
        assertEquals("Reserved:admin:3", state(run(SUITE)));
        // No run left Available, and none is made outside AWS; a shared reserved run is not destroyed.
        assertEquals("TEST_SUITE_NOT_AVAILABLE_AUTO_CREATE_AND_CLEAN_DISABLED_OUTSIDE_AWS", failure("assigntestsuite", suite));
        // While the only run is Reserved, these three calls are each refused with their own code.
        assertEquals("TEST_RUN_NOT_AVAILABLE", failure("reservetest", new Document("nwId", nwId)));
        assertEquals("INELIGIBLE_FOR_DESTROY", failure("destroytest", new Document("nwId", nwId)));
        assertEquals("INVALID_STATUS_FOR_CLEAN", failure("cleantest", new Document("nwId", nwId)));

        syslib("releasetest", new Document("nwId", nwId));
        // Releasing clears the owner and marks the run Dirty, so it needs cleaning before reuse.
        assertEquals("Dirty:null:3", state(run(SUITE)));
        // A new base version: the cleaned run takes it, after the clean scripts cleared its data.
        syslib("updateversion", new Document());
        syslib("cleantest", new Document("nwId", nwId));
        assertEquals("Available:null:4", state(run(SUITE)));
        // The Clean script's ClearTarget row emptied the tenant's SuiteItems.
        assertEquals("0:", items(tenant));

        syslib("destroytest", new Document("nwId", nwId));
        assertNull(run(SUITE));
        // Destroying removes both the run row and its test tenant.
        assertNull(sql("SELECT nwId FROM cloudauth.znwtenants WHERE nwData->>'TenantID' = ?", tenant));

        // A cloud server (IsAWS) makes a run when none is Available, and reserves it.
        ConfigProperties.setProperty("IsAWS", "true");
        try {
            // With IsAWS on and no Available run, assign makes a new run and returns its tenant.
            final String made = syslib("assigntestsuite", suite).getString("TestTenant");
            // The new run picks up BaseVersion 4 set by the earlier updateversion.
            assertEquals(made + " Reserved:admin:4", run(SUITE).getString("TestTenant") + " " + state(run(SUITE)));
        } finally {
            ConfigProperties.setProperty("IsAWS", "false");
        }
        // Released first because a shared Reserved run cannot be destroyed.
        syslib("releasetest", new Document("nwId", run(SUITE).getString("nwId")));
        syslib("destroytest", new Document("nwId", run(SUITE).getString("nwId")));
    }

    @Test
    void personalRunsAndTheRulesOfARequest() throws Exception {
        // A missing suite name and an unknown suite are each refused before any run is made.
        assertEquals("TEST_SUITE_NAME_EMPTY", failure("createruntestsuite", new Document()));
        assertEquals("NO_VALID_TEST_SUITES_FOR_THIS_BASE_TEST_SUITE", failure("createruntestsuite", new Document("ServerTestSuite", "SuiteNone")));
        final Document personal = new Document("ServerTestSuite", PERSONAL).append("PersonalRun", true);
        // A personal assign finds no run and, unlike a shared one, does not make one.
        assertEquals("NO_PERSONAL_RUN_FOUND_WILL_NOT_AUTO_CREATE", failure("assigntestsuite", personal));

        syslib("createruntestsuitepersonal", new Document("ServerTestSuite", PERSONAL));
        final Document run = run(PERSONAL);
        // A personal run is made already Reserved to its creator.
        assertEquals("Reserved:admin:true", run.getString("ServerTestStatus") + ":" + run.getString("RunOwner") + ":" + run.get("PersonalRun"));
        assertEquals(run.getString("TestTenant"), syslib("assigntestsuite", personal).getString("TestTenant"));
        // A personal run stays reserved to its owner and may be destroyed while reserved.
        assertEquals(state(run), state(run(PERSONAL)));
        // Unlike a shared run, a personal run can be destroyed while Reserved.
        syslib("destroytest", new Document("nwId", run.getString("nwId")));
        assertNull(run(PERSONAL));
    }

    @Test
    void expiredRunsAreDestroyedAndTheListenerRemovesTheirAttachments() throws Exception {
        // The "svrdev_t" prefix matches the listing prefix at the end, and RUN keeps this JVM's
        // keys apart from those of other runs.
        final String tenant = "svrdev_texp" + RUN;
        // The standard builder takes region and credentials from the default AWS provider chains.
        final AmazonS3 s3 = AmazonS3ClientBuilder.standard().build();
        final String prefix;
        // The context is opened only to read the zone's attachment path and is closed straight
        // after.
        try (NwContext ctx = TestData.adminContext()) {
            prefix = ctx.getZoneData().getAttachmentPath() + "/";
        }
        for (String owner : List.of(tenant, "svrdev_tkeep" + RUN)) {
            // One one-byte object per tenant: the expiring tenant's should be removed, the kept
            // tenant's should stay.
            s3.putObject("attachments", prefix + owner + "/SuiteItems/1/a.txt", new ByteArrayInputStream(new byte[] {1}), new ObjectMetadata());
        }
        // The run's test tenant, as a run made by createruntestsuite has it.
        sql("INSERT INTO cloudauth.znwtenants SELECT uuid_generate_v1(), nwData || jsonb_build_object('TenantID', ?::text, 'IsTestTenant', true),"
                + " nwCustom, nwTenantStripe, now(), 'setup', now(), 'setup', nwNateId FROM cloudauth.znwtenants WHERE nwData->>'TenantID' = '_base'", tenant);
        // Two Dirty runs share the tenant: one expired long ago and one not yet due. Only the
        // first should be destroyed.
        for (String expiration : List.of("2000-01-01T00:00:00Z", "2999-01-01T00:00:00Z")) {
            TestData.put("cloud", "ServerTestSuiteRun", "ExpirationDate", new Document("ServerTestSuite", "SuiteExpiring").append("TestTenant", tenant)
                    .append("ServerTestStatus", "Dirty").append("PersonalRun", false).append("ExpirationDate", expiration));
        }
        ConfigProperties.setProperty("IsTest", "true");
        try {
            // testexpire runs while IsTest is on.
            syslib("testexpire", new Document());
        } finally {
            ConfigProperties.setProperty("IsTest", "false");
        }
        // The expired run and its tenant are gone, the other run stays; the tenant's attachments went with it.
        assertNull(sql("SELECT nwId FROM cloudauth.znwtenants WHERE nwData->>'TenantID' = ?", tenant));
        // DELETE ... RETURNING both shows that only the future run is left and removes it.
        assertEquals(List.of("2999-01-01T00:00:00Z"), TestData.rows("DELETE FROM cloud.servertestsuiterun WHERE nwData->>'TestTenant' = ?"
                + " RETURNING nwData->>'ExpirationDate'", tenant));
        // Only the kept tenant's object remains under the prefix.
        assertEquals(List.of(prefix + "svrdev_tkeep" + RUN + "/SuiteItems/1/a.txt"), s3.listObjects("attachments", prefix + "svrdev_t")
                .getObjectSummaries().stream().map(S3ObjectSummary::getKey).filter(key -> key.contains(RUN)).toList());
    }
}
