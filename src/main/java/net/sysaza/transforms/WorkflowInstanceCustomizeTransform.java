/*
 * Fills in an IsCustomized flag inside the znwWorkflowInstance part of live records that belong to
 * each workflow. executeTransform streams live WorkflowHeader rows and keeps the first complete
 * header per WorkflowName. It resolves that header's TableSchema to one table, or to its detail
 * and header tables when the table is a header-detail pair, and passes each table to
 * updateZnwWorkflowInstances. That method streams the table's live records tagged with the
 * workflow name and sets the flag only on records where it is still unset. The driver document
 * passes through as the block's output.
 */
package net.sysaza.transforms;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.extensions.ExtensionTableMessages;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowInstanceCustomizeTransform extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
        // The transform itself does not read the input record; it is returned as the output
        // record.
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(executeTransform(this.getNwContext(), driverDoc))
                .build();
    }

    /**
     * Returns inDoc unchanged. An NwException from the header scan or any update ends the whole
     * run, is logged and written to the active transform, and the rest of the workflows are not
     * processed.
     */
    public static Document executeTransform(NwContext nwCtx, Document inDoc) {

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
            try(NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkflowHeader").setStreamMode(true)
                    .setFilterCriteria(new Document("nwNateId", NateRecordType.LIVE_NATE_ID)).build().execute(conn)) {
                // Holds the workflow names already handled, so when several live headers share a
                // name only the first complete one drives the update; e.g. A(customized, not
                // production) followed by A(customized, production) gives false.
                Set<String> processedWorkflowHeaders = new HashSet<>();
                while(resultSet.hasNext()) {
                    Document workflowHeader = resultSet.next();
                    String workflowName = workflowHeader.getString("WorkflowName");
                    String workflowTable = workflowHeader.getString("TableSchema");
                    Boolean workflowIsCustomized = workflowHeader.getBoolean("IsCustomization");
                    Boolean workflowIsProduction = workflowHeader.getBoolean("WorkflowProduction");
                    // A header missing any of these four values is skipped and its name is not
                    // recorded, so a later complete header with the same name can still be
                    // processed.
                    if(null != workflowName && null != workflowTable && null != workflowIsCustomized && null != workflowIsProduction
                            && !processedWorkflowHeaders.contains(workflowName)) {
                        processedWorkflowHeaders.add(workflowName);

                        BdmProcessor bdm = null;
                        try {
                            bdm = BdmProcessor.createBdmProcessor(nwCtx, workflowTable);

                        } catch (NwException ex) {
                            // A TableSchema that cannot be resolved skips only this workflow;
                            // because the name is already recorded, later headers with that name
                            // are skipped too.
                            continue;
                        }
                        // For a header-detail table, the records are updated in the detail and
                        // header schemas and the outer table itself is left alone; an empty schema
                        // name skips that side.
                        if(bdm.getHeaderDetail()) {
                            String detailTable = bdm.getDetailSchema();
                            String headerTable = bdm.getHeaderSchema();
                            if(!detailTable.isEmpty()) {
                                // A failure to resolve the detail or header schema is not caught
                                // here, unlike the outer lookup, and it ends the whole run.
                                BdmProcessor bdmDetail = BdmProcessor.createBdmProcessor(nwCtx, detailTable);
                                updateZnwWorkflowInstances(nwCtx, bdmDetail, new AbstractMap.SimpleEntry<>(detailTable, bdmDetail.getBdmType()), workflowName, workflowIsCustomized, workflowIsProduction);
                            }
                            if(!headerTable.isEmpty()) {
                                BdmProcessor bdmHeader = BdmProcessor.createBdmProcessor(nwCtx, headerTable);
                                updateZnwWorkflowInstances(nwCtx, bdmHeader, new AbstractMap.SimpleEntry<>(headerTable, bdmHeader.getBdmType()), workflowName, workflowIsCustomized, workflowIsProduction);
                            }
                        }
                        else {
                            // Plain table: the header's own TableSchema is updated, keyed with the
                            // type its processor reports.
                            updateZnwWorkflowInstances(nwCtx, bdm, new AbstractMap.SimpleEntry<>(workflowTable, bdm.getBdmType()), workflowName, workflowIsCustomized, workflowIsProduction);
                        }
                    }
                }
            }
        } catch (NwException ex) {
            // Reached for any NwException from the header scan, a schema lookup or an update; the
            // message is recorded at error severity, with the tenant and the exception text as its
            // arguments.
            NwServerLogger.warning(() -> "Error executing Data Transform: WorkflowInstanceCustomizeTransform. ", ex);
            DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
            message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
            message.setTableName("Applications");
            message.setDescription(NwMessageUtils.getLocalizedMessage(
                    nwCtx.getLocale(),
                    ExtensionTableMessages.ERROR_FETCHING_TENANT_ZONES.getErrorType(),
                    ExtensionTableMessages.ERROR_FETCHING_EXT_APPS.getResourceBundleKey(),
                    new String[]{nwCtx.getTenant(), ex.getLocalizedMessage()}
            ));
            message.insertToActiveTransform(nwCtx);
        }

        return inDoc;
    }

    /**
     * workflowIsCustomized and workflowIsProduction must be non-null, since they are unboxed
     * below. Each matching record is written and committed on its own uncached connection, so
     * records updated before a failure keep their change.
     */
    public static void updateZnwWorkflowInstances(NwContext nwCtx, BdmProcessor bdm, Map.Entry<String, BdmType> tableEntry, String workflowName, Boolean workflowIsCustomized, Boolean workflowIsProduction) throws NwException {

        // Matches live records whose znwWorkflowInstance WorkflowName equals the given workflow;
        // the field map types both filter keys for the low-level builder.
        try (NwDbConnection conn2 = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
             NwDbQueryResultSet resultSetHeader = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
                .setStreamMode(true)
                .setFilterCriteria(new Document("$and", Arrays.asList(
                        new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                        new Document(new Document("$ex_znwWorkflowInstance:WorkflowName", workflowName))
                )))
                .setFieldTypeMap(Map.of(
                        "$ex_znwWorkflowInstance:WorkflowName", NwDataFieldType.TEXT,
                        "nwNateId", NwDataFieldType.ID
                ))
                .build()
                .execute(conn2);
        ) {
            while (resultSetHeader.hasNext()) {
                Document record = resultSetHeader.next();
                String nwId = record.getString("nwId");
                Document znwWorkflowInstance = record.getDocument("znwWorkflowInstance");
                // A record with no nwId, or with an absent or empty znwWorkflowInstance, is left
                // untouched.
                if (znwWorkflowInstance != null && !znwWorkflowInstance.isEmpty() && null != nwId) {
                    Boolean znwWorkflowInstanceIsCustomized = znwWorkflowInstance.getBoolean("IsCustomized");
                    // Only an unset flag is filled in, so a record already holding true or false
                    // keeps its value, and a rerun changes nothing that is already set.
                    if(null == znwWorkflowInstanceIsCustomized) {
                        try (final NwDbConnection connUpdate = NwDbConnection.getUncachedConnection(nwCtx, bdm.getBdmType())) {
                            // Both header flags must be true to write true; customized but not in
                            // production, or in production but not customized, writes false.
                            if (workflowIsCustomized && workflowIsProduction) {
                                znwWorkflowInstance.put("IsCustomized", true);
                                record.put("znwWorkflowInstance", znwWorkflowInstance);
                                // The whole record, with the edited sub-document put back, is sent
                                // in patch mode and targeted by its nwId.
                                NwDbUpdateStatement statement = new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, record)
                                        .setNwIdFilterCriteria(nwId)
                                        .setPatchMode(true)
                                        .build();
                                statement.execute(connUpdate);
                            } else {
                                znwWorkflowInstance.put("IsCustomized", false);
                                record.put("znwWorkflowInstance", znwWorkflowInstance);
                                NwDbUpdateStatement statement = new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, record)
                                        .setNwIdFilterCriteria(nwId)
                                        .setPatchMode(true)
                                        .build();
                                statement.execute(connUpdate);
                            }
                            // Commits this one record's change before the next record is read from
                            // the stream.
                            connUpdate.commit();
                        }
                    }
                }
            }
        }
    }
}
