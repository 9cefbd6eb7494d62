package net.sysaza.dataaccess.workflow;

/**
 * Set the status of the diff tool to determine the next course of action
 */
public enum WorkflowDiffStatus {
    /**
     * Declaration order is priority order: earlier values win in
     * WorkflowDefinitionDiffTool.setStatus.
     */
    DONE,
    NO_DIFFERENCES,
    NO_WFS_FOUND,
    NOT_RUN
}
