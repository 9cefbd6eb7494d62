/*
 * Tests batch jobs run by the async task service that TestServer.start sets going. A background
 * logic block, registered as BLOCK with the class CheckText, is either called over HTTP or queued
 * through LogicBlockService.queueAsync. Each call yields a job id, and BatchJobService.waitForJobs
 * polls every 200 ms until the jobs end or the wait times out. The tests then check status,
 * results and error messages in the returned details and in rows of cloud.znwasyncjobs read by
 * SQL, including dependent jobs that must wait for a failing job and then be skipped or released.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.ConvertCurrencyToCheckFormEnglishOnly;
import net.sysaza.logicblocks.datatransform.TransformSubmissionParams;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Batch jobs on the async task service that the start sets going, queued by the async logic block
 * service: a background block called over HTTP runs as a job that ends Success with its results; a
 * failing job ends Failed with its message; jobs that depend on it wait for it, then are skipped or
 * run; queryJob and waitForJobs report them.
 */
class BatchJobTest {

    /**
     * The name under which TestData registers CheckText; every call and queued job in this class
     * uses it.
     */
    private static final String BLOCK = "BatchCheckText";
    private static final BatchJobService JOBS = BatchJobService.getService();

    /** The seeded check text block's class, as a background block of the test's own. */
    public static class CheckText extends ConvertCurrencyToCheckFormEnglishOnly {
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // Registers CheckText as a background block on the Lifecycles schema, so the HTTP call
        // answers with a job id, znwAsyncJobsId, rather than the block's output.
        TestData.handThrownBlock(BLOCK, "Lifecycles", "BACK", CheckText.class);
    }

    /**
     * Builds the block's input: 12.5 in the given currency with two decimals. In the third test
     * the EUR input fails with a message naming EUR, while USD succeeds.
     */
    private static Document check(String currencyCode) {
        return new Document(ConvertCurrencyToCheckFormEnglishOnly.CURRENCY_INPUT,
                new Document("CurrencyCode", currencyCode).append("CurrencyValue", 12.5).append("CurrencyDecimals", 2));
    }

    /**
     * Waits until all the given jobs end or the seconds run out, polling every 200 ms; on a
     * timeout it throws BatchJobWaitTimeoutException, which carries the jobs' details as they
     * stood.
     */
    private static Set<BatchJobDetails> waitFor(NwContext ctx, long seconds, String... jobIds) {
        return JOBS.waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(seconds))
                .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(jobIds)));
    }

    @Test
    void backgroundBlockRunsAsJob() throws Exception {
        final Document answer = TestServer.call(200, "POST", "logicblock/Lifecycles/" + BLOCK, check("USD").toJson())
                .get("Data", Document.class);
        final String jobId = answer.getString("znwAsyncJobsId");
        try (NwContext ctx = TestData.adminContext()) {
            // A single job id yields a one-element set, so its first member is the job.
            final BatchJobDetails job = waitFor(ctx, 60, jobId).iterator().next();
            assertEquals(List.of(jobId, "Success", BLOCK), List.of(job.getJobId(), job.getStatus(), job.getSummary()));
            // A successful job is complete, is not in error, and has both its running and its
            // completed times set.
            assertTrue(job.isComplete() && !job.isError() && job.getJobRunning() != null && job.getJobCompleted() != null);
            assertEquals(job.getStatus(), JOBS.queryJob(ctx, jobId).getStatus());
        }
        // The job's row records the execution detail of its results as Complete.
        assertEquals("Complete", TestData.sql(
                "SELECT nwData->'JobResults'->>'ExecutionDetail' FROM cloud.znwasyncjobs WHERE nwId = ?::uuid", jobId));
    }

    @Test
    void jobThisRunProcessesIsNotClaimedAgain() throws Exception {
        final String jobId = TestServer.call(200, "POST", "logicblock/Lifecycles/" + BLOCK, check("USD").toJson())
                .get("Data", Document.class).getString("znwAsyncJobsId");
        try (NwContext ctx = TestData.adminContext()) {
            waitFor(ctx, 60, jobId);
        }
        // As a second task of the job finds it while this run processes it (two of its dependencies ended together).
        TestData.sql("UPDATE cloud.znwasyncjobs SET nwData = nwData || '{\"JobStatus\": \"Processing\"}' WHERE nwId = ?::uuid", jobId);
        // Running a job that is already marked Processing must leave it alone: its status stays
        // Processing and JobAdoptionCount stays 0.
        BatchJobServiceBase.runJob(jobId);
        assertEquals("Processing 0", TestData.sql("SELECT (nwData->>'JobStatus') || ' ' || (nwData->>'JobAdoptionCount')"
                + " FROM cloud.znwasyncjobs WHERE nwId = ?::uuid", jobId));
        // Sets the status back to Success so the row ends as the finished job left it.
        TestData.sql("UPDATE cloud.znwasyncjobs SET nwData = nwData || '{\"JobStatus\": \"Success\"}' WHERE nwId = ?::uuid", jobId);
    }

    @Test
    void failedJobSkipsOrReleasesItsDependents() throws Exception {
        final LogicBlockService blocks = LogicBlockService.getService();
        final LogicBlockServiceOptions options = new LogicBlockServiceOptions.Builder().setLogicBlockName(BLOCK).build();
        try (NwContext ctx = TestData.adminContext()) {
            // Submitted only when ctx commits, so the jobs that depend on it find it not ended.
            final String failing = blocks.queueAsync(ctx, input(check("EUR")), options, null, null, null, false);
            // Both dependents name failing as the job they depend on; by the checks below, the one
            // queued with TransformSubmissionParams(true) is failed as skipped, while the one
            // queued with null params still runs.
            final String skipped = blocks.queueAsync(ctx, input(check("USD")), options, List.of(failing),
                    new TransformSubmissionParams(true), null, true);
            final String released = blocks.queueAsync(ctx, input(check("USD")), options, List.of(failing), null, null, true);
            for (String waiting : List.of(skipped, released)) {
                final long deadline = System.currentTimeMillis() + 30_000;
                // Polls for up to 30 seconds for each dependent to be marked JobWaiting, so both
                // are parked behind failing before the timeout check.
                while (!"true".equals(TestData.sql("SELECT nwData->>'JobWaiting' FROM cloud.znwasyncjobs WHERE nwId = ?::uuid",
                        waiting)) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                }
            }
            // Since failing is not yet submitted, the dependents cannot end, so a one-second wait
            // times out and reports both still Submitted.
            final BatchJobWaitTimeoutException timeout = assertThrows(BatchJobWaitTimeoutException.class,
                    () -> waitFor(ctx, 1, skipped, released));
            assertTrue(timeout.getJobDetails().stream().allMatch(job -> "Submitted".equals(job.getStatus())));

            // The commit submits failing, and its failure then decides what happens to the
            // dependents.
            ctx.commit();
            // A random id names no job, which checks how waitForJobs and queryJob answer for an
            // unknown id.
            final String missing = UUID.randomUUID().toString();
            final Set<BatchJobDetails> ended = waitFor(ctx, 60, failing, skipped, released, missing);
            // Keys the details by job id; String.valueOf makes a missing error message show as the
            // text null.
            final Map<String, List<String>> byId = ended.stream().collect(Collectors.toMap(BatchJobDetails::getJobId,
                    job -> List.of(job.getStatus(), String.valueOf(job.getErrorMessage()))));
            assertEquals("Failed", byId.get(failing).get(0));
            assertTrue(byId.get(failing).get(1).contains("EUR"), byId.get(failing).get(1));
            assertEquals(List.of("Failed", "Skipped, as a job it depends on failed."), byId.get(skipped));
            assertEquals(List.of("Success", "null"), byId.get(released));
            // The unknown id comes back as a Failed job with No such job., counting among the four
            // completed jobs, while queryJob returns null for it.
            assertEquals(List.of("Failed", "No such job."), byId.get(missing));
            assertTrue(JOBS.anyJobsFailed(ended));
            assertFalse(JOBS.allJobsSucceeded(ended));
            assertEquals(4, JOBS.countCompletedJobs(ended));
            assertEquals(null, JOBS.queryJob(ctx, missing));
        }
    }

    private static LogicBlockInput input(Document record) {
        return new LogicBlockInputDefault.Builder().setInputRecordSchemaName("Lifecycles").setInputRecordData(record).build();
    }
}
