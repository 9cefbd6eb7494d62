/*
 * Lists the two cube event types, ADD and SUB, with no further behaviour.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeEventType {
    ADD,
    SUB
}
