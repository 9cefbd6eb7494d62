package net.sysaza.dataaccess.workflow.orchestration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowNwException.ErrorCodeWorkflowNw;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException.ErrorCodeRuntime;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUpdateProcessor;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Runs orchestration for one record of the orchestrating table: moves linked orchestrated records
 * to new workflow states. One instance remembers which records it has already moved.
 */
public class WorkflowOrchestrationProcessor
{
    private final NwContext nwCtx;
    private final NwDbConnection connection;
    private final Document currentRecord;
    private final String table;
    private final List<String> alreadyOrchestratedNwIds;

    public WorkflowOrchestrationProcessor(NwContext inNwCtx, NwDbConnection inConnection, Document inCurrentRecord, String inTable)
            throws NwException
    {
        // Set before the checks so the list exists even when construction fails partway.
        alreadyOrchestratedNwIds = new ArrayList<>(0);
        if (inNwCtx == null) { throw new WorkflowNwException(ErrorCodeWorkflowNw.NULL_NWCTX); }
        if (inConnection == null) { throw new WorkflowNwException(ErrorCodeWorkflowNw.INCONNECTION_NULL); }
        if (inCurrentRecord == null) { throw new WorkflowNwException(ErrorCodeWorkflowNw.INCURRENTRECORD_NULL); }
        if (StringUtils.isEmpty(inTable)) { throw new WorkflowNwException(ErrorCodeWorkflowNw.INTABLE_EMPTY); }

        nwCtx = inNwCtx;
        connection = inConnection;
        currentRecord = inCurrentRecord;
        table = inTable;

    }

    /**
     * Order is fixed: configs with a workflow type, then configs without one, then transition
     * configs. Records moved earlier are skipped later through alreadyOrchestratedNwIds.
     */
    public void processOrchestration() throws NwException
    {
        Document znwWorkflowInstanceDoc = currentRecord.getDocument("znwWorkflowInstance");
        if (znwWorkflowInstanceDoc == null)
        {
            // The record's nwId is passed to the exception to identify the record that has no
            // workflow instance.
            throw new WorkflowNwException(ErrorCodeWorkflowNw.ZNWWORKFLOWINSTANCE_EMPTY, currentRecord.getString("nwId"));

        }
        ZnwWorkflowInstance currentZnwWorkflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class,
                znwWorkflowInstanceDoc);

        List<WorkflowTransitionOrchestrationConfig> allConfigsForTable = WorkflowOrchestrationUtils
                .getWorkflowOrchestrationConfigsFromOrchestratingCache(nwCtx, table);

        // Filter out configs whose subtables dont match the current workflow_state/state_type
        List<WorkflowTransitionOrchestrationConfig> wantedConfigList = allConfigsForTable.stream().filter(
                wfOrchConfig -> WorkflowOrchestrationUtils.workflowStatusSubTableContainsStateAndStateType(
                        wfOrchConfig.getOrchestratingStatusSubtable(), currentZnwWorkflowInstance.getCurrentState(),
                        currentZnwWorkflowInstance.getCurrentStateType())).collect(Collectors.toList());

        // Split configs into those with a workflow type and those without; the ones with a workflow type are processed first.
        List<WorkflowTransitionOrchestrationConfig> workflowTypeConfigs = new ArrayList<>();
        List<WorkflowTransitionOrchestrationConfig> nullWorkflowTypeConfigs = new ArrayList<>();
        for (WorkflowTransitionOrchestrationConfig config : wantedConfigList)
        {
            if (StringUtils.isNotEmpty(config.getWorkflowType()))
            {
                workflowTypeConfigs.add(config);
            }
            else
            {
                nullWorkflowTypeConfigs.add(config);
            }
        }
        // Sort configs and see if orchestration should occur
        Collections.sort(workflowTypeConfigs);
        Collections.sort(nullWorkflowTypeConfigs);
        for (WorkflowTransitionOrchestrationConfig config : workflowTypeConfigs)
        {
            // The return value is ignored, so every matching config gets a chance to orchestrate.
            processOrchestrationConfigAndReturnSuccess(config, currentRecord.get(config.getOrchestratingDataItem()), false);
        }

        for (WorkflowTransitionOrchestrationConfig config : nullWorkflowTypeConfigs)
        {
            processOrchestrationConfigAndReturnSuccess(config, currentRecord.get(config.getOrchestratingDataItem()), false);
        }

        // Process the orchestration configs of the instance's transitions; stop after the first one that orchestrates
        List<WorkflowTransition> orchestrationTransitions = WorkflowOrchestrationUtils.getAllOrchTransitions(nwCtx, currentZnwWorkflowInstance);
        for (WorkflowTransition transition : orchestrationTransitions)
        {
            if (transition != null && transition.getOrchestrationConfig() != null)
            {
                if (processOrchestrationConfigAndReturnSuccess(transition.getOrchestrationConfig(),
                        currentRecord.get(transition.getOrchestrationConfig().getOrchestratingDataItem()), false))
                {
                    // Only the first transition config that actually orchestrates is applied.
                    break;
                }
            }
        }

    }

    /**
     * On delete, all of the table's configs are tried, with no filtering by the current record's
     * state.
     */
    public void processOrchestrationOnDelete() throws NwException
    {
        List<WorkflowTransitionOrchestrationConfig> orchestratingConfigs = WorkflowOrchestrationUtils
                .getWorkflowOrchestrationConfigsFromOrchestratingCache(nwCtx, table);
        // Returns early to skip sorting when no configs exist.
        if (orchestratingConfigs.isEmpty()) { return; }

        // Sort configs and see if orchestration can occur
        Collections.sort(orchestratingConfigs);
        for (WorkflowTransitionOrchestrationConfig config : orchestratingConfigs)
        {
            if (config != null)
            {
                processOrchestrationConfigAndReturnSuccess(config, currentRecord.get(config.getOrchestratingDataItem()), true);
            }
        }
    }

    /**
     * Orchestrates the records found for the given config, provided there are any and the orchestrating records allow it.
     *
     * @param config The orchestration config to process
     * @param orchestratingDataItemValue The data item value linking orchestrating and orchestrated records
     * @param orchestratingViaDelete Whether the current record is being deleted from the orchestrating table
     * @return true if the records were orchestrated
     * @throws NwException If a query or an update fails
     */
    private boolean processOrchestrationConfigAndReturnSuccess(WorkflowTransitionOrchestrationConfig config, Object orchestratingDataItemValue,
            boolean orchestratingViaDelete) throws NwException
    {
        // Nothing to orchestrate when there are no candidate records
        List<String> orchestratedNwIds = fetchAllOrchestratedRecordsForConfig(config, orchestratingDataItemValue);
        // An empty candidate list ends processing before the more costly orchestrating-record
        // scan.
        if (orchestratedNwIds.isEmpty()) { return false; }

        if (shouldOrchestrate(config, orchestratingDataItemValue, orchestratingViaDelete))
        {
            orchestrateRecords(config, orchestratingDataItemValue);
            return true;
        }
        return false;
    }

    /**
     * Checks the records in the orchestrating table sharing the orchestrating data item value. Orchestration only occurs if every one of them
     * is in one of the config's orchestrating states; a record without a workflow instance or in another state prevents it.
     */
    private boolean shouldOrchestrate(WorkflowTransitionOrchestrationConfig config, Object orchestratingDataItemValue, boolean orchestratingViaDelete)
            throws NwException
    {

        // Query for orchestrating records with the same orchestrating data item value
        Document queryDoc = new Document();
        queryDoc.put(config.getOrchestratingDataItem(), orchestratingDataItemValue);

        // Unless deleting, at least one orchestrating record with this value must exist
        if (!orchestratingViaDelete)
        {
            // Limit-one query used purely as an existence check.
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, config.getOrchestratingTable())
                    .setFilterCriteria(queryDoc).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection))
            {
                if (!resultSet.hasNext()) { return false; }
            }
        }
        // When deleting, exclude the record being deleted
        if (orchestratingViaDelete)
        {
            // Without an nwId the deleted record cannot be excluded, so processing stops with an
            // error.
            if (StringUtils.isEmpty(currentRecord.getString("nwId")))
            {
                throw new WorkflowNwException(ErrorCodeWorkflowNw.NWID_MISSING);
            }
            else
            {
                // Excluding the deleted record lets the remaining records decide, since it is
                // still present during the delete.
                queryDoc.append("nwId",
                        new Document("$ne", currentRecord.getString("nwId")));
            }
        }

        // Go through the orchestrating records-candidates one by one and check if the orchestration should occur.
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, config.getOrchestratingTable()).setFilterCriteria(queryDoc)
                .setStreamMode(true).setForUpdate(true).setSortOrder(List.of("nwCreatedDate")).build()
                .execute(connection))
        {
            while (resultSet.hasNext())
            {
                Document orchestratingRecord = resultSet.next();
                Document orchestratingZnwWorkflowInstance = orchestratingRecord.getDocument("znwWorkflowInstance");
                // A record with no workflow instance blocks orchestration outright.
                if (orchestratingZnwWorkflowInstance == null) { return false; }
                String orchestratingRecordState = orchestratingZnwWorkflowInstance.getString("WorkflowCurrentState");
                String orchestratingRecordStateType = orchestratingZnwWorkflowInstance.getString("WorkflowCurrentStateType");
                if (StringUtils.isAnyEmpty(orchestratingRecordState, orchestratingRecordStateType))
                {
                    throw new WorkflowRuntimeException(ErrorCodeRuntime.ORCHESTRATING_RECORD_MISSING_INFO, orchestratingRecordState,
                            orchestratingRecordStateType);
                }
                // A record outside the configured orchestrating states prevents orchestration
                if (!WorkflowOrchestrationUtils.workflowStatusSubTableContainsStateAndStateType(config.getOrchestratingStatusSubtable(),
                        orchestratingRecordState, orchestratingRecordStateType))
                {
                    return false;
                }
            }
            // Also reached when no rows remain, for example when a delete removes the last record.
            return true;
        }
    }

    /**
     * Returns nwIds of live records in the config's from state, workflow name and (if set)
     * workflow type that share the data item value; records without an nwId are left out.
     */
    private List<String> fetchAllOrchestratedRecordsForConfig(WorkflowTransitionOrchestrationConfig config, Object orchestratedDataItemValue)
            throws NwException
    {
        Document query = new Document();
        query.put(config.getOrchestratedDataItem(), orchestratedDataItemValue);
        String fromStateExternalName = "$ex_znwWorkflowInstance:WorkflowCurrentState";
        query.put(fromStateExternalName, config.getFromState());
        String fromStateTypeExternalName = "$ex_znwWorkflowInstance:WorkflowCurrentStateType";
        query.put(fromStateTypeExternalName, config.getFromStateType());

        // Support multiple workflows for orchestrated records by adding the workflow name to the query
        String fromStateWorkflowNameExternalName = "$ex_znwWorkflowInstance:WorkflowName";
        query.put(fromStateWorkflowNameExternalName, config.getWorkflowName());

        // Limits the search to live records.
        query.put("nwNateId", NateRecordType.LIVE_NATE_ID);

        // Match the workflow type only when the config defines one
        if (config.getWorkflowType() != null)
        {
            String workflowInstanceTypeExternalName = "$ex_znwWorkflowInstance:WorkflowType";
            query.put(workflowInstanceTypeExternalName, config.getWorkflowType());
        }

        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, config.getOrchestratedTable()).setFilterCriteria(query)
                .setStreamMode(true).build().execute(connection))
        {
            List<String> orchestratedRecordNwIds = new ArrayList<>();
            while (resultSet.hasNext())
            {
                Document recordToOrchestrate = resultSet.next();
                String orchestratedRecordId = recordToOrchestrate.getString("nwId");
                if (StringUtils.isNotEmpty(orchestratedRecordId)) { orchestratedRecordNwIds.add(orchestratedRecordId); }
            }
            return orchestratedRecordNwIds;
        }
    }

    /**
     * Moves the records found through the specified config to the target state of the config's orchestration transition. Records that
     * were already orchestrated by this processor are skipped.
     */
    private void orchestrateRecords(WorkflowTransitionOrchestrationConfig config, Object orchestratedDataItemValue) throws NwException
    {
        // Queried again because earlier updates may have changed which records match.
        List<String> orchestratedNwIds = fetchAllOrchestratedRecordsForConfig(config, orchestratedDataItemValue);

        // Run updateProcessor for each of the found non-orchestrated records
        for (String nwId : orchestratedNwIds)
        {
            // A record already moved here is skipped; later records in the list are still processed.
            if (alreadyOrchestratedNwIds.contains(nwId)) { continue; }
            // Looked up for every record; a missing transition fails with NO_MATCHING_WF_DEF only
            // when there is a record to move.
            WorkflowTransition transition = WorkflowOrchestrationUtils.getOrchestrationTransition(nwCtx, config);
            if (transition == null) { throw new WorkflowNwException(ErrorCodeWorkflowNw.NO_MATCHING_WF_DEF); }

            WorkflowUpdateProcessor updateProcessor = new WorkflowUpdateProcessor.Builder().setTransactionNwId(nwId)
                    .setTransactionTable(config.getOrchestratedTable()).setNwContext(nwCtx).setNwDbConnection(connection)
                    .setTriggerType(WorkflowTriggerType.AUTOORCH).build();

            updateProcessor.processUpdate(transition.getToState(), transition.getToStateType());
            // Recorded only after the update succeeds, so an exception leaves the record unmarked.
            alreadyOrchestratedNwIds.add(nwId);
        }
    }
}
