package net.sysaza.utilities;

import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDataCopyStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Turns auditing off for a context: the connections it opens from then on carry the flag in their
 * application name, which makes the audit trigger skip the rows they write. A bulk audit stands in
 * for the skipped row audits: the states of the records an operation may change are copied into the
 * table's audit table before it, and the states of those it changed after it.
 */
public class AuditDisableUtilsServiceImpl implements AuditDisableUtilsService {

    /**
     * @return closing it turns auditing back to what it was.
     */
    @Override
    public AutoCloseable disableAudit(@NonNull NwContext nwContext, @NonNull String nwRec, boolean useWriteConnection) {
        return disableAudit(nwContext, Set.of(nwRec), useWriteConnection);
    }

    /**
     * @param nwRec the tables written meanwhile; auditing is off for all the context's new connections.
     */
    @Override
    public AutoCloseable disableAudit(@NonNull NwContext nwContext, @NonNull Set<String> nwRec, boolean useWriteConnection) {
        // The old value is kept so nested disables unwind: closing the inner one leaves auditing
        // off until the outer one closes.
        final boolean disabled = nwContext.getDisableAudit();
        nwContext.setDisableAudit(true);
        NwServerLogger.trace(() -> "Audit disabled for " + nwRec);
        // Closing restores the old value rather than false. The tables only reach the log; the
        // flag covers every new connection of the context.
        return () -> nwContext.setDisableAudit(disabled);
    }

    /**
     * Audits the records of the table (tag) that match nwInfoDoc, turns auditing off and, on close,
     * turns it back and audits the matching records changed meanwhile.
     *
     * @param useWriteConnection audit through a connection of its own, committed at once, rather than
     *        the context's.
     */
    @Override
    public AutoCloseable disableAuditAndAutoProcessBulkAudit(@NonNull NwContext nwContext, @NonNull String tag,
            @NonNull Document nwInfoDoc, boolean useWriteConnection) throws NwException {
        // Taken before the first audit, so the closing audit's $gt filter includes every record
        // written while auditing was off.
        final String start = NwDateUtils.toISODateTimeNow();
        // Runs while auditing is still on, capturing the states before the operation.
        final long audited = bulkAudit(nwContext, tag, nwInfoDoc, useWriteConnection);
        final AutoCloseable disabled = disableAudit(nwContext, tag, useWriteConnection);
        return () -> {
            // Turned back on first, so auditing is restored even if the closing audit fails.
            disabled.close();
            // Only records matching the original filter and modified after start are audited
            // again, e.g. 40 of 1,000 matches.
            bulkAudit(nwContext, tag, new Document("$and", List.of(nwInfoDoc,
                    new Document("nwLastModifiedDate", new Document("$gt", start)))), useWriteConnection);
            NwServerLogger.trace(() -> "Bulk audit of " + tag + " done; " + audited + " records audited before.");
        };
    }

    private long bulkAudit(NwContext nwContext, String table, Document filter, boolean useWriteConnection) throws NwException {
        final BdmType type = BdmProcessor.createBdmProcessor(nwContext, table).getBdmType();
        // The uncached connection is committed here, so its audit rows persist whatever the
        // context does later; otherwise they are left to the context's transaction.
        try (NwDbConnection conn = useWriteConnection ? NwDbConnection.getUncachedConnection(nwContext, type)
                : NwDbConnection.getConnection(nwContext, type)) {
            final long audited = bulkAuditBefore(nwContext, table, filter, conn);
            if (useWriteConnection) {
                conn.commit();
            }
            return audited;
        }
    }

    /**
     * Copies the states of the table's (tag's) records that match nwInfoDoc into its audit table.
     *
     * @return the number of records audited.
     */
    @Override
    public long bulkAuditBefore(NwContext ctx, String tag, Document nwInfoDoc, NwDbConnection conn) throws NwException {
        // Copying the table onto itself with the audit-table flag writes the current record states
        // into its audit table, streamed.
        return new NwDbDataCopyStatementHighLevelBuilder(ctx, ctx, tag, tag).setFilterCriteria(nwInfoDoc).setStreamMode(true)
                .setCopyCurrentRecordStatesToAuditTable(true).build().execute(conn).getNumberOfRecordsInserted();
    }

    /**
     * Copies the states of the records changed by the bulk operation (those matching nwInfoDoc) into
     * the table's audit table.
     *
     * @param auditedBefore what bulkAuditBefore returned, the number of records audited before.
     */
    @Override
    public void bulkAuditAfter(NwContext ctx, String tag, Document nwInfoDoc, long auditedBefore, NwDbConnection conn)
            throws NwException {
        // The after audit is the same copy as the before audit; auditedBefore only reaches the
        // log.
        final long audited = bulkAuditBefore(ctx, tag, nwInfoDoc, conn);
        NwServerLogger.trace(() -> "Bulk audit of " + tag + ": " + auditedBefore + " records before, " + audited + " after.");
    }
}
