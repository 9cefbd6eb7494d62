/*
 * Declares two table lookup kinds, TEXT and NWID, as enum constants.
 */
package net.sysaza.dataaccess;

public enum TableLookupType {
    TEXT,
    NWID;
}
