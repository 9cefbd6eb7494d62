/*
 * Runs a report's data logic block before generation, so the logic block can reshape the report
 * parameters. The validation step loads the block's metadata, rejects public secured blocks and
 * returns its table schema. The run then calls the block with the execution's parameters and
 * error-checks the result. It stores the returned driver document as the new parameters and
 * patches the execution record.
 */
package net.sysaza.reporting.executions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ReportDataLogicBlockHandler {

    private ReportDataLogicBlockHandler() {
    }

    /**
     * Returns the execution after a patch update. Without a logic block, only flat data security
     * is patched off. On user termination the execution is returned unpatched. A failed run throws
     * NwReportingException, carrying the block's error descriptions.
     */
    static ReportExecution processReportDataLogicBlock(final NwContext nwCtx, final ReportExecution reportExecution,
                                                       final Supplier<Boolean> shouldTerminate, final Consumer<String> progressListener)
            throws NwException {
        final String dataLogicBlock = reportExecution.getReportDataLogicBlock();
        if (StringUtils.isEmpty(dataLogicBlock)) {
            final ReportExecution.ReportExecutionBuilder eupBuilder = new ReportExecution.ReportExecutionBuilder().setPatchMode(true)
                    .setReportApplyFlatDataSecurity(false);
            return reportExecution.updateStatus(eupBuilder.build(), nwCtx);
        }
        /* verify that the logic block is not public secured */
        final String tableSchema = validateLbAndGetTableSchema(nwCtx, dataLogicBlock);
        final Document requestDoc = reportExecution.getReportParametersDoc();
        final String reportExecutionId = reportExecution.getReportExecutionId();
        // Adds the execution id to the request, so the logic block can see which execution it
        // serves.
        requestDoc.put("ReportExecutionId", reportExecutionId);
        if (progressListener != null) {
            progressListener.accept("Executing logic block: " + dataLogicBlock);
        }
        final ProcessLogicBlockRequest logicBlockRun = ProcessLogicBlockRequest.callLogicBlockDirect(nwCtx, dataLogicBlock,
                tableSchema, requestDoc.toJson(), shouldTerminate);
        // Termination is checked before success, so a stopped run is not reported as a failure.
        if (shouldTerminate.get()) {
        	NwServerLogger.info(() -> "Report data logic block {" + dataLogicBlock + "} terminated by user");
            return reportExecution;
        }
        if (!logicBlockRun.getSuccess()) {
            NwServerLogger.info(() -> "Report data logic block {" + dataLogicBlock + "} failed during execution");
            final String lbData = logicBlockRun.getData(nwCtx);
            NwServerLogger.info(() -> "Data: " + lbData);
            final Document lbDataDoc = Document.parse(lbData);
            final List<Document> lbErrors = lbDataDoc.getDocumentList("ErrorMessages");
            String lbError = "";
            if (!CollectionUtils.isEmpty(lbErrors)) {
                // Joins the descriptions into one bracketed string, for example "[Bad date;
                // Missing id]". Entries without ErrorDescription add an empty part.
                lbError = lbErrors.stream().map(e -> e.getString("ErrorDescription", "")).collect(Collectors.joining(";  ", "[", "]"));
            }
            throw new NwReportingException(ReportingErrorCode.LOGIC_BLOCK_FAILED, dataLogicBlock, lbError);
        }
        // Commits what the logic block wrote before the parameters are replaced.
        nwCtx.commit();
        final Document driverDoc = logicBlockRun.getDriverDocument();
        // Drops the execution id echoed back by the logic block. addParameter then sets it again
        // from the value captured before the call.
        driverDoc.remove("ReportExecutionId");
        reportExecution.setReportParameters(logicBlockRun.getDriverDocument());
        reportExecution.addParameter("ReportExecutionId", reportExecutionId);
        boolean applyFlatDataSecurity = false;
        // Flat data security is applied unless the report marks the logic block as pre-process
        // only.
        if (!reportExecution.isReportLbPreProcessOnly()) {
            applyFlatDataSecurity = true;
        }
        // Single-element lists holding placeholder tokens rather than real schema names.
        reportExecution.addParameter("NwSchema", Collections.singletonList("__NW_SCHEMA__"));
        reportExecution.addParameter("NwSchemaCore", Collections.singletonList("__NW_SCHEMA_CORE__"));
        final ReportExecution.ReportExecutionBuilder eupBuilder = new ReportExecution.ReportExecutionBuilder().setPatchMode(true)
                .setReportParameters(reportExecution.getReportParameters())
                .setParametersPreFormatted(reportExecution.isParametersPreFormatted())
                .setReportApplyFlatDataSecurity(applyFlatDataSecurity);
        return reportExecution.updateStatus(eupBuilder.build(), nwCtx);
    }

    /**
     * @param logicBlockName Name of the logic block to be validated.
     * @return the logic block schema string contained in the logic block. An empty
     * string is sent back if no schema is available.
     * @throws NwReportingRuntimeException This is thrown if the logic block cannot be loaded or is public secured.
     */
    static String validateLbAndGetTableSchema(final NwContext nwCtx, final String logicBlockName) {
        // The lookup uses the context's current lifecycle in the TENANTCORE store. No row, or an
        // NwException during the load, becomes NwReportingRuntimeException. A PublicPrivate value
        // of "SEC" is rejected, and a missing value reads as "".
        final Document doc;
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "LogicBlocks", "LogicBlock",
                    logicBlockName, BdmType.TENANTCORE, Map.of("LogicBlock", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT));
            if (query.hasNext()) {
                doc = query.getNextDocument();
            } else {
                throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_GETTING_LOGIC_BLOCK_INFO, logicBlockName);
            }
        } catch (NwException ex) {
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_GETTING_LOGIC_BLOCK_DETAILS);
        }
        if (doc != null) {
            final String lbSecType = doc.getString("PublicPrivate", "");
            if (lbSecType.equals("SEC")) {
                throw new NwReportingRuntimeException(ReportingErrorCode.LOGIC_BLOCK_SHOULD_NOT_BE_PUBLIC_SECURED, logicBlockName);
            }
            return doc.getString("TableSchema", "");
        } else {
            throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_GETTING_LOGIC_BLOCK_INFO, logicBlockName);
        }
    }

}
