/*
 * Three filter operators; table and request entries must use the same one.
 */
package net.sysaza.dataaccess.archiving.nwdataenabled;

public enum ComparisonOperator {
    EQ, GT, LT
}
