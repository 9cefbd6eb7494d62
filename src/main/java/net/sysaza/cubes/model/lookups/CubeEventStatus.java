/*
 * Lists the three status values a cube event can carry: PEND, DONE and ERROR.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeEventStatus {
    PEND,
    DONE,
    ERROR
}
