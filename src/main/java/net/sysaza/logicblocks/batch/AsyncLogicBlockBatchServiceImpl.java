package net.sysaza.logicblocks.batch;

import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetail;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LBFinishedWithErrorsException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs a logic block, or the logic block of a data transform, as a batch job, in a background
 * context (where RuleProcessor runs even a background block at once). The job's summary is the
 * logic block's name.
 */
public class AsyncLogicBlockBatchServiceImpl extends BatchJobServiceBase implements AsyncLogicBlockBatchService {

    /**
     * Changed only inside the synchronized updateResultAddTransformMessage. It starts at zero with
     * each instance and is not read back from the job's results.
     */
    private int transformMessages;

    /**
     * @param dependencies the jobs to wait on.
     * @param sequentialKey jobs with the same key run one after another.
     * @param submitImmediate submit the job at once, else when the context commits.
     */
    @Override
    public String queueAsyncLogicBlock(@NonNull NwContext nwCtx, @NonNull LogicBlockServiceOptions options,
            @NonNull LogicBlockInput input, Collection<String> dependencies, JCJobSubmissionParams jobSubmissionParams,
            String sequentialKey, boolean submitImmediate) throws NwException {
        return queueJob(nwCtx, options.getLbName(), details(options, input), dependencies, jobSubmissionParams,
                sequentialKey, submitImmediate);
    }

    /**
     * Runs in the transform's tenant and zone (nwCtx); submitCtx is where it was launched from.
     */
    @Override
    public String queueDataTransform(@NonNull NwContext nwCtx, @NonNull DataTransformInputAndOptions inputAndOptions,
            Collection<String> dependencies, @NonNull NwContext submitCtx) throws NwException {
        // The job runs the transform's block, which (CONV) may be invoked only as a transform.
        final Document details = details(new LogicBlockServiceOptions.Builder(inputAndOptions.options())
                .setEnforceDataTransform(false).build(), inputAndOptions.input())
                .append("DataTransform", inputAndOptions.detail().getNwId())
                .append("Draft", inputAndOptions.header() != null && inputAndOptions.header().isDraftMode())
                .append("BulkAudit", inputAndOptions.detail().isBulkAudit())
                .append("LaunchTenant", submitCtx.getTenant()).append("LaunchZone", submitCtx.getZone());
        // Queued in nwCtx, the transform's tenant and zone. The launch tenant and zone travel in
        // the details so ended() can write back there.
        return queueJob(nwCtx, inputAndOptions.options().getLbName(), details, dependencies, null);
    }

    private static Document details(LogicBlockServiceOptions options, LogicBlockInput input) throws NwException {
        // run() rebuilds Options key by key and Input with documentToObject, so a renamed option
        // property must also be renamed where run() reads it.
        return new Document("Options", NwDataUtils.objectToDocument(options)).append("Input", NwDataUtils.objectToDocument(input));
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        final Document optionsDoc = details.getDocument("Options");
        // An option not read here never reaches the job. Missing keys default to false, except
        // enforceDataTransform and throwErrorsAsException, which default to true.
        final LogicBlockServiceOptions options = new LogicBlockServiceOptions.Builder()
                .setInternalCall(optionsDoc.getBoolean("internalCall", false)).setEnforceDataTransform(optionsDoc.getBoolean("enforceDataTransform", true))
                .setIsTestHarness(optionsDoc.getBoolean("isTestHarness", false)).setLogicBlockName(optionsDoc.getString("lbName"))
                .setIsHD(optionsDoc.getBoolean("isHD", false)).setCurrentRow(optionsDoc.getString("currentRow")).setLbMode(optionsDoc.getString("lbMode"))
                .setRunTimeExecutionMode(optionsDoc.getString("runTimeExecutionMode"))
                .setRequireNewTransaction(optionsDoc.getBoolean("requireNewTransaction", false)).setJobDataId(optionsDoc.getString("jobDataId"))
                .setThrowErrorsAsException(optionsDoc.getBoolean("throwErrorsAsException", true)).build();
        // Set even when false, and set before execute, so it is in place before the block runs.
        nwCtx.setProperty("TransformBulkAudit", details.getBoolean("BulkAudit", false));
        if (details.getBoolean("BulkAudit", false)) {
            // The bulk audits of the transform's updates stand in for the row audits, which are off.
            nwCtx.setDisableAudit(true);
        }
        final LogicBlockInput input = NwDataUtils.documentToObject(LogicBlockInput.class, details.getDocument("Input"));
        final LogicBlockOutput output = LogicBlockService.getService().execute(nwCtx, input, options);
        // A failed output fails the job even when the block returned without throwing. Its error
        // messages go with the exception.
        if (!output.isSuccess()) {
            throw new LBFinishedWithErrorsException(output.getErrorMessages());
        }
    }

    /**
     * Copies the ended job's outcome onto its data transform's detail (and the detail's status onto
     * its header), in the tenant and zone the transform was launched from.
     */
    @Override
    protected void ended() throws NwException {
        // Plain logic block jobs carry no DataTransform detail and have nothing to copy.
        if (getDataTransform() != null) {
            // Runs as the system user in the launch tenant and zone. The try closes the context,
            // so the commit must come before the try ends.
            try (NwContext launchCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
                    .setTenant(getLaunchTenant()).setZone(getLaunchZone()).build()) {
                DataTransformExecutionDetail.updateFromJob(launchCtx, getDataTransform(),
                        BatchJobService.getService().queryJob(launchCtx, getJobId()));
                launchCtx.commit();
            }
        }
    }

    @Override
    public void updateError(@NonNull String newErrorCode, @Nullable List<Document> errVal, @Nullable String error) {
        putResult("ErrorCode", newErrorCode);
        putResult("ErrorValues", errVal);
        // ErrorCode and ErrorValues are put first. A null or empty error falls back to the code,
        // so updateError("LB1", null, "") records "LB1".
        updateError(StringUtils.defaultIfEmpty(error, newErrorCode));
    }

    @Override
    public void updateResultPayload(@NonNull Document lbPayload) {
        putResult("Payload", lbPayload);
    }

    @Override
    public void updateResultCommitted(boolean resultCommitted) {
        putResult("Committed", resultCommitted);
    }

    @Override
    public void updateResultBackgroundTable(@NonNull String resultBackgroundTable) {
        putResult("BackgroundTable", resultBackgroundTable);
    }

    @Override
    public void updateResultExecutionDetail(@NonNull String executionDetail) {
        putResult("ExecutionDetail", executionDetail);
    }

    /**
     * Counts the message, which the transform's detail record holds.
     *
     * @return the number of messages the job's transform has had.
     */
    @Override
    public synchronized int updateResultAddTransformMessage(DataTransformExecutionDetailMessage detailMessage) {
        // Pre-increment: the first message stores and returns 1, the third 3.
        putResult("TransformMessages", ++transformMessages);
        return transformMessages;
    }

    @Override
    public String getDataTransform() {
        return detail("DataTransform");
    }

    @Override
    public boolean isDraft() {
        final Document details = getJobDetails();
        // False when the job has no details or no Draft key.
        return details != null && details.getBoolean("Draft", false);
    }

    @Override
    public String getLaunchTenant() {
        return detail("LaunchTenant");
    }

    @Override
    public String getLaunchZone() {
        return detail("LaunchZone");
    }

    private @Nullable String detail(String key) {
        final Document details = getJobDetails();
        // Null when the job has no details or the key is absent.
        return details == null ? null : details.getString(key);
    }
}
