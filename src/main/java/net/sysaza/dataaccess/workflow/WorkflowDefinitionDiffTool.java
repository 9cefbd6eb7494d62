/*
 * Holds the settings and results of one workflow definition diff run as a data-enabled record.
 * NwDataField keys map each field to a column, which lets WorkflowDefinitionDiff convert the
 * record to and from a Document. That code reads the inputs from it and writes back the diff
 * table, status and run time. Status only moves down the WorkflowDiffStatus order, so clearStatus
 * must run before a run's setStatus calls.
 */
package net.sysaza.dataaccess.workflow;

import java.util.List;

import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Stored in the WorkflowDefinitionDiffTool table and identified by WorkflowDefinitionDiffKey.
 */
@NwDataEnabled(table = "WorkflowDefinitionDiffTool", uniqueKey = "WorkflowDefinitionDiffKey")
public class WorkflowDefinitionDiffTool extends NwLoadableTenantObject<WorkflowDefinitionDiffTool> {
    /**
     * Comma-separated workflow names for the current side; the Compare field below holds the names
     * paired with them by position on the compared side.
     */
    @NwDataField(key = "WorkflowDefinitionDiffList", type = NwDataFieldType.TEXT)
    private String workflowDefinitionDiffList;
    @NwDataField(key = "WorkflowDefinitionDiffListCompare", type = NwDataFieldType.TEXT)
    private String workflowDefinitionDiffListCompare;

    /**
     * Lifecycles for each side; when blank, the diff uses the context's lifecycle.
     */
    @NwDataField(key = "WorkflowDefinitionDiffLifecycle", type = NwDataFieldType.TEXT)
    private String workflowDefinitionDiffLifecycle;
    @NwDataField(key = "WorkflowDefinitionDiffLifecycleCompare", type = NwDataFieldType.TEXT)
    private String workflowDefinitionDiffLifecycleCompare;
    /**
     * Zone of the compared side; the diff fills it from the context when blank.
     */
    @NwDataField(key = "ToZone", type = NwDataFieldType.TEXT)
    private String toZone;
    /**
     * Select the customized or non-customized version of each side.
     */
    @NwDataField(key = "WorkflowDiffUseCustomizedVersion", type = NwDataFieldType.TRUEFALSE)
    private boolean useCustomizedVersion;
    @NwDataField(key = "WorkflowDiffUseCustomizedVersionCompared", type = NwDataFieldType.TRUEFALSE)
    private boolean useCustomizedVersionCompared;

    /**
     * Result rows, replaced on each run.
     */
    @NwDataField(key = "WorkflowDiffTable", type = NwDataFieldType.OBJECT)
    private List<WorkflowDiffTable> workflowDiffTableList;

    /**
     * Stored as text under the WorkflowDiffStatus key.
     */
    @NwDataField(key = "WorkflowDiffStatus", type = NwDataFieldType.TEXT)
    private WorkflowDiffStatus status;

    /**
     * Held as a string; the diff writes the current time in ISO format.
     */
    @NwDataField(key = "WorkflowDiffLastRunDateTime", type = NwDataFieldType.DATETIME)
    private String lastRunDateTime;
    /**
     * Module and family use the same keys as the WorkflowHeader columns queried when names come
     * from a family.
     */
    @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
    private String module;
    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
    private String family;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getLastRunDateTime() {
        return lastRunDateTime;
    }

    public WorkflowDiffStatus getStatus() {
        return status;
    }

    public List<WorkflowDiffTable> getWorkflowDiffTableList() {
        return workflowDiffTableList;
    }

    public String getWorkflowDefinitionDiffList() {
        return workflowDefinitionDiffList;
    }

    public String getWorkflowDefinitionDiffListCompare() {
        return workflowDefinitionDiffListCompare;
    }

    public String getWorkflowDefinitionDiffLifecycle() {
        return workflowDefinitionDiffLifecycle;
    }

    public String getWorkflowDefinitionDiffLifecycleCompare() {
        return workflowDefinitionDiffLifecycleCompare;
    }

    public String getToZone() {
        return toZone;
    }

    public boolean isUseCustomizedVersion() {
        return useCustomizedVersion;
    }

    public boolean isUseCustomizedVersionCompared() {
        return useCustomizedVersionCompared;
    }

    public void setWorkflowDiffTableList(List<WorkflowDiffTable> workflowComparisonTableList) {
        this.workflowDiffTableList = workflowComparisonTableList;
    }

    public void setWorkflowDefinitionDiffList(String workflowDefinitionDiffList) {
        this.workflowDefinitionDiffList = workflowDefinitionDiffList;
    }

    public void setWorkflowDefinitionDiffListCompare(String workflowDefinitionDiffListCompare) {
        this.workflowDefinitionDiffListCompare = workflowDefinitionDiffListCompare;
    }

    public void setWorkflowDefinitionDiffLifecycle(String workflowDefinitionDiffLifecycle) {
        this.workflowDefinitionDiffLifecycle = workflowDefinitionDiffLifecycle;
    }

    public void setUseCustomizedVersion(boolean useCustomizedVersion) {
        this.useCustomizedVersion = useCustomizedVersion;
    }

    public void setWorkflowDefinitionDiffLifecycleCompare(String workflowDefinitionDiffLifecycleCompare) {
        this.workflowDefinitionDiffLifecycleCompare = workflowDefinitionDiffLifecycleCompare;
    }

    public void setUseCustomizedVersionCompared(boolean useCustomizedVersionCompared) {
        this.useCustomizedVersionCompared = useCustomizedVersionCompared;
    }

    public void setToZone(String toZone) {
        this.toZone = toZone;
    }

    /**
     * Starts a run from NOT_RUN, the highest-ordered status, so any later setStatus call can lower
     * it.
     */
    public void clearStatus() {
        this.status = WorkflowDiffStatus.NOT_RUN;
    }

    /**
     * Keeps the lower-ordered of the current and given status in the order DONE, NO_DIFFERENCES,
     * NO_WFS_FOUND, NOT_RUN. For example, DONE then NO_WFS_FOUND stays DONE, while NOT_RUN then
     * NO_DIFFERENCES becomes NO_DIFFERENCES. A null current status becomes NOT_RUN and the given
     * value is not applied.
     */
    public void setStatus(WorkflowDiffStatus status) {
        if (this.status == null) {
            this.status = WorkflowDiffStatus.NOT_RUN;
        } else {
            if (this.status.compareTo(status) > 0) {
                this.status = status;
            }
        }
    }

    public void setLastRunDateTime(String lastRunDateTime) {
        this.lastRunDateTime = lastRunDateTime;
    }
}
