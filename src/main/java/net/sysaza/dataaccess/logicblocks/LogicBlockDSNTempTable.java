/*
 * Marks a document DSN as a temp table and records the name of that temp table, which must be
 * given. The check runs after the superclass constructor, so a missing name fails only after the
 * base DSN has been built.
 */
package net.sysaza.dataaccess.logicblocks;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBDSNException;
import net.sysaza.utilities.exceptions.NwException;

public class LogicBlockDSNTempTable extends LogicBlockDSNDocument {

  // ****************************************************************************************************
  // *
  // * Attributes
  // *

  private String tempTableName;

  // ****************************************************************************************************
  // *
  // * Constructors
  // *

  public LogicBlockDSNTempTable(final String tableSchema, final String docSourceName,
      final String tempTableName) throws NwException {
    super(tableSchema, docSourceName, DSNType.TEMPTABLE);

    // Both null and "" are rejected; a single space passes, because only isEmpty is tested.
    if (tempTableName == null || tempTableName.isEmpty()) {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_TEMPTABLENAME, tableSchema,
          docSourceName);
    }

    this.tempTableName = tempTableName;
  }

  // ****************************************************************************************************
  // *
  // * Getter / Setter Interfaces
  // *

  public String getTempTableName() {
    return this.tempTableName;
  }
}
