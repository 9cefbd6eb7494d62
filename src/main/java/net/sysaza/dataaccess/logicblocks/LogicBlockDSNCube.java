/*
 * A document DSN subtype that adds nothing; it is built exactly like LogicBlockDSNDocument with
 * DSNType.DOCUMENT.
 */
package net.sysaza.dataaccess.logicblocks;

import net.sysaza.utilities.exceptions.NwException;

public class LogicBlockDSNCube extends LogicBlockDSNDocument{

  public LogicBlockDSNCube(String tableSchema, String docSourceName)
      throws NwException {
    super(tableSchema, docSourceName);
  }
}
