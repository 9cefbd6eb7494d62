package net.sysaza.reporting.syslib;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.utilities.ViewSync;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ReloadViewFields implements SystemLibraryMethod {

  /**
   * Gets the types of requests supported by the implementation
   *
   * @return The types of requests
   */

  @Override
  public Collection<MethodType> getTypes() {
    return Collections.singletonList(MethodType.REPORTING_RELOAD_VIEW_CONFIG_FIELDS);
  }

  @Override
  public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc) throws NwException {

    // The result comes straight from ViewSync, not the input document, so callers must use the
    // returned document.
    return ViewSync.populateViewConfig(nwCtx, inDoc);
  }

}//end of ReloadViewFields class
