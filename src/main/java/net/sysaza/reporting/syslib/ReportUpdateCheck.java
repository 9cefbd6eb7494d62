package net.sysaza.reporting.syslib;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ReportUpdateCheck implements SystemLibraryMethod {

  /**
   * Gets the types of requests supported by the implementation
   *
   * @return The types of requests
   */

  @Override
  public Collection<MethodType> getTypes() {
    return Collections.singletonList(MethodType.REPORTING_UPDATE_CHECK);
  }

  @Override
  public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc) throws NwException {
    // The document is updated in place and then returned as the result.
    ReportUtilities.updateRelativeUri(inDoc);
    return inDoc;
  }
}//end of ReportUpdateCheck class
