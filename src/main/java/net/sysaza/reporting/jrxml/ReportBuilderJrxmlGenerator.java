/*
 * Builds report output text from a report-definition document in two calls: fetch prepares the
 * shared document and queues processors, then generate hands the work to a JrxmlGenerator. The
 * constructor takes filter, sort and level-of-detail overrides from the optional parameters
 * document. fetch rewrites the document in place for views, joins, report settings, buckets and
 * system values, then collects processors in a list in a fixed order. generate throws
 * IllegalStateException unless fetch has run first.
 */
package net.sysaza.reporting.jrxml;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.executions.ReportSetting;
import net.sysaza.reporting.query.NwReportDataShape;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ReportBuilderJrxmlGenerator extends ReportBuilderGenerator<String> {

  /**
   * Context property that caps field name length for ReportBuilderQueryGenerator; fetch falls back
   * to 50 when it is unset.
   */
  public static final String MAX_FIELD_NAME_LENGTH_PROPERTY_KEY = "RB_MAX_FIELD_NAME_LENGTH";

  /**
   * Treated as already declared, so parameter-document entries with these keys are never added as
   * report parameters.
   */
  private static final Set<String> DEFAULT_PARAMETER_NAMES = Set.of("NwSchema", "NwSchemaCore", "NwReportingFields");

  private static final int DEFAULT_MAX_FIELD_NAME_LENGTH = 50;

  private final Document paramsDoc;

  private final String filterOverride;

  private final String sortOverride;

  /**
   * Null when no level of detail was supplied, which selects the JrxmlGenerator constructor
   * without it.
   */
  private final Integer levelOfDetail;

  /**
   * Stays null until fetch assigns it; generate checks this to enforce the call order.
   */
  private JrxmlGenerator jrxmlGenerator;

  private final String reportAppName;

  private final ReportSetting reportSetting;

  /**
   * The "ReportLevelOfDetail" entry is itself JSON text, e.g. "{\"LevelOfDetail\": 2}" gives 2, so
   * malformed text fails here rather than in fetch. Filter and sort are kept as raw text and
   * parsed only in fetch.
   */
  public ReportBuilderJrxmlGenerator(@NonNull Document json, @Nullable Document paramsDoc, @Nullable String reportAppName, @Nullable ReportSetting reportSetting) {
    super(json);

    this.paramsDoc = paramsDoc;
    if (paramsDoc != null) {
      this.filterOverride = paramsDoc.getString("ReportFilter");
      this.sortOverride = paramsDoc.getString("ReportSort");

      String levelOfDetailRawJson = paramsDoc.getString("ReportLevelOfDetail");
      this.levelOfDetail = (levelOfDetailRawJson != null) ? Document.parse(levelOfDetailRawJson).getInteger("LevelOfDetail") : null;
    } else {
      this.filterOverride = null;
      this.sortOverride = null;
      this.levelOfDetail = null;
    }
    this.reportAppName = reportAppName;
    this.reportSetting = reportSetting;
  }

  /**
   * With no application name and no report setting, fetch skips both the application read and
   * ReportSettingPreProcessor.
   */
  public ReportBuilderJrxmlGenerator(@NonNull Document json, @Nullable Document paramsDoc) {
    this(json, paramsDoc, null, null);
  }

  private void convertQueryObjectToJoin(@NonNull BdmProcessor bdm) throws NwSysDataUtilsException {
    // Round-trips the data shape through a document to convert it into a join.
    Document json = getJson();
    NwReportDataShape dataShape = NwDataUtils.documentToObject(NwReportDataShape.class, json.getDocument("nwQueryObject").getDocument("dataShape"));

    ProcessorUtilities.convertQueryObjectDataShapeToJoin(bdm, dataShape);

    // The conversion changes only the object built from the document, so the result must be
    // written back for later steps that read the document.
    json.getDocument("nwQueryObject").put("dataShape", NwDataUtils.objectToDocument(dataShape));
  }

  public @NonNull ReportBuilderJrxmlGenerator fetch(@NonNull NwContext nwContext) {
    Document json = getJson();
    final String table = getPrimaryTable();
    // View pre-processing and join conversion run before any processor is queued, so every later
    // step works on the rewritten query object.
    try {
      BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwContext, table);
      if (bdm.isView()) {
        ReportBuilderViewQueryUtilities.preProcessView(nwContext, bdm.getViewInformation(), json);
      }
      if (bdm.isJoin()) {
        convertQueryObjectToJoin(bdm);
      }
    } catch (NwSysDataUtilsException dataUtilsEx) {
      throw new NwReportingRuntimeException(dataUtilsEx, true, ReportBuilderErrorCode.INVALID_NW_QUERY_OBJECT_JSON);
    } catch (NwException ex) {
      throw new NwReportingRuntimeException(ex, true, ReportBuilderErrorCode.ERROR_LOADING_BDM, table).writeToLog();
    }

    if (reportSetting != null) {
      new ReportSettingPreProcessor(reportSetting, json).process();
    }

    // Bucket pre-processing always runs, even when paramsDoc is null.
    new BucketPreProcessor(nwContext, json, paramsDoc).process();

    getFlattenedParameterNames().forEach(name -> addParameterClass(name, "java.lang.String"));

    // The resolved values are stored on the document under "_rbnwsv" keys before any processor
    // runs. The user name is also kept for the time-zone trace message.
    String user = ProcessorUtilities.resolveSystemValue(nwContext, SystemValueKey.USER);
    json.put("_rbnwsvusername", user);
    json.put("_rbnwsvzone", ProcessorUtilities.resolveSystemValue(nwContext, SystemValueKey.ZONE));
    json.put("_rbnwsvtenant", ProcessorUtilities.resolveSystemValue(nwContext, SystemValueKey.TENANT));
    json.put("_rbnwsvlifecycle", ProcessorUtilities.resolveSystemValue(nwContext, SystemValueKey.LIFECYCLE));

    List<Consumer<ReportBuilderGenerator<?>>> processors = new LinkedList<>();
    // A time-zone failure does not stop the report: it is only traced and "timeZone" is left
    // unset.
    processors.add(generator -> {
      try {
        String defaultTimeZone = (String) SystemValueManager.get(nwContext, SystemValueKey.TENANT_TIME_ZONE);
        generator.getJson().put("timeZone", defaultTimeZone);
      } catch (NwException ex) {
        NwServerLogger.trace(() -> String.format("Error resolving default tenant time zone for user [%s]. Using system default", user));
      }
    });
    processors.add(ReportBuilderGenerator::initializeMaps);
    // Overrides are parsed at fetch time, so malformed filter or sort text fails from fetch rather
    // than from generate.
    Document filterDoc = getFilterOverride();
    List<Document> sortDocs = getSortOverride();
    processors.add(new FilterOverrideProcessor(filterDoc, sortDocs));
    processors.add(generator -> {
      new WhereClauseGenerator(generator.getJson(), paramsDoc, true, ReportInputSysValues.getInstance(nwContext)).generate();
      new OrderByClauseGenerator(generator.getJson(), true).generate();
    });

    // Family and module stay null unless an application name is given. Unlike the time-zone step,
    // a failure to read the application aborts fetch.
    String reportAppFamily = null;
    String reportAppModule = null;
    if (!StringUtils.isEmpty(reportAppName)) {
      try {
        Document appDoc = ApplicationProcessor.readApp(nwContext, reportAppName);
        reportAppFamily = appDoc.getString("SystemGroup");
        reportAppModule = appDoc.getString("ProductModule");
      } catch (NwException ex) {
        throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_READING_APPLICATION);
      }
    }
    processors.add(new FieldMapLookup(nwContext));
    processors.add(new ParameterLookupProcessor(nwContext, paramsDoc));
    processors.add(new LabelLookupProcessor(nwContext, reportAppName, reportAppFamily, reportAppModule));
    processors.add(new SubreportInputProcessor(nwContext));
    processors.add(new ReportBuilderLookupProcessor(nwContext));
    processors.add(new FormatDataItemProcessor(nwContext));
    // Drops format variables that were never given an expression. For example, "Amount_rbformat"
    // without "variableExpression" is removed, while one that has it is kept.
    processors.add(generator -> {
      List<String> variablesToRemove = generator.getVariables().stream()
        .filter(variable -> variable.getString("name", "").endsWith("_rbformat") && !variable.containsKey("variableExpression"))
        .map(var -> var.getString("name"))
        .collect(Collectors.toList());

      generator.removeVariables(variablesToRemove);
    });
    processors.add(new AppLinkPostProcessor());
    processors.add(new CrosstabProcessor());

    int maxFieldNameLength = nwContext.getProperty(Integer.class, MAX_FIELD_NAME_LENGTH_PROPERTY_KEY, DEFAULT_MAX_FIELD_NAME_LENGTH);
    // Flat data security is off when the flag is absent.
    boolean applyFlatSecurity = json.getBoolean("ReportApplyFlatDataSecurity", false);

    processors.add(new ReportBuilderQueryGenerator(nwContext, paramsDoc, applyFlatSecurity, maxFieldNameLength));
    // An empty document stands in when no parameter classes were registered, so addClasses always
    // receives a document.
    processors.add(generator -> generator.addClasses("parameters", "name", Objects.requireNonNullElseGet(getParameterClasses(), Document::new)));
    // Each parameter-document key not already declared and not a default name becomes a parameter
    // typed by its value's class, with null treated as "" and so typed as String. For example,
    // {"Region": "West", "Limit": 10} adds Region as java.lang.String and Limit as
    // java.lang.Integer. Keys such as "ReportFilter" are added the same way, and
    // "ReportExecutionId" is always added as String.
    if (paramsDoc != null) {
      processors.add(generator -> {
        Set<String> existingParams = new HashSet<>(generator.getParameterNames());
        existingParams.addAll(DEFAULT_PARAMETER_NAMES);

        generator.addParameter("ReportExecutionId", String.class.getName());
        paramsDoc.entrySet()
          .stream()
          .filter(entry -> !existingParams.contains(entry.getKey()))
          .forEach(entry -> generator.addParameter(entry.getKey(), Objects.requireNonNullElse(entry.getValue(), "").getClass().getName()));
      });
    }

    processors.add(new FormulaFormatAsDataItemPostProcessor(nwContext));

    // The column processor is queued last and only when "useColumns" is true.
    if (getJson().getBoolean("useColumns", false)) {
      processors.add(new ColumnProcessor(nwContext));
    }

    jrxmlGenerator = (levelOfDetail != null) ? new JrxmlGenerator(json, processors, levelOfDetail) : new JrxmlGenerator(json, processors);

    // Returns itself so generate can be chained after fetch.
    return this;
  }

  /**
   * Wrapping the raw text as the value of "key" lets a JSON array be read as a document list. When
   * that read gives null, a single document under the key is tried and wrapped in a one-element
   * list. The result is null when there is no sort override.
   */
  private List<Document> getSortOverride() {
    List<Document> sortDocs;
    if (sortOverride != null) {
      Document wrapper = Document.parse("{\"key\": " + sortOverride + "}");
      List<Document> value = wrapper.getDocumentList("key");
      if (value == null) {
        Document sortDoc = wrapper.getDocument("key");
        if (sortDoc != null) {
          value = List.of(sortDoc);
        }
      }
      sortDocs = value;
    } else {
      sortDocs = null;
    }
    return sortDocs;
  }

  /**
   * Parses the raw filter text on each call; returns null when no filter override was supplied.
   */
  private Document getFilterOverride() {
    Document filterDoc;
    if (filterOverride != null) {
      filterDoc = Document.parse(filterOverride);
    } else {
      filterDoc = null;
    }
    return filterDoc;
  }

  @Override
  public @NonNull String generate() {
    if (jrxmlGenerator == null)
      throw new IllegalStateException("generate called before fetch");

    return jrxmlGenerator.generate();
  }
}
