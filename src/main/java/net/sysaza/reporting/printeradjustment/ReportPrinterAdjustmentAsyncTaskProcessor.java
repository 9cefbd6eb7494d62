/*
 * Async task processor for ReportPrinterAdjustment records. submit() builds a record from a
 * request, saves it as system in the tenant database, queues it with AsyncTaskService and then
 * commits. process() rebuilds a user context from the record's user, tenant, zone and lifecycle
 * and passes the record to ReportPrinterAdjustmentExecutor. shouldRecover returns false and
 * recover() does nothing, so tasks are not recovered.
 */
package net.sysaza.reporting.printeradjustment;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class ReportPrinterAdjustmentAsyncTaskProcessor implements AsyncTaskProcessorProvider {

    @Override
    public Class<? extends AsyncTask> getProcessableTaskType() {
        return ReportPrinterAdjustment.class;
    }

    @Override
    public long getVersion() {
        return ReportPrinterAdjustment.CLASS_VERSION;
    }

    @Override
    public boolean shouldRecover() {
        return false;
    }

    @Override
    public void process(AsyncTask task, Runnable acknowledge) {
        // The cast holds because getProcessableTaskType declares ReportPrinterAdjustment as this
        // processor's task type.
        ReportPrinterAdjustment printerAlignment = (ReportPrinterAdjustment) task;

        // The context is closed once the executor returns; an NwException raised in this block is
        // logged and not rethrown, so the task ends without propagating it.
        try (NwContext nwCtx = new NwUserContextBuilder(printerAlignment.getReportUser())
                .setTenant(printerAlignment.getTenantStripe())
                .setZone(printerAlignment.getZone())
                .setLifecycle(printerAlignment.getLifecycle())
                .build()
        ) {
            ReportPrinterAdjustmentExecutor.executeFromAsyncTask(nwCtx, printerAlignment);
        } catch (NwException e) {
            NwServerLogger.error(() -> "Unable to build NwContext", e);
        }
    }

    @Override
    public void recover() {
    }

    public ReportPrinterAdjustment submit(
            NwBasicContext nwBasicContext,
            ReportPrinterAdjustment.ReportPrinterAdjustmentRequest reportPrinterAdjustmentRequest
    ) throws NwException {
        // The record starts as SUBMITTED with the caller's user, zone and lifecycle, which
        // process() later uses to rebuild the context.
        ReportPrinterAdjustment reportPrinterAdjustment = reportPrinterAdjustmentRequest.build(nwBasicContext);

        NwContext nwCtx = NwContext.getNwContext(nwBasicContext);
        try {
            // A save failure is wrapped and thrown before submission, so no task is queued for a
            // record that was not stored.
            reportPrinterAdjustment.saveAsSystem(nwCtx, NwDbConnection.getConnection(nwCtx, BdmType.TENANT));
        } catch (NwException ex) {
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_CREATING_PRINTER_ALIGNMENT_RECORD).writeToLog();
        }

        AsyncTaskService.getSubmissionInstance().submit(nwCtx, reportPrinterAdjustment, false);
        // The commit runs only after both the save and the queue submission have returned.
        nwCtx.commit();

        return reportPrinterAdjustment;
    }
}
