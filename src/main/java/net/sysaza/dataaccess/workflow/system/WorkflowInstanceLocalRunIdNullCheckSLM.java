package net.sysaza.dataaccess.workflow.system;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.workflow.autohandler.InstantAutoTransition;
import net.sysaza.dataaccess.workflow.autohandler.WorkflowAutoHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A System Library Method that looks at the input Workflow Instance document,
 * and checks to see if the LocalRunId field in that document is null or empty.
 * If it is, it sets LocalRunId to an empty string. It then submits an
 * InstantAutoTransition async task for the instance.
 */
public class WorkflowInstanceLocalRunIdNullCheckSLM implements SystemLibraryMethod {

    @Override
    public Collection<SystemLibraryMethod.MethodType> getTypes() {
        return Collections.singleton(SystemLibraryMethod.MethodType.WORKFLOW_INSTANCE_LOCAL_RUN_ID_NULL_CHECK);
    }

    @Override
    public Document execute(SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        if (StringUtils.isEmpty(inDoc.getString("LocalRunId"))) {
            // Runs only when LocalRunId is null or empty, so an existing run id is never
            // overwritten.
            try (NwDbConnection cachedConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
                // A null LocalRunId is stored as an empty string; an empty one is written back
                // unchanged.
                Document updateDoc = new Document("LocalRunId", "");
                // Patch mode writes only LocalRunId; tenancy is skipped so the nwId filter alone
                // picks the row.
                new NwDbUpdateStatementLowLevelBuilder(nwCtx, cachedConnection.getDbDataBase(), WorkflowAutoHandler.WF_INSTANCE, updateDoc)
                    .setSkipTenancy(true)
                    .setPatchMode(true)
                    .setNwIdFilterCriteria(inDoc.getString("nwId"))
                    .build()
                    .execute(cachedConnection);
            }
        }

        // The transition is submitted every time, whether or not the update ran.
        AsyncTaskService
            .getSubmissionInstance()
                .submit(nwCtx, new InstantAutoTransition(inDoc.getString("nwId"), nwCtx.getZone()), false);

        return inDoc;
    }
}
