package net.sysaza.templates.batch;

import java.util.List;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.copyservice.CopyService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.templates.InstantiateTemplateBatchService;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Instantiates a recurring template record (CopyService) as a batch job, through the application
 * the job was queued from: once per instance name, or once when none is given. The job's results
 * map each instance name to the nwId of the record made for it.
 */
public class InstantiateTemplateBatchServiceImpl extends BatchJobServiceBase implements InstantiateTemplateBatchService {

    private static final String TEMPLATE = "TemplateId";
    private static final String INSTANCES = "InstanceNames";

    @Override
    public @NonNull String queueInstantiateTemplateBatchJob(@NonNull NwContext nwCtx, String templateId, String batchName,
            List<String> instanceNames, JCJobSubmissionParams submissionParams) throws NwException {
        // Without a batch name the job is named after the template, e.g. "Template instantiation
        // T42".
        return queueJob(nwCtx, batchName == null ? "Template instantiation " + templateId : batchName,
                new Document(TEMPLATE, templateId).append(INSTANCES, instanceNames), null, submissionParams);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        // A missing or empty list stands for one instance named after the template id.
        final List<String> names = details.get(INSTANCES) == null || details.getList(INSTANCES, String.class).isEmpty()
                ? List.of(details.getString(TEMPLATE)) : details.getList(INSTANCES, String.class);
        for (String name : names) {
            // Checked before each copy, so a stop request keeps the instances already committed.
            stopIfRequested();
            // The same template is copied for every name; the name serves only as the result key.
            final String recordId = CopyService.getService().copyForRecurringTemplates(nwCtx, details.getString(TEMPLATE),
                    nwCtx.getApplication(), null).getInstantiatedRecordId();
            // Committed per instance, so each finished one survives a later failure.
            nwCtx.commit();
            putResult(name, recordId);
        }
    }
}
