/*
 * Static helpers for the reporting layer. They turn request parameters into the flat Document
 * handed to the report engine: each key is mapped to a data item definition, composites are
 * expanded, multi-value text is quoted, and translatable values are looked up in the tenant
 * translation table. They also normalise resource IDs and folder URIs, read Reports metadata by
 * name or by alternate layout name, and mask tokens. The remaining helpers run a health-check
 * report, choose the output locales for an execution and delete temporary files. updateRelativeUri
 * chains escapeJrsFolderUri, removeLeadingSlash and removeTrailingSlash, and runReportHealthCheck
 * relies on queryReportByName.
 */
package net.sysaza.reporting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.api.types.ZnwReportDetailType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.executions.ReportExecRequest;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.reportbuilder.NwReportBuilderJrxmlSupplier;
import net.sysaza.reporting.runner.NwReportRunner;
import net.sysaza.reporting.types.Report;
import net.sysaza.reporting.types.ZnwReportDetail;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ReportUtilities {

   /**
    * ReportName of the Reports record that runReportHealthCheck looks up and runs.
    */
   private static final String REPORTING_HEALTH_CHECK_REPORT = "ReportingHealthCheck";

   /**
    * Matches one character that is neither a Unicode letter nor a digit, so "Sales Q1-West"
    * becomes "Sales_Q1_West" after replacement.
    */
   private static final Pattern RESOURCE_ID_INVALID_CHAR =
         Pattern.compile("[^\\p{L}\\p{N}]");
   private static final String RESOURCE_ID_CHAR_REPLACEMENT = "_";
   /**
    * Field types handed to MetadataQuery.loadSingleData by both Reports lookups, covering the
    * filter fields and the fields they read back.
    */
   private static final Map<String, NwDataFieldType> reportsFieldTypeMap =
      Map.of("ReportResourceRelativeUri", NwDataFieldType.TEXT,
             "Lifecycle", NwDataFieldType.TEXT,
             "ReportName", NwDataFieldType.TEXT,
             "ReportAlternateLayoutName", NwDataFieldType.TEXT);

   /**
    * Not instantiable; every member is static.
    */
   private ReportUtilities() {
   }

   /**
    * Builds a new Document and leaves reportParams unchanged. Each key is reduced to the text
    * after its last underscore to find the data item, and that item's type decides how the value
    * is flattened. Entries with a null value are dropped.
    */
   public static Document formatReportParams(NwContext nwCtx, Map<String,
         Object> reportParams)
         throws NwException {
      Document jrsFormattedParams = new Document();
      for (var parameter : reportParams.entrySet()) {
         String dataItemKey = determineDataItemName(parameter.getKey());
         DataItemType dataItemType = determineDataItemType(nwCtx, dataItemKey);

         // Only List and Document values are reshaped by type here; every other non-null value
         // goes to the scalar branch below.
         if (parameter.getValue() instanceof List
               || parameter.getValue() instanceof Document) {
            if (dataItemType != null) {
               switch (dataItemType) {
                  // Composite values become one entry per subfield, keyed parent plus underscore
                  // plus subfield, so "Ship_Address" holding {City: "Oslo"} yields
                  // "Ship_Address_City" = "Oslo".
                  case Address, Currency, Name, Picture, ZnwWorkflowInstance -> {
                     Document compositeDoc = (Document) parameter.getValue();
                     for (var compositeParam : compositeDoc.entrySet()) {
                        jrsFormattedParams.put(parameter.getKey() + "_" + compositeParam.getKey(),
                           compositeParam.getValue());
                     }
                  }
                  // Object and Subtable values are passed as their toString text rather than as
                  // structured data.
                  case Object, Subtable -> {
                                                jrsFormattedParams.put(parameter.getKey(),
                                                   parameter.getValue().toString());
                  }
                  // A Text list becomes one quoted, comma-separated string with single quotes
                  // doubled, so ["a", "O'Neil"] turns into 'a', 'O''Neil'.
                  case Text -> {
                     String multiLookupParam = NwDocumentUtils.safeTypeList(parameter.getValue(), String.class)
                        .stream()
                        .map(str -> str.replaceAll("'", "''"))
                        .collect(Collectors.joining("', '", "'", "'"));
                     jrsFormattedParams.put(parameter.getKey(), multiLookupParam);
                  }
                  // Only the translation is added, under key plus "_translationValue", looked up
                  // by the document's TranslationId in the report locale. The original key is not
                  // written, so it falls through to no later step.
                  case TranslatableTextArea, TranslatableTextEditor, TranslatableText -> {
                     Document translatableTextDoc = (Document) parameter.getValue();
                     String translatedTextValue = getTranslatedTextValue(nwCtx,
                        translatableTextDoc.getString("TranslationId"),
                        LocaleUtils.getReportLocalePropertyLanguageTag(nwCtx));
                     jrsFormattedParams.put(parameter.getKey() + "_translationValue",
                        translatedTextValue);
                  }
                  // Any other type keeps its list or document value unchanged.
                  default -> {
                                                jrsFormattedParams.put(parameter.getKey(), parameter.getValue());
                  }
               }
            } else {
               // When no data item matches the derived name, the value is passed through
               // unchanged.
               jrsFormattedParams.put(parameter.getKey(), parameter.getValue());
            }
         } else if (parameter.getValue() != null) {

            // For a scalar, the value itself is treated as the translation id. The type is matched
            // through its string form containing "TranslatableText", and unlike the branch above,
            // the raw value is still added by the putIfAbsent below.
            if (dataItemType != null && dataItemType.toString().contains("TranslatableText")) {
               String localeLanguageTag = LocaleUtils.getReportLocalePropertyLanguageTag(nwCtx);
               String translatedTextValue =
                  getTranslatedTextValue(nwCtx, String.valueOf(parameter.getValue()),
                     localeLanguageTag);
               jrsFormattedParams.put(parameter.getKey() + "_translationValue",
                  translatedTextValue);
            }

            // putIfAbsent keeps an entry created earlier from another parameter, such as
            // "Ship_Address_City" from a composite expansion, from being overwritten by a later
            // parameter with the same key.
            jrsFormattedParams.putIfAbsent(parameter.getKey(), parameter.getValue());
         }
      }
      return jrsFormattedParams;
   }

   /**
    * The current instant formatted in UTC with milliseconds; the ZZ pattern gives a
    * colon-separated offset, so the text ends in "+00:00".
    */
   public static String getCurrentIsoDate() {
      return DateFormatUtils.format(new Date().getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
         TimeZone.getTimeZone("UTC"));
   }

   /**
    * Just a convenience facade so the caller can just get the report name and not have to deal with
    * report details and exceptions on his/her own.
    *
    * @param reportAppName the report app name
    * @param nwCtx         the user context
    * @return the report name
    */
   public static @NonNull
   String getReportNameFromApp(@NonNull String reportAppName, @NonNull NwContext nwCtx) {
      // Assigned only on the path that derives the name from the report detail resource.
      String relativeUri;
      Document appDoc;
      try {
         appDoc = ApplicationProcessor.readApp(nwCtx, reportAppName);
      } catch (NwException ex) {
         throw new NwReportingRuntimeException(ex, true,
            ReportingErrorCode.ERROR_READING_APPLICATION);
      }
      // An explicit ReportName on the application wins. Otherwise the name is taken from the last
      // path segment of the znwReportDetail resource.
      if(StringUtils.isNotEmpty(appDoc.getString("ReportName"))) {
         return appDoc.getString("ReportName");
      }
      Document reportDetailDoc = appDoc.getDocument("znwReportDetail");
      if (reportDetailDoc == null) {
         throw new NwReportingRuntimeException(
            ReportingErrorCode.APPLICATION_INVALID_REPORT_1);
      }

      ZnwReportDetail detail;
      try {
         // Any failure in the conversion is reported as an invalid report, with the raw detail
         // JSON attached.
         detail = NwDataUtils.documentToObject(ZnwReportDetail.class,
            reportDetailDoc);
      } catch (Exception e) {
         throw new NwReportingRuntimeException(
            ReportingErrorCode.APPLICATION_INVALID_REPORT_2,
            appDoc.getDocument("znwReportDetail").toJson());
      }
      // Only details of type report can give a name; other detail types are rejected.
      if (detail.getType() != ZnwReportDetailType.report) {
         throw new NwReportingRuntimeException(
            ReportingErrorCode.APPLICATION_INVALID_REPORT_3);
      }

      relativeUri = detail.getResource();
      // For example, resource "Finance/Billing/Invoice" yields "Invoice"; an empty resource throws
      // inside getReportNameFromRelativeUri.
      return getReportNameFromRelativeUri(relativeUri);
   }


   /**
    * Strips at most one leading slash, so "//a" becomes "/a"; null stays null.
    */
   public static String removeLeadingSlash(String path) {
      if (path == null) {
         return null;
      }
      return path.indexOf('/') == 0 ? path.substring(1) : path;
   }

   /**
    * Strips at most one trailing slash; null stays null.
    */
   public static String removeTrailingSlash(String path) {
      if (path == null) {
         return null;
      }
      return path.endsWith("/")
            ? path.substring(0, path.length() - 1) : path;
   }

   /**
    * Null or blank input gives "". The trim only guards that check: replacement runs on the
    * untrimmed original, so " a " becomes "_a_".
    */
   public static String escapeJrsInvalidChars(String original) {
      String resource = original == null ? "" : original.trim();
      if ("".equals(resource)) {
         return "";
      }
      return RESOURCE_ID_INVALID_CHAR
            .matcher(original)
            .replaceAll(RESOURCE_ID_CHAR_REPLACEMENT);
   }

   /**
    * Accepts either a JSON object, detected by a leading brace, whose report_token field is masked
    * with all other fields kept, or a bare token that is masked directly. Null or empty input
    * gives "".
    */
   public static @NonNull
   String filterTokenFields(String nwToken) {
      if (StringUtils.isEmpty(nwToken)) {
         return "";
      }
      if (nwToken.startsWith("{")) {
         Document tokenObj = Document.parse(nwToken);
         String reportToken = tokenObj.getString("report_token");
         if (!StringUtils.isEmpty(reportToken)) {
            tokenObj.put("report_token", actuallyFilterTokenFields(reportToken));
         }
         return tokenObj.toJson();
      } else {
         return actuallyFilterTokenFields(nwToken);
      }
   }

   // Blanks out the third part of a dot-separated three-part token
   private static @NonNull
   String actuallyFilterTokenFields(@NonNull String nwToken) {
      // For example, "aaa.bbb.ccc" becomes "aaa.bbb.0". Any other part count is returned
      // unchanged; because split drops trailing empty parts, "a.b." counts as two parts.
      String[] tokenParts = nwToken.split("\\.");
      if (tokenParts.length != 3) {
         return nwToken;
      }
      tokenParts[2] = "0";
      return String.join(".", tokenParts);
   }

   /**
    * Escapes each non-empty path segment and wraps the result in slashes, dropping empty segments
    * from repeated slashes. For example, " Sales Team//EU " becomes "/Sales_Team/EU/", and "/"
    * alone becomes "/".
    */
   public static String escapeJrsFolderUri(String folderUri) {
      String resource = folderUri == null ? "" : folderUri.trim();
      if ("".equals(resource)) {
         return "";
      }
      String[] pathSplit = resource.split("/");
      StringBuilder validId = new StringBuilder();
      for (String str : pathSplit) {
         if (!str.isEmpty()) {
            validId.append("/");
            validId.append(RESOURCE_ID_INVALID_CHAR
                    .matcher(str)
                    .replaceAll(RESOURCE_ID_CHAR_REPLACEMENT));
         }
      }
      validId.append("/");
      return validId.toString();
   }


   /**
    * Mutates reportRecord in place, deriving ReportResourceRelativeUri from SystemGroup,
    * ProductModule and ReportName. A missing field is concatenated as the text "null". For
    * example, "Finance", "Billing" and "Invoice Summary" give "Finance/Billing/Invoice_Summary".
    */
   public static void updateRelativeUri(Document reportRecord) {
      String family = reportRecord.getString("SystemGroup");
      String module = reportRecord.getString("ProductModule");
      String reportName = reportRecord.getString("ReportName");

      String expectedRelativeUri = escapeJrsFolderUri(
            family + "/" + module + "/" + reportName);
      expectedRelativeUri = removeLeadingSlash(expectedRelativeUri);
      // This triggers when all three fields are empty: "//" escapes to "/", which becomes "" once
      // the leading slash is removed.
      if (StringUtils.isEmpty(expectedRelativeUri)) {
         throw new NwReportingRuntimeException(
               ReportingErrorCode.RELATIVE_URI_RESOLUTION_IS_NULL);
      }
      expectedRelativeUri = removeTrailingSlash(expectedRelativeUri);
      String relativeUri = reportRecord.getString("ReportResourceRelativeUri", "");
      // The record is written only when the stored URI differs, and a missing stored URI counts as
      // "".
      if (!expectedRelativeUri.equals(relativeUri)) {
         reportRecord.put("ReportResourceRelativeUri", expectedRelativeUri);
      }
   }


   /**
    * Returns the first Reports record in the context's lifecycle whose ReportName matches, or null
    * if there is none. The query is closed by try-with-resources on both paths.
    */
   public static Report queryReportByName(NwContext nwCtx, String reportName)
         throws NwException {
      try (MetadataQuery query = new MetadataQuery()) {
         query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "Reports",
            "ReportName", reportName, BdmType.TENANTCORE, reportsFieldTypeMap);
         if (query.hasNext()) {
            return NwDataUtils.documentToObject(Report.class,
               query.getNextDocument());
         }
      }
      return null;
   }

   public static @Nullable
   Report queryReportByLayoutName(NwContext nwCtx, String layoutName)
         throws NwException {
      // Same lookup as queryReportByName but keyed on ReportAlternateLayoutName, and a null or
      // empty layout name is rejected before any query.
      if (StringUtils.isEmpty(layoutName)) {
         throw new IllegalArgumentException(
            "layout name is required when fetching Report by LayoutName");
      }
      try (MetadataQuery query = new MetadataQuery()) {
         query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "Reports",
            "ReportAlternateLayoutName", layoutName, BdmType.TENANTCORE,
            reportsFieldTypeMap);
         if (query.hasNext()) {
            return NwDataUtils.documentToObject(Report.class,
               query.getNextDocument());
         }
      }
      return null;
   }

   /**
    * Reads the first TenantTranslationTable row matching both id and language. It returns "" when
    * there is no row or the row lacks the TranslationValueCham field, so callers never receive
    * null from those two cases.
    */
   private static String getTranslatedTextValue(final NwContext nwCtx, final String translationId,
                                                final String translationLanguage)
         throws NwException {

      String translatedValue = "";
      NateService service = NateService.getService();
      Document filter = new Document("TranslationId", translationId)
         .append("TranslationLanguage", translationLanguage);

      FetchSpecification fetchSpec = new FetchSpecification.Builder()
         .setTable("TenantTranslationTable")
         .setFilterCriteria(filter)
         .build();

      FetchOperation fetch = service.createFetchOperation(nwCtx, fetchSpec);

      try (ResultSet resultSet = fetch.execute()) {
         if (resultSet.hasNext()) {
            NateRecord translationRecord = resultSet.next();
            Document translationDoc = translationRecord.getDataDocument();
            if (translationDoc.containsKey("TranslationValueCham")) {
               translatedValue = translationDoc.getDocument("TranslationValueCham")
                  .getString("dataItemValue");
            }
         }
      }

      return translatedValue;
   }

   /**
    * Returns the text after the last slash: a string with no slash is returned whole, and one
    * ending in a slash gives "". Null or empty input throws.
    */
   public static String getReportNameFromRelativeUri(String relativeUri)
         throws NwReportingRuntimeException {
      if (StringUtils.isEmpty(relativeUri)) {
         throw new NwReportingRuntimeException(
            ReportingErrorCode.RELATIVE_URI_INVALID_FOR_OBTAINING_REPORT_NAME);
      }
      return relativeUri.substring(relativeUri.lastIndexOf('/') + 1);
   }

   /**
    * Run a health check against the reporting engine.
    *
    * @param nwUserCtx user context, needed to get report from services
    * @throws NwException upon error
    */
   public static void runReportHealthCheck(NwContext nwUserCtx) throws NwException {
      // The context's ReportLocale property is set from the user locale and the tenant language
      // code before the report is read and run.
      String tenantLanguageTag =
         (String) SystemValueManager.get(nwUserCtx, SystemValueKey.TENANT_LANGUAGE_CODE);
      nwUserCtx.setProperty("ReportLocale",
            LocaleUtils.resolveDefaultReportLocale(nwUserCtx.getLocale().toLanguageTag(),
                  tenantLanguageTag));
      Report report = queryReportByName(nwUserCtx, REPORTING_HEALTH_CHECK_REPORT);
      if (report == null) {
         throw new NwReportingRuntimeException(
            ReportingErrorCode.ERROR_OBTAINING_REPORT_FOR_HEALTH_CHECK);
      }

      // The ReportLocale parameter uses the JVM default locale, which is separate from the context
      // property set above.
      Document reportParams = new Document()
            .append("ReportTitle", "Health Check")
            .append("ReportLocale", Locale.getDefault().toLanguageTag());
      NwReportRunner runner =
         new NwReportRunner(nwUserCtx, REPORTING_HEALTH_CHECK_REPORT, () -> new JRFileVirtualizer(2));
      // The stored report JSON of the record found above is the definition that gets built and
      // filled.
      runner.runReport(new NwReportBuilderJrxmlSupplier(
            nwUserCtx,
            REPORTING_HEALTH_CHECK_REPORT,
            null,
            report.getReportJson().toJson(),
            reportParams,
            false,
            null
      ), reportParams);
      // The HTML output goes to an in-memory stream that is then dropped; the check passes when
      // both filling and export complete without throwing.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      runner.export(ReportOutputType.HTML, os);
   }

   /**
    * Removes any temporary output files.
    * <p>
    * Each string is processed independently, such that an invalid filepath in one string
    * will not prevent valid paths in other strings from being deleted.
    */
   public static void deleteLocalFileOutput(Iterable<String> tempFilesToDelete) {

      // Files that do not exist are skipped without error. An IOException is logged at info level
      // and the loop moves on to the next path.
      for (String absoluteFilePath : tempFilesToDelete) {
         Path p = FileSystems.getDefault().getPath(absoluteFilePath);
         try {
            Files.deleteIfExists(p);

         } catch (IOException ex) {
            NwServerLogger.info(() -> "Error removing temp report file output: "
                  + ex.getMessage()
                  + "\nStack trace: " + ExceptionUtils.getStackTrace(ex));
         }
      }
   }


   /**
    * Output locales are the union of the ReportLocales parameter and the success event's locale
    * hints, deduplicated by the Set. The execution is then patched with only that locale list. The
    * list order follows HashSet iteration and is not fixed.
    */
   public static ReportExecution updateExecutionWithOutputLocales(NwContext nwCtx,
                                                                  ReportExecution reportExecution,
                                                                  Document reportParams,
                                                                  ReportExecRequest reportExecRequest)
         throws NwException {

      Set<Locale> outputLocales = new HashSet<>();

      if (reportParams.containsKey("ReportLocales")) {
         NwDocumentUtils.safeTypeList(reportParams.get("ReportLocales"), String.class)
               .forEach(l -> {
                  // Empty entries are skipped, but one unrecognised tag throws and aborts the
                  // whole update.
                  if (StringUtils.isNotEmpty(l)) {
                     Locale locale = Locale.forLanguageTag(l);
                     if (!LocaleUtils.isValidLocale(locale)) {
                        throw new NwReportingRuntimeException(
                           ReportingErrorCode.INVALID_LOCALE, l);
                     }
                     outputLocales.add(locale);
                  }
               });
      }

      BusinessEvent successEvent = reportExecRequest.getSuccessEvent();

      if (successEvent != null) {
         outputLocales.addAll(BusinessEventService.getService()
               .getLocaleHintsForEvent(nwCtx, reportExecRequest.getSuccessEvent()));
      }

      // The fallback applies only when neither source gave a locale, and it adds exactly one
      // default resolved from the user locale and the tenant default language.
      if (outputLocales.isEmpty()) {
         CloudTenants tenantData = CloudTenants.createTenants(nwCtx.getTenant());
         outputLocales.add(
               LocaleUtils.resolveDefaultReportLocale(
                     nwCtx.getLocale().toLanguageTag(),
                     tenantData.getDefaultLanguageTag()));
      }

      ReportExecution reportExecutionWithLocales = new ReportExecution.ReportExecutionBuilder()
            .setPatchMode(true)
            .setReportLocales(outputLocales.stream().map(Locale::toLanguageTag)
                  .collect(Collectors.toList()))
            .build();

      return reportExecution.updateStatus(reportExecutionWithLocales, nwCtx);
   }

   /**
    * Returns the name of the subfield used by default when reporting on a composite data item.
    *
    * @param dataItemType the data item type
    * @return the default subfield name, or null if the type has none
    */
   public static String getDefaultReportCompositeSubfield(DataItemType dataItemType) {
      // Currency and Picture are expanded as composites in formatReportParams but fall to the
      // default here and return null. A null type throws NullPointerException at the switch.
      switch (dataItemType) {
         case Address -> {
            return "AddressFull";
         }
         case Name -> {
            return "NameNameInverted";
         }
         case ZnwWorkflowInstance -> {
            return "WorkflowCurrentState";
         }
         default -> {
            return null;
         }
      }
   }

   /**
    * Returns null both when no data item has this name in the context lifecycle and when its
    * DataItemType field is empty.
    */
   private static DataItemType determineDataItemType(NwContext nwCtx, String dataItemName)
         throws NwSysDataAccessException {
      var dataItemDoc = DataItemUtilities.readDataItemIfExists(nwCtx, dataItemName,
            nwCtx.getLifecycle());

      DataItemType dataItemType = null;

      if (dataItemDoc != null) {
         String dataItemTypeString = dataItemDoc.getString("DataItemType", "");
         if (!StringUtils.isEmpty(dataItemTypeString)) {
            dataItemType = DataItemType.getEnum(dataItemTypeString);
         }
      }

      return dataItemType;
   }

   /**
    * Keeps only the text after the last underscore, so "Ship_Address" gives "Address" and "Order_"
    * gives "". Names without an underscore are returned unchanged.
    */
   private static String determineDataItemName(String fullDataItemName) {
      String dataItemName = fullDataItemName;
      if (dataItemName.contains("_")) {
         dataItemName = dataItemName.substring(dataItemName.lastIndexOf('_') + 1);
      }
      return dataItemName;
   }
}
