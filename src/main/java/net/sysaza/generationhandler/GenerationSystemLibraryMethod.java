package net.sysaza.generationhandler;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues generation batch jobs: an application (its nwId), ahead of time (aotgen: with its generated
 * output included), a logic block (LogicBlock), or all applications or logic blocks of the context's
 * lifecycle; answers the input with the job's JobId.
 */
public class GenerationSystemLibraryMethod implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        return List.of(MethodType.APPGEN, MethodType.AOTGEN, MethodType.BLOCKGEN, MethodType.APPGENALL,
                MethodType.AOTGENALL, MethodType.LBGENALL);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        final GenerationBatchService service = GenerationBatchService.getService();
        // Any type not matched above, LBGENALL included, queues a job for all logic blocks of the
        // lifecycle.
        final String jobId = switch (type) {
            // A missing nwId key passes null on to the service. AOTGEN differs from APPGEN only by
            // the flag that includes the generated output.
            case APPGEN, AOTGEN -> service.queueApplicationGenerationBatchJob(nwCtx, inDoc.getString("nwId"),
                    type == MethodType.AOTGEN);
            case BLOCKGEN -> service.queueLogicBlockGenerationBatchJob(nwCtx, inDoc.getString("LogicBlock"));
            // The lifecycle always comes from the context, never from the input document.
            case APPGENALL, AOTGENALL -> service.queueApplicationGenerationAllBatchJob(nwCtx, nwCtx.getLifecycle(), null,
                    type == MethodType.AOTGENALL, null, null);
            default -> service.queueLogicBlockGenerationAllBatchJob(nwCtx, nwCtx.getLifecycle(), null, null, null);
        };
        // The caller's own input document is changed and returned, with JobId added.
        return inDoc.append("JobId", jobId);
    }
}
