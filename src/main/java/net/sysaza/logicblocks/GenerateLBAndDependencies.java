/*
 * Takes the logic block named in the input document and collects its dependency names recursively
 * within the given lifecycle. It maps each name to its nwid in that same lifecycle and queues one
 * batch generation job for the resulting set of ids. The job is queued only after every name has
 * resolved, because a missing nwid throws first.
 */
package net.sysaza.logicblocks;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.generationhandler.NwSysGenerationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@SuppressWarnings("unused")
public class GenerateLBAndDependencies implements SystemLibraryMethod {

  @Override
  public Collection<MethodType> getTypes() {
    // Registers this method for a single method type only.
    return List.of(MethodType.GENERATE_LB_WITH_DEPENDENCIES);
  }

  @Override
  public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc) throws NwException {

    String parentName = inDoc.getString("LogicBlock");
    String lifecycle = inDoc.getString("Lifecycle");
    Set<String> dependencyNames = LogicBlockGetUtilities.getLogicBlockDependenciesRecursive(nwCtx, lifecycle, parentName, true);

    // Convert LogicBlock names into nwids
    Set<String> nwIds = new HashSet<>();
    for (String name : dependencyNames) {
      String nwId = LogicBlockGetUtilities.getLbNwidGivenLbName(nwCtx, name, lifecycle);
      // One unresolved name aborts the whole call, so no partial batch is ever queued.
      if (nwId == null) {
        throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.NO_NWID_FOR_LOGICBLOCK_NAME, name);
      } else {
        // A set is used, so two names that resolve to the same nwid are queued only once.
        nwIds.add(nwId);
      }
    }

    // Send requested logic blocks off for generation
    GenerationBatchService service = GenerationBatchService.getService();
    // Uses the Lifecycle read from inDoc when queuing; the two null
    // arguments are passed as is.
    service.queueLogicBlockGenerationAllBatchJob(nwCtx, lifecycle, null, null, nwIds);

    // Returns the input document as it was received, since this call only queues the generation
    // job.
    return inDoc;
  }

}
