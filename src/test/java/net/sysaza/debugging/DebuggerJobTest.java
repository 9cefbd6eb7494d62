package net.sysaza.debugging;

import static net.sysaza.server.TestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.debugging.batch.DebuggerBatchServiceImpl;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The logic-block debugger from the start: a block submitted over HTTP for debugging is queued as a
 * debugger batch job, run by LogicBlockDebugTargetHandler in a debug session, and its session
 * answered through the debug endpoint (DebugEndpointHandler).
 */
class DebuggerJobTest {

    private static final String TABLE = "DbgItems";
    /**
     * One-shot latch shared by all tests. Once counted down, a later "hold" item no longer waits.
     */
    private static final CountDownLatch RELEASE = new CountDownLatch(1);

    /** Notes whether it runs under the debugger; the item "hold" waits until the test releases it. */
    public static class Noting extends LogicBlockBase {
        @Override
        public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
            final Document record = in.getInputRecordData();
            // The note is set before any hold, so it shows in the result even when the block
            // waits.
            record.put("DbgNote", DebugTargetHandler.isContextDebuggingLBs(getNwContext()) ? "debugged" : "plain");
            try {
                if ("hold".equals(record.getString("DbgItem"))) {
                    // On timeout the await just returns false and the block goes on, so a missing
                    // release costs 30 s rather than hanging.
                    RELEASE.await(30, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ex) {
                // Keeps the interrupt flag set. The record is still returned.
                Thread.currentThread().interrupt();
            }
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(record).build();
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        TestData.table(TABLE, "Tenant", "Main", "DbgItem,DbgNote", null);
        TestData.handThrownBlock("DbgNoting", TABLE, "TRANS", Noting.class);
    }

    /** Submits the block for debugging on the item; returns the debug session (the job's id). */
    private static String submit(String item) throws Exception {
        // The DebugSession in the answer is the batch job's id, which is what job() and await()
        // look up.
        return TestServer.call(200, "POST", "debug/logicblock/" + TABLE,
                new Document("LogicBlock", "DbgNoting").append("DbgItem", item).toJson())
                .get("Data", Document.class).getString("DebugSession");
    }

    private static String job(String id, String expression) throws Exception {
        return sql("SELECT " + expression + " FROM cloud.znwasyncjobs WHERE nwId::text = ?", id);
    }

    /** Waits until the job has the status. */
    private static void await(String id, String status) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s. If the status never comes, the assert below
        // reports the last one seen.
        for (int i = 0; i < 100 && !status.equals(job(id, "nwData->>'JobStatus'")); i++) {
            Thread.sleep(100);
        }
        assertEquals(status, job(id, "nwData->>'JobStatus'"));
    }

    private static Document debug(int status, Document message) throws Exception {
        return TestServer.call(status, "POST", "debug", message.toJson());
    }

    @Test
    void debugsABlockAsABatchJob() throws Exception {
        // A random item lets the result be matched to this run.
        final String item = "Dbg-" + UUID.randomUUID();
        final String id = submit(item);
        await(id, "Success");
        assertEquals(List.of(DebuggerBatchServiceImpl.class.getName(), LogicBlockDebugJobSubmission.DEBUG_TARGET_HANDLER_CLASS_NAME,
                TABLE, "Completed"), List.of(job(id, "nwData->>'JobType'"), job(id, "nwData->'JobDetails'->>'targetType'"),
                job(id, "nwData->'JobDetails'->>'Table'"), job(id, "nwData->>'JobProgress'")));
        // The job's result is the logic block endpoint's answer, run under the debugger.
        final Document result = Document.parse(job(id, "nwData->'JobResults'->>'DebugResult'"));
        assertEquals(List.of(item, "debugged"), List.of(result.get("Data", Document.class).get("DbgItem"),
                result.get("Data", Document.class).get("DbgNote")));
        // The same block called straight through the logic block route runs outside the debugger.
        assertEquals("plain", TestServer.call(200, "POST", "logicblock/" + TABLE + "/DbgNoting", "{DbgItem: 'x'}")
                .get("Data", Document.class).get("DbgNote"));

        // The closed session answers an Information request with its final status.
        final Document info = debug(200, new Document("MessageType", "Information").append("DebugSession", id))
                .get("Data", Document.class);
        assertEquals(List.of("Completed", id), List.of(info.get("Status"), info.get("DebugSession")));
        assertTrue(!info.containsKey("MessageType") && !info.containsKey("TargetDebugSession"), info.toJson());
    }

    @Test
    void liveSessionsAndRefusedMessages() throws Exception {
        // A message lacking either DebugSession or MessageType is refused with DEBUG-00201.
        for (Document bad : List.of(new Document("MessageType", "Information"), new Document("DebugSession", "x"))) {
            assertTrue(debug(400, bad).toJson().contains("DEBUG-00201"));
        }
        // An unknown session has no job to report.
        assertTrue(debug(400, new Document("MessageType", "Information").append("DebugSession", UUID.randomUUID().toString()))
                .toJson().contains("DEBUG-01000"));

        // "hold" keeps the block waiting on RELEASE, so the session stays live while the job is
        // Processing.
        final String id = submit("hold");
        try {
            await(id, "Processing");
            final Document sessions = debug(200, new Document("MessageType", "ActiveSessions")).get("Data", Document.class);
            // Exactly 1, because any session from debugsABlockAsABatchJob has already ended once
            // its job reached Success.
            assertEquals(1, sessions.get("ActiveDebugSessions"), sessions.toJson());
            final Document session = sessions.getList("ActiveSessions", Document.class).get(0);
            assertEquals(List.of(id, "Logic Block", "admin"), List.of(session.get("DebugSession"),
                    session.get("DebugSessionDescription"), session.get("UserName")));
            // A running block that is not paused does not answer; the endpoint reports the job's status.
            assertEquals("Running", debug(200, new Document("MessageType", "Information").append("DebugSession", id))
                    .get("Data", Document.class).get("Status"));
        } finally {
            // Released in finally so the held job ends even if an assertion above fails.
            RELEASE.countDown();
        }
        await(id, "Success");
        // The session is no longer active once its job has succeeded.
        assertEquals(0, debug(200, new Document("MessageType", "ActiveSessions")).get("Data", Document.class)
                .get("ActiveDebugSessions"));
    }
}
