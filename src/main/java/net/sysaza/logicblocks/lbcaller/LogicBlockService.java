/*
 * Entry point for running logic blocks. A block either runs at once through execute or is queued
 * for background work through queueAsync, which returns the string given by the queue call.
 * Callers reach the shared instance through getService.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class LogicBlockService {
    private static volatile LogicBlockService service = null;

    public static LogicBlockService getService() {
        // Created lazily on the first call and reused afterwards.
        if (service == null) {
            service = new LogicBlockServiceImpl();
        }
        return service;
    }

    public abstract @NonNull LogicBlockOutput execute(@NonNull NwContext nwContext, @NonNull LogicBlockInput input, @NonNull LogicBlockServiceOptions options) throws NwException;

    public abstract @NonNull String queueAsync(@NonNull NwContext nwContext, @NonNull LogicBlockInput input, @NonNull LogicBlockServiceOptions options, @Nullable List<String> dependencyJobIds, @Nullable JCJobSubmissionParams jobSubmissionParams, @Nullable String sequentialAsyncKey, boolean submitImmediate) throws NwException;

    public final @NonNull String queueAsync(@NonNull NwContext nwContext, @NonNull LogicBlockInput input, @NonNull LogicBlockServiceOptions options) throws NwException {
        // Shorthand with no dependency jobs, no submission parameters, no sequential key, and
        // immediate submission.
        return queueAsync(nwContext, input, options, null, null, null, true);
    }
}
