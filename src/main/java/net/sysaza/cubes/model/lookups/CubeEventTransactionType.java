/*
 * Lists the three transaction types a cube event can carry: INSERT, UPDATE and DELETE.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeEventTransactionType {
    INSERT,
    UPDATE,
    DELETE
}
