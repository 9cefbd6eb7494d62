package net.sysaza.metadata;

/**
 * The kinds of metadata that can be described; the name is stored in a description's
 * "MetadataDescribeType" field.
 */
public enum MetadataDescribeType {
    /** A table, with the options of the request. */
    TABLE,
    /** A table, in the first version of the description. */
    TABLE_V1,
    /** A cube. */
    CUBE
}
