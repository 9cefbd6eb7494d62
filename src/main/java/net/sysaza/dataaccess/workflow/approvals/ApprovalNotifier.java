/*
 * Builds and queues a business event that carries an approval request record. The constructor
 * validates and keeps the event name, the work list record, the transaction table and an optional
 * transaction record. notify fetches the event definition and finds the payload entries whose
 * table is WorkList and the transaction's table. It then places each record under that entry's
 * name and queues the event. An NwRuntimeException from queueing is logged, not rethrown; failures
 * from fetching the definition or creating the processor propagate to the caller.
 */
package net.sysaza.dataaccess.workflow.approvals;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventDefinition;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.businessevents.PayloadEntryDefinition;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ApprovalNotifier {

    private final @NonNull String businessEventName;
    private final @NonNull Document workListDoc;
    private final @NonNull String transactionTable;
    private final @Nullable Document transactionDoc;

    public ApprovalNotifier(@NonNull String businessEventName, @NonNull Document workListDoc,
            @NonNull String transactionTable, @Nullable Document transactionDoc) {
        // Each check rejects an empty value. The work list nwId checked here is also the value the
        // failure log reports later. transactionDoc is not checked and may be null.
        NwDebugUtils.requireNonEmpty(businessEventName, "A business event must be specified.");
        NwDebugUtils.requireNonEmpty(workListDoc, "A work list (a.k.a. approval request) record must be provided.");
        NwDebugUtils.requireNonEmpty(workListDoc.getString("nwId"), "The provided work list record must have an nwId.");
        NwDebugUtils.requireNonEmpty(transactionTable, "A transaction table must be specified.");

        this.businessEventName = businessEventName;
        this.workListDoc = workListDoc;
        this.transactionTable = transactionTable;
        this.transactionDoc = transactionDoc;
    }

    public void notify(@NonNull NwContext nwCtx) throws NwException {
        BusinessEventDefinition eventDefinition = BusinessEventService.getService().fetchBusinessEventDefinition(nwCtx, businessEventName);

        String workListEntryKey = extractPayloadEntryKeyOfTable("WorkList", eventDefinition);

        BdmProcessor transactionBdm = BdmProcessor.createBdmProcessor(nwCtx, transactionTable);
        // When the transaction table is header-detail, payload entries are matched against its
        // header schema name; otherwise they are matched against the table name as given.
        String businessEventEntryTable = transactionBdm.getHeaderDetail() ? transactionBdm.getHeaderSchema() : transactionTable;
        String transactionEntryKey = extractPayloadEntryKeyOfTable(businessEventEntryTable, eventDefinition);

        Document eventPayload = new Document();
        // An entry is added only when the definition has one for that table. If neither table
        // matches, the event is queued with an empty payload.
        if (StringUtils.isNotEmpty(workListEntryKey)) {
            eventPayload.append(workListEntryKey, workListDoc);
        }
        if (StringUtils.isNotEmpty(transactionEntryKey)) {
            // transactionDoc may be null here, and then the entry key maps to null.
            eventPayload.append(transactionEntryKey, transactionDoc);
        }

        BusinessEvent event = new BusinessEvent(businessEventName, eventPayload);

        // Only NwRuntimeException is caught, so a queueing failure does not abort the caller. Any
        // other exception type still propagates.
        try {
            BusinessEventService.getService().queueBusinessEvent(nwCtx, event);
        } catch (NwRuntimeException e) {
            NwServerLogger.error(() -> String.format(
                    "Failed to queue business event for approval notification. (businessEventName: %s, worklistNwId: %s)",
                    businessEventName, workListDoc.getString("nwId")), e);
        }
    }

    /**
     * Returns the name of the first payload entry whose table equals the given one, or null if
     * none does. StringUtils.equals treats two nulls as equal. If two entries name the same table,
     * the first in the map's value order wins.
     */
    private static @Nullable String extractPayloadEntryKeyOfTable(@NonNull String table,
            @NonNull BusinessEventDefinition eventDefinition) {
        return eventDefinition.getPayloadEntriesKeyed()
                .values()
                .stream()
                .filter(payloadEntryDefinition -> StringUtils.equals(payloadEntryDefinition.getTable(), table))
                .map(PayloadEntryDefinition::getName)
                .findFirst()
                .orElse(null);
    }

}
