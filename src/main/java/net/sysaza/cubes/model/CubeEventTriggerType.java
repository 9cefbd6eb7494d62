/*
 * Names the two kinds of change that can raise a cube event.
 */
package net.sysaza.cubes.model;

public enum CubeEventTriggerType {
    WORKFLOW_TRANSITION,
    MUTATION
}
