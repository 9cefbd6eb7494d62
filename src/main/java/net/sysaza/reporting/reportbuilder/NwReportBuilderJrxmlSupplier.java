/*
 * Turns a report-builder JSON definition into JRXML for the report and for subreports nested up to
 * two levels, returning an unmodifiable map from escaped report name to JRXML text. get first
 * validates any ReportFilter and ReportSort overrides in the parameters, then generateJrxml
 * validates and upgrades each report's JSON, generates its subreports before itself, records an
 * engine artifact, and enriches the shared reportParams with values looked up for table-lookup
 * subfields. After generation the enriched parameters are patched onto the report execution when
 * an id is given, and the bucket definition found is added as a parameter. setReportSetting must
 * be called before get for the setting to reach each generator.
 */
package net.sysaza.reporting.reportbuilder;

import java.io.StringReader;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.reporting.LocaleUtils;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.bucketing.BucketDefinition;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.executions.ReportSetting;
import net.sysaza.reporting.jrxml.ReportBuilderJrxmlGenerator;
import net.sysaza.reporting.types.Report;
import net.sysaza.reporting.types.ReportEngineArtifact;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.json.JsonSchemaValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class exists to encapsulate generating and outputting the produced JRXML.
 */
public final class NwReportBuilderJrxmlSupplier implements Supplier<Map<String, String>> {
	/**
	 * Joins a parameter name to its lookup subfields, e.g. Customer_Address_City.
	 */
	private static final String SUBFIELD_DELIMITER = "_";

	private final NwContext nwContext;

	private final String reportAppName;

	private final String reportName;

	private final Document reportParams;

	/**
	 * Copied into every generated report's JSON as ReportApplyFlatDataSecurity, subreports
	 * included.
	 */
	private final boolean applyFlatDataSecurity;

	private final String rawJson;

	private final String reportExecutionId;

	/**
	 * Filled by each generateJrxml call, for the main report and subreports alike; get returns an
	 * unmodifiable view of it.
	 */
	private final Map<String, String> reportJrxml = new HashMap<>();

	/**
	 * Added only to the main report's parsed JSON; subreport JSON read from their reports does not
	 * receive it.
	 */
	private final boolean useColumns;

	private ReportSetting reportSetting;

	/**
	 * Set after a report's JRXML is generated if its JSON then holds _rbBucketDefinition; since
	 * subreports finish before their parent, the main report's value wins when both have one.
	 */
	private BucketDefinition bucketDefinition;

	public NwReportBuilderJrxmlSupplier(@NonNull final NwContext nwContext, @NonNull final String reportName,
										@Nullable final String reportAppName, @NonNull final String json,
										@NonNull final Document params, final boolean applyFlatDataSecurity,
										@Nullable final String reportExecutionId) {
		this(nwContext, reportName, reportAppName, json, params, applyFlatDataSecurity, reportExecutionId, false);
	}

	public NwReportBuilderJrxmlSupplier(@NonNull final NwContext nwContext, @NonNull final String reportName,
										@Nullable final String reportAppName, @NonNull final String json,
										@NonNull final Document params, final boolean applyFlatDataSecurity,
										@Nullable final String reportExecutionId, final boolean useColumns) {
		this.nwContext = Objects.requireNonNull(nwContext, "nwContext is required");
		this.reportName = Objects.requireNonNull(reportName, "reportName is required");
		rawJson = Objects.requireNonNull(json, "json is required");
		reportParams = Objects.requireNonNull(params, "params is required");
		this.applyFlatDataSecurity = applyFlatDataSecurity;
		this.reportAppName = reportAppName;
		this.reportExecutionId = reportExecutionId;
		this.useColumns = useColumns;
	}

	/**
	 * Returns this for chaining; the value is read when each report's generator is created inside
	 * get.
	 */
	public NwReportBuilderJrxmlSupplier setReportSetting(final ReportSetting reportSetting) {
		this.reportSetting = reportSetting;

		return this;
	}

	@Override
	public Map<String, String> get() {
		validateParams();

		// Parsed anew on each call, so useColumns is added to this copy and rawJson stays
		// unchanged.
		final Document parsedJson = Document.parse(rawJson);

		parsedJson.put("useColumns", useColumns);
		// Level 0 marks the main report, the only one that receives the caller's parameters.
		generateJrxml(reportName, parsedJson, 0, reportParams, reportAppName);

		// Runs after generation so the stored parameters include subfield values added by
		// fillParameterSubfields.
		updateReportExecutionParams();

		addBucketDefinitionParam();

		return Collections.unmodifiableMap(reportJrxml);
	}

	private void addBucketDefinitionParam() {
		// Stores null when no generated report supplied a bucket definition.
		reportParams.put("_rbBucketDefinition", bucketDefinition);
	}

	private void validateParams() {
		// An absent override is skipped; a present one must match the version-2 schema or
		// generation stops with all issues joined in one exception.
		final String filterOverride = reportParams.getString("ReportFilter");

		if (filterOverride != null) {
			final List<JsonSchemaValidator.ValidationIssue> filterIssues = JsonSchemaValidator.getInstance()
					.validate(new StringReader(filterOverride),
							"net/sysaza/reporting/schemas/report/2/report-filter-schema-version-2.json");

			if (!filterIssues.isEmpty()) {
				final String issuesString = filterIssues
						.stream()
						.map(Object::toString)
						.collect(Collectors.joining(", "));

				throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_FILTER_JSON,
						issuesString, reportName);
			}
		}

		final String sortOverride = reportParams.getString("ReportSort");

		if (sortOverride != null) {
			final List<JsonSchemaValidator.ValidationIssue> sortIssues = JsonSchemaValidator.getInstance()
					.validate(new StringReader(sortOverride),
							"net/sysaza/reporting/schemas/report/2/report-sort-schema-version-2.json");

			if (!sortIssues.isEmpty()) {
				final String issuesString = sortIssues
						.stream()
						.map(Object::toString)
						.collect(Collectors.joining(", "));

				throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_SORT_JSON,
						issuesString, reportName);
			}
		}
	}

	/**
	 * The schema version is read from the JSON itself, and every issue found is joined with ", "
	 * into one validation exception.
	 */
	private void validate(final String reportName, final Document json) {
		final List<JsonSchemaValidator.ValidationIssue> issues = ReportBuilderSchemaVersion.of(reportName, json)
				.validate(json.toJson());

		if (!issues.isEmpty()) {
			final String issuesString = issues
							.stream()
							.map(Object::toString)
							.collect(Collectors.joining(", "));

			throw new ReportBuilderValidationException(ReportBuilderErrorCode.INVALID_REPORT_JSON,
													   issuesString, reportName);
		}
	}

	private Document generateJrxml(final String name, final Document jsonObjFromDB,
			final int subreportNestingLevel, final Document reportGenerationParams, final String reportAppName) {
		// Levels 0, 1 and 2 pass, so subreports may nest two deep below the main report; a third
		// level throws, naming the main report rather than the nested one.
		if (subreportNestingLevel > 2) {
			throw new NwReportingRuntimeException(ReportBuilderErrorCode.NESTED_SUBREPORTS_NOT_SUPPORTED, reportName);
		}

		validate(name, jsonObjFromDB);

		// The version is read before and after upgrading; only when the upgrade changed it is the
		// result validated again against the newer schema.
		final ReportBuilderSchemaVersion originalVersion = ReportBuilderSchemaVersion.of(name, jsonObjFromDB);
		final Document jsonObj = ReportBuilderSchemaUpgrade.upgradeToCurrent(name, jsonObjFromDB);
		final ReportBuilderSchemaVersion newVersion = ReportBuilderSchemaVersion.of(name, jsonObj);

		if (newVersion != originalVersion) {
			NwServerLogger.trace(
					() -> "Upgraded Report[" + name + "] json from " + originalVersion + " to " + newVersion);
			validate(name, jsonObj);
		}

		// Subreport names here already have the parent__child form, so the generated name reflects
		// the nesting path.
		jsonObj.put("generatedReportName",
				ReportUtilities.removeTrailingSlash(
								ReportUtilities.removeLeadingSlash(
										ReportUtilities.escapeJrsFolderUri(name))));
		jsonObj.put("ReportApplyFlatDataSecurity", applyFlatDataSecurity);

		// The flattened names drive fillParameterSubfields and are copied onto the parent's
		// subreport entry by processSubreports.
		jsonObj.put("parametersSet",
					flattenParametersList(jsonObj.getDocumentList("parameters")));

		// Subreports are generated first so their entries carry flattened parameter names before
		// this report's generator reads jsonObj.
		processSubreports(name, jsonObj, subreportNestingLevel, reportAppName);

		final ReportBuilderJrxmlGenerator generator = new ReportBuilderJrxmlGenerator(jsonObj, reportGenerationParams,
						reportAppName, reportSetting);
		final String jrxml = generator.fetch(nwContext).generate();

		// A later report whose escaped name matches an earlier one replaces its JRXML.
		reportJrxml.put(ReportUtilities.escapeJrsInvalidChars(name), jrxml);

		// Failures here are only logged, so generation carries on.
		insertReportEngineArtifactRecord(name, jrxml);

		// Runs at every nesting level but always reads and enriches the top-level reportParams,
		// not the empty document given to subreports.
		fillParameterSubfields(jsonObj);

		if (jsonObj.containsKey("_rbBucketDefinition")) {
			bucketDefinition = jsonObj
					.get("_rbBucketDefinition", BucketDefinition.class);
		}

		return jsonObj;
	}

	/**
	 * Get the reportJson for all Subreports, if any, and generate the JRXML for each of them
	 *
	 * @param jsonObj 					the report JSON for the main report
	 * @param currentAppName			will not be used if the subreport has its own app name specified
	 */
	@SuppressWarnings("checkstyle:LineLength")
	private void processSubreports(final String name, final Document jsonObj,
		final int subreportNestingLevel, final String currentAppName) {
		final List<Document> subreportList = jsonObj.getDocumentList("subreports");

		// A report without a subreports list adds no further JRXML.
		if (subreportList == null) { return; }

		for (final Document subreport : subreportList) {
			final String subreportName = subreport.getString("name");
			final Document reportJson;
			final String newReportAppName;

			try {
				final Report report = ReportUtilities.queryReportByName(nwContext, subreportName);

				if (report == null) {
					throw new NwReportingRuntimeException(ReportBuilderErrorCode.SUBREPORT_NOT_FOUND, subreportName);
				}

				// Only report-builder reports can be nested; externally defined ones are rejected.
				if (report.isReportExternallyDefined()) {
					throw new NwReportingRuntimeException(ReportBuilderErrorCode.SUBREPORT_NOT_REPORT_BUILDER);
				}

				reportJson = report.getReportJson();

				final List<Document> params = reportJson.getDocumentList("parameters");

				// Make sure the locale and logged-in user parameters are defined on the subreport
				if (!hasParameter(params, "ReportLocale")) {
					params.add(new Document("name", "ReportLocale"));
				}
				if (!hasParameter(params, "LoggedInUserAttribute_ClientURL")) {
					params.add(new Document("name", "LoggedInUserAttribute_ClientURL"));
				}
				if (!hasParameter(params, "LoggedInUserAttribute_Lifecycle")) {
					params.add(new Document("name", "LoggedInUserAttribute_Lifecycle"));
				}
				if (!hasParameter(params, "LoggedInUserAttribute_Zone")) {
					params.add(new Document("name", "LoggedInUserAttribute_Zone"));
				}
				if (!hasParameter(params, "LoggedInUserAttribute_Tenant")) {
					params.add(new Document("name", "LoggedInUserAttribute_Tenant"));
				}

				reportJson.put("parameters", params);

				// A non-empty synonym application on the subreport replaces the inherited app
				// name; otherwise the parent's is kept.
				newReportAppName = StringUtils.isNotEmpty(report.getReportSynonymApplication()) ?
								report.getReportSynonymApplication() : currentAppName;
			}
			catch (final NwException ex) {
				throw new NwReportingRuntimeException(ex, ReportBuilderErrorCode.ERROR_GENERATING_SUBREPORT,
												   subreportName);
			}

			// E.g. main report Sales with subreport Lines gives Sales__Lines, and a Detail nested
			// under it gives Sales__Lines__Detail.
			final String subreportKeyName = getSubReportName(name, subreportName);
			// Nested generation receives an empty parameter document instead of the caller's
			// parameters.
			final Document modifiedSubreportJson = generateJrxml(subreportKeyName, reportJson,
																 subreportNestingLevel + 1, new Document(),
																 newReportAppName);

			// Pass the subreport's flattened parameter names on to the subreport entry
			subreport.put("parameters",
						  modifiedSubreportJson.get("parametersSet"));
		}
	}

	@SuppressWarnings("unchecked")
	private void fillParameterSubfields(final Document postCreationJsonObj) {
		// generateJrxml stored a Set under parametersSet; an empty or missing one means there is
		// nothing to look up.
		final Set<String> flattenedParameters = postCreationJsonObj.get("parametersSet",
																	   Set.class);

		if (CollectionUtils.isEmpty(flattenedParameters)) { return; }

		final Map<String, Set<String>> parameterSubfieldsToAdd = obtainParameterSubfieldsToAdd(flattenedParameters);

		// Only base parameters the caller supplied are looked up; a data item with a related table
		// and a non-empty value triggers a one-row query whose fields fill the missing subfield
		// parameters.
		parameterSubfieldsToAdd.forEach((k, v) -> {
			if (reportParams.get(k) == null) { return; }

			final Document dataItemDoc;

			try {
				dataItemDoc = DataItemUtilities.readDataItem(nwContext, k, nwContext.getLifecycle());
			}
			catch (final NwSysDataAccessException ex) {
				// Print the report for field lookups where lookup information cannot be retrieved
				NwServerLogger.info(() -> "Unable to obtain data item info for report parameter: " + k);
				return;
			}

			// Defaults to empty, so a data item without a related table is skipped.
			final String relatedTableSchema = dataItemDoc.getString("RelatedTableSchema", "");

			if (StringUtils.isEmpty(relatedTableSchema)) { return; }

			final String filterValue = reportParams.getString(k);

			if (StringUtils.isEmpty(filterValue)) { return; }

			final BdmType bdmType;

			try {
				// The BDM type of the related table is needed both by the query builder and to
				// pick the connection.
				final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwContext, relatedTableSchema);

				bdmType = bdm.getBdmType();
			}
			catch (final NwException ex) {
				throw new NwReportingRuntimeException(ex, ReportingErrorCode.REPORT_PARAMETER_SUBFIELDS_ERROR_CREATING_BDM,
													  relatedTableSchema);
			}

			// Fetches at most one record whose NwID equals the supplied parameter value;
			// try-with-resources closes the result set.
			try (NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwContext,
							new AbstractMap.SimpleEntry<>(relatedTableSchema, bdmType)).setNwIdFilterCriteria(filterValue)
									.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build()
									.execute(NwDbConnection.getConnection(nwContext, bdmType))) {
				addReportParams(query, k, v);
			}
			catch (final NwException ex) {
				throw new NwReportingRuntimeException(ex, ReportingErrorCode.REPORT_PARAMETER_SUBFIELDS_ERROR_QUERYING_TL);
			}
		});
	}

	/**
	 * Determine what subfield values (if any) need to be added to the report parameters
	 *
	 * @param reportDefinedParameters				list of report builder report parameters, some of which may be subfields
	 * @return										a map of report parameter NwIDs to be queried to their subfield values to be added
	 */
	private Map<String, Set<String>> obtainParameterSubfieldsToAdd(final Set<String> reportDefinedParameters) {
		final Set<String> suppliedParameters = reportParams.keySet();

		final Map<String, Set<String>> parameterSubfieldsToAdd = new HashMap<>();

		// Only declared parameters the caller did not supply and that contain the delimiter are
		// kept. Text before the first underscore is the base field and text up to the second is
		// the level-one subfield; anything deeper is dropped, so Customer_Address_City gives
		// Customer -> {Address}, and Customer_Name adds Name to the same set.
		reportDefinedParameters.forEach(p -> {
			if (!suppliedParameters.contains(p)) {
				if (!p.contains(SUBFIELD_DELIMITER)) { return; }

				final int subfieldDelimiterIndex = p.indexOf(SUBFIELD_DELIMITER);
				final String baseField = p.substring(0, subfieldDelimiterIndex);

				final int levelOneSubfieldStartIndex = subfieldDelimiterIndex + 1;
				final int levelOneSubfieldEndIndex =
						(subfieldDelimiterIndex != p.lastIndexOf(SUBFIELD_DELIMITER))
								? p.indexOf(SUBFIELD_DELIMITER, levelOneSubfieldStartIndex)
								: p.length();

				final String levelOneSubfield = p.substring(levelOneSubfieldStartIndex, levelOneSubfieldEndIndex);

				parameterSubfieldsToAdd.computeIfAbsent(baseField, key -> new HashSet<>()).add(levelOneSubfield);
			}
		});

		return parameterSubfieldsToAdd;
	}

	/**
	 * Generate report parameters by querying related records and obtaining the requested subfields
	 *
	 * @param queryResult			the query results from the related record
	 * @param baseField				the root field name
	 * @param subfields				the desired subfields to pull from the related record
	 */
	private void addReportParams(final NwDbQueryResultSet queryResult, final String baseField,
								 final Set<String> subfields) {
		// A missing record leaves the subfield parameters unset and the report still runs.
		if (!queryResult.hasNext()) {
			NwServerLogger.info(
					() -> ("Warning: Report is requesting table lookup information from a record which cannot be found"));

			return;
		}

		final Document recordDoc = queryResult.next();
		final Document newParams = new Document();

		subfields.forEach(sf -> {
			// Each subfield is read from the record under its bare name and stored as
			// base_subfield, e.g. Address from the Customer record becomes Customer_Address.
			final String fullFieldName = baseField + SUBFIELD_DELIMITER + sf;

			newParams.put(fullFieldName, recordDoc.get(sf));
		});

		final Document newParamsFormatted;

		try {
			// Values are formatted before merging; putAll then overwrites any same-named entries
			// in reportParams.
			newParamsFormatted = ReportUtilities.formatReportParams(nwContext, newParams);
		}
		catch (final NwException ex) {
			throw new NwReportingRuntimeException(ex, ReportingErrorCode.REPORT_PARAMETER_SUBFIELDS_ERROR_FORMATTING_TL_SUBFIELDS);
		}

		reportParams.putAll(newParamsFormatted);
	}

	/**
	 * Collects each parameter name plus up to two levels of related references joined by
	 * underscores: Customer with related Address, itself with related City, yields Customer,
	 * Customer_Address and Customer_Address_City. Deeper levels are ignored, and a null list gives
	 * an empty set.
	 */
	static Set<String> flattenParametersList(final List<Document> parameters) {
		final Set<String> paramSet = new HashSet<>();

		if (parameters == null) { return paramSet; }

		parameters.forEach(p -> {
			final String paramName = p.getString("name");

			paramSet.add(paramName);

			if (p.containsKey("related")) {
				final List<Document> relatedParams = p.getDocumentList("related");

				relatedParams.forEach(rp -> {
					final String subfieldName = rp.getString("reference");

					paramSet.add(paramName + SUBFIELD_DELIMITER + subfieldName);

					if (rp.containsKey("related")) {
						final List<Document> nestedRelatedParams = rp.getDocumentList("related");

						nestedRelatedParams.forEach(nrp ->
								paramSet.add(
										paramName + SUBFIELD_DELIMITER + subfieldName
												+ SUBFIELD_DELIMITER + nrp.getString("reference"))
						);
					}
				});
			}
		});

		return paramSet;
	}

	private static String getSubReportName(final String reportName, final String subreportName) {
		return reportName + "__" + subreportName;
	}

	private void updateReportExecutionParams() {
		// Skipped when no execution id is given; otherwise the execution is patched with the
		// current parameters.
		if (StringUtils.isNotEmpty(reportExecutionId)) {
			final ReportExecution updatedReportExecution = new ReportExecution.ReportExecutionBuilder()
					.setPatchMode(true)
					.setReportParameters(reportParams)
					.setReportExecutionId(reportExecutionId)
					.build();

			updatedReportExecution.updateStatus(updatedReportExecution, nwContext);
		}
	}

	private void insertReportEngineArtifactRecord(final String reportName, final String reportJrxml) {
		// Catching every Exception keeps a failed artifact insert from stopping JRXML generation.
		try {
			new ReportEngineArtifact(reportName, reportExecutionId, reportJrxml,
					LocaleUtils.getReportLocalePropertyLanguageTag(nwContext)).insertRecord(nwContext);
		} catch (final Exception ex) {
			NwServerLogger.warning(() -> String.format("Failed to insert report engine artifact for report execution [%s]. Resuming execution", reportExecutionId), ex);
		}
	}

	/**
	 * Linear scan comparing each entry's name with equals, so every entry is expected to carry a
	 * name.
	 */
	private static boolean hasParameter(final List<Document> parameters, final String parameter) {
		for (final Document doc : parameters) {
			if (doc.get("name").equals(parameter)) { return true; }
		}

		return false;
	}
}
