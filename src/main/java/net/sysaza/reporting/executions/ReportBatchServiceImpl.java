/*
 * Queues report executions as batch jobs whose details document carries the execution id and,
 * depending on the entry point, a message definition with its payload or the whole composable
 * report definition. run reads that document back, drives the execution through process and, on
 * success or failure, records the outcome, raises the matching event, commits and only then sends
 * the notification. process moves the status through each step and picks render for plain reports
 * or compose for composable ones. upload and status are the shared steps: each output is committed
 * as soon as it is attached, and each status change is a patch.
 */
package net.sysaza.reporting.executions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.messaging.MessageQueueRequest;
import net.sysaza.messaging.MessageUtils;
import net.sysaza.messaging.api.MessageServiceFactory;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.composablereports.AttachmentResolver;
import net.sysaza.reporting.composablereports.ComposableReportGenerator;
import net.sysaza.reporting.composablereports.ComposableReportResolver;
import net.sysaza.reporting.composablereports.ComposableReportSection;
import net.sysaza.reporting.composablereports.ComposableSectionElement;
import net.sysaza.reporting.composablereports.ComposableSectionElementAttachment;
import net.sysaza.reporting.composablereports.ComposableSectionElementReport;
import net.sysaza.reporting.composablereports.ReportResolver;
import net.sysaza.reporting.reportbuilder.NwReportBuilderJrxmlSupplier;
import net.sysaza.reporting.runner.NwReportRunner;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import net.sf.jasperreports.engine.fill.JRFileVirtualizer;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs report executions as batch jobs. The report is run once per output locale and exported to
 * each output format (by default all but the JSON ones); every output is attached to the
 * ReportExecutions record as "{report}_{language tag}.{format}". A report data logic block runs
 * first, and the business record attachment (ReportAttachmentTable...) is reused before or filled
 * after. A composable report resolves each element of its sections (a report element runs as a
 * report execution of its own, with its inputs as parameters) and merges them into one output.
 * The execution's status follows each step; its success or fail business event, message
 * definition and notification are sent at the end.
 */
public class ReportBatchServiceImpl extends BatchJobServiceBase implements ReportBatchService {

    /**
     * Key of the execution id in the job details; it is also the property set on the queued
     * message and the payload entry added to business events.
     */
    private static final String EXECUTION = "ReportExecutionId";
    /**
     * Key of the composable definition; its presence is what makes run compose rather than render.
     */
    private static final String COMPOSABLE = "Composable";
    /**
     * Key of the message definition name queued after a successful run.
     */
    private static final String MESSAGE = "MessageDefinition";

    /**
     * @param reportExecutionId the execution to run.
     * @param messageDefinitionName a message definition to queue once the report succeeded, or empty.
     * @param messagePayload the message's payload entries (records by name).
     */
    @Override
    public @NonNull String queueReportBatchJob(@NonNull NwContext nwCtx, String reportExecutionId, @Nullable String messageDefinitionName,
            @Nullable Document messagePayload) throws NwException {
        // Only this entry point stores a message definition and payload; it passes no dependencies
        // and no job parameters.
        return queueJob(nwCtx, "Report execution " + reportExecutionId, new Document(EXECUTION, reportExecutionId)
                .append(MESSAGE, messageDefinitionName).append("MessagePayload", messagePayload), null, null);
    }

    /**
     * @param dependencies the jobs to wait on.
     */
    @Override
    public @NonNull String queueReportBatchJob(@NonNull NwContext nwCtx, String reportExecutionId, Collection<String> dependencies,
            JCJobSubmissionParams jobParams) throws NwException {
        // Stores only the execution id, so run sends no message definition for these jobs.
        return queueJob(nwCtx, "Report execution " + reportExecutionId, new Document(EXECUTION, reportExecutionId), dependencies, jobParams);
    }

    /**
     * Queues a composable report's execution; the data source, its filter and sorts are kept with
     * the job.
     */
    @Override
    public @NonNull String queueComposableReportBatchJob(@NonNull NwContext nwCtx, Document dataSource, Document filter,
            List<String> sorts, List<ComposableReportSection> sections, Document reportJson, String reportExecutionId)
            throws NwException {
        // Sections are turned into documents so they can be stored in the job details; compose
        // turns them back into objects.
        final List<Document> sectionDocs = new ArrayList<>();
        for (ComposableReportSection section : sections) {
            sectionDocs.add(NwDataUtils.objectToDocument(section));
        }
        return queueJob(nwCtx, "Composable report execution " + reportExecutionId, new Document(EXECUTION, reportExecutionId)
                .append(COMPOSABLE, new Document("DataSource", dataSource).append("Filter", filter).append("Sort", sorts)
                        .append("Sections", sectionDocs).append("Report", reportJson)), null, null);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        // Loaded before the try, so a failure here propagates without a FAILURE status or a
        // failure notification.
        ReportExecution execution = ReportExecution.getReportExecutionById(details.getString(EXECUTION), nwCtx);
        // Read once up front and used by both the success and the failure notification.
        final String clientUrl = nwCtx.getZoneData().getClientURL();
        try {
            // getDocument returns null when the composable key is absent, which selects the plain
            // report path.
            execution = process(nwCtx, execution, details.getDocument(COMPOSABLE));
            raise(nwCtx, execution, execution.getReportExecRequest().getSuccessEvent());
            // A null or empty name skips the message.
            if (StringUtils.isNotEmpty(details.getString(MESSAGE))) {
                // A missing payload gives an empty map; only entries whose values are documents
                // are kept, the rest are dropped.
                final Map<String, Document> entries = details.get("MessagePayload", new Document()).entrySet().stream()
                        .filter(e -> e.getValue() instanceof Document)
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> (Document) e.getValue()));
                // The first key in the payload document's order, or null when no entry is left,
                // goes in as the first argument.
                final MessageQueueRequest request = new MessageQueueRequest(details.getString(MESSAGE),
                        new MessagePayload(entries.keySet().stream().findFirst().orElse(null), null, entries));
                request.setProperty(EXECUTION, execution.getReportExecutionId());
                MessageServiceFactory.getMessageQueuer().queueMessage(MessageUtils.getMessageCtx(nwCtx), request);
            }
            // Committed before notifying, so a failing commit lands in the catch and reports the
            // execution as failed instead.
            nwCtx.commit();
            ReportExecution.sendNotification(nwCtx, clientUrl, execution, "Report Completed", null);
        } catch (NwException | RuntimeException ex) {
            // Falls back to toString when the exception has no message, so the stored error is
            // never null.
            final String error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            execution = execution.updateStatus(new ReportExecution.ReportExecutionBuilder().setPatchMode(true)
                    .setReportExecutionStatus(ReportExecutionStatus.FAILURE).setErrorMessage(error).build(), nwCtx);
            raise(nwCtx, execution, execution.getReportExecRequest().getFailEvent());
            nwCtx.commit();
            ReportExecution.sendNotification(nwCtx, clientUrl, execution, "Report Failed", error);
            // Rethrown after the failure is recorded, so run's caller also sees the job fail.
            throw ex;
        }
    }

    private ReportExecution process(NwContext nwCtx, ReportExecution execution, @Nullable Document composable) throws NwException {
        // Output locales are settled first because the attachment handler and render both read
        // them from the updated execution.
        ReportExecution exec = ReportUtilities.updateExecutionWithOutputLocales(nwCtx, execution, execution.getReportParametersDoc(),
                execution.getReportExecRequest());
        final ReportBusinessDataAttachmentHandler attachment = new ReportBusinessDataAttachmentHandler(exec.getReportParametersDoc(),
                exec.getReportExecutionId(), exec.getReportLocales().stream().map(Locale::forLanguageTag).collect(Collectors.toSet()));
        // When the pre-report step returns true, every step below is skipped and the execution
        // goes straight to SUCCESS.
        if (!attachment.processPreReportAttachment(nwCtx)) {
            exec = status(nwCtx, exec, ReportExecutionStatus.PENDING_PRE_REPORT);
            if (composable == null) {
                // The data logic block runs only for plain reports and gets the job's stop check
                // and progress callback.
                exec = ReportDataLogicBlockHandler.processReportDataLogicBlock(nwCtx, exec, this::isJobStopped, this::updateProgress);
                stopIfRequested();
            }
            exec = status(nwCtx, exec, ReportExecutionStatus.PENDING);
            if (composable == null) {
                render(nwCtx, exec);
            } else {
                compose(nwCtx, exec, composable);
            }
            exec = status(nwCtx, exec, ReportExecutionStatus.PENDING_POST_REPORT);
            attachment.processPostReportAttachment(nwCtx);
        }
        return status(nwCtx, exec, ReportExecutionStatus.SUCCESS);
    }

    private void render(NwContext nwCtx, ReportExecution exec) throws NwException {
        final String reportName = exec.getReportName();
        final Document preview = exec.getReportExecRequest().getPreviewJson();
        // A preview definition in the request takes the place of the stored report definition.
        final String json = preview != null ? preview.toJson() : ReportUtilities.queryReportByName(nwCtx, reportName).getReportJson().toJson();
        for (String tag : exec.getReportLocales()) {
            // A stop request is checked before each locale, so locales already exported stay
            // attached.
            stopIfRequested();
            // A copy per locale, so the execution's own parameters are not changed; the locale
            // goes in both as a parameter and as a context property.
            final Document params = new Document(exec.getReportParametersDoc()).append("ReportLocale", tag);
            nwCtx.setProperty("ReportLocale", Locale.forLanguageTag(tag));
            final NwReportRunner runner = new NwReportRunner(nwCtx, reportName, () -> new JRFileVirtualizer(2));
            runner.setProgressListener(this::updateProgress);
            runner.runReport(new NwReportBuilderJrxmlSupplier(nwCtx, reportName, exec.getReportAppName(), json, params,
                    Boolean.TRUE.equals(exec.isReportApplyFlatDataSecurity()), exec.getReportExecutionId())
                    .setReportSetting(exec.getReportSetting()), params);
            // One run per locale is exported to every format; e.g. locales en-US and fr-FR with
            // the five default formats give ten attachments, such as Sales_en-US.pdf.
            for (ReportOutputType type : formats(exec)) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                runner.export(type, out);
                upload(nwCtx, exec, reportName, tag, type, out.toByteArray());
            }
        }
    }

    private void compose(NwContext nwCtx, ReportExecution exec, Document composable) throws NwException {
        final List<ReportExecution> reports = new ArrayList<>();
        final List<ComposableSectionElement> elements = new ArrayList<>();
        // Elements are flattened in section order; the resolver loop below relies on that same
        // order.
        for (Document section : composable.getList("Sections", Document.class)) {
            elements.addAll(NwDataUtils.documentToObject(ComposableReportSection.class, section).getSectionElements());
        }
        for (ComposableSectionElement element : elements) {
            if (element instanceof ComposableSectionElementReport) {
                final ComposableSectionElementReport report = (ComposableSectionElementReport) element;
                final Document params = new Document();
                // All input documents are merged into one parameter document; a key in a later
                // input overwrites the same key in an earlier one.
                report.getInputs().forEach(params::putAll);
                // Each report element becomes an execution of its own, patched with the parent's
                // locales so it renders one output per locale the parent uses.
                final ReportExecution sub = ((ReportExecution) ReportExecutionBase.insertReportExecution(nwCtx,
                        NwDataUtils.documentToObject(ReportExecRequestBuilder.class, new Document("ReportName", report.getReportName())
                                .append("ReportParameters", params)).build()))
                        .updateStatus(new ReportExecution.ReportExecutionBuilder().setPatchMode(true)
                                .setReportLocales(exec.getReportLocales()).build(), nwCtx);
                render(nwCtx, sub);
                reports.add(status(nwCtx, sub, ReportExecutionStatus.SUCCESS));
            }
        }
        for (String tag : exec.getReportLocales()) {
            final List<ComposableReportResolver> resolvers = new ArrayList<>();
            int reportIndex = 0;
            for (ComposableSectionElement element : elements) {
                if (element instanceof ComposableSectionElementReport) {
                    // reportIndex walks the sub-executions in the order they were created, so the
                    // nth report element resolves to the nth sub-execution.
                    resolvers.add(new ReportResolver(reports.get(reportIndex++).getReportExecutionId(), tag));
                } else {
                    // Every element that is not a report is treated as an attachment.
                    final ComposableSectionElementAttachment attachment = (ComposableSectionElementAttachment) element;
                    resolvers.add(new AttachmentResolver(attachment.getOwningTableName(), attachment.getOwningIdInfo(),
                            attachment.getSortCriteria() == null ? null
                                    : attachment.getSortCriteria().stream().map(Object::toString).collect(Collectors.toList())));
                }
            }
            final ComposableReportGenerator generator = new ComposableReportGenerator(resolvers, composable.getDocument("Report"));
            try {
                for (ReportOutputType type : formats(exec)) {
                    // Only PDF and XLSX are produced for composable reports; e.g. a request for
                    // HTML alone attaches nothing.
                    if (type == ReportOutputType.PDF || type == ReportOutputType.XLSX) {
                        final File output = type == ReportOutputType.PDF ? generator.generatePdf(nwCtx) : generator.generateXlsx(nwCtx);
                        upload(nwCtx, exec, exec.getReportName(), tag, type, Files.readAllBytes(output.toPath()));
                    }
                }
            } catch (IOException ex) {
                throw new NwException("Could not read the composable report output.", ex);
            } catch (InterruptedException ex) {
                // The interrupt flag is set again before wrapping, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new NwException("Interrupted while composing the report.", ex);
            } finally {
                // Temporary files of this locale are deleted whether the export succeeded or not.
                generator.deleteLocalTempFiles();
            }
        }
    }

    private static List<ReportOutputType> formats(ReportExecution exec) {
        final List<ReportOutputType> formats = exec.getOutputFormats();
        // A null or empty list falls back to every format except JSON and NWJSON, in enum order.
        return formats != null && !formats.isEmpty() ? formats : Arrays.stream(ReportOutputType.values())
                .filter(type -> type != ReportOutputType.JSON && type != ReportOutputType.NWJSON).collect(Collectors.toList());
    }

    private static void upload(NwContext nwCtx, ReportExecution exec, String name, String tag, ReportOutputType type, byte[] content)
            throws NwException {
        // The attachment name is the report name, an underscore, the language tag, a dot and the
        // lower-case format, e.g. Sales_fr-FR.xlsx; its size is the byte count.
        final AttachmentCrossReference output = new AttachmentCrossReference.Builder("ReportExecutions", exec.getReportExecutionId(),
                name + "_" + tag + "." + type.toString().toLowerCase()).setLanguageTag(tag).setFileSize(content.length).build();
        try (InputStream in = new ByteArrayInputStream(content)) {
            AttachmentService.getService().uploadAttachment(nwCtx, output, in);
        } catch (IOException ex) {
            throw new NwException("Could not attach the report output " + output.getAttachmentName(), ex);
        }
        // Each upload is committed right away, so outputs already attached stay stored if a later
        // step fails.
        nwCtx.commit();
    }

    private static ReportExecution status(NwContext nwCtx, ReportExecution exec, ReportExecutionStatus status) {
        // Patch mode changes only the status; callers keep the returned execution for the next
        // step.
        return exec.updateStatus(new ReportExecution.ReportExecutionBuilder().setPatchMode(true).setReportExecutionStatus(status).build(),
                nwCtx);
    }

    private static void raise(NwContext nwCtx, ReportExecution exec, @Nullable BusinessEvent event) {
        // A null event is skipped; otherwise the execution id is added to its payload before it is
        // queued.
        if (event != null) {
            event.getPayload().put(EXECUTION, exec.getReportExecutionId());
            BusinessEventService.getService().queueBusinessEvent(nwCtx, event);
        }
    }
}
