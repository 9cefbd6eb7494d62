/*
 * Checks a workflow security document: its table must not be an extension table. Each distinct
 * workflow definition in its access rules must exist and be built over that same table, or over a
 * header–detail table whose header or detail schemas include it. The extension check runs only
 * when TableSchema is set, but the rules are checked either way. Definitions are read from
 * WorkflowHeader metadata while one tenant core connection stays open for the whole loop, and any
 * failed check throws.
 */
package net.sysaza.systemactionvalidation;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.systemactionvalidation.exceptions.NwSysPermissionsValidationException;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowSecurityValidation implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        return List.of(MethodType.WORKFLOW_SECURITY_VALIDATION);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        String tableName = inDoc.getString("TableSchema");
        if (!StringUtils.isEmpty(tableName)) {
            Document baseTableDoc = TableSchemaUtils.readTable(nwCtx, tableName);

            // A missing IsExtensionV3 flag counts as false.
            if (baseTableDoc.getBoolean("IsExtensionV3", false)) {
                throw new NwSysPermissionsValidationException(
                    NwSysPermissionsValidationException.ErrorCode.WF_DATA_SEC_ON_EXTENSION_TABLE,
                    tableName);
            }
        }

        validateWorkflowDefinitionBuiltOverSameTable(nwCtx, tableName, inDoc.getDocumentList("WorkflowAccessRules"));
        return inDoc;
    }

    /**
     * Does nothing for a null or empty rule list. Rules with an empty WorkflowDefinition, and
     * names already seen, are skipped, so each definition is queried once.
     */
    private static void validateWorkflowDefinitionBuiltOverSameTable(
            NwContext nwCtx, String table, List<Document> workflowAccessRules) throws NwException {
        if (workflowAccessRules != null && !workflowAccessRules.isEmpty()) {
            final Set<String> validatedProfiles = new HashSet<>();

            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
                // row counts only distinct definitions that were checked, not positions in the
                // list. For rules naming A, A, B, a failure on B reports row 2.
                int row = 1;
                for (Document rule : workflowAccessRules) {
                    String wfDefName = rule.getString("WorkflowDefinition", "");

                    if (!StringUtils.isEmpty(wfDefName) && !validatedProfiles.contains(wfDefName)) {
                        Document workflowDefinition = null;
                        // Only the first matching WorkflowHeader document is used, and the query
                        // is closed before the result is checked.
                        try (MetadataQuery query = new MetadataQuery()) {
                            Document filterCriteria = new Document("WorkflowName", wfDefName);
                            query.loadSingleData(
                                nwCtx,
                                nwCtx.getLifecycle(),
                                "WorkflowHeader",
                                filterCriteria,
                                null,
                                BdmType.TENANTCORE,
                                nwCtx.getZoneData(),
                                Map.of("TableSchema", NwDataFieldType.TEXT,
                                    "Lifecycle", NwDataFieldType.TEXT,
                                    "WorkflowName", NwDataFieldType.TEXT));

                            if (query.hasNext()) {
                                workflowDefinition = query.getNextDocument();
                            }
                        }

                        if (workflowDefinition == null) {
                            throw new NwSysPermissionsValidationException(
                                NwSysPermissionsValidationException.ErrorCode.WF_DEFINITION_DNE,
                                wfDefName);
                        } else {
                            // A definition without TableSchema yields an empty string here, which
                            // never equals a non-empty table name.
                            String wfDefTable = workflowDefinition.getString("TableSchema", "");

                            if (!StringUtils.equals(table, wfDefTable)) {
                                BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, wfDefTable);
                                // Rejects when the definition's table is not header–detail, or
                                // when the target table is in neither its header nor its detail
                                // schema list.
                                if (!bdm.getHeaderDetail()
                                        || (bdm.getHeaderDetail()
                                            && !bdm.getHeaderSchemaList().contains(table)
                                            && !bdm.getDetailSchemaList().contains(table))) {
                                    throw new NwSysPermissionsValidationException(
                                        NwSysPermissionsValidationException.ErrorCode.WF_DEFINITION_INVALID,
                                        Integer.toString(row),
                                        wfDefName,
                                        wfDefTable,
                                        table);
                                }
                            }
                        }
                        // Reached only when the definition passed, since each failure above
                        // throws.
                        row++;
                        validatedProfiles.add(wfDefName);
                    }
                }
            }
        }
    }
}
