/*
 * Publishes a report in NEW mode as a logic block. execute copies only the keys listed in
 * ReportPublishRequestNew.RELEVANT_KEYS from the input record and publishes them in a cloned
 * context pinned to the live nate id. It commits only when publishing returns normally.
 * publishReport turns both a bad request and a failed publish into reporting runtime exceptions
 * with distinct error codes.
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
import net.sysaza.reporting.publishing.ReportPublishRequestNew;
import net.sysaza.reporting.publishing.ReportPublisher;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Publish report in NEW mode.
 */
public class ReportPublishRequestNewLb extends LogicBlockBase {

    @Override
    public @NonNull
    LogicBlockOutput execute(LogicBlockInput input) throws NwException {
        Document inputDoc = input.getInputRecordData();

        Document filteredInputDoc = new Document();
        // A relevant key that is missing from the input is still put, with a null value.
        for (String key : ReportPublishRequestNew.RELEVANT_KEYS) {
            filteredInputDoc.put(key, inputDoc.get(key));
        }

        // We ALWAYS work on LIVE nate record!
        try (NwContext nwCtx = getNwContext().cloneForAsyncCommit()) {
            nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
            publishReport(nwCtx, filteredInputDoc);
            // Reached only if publishReport did not throw. The clone is closed by
            // try-with-resources either way.
            nwCtx.commit();
        }

        // Returns an empty output, not the input record.
        return new LogicBlockOutputDefault.Builder().build();
    }

    /**
     * Conversion failure is reported as INVALID_PUBLISH_REQUEST carrying the input JSON. Any
     * publish failure is reported as ERROR_PUBLISHING_REPORT carrying the cause's message. Both
     * are logged before being thrown.
     */
    public static void publishReport(NwContext nwCtx, Document input) {
        ReportPublishRequestNew publishRequest;
        try {
            publishRequest = NwDataUtils.documentToObject(ReportPublishRequestNew.class, input);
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
