/*
 * Lists the three cube query filter modes: ALL, SUMMARY and EXACT.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeQueryFilterType {
    ALL,
    SUMMARY,
    EXACT
}
