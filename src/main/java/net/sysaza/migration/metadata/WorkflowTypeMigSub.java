/*
 * Carries one workflow type name, kept as TEXT under the "WorkflowTypeName" key, with a chaining
 * setter. Conversion to and from a BSON Document and the table lookup are delegated to NwDataUtils
 * using this class.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "WorkflowTypeMig")
public class WorkflowTypeMigSub {

    public static final String PERSISTED_TABLE_NAME   = "WorkflowTypeMig";

    public static final String WORKFLOW_TYPE_NAME         = "WorkflowTypeName";

    @NwDataField(key=WORKFLOW_TYPE_NAME, type= NwDataFieldType.TEXT)
    private String workflowTypeName;

    public String getWorkflowTypeName() {
        return workflowTypeName;
    }

    /**
     * Returns this so the call can be chained; the value is stored unchecked, null included.
     */
    public WorkflowTypeMigSub setWorkflowTypeName(String value) {
        this.workflowTypeName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static WorkflowTypeMigSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(WorkflowTypeMigSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(WorkflowTypeMigSub.class);
    }

}
