package net.sysaza.dataaccess.referentialintegrity;

import java.util.function.Supplier;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.nwcontext.NwContext;

/**
 * Helpers for running Referential Integrity jobs as a batch job.
 * It provides methods for reporting job progress under the nwContext
 * 
 */

public class RefIntegrityBatchJob {
    /**
     * Throwing here also stops instantiation through reflection, not just through ordinary calls.
     */
    private RefIntegrityBatchJob() {
        throw new AssertionError("Class not instantiable");
    }
    
    //Shortcut method to just supply a progress message 
    static void updateProgressFromContext(NwContext nwCtx, Supplier<String> message) {
        // The supplier is evaluated right away on every call, so it gives no lazy or deferred
        // building of the message.
        AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwCtx, message.get());        
    }
    
    //Shortcut method to just supply a summary message 
    static void updateSummaryFromContext(NwContext nwCtx, Supplier<String> message) {
        AsyncLogicBlockBatchService.updateBatchSummaryFromContext(nwCtx, message.get());        
    }

    //Returns if a job has been adopted
    static boolean isJobAdopted(NwContext nwCtx) {
        // Any adoption count above zero counts as adopted; zero or a negative count does not.
        return (AsyncLogicBlockBatchService.getJobAdoptionCount(nwCtx) > 0);
    }

    //Returns if a job is terminated
    static boolean isJobTerminated(NwContext nwCtx) {
        return AsyncLogicBlockBatchService.isBatchJobTerminated(nwCtx);
    }

}
