/*
 * Tests asynchronous logic-block jobs and data transform executions against a started test server.
 * setUp registers four blocks backed by HandThrownTestBlock, a default solution listing the family
 * AsyncFamily, four transforms on the Lifecycles table and an audited tenant table. Each transform
 * test posts a plan to the DataTransformCreateExecution block, reads back its header and detail
 * rows with SQL, executes the header and then reads each detail's job id. It waits on those jobs
 * through the batch service, then checks the async job rows, details, messages and audit rows. The
 * last two tests start a background block over HTTP and cancel it by rewriting its job row, and
 * call the logic block service directly to see which runs it refuses to queue.
 */
package net.sysaza.logicblocks.batch;

import static net.sysaza.server.TestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.logicblocks.lbcaller.RuleProcessorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Asynchronous logic-block runs and data transforms, queued through the batch service loaded by name
 * (AsyncLogicBlockBatchServiceImpl) as jobs on the async task service: a data transform plan made and
 * executed by its logic blocks over HTTP runs each transform as a job in its tenant and zone, whose
 * messages reach the transform's detail and header, and whose failure reaches its detail and header when the job
 * ends, so that the execution is made again for the failed transform; a bulk
 * update of a transform in bulk audit mode is audited through the audit service (ServiceLoader) instead of row by row; a
 * background block cancelled while it runs is interrupted; runs that cannot be queued are refused.
 */
class AsyncLogicBlockJobTest {

    /**
     * Object name of the execution header, used in the URL of each header block call.
     */
    private static final String HEADER = "DataTransformExecutionHeader";

    @BeforeAll
    static void setUp() throws Exception {
        // The server is started before any block or record is stored, since every put below goes
        // to it.
        TestServer.start();
        // The transforms' blocks are data transforms (CONV), which run only as transforms.
        for (String block : List.of("AsyncTransform", "AsyncTransformFail", "AsyncWait", "AsyncBulk")) {
            // AsyncWait is the only background (BACK) block; terminatedRunIsInterrupted starts it
            // directly rather than as a transform.
            TestData.handThrownBlock(block, "Lifecycles", block.equals("AsyncWait") ? "BACK" : "CONV", HandThrownTestBlock.class);
        }
        // Transforms run only in an active family (here a default solution's).
        TestData.put("core", "SolutionDefinitions", "SolutionName", new Document("SolutionName", "AsyncSolution")
                .append("SystemGroup", "System").append("Lifecycle", "base").append("SolutionIsDefault", true)
                .append("SolutionFamilySubTable", List.of(new Document("SolutionFamily", "AsyncFamily"))));
        // AsyncOff is in AsyncInactive, a family no seeded solution lists, so a plan skips it; the
        // others are in AsyncFamily.
        transform("AsyncOk", "AsyncTransform", "AsyncFamily");
        transform("AsyncBad", "AsyncTransformFail", "AsyncFamily");
        transform("AsyncOff", "AsyncTransform", "AsyncInactive");
        transform("AsyncAudit", "AsyncBulk", "AsyncFamily");
        // CreateAudit is set so the updates to this table leave rows in
        // tenant_audit.asyncaudited_audit, which the bulk audit test reads.
        TestData.table("AsyncAudited", "Tenant", "Main", "AsyncName,AsyncState", new Document("CreateAudit", true));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Only the seeded solution is deleted here.
        sql("DELETE FROM core.solutiondefinitions WHERE nwData->>'SolutionName' = 'AsyncSolution'");
    }

    private static void transform(String name, String block, String family) throws Exception {
        // BulkAuditEligible is true only for a block name ending in Bulk, so among setUp's four
        // transforms only AsyncAudit is eligible; each of them lists Lifecycles as modified, which
        // is why two in one plan get a job dependency.
        TestData.put("cloud", "DataTransforms", "TransformName", new Document("TransformName", name).append("LogicBlockLookup", block)
                .append("TableSchema", "Lifecycles").append("SystemGroup", family)
                .append("TablesModified", List.of(new Document("TableSchema", "Lifecycles"))).append("BulkAuditEligible", block.endsWith("Bulk")));
    }

    private static Document job(String jobId) throws Exception {
        // Ids are passed as strings and cast to uuid in SQL; the row's whole JSON is parsed back
        // into a Document.
        return Document.parse(sql("SELECT nwData::text FROM cloud.znwasyncjobs WHERE nwId = ?::uuid", jobId));
    }

    private static Document record(String table, String field, String value) throws Exception {
        // nwId is merged into the JSON so callers can read it like a field; the table and field
        // names are spliced into the SQL and the value is bound.
        return Document.parse(sql("SELECT (nwData || jsonb_build_object('nwId', nwId))::text FROM cloud." + table
                + " WHERE nwData->>'" + field + "' = ?", value));
    }

    private static Document detail(String headerId, String transform) throws Exception {
        // A detail row is found by its header's id and its transform's lookup name, which together
        // pick one row per plan and transform.
        return Document.parse(sql("SELECT (nwData || jsonb_build_object('nwId', nwId))::text FROM cloud.datatransformexecutiondetail"
                + " WHERE nwData->>'nwHeaderId' = ? AND nwData->>'DataTransformLookup' = ?", headerId, transform));
    }

    private static Document subset(Document document, String... keys) {
        // Copies only the named keys, in the given order; a missing key is copied as null, so the
        // equality check still fails visibly.
        final Document subset = new Document();
        for (String key : keys) {
            subset.append(key, document.get(key));
        }
        return subset;
    }

    @Test
    void dataTransformPlanRunsAsJobs() throws Exception {
        // A random name keeps plans from earlier runs out of the lookups by name.
        final String name = "Async-" + UUID.randomUUID();
        // Three transforms in one tenant and zone pair: one that succeeds, one that fails and one
        // from the inactive family.
        TestServer.call(200, "POST", "logicblock/DataTransformExecutionPlan/DataTransformCreateExecution", new Document("DataTransformExecutionName", name)
                .append("DataTransformSub", Stream.of("AsyncOk", "AsyncBad", "AsyncOff").map(t -> new Document("DataTransformLookup", t)).toList())
                .append("DataTransformZonesSub", List.of(new Document("TenantID", "_base").append("DataTransformZone", "local"))).toJson());
        final Document header = record("datatransformexecutionheader", "DataTransformExecutionName", name);
        final String headerId = header.getString("nwId");
        // A newly created header starts in status NEW.
        assertEquals("NEW", header.getString("DataTransformStatus"));

        // Each applicable transform is queued as a job; the one of an inactive family is skipped.
        final Document executed = TestServer.call(200, "POST", "logicblock/" + HEADER + "/DataTransformExecute", header.toJson());
        // Executing the header moves it to PROC while its jobs run.
        assertEquals("PROC", executed.get("Data", Document.class).getString("DataTransformStatus"));
        // The skipped detail is read twice to compare status and job id together; its JobID is
        // empty because no job was queued.
        assertEquals(List.of("SKIPPED", ""), List.of(detail(headerId, "AsyncOff").getString("DataTransformStatus"),
                detail(headerId, "AsyncOff").getString("JobID")));
        final Document ok = detail(headerId, "AsyncOk");
        final Document bad = detail(headerId, "AsyncBad");
        final String okJob = ok.getString("JobID");
        final String badJob = bad.getString("JobID");
        // Waits up to 60 seconds, polling every 200 ms, until both jobs have ended.
        try (NwContext ctx = TestData.adminContext()) {
            BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(okJob, badJob)));
        }
        // Both modify the same table: the later one waits on the earlier one's job.
        assertTrue(job(okJob).getList("JobDependencies", String.class).equals(List.of(badJob))
                ^ job(badJob).getList("JobDependencies", String.class).equals(List.of(okJob)));

        // The transform ran in its tenant and zone, launched from the caller's, and wrote its message to its detail.
        final Document done = job(okJob);
        // The job's summary is the transform's block name.
        assertEquals(List.of("Success", "AsyncTransform"), List.of(done.getString("JobStatus"), done.getString("JobSummary")));
        // JobDetails.DataTransform holds the nwId of the detail row, and the launch tenant and
        // zone come from the caller.
        assertEquals(new Document("DataTransform", ok.getString("nwId")).append("LaunchTenant", "_base").append("LaunchZone", "local"),
                subset(done.get("JobDetails", Document.class), "DataTransform", "LaunchTenant", "LaunchZone"));
        // JobResults counts one transform message for the run.
        assertEquals(new Document("ExecutionDetail", "Complete").append("TransformMessages", 1), done.get("JobResults"));
        // Messages are linked to their detail through nwHeaderId; the one message here is a
        // warning.
        assertEquals("Warn Async transformed", sql("SELECT nwData->>'LBMessageSeverity' || ' ' || (nwData->>'DataTransformMessage')"
                + " FROM cloud.datatransformmessages WHERE nwData->>'nwHeaderId' = ?", ok.getString("nwId")));
        // A warning message leaves the detail in status WARNING rather than success.
        assertEquals("WARNING", detail(headerId, "AsyncOk").getString("DataTransformStatus"));
        final Document failed = job(badJob);
        assertEquals("Failed", failed.getString("JobStatus"));
        // The job's error message is the assertion message, so a mismatch shows the full text.
        assertTrue(failed.getString("JobErrorMessage").contains("AsyncFailed"), failed.getString("JobErrorMessage"));

        // The failed job marks its detail failed with the job's error, and so the header; a refresh changes nothing.
        Document ended = record("datatransformexecutionheader", "DataTransformExecutionName", name);
        // The header reaches FAILURE only after the job ends, so this polls up to 100 times, 100
        // ms apart, about 10 seconds; if it never does, the header check further down fails.
        for (int i = 0; i < 100 && !"FAILURE".equals(ended.getString("DataTransformStatus")); i++) {
            Thread.sleep(100);
            ended = record("datatransformexecutionheader", "DataTransformExecutionName", name);
        }
        // The refresh takes the header as its driver document and the failed detail's id.
        TestServer.call(200, "POST", "logicblock/" + HEADER + "/DataTransformRefreshFromJob",
                new Document("nwDriverDoc", header).append("nwDetailId", bad.getString("nwId")).toJson());
        final Document refreshed = detail(headerId, "AsyncBad");
        // After the refresh the detail still shows FAILURE, the job's status, and an
        // ExecutionEnded equal to the job's JobCompleted.
        assertEquals(List.of("FAILURE", "Failed", failed.getString("JobCompleted")), List.of(refreshed.getString("DataTransformStatus"),
                refreshed.getString("JobStatus"), refreshed.getString("ExecutionEnded")));
        // The job's error text is stored as an Error-severity message of the failed detail.
        assertEquals(failed.getString("JobErrorMessage"), sql("SELECT nwData->>'DataTransformMessage' FROM cloud.datatransformmessages"
                + " WHERE nwData->>'nwHeaderId' = ? AND nwData->>'LBMessageSeverity' = 'Error'", bad.getString("nwId")));
        assertEquals("FAILURE", record("datatransformexecutionheader", "DataTransformExecutionName", name).getString("DataTransformStatus"));
        // Made again: a new execution of the failed transform alone.
        TestServer.call(200, "POST", "logicblock/" + HEADER + "/DataTransformRecreateExecution", ended.toJson());
        // The new plan's name is the old name followed by a colon, so LIKE name + ':%' finds only
        // it; it holds AsyncBad alone in status NEW.
        assertEquals(List.of("AsyncBad NEW"), TestData.rows("SELECT concat_ws(' ', d.nwData->>'DataTransformLookup', d.nwData->>'DataTransformStatus')"
                + " FROM cloud.datatransformexecutiondetail d JOIN cloud.datatransformexecutionheader h ON d.nwData->>'nwHeaderId' = h.nwId::text"
                + " WHERE h.nwData->>'DataTransformExecutionName' LIKE ?", name + ":%"));
    }

    /** Runs the seeded cash receipts transform as a transform job on one header and its lines; answers the job's status. */
    private static String cashReceipts(String header, String... lines) throws Exception {
        // Both tables are declared for the tenant before rows are written straight into them.
        TestData.table("CashReceiptsHeader", "Tenant", "Main", "CashReceiptType", null);
        TestData.table("AppliedCashReceiptsDetail", "Tenant", "Main", "nwHeaderId:Id", null);
        // Emptying both tables leaves only this run's header and lines for the assertions.
        sql("DELETE FROM tenant.cashreceiptsheader");
        sql("DELETE FROM tenant.appliedcashreceiptsdetail");
        // Rows are written with plain SQL, bypassing the data routes and any blocks on them; %s is
        // the lowercase table name.
        final String insert = "INSERT INTO tenant.%s VALUES (?::uuid, ?::jsonb, NULL, '_base', now(), 'setup', now(), 'setup',"
                + " '00000000-0000-0000-0000-000000000000')";
        final String headerId = UUID.randomUUID().toString();
        // Document.parse accepts the relaxed JSON the tests pass, with single quotes and bare
        // keys, and toJson turns it into strict JSON for the jsonb cast.
        sql(String.format(insert, "cashreceiptsheader"), headerId, Document.parse(header).toJson());
        for (String line : lines) {
            // Each line is tied to the header through nwHeaderId.
            sql(String.format(insert, "appliedcashreceiptsdetail"), UUID.randomUUID().toString(),
                    Document.parse(line).append("nwHeaderId", headerId).toJson());
        }
        // A transform in AsyncFamily that runs the CashReceiptsTransform block and modifies the
        // header table.
        TestData.put("cloud", "DataTransforms", "TransformName", new Document("TransformName", "AsyncCashReceipts")
                .append("LogicBlockLookup", "CashReceiptsTransform").append("TableSchema", "CashReceiptsHeader").append("SystemGroup", "AsyncFamily")
                .append("TablesModified", List.of(new Document("TableSchema", "CashReceiptsHeader"))));
        final String name = "Async-" + UUID.randomUUID();
        TestServer.call(200, "POST", "logicblock/DataTransformExecutionPlan/DataTransformCreateExecution", new Document("DataTransformExecutionName", name)
                .append("DataTransformSub", List.of(new Document("DataTransformLookup", "AsyncCashReceipts")))
                .append("DataTransformZonesSub", List.of(new Document("TenantID", "_base").append("DataTransformZone", "local"))).toJson());
        final Document plan = record("datatransformexecutionheader", "DataTransformExecutionName", name);
        TestServer.call(200, "POST", "logicblock/" + HEADER + "/DataTransformExecute", plan.toJson());
        // The one detail of the plan carries the id of the job queued for the transform.
        final String jobId = detail(plan.getString("nwId"), "AsyncCashReceipts").getString("JobID");
        try (NwContext ctx = TestData.adminContext()) {
            BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(jobId)));
        }
        // Returns the job's final status, read from its row after the wait.
        return job(jobId).getString("JobStatus");
    }

    /** The workflow type, state, state type and table of each cash receipts line. */
    private static List<String> cashReceiptLines() throws Exception {
        // concat_ws skips NULL parts, so a line with no workflow instance yields '' and sorts
        // first under ORDER BY 1.
        return TestData.rows("SELECT concat_ws(' ', nwData#>>'{znwWorkflowInstance,WorkflowType}',"
                + " nwData#>>'{znwWorkflowInstance,WorkflowCurrentState}', nwData#>>'{znwWorkflowInstance,WorkflowCurrentStateType}',"
                + " nwData#>>'{znwWorkflowInstance,WorkflowTable}') FROM tenant.appliedcashreceiptsdetail ORDER BY 1");
    }

    @Test
    void cashReceiptsTransformSkipsAMiscDetailWithoutAWorkflowInstance() throws Exception {
        // A CRMisc header in state APP of type CLOSED, one line with no instance and one whose
        // instance is in state NEW.
        assertEquals("Success", cashReceipts("{CashReceiptType: 'CRMisc', znwWorkflowInstance: {WorkflowCurrentState: 'APP',"
                + " WorkflowCurrentStateType: 'CLOSED'}}", "{}", "{znwWorkflowInstance: {WorkflowCurrentState: 'NEW'}}"));
        // The detail without an instance is left as it is; the one with an instance takes its header's state.
        assertEquals(List.of("", "CashReceiptsDetailMisc APP CLOSED AppliedCashReceiptsDetail"), cashReceiptLines());
    }

    @Test
    void cashReceiptsTransformTakesACustomerCreditHeaderWithoutAStateTypeAsNotClosed() throws Exception {
        // A CRCC header whose instance has a workflow name but no state and no state type.
        assertEquals("Success", cashReceipts("{CashReceiptType: 'CRCC', znwWorkflowInstance: {WorkflowName: 'Receipt'}}",
                "{znwWorkflowInstance: {WorkflowName: 'Line'}}"));
        // The line takes the customer workflow type with state NEW and state type INIT.
        assertEquals(List.of("CashReceiptsDetailCustomer NEW INIT AppliedCashReceiptsDetail"), cashReceiptLines());
    }

    @Test
    void transformsOfAnExtensionAndItsBaseTableWaitOnEachOtherOnce() throws Exception {
        // Both transforms modify an extension table and its base table.
        TestData.table("AsyncBase", "Tenant", "Main", "AsyncBaseNo", new Document("Indexes", List.of(new Document("IndexId", "1")
                .append("PrimaryIndex", true).append("Unique", true))).append("IndexFields", List.of(new Document("IndexId", "1")
                .append("IndexFieldName", "AsyncBaseNo"))));
        // AsyncBaseExt is an extension of AsyncBase, with no indexes or triggers of its own.
        TestData.table("AsyncBaseExt", "Tenant", "Main", "AsyncRegion", new Document("IsExtensionV3", true)
                .append("ExtensionBaseTable", "AsyncBase").append("SystemGroup", "AsyncFamily").append("Indexes", new ArrayList<>())
                .append("IndexFields", new ArrayList<>()).append("Triggers", new ArrayList<>()));
        // Both transforms list the extension and its base as modified, so they share two tables
        // but, per the assertion below, get one dependency entry.
        for (String transform : List.of("AsyncExtA", "AsyncExtB")) {
            TestData.put("cloud", "DataTransforms", "TransformName", new Document("TransformName", transform).append("LogicBlockLookup", "AsyncTransform")
                    .append("TableSchema", "Lifecycles").append("SystemGroup", "AsyncFamily")
                    .append("TablesModified", List.of(new Document("TableSchema", "AsyncBaseExt"), new Document("TableSchema", "AsyncBase"))));
        }
        final String name = "Async-" + UUID.randomUUID();
        TestServer.call(200, "POST", "logicblock/DataTransformExecutionPlan/DataTransformCreateExecution", new Document("DataTransformExecutionName", name)
                .append("DataTransformSub", Stream.of("AsyncExtA", "AsyncExtB").map(t -> new Document("DataTransformLookup", t)).toList())
                .append("DataTransformZonesSub", List.of(new Document("TenantID", "_base").append("DataTransformZone", "local"))).toJson());
        final Document header = record("datatransformexecutionheader", "DataTransformExecutionName", name);
        final Document executed = TestServer.call(200, "POST", "logicblock/" + HEADER + "/DataTransformExecute", header.toJson());
        // Executing the header moves it to PROC, as in the first plan test.
        assertEquals("PROC", executed.get("Data", Document.class).getString("DataTransformStatus"));
        final String aJob = detail(header.getString("nwId"), "AsyncExtA").getString("JobID");
        final String bJob = detail(header.getString("nwId"), "AsyncExtB").getString("JobID");
        // Waits up to 60 seconds, polling every 200 ms, until both jobs have ended.
        try (NwContext ctx = TestData.adminContext()) {
            BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(aJob, bJob)));
        }
        // Each is queued once, the later one waiting on the earlier one's job.
        assertTrue(job(aJob).getList("JobDependencies", String.class).equals(List.of(bJob))
                ^ job(bJob).getList("JobDependencies", String.class).equals(List.of(aJob)));
    }

    @Test
    void bulkUpdateUnderBulkAuditIsAudited() throws Exception {
        // Emptying the table first leaves just the two records put next.
        sql("DELETE FROM tenant.asyncaudited");
        for (String name : List.of("a", "b")) {
            TestData.put("tenant", "AsyncAudited", "AsyncName", new Document("AsyncName", name).append("AsyncState", "old"));
        }
        // The puts' own audit rows are deleted so only the transform's remain.
        sql("DELETE FROM tenant_audit.asyncaudited_audit");
        final String name = "Async-" + UUID.randomUUID();
        // The plan asks for audit to be disabled; it takes effect only for the eligible AsyncAudit
        // transform.
        TestServer.call(200, "POST", "logicblock/DataTransformExecutionPlan/DataTransformCreateExecution", new Document("DataTransformExecutionName", name)
                .append("DataTransformDisableAudit", true)
                .append("DataTransformSub", Stream.of("AsyncAudit", "AsyncOk").map(t -> new Document("DataTransformLookup", t)).toList())
                .append("DataTransformZonesSub", List.of(new Document("TenantID", "_base").append("DataTransformZone", "local"))).toJson());
        final Document header = record("datatransformexecutionheader", "DataTransformExecutionName", name);
        // Both transforms run on Lifecycles, so one of the two jobs waits on the other.
        TestServer.call(200, "POST", "logicblock/" + HEADER + "/DataTransformExecute", header.toJson());
        final Document audit = detail(header.getString("nwId"), "AsyncAudit");
        final Document ok = detail(header.getString("nwId"), "AsyncOk");
        // Waits up to 60 seconds for both jobs to end before their rows are read.
        try (NwContext ctx = TestData.adminContext()) {
            BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(audit.getString("JobID"), ok.getString("JobID"))));
        }
        // Bulk audit needs both the plan's flag and the transform's eligibility.
        assertEquals(List.of(true, false), List.of(audit.getBoolean("DataTransformDisableAudit"), ok.getBoolean("DataTransformDisableAudit")));
        // Only the eligible transform's job runs in bulk audit mode; both jobs must still end in
        // Success.
        assertEquals(List.of("Success", true, false), List.of(job(audit.getString("JobID")).getString("JobStatus"),
                job(audit.getString("JobID")).get("JobDetails", Document.class).getBoolean("BulkAudit"),
                job(ok.getString("JobID")).get("JobDetails", Document.class).getBoolean("BulkAudit")));
        // The bulk update's records are audited as they were before it and after it, and not row by row.
        assertEquals(List.of("a old UPDATE Committed", "b old UPDATE Committed", "a new UPDATE Committed", "b new UPDATE Committed"),
                TestData.rows("SELECT concat_ws(' ', nwData->>'AsyncName', nwData->>'AsyncState', Action, Status, nullif(Application, ''))"
                + " FROM tenant_audit.asyncaudited_audit ORDER BY nwData->>'AsyncState' DESC, 1"));
    }

    @Test
    void terminatedRunIsInterrupted() throws Exception {
        // The block is queued as a job and the response's Data carries its async job id.
        final String jobId = TestServer.call(200, "POST", "logicblock/Lifecycles/AsyncWait", "{}").get("Data", Document.class)
                .getString("znwAsyncJobsId");
        // While the block runs, the job's results tell where it is.
        final long deadline = System.currentTimeMillis() + 30_000;
        // get with a default returns an empty Document until the job has results, so getString
        // gives null instead of throwing; the loop stops after 30 seconds.
        while (job(jobId).get("JobResults", new Document()).getString("ExecutionDetail") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // ExecutionDetail gives the block stack while it runs, here one level deep in AsyncWait.
        assertTrue(job(jobId).get("JobResults", Document.class).getString("ExecutionDetail").startsWith("Stack depth: 1, Current: AsyncWait,"));
        assertEquals("Processing", job(jobId).getString("JobStatus"));

        // Cancelled (no longer processing): the running block is interrupted and the job keeps what the canceller stored.
        sql("UPDATE cloud.znwasyncjobs SET nwData = nwData || ?::jsonb WHERE nwId = ?::uuid",
                "{\"JobStatus\": \"Failed\", \"JobErrorMessage\": \"Async cancelled\"}", jobId);
        // await returns false if the block is not interrupted within 20 seconds.
        assertTrue(HandThrownTestBlock.INTERRUPTED.await(20, TimeUnit.SECONDS));
        // The pause gives the job time to do any last update before its row is read.
        Thread.sleep(500);
        final Document cancelled = job(jobId);
        assertEquals(List.of("Failed", "Async cancelled"), List.of(cancelled.getString("JobStatus"), cancelled.getString("JobErrorMessage")));
        // A cancelled job gets no completion time.
        assertNull(cancelled.get("JobCompleted"));
    }

    @Test
    void queueingNeedsABlockThatIsNotHeaderDetail() throws Exception {
        // Input names only the Lifecycles schema.
        final LogicBlockInput input = new LogicBlockInputDefault.Builder().setInputRecordSchemaName("Lifecycles").build();
        final List<String> refusals = new ArrayList<>();
        try (NwContext ctx = TestData.adminContext()) {
            // Two options: one with no block name, refused with Unknown, and one naming AsyncWait
            // as header/detail, refused with the block's name.
            for (LogicBlockServiceOptions options : List.of(new LogicBlockServiceOptions.Builder().build(),
                    new LogicBlockServiceOptions.Builder().setLogicBlockName("AsyncWait").setIsHD(true).build())) {
                // assertThrows returns the exception, so each refusal's message is kept for the
                // comparison below.
                refusals.add(assertThrows(RuleProcessorException.class,
                        () -> LogicBlockService.getService().queueAsync(ctx, input, options)).getMessage());
            }
        }
        assertEquals(List.of("RULE_PROCESSOR-00206: Unknown", "RULE_PROCESSOR-00207: AsyncWait"), refusals);
    }
}
