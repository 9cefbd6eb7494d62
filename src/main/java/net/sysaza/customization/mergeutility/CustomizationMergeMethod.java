/*
 * Library method that offers one type, WORKFLOW_CUSTOMIZATION_UPDATE, and runs
 * WorkflowMerger.merge for it.
 */
package net.sysaza.customization.mergeutility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.customization.mergers.WorkflowMerger;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class CustomizationMergeMethod implements SystemLibraryMethod {
  @Override
  public Collection<MethodType> getTypes() {
    final List<MethodType> result = new ArrayList<>(1);
    result.add(MethodType.WORKFLOW_CUSTOMIZATION_UPDATE);
    return result;
  }

  @Override
  public Document execute(
      final MethodType methodType,
      final NwContext nwCtx,
      final Document doc) throws NwException {
    if (methodType == MethodType.WORKFLOW_CUSTOMIZATION_UPDATE) {
      return WorkflowMerger.merge(nwCtx, doc);
    }
    // Any other method type returns the input document unchanged.
    return doc;
  }
}
