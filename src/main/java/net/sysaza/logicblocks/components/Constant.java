/*
 * Declares Constant: a value getter plus a default label of "Constant".
 */
package net.sysaza.logicblocks.components;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;

public interface Constant {
  Object getValue() throws NwSysLBRunTimeException;

  default String getLabel() {
    return "Constant";
  }
}
