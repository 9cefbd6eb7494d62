/*
 * Handles the reporting view create, update and delete request types by passing the context,
 * request type and request document to ViewSync.process and then returning that same document to
 * the caller. When processing throws, the error message is logged under a random upper-case UUID
 * and the original exception is rethrown unchanged.
 */
package net.sysaza.reporting.syslib;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.utilities.ViewSync;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ProcessViewUpdate implements SystemLibraryMethod {

  /**
   * Gets the types of requests supported by the implementation
   *
   * @return The types of requests
   */

  @Override
  public Collection<MethodType> getTypes() {
    return Arrays.asList(MethodType.REPORTING_VIEW_CREATE, MethodType.REPORTING_VIEW_UPDATE, MethodType.REPORTING_VIEW_DELETE);
  }

  @Override
  public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc) throws NwException {
    try {
      ViewSync.process(nwCtx, type, inDoc);
      return inDoc;
    } catch (NwException viewCreationEx) {
      // The UUID only tags this log line; it is not attached to the rethrown exception.
      final String uuid = UUID.randomUUID().toString().toUpperCase();
      NwServerLogger.error("Error creating/updating/or/deleting view; uuid = " + uuid + " and error = " + viewCreationEx.getMessage());
      throw viewCreationEx;
    }


  }

}//end of ProcessViewUpdate class
