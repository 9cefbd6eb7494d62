/*
 * Sets IsCustomized on the tenant's WorkflowInstance rows from the live WorkflowHeader rows.
 * Headers are streamed from the tenant-core store. For each workflow name first seen with all four
 * needed values, one patch update writes true to every WorkflowInstance row with that name when
 * the header is both customized and in production, and false otherwise. Each update is committed
 * on its own uncached tenant connection, and the driver document is returned unchanged as the
 * block output.
 */
package net.sysaza.transforms;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowInstancesCustomizeTransform2 extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
        // Passed through untouched as the output record.
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(executeTransform(this.getNwContext(), driverDoc))
                .build();
    }

    /**
     * Returns inDoc unchanged. Any NwException stops the whole scan and is logged and written to the
     * active transform, so workflows after the failing one are left untouched, while committed ones
     * stay.
     */
    public static Document executeTransform(NwContext nwCtx, Document inDoc) {

        try (NwDbConnection connTenantCore = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkflowHeader")
                     .setStreamMode(true)
                     .setFilterCriteria(new Document("nwNateId", NateRecordType.LIVE_NATE_ID))
                     .build()
                     .execute(connTenantCore);
        ) {

            // Deduplicates by WorkflowName: the first complete header decides the value for all
            // instances of that name, and later headers with that name are ignored; e.g. A(true,
            // false) followed by A(true, true) leaves A's instances false.
            Set<String> processedWorkflowHeaders = new HashSet<>();

            while (resultSet.hasNext()) {
                Document workflowHeader = resultSet.next();
                String workflowName = workflowHeader.getString("WorkflowName");
                String workflowTable = workflowHeader.getString("TableSchema");
                Boolean workflowIsCustomized = workflowHeader.getBoolean("IsCustomization");
                Boolean workflowIsProduction = workflowHeader.getBoolean("WorkflowProduction");

                // A header missing any of these values is skipped without recording its name, so a
                // later complete header with the same name still counts.
                if (null != workflowName && null != workflowTable && null != workflowIsCustomized && null != workflowIsProduction
                        && !processedWorkflowHeaders.contains(workflowName)
                ) {
                    processedWorkflowHeaders.add(workflowName);

                    // Opened for each workflow and closed after its commit, apart from the
                    // tenant-core connection that streams the headers.
                    try (final NwDbConnection connTenant = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
                        // Both flags must be true to write true; any other combination writes
                        // false.
                        if (workflowIsCustomized && workflowIsProduction) {
                            // One statement patches every WorkflowInstance row whose WorkflowName
                            // matches, whatever its current IsCustomized value; the filter checks
                            // WorkflowName only, with no live-record condition.
                            NwDbUpdateStatement statement = new NwDbUpdateStatementLowLevelBuilder(
                                    nwCtx, new AbstractMap.SimpleEntry("WorkflowInstance", BdmType.TENANT),
                                    new Document("IsCustomized", true)
                            ).setFilterCriteriaAndFieldMap(
                                    new Document("WorkflowName", workflowName),
                                    Map.of("WorkflowName", NwDataFieldType.TEXT)
                            ).setPatchMode(true).build();

                            statement.execute(connTenant);
                            connTenant.commit();
                        } else {
                            NwDbUpdateStatement statement = new NwDbUpdateStatementLowLevelBuilder(
                                    nwCtx, new AbstractMap.SimpleEntry("WorkflowInstance", BdmType.TENANT),
                                    new Document("IsCustomized", false)
                            ).setFilterCriteriaAndFieldMap(
                                    new Document("WorkflowName", workflowName),
                                    Map.of("WorkflowName", NwDataFieldType.TEXT)
                            ).setPatchMode(true).build();

                            statement.execute(connTenant);
                            connTenant.commit();
                        }
                    }
                }
            }
        } catch (NwException ex) {
            NwServerLogger.warning(() -> "Error executing Data Transform: WorkflowInstancesCustomizeTransform2. ", ex);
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
}
