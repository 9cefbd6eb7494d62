package net.sysaza.dataaccess.nate;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.sysaza.dataaccess.logicblocks.ConvertCurrencyToCheckFormEnglishOnly;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NATE transactions: a logic block staging work in a NATE container calls a block in a new
 * transaction that queues a compensating transaction for the container; committing the container
 * cancels it, deleting the container has the compensating transaction processor that the start sets
 * going run it. Failed ones are resubmitted or canceled by system library calls; others count the
 * pending records and purge old pending containers.
 */
class NateJobTest {

    private static final String STAGED = "NateStaged";
    private static final String STATE = "nwData->>'CTState'";

    /** Stages the record in the caller's NATE container and reserves it in a new transaction. */
    public static class Stage extends LogicBlockBase {
        @Override
        public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
            // This insert lands in the caller's container; NateReserve runs in a new transaction,
            // so its queued compensating transaction is committed apart from the staging.
            NateService.getService().createInsertOperation(getNwContext(), new NateRecord.Builder().table(STAGED)
                    .dataDocument(new Document("NateItem", in.getInputRecordData().getString("NateItem"))).build()).execute();
            return LogicBlockService.getService().execute(getNwContext(), in, new LogicBlockServiceOptions.Builder()
                    .setLogicBlockName("NateReserve").setRequireNewTransaction(true).build());
        }
    }

    /** Queues the release of the record (NateRelease) for a minute later, unless its container commits. */
    public static class Reserve extends LogicBlockBase {
        @Override
        public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
            // The 60 s delay is longer than any wait in these tests, so a COMPLETED state can only
            // come from the container's deletion.
            LogicBlockRunTimeHelpers.queueCompensatingTransaction(getNwContext(), "NateRelease",
                    new LogicBlockDSNDocument(STAGED, "lbdriver", in.getInputRecordData()), 60_000, "Time");
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(in.getInputRecordData()).build();
        }
    }

    /** Releases the record: the seeded check text block's class, as a block of the test's table. */
    public static class Release extends ConvertCurrencyToCheckFormEnglishOnly {
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        TestData.table(STAGED, "Tenant", "Main", "NateItem", null);
        TestData.handThrownBlock("NateStage", STAGED, "TRANS", Stage.class);
        TestData.handThrownBlock("NateReserve", STAGED, "TRANS", Reserve.class);
        TestData.handThrownBlock("NateRelease", STAGED, "TRANS", Release.class);
        // Only NateStage runs in a NATE container; the flag is set in both tables that hold the
        // block.
        for (String table : List.of("logicblocks", "logicblocksgenerations")) {
            TestData.sql("UPDATE core." + table + " SET nwData = nwData || '{\"UseNATEContainer\": true}' WHERE nwData->>'LogicBlock' = 'NateStage'");
        }
        // Makes the processor check often, so the polling loops below see results within their
        // limits.
        CompensatingTransactionProcessor.getInstance().setCheckInterval(1);
    }

    /** A record to stage: its nwId (the compensating transaction's key) is its item, the currency its release converts. */
    private static Document item(String currency) {
        final String id = UUID.randomUUID().toString();
        // nwId and NateItem share one id, so the compensating transaction (keyed by nwId) and the
        // staged copy are both found from it. USD releases; EUR fails with SRTE-00110.
        return new Document("nwId", id).append("NateItem", id).append(ConvertCurrencyToCheckFormEnglishOnly.CURRENCY_INPUT,
                new Document("CurrencyCode", currency).append("CurrencyValue", 12.5).append("CurrencyDecimals", 2));
    }

    /** The SQL expression's value on the item's compensating transaction row. */
    private static String transaction(Document item, String expression) throws Exception {
        return TestData.sql("SELECT " + expression + " FROM tenant.compensatingtransactions WHERE nwData->>'CTAppKey' = ?",
                item.getString("nwId"));
    }

    /** The number of live copies of the staged item. */
    private static String live(Document item) throws Exception {
        // LIVE_NATE_ID marks rows outside any container, so only committed copies count.
        return TestData.sql("SELECT count(*) FROM tenant.natestaged WHERE nwData->>'NateItem' = ? AND nwNateId = ?::uuid",
                item.getString("NateItem"), NateRecordType.LIVE_NATE_ID);
    }

    /** Stages the item through NateStage in a new NATE container of the admin, left pending; returns the container's id. */
    private static String stage(Document item) throws Exception {
        try (NwContext ctx = TestData.adminContext()) {
            final String nateId = NateService.getService().createContainer(ctx).getNwId();
            final LogicBlockOutput out = LogicBlockService.getService().execute(ctx, new LogicBlockInputDefault.Builder()
                    .setInputRecordSchemaName(STAGED).setInputRecordData(item).build(),
                    new LogicBlockServiceOptions.Builder().setLogicBlockName("NateStage").build());
            // The block's error messages are the failure text.
            assertTrue(out.isSuccess(), out.getErrorMessages().toString());
            // Commits the session only; the NATE container itself stays PENDING.
            ctx.commit();
            return nateId;
        }
    }

    /** Stages the item, then deletes its container; returns the state its compensating transaction ends in. */
    private static String abandon(Document item) throws Exception {
        final String nateId = stage(item);
        // While its container is pending, the compensating transaction waits.
        assertEquals("QUEUED", transaction(item, STATE));
        try (NwContext ctx = TestData.adminContext()) {
            NateService.getService().deleteContainer(ctx, nateId);
            ctx.commit();
        }
        String state = transaction(item, STATE);
        // Polls up to 100 × 200 ms = 20 s for the state to leave QUEUED.
        for (int i = 0; i < 100 && "QUEUED".equals(state); i++) {
            Thread.sleep(200);
            state = transaction(item, STATE);
        }
        return state;
    }

    private static Document syslib(int status, String type, Document body) throws Exception {
        return TestServer.call(status, "POST", "syslib/" + type, body.toJson());
    }

    @Test
    void compensatingTransactions() throws Exception {
        // The block's own container commits: its compensating transaction is canceled, the staged record goes live.
        final Document committed = item("USD");
        // Over HTTP the block's own container commits at the end of the call.
        TestServer.call(200, "POST", "logicblock/" + STAGED + "/NateStage", committed.toJson());
        assertEquals(List.of("CANCELED", "1"), List.of(transaction(committed, STATE), live(committed)));

        // A deleted container has its compensating transactions run: the release block succeeds or fails.
        final Document released = item("USD");
        assertEquals("COMPLETED", abandon(released));
        // The deleted container's record never went live.
        assertEquals("0", live(released));
        final Document failed = item("EUR");
        assertEquals("FAILED", abandon(failed));
        // The failure message carries the code and the currency.
        assertTrue(transaction(failed, "nwData->>'CTErrors'").contains("SRTE-00110: EUR"), transaction(failed, "nwData->>'CTErrors'"));
    }

    @Test
    void aContainerCanceledAfterItsCompensatingTransactionsKeepsNoneStored() throws Exception {
        // Once its compensating transactions ran, the deleted container is canceled and stored without them.
        final Document item = item("USD");
        assertEquals("COMPLETED", abandon(item));
        // The container is found through the compensating transaction row.
        final String nateId = transaction(item, "nwData->>'CTNateContainerId'");
        String stored = null;
        // Polls up to 50 × 200 ms = 10 s; the container is canceled only after its compensating
        // transactions ran.
        for (int i = 0; i < 50 && !"CANCELED false".equals(stored); i++) {
            Thread.sleep(200);
            stored = TestData.sql("SELECT (nwData->>'NateContainerState') || ' ' || (nwData->>'hasCompTransactions')"
                    + " FROM tenant.natecontainers WHERE nwId = ?::uuid", nateId);
        }
        assertEquals("CANCELED false", stored);
    }

    @Test
    void failedTransactionsAreResubmittedOrCanceled() throws Exception {
        final Document item = item("EUR");
        assertEquals("FAILED", abandon(item));
        // The stored data plus its nwId, the body the resubmit and cancel calls take.
        final Document compTxn = Document.parse(transaction(item, "(nwData || jsonb_build_object('nwId', nwId))::text"));
        // Each failed run leaves one FAILED audit row; the subquery refers to the outer row of the
        // query in transaction().
        final String failures = "(SELECT count(*) FROM tenant_audit.compensatingtransactions_audit a WHERE a.nwId ="
                + " compensatingtransactions.nwId AND a.nwData->>'CTState' = 'FAILED')";
        // Only a failed transaction is canceled (as its document says) or resubmitted (as stored).
        assertEquals("TRANSACTION_CANCEL", error(syslib(400, "compTxnCancel", new Document(compTxn).append("CTState", "QUEUED"))));
        syslib(200, "compTxnResubmit", compTxn);
        // Waits up to 20 s for the second failed run.
        for (int i = 0; i < 100 && !"2".equals(transaction(item, failures)); i++) {
            Thread.sleep(200);
        }
        // It ran (and failed) again.
        assertEquals(List.of("FAILED", "2"), List.of(transaction(item, STATE), transaction(item, failures)));
        // Cancel goes by the stored state (FAILED), so the same document now succeeds.
        syslib(200, "compTxnCancel", compTxn);
        assertEquals("CANCELED", transaction(item, STATE));
        // A canceled transaction cannot be resubmitted.
        assertEquals("TRANSACTION_RESUBMISSION", error(syslib(400, "compTxnResubmit", compTxn)));
    }

    @Test
    void pendingRecordCountsAndPurge() throws Exception {
        // A pending DataItems record (of no container) and a count row older than 90 days.
        final String pendingNateId = UUID.randomUUID().toString();
        // Backdated 100 days, past the 90-day limit, so the count call removes this row.
        TestData.sql("INSERT INTO cloud.natependingrecordcounts VALUES (uuid_generate_v1(), ?::jsonb, NULL, '_base',"
                + " now() - interval '100 days', 'admin', now() - interval '100 days', 'admin', ?::uuid)",
                new Document("NatePendingTableName", "NateOld").toJson(), NateRecordType.LIVE_NATE_ID);
        try {
            // A record whose nwNateId has no container row counts as pending; its
            // nwNatePendingTime is older than any other, so it becomes the oldest.
            TestData.sql("INSERT INTO core.dataitems VALUES (uuid_generate_v1(), ?::jsonb, NULL, '_base', now(), 'admin', now(),"
                    + " 'admin', ?::uuid)", new Document("DataItem", "NatePending").append("nwNatePendingTime", "1999-02-03T04:05:06.000Z")
                    .toJson(), pendingNateId);
            syslib(200, "natependingrecordcount", new Document());
            // The newest DataItems row; the count is checked as at least 1 because other pending
            // records may exist.
            assertEquals("1999-02-03T04:05:06.000Z true", TestData.sql("SELECT (nwData->>'NatePendingOldest') || ' '"
                    + " || ((nwData->>'NatePendingRecordCount')::numeric >= 1) FROM cloud.natependingrecordcounts"
                    + " WHERE nwData->>'NatePendingTableName' = 'DataItems' ORDER BY nwCreatedDate DESC LIMIT 1"));
            // A row for each table it watches; the old count row is gone.
            assertEquals("Applications,DataItems,LogicBlocks,TableSchemas", TestData.sql("SELECT string_agg(DISTINCT"
                    + " nwData->>'NatePendingTableName', ',') FROM cloud.natependingrecordcounts"));
        } finally {
            // Removes the pending record so later counts do not see it.
            TestData.sql("DELETE FROM core.dataitems WHERE nwNateId = ?::uuid", pendingNateId);
        }

        // Pending containers older than two days are purged with their records, unless they have queued compensating transactions.
        final Document staged = new Document("NateItem", UUID.randomUUID().toString());
        final String unreserved;
        try (NwContext ctx = TestData.adminContext()) {
            // This container holds a staged record but no compensating transaction.
            unreserved = NateService.getService().createContainer(ctx).getNwId();
            NateService.getService().createInsertOperation(ctx, new NateRecord.Builder().table(STAGED).dataDocument(staged).build())
                    .execute();
            ctx.commit();
        }
        final String reserved = stage(item("USD"));
        for (String nateId : List.of(unreserved, reserved)) {
            // Three days is past the two-day purge limit.
            TestData.sql("UPDATE tenant.natecontainers SET nwLastModifiedDate = now() - interval '3 days' WHERE nwId = ?::uuid", nateId);
        }
        // string_agg always yields one row, NULL once the container is gone.
        final String containers = "SELECT string_agg(nwData->>'NateContainerState', ',') FROM tenant.natecontainers WHERE nwId = ?::uuid";
        assertEquals(List.of("PENDING", "PENDING"), List.of(TestData.sql(containers, unreserved), TestData.sql(containers, reserved)));
        syslib(200, "natepurgeservice", new Document());
        // Arrays.asList because List.of rejects null.
        assertEquals(Arrays.asList(null, "PENDING"), Arrays.asList(TestData.sql(containers, unreserved), TestData.sql(containers, reserved)));
        // The purged container's records are deleted with it.
        assertEquals("0", TestData.sql("SELECT count(*) FROM tenant.natestaged WHERE nwData->>'NateItem' = ?", staged.getString("NateItem")));
    }
}
