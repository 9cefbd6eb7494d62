/*
 * Publishes a report in OVERWRITE mode as a logic block. It filters the input record to
 * ReportPublishRequestOverwrite.RELEVANT_KEYS and runs the publisher in a cloned context set to
 * the live nate id. It commits only after publishing completes without error. publishReport maps a
 * failed conversion and a failed publish to separate reporting error codes.
 */
package net.sysaza.reporting.handthrownlb;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.publishing.ReportPublishRequestOverwrite;
import net.sysaza.reporting.publishing.ReportPublisher;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Publish report in OVERWRITE mode.
 */
public class ReportPublishRequestOverwriteLb extends LogicBlockBase {

    @Override
    public @NonNull
    LogicBlockOutput execute(LogicBlockInput input) throws NwException {
        Document inputDoc = input.getInputRecordData();

        Document filteredInputDoc = new Document();
        // Every relevant key is copied, so an absent input key becomes an explicit null entry.
        for (String key : ReportPublishRequestOverwrite.RELEVANT_KEYS) {
            filteredInputDoc.put(key, inputDoc.get(key));
        }

        // We ALWAYS work on LIVE nate record!
        try (NwContext nwCtx = getNwContext().cloneForAsyncCommit()) {
            nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
            publishReport(nwCtx, filteredInputDoc);
            // Skipped when publishing throws. The cloned context is still closed on exit from the
            // try block.
            nwCtx.commit();
        }

        // Returns an empty output, so later steps do not receive the input record from here.
        return new LogicBlockOutputDefault.Builder().build();
    }

    /**
     * Builds the overwrite request from the filtered document and passes it to
     * ReportPublisher.publish. A conversion error yields INVALID_PUBLISH_REQUEST with the input
     * JSON, and any publish error yields ERROR_PUBLISHING_REPORT with its message. Each exception
     * is logged and then thrown.
     */
    public static void publishReport(NwContext nwCtx, Document input) {
        ReportPublishRequestOverwrite publishRequest;
        try {
            publishRequest = NwDataUtils.documentToObject(ReportPublishRequestOverwrite.class, input);
        } catch (NwSysDataUtilsException ex) {
            throw new NwReportingRuntimeException(
                    ex,
                    ReportingErrorCode.INVALID_PUBLISH_REQUEST,
                    input.toJson()
            ).writeToLog();
        }
        try {
            ReportPublisher.publish(nwCtx, publishRequest);
        } catch (Exception ex) {
            throw new NwReportingRuntimeException(
                    ex,
                    ReportingErrorCode.ERROR_PUBLISHING_REPORT,
                    ex.getLocalizedMessage()
            ).writeToLog();
        }
    }

}
