/*
 * Collects the record mutations made inside one NwContext and, just before that context commits,
 * turns each one into a cube event through CubeEventGenerator. Inserts, deletes and updates are
 * buffered in per-table maps keyed by the record's nwId, so repeated mutations of the same record
 * yield one event of each kind. beforeCommit emits inserts, then updates, then deletes, and clears
 * each buffer after emitting it. It then detaches the listener from the context, whether or not
 * generation succeeded. An update whose embedded workflow state or state type changed is emitted
 * as a workflow transition rather than a plain mutation.
 */
package net.sysaza.cubes;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.cubes.model.CubeEventTriggerType;
import net.sysaza.cubes.model.CubeMutationUpdatePair;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeEventTriggerContextListener implements NwContext.NwContextListener
{
    /**
     * Maps each table name to a map from nwId to the latest inserted record; a later insert with
     * the same nwId replaces the earlier one.
     */
    private final Map<String, Map<String, Document>> inserts = new HashMap<>();
    private final Map<String, Map<String, Document>> deletes = new HashMap<>();
    /**
     * Maps each table name to a map from nwId to a pair holding the first original record and the
     * latest updated record seen in this context.
     */
    private final Map<String, Map<String, CubeMutationUpdatePair>> updates = new HashMap<>();

    public void addInsert(String table, Document record)
    {
        updateDocument(inserts, table, record);
    }

    public void addDelete(String table, Document record)
    {
        updateDocument(deletes, table, record);
    }

    public void addUpdate(String table, Document originalRecord, Document updatedRecord)
    {
        Map<String, CubeMutationUpdatePair> value = updates.computeIfAbsent(table, k -> new HashMap<>());
        String nwId = originalRecord.getString("nwId");
        // Keep the earliest original record so repeated updates collapse into one transition
        CubeMutationUpdatePair previousUpdate = value.getOrDefault(nwId, new CubeMutationUpdatePair(originalRecord, updatedRecord));
        // For example, updates A→B then B→C on one nwId leave the pair (A, C); the second call's
        // own original B is dropped because a stored pair already exists.
        value.put(nwId, new CubeMutationUpdatePair(previousUpdate.originalRecord(), updatedRecord));
    }

    private static void updateDocument(Map<String, Map<String, Document>> recordMap, String table, Document record)
    {
        Map<String, Document> value = recordMap.computeIfAbsent(table, k -> new HashMap<>());
        String nwId = record.getString("nwId");
        value.put(nwId, record);
    }

    @Override
    public void beforeCommit(@NonNull NwContext nwCtx)
            throws NwException
    {
        // The finally block detaches the listener even when event generation throws.
        try { processMutationEvents(nwCtx); }
        finally { nwCtx.removeListener(this); }
    }

    /**
     * The order is fixed: inserts, updates, deletes. A record both inserted and deleted within one
     * context sits in both buffers and so yields an INSERT event and a DELETE event.
     */
    public void processMutationEvents(NwContext nwCtx)
            throws NwException
    {
        processRecordMaps(nwCtx, CubeEventTransactionType.INSERT, inserts);
        processUpdates(nwCtx);
        processRecordMaps(nwCtx, CubeEventTransactionType.DELETE, deletes);
    }

    private static void processRecordMaps(NwContext nwCtx, CubeEventTransactionType transactionType, Map<String, Map<String, Document>> recordMap)
            throws NwException
    {
        for (Map.Entry<String, Map<String, Document>> insert : recordMap.entrySet()) {
            String tableName = insert.getKey();
            for (Document record : insert.getValue().values()) {
                // Inserts and deletes carry only one state, so the same record is passed as both
                // the original and the updated data.
                CubeEventGenerator.create().setContext(nwCtx)
                        .setTransactionType(transactionType)
                        .setTriggerType(CubeEventTriggerType.MUTATION)
                        .setDataTable(tableName)
                        .setOriginalData(record)
                        .setUpdatedData(record)
                        .generate();
            }
        }
        // Clearing after emitting means a second call to processMutationEvents emits nothing for
        // these records.
        recordMap.clear();
    }

    private void processUpdates(NwContext nwCtx)
            throws NwException
    {
        for (Map.Entry<String, Map<String, CubeMutationUpdatePair>> insert : updates.entrySet()) {
            String tableName = insert.getKey();
            for (CubeMutationUpdatePair updatePair : insert.getValue().values()) {
                CubeEventGenerator generator = CubeEventGenerator.create().setContext(nwCtx)
                        .setTransactionType(CubeEventTransactionType.UPDATE)
                        .setTriggerType(CubeEventTriggerType.MUTATION)
                        .setDataTable(tableName)
                        .setOriginalData(updatePair.originalRecord())
                        .setUpdatedData(updatePair.updatedRecord());
                // A workflow transition is considered only when both records carry an embedded
                // workflow instance; if either lacks one, the event stays a plain MUTATION update.
                Document originalWorkflow = updatePair.originalRecord().getDocument("znwWorkflowInstance");
                Document updatedWorkflow = updatePair.updatedRecord().getDocument("znwWorkflowInstance");
                if (updatedWorkflow != null && originalWorkflow != null) {
                    String originalState = originalWorkflow.getString("WorkflowCurrentState");
                    String originalStateType = originalWorkflow.getString("WorkflowCurrentStateType");
                    String updatedState = updatedWorkflow.getString("WorkflowCurrentState");
                    String updatedStateType = updatedWorkflow.getString("WorkflowCurrentStateType");
                    // StringUtils.equals treats two nulls as equal, so a change in either the
                    // state or the state type, including to or from null, switches the trigger
                    // type to WORKFLOW_TRANSITION.
                    if (!StringUtils.equals(updatedState, originalState) || !StringUtils.equals(updatedStateType, originalStateType)) {
                        generator.setWorkflowTransition(originalState, originalStateType, updatedState, updatedStateType)
                                .setTriggerType(CubeEventTriggerType.WORKFLOW_TRANSITION);
                    }
                }
                generator.generate();
            }
        }
        updates.clear();
    }

    /**
     * These package-visible accessors return the live buffers themselves, so callers in this
     * package see pending mutations and can alter them.
     */
    Map<String, Map<String, Document>> getInserts()
    {
        return inserts;
    }

    Map<String, Map<String, Document>> getDeletes()
    {
        return deletes;
    }

    Map<String, Map<String, CubeMutationUpdatePair>> getUpdates()
    {
        return updates;
    }
}
