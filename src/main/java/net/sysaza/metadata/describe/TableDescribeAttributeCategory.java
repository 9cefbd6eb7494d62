package net.sysaza.metadata.describe;

/**
 * The optional groups of field attributes that a table description may include.
 */
public enum TableDescribeAttributeCategory {
    /** How the field shows in an application. */
    APPLICATION,
    /** The field's format. */
    FORMATTING,
    /** The field's audit details. */
    AUDIT
}
