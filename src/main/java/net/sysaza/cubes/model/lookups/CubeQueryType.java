/*
 * Lists the two cube query types, CONT and TRANS.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeQueryType {
    CONT,
    TRANS
}
