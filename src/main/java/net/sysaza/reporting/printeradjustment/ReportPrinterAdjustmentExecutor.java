/*
 * Runs a printer adjustment for a report execution and records its progress in the adjustment
 * record, through two entry points: an async path that receives an already built
 * ReportPrinterAdjustment and a batch path that builds one from a request and returns its id. Both
 * paths save the record as PROCESSING, run a PdfModifier, save it as SUCCESS, and on an exception
 * try to save it as FAIL before rethrowing a NwReportingRuntimeException. Every save goes through
 * saveDbRecord on its own committed connection, so each status change persists whatever happens in
 * later steps. The async path also patches the ReportExecution with the adjustment id and sends a
 * notification, and a separate method looks up the ReportExecution to copy its app name and report
 * name onto a request.
 */
package net.sysaza.reporting.printeradjustment;

import java.util.Objects;

import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.NwNotification;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.websockets.WebSocketMessagePayloadType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class holds all the logic for executing a ReportPrinterAdjustment object,
 * either from an async task or from the report batch job.
 */
public class ReportPrinterAdjustmentExecutor {
    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private ReportPrinterAdjustmentExecutor() {}

    /**
     * ************************************************************************
     * Function: executeFromAsyncTask
     * <p>
     * Parameters:
     * nwCtx		- NwContext object.
     * spec			- ReportPrinterAdjustment object.
     * <p>
     * ************************************************************************
     */
    static void executeFromAsyncTask(@NonNull NwContext nwCtx, @NonNull ReportPrinterAdjustment spec) {
        try {
            // In this method, the PrintAdjustment record should already be populated, so no need to build it
            // Isolate the dbConnection used to save the record BY SYSTEM, and auto close it immediately
            spec.setReportAdjustmentStatus(ReportAdjustmentStatus.PROCESSING);
            // Committing PROCESSING before the PDF work means the stored record shows the
            // adjustment as in progress while the modifier runs.
            saveDbRecord(nwCtx, spec);

            // Execute PDF modification
            try (PdfModifier pdfModifier = new PdfModifier(nwCtx, spec.getRequest(), spec.getNwId())) {
                // The modifier gets the request carried by spec and the record's id;
                // try-with-resources closes it before SUCCESS is saved, and an exception from
                // execute or close goes straight to the FAIL handling.
                pdfModifier.execute();
            }

            // Record the successful adjustment with BY SYSTEM credentials
            spec.setReportAdjustmentStatus(ReportAdjustmentStatus.SUCCESS);
            saveDbRecord(nwCtx, spec);

            // Update the original ReportExecution with the new PrinterAdjustmentId
            ReportExecution reportExecution = ReportExecution.getReportExecutionById(spec.getReportExecutionId(), nwCtx);
            // A patch-mode builder with just the adjustment id is passed to updateStatus, so the
            // existing execution gains the new PrinterAdjustmentId.
            final ReportExecution.ReportExecutionBuilder updatedReportExec = new ReportExecution.ReportExecutionBuilder()
                    .setPrinterAdjustmentId(spec.getNwId()).setPatchMode(true);
            reportExecution.updateStatus(updatedReportExec.build(), nwCtx);

            String notificationMsg = String.format("Printer adjustment [%s] successful for ReportExecutionId [%s]",
                    spec.getNwId(), spec.getReportExecutionId());
            // Sent only after every earlier step succeeded; sendNotification reads the status from
            // spec, so this one reports success and is hidden from the user.
            sendNotification(nwCtx, spec, notificationMsg);

        } catch (Exception ex) {
            // Update the nw_ReportPrinterAdjustment record to indicate failure
            try {
                spec.setReportAdjustmentStatus(ReportAdjustmentStatus.FAIL);
                // The error column holds a JSON object with the exception message and full stack
                // trace, so the stored record explains the failure on its own.
                spec.setReportAdjustmentError(new Document()
                        .append("Error message", ex.getMessage())
                        .append("Stack trace", ExceptionUtils.getStackTrace(ex))
                        .toJson()
                );
                saveDbRecord(nwCtx, spec);
            } catch (NwException ex2) {
                // A failure to save the FAIL record is logged and swallowed so the notification
                // and the rethrow below still happen.
                NwServerLogger.error(() -> "Error updating failed printer alignment record", ex);
            }
            sendNotification(nwCtx, spec, String.format("Printer adjustment error for id [%s]: %s", spec.getNwId(), ex.getMessage()));
            // The caller receives a NwReportingRuntimeException with
            // ERROR_PROCESSING_REPORT_PRINTER_ALIGNMENT wrapping the original exception, written
            // to the log first.
            throw new NwReportingRuntimeException(ex, true,//NOSONAR
                    ReportingErrorCode.ERROR_PROCESSING_REPORT_PRINTER_ALIGNMENT).writeToLog();
        }
    }

    public static String executeFromReportBatchJob(@NonNull NwContext nwCtx,
                                                   ReportPrinterAdjustment.ReportPrinterAdjustmentRequest spec) {
        // A null request fails with NullPointerException before any record is built or saved.
        Objects.requireNonNull(spec, "Report adjustment request cannot be null");

        // Stays null if build throws, which tells the catch block there is no record to mark as
        // FAIL.
        ReportPrinterAdjustment reportPrinterAdjustment = null;
        try {
            reportPrinterAdjustment = spec.build(nwCtx);
            reportPrinterAdjustment.setReportAdjustmentStatus(ReportAdjustmentStatus.PROCESSING);

            //Now save new record
            try {
                saveDbRecord(nwCtx, reportPrinterAdjustment);
            } catch (NwException ex) {
                // This wrapped error is itself caught by the outer catch below, so the record is
                // then marked FAIL and the caller gets it wrapped again under the processing error
                // code.
                throw new NwReportingRuntimeException(ex, true, //NOSONAR
                        ReportingErrorCode.ERROR_CREATING_PRINTER_ALIGNMENT_RECORD).writeToLog();
            }

            //Perform PDF modification
            try (PdfModifier pdfModifier = new PdfModifier(nwCtx, spec, reportPrinterAdjustment.getNwId())) {
                pdfModifier.execute();
                // Only this path copies the report app name from the modifier onto the record,
                // before the SUCCESS save stores it.
                reportPrinterAdjustment.setReportAppName(pdfModifier.getReportAppName());
            }

            reportPrinterAdjustment.setReportAdjustmentStatus(ReportAdjustmentStatus.SUCCESS);
            saveDbRecord(nwCtx, reportPrinterAdjustment);

        } catch (Exception ex) {
            if (reportPrinterAdjustment != null) {
                // Update the nw_ReportPrinterAdjustment record to indicate failure
                try {
                    reportPrinterAdjustment.setReportAdjustmentStatus(ReportAdjustmentStatus.FAIL);
                    saveDbRecord(nwCtx, reportPrinterAdjustment);
                } catch (NwException ex2) {
                    NwServerLogger.error(() -> String.format(
                            "Error updating failed report printer adjustment record triggered from ReportExecutionId [%s]: %s",
                            spec.getReportExecutionId(), ex.getMessage()), ex);
                }
            }
            //Throw error to the report batch
            throw new NwReportingRuntimeException(ex, true,//NOSONAR
                    ReportingErrorCode.ERROR_PROCESSING_REPORT_PRINTER_ALIGNMENT).writeToLog();
        }
        // Reached only when no exception was thrown, so reportPrinterAdjustment is non-null and
        // the id of the saved record is returned.
        return reportPrinterAdjustment.getNwId();
    }

    /**
     * Looks up the ReportExecutions record whose id the request carries and copies its report app
     * name and report name onto the request. A missing record throws
     * CANNOT_FIND_REPORT_EXECUTION_RECORD with the execution id, and an NwException from the fetch
     * is wrapped as ERROR_DURING_REPORT_EXECUTION_FETCH_OPERATION.
     */
    public static void performSecurityCheckAndPopulateReportFields(NwContext nwCtx, ReportPrinterAdjustment.ReportPrinterAdjustmentRequest spec) {
        try (NwFetch fetch = new NwFetch(nwCtx, "ReportExecutions")) {
            fetch.setQuery(new QueryGenerator(nwCtx, spec.getReportExecutionId()));
            fetch.fetch();

            //If doesn't exist, document will be null here
            final Document reportExecutionRecord = fetch.getjsonData();
            if(reportExecutionRecord == null) {
                throw new NwReportingRuntimeException(
                        ReportingErrorCode.CANNOT_FIND_REPORT_EXECUTION_RECORD,
                        spec.getReportExecutionId());
            }

            //Converts into Java object
            final ReportExecution re = NwDataUtils.documentToObject(
                    ReportExecution.ReportExecutionBuilder.class, reportExecutionRecord).build();
            spec.setReportAppName(re.getReportAppName());
            spec.setReportName(re.getReportName());
        } catch (NwException ex) {
            throw new NwReportingRuntimeException(ex,true, //NOSONAR
                    ReportingErrorCode.ERROR_DURING_REPORT_EXECUTION_FETCH_OPERATION).writeToLog();
        }
    }

    //Saves the record as system on its own connection and commits it immediately, isolated from other operations
    private static void saveDbRecord(NwContext nwCtx, ReportPrinterAdjustment spec) throws NwException {
        // The third constructor argument is false and the commit is explicit; if saveAsSystem
        // throws, commit is skipped and try-with-resources still closes the connection.
        try (NwDbConnection conn = new NwDbJDBCConnection(
                nwCtx, nwCtx.getZoneData().getDbDetls(), false)
        ) {
            spec.saveAsSystem(nwCtx, conn);
            conn.commit();
        }
    }

    private static void sendNotification(NwContext nwCtx, ReportPrinterAdjustment spec, String notificationMessage) {
        // Turns the status text into a display word, for example a status string of SUCCESS
        // becomes success and then Success.
        final String status = StringUtils.capitalize(spec.getReportAdjustmentStatus().toString().toLowerCase());

        // Set the notification to hidden in the client if it is a successful report printer adjustment
        final boolean hideFromUser = (spec.getReportAdjustmentStatus() == ReportAdjustmentStatus.SUCCESS);
        // ReportAppName is whatever spec holds at this point, since the async path never sets it
        // in this class.
        final Document payload = new Document()
                .append("ReportExecutionId", spec.getReportExecutionId())
                .append("PrinterAdjustmentId", spec.getNwId())
                .append("ReportAppName", spec.getReportAppName());

        // Send errors are logged as warnings and not rethrown, so a notification problem never
        // changes the outcome or the exception of the caller.
        try {
            final NwNotification notify = new NwNotification("Unsent", "System")
                    .setNotificationType("Report Printer Adjustment")
                    .setMessage(notificationMessage)
                    .setMessageDetails(notificationMessage)
                    .setNotificationPayload(payload)
                    .setNotificationPayloadType(WebSocketMessagePayloadType.ReportPrinterAdjustment.toString())
                    .setHideFromUser(hideFromUser)
                    .setMessageStatus(status)
                    .setTenantId(nwCtx.getTenant())
                    .setUserName(nwCtx.getUser());
            ServerNotification.sendLegacyNotificationAndPublishToWebsocket(nwCtx,
                    NwDataUtils.objectToDocument(notify));

        } catch (NwException ex) {
            NwServerLogger.warning(() -> String.format("Error sending printer adjustment notification for id [%s]: %s",
                    spec.getNwId(), ex.getMessage()), ex);
        }
    }
}
