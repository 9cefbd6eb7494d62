package net.sysaza.reporting.executions;

import java.util.List;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.TenantConfig;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Represents a report execution, holding its id and the id of its asynchronous job.
 */
@NwDataEnabled
public abstract class ReportExecutionBase {

    @NwDataField(key = "nwId", nullable = true)
    /*package*/ String reportExecutionId;

    @NwDataField(key = "ReportAsyncJobId", nullable = true)
    /*package*/ String batchJobId;

    /**
     * creates a ReportExecution, removes any sensitive report parameters, and inserts it into the report
     * executions table
     *
     * This path should be taken when the report parameters have already been modified to comply with the definitions
     * specified for the particular report application.
     *
     * @param req a fully finished and ready report execution request ready for processing
     */
    public static ReportExecutionBase insertFormattedReportExecution(NwContext nwUserCtx,
                                                                     ReportExecRequest req) throws NwException {
        // The pre-formatted flag is set after the sensitive fields are removed and before
        // serialization, so it is part of the stored record.
        final ReportExecution reportExecutionToInsert = generateReportExecution(nwUserCtx, req);

        // Set defined-parameters flag in report execution to true
        reportExecutionToInsert.setParametersPreFormatted(true);
        return insertReportExecution(nwUserCtx, reportExecutionToInsert );
    }

    /**
     * creates a ReportExecution, removes any sensitive report parameters, and inserts it into the report
     * executions table
     *
     * This path should be taken when the report parameters have not be modified to comply with the definitions
     * specified for the particular report application.
     *
     * @param nwUserCtx the user context
     * @param req a fully finished and ready report execution request ready for processing
     */
    public static ReportExecutionBase insertReportExecution(NwContext nwUserCtx,ReportExecRequest req) throws NwException {
        final ReportExecution reportExecutionToInsert = generateReportExecution(nwUserCtx, req);

        // Set defined-parameters flag in report execution to false
        reportExecutionToInsert.setParametersPreFormatted(false);
        return insertReportExecution(nwUserCtx, reportExecutionToInsert );
    }

    /**
     * Writes these parameters into the caller's request itself, overwriting any caller values
     * under the same keys, so the request is changed even if the insert fails later.
     */
    private static ReportExecution generateReportExecution(NwContext nwUserCtx, ReportExecRequest req) throws NwException {
        //Get default time zone for the tenant
        final CloudTenants tenantdata = CloudTenants.createTenants(nwUserCtx.getTenant());
        final TenantConfig config = new TenantConfig(nwUserCtx, tenantdata, nwUserCtx.getZone());
        // The two schema values are placeholder tokens stored as given, not resolved schema names.
        req.setParameter("NwSchema", "__NW_SCHEMA__");
        req.setParameter("NwSchemaCore", "__NW_SCHEMA_CORE__");
        // The time zone is the tenant default from TenantConfig, not one read from the user.
        req.setParameter("LoggedInUserAttribute_TimeZone", config.getDefaultTimeZone());
        req.setParameter("LoggedInUserAttribute_Zone", nwUserCtx.getZone());
        req.setParameter("LoggedInUserAttribute_Lifecycle", nwUserCtx.getLifecycle());
        req.setParameter("LoggedInUserAttribute_ClientURL", nwUserCtx.getZoneData().getClientURL());
        req.setParameter("LoggedInUserAttribute_Tenant", nwUserCtx.getTenant());

        final ReportExecution reportExecutionToInsert = ReportExecution.buildReportExecution(nwUserCtx, req);

        // Remove sensitive fields from the request
        ReportExecution.removeSensitiveFieldsFromRequest(reportExecutionToInsert);
        return reportExecutionToInsert;
    }

    private static ReportExecutionBase insertReportExecution(NwContext nwUserCtx,
                                                         ReportExecution reportExecutionToInsert) throws NwException {
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwUserCtx, "ReportExecutions");

        /* now insert the report exec */
        final Document insertDoc = NwDataUtils.objectToDocument(reportExecutionToInsert);

        // The connection is uncached and closed by try-with-resources, so the commit below is the
        // only thing keeping the insert.
        try(NwDbConnection conn = NwDbConnection.getUncachedConnection(nwUserCtx, BdmType.TENANT)) {
            // Secure fields are encrypted inside insertDoc before it is passed to the insert
            // builder, so the plain values are never written.
            EncryptedFieldsUtils.encryptSecureFields(bdm, insertDoc, false);

            final NwDbInsertResult insert = new NwDbInsertStatementLowLevelBuilder(nwUserCtx, ReportDbConstants.REPORT_EXECUTIONS_TABLE_DB_ENTRY, insertDoc)
                    .setSkipNateProcessing(true) // do not process with NATE
                    .build().execute(conn);

            final String reportExecutionId = insert.getNwId();
            // A missing id is treated as a failed insert and thrown before commit, so nothing is
            // committed in that case.
            if (StringUtils.isEmpty(reportExecutionId)) {
                throw new NwReportingException(ReportingErrorCode.ERROR_INSERTING_REPORT_EXEC);
            }

            // Committed before the status update so the row exists when updateStatus patches it by
            // id.
            conn.commit();

            //Update status
            ReportExecution newExec = new ReportExecution.ReportExecutionBuilder()
                    .setReportExecutionId(reportExecutionId)
                    .setPatchMode(true)
                    .build();

            return reportExecutionToInsert.updateStatus(newExec, nwUserCtx);
        }
    }

    /**
     * submit this report to the batch queue for asynchronous execution
     */
    public abstract void submitAsyncJob(NwContext nwUserCtx) throws NwException;

    /**
     * submit this report to the batch queue for asynchronous execution with a schedule name and parameters
     */
    public abstract void submitAsyncJob(NwContext nwUserCtx, String scheduleName,
                                       Document parameters) throws NwException;

    /**
     * submit this report to the batch queue for asynchronous execution - this method also takes a list of export
     * formats and an instance of {@link JCJobSubmissionParams}
     */
    public abstract void submitAsyncJob(NwContext nwUserCtx,
                                        List<String> selectedFormats,
                                        JCJobSubmissionParams jobParams) throws NwException;

    public String getBatchJobId() {
        return batchJobId;
    }

    public String getReportExecutionId() {
        return reportExecutionId;
    }
}
