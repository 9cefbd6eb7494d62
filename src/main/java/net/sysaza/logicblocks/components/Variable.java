package net.sysaza.logicblocks.components;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;

/**
 * Interface which represents a named Logic Block variable.
 */
public interface Variable {

  /**
   * Same value contract as Field.getValue, but the value is found by name rather than by data
   * source.
   */
  Object getValue() throws NwSysLBRunTimeException;

  String getName();

  void setValue(Object value) throws NwSysLBRunTimeException;
}
