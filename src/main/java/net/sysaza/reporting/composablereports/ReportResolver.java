/*
 * Finds the single attachment of a given output type produced by one report execution in one
 * language. resolve asks the inherited resolveFiles for files under the "ReportExecutions" table
 * and this execution id, then requires exactly one stream. getAttachments narrows the parent's
 * attachment list to those whose language tag matches this resolver's tag.
 */
package net.sysaza.reporting.composablereports;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * For locating a report-produced attachment to a report-execution
 * 
 */
@NwDataEnabled
public class ReportResolver extends ComposableReportResolver {

	/**
	 * Marked required for data mapping; the two-argument constructor also rejects null here.
	 */
	@NwDataField(key = "reportExecutionId", required = true)
	private String reportExecutionId;

	@NwDataField(key = "languageTag", required = true)
	private String languageTag;
	

	/**
	 * Leaves both fields and type unset, so they must be filled in before resolve is called.
	 */
	public ReportResolver() {
		
	}
	/**
	 * Creates a resolver for the given report execution and language
	 * 
	 * @param reportExecutionId
	 * @param languageTag
	 */
	public ReportResolver(@NonNull String reportExecutionId, @NonNull String languageTag) {
		// Each null check runs before its assignment, so a failing call leaves the field
		// unassigned.
		Objects.requireNonNull(reportExecutionId, "reportExecutionId for report resolver CANNOT be null");
		this.reportExecutionId = reportExecutionId;
		Objects.requireNonNull(languageTag, "languageTag for report resolver CANNOT be null");
		this.languageTag = languageTag;
		// Only this constructor sets the inherited type marker.
		this.type = ComposableReportResolver.Type.REPORT_RESOLVER.toString();
		
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public @NonNull List<InputStream> resolve(@NonNull NwContext nwContext, ReportOutputType fileType) throws NwException {
		// The id is looked up under the fixed table name "ReportExecutions".
		List<InputStream> streams = this.resolveFiles(nwContext, "ReportExecutions", this.reportExecutionId, fileType);
		if (streams.isEmpty()) {
			// The file type enum name is lower-cased for the message, alongside the execution id.
			throw new NwComposableReportRuntimeException(ComposableReportErrorCode.MISSING_REPORT_ATTACHMENT,
					fileType.toString().toLowerCase(), this.reportExecutionId);
		}
		// Together with the empty check, this makes the returned list always hold exactly one
		// stream.
		if (streams.size() > 1) {
			throw new NwComposableReportRuntimeException(ComposableReportErrorCode.MULTIPLE_REPORT_ATTACHMENTS,
					fileType.toString().toLowerCase(), this.reportExecutionId);
		}
		return streams;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Overridden so we can control the attachments by locale
	 */
	@Override 
	protected List<AttachmentCrossReference> getAttachments(NwContext nwContext, String tableName, String id)
			throws NwException {
		List<AttachmentCrossReference> filteredAttachments = new ArrayList<>();
		for (AttachmentCrossReference attachment : super.getAttachments(nwContext, tableName, id)) {
			// equals is called on the attachment's tag, so an attachment with a null tag throws
			// NullPointerException; the match is exact and case-sensitive, so "en-US" does not
			// match "en-us".
			if (attachment.getLanguageTag().equals(this.languageTag)) {
				filteredAttachments.add(attachment);
			}
				
		}
		return filteredAttachments;
	}

	/**
	 * util access getter
	 * 
	 * @return resolver info
	 */
	@Override
	public String getResolverInfo() {
		return this.getClass().toString() + " with Report Execution Id: " + this.reportExecutionId;
	}
}
