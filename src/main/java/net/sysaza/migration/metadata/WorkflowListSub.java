/*
 * Wraps a single workflow name, kept under the "WorkflowName" key as TEXT, with a chaining setter,
 * conversion to and from a BSON Document through NwDataUtils, and a lookup of the table bound to
 * the class.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "WorkflowList")
public class WorkflowListSub {

    public static final String PERSISTED_TABLE_NAME   = "WorkflowList";

    public static final String WORKFLOW_NAME         = "WorkflowName";

    @NwDataField(key=WORKFLOW_NAME, type= NwDataFieldType.TEXT)
    private String workflowName;

    public String getWorkflowName() {
        return workflowName;
    }

    public WorkflowListSub setWorkflowName(String value) {
        this.workflowName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static WorkflowListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(WorkflowListSub.class, doc);
    }

    /**
     * Passes the class literal, so the answer is the same for every instance whatever its name.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(WorkflowListSub.class);
    }

}
