/*
 * Records the starting workflow state on a transaction record that has just been inserted. The
 * Builder checks the table, context and connection, and builds a BdmProcessor for the table.
 * processInsert then picks one of two paths. For a detail table whose workflow is kept on its
 * header, the header's instance document is created if it is missing and then copied onto the
 * detail record. Otherwise a new ZnwWorkflowInstance is built, optionally checked against the
 * production workflow, stored through an instance record and a patch of the record's
 * znwWorkflowInstance field, and then handed to orchestration.
 */
package net.sysaza.dataaccess.workflow;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.dataaccess.workflow.orchestration.WorkflowOrchestrationProcessor;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeUtils;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowInsertProcessor {
    /**
     * Either the transaction's own table or, on the detail path's recursive call, the header
     * schema; it is used both for workflow lookups and as the table the patch update targets.
     */
    private final String table;
    /**
     * May be null after build; only processRegularInsert rejects an empty value, and every record
     * read and the update filter key on it.
     */
    private final String transactionNwId;
    private final NwContext nwCtx;
    private final BdmProcessor bdm;
    private final NwDbConnection connect;

    /**
     * Each setter validates its own argument, and build checks again, because a setter that is
     * never called leaves its field null.
     */
    public static class Builder {
        private String table;
        private String transactionNwId;
        private NwContext nwCtx;
        private NwDbConnection connect;

        public Builder setTransactionTable(String inTable) throws NwException {
            if (StringUtils.isEmpty(inTable)) {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.I_TABLE_EMPTY);
            }
            this.table = inTable;
            return this;
        }

        public Builder setTransactionNwId(String inTransactionNwId) throws NwException {
            // Can be null or empty. No exception thrown here.
            this.transactionNwId = inTransactionNwId;
            return this;
        }

        public Builder setNwContext(NwContext inNwCtx) throws NwException {
            if (inNwCtx == null) {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.I_NWCTX_NULL);
            }
            this.nwCtx = inNwCtx;
            return this;
        }

        public Builder setNwDbConnection(NwDbConnection inConnect) throws NwException {
            if (inConnect == null) {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.I_CONN_NULL);
            }
            this.connect = inConnect;
            return this;
        }

        public WorkflowInsertProcessor build() throws NwException {
            // An empty table, a missing context or a missing connection all fail with the same
            // I_MISSING_INFO code, so the message does not say which setter was skipped.
            if (StringUtils.isEmpty(this.table) || nwCtx == null || connect == null) {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.I_MISSING_INFO);
            }

            // The BdmProcessor is created once here and gives the table type and header/detail
            // links that decide which path processInsert and createZnwWorkflowInstance take.
            final BdmProcessor bdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.table);
            if (bdm == null) {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.I_ERROR_CREATING_BDM);
            }

            return new WorkflowInsertProcessor(this.nwCtx, bdm, this.table, this.transactionNwId, this.connect);
        }
    }

    private WorkflowInsertProcessor(
            final NwContext inNwCtx,
            final BdmProcessor inBdm,
            final String inTable,
            final String inTransactionNwId,
            final NwDbConnection inConnect) {
        this.nwCtx = inNwCtx;
        this.table = inTable;
        this.transactionNwId = inTransactionNwId;
        this.bdm = inBdm;
        this.connect = inConnect;
    }

    /**
     * Null or empty state and state type later default to NEW and INIT; skipVerification bypasses
     * both the INIT check and the state-key check in processRegularInsert.
     */
    public void processInsert(
            @Nullable String workflowState,
            @Nullable String workflowStateType,
            boolean skipVerification) throws NwException {

        // If the detail table is enabled for adhoc Header Details workflow support then the
        // workflow instance has to be maintained on the header
        if (this.bdm.getTableType() == NwTableType.Detail && this.bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
            // The state arguments and skipVerification are ignored on this path, because the
            // instance comes from the header.
            processDetailInsert();
        } else {
            processRegularInsert(workflowState, workflowStateType, skipVerification);
        }
    }

    /**
     * The header instance is created only when the live header has no znwWorkflowInstance; it is
     * created by a second processor on the header schema running processInsert with NEW/INIT and
     * full verification. The header is then read again, because the first headerRecord predates
     * that write. The detail record finally receives the header's instance document as it is, with
     * no orchestration run for the detail.
     */
    private void processDetailInsert() throws NwException {
        final Document detailRecord = WorkflowUtilities.getCurrentTransactionRecord(this.nwCtx, this.table, this.transactionNwId);
        final Document headerRecord = WorkflowUtilities.getLiveHeaderRecord(this.nwCtx, this.connect, this.bdm, detailRecord);

        // Document.getDocument returns null when the key is absent, which is the signal that the
        // header has no workflow yet.
        Document headerZnwWorkflowInstanceDoc = headerRecord.getDocument("znwWorkflowInstance");
        // If the header record does not have workflow instance document then we have to insert the instance on the header
        if (headerZnwWorkflowInstanceDoc == null) {
            // Process the workflow on the header
            new Builder()
                    .setTransactionNwId(headerRecord.getString("nwId"))
                    .setTransactionTable(this.bdm.getHeaderSchema())
                    .setNwContext(this.nwCtx)
                    .setNwDbConnection(this.connect)
                    .build()
                    .processInsert(null, null, false);

            // Refresh the header record
            headerZnwWorkflowInstanceDoc = WorkflowUtilities.getLiveHeaderRecord(this.nwCtx, this.connect, this.bdm, detailRecord)
                    .getDocument("znwWorkflowInstance");
        }

        // Update the workflow instance on the current record
        updateTransactionRecordZnwWorkflowInstance(headerZnwWorkflowInstanceDoc);
    }

    /**
     * The steps run in a fixed order: build the instance, verify it, load the record, insert the
     * instance record, copy the adjusted fields back, patch the record, and then orchestrate.
     * Orchestration therefore only starts after the stored record carries the instance.
     */
    private void processRegularInsert(
            @Nullable String workflowState,
            @Nullable String workflowStateType,
            boolean skipVerification) throws NwException {

        // Prepare/update the instance
        ZnwWorkflowInstance znwWorkflowInstance = createZnwWorkflowInstance(
                workflowState,
                workflowStateType,
                true);

        if (!skipVerification) {
            // With a null state type, createZnwWorkflowInstance has already substituted INIT, so
            // this passes. An explicit type such as "APPROVAL" throws
            // INSERT_NOT_AT_INIT_STATE_TYPE, with the type included.
            if (!StringUtils.equals(znwWorkflowInstance.getCurrentStateType(), "INIT")) {
                throw new WorkflowRuntimeException(
                        WorkflowRuntimeException.ErrorCodeRuntime.INSERT_NOT_AT_INIT_STATE_TYPE,
                        znwWorkflowInstance.getCurrentStateType());
            }

            // The state/state-type pair must also match a key in the production workflow's
            // transition map.
            ensureInsertingAtValidState(znwWorkflowInstance);
        }

        if (StringUtils.isEmpty(this.transactionNwId)) {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.I_TRXN_NWID_EMPTY);
        }

        // Get the current transaction record to be updated with the workflow document
        Document currentRecord = WorkflowUtilities.getCurrentTransactionRecord(this.nwCtx, this.connect, this.table, this.transactionNwId);

        // Insert the initial instance record (if needed)
        WorkflowInstanceRecord workflowInstanceRecordToInsert = WorkflowInstanceRecord.createWorkflowInstanceRecordFromZnwWorkflowInstance(znwWorkflowInstance);
        // The Optional holds an id only when a new instance record was actually written; otherwise
        // the instance id on znwWorkflowInstance stays unset.
        Optional<String> optionalInsertedId = WorkflowUtilities.insertInstanceRecordIfNeeded(
                this.nwCtx,
                this.connect,
                this.bdm.getTableType(),
                workflowInstanceRecordToInsert,
                currentRecord);

        // Set the instance id to the ZnwWorkflowInstance (if inserted)
        optionalInsertedId.ifPresent(znwWorkflowInstance::setWorkflowInstanceId);

        // Set the trigger time and effectiveTimestamp to ZnwWorkflowInstance, in case these have changed when building
        // workflowInstanceRecordToInsert
        znwWorkflowInstance.setWorkflowTriggerTime(workflowInstanceRecordToInsert.getWorkflowTriggerTime());
        znwWorkflowInstance.setEffectiveDateDataItem(workflowInstanceRecordToInsert.getEffectiveDateDataItem());
        znwWorkflowInstance.setEffectiveDateOffset(workflowInstanceRecordToInsert.getEffectiveDateOffset());

        // Update the workflow instance on the current record
        Document znwWorkflowInstanceDoc = NwDataUtils.objectToDocument(znwWorkflowInstance);
        // If the patch does not update exactly one record, this throws, and neither the in-memory
        // record nor orchestration is touched.
        updateTransactionRecordZnwWorkflowInstance(znwWorkflowInstanceDoc);

        // Keep the in-memory record in sync with the stored workflow instance
        currentRecord.put("znwWorkflowInstance", znwWorkflowInstanceDoc);

        // Create the orchestration lines.
        final WorkflowOrchestrationProcessor orchProcessor = new WorkflowOrchestrationProcessor(
                this.nwCtx,
                this.connect,
                currentRecord,
                this.table);
        // Orchestration reads currentRecord, which already holds the stored instance document from
        // the put above, so it sees the same workflow type and state that were saved.
        orchProcessor.processOrchestration();
    }

    /**
     * State and type default to NEW and INIT, and the lifecycle and triggering user come from the
     * context. Table and name come from the production workflow of this table, or from that of the
     * header detail table for an enabled header. With isAfterRecordInsert false, the lookups come
     * from the first non-empty transition set in the map, and finding none is not an error. With
     * true, the record's workflow type is evaluated and a NEW/INIT transition must exist.
     */
    public ZnwWorkflowInstance createZnwWorkflowInstance(
            @Nullable String workflowState,
            @Nullable String workflowStateType,
            boolean isAfterRecordInsert) throws NwException {

        ZnwWorkflowInstance znwWorkflowInstance = new ZnwWorkflowInstance();

        // Set the current workflow state thru the passed state and state type
        znwWorkflowInstance.setCurrentState(
                (StringUtils.isNotEmpty(workflowState)) ? workflowState : "NEW");
        znwWorkflowInstance.setCurrentStateType(
                (StringUtils.isNotEmpty(workflowStateType)) ? workflowStateType : "INIT");

        // Set the triggering lifecycle
        znwWorkflowInstance.setWorkflowTriggeringLifecycle(this.nwCtx.getLifecycle());

        // workflowChanged is always false here
        znwWorkflowInstance.setWorkflowChanged(false);

        // A user id in the context wins; otherwise the id is looked up from the context's user
        // name.
        String triggeringUserId = (StringUtils.isNotEmpty(this.nwCtx.getUserId())) ?
                this.nwCtx.getUserId() :
                WorkflowUserUtils.getIdFromUserName(this.nwCtx, this.nwCtx.getUser());
        znwWorkflowInstance.setWorkflowTriggeringUserId(triggeringUserId);

        // If this is a header that is enabled for header detail workflow then the workflow name and table need to be set with
        // values of the header detail table.
        // Otherwise, the data should come from the passed table/nwCtx.
        if (this.bdm.getTableType() == NwTableType.Header && this.bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
            // An enabled header records the header detail table and its production workflow name,
            // so it carries the same workflow as its details.
            znwWorkflowInstance.setWorkflowTable(this.bdm.getHeaderDetailTable());
            znwWorkflowInstance.setWorkflowName(
                    WorkflowProductionUtils.getProductionWorkflowNameFromCache(
                            this.nwCtx,
                            this.bdm.getHeaderDetailTable()));
        } else {
            znwWorkflowInstance.setWorkflowTable(this.table);
            znwWorkflowInstance.setWorkflowName(
                    WorkflowProductionUtils.getProductionWorkflowNameFromCache(this.nwCtx, this.table));
        }

        // An empty name here means no production workflow was found in the cache for the chosen
        // table.
        if (StringUtils.isEmpty(znwWorkflowInstance.getWorkflowName()) ||
                StringUtils.isEmpty(znwWorkflowInstance.getWorkflowTable())) {
            // No production workflow name or table could be determined
            throw new WorkflowRuntimeException(
                    WorkflowRuntimeException.ErrorCodeRuntime.MISSING_WORKFLOW_NAME_OR_TABLE,
                    znwWorkflowInstance.getWorkflowTable(),
                    znwWorkflowInstance.getWorkflowName());
        }

        // This map is read for this.table even when the instance's table was switched to the
        // header detail table above.
        if (!isAfterRecordInsert) {
            // Get any valid transition.
            Map<String, Set<WorkflowTransition>> productionWorkflowInformation = WorkflowUtilities.getWorkflowInformation(
                    this.nwCtx,
                    this.table);

            for (Map.Entry<String, Set<WorkflowTransition>> entry : productionWorkflowInformation.entrySet()) {
                // Null entries and empty transition sets are skipped, so the first usable set in
                // the map's iteration order is the one chosen.
                if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }

                Iterator<WorkflowTransition> iterator = entry.getValue().iterator();

                // Always true after the emptiness check above; the first transition in the set's
                // iteration order supplies both lookups, and the loop stops.
                if (iterator.hasNext()) {
                    WorkflowTransition transition = iterator.next();
                    znwWorkflowInstance.setWorkflowStateLookup(transition.getWorkflowStateLookup());
                    znwWorkflowInstance.setStateTypeLookup(transition.getWorkflowStateTypeLookup());
                    break;
                }
            }
        } else {
            // Post Insert. Look for the NEW/INIT transition of the record's workflow type
            String workflowType = getWorkflowType();

            // Set for later use in orchestration processing
            znwWorkflowInstance.setWorkflowType(workflowType);

            // A null result means neither the untyped nor the typed NEW/INIT search found a
            // transition.
            WorkflowTransition transition = getNewInitWorkflowTransition(workflowType);
            if (transition == null) {
                // The error code depends on whether a type was found. A null type gives
                // NO_NEW_INIT_TRANSITION_NULL_WF_TYPE with name and table. A type such as "STD"
                // gives NO_NEW_INIT_TRANSITION with that type, the name and the table.
                if (StringUtils.isEmpty(workflowType)) {
                    throw new WorkflowRuntimeException(
                            WorkflowRuntimeException.ErrorCodeRuntime.NO_NEW_INIT_TRANSITION_NULL_WF_TYPE,
                            znwWorkflowInstance.getWorkflowName(),
                            znwWorkflowInstance.getWorkflowTable());
                } else {
                    throw new WorkflowRuntimeException(
                            WorkflowRuntimeException.ErrorCodeRuntime.NO_NEW_INIT_TRANSITION,
                            workflowType,
                            znwWorkflowInstance.getWorkflowName(),
                            znwWorkflowInstance.getWorkflowTable());
                }
            } else {

                znwWorkflowInstance.setWorkflowStateLookup(transition.getWorkflowStateLookup());
                znwWorkflowInstance.setStateTypeLookup(transition.getWorkflowStateTypeLookup());
            }
        }

        return znwWorkflowInstance;
    }

    /**
     * Patch mode writes only the znwWorkflowInstance field of the record whose nwId is
     * transactionNwId, and keeps its last-modified date. Zero updated records, as when the record
     * is missing, and more than one both throw UTIL_TRANSACTION_NOT_UPDATED.
     */
    private void updateTransactionRecordZnwWorkflowInstance(Document znwWorkflowInstanceDoc)
            throws NwException {
        Document updateDoc = new Document("znwWorkflowInstance",
                znwWorkflowInstanceDoc);

        NwDbUpdateResult updateResult = new NwDbUpdateStatementHighLevelBuilder(this.nwCtx,
                this.table,
                updateDoc).setPatchMode(true)
                .setFilterCriteria(new Document("nwId", this.transactionNwId))
                .setPreserveLastModifiedDate(true)
                .build()
                .execute(this.connect);

        if (updateResult.getNumberOfRecordsUpdated() != 1) {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_TRANSACTION_NOT_UPDATED);
        }
    }

    /**
     * Transition keys have the form type.state.stateType, with the literal "null" as the prefix
     * for untyped transitions. With state NEW, type INIT and no workflow type, "null.NEW.INIT"
     * must exist. With workflow type "PO", either "null.NEW.INIT" or "PO.NEW.INIT" is accepted.
     * The map is read for the instance's workflow table, which may be the header detail table.
     */
    private void ensureInsertingAtValidState(ZnwWorkflowInstance znwWorkflowInstance) throws NwException, WorkflowRuntimeException {
        Map<String, Set<WorkflowTransition>> data = WorkflowUtilities.getWorkflowInformation(
                this.nwCtx,
                znwWorkflowInstance.getWorkflowTable(),
                true);

        String nullConcat = "null." + znwWorkflowInstance.getCurrentState() + "." + znwWorkflowInstance.getCurrentStateType();

        if (StringUtils.isNotEmpty(znwWorkflowInstance.getWorkflowType())) {
            String typeConcat = znwWorkflowInstance.getWorkflowType() + "." + znwWorkflowInstance.getCurrentState() + "." + znwWorkflowInstance.getCurrentStateType();
            if (!data.containsKey(nullConcat) && !data.containsKey(typeConcat)) {
                throw new WorkflowRuntimeException(
                        WorkflowRuntimeException.ErrorCodeRuntime.INVALID_WF_STATE_ON_INSERT,
                        znwWorkflowInstance.getCurrentState());
            }
        } else {
            if (!data.containsKey(nullConcat)) {
                throw new WorkflowRuntimeException(
                        WorkflowRuntimeException.ErrorCodeRuntime.INVALID_WF_STATE_ON_INSERT,
                        znwWorkflowInstance.getCurrentState());
            }
        }
    }

    /**
     * Throws when the table has no production workflow. It reads the stored record and returns
     * null, rather than an empty Optional, when no type evaluates for it, so callers test for null
     * or empty.
     */
    private @Nullable String getWorkflowType() throws NwException {
        // The production workflow name is taken from the cache
        String workflowName = WorkflowProductionUtils.getProductionWorkflowNameFromCache(this.nwCtx, this.table);
        if (StringUtils.isEmpty(workflowName)) {
            throw new WorkflowRuntimeException(
                    WorkflowRuntimeException.ErrorCodeRuntime.NO_PRODUCTION_WORKFLOW_FOR_TABLE,
                    this.table);
        }

        Document currentTransactionRecord = WorkflowUtilities.getCurrentTransactionRecord(this.nwCtx, this.table, this.transactionNwId);
        NwServerLogger.verbose(() -> "Current workflow transaction record:" + currentTransactionRecord.toJson());

        return WorkflowTypeUtils.evaluateWorkflowTypeOfRecord(this.nwCtx, workflowName, currentTransactionRecord).orElse(null);
    }

    // Looks for the NEW/INIT transition, first without a workflow type, then with the given one.
    private WorkflowTransition getNewInitWorkflowTransition(String workflowType) throws NwException {

        // The untyped NEW/INIT transition is searched first, and if one is found it is returned
        // whatever workflowType is; a typed transition is used only when no untyped one exists.
        Map<String, Set<WorkflowTransition>> data = WorkflowUtilities.getWorkflowInformation(
                this.nwCtx,
                this.table,
                true);

        Iterator<WorkflowTransition> transitionsIterator = WorkflowUtilities.getWorkflowTransitions(
                data,
                null,
                "NEW",
                "INIT").iterator();

        if (transitionsIterator.hasNext()) {
            return transitionsIterator.next();
        }

        transitionsIterator = WorkflowUtilities.getWorkflowTransitions(
                WorkflowUtilities.getWorkflowInformation(
                        this.nwCtx,
                        this.table,
                        true),
                workflowType,
                "NEW",
                "INIT").iterator();

        if (transitionsIterator.hasNext()) {
            return transitionsIterator.next();
        }

        // A null return makes createZnwWorkflowInstance throw one of its two NO_NEW_INIT errors.
        return null;
    }
}
