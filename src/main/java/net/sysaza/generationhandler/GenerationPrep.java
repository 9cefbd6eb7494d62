/*
 * Builds the generation payload for one application by loading its stored definition, choosing the
 * regular or extension loader, and enriching the record in place. For header/detail and cube types
 * the record is first merged with the header app or filled with data mart and cube rows. Then the
 * table schema is loaded into rootSchema, lookups, search actions and system fields are added, and
 * translation data is assembled from the resulting fields, actions and layout. Instance fields
 * carry state between these steps, and they are never cleared, so the order inside generateAppDoc
 * matters. A separate static path downloads an app spec under a shared read/write lock and prompts
 * on the console to retry after authentication failures.
 */
package net.sysaza.generationhandler;

import io.jsonwebtoken.lang.Collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sysaza.applications.api.appservice.ApplicationService;
import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ExtensionApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.NwSysAppDefinitionException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.applications.ApplicationUtils;
import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.dataaccess.nate.NwSysBusinessDataGlobalizationException;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.globalization.NwSysGlobalizationException;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Each instance accumulates rootSchema, searchFields, systemFieldsMap, dataItems and
 * hdDetailTables without resetting them, so a second generateAppDoc call on the same instance
 * would build on the first run's leftovers.
 */
public class GenerationPrep {

  /**
   * Public key names below address fields of the stored application record and of the generation
   * payload derived from it.
   */
  public static final String DETAIL_APPS = "DetailApplications";
  public static final String HEADER_APP = "HeaderApplication";
  public static final String DETAIL_APPLICATION = "DetailApplication";
  public static final String APP_TYPE = "ApplicationType";
  public static final String APP_STYLE = "ApplicationStyle";
  public static final String APP_NAME = "ApplicationName";
  public static final String LIST_FIELDS = "ListFieldSelection";
  public static final String DETAIL_FIELDS = "FieldSelection";
  public static final String SUBTABLE_FIELDS = "SchemaListFieldSelection";
  public static final String DISPLAY_NAME = "DisplayName";
  /**
   * Holds the translation table name on the payload; appendTranslationTableInfo stores null here
   * when the table type has no translation support.
   */
  public static final String TRANSLATION_TABLE_KEY = "TranslationTable";
  private static final String APP_ADDITIONS = "AppAdditions";
  /**
   * Key of each translation entry's field name; persistAppData spells the same key as a literal
   * when it adds the nwId entry.
   */
  public static final String TRANSLATION_DATA_ITEM_KEY = "DataItem";
  private static final String TRANSLATION_LOOKUP_KEY = "LookupField";
  /**
   * The translation entries collected in dataItems are listed under this key inside the
   * TranslationData document.
   */
  private static final String APP_GEN_RECORD_TRANSLATION_DATA_KEY = "DataItems";
  private static final String GEN_PAYLOAD_TRANSLATION_DATA_KEY = "TranslationData";
  /**
   * Pairs the table name with the BdmType handed to the query builder; appTypeCube also opens its
   * connection with the same BdmType, so the two must stay in step.
   */
  private static final Map.Entry<String, BdmType> DATA_MART_TABLE =
      new AbstractMap.SimpleEntry<>("DataMarts", BdmType.TENANTCOREADMIN);
  private static final Map.Entry<String, BdmType> CUBE_TABLE =
      new AbstractMap.SimpleEntry<>("Cubes", BdmType.TENANTCOREADMIN);
  /**
   * Field type maps for the single-field filters used to look up one data mart or cube by name.
   */
  private static final Map<String, NwDataFieldType> DATA_MART_FIELDS =
      Map.of("DataMart", NwDataFieldType.TEXT);
  private static final Map<String, NwDataFieldType> CUBE_FIELDS =
      Map.of("Cube", NwDataFieldType.TEXT);
  /**
   * CardLayout receives the built card layout, and appStyleCard then deletes the four raw card
   * keys that follow.
   */
  public static final String CARD_LAYOUT = "CardLayout";
  public static final String CARD_LAYOUT_PAGES = "CardLayoutPages";
  public static final String CARD_LAYOUT_ROWS = "CardLayoutRows";
  public static final String CARD_LAYOUT_FIELDS = "CardLayoutFieldSelection";
  public static final String CARD_LAYOUT_CARDS_PER_ROW = "CardLayoutCardsPerRow";
  /**
   * Name of the logic block placed in the PreSave event that appendWarningMessageLB adds.
   */
  static final String METADATA_WARNING_LB = "MetadataBeforeSaveWarning";
  private static final String EVENT = "Event";
  private static final String EVENT_ACTIONS = "EventActions";
  private static final String PRE_SAVE = "PreSave";
  private static final String FIELD = "Field";
  /**
   * True only for child generators made with the stamp constructor; processRelatedApplications
   * checks it so a detail app does not expand related applications of its own.
   */
  private boolean headerDetail = false;
  /**
   * The default constructor sets milliseconds since the epoch, skipStamp true sets an empty
   * string, and skipStamp false leaves null; generateAppDoc copies the value to the payload's
   * Stamp key.
   */
  private String stamp = null;
  /**
   * Maps each lookup field name to its RelatedTableSchema; createLookupMaps fills it and
   * processSearchApps reads it, so the first must run before the second.
   */
  private final Document searchFields = new Document();
  /**
   * LinkedHashMap keeps the znwSystemInfo field order, which decides the column letters
   * processSystemFields assigns; createLookupMaps removes every field the app already selects.
   */
  private final Map<String, Document> systemFieldsMap = new LinkedHashMap<>();
  /**
   * Lifecycle read from the stored app record, used for every schema and data item read of this
   * run.
   */
  private String lifecycle;
  /**
   * The same Document object is put on the payload as Root before loadSchema fills it, so later
   * writes into rootSchema appear in the payload.
   */
  private final Document rootSchema = new Document();
  private NwContext nwCtx;
  /**
   * Table record of the app; validateTableApplication swaps it for the header table record on
   * header/detail apps.
   */
  private Document schema = null;
  /**
   * Static, so the lock, stopLocal and authClear are shared by every caller of generateLocalAppDoc
   * in the process.
   */
  private static final ReentrantReadWriteLock genLocal = new ReentrantReadWriteLock();
  /**
   * Once true, every generateLocalAppDoc call throws EXCESSIVE_AUTH_ATTEMPTS until
   * setStopLocal(false) is called.
   */
  private static boolean stopLocal = false;
  /**
   * Set after the first download that is not an authentication failure; from then on callers take
   * the read lock so downloads can overlap, and any later authentication failure is treated as
   * final.
   */
  private static boolean authClear = false;
  /**
   * Set when appTypeHeaderDetail merges a named header app; validateTableApplication then takes
   * detail tables from hdDetailTables instead of the table record's DetailSchema.
   */
  private boolean newStyleHeaderDetail = false;
  /**
   * Table schema of each detail application, appended in detail order by
   * processRelatedApplications.
   */
  private final List<String> hdDetailTables = new ArrayList<>();
  /**
   * A HashSet of Documents compares entries by content, so two identical translation entries
   * collapse into one and iteration order is not the insertion order.
   */
  private final Set<Document> dataItems = new HashSet<>();
  /**
   * Fields listed here get ForceHide in processSystemFields and are never offered by
   * processSystemAvailableFields; Set.of would reject a duplicate name when the class initialises.
   */
  public static final Set<String> hiddenSystemFields =
      Set.of (
          "znwOwner",
          "znwWorkflowInstance",
          "nwHeaderId",
          "znwLocked",
          "znwSparseOwner",
          "nwNateId",
          "nwNateDisposition",
          "InternalSeq",
          "nwSubTableRecordId",
          "nwBaseVersion",
          "AttachmentGroupId",
          "nwTenantStripe",
          "Action",
          "AuditNwId",
          "nwNatePendingTime",
          "nwDiff",
          "nwTransactionId",
          "DiffHighlightsAll");

  public GenerationPrep() {
    // For example, a stamp taken at one million milliseconds after the epoch would be the string
    // "1000000".
    stamp = String.valueOf(new Date().getTime());
  }

  public GenerationPrep(boolean skipStamp) {
    // With skipStamp false nothing is assigned, so stamp stays null and the payload's Stamp is
    // null.
    if (skipStamp) {
      stamp = "";
    }
  }

  public Document getRootSchema() {
    return rootSchema;
  }

  GenerationPrep(String stamp) {
    // Child generators share the parent's stamp so detail payload names carry the same suffix, and
    // headerDetail stops them from expanding further related apps.
    this.stamp = stamp;
    headerDetail = true;
  }

  /**
   * Validates the header and detail applications named in the input.
   *
   * @param nwCtxIn Context.
   * @param dataIn  Document.
   * @return App Document.
   * @throws NwException exception
   */
  public Document execute(NwContext nwCtxIn, Document dataIn) throws NwException {
    // validateApp reads nwCtx, so the context must be stored before any check runs.
    nwCtx = nwCtxIn;
    // A missing or empty name skips the check; a named app must exist and its ApplicationStyle
    // must equal exactly "Header" or "Detail".
    if (!StringUtils.isEmpty(dataIn.getString(HEADER_APP))) {
      validateApp(dataIn.getString(HEADER_APP), "Header");
    }
    if (!StringUtils.isEmpty(dataIn.getString(DETAIL_APPLICATION))) {
      validateApp(dataIn.getString(DETAIL_APPLICATION), "Detail");
    }
    // Every entry in DetailApplications is checked as a Detail app, in addition to any single
    // DetailApplication above.
    if (dataIn.getDocumentList(DETAIL_APPS) != null && !dataIn.getDocumentList(DETAIL_APPS).isEmpty()) {
      for (Document detailApp : dataIn.getDocumentList(DETAIL_APPS)) {
        validateApp(detailApp.getString(DETAIL_APPLICATION), "Detail");
      }
    }
    // The input comes back unchanged; a failed check is reported only by the thrown exception.
    return dataIn;
  }


  public static void setStopLocal(boolean value) {
    try {
      // Taking the write lock waits out any running generateLocalAppDoc, whether it holds the read
      // or the write lock.
      genLocal.writeLock().lock();
      stopLocal = value;
    } finally {
      genLocal.writeLock().unlock();
    }
  }


  /**
   * Downloads an app spec and, on an authentication failure, asks on standard input for a new code
   * or password and retries recursively, with depth counting the attempts made so far.
   */
  public static Document generateLocalAppDoc(
          NwContext nwCtxIn, String applicationId, String server, int depth, String code)
      throws NwException {
    // Records which lock was taken so the finally block releases that lock even if authClear
    // changes during the call.
    boolean readLock = false;
    try {
      // Until one download has gone through, calls are serialised under the write lock so only one
      // console prompt can be active.
      if (!authClear) {
        genLocal.writeLock().lock();
      } else {
        readLock = true;
        genLocal.readLock().lock();
      }
      // A stop set by an earlier failure ends every later call here, before any download is
      // attempted.
      if (stopLocal) {
        throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.EXCESSIVE_AUTH_ATTEMPTS);
      }
      Document data = GenerationUtilities.downloadAppSpec(applicationId, server, code);
      // Depth is incremented before the test: a first call with depth 0 makes it 1, and the call
      // that arrives with 5 makes it 6 and returns the download as is, so a chain makes at most
      // six downloads and only the last one can set stopLocal.
      if (++depth > 5) {
        if (data.getBoolean("FAILED", false)) {
          stopLocal = true;
        }
        return data;
      } else if (!data.getBoolean("FAILED", false)
          || !(StringUtils.contains(data.getString("REASON"), "401")
              || StringUtils.contains(data.getString("REASON"), "Unauthorized"))) {
        // Reached on success or on a failure whose REASON mentions neither "401" nor
        // "Unauthorized"; both cases set authClear and hand the data back for the caller to
        // inspect.
        authClear = true;
        return data;
      } else if (ConfigProperties.isSilentMode() || authClear) {
        stopLocal = true;
        NwServerLogger.startup("Authentication failure - silent mode - terminating.");
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.AUTH_FAILURE_SILENT_MODE);
      } else {
        // A multi-factor reason asks for a code that is passed to the next attempt; any other
        // authentication failure asks for the password and keeps the previous code.
        if (StringUtils.containsAny(
            data.getString("REASON"), "MultiFactorRequired", "BadMfaCode")) {
          NwServerLogger.info(
              () -> "Authorization Failed - Two Factor Code Required: ");
          // The Scanner is left open, because closing it would also close System.in for a later
          // prompt in the same process.
          Scanner reader = new Scanner(System.in);
          code = reader.nextLine();
        } else {
          NwServerLogger.info(
              () -> "Invalid Password for user: "
                  + ConfigProperties.getUser()
                  + " - Enter Correct Password: ");
          String pwd = null;
          Scanner reader = new Scanner(System.in);
          pwd = reader.nextLine();
          // The new password goes into ConfigProperties, where the next download attempt can use
          // it.
          ConfigProperties.setGPwd(pwd);
        }
        // Recursion happens only while this thread holds the write lock, and that lock is
        // reentrant, so each nested call takes and releases it once more.
        return generateLocalAppDoc(nwCtxIn, applicationId, server, depth, code);
      }
    } finally {
      if (!readLock) {
        genLocal.writeLock().unlock();
      } else {
        genLocal.readLock().unlock();
      }
    }
  }

  /**
   * Method to generate application JSON payload when only the application ID is known.
   *
   * @param appId Application ID.
   * @return Generated JSON Payload.
   */
  public Document generateAppDoc(NwContext nwCtxIn, String appId) throws NwException {
    // With name and lifecycle null the definition is looked up by ID alone.
    return generateAppDoc(nwCtxIn, appId, null, null);
  }

  public Document fetchAppDoc(NwContext nwCtxIn, String appId, String appName, String lifecycleIn)
      throws NwException {

    // fetchAppDoc can be called before generateAppDoc, so it sets the context itself.
    this.nwCtx = nwCtxIn;

    // Set up a variable to store the app definition
    Document appDef = null;

    // The regular loader is tried first with name, ID and lifecycle together.
    try {
      // First try to load a regular application definition
      ApplicationDefinition appDefPOJO =
          ApplicationService.getInstance().loadApplication(nwCtx, appName, appId, lifecycleIn);

      // If we were able to load the application definition
      if (appDefPOJO != null) {
        appDef = appDefPOJO.toDocument();
      }
    } catch (NwSysAppDefinitionException ex) {
      // Only INVALID_LOADING_OF_EXT_APP falls through to the extension loader; every other error
      // code propagates unchanged.
      if (ex.getErrorCode()
          != NwSysAppDefinitionException.ErrorCode.INVALID_LOADING_OF_EXT_APP) {
        throw ex;
      }

      // If the ApplicationService determined that we were attempting to load an extension
      // application,
      // then use fetchExtensionApplication

      // Now attempt to load the extension application
      ExtensionApplicationDefinition extAppDef =
          ApplicationService.getInstance()
              .fetchExtensionApplication(nwCtx, appName, lifecycleIn);

      // If we were able to load the extension application
      if (extAppDef != null) {
        appDef = extAppDef.toDocument();
      }
    }

    // Null when neither loader returned a definition; each caller turns that into its own error
    // code.
    return appDef;
  }

  private void validateApp(String appName, String expectedAppStyle) throws NwException {
    // The unprocessed definition is enough here, since only its ApplicationStyle is checked.
    Document appDoc = ApplicationService.getInstance().fetchUnProcessedApplication(nwCtx, appName);
    if (appDoc == null) {
      throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.CANNOT_FIND_APP_BY_NAME, appName);
    }
    String fetchedAppStyle = appDoc.getString(APP_STYLE);
    // StringUtils.equals is null-safe, so an app with no ApplicationStyle fails the check as a
    // style mismatch.
    if (!StringUtils.equals(fetchedAppStyle, expectedAppStyle)) {
      throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_APP_STYLE,
              expectedAppStyle, appName, expectedAppStyle);
    }
  }

  /**
   * Method to generate application JSON payload.
   *
   * @param nwCtxIn   Context.
   * @param appId     Application ID.
   * @param appName   Application Name.
   * @param lifecycle Lifecycle.
   * @return Application JSON Payload.
   */
  public Document generateAppDoc(NwContext nwCtxIn, String appId, String appName, String lifecycle)
      throws NwException {
    // Set before any helper runs, since fetchAppDoc, loadSchema and the translation steps all read
    // nwCtx.
    this.nwCtx = nwCtxIn;
    // Kept so the finally block can restore the caller's lifecycle; this method and every child
    // generator overwrite the shared context's lifecycle.
    String originalLifecycle = nwCtxIn.getLifecycle();

    try {
      Document appRecord = fetchAppDoc(nwCtxIn, appId, appName, lifecycle);
      if (appRecord == null) {
        NwServerLogger.info(() -> String.format(
            "Invalid application: ID %s.  Application: %s, Lifecycle: %s",
            appId, appName, nwCtx.getLifecycle()));
        // INVALID_APP_NAME is raised only when both the name and the context lifecycle are
        // non-empty; a lookup by ID with a null name, for example, ends in INVALID_APP_ID.
        if (StringUtils.isNoneEmpty(appName, nwCtx.getLifecycle())) {
          throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_APP_NAME,
              appName, nwCtx.getLifecycle());
        }
        throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_APP_ID, appId);
      }

      // The stored record's lifecycle may differ from the requested one, and every later schema
      // read uses this stored value.
      this.lifecycle = appRecord.getString("Lifecycle");
      nwCtx.setLifecycle(this.lifecycle);
      // For a header/detail app with a named header app this returns a different document built
      // from the header app, so the variable must be reassigned.
      appRecord = setApplicationTypeInformation(nwCtxIn, appRecord, this.lifecycle);

      // add hidden, disabled attachment actions when the table does not allow attachments
      checkAttachmentSupport(appRecord);

      // Generation progress fields of the stored record are not part of the payload.
      appRecord.remove("GenerationStatus");
      appRecord.remove("PercentComplete");
      // The still-empty rootSchema is attached now; loadSchema and its helpers fill it in place
      // later.
      appRecord.put("Root", rootSchema);
      appRecord.put("Stamp", stamp);

      // Must run before loadSchema, because it fills hdDetailTables, which
      // validateTableApplication reads for new-style header/detail apps.
      processRelatedApplications(appRecord);
      Set<String> fieldNames = new HashSet<>();
      // FieldSelection must be on the record at this point; getDocumentList gives null for a
      // missing key, and forEach would then throw.
      appRecord.getDocumentList(DETAIL_FIELDS).forEach(field -> fieldNames.add(field.getString(FIELD)));

      loadSchema(appRecord.getString("TableSchema"), appRecord);
      // Runs after loadSchema because loadSchema reads CardLayoutFieldSelection for card apps, and
      // appStyleCard deletes that key.
      appRecord = setApplicationStyleInformation(appRecord);
      appendExtensionAppInfo(appRecord);
      appendTranslationTableInfo(nwCtx, appRecord);
      // Needs dataItems, which loadSchema filled, and also writes a Key onto each action in the
      // payload.
      persistAppData(appRecord);
      setS3StorageLifecycle(appRecord);
      appendWarningMessageLB(appRecord);

      // Return the generation payload
      return appRecord;
    } catch (NwException ex) {
      // Logs the message in the default locale and rethrows; other exceptions propagate without
      // this log, though the finally block still restores the lifecycle.
      NwServerLogger.info(
          () -> "Error in generateAppDoc - Message is: " + ex.getTranslatedMessage(
              NwConstants.DEFAULT_LOCALE));
      throw ex;
    } finally {
      // Restores the context lifecycle on success and failure alike, so nested generators leave
      // the caller's context as it was.
      nwCtx.setLifecycle(originalLifecycle);
    }
  } // generateAppDoc

  /**
   * Changes appDoc in place; the caller ignores the returned reference.
   */
  private Document checkAttachmentSupport(Document appDoc) throws NwException {
    String table = appDoc.getString("TableSchema");
    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    // Tables that allow attachments keep their actions unchanged.
    if (bdm.allowsAttachments()) {
      return appDoc;
    }

    // A record without ApplicationType is handled as Standard.
    String appType = appDoc.getString(APP_TYPE, "Standard");
    List<Document> controlActions = appDoc.getDocumentList("ControlActions");
    // When ControlActions was absent, a new list is put on the document to hold the added actions.
    if (controlActions == null) {
      controlActions = new ArrayList<>();
      appDoc.put("ControlActions", controlActions);
    }
    // Each app type gets hidden, disabled attachment actions for the forms it has; Relationship
    // apps get a single action on the Tree-List form with key "st".
    switch (appType) {
      case "Standard" -> {
        controlActions.add(createAttachmentControlAction("List", "ROWATTACH"));
        controlActions.add(createAttachmentControlAction("Detail", "FORMATTACH"));
      }

      case "Header/Detail" -> {
        controlActions.add(createAttachmentControlAction("Header Detail", "FORMATTACH"));
        controlActions.add(createAttachmentControlAction("Header Detail", "ROWATTACH"));
      }

      case "Multi-Record Detail" -> {
        controlActions.add(createAttachmentControlAction("Multi-Record Detail", "FORMATTACH"));
        controlActions.add(createAttachmentControlAction("Multi-Record Detail", "ROWATTACH"));
      }

      case "Relationship" ->
          controlActions.add(createAttachmentControlAction("Tree-List", "st"));
      default -> {
        // An unknown type adds no actions, though an empty ControlActions list may already have
        // been attached above.
        NwServerLogger.warning(() -> String.format(
            "Unexpected App Type `%s` when checking attachment support for app: %s.",
            appType, appDoc.getString(APP_NAME)));
      }

    }

    return appDoc;
  } // checkAttachmentSupport

  private static Document createAttachmentControlAction(
      String linkedForm, String controlActionKey) {
    // Besides the form and action key, every field is either null or sets the action both hidden
    // and disabled.
    Document controlAction =
        new Document("LinkedForm", linkedForm)
            .append("RowFormAction", controlActionKey)
            .append("ActionName", null)
            .append("AppSettingFieldHide", true)
            .append("AppSettingFieldDisable", true)
            .append("TableSchema", null)
            .append("nwId", null)
            .append("InternalSeq", null);
    return controlAction;
  }

  private Document setApplicationTypeInformation(NwContext nwCtxIn, Document doc, String life)
      throws NwException {
    // A missing type becomes an empty string, which falls to the default branch.
    String applicationType = doc.getString(APP_TYPE, "");
    switch (applicationType) {
      // Header/Detail may return the header app's document, so doc is reassigned; Cube fills the
      // same doc in place.
      case "Header/Detail" -> doc = appTypeHeaderDetail(nwCtxIn, doc, life);
      case "Cube" -> appTypeCube(nwCtxIn, doc);
      default -> {
        // Do nothing for now.
      }
    }
    return doc;
  }

  private Document appTypeHeaderDetail(NwContext nwCtxIn, Document doc, String life)
      throws NwException {

    // With a header app named, its definition becomes the base document and selected settings of
    // the header/detail record are copied onto it.
    if (!StringUtils.isEmpty(doc.getString(HEADER_APP))) {
      String headerApp = doc.getString(HEADER_APP);
      // The header app is looked up by name in the same lifecycle, without an ID.
      Document newApp = fetchAppDoc(nwCtxIn, null, headerApp, life);
      if (newApp == null) {
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.INVALID_HD_APP, headerApp);
      }
      newApp.put("TableSchema", doc.getString("TableSchema"));
      newApp.put(APP_NAME, doc.getString(APP_NAME));
      newApp.put(HEADER_APP, doc.getString(HEADER_APP, ""));
      // A non-empty DetailApplications list wins; otherwise the single DetailApplication is
      // wrapped, so "X" becomes a one-entry list holding a document whose DetailApplication is
      // "X".
      if (doc.getDocumentList(DETAIL_APPS) != null
          && !doc.getDocumentList(DETAIL_APPS).isEmpty()) {
        newApp.put(DETAIL_APPS, doc.getDocumentList(DETAIL_APPS));
      } else {
        ArrayList<Document> tempDetailApps = new ArrayList<>();
        tempDetailApps.add(new Document(DETAIL_APPLICATION, doc.getString(DETAIL_APPLICATION)));
        newApp.put(DETAIL_APPS, tempDetailApps);
      }
      newApp.put(APP_STYLE, doc.getString(APP_STYLE));
      // ReadOnlyAll keeps only the header/detail record's flag, while ReadOnlyApplication ORs
      // both: record false and header app true gives ReadOnlyAll false and ReadOnlyApplication
      // true. processRelatedApplications passes ReadOnlyAll down to each detail app.
      newApp.put("ReadOnlyAll", doc.getBoolean("ReadOnlyApplication", false));
      newApp.put(
          "ReadOnlyApplication",
          doc.getBoolean("ReadOnlyApplication", false)
              || newApp.getBoolean("ReadOnlyApplication", false));
      newApp.put(APP_TYPE, "Header/Detail");
      newApp.put("AllowDataImport", doc.getBoolean("AllowDataImport", false));
      if (!StringUtils.isEmpty(doc.getString("HDDetailPageConfiguration"))) {
        newApp.put("HDDetailPageConfiguration", doc.getString("HDDetailPageConfiguration"));
      }
      // Copied even when absent, in which case the key is set to null.
      newApp.put("EnableTemplateOptions", doc.getString("EnableTemplateOptions"));
      // Makes validateTableApplication take detail table names from hdDetailTables.
      newStyleHeaderDetail = true;
      return newApp;
    }
    // Without a header app the key is set to an empty string and the original record is kept.
    doc.put(HEADER_APP, "");
    return doc;
  }

  private static Document appTypeCube(NwContext nwCtxIn, Document doc) throws NwException {
    // Get the data mart
    String dataMartName = doc.getString("DataMartDefinition");

    // A cube app must name its data mart.
    if (StringUtils.isEmpty(dataMartName)) {
      throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.NO_DATA_MART_SPECIFIED);
    }
    Document dataMartDoc = new Document("DataMart", dataMartName);
    
    // Paging limits the lookup to the first matching data mart row.
    NwDbQueryStatementLowLevelBuilder dataMartQueryBuilder = new NwDbQueryStatementLowLevelBuilder(nwCtxIn, DATA_MART_TABLE)
        .setFilterCriteria(dataMartDoc)
        .setFieldTypeMap(DATA_MART_FIELDS)
        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
    NwDbConnection nwDbConnection = NwDbConnection.getConnection(nwCtxIn, BdmType.TENANTCOREADMIN);
    // Every exception thrown inside this block, including the specific not-found codes, is caught
    // below and wrapped as ERROR_QUERYING_DATA_MART, so those codes reach callers only as the
    // cause.
    try (NwDbQueryResultSet dataMartResultSet = dataMartQueryBuilder.build().execute(nwDbConnection)) {
      if (!dataMartResultSet.hasNext()) {
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.ERROR_GETTING_DATA_MART, dataMartName);
      }
      Document dataMartResult = dataMartResultSet.next();
      // The whole data mart row is stored on the app record.
      doc.put("DataMart", dataMartResult);
      List<Document> dataMartCubes = dataMartResult.getDocumentList("DataMartCubes");
      // A data mart whose DataMartCubes list is null or empty cannot produce cube definitions.
      if (Collections.isEmpty(dataMartCubes)) {
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.ERROR_GETTING_CUBES, dataMartName);
      }
      List<Document> cubeDefinitions  = new ArrayList<>();
      // Each listed cube is fetched by name over the same connection; a missing name throws from
      // requireNonNull and ends up wrapped by the outer handler.
      for (Document cubeRecord : dataMartCubes) {
        String cubeName = cubeRecord.getString("Cube");
        Objects.requireNonNull(cubeName, "Cube name should not be null!");
        Document cubeFilter = new Document("Cube", cubeName);
        NwDbQueryStatementLowLevelBuilder cubeQueryBuilder = new NwDbQueryStatementLowLevelBuilder(nwCtxIn, CUBE_TABLE)
            .setFilterCriteria(cubeFilter)
            .setFieldTypeMap(CUBE_FIELDS)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
        // Any failure for one cube, including the not-found case, is replaced by
        // ERROR_QUERYING_CUBE without a cause, and then wrapped again by the outer handler.
        try (NwDbQueryResultSet cubeResultSet = cubeQueryBuilder.build().execute(nwDbConnection)) {
          if (!cubeResultSet.hasNext()) {
            throw new NwSysGenerationException(
                NwSysGenerationException.ErrorCode.ERROR_GETTING_CUBE, cubeName);
          }
          Document cubeResult = cubeResultSet.next();
          cubeDefinitions.add(cubeResult);
        } catch (Exception e) {
          throw new NwSysGenerationException(
              NwSysGenerationException.ErrorCode.ERROR_QUERYING_CUBE);
        }
      }
      // Definitions are stored in the order of DataMartCubes.
      doc.put("CubeDefinitions", cubeDefinitions);
      
    } catch (Exception e) {
      throw new NwSysGenerationException(e, true,
              NwSysGenerationException.ErrorCode.ERROR_QUERYING_DATA_MART);
    }
    return doc;
  }

  private static Document setApplicationStyleInformation(Document doc) throws NwException {
    String applicationStyle = doc.getString(APP_STYLE, "");

    // Only the Card style changes the payload; every other style returns it untouched.
    if (StringUtils.equals(applicationStyle, ApplicationStyle.CARD.getValue())) {
      appStyleCard(doc);
    }

    return doc;
  }

  private static Document appStyleCard(Document genPayload) throws NwException {
    List<GenCardPage> genCardPages =
        GenCardPage.getGenCardPages(genPayload.getDocumentList(CARD_LAYOUT_PAGES));
    List<GenCardRow> genCardRows =
        GenCardRow.getGenCardRows(genPayload.getDocumentList(CARD_LAYOUT_ROWS));
    List<GenCardField> genCardFields =
        GenCardField.getGenCardFields(genPayload.getDocumentList(CARD_LAYOUT_FIELDS));
    // getInteger returns an Integer that is unboxed here, so a card app without
    // CardLayoutCardsPerRow throws a NullPointerException.
    int genCardsPerRow = genPayload.getInteger(CARD_LAYOUT_CARDS_PER_ROW);

    GenCardLayout genCardLayout =
        GenCardLayout.getInstance(genCardPages, genCardRows, genCardFields, genCardsPerRow);

    // The built layout replaces the four raw card keys, which later steps then find only inside
    // CardLayout.
    genPayload.put(CARD_LAYOUT, genCardLayout.toDocument());
    genPayload.remove(CARD_LAYOUT_CARDS_PER_ROW);
    genPayload.remove(CARD_LAYOUT_PAGES);
    genPayload.remove(CARD_LAYOUT_ROWS);
    genPayload.remove(CARD_LAYOUT_FIELDS);

    return genPayload;
  }

  /**
   * Method to load the table schema of the application and build the root schema fields.
   *
   * @param name      Name of the table.
   * @param appRecord The Application Record Document.
   */
  public void loadSchema(String name, Document appRecord)
      throws NwException {
    // A Composite app with no table falls back to the znwSystemInfo schema; any other app type
    // with no table fails.
    boolean isComposite = StringUtils.equals(appRecord.getString(APP_TYPE), "Composite");
    if (StringUtils.isEmpty(name)) {
      if (!isComposite) {
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.INVALID_TABLE_BY_NAME, name);
      } else {
        name = "znwSystemInfo";
      }
    }

    schema = GenerationUtilities.readSchema(nwCtx, name, lifecycle);

    // The join's primary table name is copied to the record when the schema has one.
    if (!StringUtils.isEmpty(schema.getString("PrimaryJoinSchema", ""))) {
      appRecord.put("PrimaryJoinSchema", schema.getString("PrimaryJoinSchema"));
    }

    // For header/detail apps this replaces schema with the header table's record, which the
    // following field and lookup steps then use.
    validateTableApplication(appRecord, schema);

    // The returned list is the app's field selection used by the lookup, system field and
    // duplicate checks below.
    List<Document> appFields = GenerationLayoutBuilder.setFieldsLayout(nwCtx, rootSchema, appRecord, lifecycle);
    GenerationUtilities.assignTableFields(nwCtx, rootSchema, schema, appRecord);
    GenerationUtilities.setDependentTableLookup(nwCtx, lifecycle, rootSchema, schema, appFields);

    // Loading system fields must come before createLookupMaps, which removes every field the app
    // already selects from systemFieldsMap.
    loadSystemFields();
    createLookupMaps(appFields);
    processApplicationActions(appRecord);
    // Depends on searchFields, which createLookupMaps filled just above.
    processSearchApps(appRecord);
    String appStyle = appRecord.getString(APP_STYLE);
    // Composite apps get no system fields; card apps also skip the available-but-hidden list
    // fields.
    if (!isComposite) {
      processSystemFields(appFields);
      if (!StringUtils.equals(appStyle, ApplicationStyle.CARD.getValue())) {
        processSystemAvailableFields(appRecord.getString("TableSchema"),
            appRecord.getDocumentList(LIST_FIELDS));
      }
    }
    GenerationLayoutBuilder.processListView(rootSchema, appRecord);
  
    // Runs after the system fields were appended; because those already selected were removed from
    // systemFieldsMap, a repeated name here comes from the app's own selection. Two fields without
    // a name also count as duplicates.
    Set<String> fieldSet = new HashSet<>();
    for (Document entry : appFields) {
      if (fieldSet.contains(entry.getString(FIELD))) {
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.DUPLICATE_FIELD,
            entry.getString(FIELD)); // canned
      }
      fieldSet.add(entry.getString(FIELD));
    }
    // The raw subtable selection is dropped and the detail selection moves from the record into
    // rootSchema's Fields.
    appRecord.remove(SUBTABLE_FIELDS);
    rootSchema.put("Fields", appRecord.remove(DETAIL_FIELDS));
    List<Document> listFields = appRecord.getDocumentList(LIST_FIELDS);
    // Card apps build their list-view translation entries from the card layout fields instead of
    // ListFieldSelection.
    if (StringUtils.equals(appStyle, ApplicationStyle.CARD.getValue())) {
      listFields = appRecord.getDocumentList(CARD_LAYOUT_FIELDS);
    }
    buildDataItemsSet(nwCtx, listFields, rootSchema.getDocumentList("Fields"), appStyle);
  }

  /* ---------- PRIVATE: Methods for processing metadata payloads. ---------- */

  /**
   * Updates a collection of app actions. If the "LinkType" is "Logic Block", the LogicBlockLookup
   * field is updated. If the "LinkType" begins with "Application", the AppLinkName is updated.
   *
   * @param appSchema Contains the actions
   */
  public static void processApplicationActions(Document appSchema) throws NwException {
    // Only RowActions and FormActions are normalised; other action lists on the record are left as
    // they are.
    if (appSchema == null) {
      throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.NULL_APP_TABLE_RECORD);
    }

    // process list action
    List<Document> rowActionList = appSchema.getDocumentList("RowActions");
    if (rowActionList != null) {
      for (Document rowAction : rowActionList) {
        processIndividualActions(rowAction);
      }
    }

    // process form action
    List<Document> formActionList = appSchema.getDocumentList("FormActions");
    if (formActionList != null) {
      for (Document formAction : formActionList) {
        processIndividualActions(formAction);
      }
    }
  }

    /**
     * Returns the live set, so changes by the caller affect what persistAppData later writes.
     */
    public Set<Document> getDataItems() {
      return dataItems;
    }

  private static void processIndividualActions(Document action) {
    if (action == null) {
      return;
    }

    String type = action.getString("LinkType");

    // A null LinkType or one starting with "Logic Block" goes to the logic block branch, one
    // starting with "Application" syncs AppLinkName and LogicBlock, and any other type is
    // untouched. For example, an Application link with LogicBlock "A" and no AppLinkName gets
    // AppLinkName "A", while AppLinkName "B" overwrites LogicBlock with "B".
    if (type != null && !StringUtils.startsWith(type, "Logic Block")) {
      if (StringUtils.startsWith(type, "Application")) {
        String appLink = action.getString("AppLinkName");
        if (appLink == null) {
          action.put("AppLinkName", action.getString("LogicBlock"));
        } else {
          action.put("LogicBlock", appLink);
        }
      }
    } else { // Logic Block
      // An existing LogicBlockLookup wins over LogicBlock; when absent it is filled from
      // LogicBlock.
      String logicBlock = action.getString("LogicBlockLookup");
      if (logicBlock == null) {
        action.put("LogicBlockLookup", action.getString("LogicBlock"));
      } else {
        action.put("LogicBlock", logicBlock);
      }
    }
  }

  /**
   * Method to validate if the Application Record is valid for the type of Table selected.
   *
   * @param appRecord   The Application Record Document.
   * @param tableRecord The Table Record Document.
   */
  void validateTableApplication(Document appRecord, Document tableRecord) throws NwException {
    // A missing TableSchemaType is looked up as an empty string.
    NwTableType tableType = NwTableType.getEnum(tableRecord.getString("TableSchemaType", ""));
    String appType = appRecord.getString(APP_TYPE);
    // Header/detail apps must sit on header/detail tables, and any other app type must not.
    if (StringUtils.equals(appType, ApplicationType.HEADER_DETAIL.getValue())) {

      // Throw a NwSysException if TableType is not Header/Detail.
      if (tableType != NwTableType.HeaderDetail) {
        throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_TABLE_TYPE);
      }

      // Reads the header table name from schema, which loadSchema set to this same table record
      // just before the call.
      String name = DataUtils.getDocString(schema, "HeaderSchema", "");
      rootSchema.put("HeaderTableSchema", name);
      appRecord.put("HeaderTableSchema", name);

      if (!rootSchema.containsKey("DetailTableSchemas")) {
        rootSchema.put("DetailTableSchemas", new ArrayList());
      }
      // Old-style header/detail adds one document holding the table's DetailSchema; new style
      // replaces the list with hdDetailTables itself, whose entries are plain table name strings.
      if (!newStyleHeaderDetail) {
        rootSchema
            .getDocumentList("DetailTableSchemas")
            .add(
                new Document(
                    "DetailTableSchema", tableRecord.getString("DetailSchema", "")));
      } else {
        rootSchema.put("DetailTableSchemas", hdDetailTables);
      }

      rootSchema.put("HeaderDetailCommonFields", tableRecord.get("CommonFields"));

      // From here tableRecord is the header table, so SubTableCommonFields and EnableSequencing
      // below come from the header table for header/detail apps.
      tableRecord = GenerationUtilities.readSchema(nwCtx, name, lifecycle);
      schema = tableRecord;

      // If pointer to HeaderSchema is invalid, throw NwSystemException.
      if (tableRecord == null) {
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.INVALID_TABLE_BY_NAME, name); // canned
      }
    } else {
      // Throw a NwSystemException if TableType is Header/Detail.
      if (tableType == NwTableType.HeaderDetail) {
        throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_HD_TABLE);
      }

      // Settings tables expose their flags; custom settings default to allowed and global and org
      // settings to not allowed.
      if (tableType == NwTableType.Settings) {
        Document settings = new Document();
        settings.put(
            "AllowGlobalSettings", tableRecord.getBoolean("AllowGlobalSettings", false));
        settings.put(
            "AllowOrgSettings", tableRecord.getBoolean("AllowOrgSettings", false));
        settings.put(
            "AllowCustomSettings", tableRecord.getBoolean("AllowCustomSettings", true));
        settings.put("CustomSettingFilter", tableRecord.getString("CustomSettingFilter", ""));
        rootSchema.put("SettingsSchemaDetails", settings);
      }
    }
    rootSchema.put(
        "SubTableCommonFields", tableRecord.get("SubListCommon"));
    rootSchema.put("EnableSequencing", tableRecord.getBoolean("EnableSequencing", false));
  }

  /**
   * Method to add the default search action of the related table for lookup fields without one.
   *
   * @param appSchema The Application Schema.
   */
  @SuppressWarnings("unchecked")
  private void processSearchApps(Document appSchema) throws NwException {
    // May be null; a list is created and attached only when the first default search action has to
    // be added.
    List<Document> appSearchActions = appSchema.getDocumentList("SearchActions");

    // Each lookup field found by createLookupMaps gets its related table's default search app
    // unless an action for it exists already.
    for (Map.Entry<String, Object> searchField : searchFields.entrySet()) {
      String searchFieldName = searchField.getKey();
      String relatedTable = (String) searchField.getValue();
      boolean found = false;

      // Parse through the existing search actions to see if a search action already
      // exists for that field.
      searchAppFound:
      {
        if (appSearchActions != null && appSearchActions instanceof List) {
          for (Document singleValue : appSearchActions) {
            if (searchAppExistsForField(singleValue, searchFieldName)) {
              found = true;
              break searchAppFound;
            }
          }
        }
      }

      // If the boolean is false, we have verified that there is no existing search
      // app for the lookup field.
      if (!found) {
        // The related table's DefaultSearchApp decides whether an action is added; an empty value
        // adds nothing.
        Document table =
            GenerationUtilities.readSchema(nwCtx, relatedTable, lifecycle);
        String app = table.getString("DefaultSearchApp");
        if (!StringUtils.isEmpty(app)) {
          Document searchAction = new Document();
          if (appSearchActions == null) {
            appSearchActions = new ArrayList<>();
            appSchema.put("SearchActions", appSearchActions);
          }
          // Added actions always open the search application's List form.
          searchAction.put("SearchLookupField", searchFieldName);
          searchAction.put("SearchApplicationName", app);
          searchAction.put("SearchForm", "List");
          appSearchActions.add(searchAction);
        }
      }
    }
  }

  /**
   * Method to check if search app exists for the field, it accounts for "$" separated lookups.
   *
   * @param singleValue    contains the search field to look in
   * @param compareToField one of the search fields in
   * @return see if the search fields match. Accounts for "$" lookups that return the same search
   * fields.
   */
  @SuppressWarnings("ConstantConditions")
  private static boolean searchAppExistsForField(Document singleValue, String compareToField) {
    String currentField = singleValue.getString("SearchLookupField");
    // An exact match counts; otherwise a dotted name and a dollar name match when they are equal
    // after removing the separators, ignoring case, so "Cust.Name" matches "cust$name".
    if (StringUtils.equals(currentField, compareToField)) {
      return true;
    }
    if (StringUtils.contains(currentField, ".") && compareToField.contains("$")) {
      String currentStripped = currentField.replace(".", "");
      String compareToStripped = compareToField.replace("$", "");
      return StringUtils.equalsIgnoreCase(currentStripped, compareToStripped);
    }
    return false;
  }

  /**
   * Method to identify Related Fields having multiple lookup mappings.
   *
   * @param appDetailFields The Detail View Field Selection.
   */
  @SuppressWarnings("unchecked")
  private void createLookupMaps(List<Document> appDetailFields) throws NwException {
    // A null field list, such as a subtable without Fields, ends the recursion.
    if (appDetailFields == null) {
      return;
    }
    Document field = null;
    for (Object val : appDetailFields) {
      field = (Document) val;
      if (StringUtils.equals(field.getString("FieldType"), "SchemaList")) {
        // Subtable fields are processed first, so nested lookups get their own RelatedFieldMap and
        // searchFields entries.
        createLookupMaps(field.getDocumentList("Fields"));
        // We need to set the FilteredLookups at the field level for Subtables
        Document dataItemDetails = field.getDocument("DataItemDetails");
        Document listSchema = null;

        // A subtable field needs DataItemDetails to name its subtable schema.
        if (dataItemDetails == null) {
          throw new NwSysGenerationException(
              NwSysGenerationException.ErrorCode.SUBTABLE_MISSING_FIELDS,
              field.getString(FIELD)); // canned
        }

        listSchema =
            GenerationUtilities.readSchema(
                nwCtx, dataItemDetails.getString("DataItem"), lifecycle);

        // FilteredLookups come from the subtable's own schema, not the parent table.
        field.put("FilteredLookups", listSchema.get("FilteredLookups"));

        GenerationUtilities.setDependentTableLookup(
            nwCtx, lifecycle, field, listSchema, field.getDocumentList("Fields"));
      } else if (StringUtils.equals(field.getString("FieldType"), "Work Field")
          || field.getBoolean("WorkField", false)) {
        field.put("FieldType", "DataItem"); // always overwrite as client DO NOT care for WorkField
        field.put("WorkField", true); // We enforce this for use on the client side!
      }

      systemFieldsMap.remove(field.getString(FIELD)); // If already system field - remove from the array

      // Only fields that name a related table are lookups; the rest stop here.
      if (!field.containsKey("RelatedTableSchema")) {
        continue;
      }

      // Read the base field table schema name using StringTokenizer based on
      // Delimeter '_'.
      StringTokenizer tokenizer = new StringTokenizer(field.getString(FIELD), "_");
      String base = null;
      if (tokenizer.hasMoreElements()) {
        base = tokenizer.nextToken();
      }

      if (base == null) {
        continue;
      }

      // Every lookup field, including the subfields of a lookup, is recorded for
      // processSearchApps.
      searchFields.put(field.getString(FIELD), field.getString("RelatedTableSchema"));

      String relatedStore = field.getString("RelatedSchemaFieldStorage");

      List<Document> tempMap = new ArrayList<>();

      // The scan covers only the fields in the same list, so subtable lookups map to subtable
      // siblings only.
      processTableLookups(appDetailFields, base, relatedStore, tempMap);

      field.put("RelatedFieldMap", tempMap);
    }
  }

  /**
   * Scans the fields for links to schema being looked-up.
   *
   * @param appDetailViewFields Fields
   * @param base                The base the lookup is referencing (the lookup itself)
   * @param relatedStore        The name of the related lookup where the actual data is stored.
   * @param tempMap             Receives the mappings of the fields found for the lookup.
   */
  private static void processTableLookups(
          List<Document> appDetailViewFields,
          String base,
          String relatedStore,
          List<Document> tempMap) {
    // With base "Customer" and relatedStore "CustId", the field "Customer" maps to "CustId" and
    // "Customer_Name" maps to "Name". String.replace removes every occurrence of the prefix, so
    // "Customer_Customer_Id" maps to "Id".
    for (Document detailField : appDetailViewFields) {
      if (detailField.getString(FIELD).startsWith(base + "_")
              || StringUtils.equals(detailField.getString(FIELD), base)) {
        Document singlemap = new Document();
        singlemap.put("SchemaField", detailField.getString(FIELD));
        String remove = base + "_";
        String relatedField = detailField.getString(FIELD).replace(remove, "");

        // If the field is the base and not the actual field in the lookup, use relatedStore
        if (detailField.getString(FIELD).equals(relatedField)) {
          relatedField = relatedStore;
        }
        singlemap.put("RelatedField", relatedField);
        tempMap.add(singlemap);
      }
    }
  }

  /**
   * Method to get all the Detail Applications.
   *
   * @param appSchema The Application Schema.
   */
  private void processRelatedApplications(Document appSchema) throws NwException {
    // Only a top-level generator expands detail apps; child generators have headerDetail set and
    // skip this.
    if (DataUtils.getDocString(appSchema, APP_TYPE, "").equals("Header/Detail") && !headerDetail) {

      List<Document> detailApplications = GenerationUtilities.getDetailApps(appSchema);
      appSchema.put(DETAIL_APPS, detailApplications);
      for (Document detailApp : detailApplications) {
        // Each detail app is generated by its own child instance sharing this stamp, so children
        // start with empty state and their changes to the context lifecycle are undone in their
        // finally blocks.
        GenerationPrep genDetail = new GenerationPrep(stamp);
        String appName = detailApp.getString(DETAIL_APPLICATION, "");
        Document newApp = genDetail.generateAppDoc(nwCtx, null, appName, lifecycle);
        // A header/detail record marked read-only makes every detail app read-only; otherwise the
        // detail keeps its own flag.
        newApp.put(
            "ReadOnlyApplication",
            appSchema.getBoolean("ReadOnlyAll", false)
                || newApp.getBoolean("ReadOnlyApplication", false));
        // In new style the detail definition is loaded again just to record its table, in the same
        // order as DetailApplications.
        if (newStyleHeaderDetail) {
          Document appDoc = fetchAppDoc(nwCtx, null, appName, lifecycle);
          hdDetailTables.add(appDoc.getString("TableSchema"));
        }

        // The key is the app name followed by its table, so app "Orders" on table "OrderLines"
        // gives "OrdersOrderLines", and the lower form with an empty stamp is "ordersorderlines".
        String detailTableName =
            newApp.getString(APP_NAME) + newApp.getString("TableSchema");
        String detailTableNameStampLower =
            detailTableName + appSchema.getString("Stamp", "").toLowerCase();

        if (!appSchema.containsKey("DetailApplicationNames")) {
          appSchema.put("DetailApplicationNames", new ArrayList());
        }

        Document tempDetailDoc =
            new Document("DetailName", detailTableName)
                .append(
                    "ShortDetailApplicationName", detailApp.getString(DETAIL_APPLICATION, ""))
                .append("DetailNameLower", detailTableNameStampLower.toLowerCase());

        appSchema.getDocumentList("DetailApplicationNames").add(tempDetailDoc);
        // Each detail payload is stored on the parent payload under that combined name, which
        // DetailApplicationNames lists.
        appSchema.put(detailTableName, newApp);
      }
    } else if (DataUtils.getDocString(appSchema, "ApplicationType", "")
        .equals("Relationship")) {
      // Store the Root Application to be passed during Metadata Loading.
      GenerationPrep genRelationship = new GenerationPrep(stamp);
      // The child payload is stored under DetailAppGenerationPayload.
      Document newApp =
          genRelationship.generateAppDoc(
              nwCtx, null, DataUtils.getDocString(appSchema, "RelationshipApplication", ""), lifecycle);
      appSchema.put("DetailAppGenerationPayload", newApp);
    }
  }

  /**
   * Method to apply an extension application config/schema to the schema.
   *
   * @param genPayload Payload of the application/schema.
   */
  @SuppressWarnings("unchecked")
  private static void appendExtensionAppInfo(Document genPayload) {
    // Put each extension app payload under its application name.
    List<Document> appExtPayloads = genPayload.getDocumentList(APP_ADDITIONS);
    if (!Collections.isEmpty(appExtPayloads)) {
      for (Document appExtPayload : appExtPayloads) {
        // If two payloads carry the same ApplicationName, the later one replaces the earlier.
        String appName = appExtPayload.getString(APP_NAME);
        genPayload.put(appName, appExtPayload);
      }
    }

    // Remove the AppAdditions key from the final payload.
    genPayload.remove(APP_ADDITIONS);
  }

  private static void appendTranslationTableInfo(
          NwContext nwCtx, Document genPayload) throws NwSysGenerationException {
    String appTable = genPayload.getString("TableSchema");
    String appName = genPayload.getString(APP_NAME);
    // An app without a table cannot have a translation table, so this is an error.
    if (StringUtils.isEmpty(appTable)) {
      throw new NwSysGenerationException(
          NwSysGenerationException.ErrorCode.UNABLE_TO_GET_TRANSLATION_TABLE, appName);
    }

    BdmProcessor appTableBdm;
    try {
      // A failure to build the processor is logged and rethrown as UNABLE_TO_GET_TRANSLATION_TABLE
      // with the original as cause.
      appTableBdm = BdmProcessor.createBdmProcessor(nwCtx, appTable);
    } catch (NwException ex) {
      NwServerLogger.info(() -> String.format(
          "Unable to fetch translations table for table %s and app %s.  Bdm creation failed.",
          appTable, appName), ex);
      throw new NwSysGenerationException(
          ex,
          true,
          NwSysGenerationException.ErrorCode.UNABLE_TO_GET_TRANSLATION_TABLE,
          appName);
    }

    if (appTableBdm == null) {
      NwServerLogger.info(() -> String.format(
          "Unable to fetch translations table for table %s and app %s.  No bdm.",
          appTable, appName));
      throw new NwSysGenerationException(
          NwSysGenerationException.ErrorCode.UNABLE_TO_GET_TRANSLATION_TABLE, appName);
    }

    String translationTable;
    try {
      translationTable = getTranslationTable(nwCtx, appTableBdm);
    } catch (NwSysBusinessDataGlobalizationException e) {
      // An unsupported table type is not an error: TranslationTable is set to null and the method
      // returns early.
      if (e.getErrorCode().equals(NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_TABLE_TYPE_NOT_SUPPORTED)) {
        genPayload.put(TRANSLATION_TABLE_KEY, null);
        return;
      }
      NwServerLogger.info(() -> String.format(
          "Unable to fetch translations table for table %s and app %s.  Invalid bdmType.",
          appTable, appName), e);
      throw new NwSysGenerationException(
          e, true, NwSysGenerationException.ErrorCode.UNABLE_TO_GET_TRANSLATION_TABLE, appName);
    } catch (NwException ex) {
      NwServerLogger.info(() -> String.format(
          "Unable to fetch translations table for table %s and app %s.  Invalid bdmType.",
          appTable, appName), ex);
      throw new NwSysGenerationException(
          ex,
          true,
          NwSysGenerationException.ErrorCode.UNABLE_TO_GET_TRANSLATION_TABLE,
          appName);
    }

    genPayload.put(TRANSLATION_TABLE_KEY, translationTable);
  }

  /**
   * Method to get the translation table.
   *
   * @param nwCtx        Context.
   * @param appTableBdm Bdmprocessor of the table.
   * @return the translation table.
   */
  private static String getTranslationTable(
          NwContext nwCtx, BdmProcessor appTableBdm) throws NwException {

    String result;

    // Header/detail tables take the translation table of their header table, join tables that of
    // their primary join table, and all others their own.
    if (appTableBdm.getHeaderDetail()) {
      BdmProcessor headerTableBdm =
          BdmProcessor.createBdmProcessor(nwCtx, appTableBdm.getHeaderSchema());
      result = GlobalizationUtils.getTranslationTableString(headerTableBdm);
    } else if (appTableBdm.isJoin()) {
      BdmProcessor primaryTableBdm =
          BdmProcessor.createBdmProcessor(nwCtx, appTableBdm.getPrimaryJoinTable());
      result = GlobalizationUtils.getTranslationTableString(primaryTableBdm);
    } else {
      result = GlobalizationUtils.getTranslationTableString(appTableBdm);
    }

    return result;
  }

  /* ---------- PRIVATE: System Fields Handling ---------- */

  /**
   * Method to get the System/Audit Fields. Reads the fields of the znwSystemInfo table and puts
   * them in the systemFieldsMap.
   */
  @SuppressWarnings("unchecked")
  void loadSystemFields() throws NwException {
    Document schemaNw = null;

    // Missing schema and an empty field list are both fatal, since system fields are required.
    schemaNw = GenerationUtilities.readSchema(nwCtx, "znwSystemInfo", lifecycle);
    if (schemaNw == null) {
      throw new NwSysGenerationException(
          NwSysGenerationException.ErrorCode.SYS_TABLE_NOT_FOUND, "znwSystemInfo");
    }
    List<Document> fieldsNw = schemaNw.getDocumentList("Fields");

    if (fieldsNw != null && !fieldsNw.isEmpty()) {
      for (Document field : fieldsNw) {
        // Keyed by field name; a repeated name replaces the document but keeps the first position,
        // as LinkedHashMap does.
        systemFieldsMap.put(field.getString(FIELD), field);
      }
      // nwHeaderId and nwId are never appended as system fields.
      systemFieldsMap.remove("nwHeaderId");
      systemFieldsMap.remove("nwId");
    } else {
      throw new NwSysGenerationException(
          NwSysGenerationException.ErrorCode.SYS_TABLE_NO_FIELDS, "znwSystemInfo");
    }
  }

  /**
   * processSystemFields - Appends the system fields to the application fields in row ZNW and
   * records their index range as the audit fields of the layout.
   *
   * @param appFields Fields from the application that are combined with system fields.
   */
  void processSystemFields(List<Document> appFields) throws NwException {
    // Columns cycle through A to E; screenRows records at most five letters.
    char col = 'A';
    List<String> screenRows = new ArrayList<>();
    int nwAdd = 0;

    // Iterates the system fields left after createLookupMaps, in znwSystemInfo order; each schema
    // document is changed in place and appended itself.
    for (Map.Entry<String, Document> systemFieldEntry : systemFieldsMap.entrySet()) {
      Document systemField = systemFieldEntry.getValue();

      // Reading the data item which is prerequisite for system fields
      Document fieldDoc =
          DataItemUtilities.readDataItem(nwCtx, systemField.getString(FIELD), lifecycle);

      // Every system field needs a data item definition; one missing definition fails the whole
      // generation.
      if (fieldDoc == null) {
        throw new NwSysGenerationException(
            NwSysGenerationException.ErrorCode.INVALID_DATA_ITEM,
            systemField.getString(FIELD)); // canned
      }

      String fieldName = systemField.getString(FIELD);
      if (hiddenSystemFields.contains(fieldName)) {
        systemField.put("ForceHide", true);
      }
      if (ApplicationUtils.getAlwaysClearOnCopyFields().contains(fieldName)) {
        systemField.put("ClearOnCopy", true);
      }
      systemField.put("ReadOnly", true);
      systemField.put("DataItemDetails", fieldDoc);
      systemField.put("FieldType", "DataItem");
      systemField.put("Row", "ZNW");
      systemField.put("Column", String.valueOf(col));
      // screenRows holds one entry per used column, so three fields give A, B, C and five or more
      // give A to E.
      if (screenRows.size() < 5) {
        screenRows.add(String.valueOf(col));
      }
      col++;
      // Wrapping after E means seven fields get columns A, B, C, D, E, A, B.
      if (col == 'F') {
        col = 'A';
      }

      nwAdd++;
      appFields.add(systemField);
    }

    // With ten app fields and four added, the size is 14, so the audit range runs from 10 to 13.
    if (nwAdd > 0) {
      int newSize = appFields.size();

      // rootSchema must already hold Layout and RowData from the layout builder; a missing one
      // would fail with a NullPointerException here.
      Document layout = (Document) rootSchema.get("Layout");
      Document audit  = new Document();
      audit.put("StartIndex", newSize - nwAdd);
      audit.put("EndIndex", newSize - 1);
      layout.put("AuditFields", audit);

      List<List<String>> rowData = (List<List<String>>) rootSchema.get("RowData");
      // Adds the single ZNW row listing the column letters used.
      rowData.add(screenRows);
    }
  }

  /**
   * Adds available system fields to the appFields. Does not append a Document if the system field
   * is already in the appFields. Does not append a Document for system fields meant to be hidden.
   *
   * @param appFields Fields from the application that are combined with system fields.
   */
  void processSystemAvailableFields(String table, List<Document> appFields) {
    for (Map.Entry<String, Document> fields : systemFieldsMap.entrySet()) {
      Document systemFieldEntry = fields.getValue();

      // Skip all hidden system fields.
      boolean skip = hiddenSystemFields.contains(systemFieldEntry.getString(FIELD));

      for (Document checkF : appFields) {
        if (StringUtils.equals(systemFieldEntry.getString(FIELD), checkF.getString(FIELD))) {
          skip = true;
        }
      }

      // Added entries are read-only, not required, and available in the list view but hidden by
      // default.
      if (!skip) {
        Document newEntry = new Document();
        newEntry.put(FIELD, systemFieldEntry.getString(FIELD));
        newEntry.put("TableSchema", table);
        newEntry.put("Required", false);
        newEntry.put("ReadOnly", true);
        newEntry.put("RowGroupEnable", false);
        newEntry.put("FieldStatusDetail", "Ok");
        newEntry.put("ListViewDisplayOption", "AvailableHidden");
        appFields.add(newEntry);
      }
    }
  }

  /**
   * Method to build the Data Items HashSet.
   *
   * @param listViewFields   The List View Field Selection
   * @param detailViewFields The Detail View Field Selection
   */
  @SuppressWarnings("unchecked")
  private void buildDataItemsSet(
          NwContext nwCtx,
          List<Document> listViewFields,
          List<Document> detailViewFields,
          String appStyle) throws NwException {

    // Names taken from the detail view, so the list view pass below adds only the fields not
    // already seen.
    Set<String> fieldStrings = new HashSet<>();

    for (Document dataItem : detailViewFields) {
      String field = dataItem.getString(FIELD);
      // Skip fields without a name or placement unless they come from an extension
      if ((StringUtils.isEmpty(field)
              || StringUtils.isAnyEmpty(dataItem.getString("Row"), dataItem.getString("Column")))
                      && !dataItem.containsKey("IsExtension")) {
        continue;
      }
      // IsExtension is only a marker for the check above and is removed from the field once that
      // check passes.
      dataItem.remove("IsExtension");
      Document tempField = new Document(TRANSLATION_DATA_ITEM_KEY, field);

      boolean isLookup = checkRelatedFieldForSynonymSwap(nwCtx, dataItem);

      // Every field reaching this point needs DataItemDetails; without it getDocument returns null
      // and this line throws.
      String type = dataItem.getDocument("DataItemDetails").getString("DataItemType", "");
      // we need to loop through sub-apps that are subtables (DataItemType == SchemaList)
      if ("SchemaList".equals(type)) {
        List<Document> subFields = processSubtablesForTranslation(nwCtx, dataItem);
        tempField.put("Fields", subFields);
      }

      // LookupField tells the translation step whether the field's value is swapped for a synonym
      // of a related record.
      tempField.put(TRANSLATION_LOOKUP_KEY, isLookup);
      dataItems.add(tempField);
      fieldStrings.add(field);
    }
    // List-view fields go through a separate availability check that depends on the app style.
    for (Document dataItem : listViewFields) {
      String field = dataItem.getString(FIELD);
      // Skip fields without a name or not available on the list view
      if (StringUtils.isEmpty(field)
              || !GenerationUtilities.fieldIsAvailableOnListView(dataItem, appStyle)) {
        continue;
      }
      Document tempField = new Document(TRANSLATION_DATA_ITEM_KEY, field);

      // Entries added here never carry a Fields list, and identical entries collapse in the set.
      if (!fieldStrings.contains(field)) {
        boolean isLookup = checkRelatedFieldForSynonymSwap(nwCtx, dataItem);
        tempField.put(TRANSLATION_LOOKUP_KEY, isLookup);
        dataItems.add(tempField);
      }
    }
  }

  /**
   * Method to build the translation entries for the subtable fields of the input data item.
   *
   * @param dataItem The data item to be checked.
   * @return the translation entries for the subtable fields.
   */
  @SuppressWarnings("unchecked")
  private static List<Document> processSubtablesForTranslation(
          NwContext nwCtx, Document dataItem) throws NwException {
    List<Document> subFields = dataItem.getDocumentList("Fields");
    List<Document> translationSubFields = new ArrayList<>();
    // A subtable without Fields contributes an empty list.
    if (subFields == null) {
      return translationSubFields;
    }
    Document tempSubField;
    for (Document subField : subFields) {
      // getBoolean returns a Boolean that is unboxed here, so each subfield must carry
      // HideOnTable; hidden subfields get no entry.
      if (subField.getBoolean("HideOnTable")) {
        continue;
      }
      tempSubField = new Document(TRANSLATION_DATA_ITEM_KEY, subField.getString(FIELD));
      tempSubField.put(
          TRANSLATION_LOOKUP_KEY, checkRelatedFieldForSynonymSwap(nwCtx, subField));
      translationSubFields.add(tempSubField);
    }

    return translationSubFields;
  }

  /**
   * Method to determine if a field might be a field to swap out a UUID for a synonym.
   *
   * <p>This method assumes that a field is a lookup if it has a _ in it and the second value equals
   * the lookup field on the related table.
   *
   * @param dataItem The field to detect whether it is a global lookup.
   * @return <b>true</b> or <b>false</b>
   */
  private static boolean checkRelatedFieldForSynonymSwap(
      NwContext nwCtx, Document dataItem) throws NwException {
    String field = dataItem.getString(FIELD);
    boolean isRelatedField = false;
    // A field with no underscore can never be a related lookup field.
    if (!StringUtils.contains(field, "_")) {
      return isRelatedField;
    }
    String relatedTable = null;
    // For nested lookups relatedTable stays null, so the related table is taken from the data item
    // definition below.
    if (!StringUtils.isEmpty(dataItem.getString("NestedTable"))
        && dataItem.getBoolean("IsNestedLookup", false)) {
      // For nested table lookups, `RelatedTableSchema` field does not provide the correct related
      // table.
    } else {
      relatedTable = dataItem.getString("RelatedTableSchema", "");
    }

    if (StringUtils.isEmpty(relatedTable)) {
      // The lookup name is the part before the first underscore, minus any prefix up to a dollar
      // sign: "Ord$Customer_Name" gives "Customer".
      String tableLookupName = field.split("_")[0];
      if (StringUtils.contains(tableLookupName, "$")) {
        tableLookupName = tableLookupName.split("\\$")[1];
      }
      // The field is replaced by the lookup's data item definition, read with the context
      // lifecycle, which generateAppDoc has set to the app's lifecycle.
      dataItem =
          DataItemUtilities.readDataItem(nwCtx, tableLookupName, nwCtx.getLifecycle());
      if (dataItem == null) {
        return isRelatedField;
      }
      relatedTable = dataItem.getString("RelatedTableSchema");
      if (StringUtils.isEmpty(relatedTable)) {
        return isRelatedField;
      }
    }

    // An explicit RelatedSchemaField wins; otherwise the related table's own lookup field is used.
    String relatedField = dataItem.getString("RelatedSchemaField");

    if (StringUtils.isEmpty(relatedField)) {
      BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, relatedTable);
      relatedField = bdm.getLookupField();
    }

    // The text between the first and second underscore decides: "Customer_Name" is a synonym
    // lookup when the related field is "Name".
    String field2 = field.split("_")[1];
    if (StringUtils.equals(relatedField, field2)) {
      isRelatedField = true;
    }

    return isRelatedField;
  }

  /** Method to initialize the translation data and sets it to the genPayload. */
  private void persistAppData(Document genPayloadDoc) throws NwSysGlobalizationException {
    Document translationData = new Document();
    // nwId always gets a translation entry, marked as not a lookup.
    dataItems.add(new Document("DataItem", "nwId").append(TRANSLATION_LOOKUP_KEY, false));
    // Copied into a list from the HashSet, so the order of DataItems is not the field order.
    translationData.put(APP_GEN_RECORD_TRANSLATION_DATA_KEY, new ArrayList<>(dataItems));

    // Each step adds its own section to translationData; card pages rely on CardLayout, which
    // appStyleCard built earlier.
    processAppActionsForTranslation(genPayloadDoc, translationData);
    processAppLayoutForTranslation(genPayloadDoc, translationData);
    processTranslatableConstantsForTranslations(genPayloadDoc, translationData);
    processCardAppsForTranslations(genPayloadDoc, translationData);

    // add the header application name, needed if the detail app has a globalized field not in list
    // view
    if (!StringUtils.isEmpty(genPayloadDoc.getString(HEADER_APP))) {
      translationData.put(HEADER_APP, genPayloadDoc.getString(HEADER_APP));
    }

    genPayloadDoc.put(GEN_PAYLOAD_TRANSLATION_DATA_KEY, translationData);
  }

  private void setS3StorageLifecycle(Document genPayload) {
    // The payload key name comes from GenerationDriver, and the value is this app's lifecycle.
    genPayload.put(GenerationDriver.getNwGenDriverS3StorageLifecycle(), this.lifecycle);
  }

  /**
   * For each action list the key from getActionRowKey becomes both the translation entry's
   * ObjectKey and the action's own Key, so payload and translations refer to the same key; the
   * text to translate is ActionName, or an empty string.
   */
  @SuppressWarnings("unchecked")
  private static void processAppActionsForTranslation(
      Document genPayloadDoc, Document translationData) throws NwSysGlobalizationException {
    // generate the action translation keys
    List<Document> fieldActions = new ArrayList<>();
    if (genPayloadDoc.getDocumentList("FieldActions") != null) {
      for (Object action : genPayloadDoc.getDocumentList("FieldActions")) {
        Document tempDoc = new Document();
        tempDoc.put(
            "ObjectKey",
            net.sysaza.globalization.GlobalizationUtils.getActionRowKey(
                net.sysaza.globalization.GlobalizationUtils.ActionType.FIELD_ACTION,
                (Document) action));
        tempDoc.put("SourceValue", ((Document) action).getString("ActionName", ""));
        fieldActions.add(tempDoc);
        ((Document) action).put("Key", tempDoc.getString("ObjectKey"));
      }
    }

    List<Document> rowActions = new ArrayList<>();
    if (genPayloadDoc.getDocumentList("RowActions") != null) {
      for (Object action : genPayloadDoc.getDocumentList("RowActions")) {
        Document tempDoc = new Document();
        tempDoc.put(
            "ObjectKey",
            net.sysaza.globalization.GlobalizationUtils.getActionRowKey(
                net.sysaza.globalization.GlobalizationUtils.ActionType.ROW_ACTION, (Document) action));
        tempDoc.put("SourceValue", ((Document) action).getString("ActionName", ""));
        rowActions.add(tempDoc);
        ((Document) action).put("Key", tempDoc.getString("ObjectKey"));
      }
    }

    List<Document> formActions = new ArrayList<>();
    if (genPayloadDoc.getDocumentList("FormActions") != null) {
      for (Object action : genPayloadDoc.getDocumentList("FormActions")) {
        Document tempDoc = new Document();
        tempDoc.put(
            "ObjectKey",
            net.sysaza.globalization.GlobalizationUtils.getActionRowKey(
                net.sysaza.globalization.GlobalizationUtils.ActionType.FORM_ACTION, (Document) action));
        tempDoc.put("SourceValue", ((Document) action).getString("ActionName", ""));
        formActions.add(tempDoc);
        ((Document) action).put("Key", tempDoc.getString("ObjectKey"));
      }
    }

    List<Document> controlActions = new ArrayList<>();
    if (genPayloadDoc.getDocumentList("ControlActions") != null) {
      for (Object action : genPayloadDoc.getDocumentList("ControlActions")) {
        Document tempDoc = new Document();
        tempDoc.put(
            "ObjectKey",
            net.sysaza.globalization.GlobalizationUtils.getActionRowKey(
                net.sysaza.globalization.GlobalizationUtils.ActionType.CONTROL_ACTION,
                (Document) action));
        tempDoc.put("SourceValue", ((Document) action).getString("ActionName", ""));
        controlActions.add(tempDoc);
        ((Document) action).put("Key", tempDoc.getString("ObjectKey"));
      }
    }

    // Composite steps translate their DisplayName instead, and a step without a key is left out
    // and keeps no Key.
    List<Document> compositeAppSteps = new ArrayList<>();
    if (genPayloadDoc.getDocumentList("CompositeAppSteps") != null) {
      for (Object action : genPayloadDoc.getDocumentList("CompositeAppSteps")) {
        Document tempDoc = new Document();
        String key =
            net.sysaza.globalization.GlobalizationUtils.getActionRowKey(
                net.sysaza.globalization.GlobalizationUtils.ActionType.COMPOSITE_APP_STEPS, (Document) action);
        if (StringUtils.isEmpty(key)) {
          continue;
        }
        tempDoc.put("ObjectKey", key);
        tempDoc.put("SourceValue", ((Document) action).getString("DisplayName", ""));
        compositeAppSteps.add(tempDoc);
        ((Document) action).put("Key", tempDoc.getString("ObjectKey"));
      }
    }

    List<Document> searchActions = new ArrayList<>();
    if (genPayloadDoc.getDocumentList("SearchActions") != null) {
      processSearchActions(genPayloadDoc, searchActions);
    }

    // All six lists are always present, empty when the payload has no actions of that kind.
    Document actions = new Document();
    actions.put("FieldActions", fieldActions);
    actions.put("RowActions", rowActions);
    actions.put("FormActions", formActions);
    actions.put("ControlActions", controlActions);
    actions.put("SearchActions", searchActions);
    actions.put("CompositeAppSteps", compositeAppSteps);
    translationData.put("Actions", actions);
  }

  private static void processSearchActions(
      Document genPayloadDoc, List<Document> searchActions) throws NwSysGlobalizationException {
    // Search actions without a SearchLookupField are skipped; ones added by processSearchApps have
    // no ActionName and so translate an empty string.
    for (var action : genPayloadDoc.getDocumentList("SearchActions")) {
      Document tempDoc = new Document();
      if (StringUtils.isEmpty(action.getString("SearchLookupField"))) {
        continue;
      }
      tempDoc.put(
          "ObjectKey",
          net.sysaza.globalization.GlobalizationUtils.getActionRowKey(
              net.sysaza.globalization.GlobalizationUtils.ActionType.SEARCH_ACTION, action));
      tempDoc.put("SourceValue", action.getString("ActionName", ""));
      searchActions.add(tempDoc);
      action.put("Key", tempDoc.getString("ObjectKey"));
    }
  }

  @SuppressWarnings("unchecked")
  private static void processAppLayoutForTranslation(
      Document genPayloadDoc, Document translationData) {
    // pages
    List<Document> pagesList = new ArrayList<>();
    // Page and row names act as the translation key, and only entries with both a name and a title
    // are kept.
    if (genPayloadDoc.getDocumentList("Pages") != null) {
      for (Object page : genPayloadDoc.getDocumentList("Pages")) {
        String key = ((Document) page).getString("Page", "");
        String title = ((Document) page).getString("FormComponentTitle", "");
        if (StringUtils.isAnyEmpty(key, title)) {
          continue;
        }
        Document tempDoc = new Document();
        tempDoc.put("ObjectKey", key);
        tempDoc.put("SourceValue", title);
        pagesList.add(tempDoc);
      }
    }
    translationData.put("Pages", pagesList);

    // rows
    List<Document> rowsList = new ArrayList<>();
    if (genPayloadDoc.getDocumentList("Rows") != null) {
      for (Object row : genPayloadDoc.getDocumentList("Rows")) {
        String key = ((Document) row).getString("Row", "");
        String title = ((Document) row).getString("FormComponentTitle", "");
        if (StringUtils.isAnyEmpty(key, title)) {
          continue;
        }
        Document tempDoc = new Document("ObjectKey", key);
        tempDoc.put("SourceValue", title);
        rowsList.add(tempDoc);
      }
    }
    translationData.put("Rows", rowsList);
  }

  private static void processTranslatableConstantsForTranslations(
      Document genPayloadDoc, Document translationData) {
    // The visualization list is stored first and the other lists are appended to it through
    // getDocumentList, which returns that same stored list, so entries come in visualization, app
    // link, search action, composite link order.
    translationData.put(
        "TranslatableConstants", processTranslationsVisualizations(genPayloadDoc));
    translationData
        .getDocumentList("TranslatableConstants")
        .addAll(processTranslationsAppLinking(genPayloadDoc));
    translationData
        .getDocumentList("TranslatableConstants")
        .addAll(processTranslationsSearchActions(genPayloadDoc));
    translationData
        .getDocumentList("TranslatableConstants")
        .addAll(processTranslationsCompositeAppLinks(genPayloadDoc));
  }

  @SuppressWarnings("unchecked")
  private static @NonNull List<Document> processTranslationsVisualizations(
      Document genPayloadDoc) {
    List<Document> constantsList = new ArrayList<>();
    List<Document> visualizations = genPayloadDoc.getDocumentList("AppVisualizations");
    if (visualizations != null) {
      for (Object visualizationObj : visualizations) {
        List<Document> mappingsList =
            ((Document) visualizationObj).getDocumentList("VisualizationDataMapperObject");
        constantsList.addAll(processMappings(mappingsList));
      }
    }
    return constantsList;
  }

  @SuppressWarnings("unchecked")
  private static @NonNull List<Document> processTranslationsAppLinking(Document genPayloadDoc) {
    List<Document> constantsList = new ArrayList<>();
    List<Document> appLinks = genPayloadDoc.getDocumentList("AppLinks");
    if (appLinks != null) {
      for (Object linkObj : appLinks) {
        List<Document> mappingsList =
            ((Document) linkObj).getDocumentList("DataMapperObject");
        constantsList.addAll(processMappings(mappingsList));
      }
    }
    return constantsList;
  }

  @SuppressWarnings("unchecked")
  private static @NonNull List<Document> processTranslationsSearchActions(
      Document genPayloadDoc) {
    List<Document> constantsList = new ArrayList<>();
    List<Document> searchActions = genPayloadDoc.getDocumentList("SearchActions");
    if (searchActions != null) {
      for (Object searchObj : searchActions) {
        List<Document> mappingsList =
            ((Document) searchObj).getDocumentList("DataMapperObject");
        constantsList.addAll(processMappings(mappingsList));
      }
    }
    return constantsList;
  }

  @SuppressWarnings("unchecked")
  private static @NonNull List<Document> processTranslationsCompositeAppLinks(
      Document genPayloadDoc) {
    List<Document> constantsList = new ArrayList<>();
    List<Document> appLinks = genPayloadDoc.getDocumentList("CompositeAppLinks");
    if (appLinks != null) {
      for (Object linkObj : appLinks) {
        List<Document> mappingsList =
            ((Document) linkObj).getDocumentList("DataMapperObject");
        constantsList.addAll(processMappings(mappingsList));
      }
    }
    return constantsList;
  }

  private static @NonNull List<Document> processMappings(
      @Nullable List<Document> mappingsList) {
    List<Document> constantsList = new ArrayList<>();
    if (mappingsList != null) {
      for (Object mappingObject : mappingsList) {
        Document mapping = (Document) mappingObject;
        // Only mappings whose sourceType is translatableText yield entries; without
        // sourceTranslationId the key is "TemporaryKey" followed by the source value, so "Total"
        // gives "TemporaryKeyTotal".
        if (StringUtils.equals("translatableText", mapping.getString("sourceType"))) {
          String key =
              mapping.getString(
                  "sourceTranslationId", "TemporaryKey" + mapping.getString("sourceValue"));
          Document tempDoc = new Document("ObjectKey", key);
          tempDoc.put("SourceValue", (mapping).getString("sourceValue"));
          constantsList.add(tempDoc);
        }
      }
    }
    return constantsList;
  }

  @SuppressWarnings("unchecked")
  private static void processCardAppsForTranslations(
      @NonNull Document genPayloadDoc, @NonNull Document translationData) {
    // Both lists are empty for apps without a CardLayout, that is, any non-card app.
    translationData.put("CardPages", processCardPages(genPayloadDoc));
    translationData.put("CardRows", processCardRows(genPayloadDoc));
  }

  private static List<Document> processCardPages(Document genPayloadDoc) {
    List<Document> pagesList = new ArrayList<>();
    // Reads the pages from the layout that appStyleCard built, since the raw card keys are gone by
    // now.
    if (genPayloadDoc.getDocument(CARD_LAYOUT) != null) {
      List<Document> pages =
          genPayloadDoc.getDocument(CARD_LAYOUT).getDocumentList(CARD_LAYOUT_PAGES);
      if (pages != null) {
        for (Object pageObj : pages) {
          Document page = (Document) pageObj;

          String key = page.getString("Page", "");
          String title = page.getString("FormComponentTitle", "");
          if (StringUtils.isAnyEmpty(key, title)) {
            continue;
          }
          Document tempDoc = new Document("ObjectKey", key);
          tempDoc.put("SourceValue", title);
          pagesList.add(tempDoc);
        }
      }
    }
    return pagesList;
  }

  private static List<Document> processCardRows(Document genPayloadDoc) {
    List<Document> rowsList = new ArrayList<>();
    // Rows are read from the built layout and kept only when both the row name and its title are
    // non-empty.
    if (genPayloadDoc.getDocument(CARD_LAYOUT) != null) {
      List<Document> rows =
          genPayloadDoc.getDocument(CARD_LAYOUT).getDocumentList(CARD_LAYOUT_ROWS);
      if (rows != null) {
        for (Object rowObj : rows) {
          Document row = (Document) rowObj;

          String key = row.getString("Row", "");
          String title = row.getString("FormComponentTitle", "");
          if (StringUtils.isAnyEmpty(key, title)) {
            continue;
          }
          Document tempDoc = new Document("ObjectKey", key);
          tempDoc.put("SourceValue", title);
          rowsList.add(tempDoc);
        }
      }
    }
    return rowsList;
  }

  /* -------------- Append a Warning Message before save --------------*/
  void appendWarningMessageLB(Document appRecord) throws NwException {
    // The warning is added only for sparse tables, and only when the configuration enables it.
    BdmProcessor bdm = getBdm(appRecord);
    if (!bdm.isSparseTable() || !needWarningMessage()) {
      return;
    }
    // The new PreSave event runs the warning logic block in the foreground.
    Document warningMessageLB =
        new Document(EVENT, PRE_SAVE)
            .append("LogicBlock", METADATA_WARNING_LB)
            .append("BackgroundProcessing", false)
            .append("nwSubTableRecordId", "");

    List<Document> eventList = appRecord.getDocumentList(EVENT_ACTIONS);
    // A record without EventActions gets a new list holding only this event.
    if (eventList == null) {
      eventList = new ArrayList<>();
    }
    eventList.add(warningMessageLB);
    appRecord.put(EVENT_ACTIONS, eventList);
  }

  BdmProcessor getBdm(Document appRecord) throws NwException {
    // Builds a processor for the app's table using the context stored by generateAppDoc.
    return BdmProcessor.createBdmProcessor(
        nwCtx, appRecord.getString("TableSchema"));
  }

  protected boolean needWarningMessage() {
    // Reads MetadataPreSaveWarningEnabled from configuration, defaulting to false when unset.
    return ConfigProperties.getProperty(
        Boolean.class, "MetadataPreSaveWarningEnabled", false);
  }
}
