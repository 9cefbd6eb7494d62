package net.sysaza.reporting.executions;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.composablereports.ComposableReportSection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract for queuing report executions as batch jobs; callers obtain the implementation through
 * getService rather than constructing one.
 */
public interface ReportBatchService {

	/**
	 * Gets the service implementation instance.
	 */
	static ReportBatchService getService() {
		try {
			String IMPL_CLASS_NAME = "net.sysaza.reporting.executions.ReportBatchServiceImpl";
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// The implementation is loaded by name through the thread's context class loader, so
			// it must be on that loader's class path and declare a public no-argument constructor.
			Class<? extends ReportBatchService> clazz =(Class<? extends ReportBatchService>) loader.loadClass(IMPL_CLASS_NAME);
			return clazz.getConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
				| IllegalAccessException | InvocationTargetException ex) {
				// Every reflective failure is reported as one unchecked exception, so callers
				// never see the checked reflection exceptions.
				throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Queues a batch job that executes a report.<p>
	 * 
	 * @param nwCtx nW context <b><code>[mandatory]</code></b>.
	 * @param reportName name of the report executed <b><code>[mandatory]</code></b>.
	 * @param outputLocale the locale of the report execution <b><code>[optional]</code></b>.
	 * @param attachmentParams <i>business data attachment parameters</i><b> (optional)</b><br/>
	 * <b><code>If using business data attachment parameter(s)</code></b><br/>
	 * <b>The report output can be attached to a specific business record.</b>
	 * <p>
	 * The <i>business data attachment parameters</i> present as nwRecord document with the following fields:
	 * <ul>
	 * <li><code>"ReportAttachmentTable":</code> name of the business data table representing the business record to add the attachment to <b><code>[mandatory]</code></b>.</li> 
	 * <li><code>"ReportAttachmentRecordId":</code> nwId of the business record to attach the report execution to <b><code>[mandatory]</code></b>.</li>
	 * <li><code>"ReportAttachmentName":</code> name string to use for the attachment to the business record <b><code>[mandatory]</code></b>.</li>
	 * <li><code>"ReportAttachmentRegenerate":</code> boolean flag that re-executes the report even if a previous attachment exists <b><code>[optional]</code></b>.</li>
	* </ul><br/><br/>
	 * <p>
	 * <b><code>If not using business data attachment parameter(s)</code></b><br/>
	 * Simply pass in null value.
	 * <p>
	 * @return the nwId of the job.
	 * @throws NwException 
	 */
	@NonNull
	String queueReportBatchJob(@NonNull NwContext nwCtx, String reportName, @Nullable String outputLocale,
			@Nullable Document attachmentParams) throws NwException;
	
	/**
	 * Queues one execution that renders the report for every locale in outputLocales, using the
	 * supplied job submission parameters.
	 */
	@NonNull
	String queueReportBatchJob(@NonNull NwContext nwCtx, String reportName, Collection<String> outputLocales, JCJobSubmissionParams jobParams) throws NwException;

	/**
	 * Queues a composable report built from the given definition and sections; attachmentParams
	 * follows the same attachment rules as the single-locale overload.
	 */
	@NonNull
	String queueComposableReportBatchJob(@NonNull NwContext nwCtx, Document reportParams, Document reportDefinition,
			List<String> outputLocales, List<ComposableReportSection> sections, Document attachmentParams, String name) throws NwException;

}
