package net.sysaza.dataaccess;

/**
 * A client table can either be marked as a List lookup or a Detail lookup
 */
public enum ClientTableLookupTypes {
    /**
     * The constant names are used as written, in mixed case, so valueOf needs "List" or "Detail"
     * exactly.
     */
    List,
    Detail;
}
