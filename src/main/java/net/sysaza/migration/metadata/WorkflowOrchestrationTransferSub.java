package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "WorkflowOrchestrationTransfer")
public class WorkflowOrchestrationTransferSub {

    public static final String PERSISTED_TABLE_NAME   = "WorkflowOrchestrationTransfer";

    public static final String WORKFLOW_ORCHESTRATION_CONFIG_PROFILE         = "WorkflowOrchestrationConfigProfile";

    @NwDataField(key=WORKFLOW_ORCHESTRATION_CONFIG_PROFILE, type= NwDataFieldType.TEXT)
    private String workflowOrchestrationConfigProfile;

    public String getWorkflowOrchestrationConfigProfile() {
        return workflowOrchestrationConfigProfile;
    }

    /**
     * Returns this for chaining; no check is made, so null is stored as given.
     */
    public WorkflowOrchestrationTransferSub setWorkflowOrchestrationConfigProfile(String value) {
        this.workflowOrchestrationConfigProfile = value;
        return this;
    }

    /**
     * Counterpart of fromDoc: hands this instance to NwDataUtils.objectToDocument and returns the
     * Document it builds.
     */
    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Reads the "WorkflowOrchestrationConfigProfile" key back into the field.
     */
    public static WorkflowOrchestrationTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(WorkflowOrchestrationTransferSub.class, doc);
    }

    /**
     * Based on the class alone, so it gives the same table for every instance.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(WorkflowOrchestrationTransferSub.class);
    }

}
