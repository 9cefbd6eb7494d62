/*
 * Library method for the logic block index audit, delegating the work to LogicBlockIndexScan.
 */
package net.sysaza.logicblocks.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class LogicBlockIndexAudit implements SystemLibraryMethod {

  @Override
  public Collection<MethodType> getTypes() {
    List<MethodType> result = new ArrayList<>(1);
    result.add(MethodType.LOGIC_BLOCK_INDEX_AUDIT);
    return result;
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {

    LogicBlockIndexScan lbIndexScan = new LogicBlockIndexScan(nwCtx);
    // A non-null LogicBlock entry audits only that block and returns the input; otherwise every
    // block is audited and an empty document is returned.
    if (inDoc.containsKey("LogicBlock") && inDoc.get("LogicBlock") != null) {
      /* audit one logic block */
      lbIndexScan.auditOneLB(nwCtx, inDoc);
      return inDoc;
    } else {
      lbIndexScan.auditMultipleLBs(nwCtx);
    }
    return new Document();
  }
}
