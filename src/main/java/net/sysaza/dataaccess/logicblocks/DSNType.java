/*
 * Kinds of data source accepted by the LogicBlockDSN constructors.
 */
package net.sysaza.dataaccess.logicblocks;

public enum DSNType {
  DOCUMENT,
  PLANNER,
  TEMPTABLE,
  SUBTABLE,
  MULTISELCT
}
