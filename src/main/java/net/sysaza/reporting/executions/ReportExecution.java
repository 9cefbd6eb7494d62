/*
 * Holds one report execution record and the steps that create, submit, notify about and update it.
 * buildReportExecution resolves a request into a SUBMITTED execution, filling the report name,
 * parameters, type, logic block and merged settings. The submitAsyncJob variants queue a batch job
 * and send a SUBMITTED notification, then patch the job id onto the stored row. updateStatus
 * patches a partial execution onto the row and reads the stored row back. Fields travel to and
 * from the store through their NwDataField keys, and rows read back are turned into objects
 * through ReportExecutionBuilder, whose keys match these.
 */
package net.sysaza.reporting.executions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.dataaccess.NwNotification;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.ReportingConstants;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.composablereports.ComposableReportSchemaVersion;
import net.sysaza.reporting.composablereports.ComposableReportSection;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.query.NwReportQuerySort;
import net.sysaza.reporting.reportbuilder.ReportBuilderValidationException;
import net.sysaza.reporting.types.Report;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.reporting.types.ZnwReportDetail;
import net.sysaza.utilities.DrillLinkBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.json.JsonSchemaValidator;
import net.sysaza.websockets.WebSocketMessagePayloadType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Both constructors are private, so code outside this class gets instances through
 * ReportExecutionBuilder.build. The reportExecutionId and batchJobId fields it assigns come from
 * ReportExecutionBase.
 */
@NwDataEnabled
public final class ReportExecution extends ReportExecutionBase {

	/**
	 * The status picks the notification link in sendNotification and gives the capitalized status
	 * text, for example SUCCESS becomes "Success".
	 */
	@NwDataField(key="ReportExecutionStatus", nullable=true)
	private ReportExecutionStatus reportExecutionStatus;
	@NwDataField(key="ReportName", nullable=true)
	private String reportName;
	@NwDataField(key="ReportAppName", nullable=true)
	private String reportAppName;
	@NwDataField(key="ReportAppTitle", nullable=true)
	private String reportAppTitle;
	@NwDataField(key="ReportVersion", nullable=true)
	private String reportVersion;
	/**
	 * The same Document is returned by getReportParameters and getReportParametersDoc, so edits
	 * through either view change what is serialized. sendNotification reads ReportTitle,
	 * ReportNotificationsDisable and ReportDisplay from it.
	 */
	@NwDataField(key="ReportParametersObject", nullable=true)
	private Document reportParameters;
	@NwDataField(key="znwReportDetail", nullable=true)
	private ZnwReportDetail znwReportDetail;
	@NwDataField(key="ReportRelativeUri", nullable=true)
	private String relativeReportUri;
	@NwDataField(key="ReportDataLogicBlock", nullable=true)
	private String reportDataLogicBlock;
	/**
	 * Stored under JobDetails; sendNotification reads its showNotifications flag, and the
	 * notification title fallback reads its own parameter map rather than reportParameters.
	 */
	@NwDataField(key="JobDetails", nullable=true)
	private ReportExecRequest reportExecRequest;
	@NwDataField(key="ReportUser", nullable=true)
	private String username;
	/**
	 * In updateStatus a new message is appended to an existing one with a newline, so errors build
	 * up across updates.
	 */
	@NwDataField(key="ReportExecutionErrors", nullable=true)
	private String errorMessage;
	@NwDataField(key="UpdatedDate", nullable=true)
	private String updatedDate;		//ISO strings..
	/**
	 * When true, formatParameters returns at once and leaves reportParameters as supplied.
	 */
	@NwDataField(key="ReportParametersPreFormatted", nullable=true)
	private Boolean parametersPreFormatted;
	@NwDataField(key="ReportPostProcessingTable", nullable=true)
	private String postProcessingTable;
	@NwDataField(key="ReportPostProcessingNwId", nullable=true)
	private String postProcessingNwId;
	@NwDataField(key="JobCompositionSubmissionId", nullable=true)
	private String jobCompositionSubmissionId;
	/**
	 * When set, sendNotification also sends a copy of each notification to this user, and to that
	 * user's tenant if it differs.
	 */
	@NwDataField(key = "JobCompositionNotifyUser", nullable=true)
	private String jobCompositionNotifyUser;
	@NwDataField(key = "ReportLbPreProcessOnly", nullable = true)
	private Boolean reportLbPreProcessOnly;
	@NwDataField(key = "ReportApplyFlatDataSecurity", nullable = true)
	private Boolean reportApplyFlatDataSecurity;
	@NwDataField(key = "ReportAutoWorkflowTriggered", nullable = true)
	private Boolean autoWorkflowTriggered;
	@NwDataField(key = "ReportSynonymApplication", nullable = true)
	private String reportSynonymApplication;
	@NwDataField(key = "PrinterAdjustmentId", nullable = true)
	private String printerAdjustmentId;
	@NwDataField(key = "SystemGroup", nullable = true)
	private String family;
	@NwDataField(key = "ProductModule", nullable = true)
	private String productModule;
	@NwDataField(key = "ReportAvailableOutputTypes", nullable = true)
	private List<ReportOutputType> outputFormats;
	@NwDataField(key = "ReportLocales", nullable = true)
	private List<String> reportLocales;
	/**
	 * The value "composableReport" sends submitAsyncJob down the composable path;
	 * buildReportExecution stores "report" when the report JSON gives no type.
	 */
	@NwDataField(key = "ReportType", nullable = true)
	private String reportType;
	/**
	 * Holds the result of merging the report's default setting with a setting named in the
	 * parameters, as done in buildReportExecution.
	 */
	@NwDataField(key = "AppliedReportSetting", nullable = true)
	private ReportSetting reportSetting;
	@NwDataField(key = "ReportAlternateLayoutName", nullable = true)
	private String reportLayoutName;

	/**
	 * Carries no NwDataField key, so it is not one of the mapped fields; when true,
	 * preSerialization skips its name checks so an object without name fields can still be
	 * serialized for a patch.
	 */
	private boolean patchMode = false;

	/**
	 * Runs before serialization unless in patch mode. Either reportName or reportAppName must be
	 * non-empty, and a non-empty app name also needs a non-empty app title. Example: name "Sales"
	 * with no app passes; app "SalesApp" with an empty title throws IllegalArgumentException.
	 */
	@NwDataPreSerialization
	public void preSerialization() {
		if (patchMode) return;

		final var noApp = StringUtils.isEmpty(reportAppName);

		if(StringUtils.isEmpty(reportName) && (noApp))
			throw new IllegalArgumentException("Invalid ReportExecution - report name or report app name must be supplied");

		if(!noApp) {
			if(StringUtils.isEmpty(reportAppTitle))
				throw new IllegalArgumentException("Invalid ReportExecution - if a report application is specified, it must also have an app title specified");
		}
	}

	private ReportExecution() {
	}

	/**
	 * Copies every builder value by reference, including the parameters Document and the lists;
	 * the builder's asyncJobId becomes the inherited batchJobId.
	 */
	private ReportExecution(ReportExecutionBuilder builder) {
		patchMode = builder.patchMode;
		reportExecutionId = builder.reportExecutionId;
		reportExecutionStatus = builder.reportExecutionStatus;
		reportName = builder.reportName;
		reportAppName = builder.reportAppName;
		reportAppTitle = builder.reportAppTitle;
		reportVersion = builder.reportVersion;
		reportParameters = builder.reportParameters;
		znwReportDetail = builder.znwReportDetail;
		relativeReportUri = builder.relativeReportUri;
		reportDataLogicBlock = builder.reportDataLogicBlock;

		batchJobId = builder.asyncJobId;
		reportExecRequest = builder.reportExecRequest;
		username = builder.username;

		postProcessingTable = builder.postProcessingTable;
		postProcessingNwId = builder.postProcessingNwId;

		errorMessage = builder.errorMessage;
		updatedDate = builder.updatedDate;
		parametersPreFormatted = builder.parametersPreFormatted;

		jobCompositionSubmissionId = builder.jobCompositionSubmissionId;
		jobCompositionNotifyUser = builder.jobCompositionNotifyUser;
		reportApplyFlatDataSecurity = builder.reportApplyFlatDataSecurity;
		reportLbPreProcessOnly = builder.reportLbPreProcessOnly;
		autoWorkflowTriggered = builder.autoWorkflowTriggered;
		reportSynonymApplication = builder.reportSynonymApplication;
		printerAdjustmentId = builder.printerAdjustmentId;
		family = builder.family;
		productModule = builder.productModule;
		outputFormats = builder.outputFormats;
		reportLocales = builder.reportLocales;
		reportType = builder.reportType;
		reportSetting = builder.reportSetting;
		reportLayoutName = builder.reportLayoutName;
	}

	@Override
	public void submitAsyncJob(NwContext nwCtx) throws NwException {
		final String NO_MESSAGE_DEF_TO_SEND = "";
		submitAsyncJob(nwCtx, NO_MESSAGE_DEF_TO_SEND, null);
	}

	@Override
	public void submitAsyncJob(NwContext nwCtx, String messageDefinitionName, Document messagePayload) throws NwException {
		if (getReportType().equals("composableReport")) {
			submitComposableReportJob(nwCtx);
			return;
		}

		Document doc = NwDataUtils.objectToDocument(reportExecRequest);
		// Put the ReportExecutionId into the Document for tracing purposes
		doc.put("ReportExecutionId", reportExecutionId);
		doc.put("_comment", "Only field used from this document is [ReportExecutionId]; the rest is to make debugging easier.");

		final String clientUrl;
		// The returned id is kept on this object and passed to finishSubmitBatchJob, which stores
		// it as ReportAsyncJobId.
		batchJobId = ReportBatchService.getService().queueReportBatchJob(nwCtx, reportExecutionId, messageDefinitionName, messagePayload);
		clientUrl = nwCtx.getZoneData().getClientURL();
		sendNotification(nwCtx, clientUrl, this, ReportingConstants.NotificationPrefix.SUBMITTED.toString(), null);
		finishSubmitBatchJob(nwCtx, batchJobId);
	}

	@Override
	public void submitAsyncJob(NwContext nwCtx, List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException {
		batchJobId = ReportBatchService.getService().queueReportBatchJob(nwCtx, reportExecutionId, dependencyJobIds, jobSubmissionParams);
		String clientUrl = nwCtx.getZoneData().getClientURL();
		sendNotification(nwCtx, clientUrl, this, ReportingConstants.NotificationPrefix.SUBMITTED.toString(), null);
		finishSubmitBatchJob(nwCtx, batchJobId);
	}

	/**
	 * Builds and queues a composable report job. The report JSON is the request's preview JSON
	 * when present, else the stored report's JSON. It is validated against its schema, its
	 * "content" entries become sections, it must have exactly one data source, and its optional
	 * "sort" entries become sort strings.
	 */
	private void submitComposableReportJob(NwContext nwCtx) throws NwException {
		// The stored report is looked up even when preview JSON is supplied, so a missing report
		// fails with REPORT_NOT_FOUND in either case.
		var report = getReportRecord(nwCtx, reportName);
		var reportJson = reportExecRequest.getPreviewJson() != null
				? reportExecRequest.getPreviewJson()
				: report.getReportJson();
		// Validation runs before any parsing, so schema problems surface as
		// ReportBuilderValidationException rather than as mapping errors further down.
		validateComposableJson(reportName, reportJson);

		List<ComposableReportSection> composableSections = new ArrayList<>();
		// Sections keep the order of the "content" list.
		for (var composableSection : reportJson.getDocumentList("content")) {
			composableSections.add(NwDataUtils.documentToObject(ComposableReportSection.class, composableSection));
		}

		var dataSources = reportJson.getDocumentList("dataSources");
		// Exactly one data source is accepted: a missing or empty list gives MISSING_DATA_SOURCES,
		// and a list of 3 gives MORE_THAN_ONE_DATA_SOURCE with "3" as its argument.
		if (dataSources == null) {
			throw new NwReportingRuntimeException(ComposableReportErrorCode.MISSING_DATA_SOURCES);
		} else if (dataSources.isEmpty()) {
			throw new NwReportingRuntimeException(ComposableReportErrorCode.MISSING_DATA_SOURCES);
		} else if (dataSources.size() > 1) {
			throw new NwReportingRuntimeException(ComposableReportErrorCode.MORE_THAN_ONE_DATA_SOURCE, Integer.toString(dataSources.size()));
		}
		List<NwReportQuerySort> dataSourceSort = new ArrayList<>();
		// Sorting is optional; with no "sort" key the job gets an empty sort list.
		var sortDocs = reportJson.getDocumentList("sort");
		if (sortDocs != null) {
			for (var sortDoc : sortDocs) {
				dataSourceSort.add(NwDataUtils.documentToObject(NwReportQuerySort.class, sortDoc));
			}
		}
		// Only the first and only data source is passed. The filter is whatever "filter" holds,
		// and a missing key gives null through Document.getDocument. Each sort is passed in its
		// toString form.
		batchJobId = ReportBatchService.getService().queueComposableReportBatchJob(nwCtx,
				dataSources.get(0), reportJson.getDocument("filter"),
				dataSourceSort.stream().map(NwReportQuerySort::toString).collect(Collectors.toList()),
				composableSections, reportJson, reportExecutionId);
		String clientUrl = nwCtx.getZoneData().getClientURL();
		sendNotification(nwCtx, clientUrl, this, ReportingConstants.NotificationPrefix.SUBMITTED.toString(), null);
		finishSubmitBatchJob(nwCtx, batchJobId);
	}

	/**
	 * ComposableReportSchemaVersion.of chooses the schema from the report name and the JSON
	 * itself. All issues are joined with ", " into one message, which is thrown together with the
	 * report name.
	 */
	private void validateComposableJson(String reportName, Document json) {
		var issues = ComposableReportSchemaVersion.of(reportName, json).validate(json.toJson());
		if (!issues.isEmpty()) {
			var issuesString = issues.stream().map(JsonSchemaValidator.ValidationIssue::toString).collect(Collectors.joining(", "));
			throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_COMPOSABLE_REPORT_JSON, issuesString, reportName);
		}
	}

	/**
	 * Writes only ReportAsyncJobId to the row whose nwId is this execution's id, as a patch so
	 * other columns stay as they are. It uses its own uncached connection and commits before the
	 * connection is closed. Any NwException is rethrown as REPORT_EXECUTIONS_RECORD_UPDATE_FAILED
	 * with the job id.
	 */
	private void finishSubmitBatchJob(NwContext nwCtx, final String asyncJobId) throws NwReportingException {
		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
			final Document updateDoc = new Document("ReportAsyncJobId", asyncJobId);
			new NwDbUpdateStatementLowLevelBuilder(nwCtx, ReportDbConstants.REPORT_EXECUTIONS_TABLE_DB_ENTRY, updateDoc)
					.setNwIdFilterCriteria(reportExecutionId)
					.setPatchMode(true)
					.build()
					.execute(conn);
			conn.commit();
		} catch (NwException ex) {
			throw new NwReportingException(ex, ReportingErrorCode.REPORT_EXECUTIONS_RECORD_UPDATE_FAILED, asyncJobId);
		}
	}

	/**
	 * Turns a request into an unsaved SUBMITTED execution for the current user. It reads the
	 * stored report for the logic block, family, module and synonym application, and reads the
	 * report's setting records. Nothing is written here.
	 */
	static ReportExecution buildReportExecution(NwContext nwUserCtx, ReportExecRequest req) throws NwException {
		final String reportName;
		// Name precedence: the request's report name, then the name looked up from its app name,
		// else SUBMISSION_NO_REPORT_TO_EXECUTE.
		if (!StringUtils.isEmpty(req.getReportName())) {
			reportName = req.getReportName();
		} else if (!StringUtils.isEmpty(req.getReportAppName())) {
			reportName = ReportUtilities.getReportNameFromApp(req.getReportAppName(), nwUserCtx);
		} else {
			throw new NwReportingRuntimeException(ReportingErrorCode.SUBMISSION_NO_REPORT_TO_EXECUTE);
		}

		// The schema placeholders are added to a new Document built from the request parameters,
		// not to the request's own map.
		final var reportParams = new Document(req.getParameters());
		// Schema name placeholders
		reportParams.put("NwSchema", Collections.singletonList("__NW_SCHEMA__"));
		reportParams.put("NwSchemaCore", Collections.singletonList("__NW_SCHEMA_CORE__"));

		var reportAppTitle = req.getReportAppTitle();
		// The report name becomes the title only when both app title and app name are empty.
		// Example: name "Sales" with no app and no title gives the title "Sales". App name
		// "SalesApp" with no title keeps the title empty, and preSerialization later rejects it.
		if (StringUtils.isEmpty(reportAppTitle) && StringUtils.isEmpty(req.getReportAppName()))	reportAppTitle = reportName;

		final var report = getReportRecord(nwUserCtx, reportName);
		// Preview JSON overrides the stored JSON here as well, so a preview can change the
		// detected report type.
		final var reportJson = req.getPreviewJson() != null ? req.getPreviewJson() : report.getReportJson();
		// With no JSON, or a missing or empty "reportType", the type is "report".
		String reportType = "report";
		if (reportJson != null) {
			reportType = reportJson.getString("reportType");
		}
		if (StringUtils.isEmpty(reportType)) {
			reportType = "report";
		}
		// Gives "" rather than null when the report has no data logic block.
		final String reportDataLogicBlock = populateReportDataLogicBlock(report);

		final Boolean reportLogicBlockPreProcessOnly = report.isReportLbPreProcessingOnly();
		final String family = report.getFamily();
		final String productModule = report.getProductModule();

		// The report's own synonym application wins; otherwise the request's app name is used,
		// which may itself be empty.
		final String reportSynonymApplication = StringUtils.isNotEmpty(report.getReportSynonymApplication())
				? report.getReportSynonymApplication()
				: req.getReportAppName();

		final Boolean autoWorkflowTriggered = nwUserCtx.isWorkflowAutoHandler();

		// merged default and execution report settings
		final var defaultSetting = ReportSetting.fetchByReportName(nwUserCtx, reportName);
		final String execReqReportSettingName = reportParams.getString("ReportSettingNameTextTL");
		final var mergedSetting = StringUtils.isNotEmpty(execReqReportSettingName)
				? ReportSetting.merge(ReportSetting.fetchBySettingName(nwUserCtx, execReqReportSettingName), defaultSetting)
				: defaultSetting;

		return new ReportExecutionBuilder()
				.setReportExecutionStatus(ReportExecutionStatus.SUBMITTED)
				.setReportName(reportName)
				.setReportParameters(reportParams)
				.setReportExecRequest(req)
				.setUsername(nwUserCtx.getUser())
				.setReportVersion(req.getReportVersion())
				.setReportAppName(req.getReportAppName())
				.setReportAppTitle(reportAppTitle)
				.setPostProcessingTable(req.getPostProcessingTable())
				.setPostProcessingNwId(req.getPostProcessingNwId())
				.setJobCompositionSubmissionId(req.getJobCompositionSubmissionId())
				.setJobCompositionNotifyUser(req.getJobCompositionNotifyUser())
				.setReportDataLogicBlock(reportDataLogicBlock)
				.setReportLbPreProcessOnly(reportLogicBlockPreProcessOnly)
				.setAutoWorkflowTriggered(autoWorkflowTriggered)
				.setReportSynonymApplication(reportSynonymApplication)
				.setFamily(family)
				.setProductModule(productModule)
				.setReportType(reportType)
				.setReportSetting(mergedSetting)
				.setReportLayoutName(reportParams.getString("ReportLayoutTextTL"))
				.build();
	}

	/**
	 * Never returns null: a missing report raises REPORT_NOT_FOUND with the name.
	 */
	static @NonNull Report getReportRecord(NwContext nwCtx, String reportName)throws NwException {
		final Report reportRecord = ReportUtilities.queryReportByName(nwCtx, reportName);
		if (reportRecord == null) throw new NwReportingException(ReportingErrorCode.REPORT_NOT_FOUND, reportName);
		return reportRecord;
	}

	/**
	 * Normalizes a null or empty logic block to "".
	 */
	private static @NonNull String populateReportDataLogicBlock(Report report) {
		return !StringUtils.isEmpty(report.getReportDataLogicBlock())
				? report.getReportDataLogicBlock()
				: "";
	}

	/**
	 * Edits the execution's parameters in place; only NwReportingFields is touched. A non-string
	 * value is turned into a string first, and a null or empty value leaves the map unchanged.
	 * Whatever ReportUtilities.filterTokenFields returns replaces the entry.
	 */
	static void removeSensitiveFieldsFromRequest(ReportExecution reportExecution) {
		if (reportExecution.getReportParameters() != null) {
			final Map<String, Object> reportParameters = reportExecution.getReportParameters();
			final String refreshParam = Objects.toString(reportParameters.get("NwReportingFields"), null);
			if (!StringUtils.isEmpty(refreshParam)) {
				reportParameters.put("NwReportingFields", ReportUtilities.filterTokenFields(refreshParam));
			}
		}
	}

	/**
	 * Writes into the shared parameters Document, so the value is seen by later serialization,
	 * notifications and formatParameters.
	 */
	void addParameter(final String key, final Object value) {
		reportParameters.put(key, value);
	}

	/**
	 * Builds a compact JSON string of status, id, report name, app name and version;
	 * reportExecutionStatus must be set because toString is called on it.
	 */
	String generateTextSummary() {
		return new Document()
				.append("ReportExecutionStatus", reportExecutionStatus.toString())
				.append("ReportExecutionId", reportExecutionId)
				.append("ReportName", reportName)
				.append("ReportAppName", reportAppName)
				.append("ReportVersion", reportVersion)
				.toJson();
	}

	String getReportAppTitle(){
		return reportAppTitle;
	}

	public String getRelativeReportUri() {
		return this.relativeReportUri;
	}

	public ReportExecutionStatus getReportExecutionStatus() {
		return this.reportExecutionStatus;
	}

	ZnwReportDetail getZnwReportDetail() {
		return this.znwReportDetail;
	}

	/**
	 * Returns the same Document as getReportParametersDoc, only typed as a Map.
	 */
	Map<String,Object> getReportParameters() {
		return this.reportParameters;
	}

	Document getReportParametersDoc() {
		return this.reportParameters;
	}

	/**
	 * Replaces the reference; the object passed in is not copied.
	 */
	public void setReportParameters(Document reportParameters) {
		this.reportParameters = reportParameters;
	}

	ReportExecRequest getReportExecRequest() {
		return this.reportExecRequest;
	}

	String getUsername() {
		return this.username;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getReportVersion(){
		return this.reportVersion;
	}

	public String getReportAppName(){
		return this.reportAppName;
	}

	public String getReportName() {
		return this.reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	private void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getUpdatedDate(){
		return updatedDate;
	}

	private void setUpdatedDate(final String updatedDate){
		this.updatedDate = updatedDate;
	}

	/**
	 * A null flag reads as false here, and the other Boolean getters below do the same.
	 */
	public Boolean isParametersPreFormatted() {
		return this.parametersPreFormatted != null ? this.parametersPreFormatted : false;
	}

	public void setParametersPreFormatted(Boolean parametersPreFormatted) {
		this.parametersPreFormatted = parametersPreFormatted;
	}

	public String getJobCompositionSubmissionId() {
		return this.jobCompositionSubmissionId;
	}

	public String getJobCompositionNotifyUser() {
		return this.jobCompositionNotifyUser;
	}

	public String getReportDataLogicBlock() {
		return this.reportDataLogicBlock;
	}

	public Boolean isReportLbPreProcessOnly() {
		return this.reportLbPreProcessOnly != null ? this.reportLbPreProcessOnly : false;
	}

	public Boolean isReportApplyFlatDataSecurity() {
		return this.reportApplyFlatDataSecurity != null ? this.reportApplyFlatDataSecurity : false;
	}

	public Boolean isAutoWorkflowTriggered() {
		return this.autoWorkflowTriggered != null ? this.autoWorkflowTriggered : false;
	}

	public String getReportSynonymApplication() {
		return this.reportSynonymApplication;
	}

	public String getPrinterAdjustmentId() {
		return this.printerAdjustmentId;
	}

	public String getFamily() { return this.family; }

	public String getProductModule() { return this.productModule; }

	public List<String> getReportLocales() { return this.reportLocales; }

	public String getReportType() {
		return this.reportType;
	}

	public void setOutputFormats(List<ReportOutputType> outputFormats) {
		this.outputFormats = outputFormats;
	}

	public List<ReportOutputType> getOutputFormats() {
		return this.outputFormats;
	}

	public ReportSetting getReportSetting() {
		return this.reportSetting;
	}

	public String getReportLayoutName() {
		return this.reportLayoutName;
	}

	/**
	 * Patches the stored row with the fields of updateReportExecution and returns a fresh copy
	 * read back from the store. Error text from this object is prepended, token fields are
	 * stripped from the update's parameters and its UpdatedDate is stamped, which changes the
	 * argument itself. Secure fields are encrypted before the write. Failures are thrown unchecked
	 * as ERROR_DESERIALIZING_REPORT_EXEC.
	 */
	public ReportExecution updateStatus(
			@NonNull final ReportExecution updateReportExecution,
			@NonNull final NwContext nwCtx) {
		// Joins only when both messages are non-empty: stored "A" and new "B" give "A\nB". If
		// either is empty, the update's message is left as it is.
		if(!StringUtils.isEmpty(updateReportExecution.getErrorMessage()) && !StringUtils.isEmpty(this.getErrorMessage()))
			updateReportExecution.setErrorMessage(this.getErrorMessage()+"\n"+updateReportExecution.getErrorMessage());

		removeSensitiveFieldsFromRequest(updateReportExecution);

		updateReportExecution.setUpdatedDate(ReportUtilities.getCurrentIsoDate());

		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
			final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "ReportExecutions");

			final Document updateDoc = NwDataUtils.objectToDocument(updateReportExecution);
			// This object's id is used first and the update's id second;
			// Objects.requireNonNullElse throws NullPointerException if both are null.
			final String reportExecId = Objects.requireNonNullElse(this.reportExecutionId, updateReportExecution.getReportExecutionId());

			// Encryption works on the serialized Document, so the in-memory update object keeps
			// plain values.
			EncryptedFieldsUtils.encryptSecureFields(bdm, updateDoc, false);

			// Patch mode updates only the keys present in updateDoc on the row whose nwId is
			// reportExecId.
			new NwDbUpdateStatementLowLevelBuilder(nwCtx, ReportDbConstants.REPORT_EXECUTIONS_TABLE_DB_ENTRY, updateDoc)
				.setNwIdFilterCriteria(reportExecId)
				.setPatchMode(true)
				.setSkipNateProcessing(true)
				.build()
				.execute(conn);
			conn.commit();

			// Reads back on the same connection after the commit, so the result holds the stored,
			// merged state with its secure fields decrypted.
			return getReportExecutionById(reportExecId, nwCtx, conn);
		} catch (NwException ex) {
			throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_DESERIALIZING_REPORT_EXEC);
		}
	}

	/**
	 * Same as the full overload with no extra payload details.
	 */
	static void sendNotification(final NwContext nwRepCtx,
	                             final String clientUrl,
	                             final ReportExecution reportExecution,
	                             final String notificationMessage,
	                             final String details) throws NwException {
		sendNotification(nwRepCtx, clientUrl, reportExecution, notificationMessage, details, null);
	}

	/**
	 * Builds one notification from the execution's status and names and sends it to the context's
	 * tenant and user through the legacy and websocket channel. A non-empty job-composition notify
	 * user then gets a copy, plus one more copy under that user's tenant when it differs. The
	 * execution's parameters and request must be non-null, since both are read.
	 */
	static void sendNotification(final NwContext nwRepCtx,
	                             final String clientUrl,
	                             final ReportExecution reportExecution,
	                             final String notificationMessage,
	                             final String details, final Document payloadDetails) throws NwException {
		// The websocket payload carries app name, version, the ReportTitle parameter, execution id
		// and updated date; payloadDetails, when given, is nested under "Details".
		final Document messagePayload = new Document("ReportAppName", reportExecution.getReportAppName())
				.append("ReportVersion", reportExecution.getReportVersion())
				.append("ReportTitle", reportExecution.getReportParameters().get("ReportTitle"))
				.append("ReportExecutionId", reportExecution.getReportExecutionId())
				.append("UpdatedDate", reportExecution.getUpdatedDate());

		if (payloadDetails != null) messagePayload.append("Details", payloadDetails);

		final String messageSummary = reportExecution.getNotificationSummary();
		final String messageDetails = reportExecution.getNotificationDetails();
		// A caller's details are followed by the standard details. Example: "Queued" becomes
		// "Queued.. Report application: [R]; ..."; with null details only the standard text is
		// used.
		String details_ = details;
		if (details_ == null) {
			details_ = messageDetails;
		} else {
			details_ = details_ + ".. " + messageDetails;
		}

		// The enum text is lower-cased and then capitalized, so SUBMITTED becomes "Submitted".
		final String status = StringUtils.capitalize(reportExecution.getReportExecutionStatus().toString().toLowerCase());
		final NwNotification notify = new NwNotification("Unsent", "System")
				.setNotificationType(notificationMessage)
				.setMessage(messageSummary).setMessageDetails(details_).setMessageStatus(status)
				.setTenantId(nwRepCtx.getTenant()).setUserName(nwRepCtx.getUser())
				.setNotificationPayloadType(WebSocketMessagePayloadType.ReportAsync.toString())
				.setNotificationPayload(messagePayload);

		// Notifications are hidden when the request sets showNotifications to false, or the
		// parameters set ReportNotificationsDisable to true; a null showNotifications does not
		// hide them.
		final boolean execRequestHideNotifications = reportExecution.reportExecRequest.getShowNotifications() != null
			&& !reportExecution.reportExecRequest.getShowNotifications();
		final boolean inputParamHideNotifications = reportExecution.getReportParameters().containsKey("ReportNotificationsDisable")
			&& (Boolean) reportExecution.getReportParameters().get("ReportNotificationsDisable");
		if (execRequestHideNotifications || inputParamHideNotifications) {
			notify.setHideFromUser(true);
		}

		// Link choice: SUCCESS with an app name links to the app's container form with the
		// execution id, title and optional version and display. No app name, or FAILURE, links to
		// the ReportExecutions detail form by nwId. Any other status with an app name, such as
		// SUBMITTED, gets no link.
		if (reportExecution.getReportExecutionStatus() == ReportExecutionStatus.SUCCESS &&
				StringUtils.isNotEmpty(reportExecution.getReportAppName())) {
			final DrillLinkBuilder linkBuilder =
					new DrillLinkBuilder(reportExecution.getReportAppName(), DrillLinkBuilder.DrillLinkFormType.container,
							nwRepCtx.getLifecycle(), nwRepCtx.getZone())
							.setParam("ReportExecutionId", reportExecution.getReportExecutionId())
							.setParam("ReportAppTitle", reportExecution.getReportAppTitle());
			if (!StringUtils.isEmpty(reportExecution.getReportVersion())) {
				linkBuilder.setParam("ReportVersion", reportExecution.getReportVersion());
			}
			if (!StringUtils.isEmpty(reportExecution.getReportParametersDoc().getString("ReportDisplay"))) {
				linkBuilder.setParam("ReportDisplay", reportExecution.getReportParametersDoc().getString("ReportDisplay"));
			}
			notify.setLink(linkBuilder
					.toLink(clientUrl));
		}
		else if (StringUtils.isEmpty(reportExecution.getReportAppName()) ||
				reportExecution.getReportExecutionStatus() == ReportExecutionStatus.FAILURE) {
			final DrillLinkBuilder linkBuilder =
					new DrillLinkBuilder("ReportExecutions",
							DrillLinkBuilder.DrillLinkFormType.detail,
							nwRepCtx.getLifecycle(), nwRepCtx.getZone())
							.setParam("nwId", reportExecution.getReportExecutionId());
			notify.setLink(linkBuilder
					.toLink(clientUrl));
		}

		// The first send goes to the context user and tenant set above, before the notification
		// object is changed for the notify user.
		ServerNotification.sendLegacyNotificationAndPublishToWebsocket(nwRepCtx, NwDataUtils.objectToDocument(notify));

		// The same notification object is reused: setting the user name and then the tenant
		// changes it for each later send. These copies go through
		// ServerNotification.sendNotification, not the websocket publish.
		if (!StringUtils.isEmpty(reportExecution.getJobCompositionNotifyUser())) {
			notify.setUserName(reportExecution.getJobCompositionNotifyUser());
			ServerNotification.sendNotification(nwRepCtx, NwDataUtils.objectToDocument(notify));

			// Also send the notification to the notify user's own tenant when it differs from the current one.
			try {
				// The notify user's tenant is read from the nwTenantStripe field of that user's
				// record.
				final String userRecordTenant = AuthenticationHandler.getUserRecord(reportExecution.getJobCompositionNotifyUser())
					.getString("nwTenantStripe");
				if (!StringUtils.equals(nwRepCtx.getTenant(), userRecordTenant)) {
					notify.setTenantId(userRecordTenant);
					ServerNotification.sendNotification(nwRepCtx, NwDataUtils.objectToDocument(notify));
				}
			} catch (NwException ex) {
				final String error = String.format("Error obtaining user record for Job Composer Notify User when running report [%s]. Base tenant notification failed to send: reportExecutionId = %s, Message = %s", 
						reportExecution.jobCompositionNotifyUser, reportExecution.reportExecutionId, NwDataUtils.objectToDocument(notify).toJson());
				NwServerLogger.warning(() -> error, ex);
			}
		}
	}

	public String getPostProcessingTable() {
		return this.postProcessingTable;
	}

	public String getPostProcessingNwId() {
		return this.postProcessingNwId;
	}

	/**
	 * Uses the app title if present, else the report name, then a version or title suffix.
	 * Example: title "Sales" with version "2" gives "Sales (2)".
	 */
	public String getNotificationSummary() {
		if (StringUtils.isNotEmpty(reportAppTitle)) {
			return reportAppTitle + getReportVersionTitleIdentifierForNotification(true);
		} else {
			return reportName + getReportVersionTitleIdentifierForNotification(true);
		}
	}

	/**
	 * Example: no app name, report name "R", no version and a ReportTitle of "Q" give "Report
	 * application: [R]; Report title: [Q]; Export formats: " followed by
	 * ReportingConstants.DEFAULT_EXPORT_FORMATS.
	 */
	String getNotificationDetails() {
		String appReportNameIdentifier = StringUtils.isEmpty(reportAppName) ? reportName : reportAppName;
		String details = "Report application: [" + appReportNameIdentifier + "];";
		details += getReportVersionTitleIdentifierForNotification(false);
		details += " Export formats: " + ReportingConstants.DEFAULT_EXPORT_FORMATS;
		return details;
	}

	private String getReportVersionTitleIdentifierForNotification(boolean summary) {
		// append report version if present, else report title if present, else no identifier
		if (!StringUtils.isEmpty(reportVersion)) {
			return summary ? " (" + reportVersion + ")" : " Report version: [" + reportVersion + "];";
		} else {
			// The title comes from the original request's parameters, not the execution's possibly
			// reformatted reportParameters.
			String reportTitle = (String) this.getReportExecRequest().getParameters().getOrDefault("ReportTitle", "");
			if (!StringUtils.isEmpty(reportTitle)) {
				return summary ? " (" + reportTitle + ")" : " Report title: [" + reportTitle + "];";
			} else {
				return "";
			}
		}
	}

	/**
	 * Opens a connection through getConnection rather than the uncached connection used for
	 * writes, and closes it after the read.
	 */
	public static ReportExecution getReportExecutionById(final String nwId, NwContext ctx) throws NwException {
		try(NwDbConnection nwDbConn = NwDbConnection.getConnection(ctx, BdmType.TENANT)) {
			return getReportExecutionById(nwId, ctx, nwDbConn);
		}
	}

	/**
	 * Fetches at most one row by nwId; no row raises MISSING_REPORT_EXECUTION with the id, tenant
	 * and user. Secure fields are decrypted before mapping. The row is mapped onto
	 * ReportExecutionBuilder, so ReportAsyncJobId lands in batchJobId and patchMode stays false.
	 */
	private static ReportExecution getReportExecutionById(final String nwId, NwContext ctx, NwDbConnection nwDbConn) throws NwException {
		try (final NwDbQueryResultSet nwquery = new NwDbQueryStatementLowLevelBuilder(ctx,
					ReportDbConstants.REPORT_EXECUTIONS_TABLE_DB_ENTRY)
				.setNwIdFilterCriteria(nwId)
				.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
				.build()
				.execute(nwDbConn)) {
			if (!nwquery.hasNext())
				throw new NwReportingException(ReportingErrorCode.MISSING_REPORT_EXECUTION, nwId, ctx.getTenant(), ctx.getUser());

			Document rowData = nwquery.next();

			final BdmProcessor bdm =  BdmProcessor.createBdmProcessor(ctx, "ReportExecutions");
			EncryptedFieldsUtils.decryptSecureFields(ctx, bdm, rowData);

			return NwDataUtils.documentToObject(ReportExecution.ReportExecutionBuilder.class, rowData).build();
		}
	}

	/**
	 * Replaces reportParameters with whatever ReportUtilities.formatReportParams returns, unless
	 * the pre-formatted flag is true.
	 */
	void formatParameters(NwContext nwCtx) throws NwException{
		if(isParametersPreFormatted()){
			return;
		}

		this.reportParameters = ReportUtilities.formatReportParams(nwCtx, this.reportParameters);
	}

	/**
	 * Also the target for deserializing stored rows, so its keys must match those of
	 * ReportExecution. It adds nwId and ReportAsyncJobId, which map to the inherited id and job-id
	 * fields.
	 */
	@NwDataEnabled
	public static class ReportExecutionBuilder {

		@NwDataField(key = "nwId", nullable = true)
		private String reportExecutionId;
		@NwDataField(key = "ReportExecutionStatus", nullable = true)
		private ReportExecutionStatus reportExecutionStatus;
		@NwDataField(key="AppliedReportSetting", nullable = true)
		private ReportSetting reportSetting;
		@NwDataField(key="ReportAlternateLayoutName", nullable = true)
		private String reportLayoutName;
		@NwDataField(key = "ReportName", nullable = true)
		private String reportName;
		@NwDataField(key = "ReportAppName", nullable = true)
		private String reportAppName;
		@NwDataField(key = "ReportAppTitle", nullable = true)
		private String reportAppTitle;
		@NwDataField(key = "ReportVersion", nullable = true)
		private String reportVersion;
		@NwDataField(key = "ReportParametersObject", nullable = true)
		private Document reportParameters;
		@NwDataField(key = "znwReportDetail", nullable = true)
		private ZnwReportDetail znwReportDetail;
		@NwDataField(key = "ReportRelativeUri", nullable = true)
		private String relativeReportUri;
		@NwDataField(key = "ReportDataLogicBlock", nullable = true)
		private String reportDataLogicBlock;
		/**
		 * Filled from the stored ReportAsyncJobId written by finishSubmitBatchJob; build copies it
		 * into batchJobId.
		 */
		@NwDataField(key = "ReportAsyncJobId", nullable = true)
		private String asyncJobId;
		@NwDataField(key = "JobDetails", nullable = true)
		private ReportExecRequest reportExecRequest;
		@NwDataField(key = "ReportUser", nullable = true)
		private String username;
		@NwDataField(key = "ReportExecutionErrors", nullable = true)
		private String errorMessage;
		@NwDataField(key = "UpdatedDate", nullable = true)
		private String updatedDate;		//ISO strings..
		@NwDataField(key = "ReportParametersPreFormatted", nullable = true)
		private Boolean parametersPreFormatted;
		@NwDataField(key = "ReportPostProcessingTable", nullable = true)
		private String postProcessingTable;
		@NwDataField(key = "ReportPostProcessingNwId", nullable = true)
		private String postProcessingNwId;
		@NwDataField(key = "JobCompositionSubmissionId", nullable = true)
		private String jobCompositionSubmissionId;
		@NwDataField(key = "JobCompositionNotifyUser", nullable=true)
		private String jobCompositionNotifyUser;
		@NwDataField(key = "ReportLbPreProcessOnly", nullable = true)
		private Boolean reportLbPreProcessOnly;
		@NwDataField(key = "ReportApplyFlatDataSecurity", nullable = true)
		private Boolean reportApplyFlatDataSecurity;
		@NwDataField(key = "ReportAutoWorkflowTriggered", nullable = true)
		private Boolean autoWorkflowTriggered;
		@NwDataField(key = "ReportSynonymApplication", nullable = true)
		private String reportSynonymApplication;
		@NwDataField(key = "PrinterAdjustmentId", nullable = true)
		private String printerAdjustmentId;
		@NwDataField(key = "SystemGroup", nullable = true)
		private String family;
		@NwDataField(key = "ProductModule", nullable = true)
		private String productModule;
		@NwDataField(key = "ReportAvailableOutputTypes", nullable = true)
		private List<ReportOutputType> outputFormats;
		@NwDataField(key = "ReportLocales", nullable = true)
		private List<String> reportLocales;
		@NwDataField(key = "ReportType", nullable = true)
		private String reportType;

		/**
		 * Carries no NwDataField key, so objects read from the store keep false and their name
		 * checks apply.
		 */
		private boolean patchMode = false;

		/**
		 * Each call creates a new execution that shares this builder's Document, lists and request
		 * objects.
		 */
		public ReportExecution build() {
			return new ReportExecution(this);
		}

		public ReportExecutionBuilder setPatchMode(final boolean patchMode) {
			this.patchMode = patchMode;
			return this;
		}

		public ReportExecutionBuilder setReportExecutionId(final String reportExecutionId) {
			this.reportExecutionId = reportExecutionId;
			return this;
		}

		public ReportExecutionBuilder setReportExecutionStatus(final ReportExecutionStatus reportExecutionStatus) {
			this.reportExecutionStatus = reportExecutionStatus;
			return this;
		}

		public ReportExecutionBuilder setZnwReportDetail(final ZnwReportDetail znwReportDetail) {
			this.znwReportDetail = znwReportDetail;
			return this;
		}

		/**
		 * Wraps the given map in a new Document, so the built execution holds a Document even when
		 * a plain Map is passed.
		 */
		public ReportExecutionBuilder setReportParameters(final Map<String, Object> reportParameters) {
			this.reportParameters = new Document(reportParameters);
			return this;
		}

		public ReportExecutionBuilder setAsyncJobId(final String asyncJobId) {
			this.asyncJobId = asyncJobId;
			return this;
		}

		public ReportExecutionBuilder setReportExecRequest(final ReportExecRequest req) {
			this.reportExecRequest = req;
			return this;
		}

		public ReportExecutionBuilder setUsername(final String username) {
			this.username = username;
			return this;
		}

		public ReportExecutionBuilder setRelativeReportUri(final String relativeReportUri) {
			this.relativeReportUri = relativeReportUri;
			return this;
		}

		public ReportExecutionBuilder setErrorMessage(final String errorMessage) {
			this.errorMessage = errorMessage;
			return this;
		}

		public ReportExecutionBuilder setReportVersion(final String reportVersion){
			this.reportVersion = reportVersion;
			return this;
		}

		public ReportExecutionBuilder setReportAppName(final String reportAppName){
			this.reportAppName = reportAppName;
			return this;
		}

		public ReportExecutionBuilder setReportAppTitle(final String reportAppTitle){
			this.reportAppTitle = reportAppTitle;
			return this;
		}

		public ReportExecutionBuilder setPostProcessingTable(final String postProcessingTable) {
			this.postProcessingTable = postProcessingTable;
			return this;
		}

		public ReportExecutionBuilder setPostProcessingNwId(final String postProcessingNwId) {
			this.postProcessingNwId = postProcessingNwId;
			return this;
		}

		public ReportExecutionBuilder setJobCompositionSubmissionId(final String jobCompositionSubmissionId) {
			this.jobCompositionSubmissionId = jobCompositionSubmissionId;
			return this;
		}

		public ReportExecutionBuilder setJobCompositionNotifyUser(final String jobCompositionNotifyUser) {
			this.jobCompositionNotifyUser = jobCompositionNotifyUser;
			return this;
		}

		public ReportExecutionBuilder setReportDataLogicBlock(final String reportDataLogicBlock) {
			this.reportDataLogicBlock = reportDataLogicBlock;
			return this;
		}

		public ReportExecutionBuilder setParametersPreFormatted(final Boolean parametersPreFormatted) {
			this.parametersPreFormatted = parametersPreFormatted;
			return this;
		}

		public ReportExecutionBuilder setReportLbPreProcessOnly(final Boolean reportLbPreProcessOnly) {
			this.reportLbPreProcessOnly = reportLbPreProcessOnly;
			return this;
		}

		public ReportExecutionBuilder setReportApplyFlatDataSecurity(final Boolean reportApplyFlatDataSecurity) {
			this.reportApplyFlatDataSecurity = reportApplyFlatDataSecurity;
			return this;
		}

		public ReportExecutionBuilder setAutoWorkflowTriggered(final Boolean autoWorkflowTriggered) {
			this.autoWorkflowTriggered = autoWorkflowTriggered;
			return this;
		}

		public ReportExecutionBuilder setReportName(final String reportName) {
			this.reportName = reportName;
			return this;
		}

		public ReportExecutionBuilder setReportSynonymApplication(final String reportSynonymApplication) {
			this.reportSynonymApplication = reportSynonymApplication;
			return this;
		}

		public ReportExecutionBuilder setPrinterAdjustmentId(final String printerAdjustmentId) {
			this.printerAdjustmentId = printerAdjustmentId;
			return this;
		}

		public ReportExecutionBuilder setFamily(final String family) {
			this.family = family;
			return this;
		}

		public ReportExecutionBuilder setProductModule(final String productModule) {
			this.productModule = productModule;
			return this;
		}

		/**
		 * Stored by reference; later edits to the list are seen by executions built from this
		 * builder.
		 */
		public ReportExecutionBuilder setOutputFormats(final List<ReportOutputType> outputFormats) {
			this.outputFormats = outputFormats;
			return this;
		}

		public ReportExecutionBuilder setReportLocales(final List<String> reportLocales) {
			this.reportLocales = reportLocales;
			return this;
		}

		public ReportExecutionBuilder setReportType(final String reportType) {
			this.reportType = reportType;
			return this;
		}

		public ReportExecutionBuilder setReportSetting(@Nullable ReportSetting reportSetting) {
			this.reportSetting = reportSetting;
			return this;
		}

		public ReportExecutionBuilder setReportLayoutName(String reportLayoutName) {
			this.reportLayoutName = reportLayoutName;
			return this;
		}
	}
}
