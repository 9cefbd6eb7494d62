/*
 * Deletes, in one statement, every WorkflowInstance row whose trigger type is neither AUTODURATION
 * nor EFFECTIVE and whose state is not ERROR. It then commits and returns the caller's document
 * unchanged. The filter is an $and document whose field types come from FIELD_MAP, and the delete
 * runs with tenancy and Nate processing skipped.
 */
package net.sysaza.dataaccess.workflow.system;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class DeleteWorkflowInstancesSystemLibraryMethod implements SystemLibraryMethod {

    /**
     * Table name paired with its data model type; TENANT matches the kind of connection opened in
     * execute.
     */
    private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("WorkflowInstance", BdmType.TENANT);

    /**
     * Declares the type of each field named in the filter; both are compared against strings, so
     * both are TEXT.
     */
    private static final Map<String, NwDataFieldType> FIELD_MAP = Map.of(
            "WorkflowTriggerType", NwDataFieldType.TEXT,
            "WorkflowInstanceState", NwDataFieldType.TEXT
    );

    @Override
    public Collection<SystemLibraryMethod.MethodType> getTypes() {
        return Collections.singleton(SystemLibraryMethod.MethodType.DELETE_WORKFLOW_INSTANCES);
    }

    @Override
    public Document execute(SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // Three $ne clauses joined by $and, so a row is deleted only if all hold; for example, a
        // row with an EFFECTIVE trigger, or one in state ERROR, is kept.
        Document filterCriteria = new Document("$and", Arrays.asList(
                new Document("WorkflowTriggerType", new Document("$ne", WorkflowTriggerType.AUTODURATION.toString())),
                new Document("WorkflowTriggerType", new Document("$ne", WorkflowTriggerType.EFFECTIVE.toString())),
                new Document("WorkflowInstanceState", new Document("$ne", "ERROR"))
        ));

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
            // query statement executor set to 5 min.
            conn.setStatementTimeout(300000);
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
                    .setFilterCriteriaAndFieldTypeMap(filterCriteria, FIELD_MAP)
                    .setSkipTenancy(true)
                    .setSkipNateProcessing(true)
                    .build()
                    .execute(conn);
            // Commits the delete before try-with-resources closes the connection.
            nwCtx.commit();
        }
        // inDoc is handed back as given; the method produces no output of its own.
        return inDoc;
    }
}
