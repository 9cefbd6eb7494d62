/*
 * Default service. Its execute runs a logic block synchronously through RuleProcessor and can turn
 * a failed result into an exception. Its queueAsync checks the options and hands the work to
 * AsyncLogicBlockBatchService.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.List;
import java.util.Objects;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogicBlockServiceImpl extends LogicBlockService {

    @Override
    public @NonNull LogicBlockOutput execute(@NonNull NwContext nwCtx, @NonNull LogicBlockInput input, @NonNull LogicBlockServiceOptions options) throws NwException {
        // Missing arguments fail with NullPointerException before the context is touched.
        Objects.requireNonNull(nwCtx, "Internal server error: an NwContext is required to run a logic block");
        Objects.requireNonNull(input, "Internal server error: an input is required to run a logic block");
        Objects.requireNonNull(options, "Internal server error: a LogicBlockServiceOptions is required to run a logic block");

        // The context's own username takes precedence; the input's is copied in only when the
        // context has none, for example an empty context user and an input user set leaves the
        // context holding the input user.
        if (StringUtils.isEmpty(nwCtx.getProperty(String.class, "username")) && !StringUtils.isEmpty(input.getUsername())) {
            nwCtx.setProperty("username", input.getUsername());
        }

        LogicBlockOutput output = RuleProcessor.invokeRule(nwCtx, input, options);

        // On by default in the options; when set, a failed output becomes
        // LBFinishedWithErrorsException carrying the filtered messages, so the caller never
        // receives a failed output.
        if (options.isThrowErrorsAsException()) {
            if (!output.isSuccess()) {
                throw new LBFinishedWithErrorsException(output.getErrorMessages());
            }
        }

        return output;
    }

    @Override
    public @NonNull String queueAsync(@NonNull NwContext nwContext, @NonNull LogicBlockInput input, @NonNull LogicBlockServiceOptions options, @Nullable List<String> dependencyAsyncJobIds, @Nullable JCJobSubmissionParams jobSubmissionParams, @Nullable String sequentialExecutionKey, boolean submitImmediate) throws LogicBlockServiceException {
        String logicBlockName = options.getLbName();

        // A queued run needs a named logic block; inside this branch the message argument always
        // resolves to Unknown.
        if (logicBlockName == null) {
            // A missing logic block name is an internal server error
            throw new RuleProcessorException(RuleProcessorException.ErrorCode.INVALID_ASYNC_LB, Objects.requireNonNullElse(logicBlockName, "Unknown"));
        }

        // Header-detail logic blocks are refused for background runs.
        if (options.getIsHD()) {
            throw new RuleProcessorException(RuleProcessorException.ErrorCode.HD_BACKGROUND, logicBlockName);
        }

        AsyncLogicBlockBatchService service = AsyncLogicBlockBatchService.getService();

        try {
            return service.queueAsyncLogicBlock(nwContext, options, input, dependencyAsyncJobIds, jobSubmissionParams, sequentialExecutionKey, submitImmediate);
        }
        catch (NwException e) {
            // Wraps the queue failure with the logic block name, keeping the original as cause.
            throw new RuleProcessorException(e, RuleProcessorException.ErrorCode.FAILED_TO_QUEUE_LB, logicBlockName);
        }
    }
}
