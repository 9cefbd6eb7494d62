/*
 * Keeps pending record changes in container rows of the NateContainers table and drives them into
 * the live tables on commit. Each row's data sub-document stores table summaries, an ordered
 * operation sequence, client state, listener registrations and error or authorization-failure
 * markers. The class parses these lazily into fields and writes them back on save. Static methods
 * load, lock, fetch, delete and select containers for purge, and tie an instance to an NwContext
 * through a context property, a per-context cache map and a set of container ids owned by that
 * context. Committing runs validation triggers, optional action logic blocks and a live commit
 * phase before the state becomes COMMITTED; subclasses supply the per-record commit and the
 * context reset, and the instance, as a context listener, saves itself before the context commits
 * or sets a savepoint.
 */
package net.sysaza.dataaccess.nate;

import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.context.NwPropertyContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.dataaccess.workflow.WorkflowOperationListManager;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.ContainerFilterInfo;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.session.NateContainerCommitTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base shared by root and nested containers; every loader picks the subclass from the
 * stored nested flag. Instances are mutable, hold per-context state such as the lock query and
 * lazily parsed collections, and are shared through the context cache map.
 */
abstract class NateContainerImpl implements NateContainer, NwContext.NwContextListener {
  /**
   * Top-level key of the sub-document holding tableSummaries, clientState, opSequence, listener
   * data, the container error, the authorization failure and the run-action-blocks flag; most
   * instance methods assume it exists, as defaultDocument creates it.
   */
  private static final String NATE_DATA_KEY = "NateContainerData";
  private static final String NATE_CONTAINER_FORMAT_VERSION_KEY = "NateContainerFormatVersion";
  private static final String NATE_CONTAINER_STATE_KEY = "NateContainerState";
  private static final String NATE_CONTAINER_ZONE_KEY = "NateContainerZone";
  private static final String NATE_CONTAINER_ID_KEY = "NateContainerId";
  private static final String NATE_CONTAINER_TYPE_KEY = "NateContainerType";
  private static final String NATE_LISTENER_KEY = "NateContainerListenerData";
  private static final String NATE_CONTAINER_IS_ASYNC_KEY = "NateContainerIsAsync";
  private static final String IS_NESTED_CONTAINER = "NateContainerIsNested";
  private static final String NESTED_PARENT_ID_KEY = "NateParentId";
  private static final String RUN_ACTION_BLOCKS_KEY = "NestedContainerRunActionBlocks";
  private static final String IS_TEMPLATE_MODE_KEY = "NateContainerTemplateMode";

  /**
   * Version written by defaultDocument and by every load: stored versions 3 and 4 are upgraded in
   * memory to this value, and purge queries select only rows at or below it.
   */
  private static final int CURRENT_FORMAT_VERSION = 5;
  private static final String STATE_KEY = "state";
  private static final String TYPE_KEY = "type";
  private static final String TABLE_SUMMARIES_KEY = "tableSummaries";
  private static final String CLIENT_STATE_KEY = "clientState";
  /**
   * Context property holding the currently attached container; getContainer(ctx) reads it before
   * going to the database, and save, rollback, close and detach remove it.
   */
  private static final String CONTAINER_CTX_KEY = "nateContainer";
  /**
   * Context property set to TRUE for the span of commitContainer; a second commit on the same
   * context sees it and fails with CONTAINER_COMMIT_INPROGRESS, and skipRollbackRemoval uses its
   * presence to keep the container attached after a savepoint rollback.
   */
  private static final String COMMIT_IN_PROGRESS_KEY = "nateCommitInProgress";
  /**
   * Key of the stored list of operation documents, one per record id, whose order decides the
   * order of validation, action and live commit.
   */
  private static final String OP_SEQUENCE_KEY = "opSequence";
  private static final String COMP_TRANSACTIONS_KEY = "hasCompTransactions";
  /**
   * Keys of the single authorization-failure record that setAuthorizationFailed writes and
   * verifyAuthorized turns into an exception when a commit starts.
   */
  private static final String AUTH_FAILED_KEY = "authFailure";
  private static final String AUTH_FAILED_OP_KEY = "authOp";
  private static final String AUTH_FAILED_ARGS_KEY = "authArgs";
  private static final String CONTAINER_ERROR_KEY = "containerError";
  /**
   * Restricts the fetch query to container rows whose nwNateId is the live id; the lock and load
   * queries inline the same condition.
   */
  private static final Document NULL_NATE_ID_FILTER =
      new Document(
          "nwNateId", NateRecordType.LIVE_NATE_ID);
  /**
   * Column types handed to the low-level builders for container-table queries, covering the id,
   * state, zone, date, format, type and nesting fields that the filters in this class compare.
   */
  protected static final Map<String, NwDataFieldType> NATE_CONTAINER_FIELD_TYPE_MAP =
      Map.of(
          "nwId",
          NwDataFieldType.ID,
          "nwNateId", NwDataFieldType.ID,
          NATE_CONTAINER_STATE_KEY, NwDataFieldType.TEXT,
          NATE_CONTAINER_ZONE_KEY, NwDataFieldType.TEXT,
          "nwLastModifiedDate", NwDataFieldType.DATETIME,
          NATE_CONTAINER_FORMAT_VERSION_KEY, NwDataFieldType.NUMBER,
          NATE_CONTAINER_TYPE_KEY, NwDataFieldType.TEXT,
          IS_NESTED_CONTAINER, NwDataFieldType.TRUEFALSE,
          NESTED_PARENT_ID_KEY, NwDataFieldType.ID);
  /**
   * Types for the header id and sequence columns, used when removePendingRecord deletes detail
   * rows by header id.
   */
  private static final Map<String, NwDataFieldType> SUB_TABLE_FIELD_TYPE_MAP =
      Map.of(
          "nwHeaderId", NwDataFieldType.ID,
          "InternalSeq", NwDataFieldType.NUMBER);
  /**
   * Table name and BDM type pair passed to every low-level builder that reads or writes container
   * rows.
   */
  private static final Map.Entry<String, BdmType> NATE_TABLE_ENTRY =
      new AbstractMap.SimpleEntry<>("NateContainers", Constants.NATE_CONTAINER_BDMTYPE);
  /**
   * Types for the id filter of the purge deletes, which remove every row of a pending table
   * carrying this container's nwNateId.
   */
  private static final Map<String, NwDataFieldType> NATE_ID_FIELD_TYPE_MAP =
      Map.of(
          "nwNateId",
          NwDataFieldType.ID,
          "nwId",
          NwDataFieldType.ID);
  /**
   * Filled once in the static block and only read afterwards; it types the fields a container
   * fetch can filter on, including the prefixed client-state paths.
   */
  private static final Map<String, NwDataFieldType> CLIENT_STATE_FIELD_TYPE_MAP = new HashMap<>();
  /**
   * Listener implementations found on the class path, keyed by their getName value; a container
   * stores only names and payloads, and each notify method resolves the names here when it runs.
   */
  private static final Map<String, NateContainerListener> nateListeners;

  // Key used to hold the context's in-memory container cache
  private static final String CONTAINER_CACHE_KEY = "_nateContainerCache";
  // Key used to hold the set of container ids owned by the context
  private static final String CONTEXT_OWNER_KEY = "_nateCtxOwner";

  /**
   * Gates the database write in save. Each format initializer ends in initializeFormatV5, which
   * sets it, so every freshly constructed container starts dirty and its first save writes the
   * row.
   */
  private boolean isDirty = false;
  /* flag is set to true when deleted rows are to be included in fetches */
  private boolean includeDeletedRecordsInFetch = false;

  /* flag is set to true when inserted rows are to be included in fetches */
  private boolean includeInsertedRecordsInFetch = true;

  /* flag is set to true if there is commit operation in progress on container */
  private boolean commitOpInProgress = false;

  // flag is set to true if the container has compensating transactions
  private boolean hasCompTransactions = false;

  /*
   * Flag is set to true during the live commit phase.
   */
  private boolean commitInProgress = false;

  /**
   * Set by skipRollbackRemoval during a commit; when true, afterRollbackSavePoint leaves the
   * container attached instead of detaching it.
   */
  private boolean keepOnContext = false;
  /**
   * Copied from the stored template flag at load; a template-mode commit skips the validation and
   * action phases, and pending records are queried with the template record type id.
   */
  private boolean isTemplateMode = false;
  private String nwId;
  /**
   * The row as read or created; the lazily parsed collections below come from it and are written
   * back into it by save.
   */
  private Document dataDocument;
  /**
   * Null until initTableSummaries parses the stored tableSummaries document; updateTableSummaries
   * serializes it back only when it was loaded.
   */
  private Map<String, TableSummary> tableSummaries = null;
  /**
   * Listener name to payload map, parsed on first use by initNateListenerInfo and written back on
   * save.
   */
  private Map<String, Document> nateListenerInfo = null;
  private NateQuerySupportImpl querySupport = null;
  private String createdDate;
  private String createdByUser;
  private String lastModifiedDate;
  private String zoneName;
  private String tenant;
  /**
   * Depth of the logic block call stack when commitContainer started, compared with the current
   * depth by isTriggerRunningDuringCommit.
   */
  private int lbCallStackSizePreCommit;

  // Query holding the container row locked for update
  private NwDbQueryResultSet dbLockQuery = null;

  // may be null
  private LinkedHashMap<String, RecordOperation> opSequence = null;

  // map of table names to nwIds which were removed from the pending container during commit.
  private final Map<String, Set<String>> previousPendingNwIds = new HashMap<>();

  static {
    // Container-level columns are typed first; the client-state columns follow under a composed
    // prefix.
    CLIENT_STATE_FIELD_TYPE_MAP.put("nwId", NwDataFieldType.ID);
    CLIENT_STATE_FIELD_TYPE_MAP.put("nwNateId", NwDataFieldType.ID);
    CLIENT_STATE_FIELD_TYPE_MAP.put(NATE_CONTAINER_STATE_KEY, NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(NATE_CONTAINER_ZONE_KEY, NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(
        "nwLastModifiedDate", NwDataFieldType.DATETIME);
    CLIENT_STATE_FIELD_TYPE_MAP.put(NATE_CONTAINER_FORMAT_VERSION_KEY, NwDataFieldType.NUMBER);
    CLIENT_STATE_FIELD_TYPE_MAP.put(NATE_CONTAINER_TYPE_KEY, NwDataFieldType.TEXT);

    // Produces "$ex_NateContainerData:clientState:", the same path shape buildContainerQueryDoc
    // builds for client-state filters, so a filter key such as
    // "$ex_NateContainerData:clientState:FormName" gets its type from this map.
    String fieldNamePrefix =
        new StringBuilder("$ex_")
            .append(NATE_DATA_KEY)
            .append(':')
            .append(CLIENT_STATE_KEY)
            .append(':')
            .toString();
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "RootNwId", NwDataFieldType.ID);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "SaveType", NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "ApplicationName", NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "FormName", NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "ContainerError", NwDataFieldType.OBJECT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "SettingsMode", NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(
        fieldNamePrefix + "DetailApplicationsInformation", NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "DescriptiveField", NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "AppSettingName", NwDataFieldType.TEXT);
    CLIENT_STATE_FIELD_TYPE_MAP.put(fieldNamePrefix + "Application", NwDataFieldType.TEXT);
    // UserNwId is a top-level column, matched by the user term of every container fetch.
    CLIENT_STATE_FIELD_TYPE_MAP.put("UserNwId", NwDataFieldType.ID);

    // Each provider is instantiated and keyed by name; toUnmodifiableMap rejects duplicate names
    // with IllegalStateException, which surfaces as a failure to initialize this class.
    ServiceLoader<NateContainerListener> sl = ServiceLoader.load(NateContainerListener.class);
    nateListeners =
        sl.stream()
            .map(ServiceLoader.Provider::get)
            .peek(
                listener ->
                    NwServerLogger.testTrace(
                        () ->
                            String.format(
                                "Registering a %s implementation of NateContainerListener. Listener name: %s.",
                                listener.getClass().getName(), listener.getName())))
            .collect(Collectors.toUnmodifiableMap(NateContainerListener::getName, listener -> listener));
  }

  /**
   * Creates only the row: the default document is inserted with NATE processing skipped and
   * returned as a NateRecord carrying the id the insert assigned. Nothing is attached to the
   * context or put in the cache here.
   */
  static NateRecord createContainer(NwContext ctx, final String nestedParentId, final boolean templateMode)
      throws NwException {
    Document insertDoc = defaultDocument(ctx, nestedParentId, templateMode);

    try (NwDbConnection conn =
        NwDbConnection.getConnection(
            ctx, Constants.NATE_CONTAINER_BDMTYPE, ctx.getZoneData())) {
      NwDbInsertResult insert =
          new NwDbInsertStatementLowLevelBuilder(ctx, NATE_TABLE_ENTRY, insertDoc)
              .setSkipNateProcessing(true)
              .build()
              .execute(conn);
      String nateId = insert.getNwId();
      NwServerLogger.trace(() -> String.format("New NATE container created, nwNateId=%s", nateId));
      return new NateRecord.Builder()
          .dataDocument(insertDoc)
          .nwId(nateId)
          .table(NATE_TABLE_ENTRY.getKey())
          .build();
    }
  }

  static NateContainerImpl getContainer(NwContext ctx) throws NwException {
    return getContainer(ctx, false);
  }

  /**
   * Resolution order is the container already attached to the context, else a fresh database load
   * by the context's nate id, which is then attached. The cache map is not consulted on this path,
   * so after reloadContainer removes the property the next call reads the row again.
   */
  private static NateContainerImpl getContainer(NwContext ctx, boolean skipAgeCheck)
      throws NwException {
    if (ctx.hasNateContainer()) {
      NateContainerImpl container = ctx.getProperty(NateContainerImpl.class, CONTAINER_CTX_KEY);
      if (container == null) {
        // Tenancy is not skipped; with ignoreNotFound false a null result only comes back for a
        // test tenant, which is turned into CONTAINER_NOT_FOUND here.
        container = loadContainerFromDb(ctx, ctx.getNateId(), false, skipAgeCheck);
        if (Objects.isNull(container)) {
          throw new NwSysNateException(
              NwSysNateException.ErrorCode.CONTAINER_NOT_FOUND, ctx.getNateId(), ctx.getZone());
        }
        container.attachToContext(ctx);
      }
      return container;
    }
    // Reached when the context carries no container; the error is logged with the default locale
    // and thrown.
    NwSysNateException ex =
        new NwSysNateException(NwSysNateException.ErrorCode.NWCONTEXT_ASSOCIATED_NATEID);
    NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
    throw ex;
  }

  /**
   * Looks in the per-context cache first, then loads with the age check on. Whichever instance is
   * found is attached, so the context's nate id switches to it; Switcher relies on this to make a
   * container current.
   */
  static @NonNull NateContainerImpl getContainer(NwContext ctx, String nateId)
      throws NwException {
    NateContainerImpl container =
        getContainerCache(ctx).get(nateId);
    if (container == null) {
      // A null result is possible only for a test tenant and is turned into CONTAINER_NOT_FOUND
      // below.
      container = loadContainerFromDb(ctx, nateId);
      if (container == null) {
        throw new NwSysNateException(
            NwSysNateException.ErrorCode.CONTAINER_NOT_FOUND, nateId, ctx.getZone());
      }
    }
    container.attachToContext(ctx);
    return container;
  }

  /**
   * Locks the container named by the context; without one it fails with the same error as
   * getContainer.
   */
  public static NateContainerImpl getAndLockContainer(NwContext ctx) throws NwException {
    if (ctx.hasNateContainer()) {
      String nateId = ctx.getNateId();
      return getAndLockContainer(ctx, nateId, false);
    }
    NwSysNateException ex =
        new NwSysNateException(NwSysNateException.ErrorCode.NWCONTEXT_ASSOCIATED_NATEID);
    NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
    throw ex;
  }

  /**
   * Reads the container row with a for-update query limited to one row, filtered on the live
   * nwNateId and the given id, and builds the matching subclass with that result set stored as its
   * lock query. The container is attached and cached before it is returned.
   */
  public static NateContainerImpl getAndLockContainer(
      NwContext ctx, String nateId, boolean skipAgeCheck) throws NwException {
    NwServerLogger.debug(() -> String.format("Attempting to lock NATE container, nateId=%s", nateId));
    try {
      try (NwDbConnection nwDbConn =
              NwDbConnection.getConnection(ctx, Constants.NATE_CONTAINER_BDMTYPE);
          NwDbQueryResultSet dbLockQuery =
              new NwDbQueryStatementLowLevelBuilder(ctx, NATE_TABLE_ENTRY)
                  .setSkipNateProcessing(true)
                  .setForUpdate(true)
                  .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                  .setFilterCriteria(
                      new Document(
                          "$and",
                          Arrays.asList(
                              new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                              new Document("nwId", nateId))))
                  .setFieldTypeMap(NATE_CONTAINER_FIELD_TYPE_MAP)
                  .build()
                  .execute(nwDbConn)) {

        // This not-found error is caught by the outer handler like any other failure, so callers
        // see FAILED_LOCK_ACQUISITION carrying the inner exception's text.
        if (!dbLockQuery.hasNext()) {
          String errMsg =
              String.format(
                  "NATE container %s wasn't found in the database. "
                      + "Attempted during getAndLockContainer.",
                  nateId);
          NwServerLogger.error(() -> errMsg);
          throw new NwSysNateException(
              NwSysNateException.ErrorCode.NATE_CONTAINER_NOTFOUND, nateId);
        }

        NwServerLogger.debug(() -> String.format("Successfully locked and retrieved NATE container from the database, nateId=%s", nateId));
        Document containerDoc = dbLockQuery.next();
        NateContainerImpl container;
        // Nested containers take their parent id from the row and have the run-action-blocks flag
        // read from the data sub-document, defaulting to true, and written back, which makes the
        // flag explicit in the document.
        if (containerDoc.getBoolean(IS_NESTED_CONTAINER, false)) {
          String parentId = containerDoc.getString(NESTED_PARENT_ID_KEY);
          container = new NestedNateContainerImpl(ctx, nateId, containerDoc, dbLockQuery, skipAgeCheck, parentId);
          container.setRunActionBlocks(containerDoc.getDocument(NATE_DATA_KEY).getBoolean(RUN_ACTION_BLOCKS_KEY, true));
        } else {
          container = new RootNateContainerImpl(ctx, nateId, containerDoc, dbLockQuery, skipAgeCheck);
        }
        container.attachToContext(ctx);
        getContainerCache(ctx).put(container.getNwId(), container);
        return container;
      }

    } catch (Exception ex) {
      // Every exception from the connection, query or construction is logged as a warning and
      // rethrown as FAILED_LOCK_ACQUISITION with the original exception's string form.
      String message = String.format("Failed to acquire a lock on container %s. Exception details: %s", nateId, ex);
      NwServerLogger.warning(() -> message);
      throw new NwSysNateException(NwSysNateException.ErrorCode.FAILED_LOCK_ACQUISITION, ex.toString());
    }
  }

  /**
   * Removes the attached instance's listener and context property so the following
   * getContainer(ctx) misses the property and reads the row from the database again; the old
   * instance may still sit in the cache map.
   */
  static NateContainerImpl reloadContainer(NwContext ctx) throws NwException {
    ctx.removeListener(getContainer(ctx));
    ctx.removeProperty(CONTAINER_CTX_KEY);
    return getContainer(ctx);
  }

  /**
   * Lists containers belonging to a user, optionally limited to a set of states and to exact
   * client-state values, one page at a time.
   */
  static NateService.NateContainerFetchResult fetchContainers(
      NwContext ctx,
      String userNwId,
      Set<NateContainerState> states,
      Map<String, String> csFilter,
      int limit,
      int offset)
      throws NwException {
    Document queryDoc = buildContainerQueryDoc(userNwId, states, csFilter);

    return doContainerFetch(ctx, queryDoc, limit, offset);
  }

  /**
   * Each row becomes an unattached container built with the age check skipped; the total comes
   * from the result set's total record count.
   */
  private static NateService.NateContainerFetchResult doContainerFetch(
      NwContext ctx, Document queryDoc, int limit, int offset) throws NwException {
    NwDbConnection conn =
        NwDbConnection.getConnection(ctx, Constants.NATE_CONTAINER_BDMTYPE, ctx.getZoneData());

    try (NwDbQueryResultSet dbQuery =
        new NwDbQueryStatementLowLevelBuilder(ctx, NATE_TABLE_ENTRY)
            .setSkipNateProcessing(true)
            .setFilterCriteria(queryDoc)
            .setFieldTypeMap(CLIENT_STATE_FIELD_TYPE_MAP)
            .setPaging(new Paging(limit, offset))
            .build()
            .execute(conn)) {

      List<NateContainer> result = new ArrayList<>();
      while (dbQuery.hasNext()) {
        Document dataDoc = dbQuery.next();
        String containerId = dataDoc.getString("nwId");
        // Nested rows also receive their parent id and run-action-blocks flag. Constructing either
        // subclass adds the id to this context's owner set, so a later attach registers it as a
        // listener.
        if (dataDoc.getBoolean(IS_NESTED_CONTAINER, false)) {
          String parentId = dataDoc.getString(NESTED_PARENT_ID_KEY);
          NestedNateContainerImpl container = new NestedNateContainerImpl(ctx, containerId, dataDoc, true, parentId);
          container.setRunActionBlocks(dataDoc.getDocument(NATE_DATA_KEY).getBoolean(RUN_ACTION_BLOCKS_KEY, true));
          result.add(container);
        } else {
          result.add(new RootNateContainerImpl(ctx, containerId, dataDoc, true));
        }
      }

      // The limit reported back is the number of containers actually returned, not the requested
      // page size: asking for 50 when 12 rows match gives limit 12, the offset as passed, and the
      // query's total.
      long total = dbQuery.getTotalRecordCount();
      return new NateContainerFetchResultImpl(result, offset, result.size(), total);
    }
  }

  /**
   * Builds an $and of the live-row filter, the user id, an optional state $in and one equality per
   * client-state entry. For user U, states {PENDING} and filter {FormName: Orders} the terms are
   * nwNateId = live id, UserNwId = U, NateContainerState $in [PENDING] and
   * "$ex_NateContainerData:clientState:FormName" = Orders.
   */
  private static Document buildContainerQueryDoc(
      String userNwId, Set<NateContainerState> states, Map<String, String> csFilter) {
    Document term2 = new Document("UserNwId", userNwId);
    List<Document> andTerms = new ArrayList<>();
    andTerms.add(NULL_NATE_ID_FILTER);
    andTerms.add(term2);
    // A null or empty state set adds no state term, so containers in every state, closed ones
    // included, are returned.
    if (states != null && !states.isEmpty()) {
      List<String> statesList = new ArrayList<>(states.size());
      states.forEach(s -> statesList.add(s.toString()));
      andTerms.add(
          new Document(
              NATE_CONTAINER_STATE_KEY, new Document("$in", statesList)));
    }
    if (csFilter != null && !csFilter.isEmpty()) {
      csFilter.forEach(
          (key, value) ->
              andTerms.add(new Document(String.format("%s%s:%s:%s", "$ex_", NATE_DATA_KEY, CLIENT_STATE_KEY, key), value)));
    }
    return new Document("$and", andTerms);
  }

  /**
   * Loads with tenancy and age check on and a missing row reported as an error; a null id is
   * rejected before any query with NWCONTEXT_ASSOCIATED_NATEID.
   */
  static NateContainerImpl loadContainerFromDb(NwContext ctx, String nateId) throws NwException {
    if (nateId != null) {
      return loadContainerFromDb(ctx, nateId, false, false, false);
    }

    NwSysNateException ex =
        new NwSysNateException(NwSysNateException.ErrorCode.NWCONTEXT_ASSOCIATED_NATEID);
    NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
    throw ex;
  }

  static NateContainerImpl loadContainerFromDb(
      NwContext ctx, String nateId, boolean skipTenant, boolean skipAgeCheck)
      throws NwException {
    return loadContainerFromDb(ctx, nateId, false, skipTenant, skipAgeCheck);
  }

  static @Nullable NateContainerImpl loadContainerFromDb(
      NwContext ctx,
      String nateId,
      boolean ignoreNotFound,
      boolean skipTenant,
      boolean skipAgeCheck)
      throws NwException {
    return loadContainerFromDbForReal(ctx, nateId, ignoreNotFound, skipTenant, skipAgeCheck);
  }

  /**
   * Returns null in two cases only: when ignoreNotFound is set, and when the row is missing in a
   * test tenant; otherwise a missing row is logged and thrown. A found container is put in the
   * context cache but not attached.
   */
  private static @Nullable NateContainerImpl loadContainerFromDbForReal(
      NwContext ctx,
      String nateId,
      boolean ignoreNotFound,
      boolean skipTenant,
      boolean skipAgeCheck)
      throws NwException {

    // skipTenant lifts tenancy filtering for this one query.
    Document containerDoc = loadContainerDocumentFromDb(ctx, nateId, skipTenant);

    if (containerDoc == null) {
      if (ignoreNotFound) {
        return null;
      } else if (NateContainerUtils.isTestTenant(ctx)) {
        NwServerLogger.trace(() -> String.format("NATE container %s couldn't be found in test tenant %s", nateId, ctx.getTenant()));
        return null;
      } else {
        NwException ex =
            new NwSysNateException(NwSysNateException.ErrorCode.NATE_CONTAINER_NOTFOUND, nateId);
        String msg =
            String.format("NATE container not found, zone=%s, nwNateId=%s", ctx.getZone(), nateId);
        NwServerLogger.error(msg, ex);
        throw ex;
      }
    }

    NwServerLogger.trace(() -> String.format("NATE container loaded from database, nwNateId=%s", nateId));
    NateContainerImpl result;
    if (containerDoc.getBoolean(IS_NESTED_CONTAINER, false)) {
      result = new NestedNateContainerImpl(ctx, nateId, containerDoc, skipAgeCheck, containerDoc.getString(NESTED_PARENT_ID_KEY));
      result.setRunActionBlocks(containerDoc.getDocument(NATE_DATA_KEY).getBoolean(RUN_ACTION_BLOCKS_KEY, true));
    } else {
      result = new RootNateContainerImpl(ctx, nateId, containerDoc, skipAgeCheck);
    }
    getContainerCache(ctx).put(nateId, result);
    return result;
  }

  /**
   * A page of two rows is requested but only the first row is read. Finding a row records the id
   * in the context's owner set, which attachToContext checks before registering the container as a
   * listener.
   */
  private static @Nullable Document loadContainerDocumentFromDb(
      NwContext ctx, String nateId, boolean skipTenant) throws NwException {
    try (NwDbConnection conn =
        NwDbConnection.getConnection(ctx, Constants.NATE_CONTAINER_BDMTYPE)) {
      NwDbQueryStatement query =
          new NwDbQueryStatementLowLevelBuilder(ctx, NATE_TABLE_ENTRY)
              .setSkipTenancy(skipTenant)
              .setSkipNateProcessing(true)
              .setFilterCriteria(
                  new Document(
                      "$and",
                      Arrays.asList(
                          new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                          new Document("nwId", nateId))))
              .setFieldTypeMap(NATE_CONTAINER_FIELD_TYPE_MAP)
              .setPaging(new Paging(2, 0))
              .build();

      try (NwDbQueryResultSet results = query.execute(conn)) {
        if (results.hasNext()) {
          // adding to the containerCtxOwner list as NateContainer only returns
          // 1 record, so no point in waiting til the end.
          getOwningContextSet(ctx).add(nateId);
          return results.next();
        }

        return null;
      }
    }
  }

  /**
   * Only marks the document DELETED and dirty; the row changes when save runs, and this bypasses
   * setState, so no state transition is traced.
   */
  private void deleteContainer() {
    this.dataDocument.put(NATE_CONTAINER_STATE_KEY, NateContainerState.DELETED.toString());
    this.isDirty = true;
  }

  /**
   * Queries nested containers whose parent is this container and whose state is PENDING; the first
   * match is enough to refuse deletion, with both ids named in
   * CONTAINER_HAS_OPEN_NESTED_CONTAINERS.
   */
  private void checkForOpenNestedContainers(NwContext nwCtx) throws NwException {
    Document nestedFilter =
        new Document(
            "$and",
            List.of(
                new Document(IS_NESTED_CONTAINER, true),
                new Document(NESTED_PARENT_ID_KEY, this.nwId),
                new Document(
                    NATE_CONTAINER_STATE_KEY,
                    new Document(
                        "$in",
                        List.of(NateContainerState.PENDING.toString())))));
    try (NwDbConnection conn =
            NwDbConnection.getConnection(nwCtx, Constants.NATE_CONTAINER_BDMTYPE);
        NwDbQueryResultSet results =
            new NwDbQueryStatementLowLevelBuilder(nwCtx, NATE_TABLE_ENTRY)
                .setStreamMode(true)
                .setFieldTypeMap(NATE_CONTAINER_FIELD_TYPE_MAP)
                .setFilterCriteria(nestedFilter)
                .build()
                .execute(conn)) {
      if (results.hasNext()) {
        Document container = results.next();
        String nestedId = container.getString("nwId");
        NwServerLogger.trace(
            () ->
                String.format(
                    "Container %s cannot be deleted as it has an open nested container %s.",
                    nwId, nestedId));
        throw new NwSysNateException(
            NwSysNateException.ErrorCode.CONTAINER_HAS_OPEN_NESTED_CONTAINERS,
            this.nwId,
            nestedId);
      }
    }
  }

  /**
   * Deletes by marking DELETED and saving, then notifies listeners, returning the parent id for a
   * nested container and null for a root. When the target is not the context's current container
   * it is made current only inside a Switcher, so the caller's container is restored afterwards;
   * otherwise the attached container is used and left detached.
   */
  static String deleteContainer(NwContext ctx, String nateId) throws NwException {
    String currentNateId = ctx.getNateId();
    String parentNateId = null;
    NateContainerImpl container;
    // Ids are compared ignoring case; an empty current id always takes the Switcher branch.
    if (StringUtils.isEmpty(currentNateId) || !currentNateId.equalsIgnoreCase(nateId)) {
      try (Switcher s = new Switcher(ctx, nateId)) {
        container = NateContainerImpl.getContainer(ctx, nateId);
        container.checkForOpenNestedContainers(ctx);
        container.deleteContainer();
        // save writes the DELETED state and removes this container's context property, listener
        // registration and cache entry.
        container.save(ctx);
        if (container.isNestedContainer()) {
          parentNateId = container.getNestedContainerParentId();
        }
        // Listeners run after the row is saved, while the Switcher still has this container
        // current.
        container.notifyListenersOfDelete(ctx, nateId);
      }
    } else {
      // The container on the context is fetched without an age check.
      container = NateContainerImpl.getContainer(ctx, true);
      // An open nested child stops the delete before any state change.
      container.checkForOpenNestedContainers(ctx);
      container.deleteContainer();
      container.save(ctx);
      container.notifyListenersOfDelete(ctx, nateId);
      // The context is left on the live id after deleting its own container.
      container.detachFromContext(ctx);
      if (container.isNestedContainer()) {
        parentNateId = container.getNestedContainerParentId();
      }
    }

    // Containers that used compensating transactions have their target time reset to now after the
    // delete.
    if (container.hasCompTransactions) {
      CompensatingTransactionServiceImpl.getServiceImpl().resetTargetTimeForNow(ctx, nateId);
    }
    return parentNateId;
  }

  /**
   * Lock-holding variant used by getAndLockContainer; isDbLocked and dbUnlock work on the stored
   * result set.
   */
  NateContainerImpl(
      NwContext ctx,
      String nwId,
      Document dataDoc,
      NwDbQueryResultSet lockQuery,
      boolean skipAgeCheck)
      throws NwException {
    // Keep the lock query that holds the container row locked
    this(ctx, nwId, dataDoc, skipAgeCheck);
    dbLockQuery = lockQuery;
  }

  /**
   * Parses and checks the document, then records the id in the context's owner set so
   * attachToContext registers the instance as a listener.
   */
  NateContainerImpl(NwContext ctx, String nwId, Document dataDoc, boolean skipAgeCheck)
      throws NwException {
    initializeContainer(ctx, nwId, dataDoc, skipAgeCheck);
    getOwningContextSet(ctx).add(nwId);
  }

  /**
   * Copies header fields, fills a missing Lifecycle from the context, resets the lazy collections,
   * upgrades the document format and, when the row is old enough, re-checks access to the pending
   * updates and deletes.
   */
  private void initializeContainer(NwContext ctx, String nwId, Document dataDoc, boolean skipAgeCheck) throws NwException {
    if (StringUtils.isEmpty(nwId)) {
      throw new IllegalArgumentException("NATE container ID can not be null or empty");
    }
    if (dataDoc == null) {
      throw new IllegalArgumentException("NATE container data document can not be null");
    }

    this.nwId = nwId;
    this.dataDocument = dataDoc;
    this.createdDate = dataDoc.getString("nwCreatedDate");
    this.createdByUser = dataDoc.getString("nwCreatedByUser");
    this.lastModifiedDate = dataDoc.getString("nwLastModifiedDate");
    this.zoneName = dataDoc.getString(NATE_CONTAINER_ZONE_KEY);
    this.tenant = dataDoc.getString("nwTenantStripe");
    this.hasCompTransactions =
            dataDoc.getBoolean(COMP_TRANSACTIONS_KEY, Boolean.FALSE);
    this.isTemplateMode = dataDoc.getBoolean(IS_TEMPLATE_MODE_KEY, Boolean.FALSE);
    // Rows without a Lifecycle value take the context's lifecycle; purgeContainer later runs its
    // table deletes under this value.
    if (StringUtils.isEmpty(dataDoc.getString("Lifecycle"))) {
      dataDoc.put("Lifecycle", ctx.getLifecycle());
    }

    // Forces initTableSummaries and initOpSequence to parse the new document on first use.
    this.tableSummaries = null;
    this.opSequence = null;

    // Format dispatch chains upward: version 3 runs the v3, v4 and v5 steps, version 4 the v4 and
    // v5 steps, version 5 only the v5 step. A missing version and any other number both throw, so
    // versions such as 2 or 6 cannot be loaded.
    if (!dataDoc.containsKey(NATE_CONTAINER_FORMAT_VERSION_KEY)) {
      throw new NwSysNateException(NwSysNateException.ErrorCode.UNKNOWN_CONTAINER_FORMAT_UNSPECIFIED);
    } else if (dataDoc.getInteger(NATE_CONTAINER_FORMAT_VERSION_KEY) == 3) {
      this.initializeFormatV3(dataDoc);
    } else if (dataDoc.getInteger(NATE_CONTAINER_FORMAT_VERSION_KEY) == 4) {
      this.initializeFormatV4(dataDoc);
    } else if (dataDoc.getInteger(NATE_CONTAINER_FORMAT_VERSION_KEY) == 5) {
      this.initializeFormatV5(dataDoc);
    } else {
      throw new NwSysNateException(NwSysNateException.ErrorCode.UNKNOWN_CONTAINER_FORMAT_SPECIFIED, dataDoc.get(NATE_CONTAINER_FORMAT_VERSION_KEY).toString());
    }

    ZonedDateTime lastModified = NwDateUtils.toZonedDateTime(this.lastModifiedDate);
    // verifyAccessStillValid can throw for changed or deleted live records, which aborts
    // construction of the container.
    if (this.isAgeCheckNeeded(skipAgeCheck, lastModified)) {
      this.verifyAccessStillValid(ctx);
    }
  }

  /**
   * checks to see if age check on this container is needed
   * @param skipAgeCheck boolean indicates to skip the age check
   * @param lastModified timestamp of the last modification date of the container
   * @return true if the current time is after the last modification date time plus at least
   * 8 hours
   */
  boolean isAgeCheckNeeded(boolean skipAgeCheck, ZonedDateTime lastModified) {
    // 28800 seconds is the eight hours of the Javadoc. With a last modification at 09:00 and now
    // 17:01, now minus eight hours is 09:01, which is after 09:00, so the check runs; at 16:59 it
    // does not. A missing date never triggers it.
    return !skipAgeCheck
            && lastModified != null
            && ZonedDateTime.now().minusSeconds(28800).isAfter(lastModified);
  }

  /**
   * Version 3 rows are given type DEFAULT, overwriting any stored type, before the v4 step.
   */
  private void initializeFormatV3(Document dataDoc) {
    dataDoc.put(NATE_CONTAINER_TYPE_KEY, NateContainerType.DEFAULT.toString());
    this.initializeFormatV4(dataDoc);
  }

  private void initializeFormatV4(Document dataDoc) {
    // Stores the container's own id in the document, then fills UserNwId from the creator's user
    // record when it is missing; a failed lookup is only traced, leaving the row without a user id
    // and so outside per-user fetches.
    dataDoc.put(NATE_CONTAINER_ID_KEY, getNwId());
    if( !dataDoc.containsKey("UserNwId")) {
      String username = dataDoc.getString("nwCreatedByUser");
      if (!StringUtils.isEmpty(username)) {
        try {
          Document userRec = AuthenticationHandler.getUserRecord(username);
          String userNwId = userRec.getString("nwId");
          if (!StringUtils.isEmpty(userNwId)) {
            dataDoc.put("UserNwId", userNwId);
          }
        } catch (NwException ex) {
          NwServerLogger.trace(() -> String.format("User record for %s could not be found while initializing the nate container %s.", username, this.nwId));
        }
      }
    }
    this.initializeFormatV5(dataDoc);
  }

  /**
   * Stamps the current version and the compensating-transaction flag read earlier in
   * initializeContainer, and marks the container dirty so the upgrade is written on the next save.
   */
  private void initializeFormatV5(Document dataDoc) {
    dataDoc.put(NATE_CONTAINER_FORMAT_VERSION_KEY, CURRENT_FORMAT_VERSION);
    dataDoc.put(COMP_TRANSACTIONS_KEY, this.hasCompTransactions);
    this.isDirty = true;
  }

  /**
   * Parses listener registrations once; later calls return at once even if the document changed
   * since. Entries with empty names are skipped with a warning, and each value must be a Document.
   */
  private void initNateListenerInfo() {
    if (nateListenerInfo == null) {
      nateListenerInfo = new HashMap<>();
      if (dataDocument.getDocument(NATE_DATA_KEY).containsKey(NATE_LISTENER_KEY)) {
        Document listenerInfo = dataDocument.getDocument(NATE_DATA_KEY).getDocument(NATE_LISTENER_KEY);
        if (listenerInfo != null) { // get listeners from map
          for (Map.Entry<String, Object> entry : listenerInfo.entrySet()) {
            String key = entry.getKey();
            if (!StringUtils.isEmpty(key)) {
              nateListenerInfo.put(key, (Document) entry.getValue());
            } else {
              NwServerLogger.warning(() -> String.format(
                      "Empty NateContainerListener key found in container document, nateId=%s", this.getNwId()));
            }
          }
        }
      }
    }
  }

  /**
   * A document without tableSummaries is reported as NOT_FOUND_IN_CONTAINER; otherwise each stored
   * table document is wrapped in a TableSummary keyed by table name.
   */
  private void initTableSummaries() throws NwException {
    if (tableSummaries == null) {
      Document pendingTables = dataDocument.getDocument(NATE_DATA_KEY).getDocument(TABLE_SUMMARIES_KEY);
      if (pendingTables == null) {
        NwSysNateException ex = new NwSysNateException(NwSysNateException.ErrorCode.NOT_FOUND_IN_CONTAINER, TABLE_SUMMARIES_KEY, this.nwId);
        NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        throw ex;
      }

      tableSummaries = new HashMap<>();
      for (Map.Entry<String, Object> entry : pendingTables.entrySet()) {
        String tableName = entry.getKey();
        Document tableDoc = (Document) entry.getValue();
        TableSummary tableSummary = new TableSummary(tableName, tableDoc);
        tableSummaries.put(tableName, tableSummary);
      }
    }
  }

  /**
   * Rebuilds the ordered map from the stored list, keyed by record id. A LinkedHashMap keeps
   * stored order, and if the list held the same id twice the later entry would replace the earlier
   * value while keeping the earlier position.
   */
  private void initOpSequence() throws NwException {
    if (opSequence == null) {
      List<Document> tempOpSequence =
          dataDocument.getDocument(NATE_DATA_KEY).getDocumentList(OP_SEQUENCE_KEY);
      if (tempOpSequence == null) {
        NwSysNateException ex = new NwSysNateException(NwSysNateException.ErrorCode.NOT_FOUND_IN_CONTAINER, OP_SEQUENCE_KEY, this.nwId);
        NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        throw ex;
      }

      opSequence = new LinkedHashMap<>();
      tempOpSequence.forEach(
          jsonDoc -> {
            RecordOperation op = RecordOperation.fromJsonDoc(jsonDoc);
            opSequence.put(op.nwId, op);
          });
    }
  }

  /** Returns the container's nwId. */
  @Override
  public String getNwId() {
    return nwId;
  }

  String getCreatedByUser() {
    return createdByUser;
  }

  String getZoneName() {
    return zoneName;
  }

  String getTenantName() {
    return tenant;
  }

  /**
   * Returns the current state of the container. DELETED containers will reply with a state of
   * DELETED.
   *
   * @return the state of the container
   */
  @Override
  public NateContainerState getState() {
    // valueOf throws when the stored state is missing or not a NateContainerState name.
    String stateVal = dataDocument.getString(NATE_CONTAINER_STATE_KEY);
    return NateContainerState.valueOf(stateVal);
  }

  /**
   * Acts only when a container is attached and a commit is in progress on this context; it then
   * keeps the container attached through a later savepoint rollback.
   */
  public static void skipRollbackRemoval(NwPropertyContext nwCtx) {
    NateContainerImpl container = nwCtx.getProperty(NateContainerImpl.class, CONTAINER_CTX_KEY);
    if (container != null && Objects.nonNull(nwCtx.getProperty(Boolean.class, COMMIT_IN_PROGRESS_KEY))) {
      container.setKeepOnContext(true);
    }
  }

  private void setState(NateContainerState state) {
    this.isDirty = true;
    // The previous value returned by put is traced together with the new state.
    String oldState = (String) dataDocument.put(NATE_CONTAINER_STATE_KEY, state.toString());
    NwServerLogger.trace(
        () ->
            String.format(
                "NATE container state transition, nwNateId=%s, oldState=%s, newState=%s",
                getNwId(), oldState, state));
  }

  void setCommitOpInProgress(boolean flag) {
    commitOpInProgress = flag;
  }

  /**
   * Marks the state CANCELED, clears the compensating-transaction flag and notifies listeners;
   * nothing is written until save runs.
   */
  void setCanceled(NwContext nwCtx) throws NwException {
    this.setState(NateContainerState.CANCELED);

    // Cancelling clears the flag in memory and in the data document. The persisted flag changes
    // on the next dirty save.
    this.setHasCompTransactions(false);

    this.notifyListenersOfCancellation(nwCtx, this.nwId);
  }

  @Override
  public void setAysncError(String ex) {
    // Records an asynchronous commit failure: state ASYNC_COMMIT_ERRORS, the message in both error
    // slots and the async flag set on the top-level document.
    this.setState(NateContainerState.ASYNC_COMMIT_ERRORS);
    this.setException(ex);
    this.dataDocument.put(NATE_CONTAINER_IS_ASYNC_KEY, true);
  }

  @Override
  public void setRunActionBlocks(boolean run) {
    // Writes into the data sub-document, where getRunActionBlocks reads it; isDirty is not touched
    // here.
    this.dataDocument.getDocument(NATE_DATA_KEY).put(RUN_ACTION_BLOCKS_KEY, run);
  }

  void setAsyncKey(boolean flag) {
    this.dataDocument.put(NATE_CONTAINER_IS_ASYNC_KEY, flag);
  }

  private void setHasCompTransactions(boolean flag) {
    this.isDirty = true;
    this.hasCompTransactions = flag;
    this.dataDocument.put(COMP_TRANSACTIONS_KEY, flag);
  }

  private void setKeepOnContext(boolean flag) {
    this.keepOnContext = flag;
  }

  protected void setException(String ex) {
    // The error goes into the data sub-document and is mirrored into clientState as
    // ContainerError, a field CLIENT_STATE_FIELD_TYPE_MAP types for fetch filters.
    this.dataDocument.getDocument(NATE_DATA_KEY).put(CONTAINER_ERROR_KEY, ex);
    this.dataDocument.getDocument(NATE_DATA_KEY).getDocument(CLIENT_STATE_KEY).put("ContainerError", ex);

  }

  protected void clearException() {
    // Empties only the data sub-document slot; the ContainerError copy in clientState is left as
    // it was.
    this.dataDocument.getDocument(NATE_DATA_KEY).put(CONTAINER_ERROR_KEY, "");
  }

  @Override
  public boolean isTemplateMode() {
    return this.isTemplateMode;
  }

  @Override
  public NateContainerType getType() {
    // A row without a type reads as DEFAULT.
    String typeValue =
        dataDocument.getString(NATE_CONTAINER_TYPE_KEY, NateContainerType.DEFAULT.toString());
    return NateContainerType.valueOf(typeValue);
  }

  @Override
  public void setType(NateContainerType type) {
    Objects.requireNonNull(type);
    this.isDirty = true;
    dataDocument.put(NATE_CONTAINER_TYPE_KEY, type.toString());
  }

  private String getLifecycle() {
    return dataDocument.getString("Lifecycle");
  }

  boolean isIncludeInsertedRecordsInFetch() {
    return includeInsertedRecordsInFetch;
  }

  boolean isIncludeDeletedRecordsInFetch() {
    return includeDeletedRecordsInFetch;
  }

  void setIncludeDeletedRecordsInFetch(boolean include) {
    includeDeletedRecordsInFetch = include;
  }

  void setIncludeInsertedRecordsInFetch(boolean include) {
    includeInsertedRecordsInFetch = include;
  }

  /**
   * Returns a document containing the state information of the current NateContainer for the
   * specified key. If the key does not exist, the method will return null.
   *
   * @param key The top-level key in Client State
   * @return The document for the specified client state key or null if not found
   */
  @Override
  public Document getClientState(String key) {
    // Returns null for a missing key; a String value is wrapped, so key FormName holding Orders
    // comes back as {FormName: Orders}; any other value is cast to Document.
    Document clientState = dataDocument.getDocument(NATE_DATA_KEY).getDocument(CLIENT_STATE_KEY);
    Object value = clientState.get(key);
    if (value instanceof String) {
      return new Document(key, value);
    } else {
      return (Document) value;
    }
  }

  /**
   * Returns the Document representing the client state on the container for the specified keys.
   * null entries will not be populated in the resulting document. Empty entries will be populated.
   *
   * @param keys The list of keys to search.
   * @return A document containing the number of keys requested.
   */
  @Override
  public Document getClientStates(Collection<String> keys) {
    // No keys means a copy of the whole client state; with keys, missing or null entries are left
    // out, so asking for [A, B] when only A is set returns a document with A alone.
    Document clientState = dataDocument.getDocument(NATE_DATA_KEY).getDocument(CLIENT_STATE_KEY);
    if (keys == null || keys.isEmpty()) {
      return new Document(clientState); // copy
    } else {
      Document result = new Document();
      keys.forEach(
          key -> {
            Object state = clientState.get(key);
            if (state != null) {
              result.put(key, state);
            }
          });
      return result;
    }
  }

  @Override
  public void putClientState(String key, Document state) throws NwException {
    // Every client-state writer refuses closed containers through verifyOpen and marks the
    // container dirty; a null state deletes the key.
    verifyOpen();
    this.isDirty = true;
    Document clientState = dataDocument.getDocument(NATE_DATA_KEY).getDocument(CLIENT_STATE_KEY);
    if (state == null) {
      clientState.remove(key);
    } else {
      clientState.put(key, state);
    }
  }

  @Override
  public void putClientState(String key, String state) throws NwException {
    verifyOpen();
    this.isDirty = true;
    Document clientState = dataDocument.getDocument(NATE_DATA_KEY).getDocument(CLIENT_STATE_KEY);
    if (state == null) {
      clientState.remove(key);
    } else {
      clientState.put(key, state);
    }
  }

  @Override
  public void removeClientState(String key) throws NwException {
    verifyOpen();
    this.isDirty = true;
    Document clientState = dataDocument.getDocument(NATE_DATA_KEY).getDocument(CLIENT_STATE_KEY);
    clientState.remove(key);
  }

  /**
   * Reads the context flag set by commitContainer; an absent property means false.
   */
  static boolean isCommitInProgress(NwContext ctx) {
    boolean result = false;
    Boolean commitInProgress = ctx.getProperty(Boolean.class, COMMIT_IN_PROGRESS_KEY);
    if (commitInProgress != null) {
      result = commitInProgress;
    }
    return result;
  }

  /**
   * Reads a separate context property, false when absent; it is independent of the instance-level
   * flag below.
   */
  static boolean isCommitOperationInProgress(NwContext ctx) {
    boolean result = false;
    Boolean commitOpInProgress =
        ctx.getProperty(Boolean.class, "nateCommitOperationInProgress");
    if (commitOpInProgress != null) {
      result = commitOpInProgress;
    }
    return result;
  }

  /**
   * Per-instance flag set through setCommitOpInProgress; recordOperation uses it to refuse new
   * records and to freeze the operation order.
   */
  boolean isCommitOperationInProgress() {
    return commitOpInProgress;
  }

  @Override
  public void commitContainerAndDetach(NwContext ctx) throws NwException {
    try {
      commitContainer(ctx);
    } finally {
      detachFromContext(ctx);
    }
  }

  @Override
  public void detachContainerFromContext(@NonNull NwContext ctx) {
    detachFromContext(ctx);
  }

  /**
   * Commit order: open and authorization checks, re-entry check, load summaries and clear the
   * error, then validation triggers, optional action logic blocks with a second validation pass,
   * the live commit under full read access, cancelling compensating transactions, listener
   * notification, COMMITTED state, save and the subclass context reset.
   */
  @Override
  public void commitContainer(NwContext ctx) throws NwException {
    verifyOpen();

    // An authorization failure recorded by an earlier operation fails the commit here, before any
    // phase runs.
    verifyAuthorized();

    if (isCommitInProgress(ctx)) {
      throw new NwSysNateException(NwSysNateException.ErrorCode.CONTAINER_COMMIT_INPROGRESS);
    }

    initTableSummaries();
    clearException();

    // A commit-scoped record cache is created here and cleaned in the finally block, together with
    // the security profile cache and the in-progress flag.
    NateCommitDataChangeListener commitListener = NateContainerUtils.createContainerCommitCache(ctx);

    // Captured before any phase so isTriggerRunningDuringCommit reports true whenever the stack
    // depth differs from this starting depth.
    this.lbCallStackSizePreCommit = ctx.getLBContext().getLogicBlockCallStack().size();

    NwServerLogger.trace(() -> "Committing NATE container, nwNateId=" + this.nwId);
    // begin TelemetrySession
    try (TelemetrySession session =
        TelemetrySession.getInstance(
            ctx, NateContainerCommitTelemetrySession.class, () -> nwId, null)) {
      ctx.setProperty(COMMIT_IN_PROGRESS_KEY, Boolean.TRUE);

      // Template-mode containers skip every trigger and logic block phase and go straight to the
      // live commit.
      if (!this.isTemplateMode) {
        runValidationTriggerPhase(ctx);
      }

      // The second validation pass covers what is still pending after the action blocks, which may
      // remove or change records; records already marked validated are skipped in both passes.
      if (getRunActionBlocks() && !this.isTemplateMode) {
        runActionLbPhase(ctx);

        runValidationTriggerPhase(ctx);
      }

      try {
        // Promote context to full ACCESS for Live within the commit context ONLY
        ctx.setFullAccessRead(true);

        // Full read access is reset in the finally block, so a failing live commit does not leave
        // the context promoted.
        runLiveCommitPhase(ctx);
      } finally {
        ctx.setFullAccessRead(false);
      }

      // Compensating transactions registered for this container are cancelled only after the live
      // commit succeeds.
      CompensatingTransactionServiceImpl.getServiceImpl().cancelByNateId(ctx, getNwId());

      // Listeners are notified before the state changes to COMMITTED, so a listener exception
      // leaves the container in its previous state.
      notifyListenersOfCommit(ctx, this.getNwId());

      setState(NateContainerState.COMMITTED);
      NwServerLogger.trace(() -> "NATE container commit completed, nwNateId=" + this.nwId);
      save(ctx);

      // resetContext belongs to the subclass; it runs after save has removed the container's
      // context property and cache entry.
      resetContext(ctx);

    } catch (NwException ex) {
      // Only NwException messages are copied into the context's error document before rethrowing;
      // other exceptions pass through with just the finally cleanup.
      Locale locale = ctx.getLocale();
      NwServerLogger.trace(
          () ->
              String.format(
                  "NATE container commit failed, nwNateId=%s, message=%s",
                  this.nwId, ex.getMessageList(locale)),
          ex);
      ctx.getErrorDoc().addAll(ex.getMessageList(locale));
      throw ex;
    } finally {
      NateContainerUtils.cleanUpContainerCommitCache(ctx, commitListener);
      SecurityProfileCache.clearCache(ctx);
      ctx.removeProperty(COMMIT_IN_PROGRESS_KEY);
      NwServerLogger.trace(() -> "NATE container commit complete, nwNateId=" + this.nwId);
    }
  }

  /**
   * Runs validation triggers for each pending non-detail record not yet validated, in operation
   * sequence order. The sequence is copied first, so records added or removed by triggers during
   * the loop do not disturb iteration and newly added ones are not visited in this pass.
   */
  private void runValidationTriggerPhase(NwContext nwCtx) throws NwException {
    NwServerLogger.trace(
        () ->
            String.format(
                "Started NATE container commit validation trigger phase. NateId:%s", this.nwId));
    initOpSequence();

    List<RecordOperation> recordOps = new ArrayList<>(opSequence.values());

    for (RecordOperation recOp : recordOps) {

      String tableName = recOp.table;
      TableSummary tableSum = getPendingTable(recOp.table);
      // Records that left the pending set since they were sequenced are skipped.
      if (tableSum.isRecordPending(recOp.nwId)) {

        RecordSummary recSum = tableSum.getPendingRecord(recOp.nwId);
        if (!recSum.isDetail() && !recSum.isValidated()) {

          // A header record is loaded through its header-detail table's BDM and built as a
          // header-detail record; other records use their own table.
          String hdTableName =
              recSum.isHeader() ? recSum.getHdTableName() : null; // table will be detail here.
          BdmProcessor bdm =
              StringUtils.isEmpty(hdTableName)
                  ? BdmProcessor.createBdmProcessor(nwCtx, tableName)
                  : BdmProcessor.createBdmProcessor(nwCtx, hdTableName);

          // includeDeletedSub is true, so sub-table rows marked deleted are loaded with the record
          // for validation.
          NateRecord record =
              this.getPendingRecord(
                  nwCtx,
                  NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData()),
                  bdm,
                  tableName,
                  hdTableName,
                  recOp.nwId,
                  true);

          MutationOperationBase.runValidationTriggers(nwCtx, bdm, record);
        }
      }
    }
  }

  /**
   * Calls the insert, update or delete action logic block of each pending non-detail client
   * record, in sequence order, bracketed by the workflow manager's action block phase.
   */
  private void runActionLbPhase(NwContext ctx) throws NwException {
    NwServerLogger.trace(
        () -> String.format("Started NATE container commit ActionLB phase, nwNateId=%s", this.nwId));
    WorkflowOperationListManager manager = new WorkflowOperationListManager();
    manager.startActionBlockPhase(ctx);

    initOpSequence();

    List<RecordOperation> recordOps = new ArrayList<>(opSequence.values());
    for (RecordOperation recOp : recordOps) {

      String realTableName = recOp.table;
      TableSummary tableSummary = getPendingTable(recOp.table);

      if (tableSummary.isRecordPending(recOp.nwId)) {

        RecordSummary recSummary = tableSummary.getPendingRecord(recOp.nwId);

        // Only records that saw at least one operation while no logic block was running are sent
        // to an action block.
        if (!recSummary.isDetail() && recSummary.isClientOperation()) {
          String hdTableName =
              recSummary.isHeader() ? recSummary.getHdTableName() : null; // table will be detail here.
          BdmProcessor tableBdm =
              StringUtils.isEmpty(hdTableName)
                  ? BdmProcessor.createBdmProcessor(ctx, realTableName)
                  : BdmProcessor.createBdmProcessor(ctx, hdTableName);

          ProcessLogicBlockRequest.LogicBlockAction actionVerb = null;
          String lbName = null;

          // Each disposition maps to the table's block; an empty block name leaves actionVerb null
          // and the record stays pending for the live commit. PRISTINE records are skipped and an
          // unknown disposition throws.
          switch (recSummary.getDisposition()) {
            case DELETED:
              lbName = tableBdm.getDeleteBlock();
              if (!StringUtils.isEmpty(lbName)) {
                actionVerb = ProcessLogicBlockRequest.LogicBlockAction.DELETE;
              }
              break;

            case INSERTED:
              lbName = tableBdm.getInsertBlock();
              if (!StringUtils.isEmpty(lbName)) {
                actionVerb = ProcessLogicBlockRequest.LogicBlockAction.INSERT;
              }
              break;

            case UPDATED:
              lbName = tableBdm.getUpdateBlock();
              if (!StringUtils.isEmpty(lbName)) {
                actionVerb = ProcessLogicBlockRequest.LogicBlockAction.UPDATE;
              }
              break;

            case PRISTINE:
              break;

            default:
              throw new NwSysNateException(
                  NwSysNateException.ErrorCode.UNKNOWN_NATE_DISPOSITION,
                  recSummary.getDisposition().toString());
          }
          if (actionVerb != null) {
            NwDbConnection conn =
                NwDbConnection.getConnection(ctx, tableBdm.getBdmType(), ctx.getZoneData());

            // Non-header-detail records are removed first and then handed to the block;
            // header-detail records stay pending unless the block's result sets commitHDRecord.
            if (!tableBdm.getHeaderDetail()) {
              // Not only will a record be removed from the container after it's been created
              // from the Action LB, it should also be removed after being sent to the Action LB
              // whether or not a new record was created. However, if the Action LB is only for a
              // HEADER DETAIL TABLE (which is remove after it's DETAIL(s)), then it shouldn't be
              // deleted from the container unless specified that the
              // header is ready to be committed.
              NateRecord record = removePendingRecord(ctx, conn, tableBdm, realTableName, hdTableName, recOp.nwId);
              runActionLb(ctx, lbName, actionVerb, tableBdm, record);
            } else {
              NateRecord record = getPendingRecord(ctx, conn, tableBdm, realTableName, hdTableName, recOp.nwId, false);
              // retainRecord carries commitHDRecord from the block's result: true keeps the header
              // pending, false removes it together with its details.
              boolean retainRecord = runActionLb(ctx, lbName, actionVerb, tableBdm, record);
              if (!retainRecord) {
                removePendingRecord(ctx, conn, tableBdm, realTableName, hdTableName, recOp.nwId);
              }
            }
          }
        }
      }
    }
    manager.endActionBlockPhase(ctx);
    NwServerLogger.trace(
        () -> String.format("Completed NATE container commit ActionLB phase, nwNateId=%s", this.nwId));
  }

  /**
   * Returns commitHDRecord from the result record's data document, false when absent; the caller
   * only consults it for header-detail tables.
   */
  private boolean runActionLb(
      final NwContext ctx,
      final String lbName,
      final ProcessLogicBlockRequest.LogicBlockAction actionVerb,
      final BdmProcessor tableBdm,
      final NateRecord record)
      throws NwException {
    NwServerLogger.trace(
        () ->
            String.format(
                "Executing action logic block; nwNateId=%s, table=%s, lbName=%s, verb=%s, recordNwId=%s",
                this.nwId, tableBdm.getbdmName(), lbName, actionVerb.toString(), record.getNwId()));
    NateRecord resultRecord = NateUtils.callActionLogicBlock(ctx, tableBdm, record, actionVerb);
    return resultRecord.getDataDocument().getBoolean("commitHDRecord", false);
  }

  /**
   * Commits each pending top-level record in operation sequence order through the subclass, then
   * requires the container to be empty. commitInProgress is true only inside this method, which
   * makes removals record their ids in previousPendingNwIds.
   */
  void runLiveCommitPhase(NwContext ctx) throws NwException {
    NwServerLogger.trace(
        () ->
            String.format("Started NATE container commit LiveCommit phase, nwNateId=%s", this.nwId));
    commitInProgress = true;
    try {

      initOpSequence();

      Collection<RecordOperation> operations = new ArrayList<>(opSequence.values());
      for (RecordOperation recOp : operations) {

        String table = recOp.table;
        TableSummary tableSummary = getPendingTable(recOp.table);
        // Records already removed, by the action phase or earlier in this loop, are skipped.
        if (!tableSummary.isRecordPending(recOp.nwId)) {
          continue;
        }

        BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(ctx, table);
        NwDbConnection conn =
            NwDbConnection.getConnection(ctx, tableBdm.getBdmType(), ctx.getZoneData());

        RecordSummary recordSummary = tableSummary.getPendingRecord(recOp.nwId);
        // Sub-table main rows and translation rows are exempt; any other pending record without a
        // security profile only logs a warning here, though getPendingRecord below requires one.
        if (!recordSummary.isSubTableMain()
            && !recordSummary.isTranslationTable()
            && recordSummary.getSecurityProfile() == null) {
          // Throw a warning (to better identify issues with pending detail security not being
          // properly accounted for).
          // A security profile should exist on all other cases at this point.
          NwServerLogger.warning(
              () ->
                  String.format(
                      "Found pending record without a security profile, table=%s, nwId=%s",
                      tableSummary.getTableName(), (recOp.nwId)));
        }

        // Details, sub-table main rows and translation rows are not committed directly; they must
        // leave the pending set during the loop, or verifyContainerEmpty fails the commit with
        // RECORDS_IN_CONTAINER.
        if (!recordSummary.isDetail()
            && !recordSummary.isSubTableMain()
            && !recordSummary.isTranslationTable()) {

          String hdTableName = recordSummary.isHeader() ? recordSummary.getHdTableName() : null;
          NateRecord pendingRecord =
              getPendingRecord(ctx, conn, tableBdm, table, hdTableName, recOp.nwId, false);

          NateDisposition disposition = recordSummary.getDisposition();
          // The summary's disposition must match the stored record's; a mismatch such as UPDATED
          // against DELETED stops the commit with INCONSISTENT_RECORD_FOUND.
          if (disposition != pendingRecord.getDisposition()) {
            NwSysNateException ex =
                new NwSysNateException(
                    NwSysNateException.ErrorCode.INCONSISTENT_RECORD_FOUND,
                    disposition.toString(),
                    pendingRecord.getDisposition().toString(),
                    ctx.getNateId(),
                    table,
                    recOp.nwId);

            NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);

            throw ex;
          }

          commitPendingRecord(ctx, tableBdm, pendingRecord);
        }
      }

      verifyContainerEmpty();
      NwServerLogger.trace(
          () ->
              String.format(
                  "Completed NATE container commit LiveCommit phase, nwNateId=%s", this.nwId));
    } finally {
      // Reset even on failure, so removals outside the live commit phase stop tracking previous
      // pending ids.
      commitInProgress = false;
    }
  }

  abstract void commitPendingRecord(NwContext ctx, BdmProcessor tableBdm, NateRecord record) throws NwException;

  /**
   * Reads the flag from the data sub-document, true when absent.
   */
  boolean getRunActionBlocks() {
    return dataDocument.getDocument(NATE_DATA_KEY).getBoolean(RUN_ACTION_BLOCKS_KEY, true);
  }

  abstract void resetContext(NwContext ctx) throws NwException;

  /**
   * Calls notifyCommitted once per registered listener name with its stored payload; names without
   * a loaded listener are only warned about, and the first listener exception stops the remaining
   * notifications.
   */
  private void notifyListenersOfCommit(final NwContext nwCtx, final String nateId)
      throws NwException {
    initNateListenerInfo();
    for (Map.Entry<String, Document> entry : nateListenerInfo.entrySet()) {
      NateContainerListener listener = nateListeners.get(entry.getKey());
      if (listener != null) {
        listener.notifyCommitted(nwCtx, nateId, entry.getValue());
      } else {
        NwServerLogger.warning(() ->
                String.format("NateContainerListener not found for key %s.", entry.getKey()));
      }
    }
  }

  /**
   * Runs after the DELETED state is saved, passing each registration's payload to notifyDeleted.
   */
  private void notifyListenersOfDelete(final NwContext nwCtx, final String nateId) {
    // As with commit and cancel, a registered name with no loaded listener is skipped here.
    initNateListenerInfo();
    nateListenerInfo.forEach(
        (name, payload) -> {
          NateContainerListener listener = nateListeners.get(name);
          if (listener != null) {
            listener.notifyDeleted(nwCtx, nateId, payload);
          } else {
            NwServerLogger.warning(() -> String.format("NateContainerListener not found for key %s.", name));
          }
        });
  }

  /**
   * Called from setCanceled before anything is saved, with each registration's payload.
   */
  private void notifyListenersOfCancellation(final NwContext nwCtx, final String nateId) {
    initNateListenerInfo();
    for (Map.Entry<String, Document> entry : nateListenerInfo.entrySet()) {
      NateContainerListener listener = nateListeners.get(entry.getKey());
      if (listener != null) {
        listener.notifyCanceled(nwCtx, nateId, entry.getValue());
      } else {
        NwServerLogger.warning(() -> String.format("NateContainerListener not found for key %s.", entry.getKey()));
      }
    }
  }

  /**
   * Called by purgeContainer after the container row delete has executed.
   */
  private void notifyListenersOfPurge(final NwContext nwCtx, final String nateId) {
    initNateListenerInfo();
    for (Map.Entry<String, Document> entry : nateListenerInfo.entrySet()) {
      NateContainerListener listener = nateListeners.get(entry.getKey());
      if (listener != null) {
        listener.notifyPurged(nwCtx, nateId, entry.getValue());
      } else {
        NwServerLogger.warning(() -> String.format("NateContainerListener not found for key %s.", entry.getKey()));
      }
    }
  }

  /**
   * Logs every table that still holds pending ids, then throws a single RECORDS_IN_CONTAINER;
   * empty summaries left in the map do not count.
   */
  private void verifyContainerEmpty() throws NwException {
    this.initTableSummaries();
    boolean isEmpty = true;
    for (Map.Entry<String, TableSummary> entry : this.tableSummaries.entrySet()) {
      TableSummary tableSummary = entry.getValue();
      if (!tableSummary.getPendingIdSet().isEmpty()) {
        isEmpty = false;
        // Log every table that still has records before throwing
        NwServerLogger.error(
            String.format(
                "Records in container following commit, nateId=%s, table=%s, nwIds=%s",
                getNwId(), entry.getKey(), tableSummary.getPendingIdSet().toString()));
      }
    }
    if (!isEmpty) {
      throw new NwSysNateException(NwSysNateException.ErrorCode.RECORDS_IN_CONTAINER);
    }
  }

  /**
   * Builds a NateRecord for a pending row, taken from the commit cache when present or else
   * queried by id. Deleted rows are unobscured and others decrypted, sub-table rows are attached,
   * a header becomes a pending header-detail record listing its pending details, and the record's
   * security profile is stored in the profile cache. Only records read from the database are added
   * to the record cache.
   */
  NateRecord getPendingRecord(
      NwContext ctx,
      NwDbConnection conn,
      BdmProcessor tableBdm,
      String realTableName,
      String hdTableName,
      String nwId,
      boolean includeDeletedSub)
      throws NwException {
    Document dataDoc = NateContainerUtils.checkForRecordInCache(ctx, nwId);
    boolean addRecToCache = false;

    boolean originalValue = isIncludeDeletedRecordsInFetch();
    // Deleted pending rows must be visible to the lookup, so the flag is forced on and restored in
    // the finally block even when the lookup throws.
    setIncludeDeletedRecordsInFetch(true);
    try {
      if (dataDoc == null || dataDoc.isEmpty()) {
        NwDbQueryStatementHighLevelBuilder builder =
            new NwDbQueryStatementHighLevelBuilder(ctx, realTableName)
                .setFilterCriteria(new Document("nwId", nwId))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

        // In template mode the query uses the template record type id instead of the default.
        if (this.isTemplateMode)
          builder.setNateRecordTypeId(
              NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);

        try (NwDbQueryResultSet query = builder.build().execute(conn)) {

          // No row means the summary names a record that is not stored; it is reported as
          // PENDING_RECORD_NOTFOUND with the context's nate id.
          if (!query.hasNext()) {
            NwSysNateException ex =
                new NwSysNateException(
                    NwSysNateException.ErrorCode.PENDING_RECORD_NOTFOUND, ctx.getNateId(), realTableName, nwId);
            NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            throw ex;
          }

          dataDoc = query.next();
          addRecToCache = true;
        }
      }

      dataDoc.remove("nwNateId");
      // The disposition column must hold a NateDisposition name; valueOf throws otherwise.
      NateDisposition disposition =
          NateDisposition.valueOf(
              dataDoc.getString("nwNateDisposition"));
      // A deleted row must carry nwObscuredData, which is unobscured back into a full document; a
      // deleted row without it is MALFORMED_DELETION_DETECTED. Non-deleted rows have their secure
      // fields decrypted in place.
      if (disposition == NateDisposition.DELETED) {
        if (!dataDoc.containsKey("nwObscuredData")) {
          NwServerLogger.error(String.format("Missing obscured data key, table=%s, nwId=%s", realTableName, nwId));
          throw new NwSysNateException(NwSysNateException.ErrorCode.MALFORMED_DELETION_DETECTED);
        }

        dataDoc = NateUtils.unobscureDataDocument(dataDoc);
      }else{
        EncryptedFieldsUtils.decryptSecureFields(ctx, tableBdm, dataDoc);
      }
      // Sub-table rows are attached under each sub-table name before the builder reads the
      // document.
      loadPendingSubTableMain(ctx, conn, tableBdm, nwId, dataDoc, includeDeletedSub);

      NateRecord.Builder builder =
          new NateRecord.Builder()
              .nwId(dataDoc.getString("nwId"))
              .dataDocument(dataDoc)
              .disposition(disposition)
              .baseVersion(dataDoc.getString("nwBaseVersion"))
              .isDeleteOfPendingInsert(dataDoc.getBoolean("DeleteOfPendingInsert", false));

      dataDoc.remove("nwNateId");
      NateRecord result;
      // A non-empty hdTableName selects the header-detail build under that table name; otherwise
      // the record keeps its real table name.
      boolean isHd = !StringUtils.isEmpty(hdTableName);
      if (isHd) {
        builder.table(hdTableName);
        result = builder.buildPendingHd(ctx);
      } else {
        builder.table(realTableName);
        result = builder.build();
      }

      // The record summary must hold a security profile, or a NullPointerException naming the id
      // is thrown; the profile is cached under the real table name and id.
      RecordSummary recSummary = getPendingTable(realTableName).getPendingRecord(nwId);
      Objects.requireNonNull(recSummary.getSecurityProfile(), "Security profile for the record summary of " + nwId + " is null.");
      SecurityProfileCache.putProfile(ctx, realTableName, nwId, recSummary.getSecurityProfile());

      if (isHd) {
        if (!(result instanceof PendingHdNateRecord headerRec)) {
          throw new NwSysNateException(NwSysNateException.ErrorCode.FAILED_TO_FIND_EXPECTED_RECORD);
        }

        BdmProcessor hdBdm = BdmProcessor.createBdmProcessor(ctx, hdTableName);
        // For every detail table of the header-detail BDM, this header's pending details are added
        // as children in operation sequence order, skipping ids no longer pending or not flagged
        // as details.
        for (String detailTableName : hdBdm.getDetailSchemaList()) {
          TableSummary detailTableSummary = getPendingTable(detailTableName);
          List<String> detailNwIds = sortNwIdsByOpSequence(detailTableSummary.getDetailIdsByHeaderId(nwId));
          for (String detailNwId : detailNwIds) {
            if (detailTableSummary.isRecordPending(detailNwId)) {
              RecordSummary detailRecSummary = detailTableSummary.getPendingRecord(detailNwId);
              // double check that the record summary is for a detail (should always
              // be true)
              if(detailRecSummary.isDetail()){
                headerRec.addChildNwId(detailTableName, detailNwId);
              }
            }
          }
        }
      }

      if (addRecToCache) {
        NateContainerUtils.addRecordToCache(ctx, result);
      }
      return result;

    } finally {
      setIncludeDeletedRecordsInFetch(originalValue);
    }
  }

  /**
   * Orders the given ids by the operation sequence and drops ids not in it: with sequence a, b, c,
   * d and input {d, b, x} the result is [b, d].
   */
  private @NonNull List<String> sortNwIdsByOpSequence(@NonNull Collection<String> nwIds) throws NwException {
    Objects.requireNonNull(nwIds, "nwId collection can not be null");
    initOpSequence();

    List<String> result = new ArrayList<>(nwIds.size());

    // Create a copy of the nwId list and transform it into a HashSet for
    // quicker lookup.  Iterate through the Op Sequence and when values are found
    // add them to the result list.
    Set<String> checkValues = new HashSet<>(nwIds);
    for (String sortNwId : this.opSequence.keySet()) {
      if (checkValues.contains(sortNwId)) {
        result.add(sortNwId);
      }
    }
    return result;
  }

  /**
   * For each sub-table in the BDM's main list, loads rows whose nwHeaderId is the parent id,
   * sorted by InternalSeq, and stores them as a list under the sub-table's name, an empty list
   * when none match.
   */
  private static void loadPendingSubTableMain(
      NwContext ctx,
      NwDbConnection conn,
      BdmProcessor tableBdm,
      String nwId,
      Document parentData,
      boolean includeDeletedSubs)
      throws NwException {
    if (tableBdm.getHasMainList()) {
      for (String subTable : tableBdm.getMainList()) {
        List<Document> subTableDocs = new ArrayList<>();
        List<String> sortOrder = List.of("InternalSeq");
        try (NwDbQueryResultSet subTableQuery =
            new NwDbQueryStatementHighLevelBuilder(ctx, subTable)
                .setStreamMode(true)
                .setSortOrder(sortOrder)
                .setFilterCriteria(new Document("nwHeaderId", nwId))
                .build()
                .execute(conn)) {

          while (subTableQuery.hasNext()) {
            Document subTableDoc = subTableQuery.next();
            String dispoString = subTableDoc.getString("nwNateDisposition");
            // With deleted subs included every row is kept: a missing base version takes the
            // last-modified date, and deleted rows with obscured data are unobscured.
            if (includeDeletedSubs) {
              if (StringUtils.isEmpty(subTableDoc.getString("nwBaseVersion"))) {
                subTableDoc.put("nwBaseVersion",
                    subTableDoc.getString("nwLastModifiedDate"));
              }

              if (!StringUtils.isEmpty(dispoString)
                  && StringUtils.equalsIgnoreCase(dispoString, NateDisposition.DELETED.toString())) {
                if (subTableDoc.containsKey("nwObscuredData")) {
                  subTableDoc = NateUtils.unobscureDataDocument(subTableDoc);
                }
              }

              subTableDocs.add(subTableDoc);
              continue;
            }
            // Otherwise only rows with a non-empty disposition other than DELETED are kept, so a
            // row with an empty disposition is dropped on this path; the base version is
            // backfilled the same way.
            if (!StringUtils.isEmpty(dispoString)
                && !dispoString.equals(NateDisposition.DELETED.toString())) {
              if (StringUtils.isEmpty(subTableDoc.getString("nwBaseVersion"))) {
                subTableDoc.put("nwBaseVersion",
                    subTableDoc.getString("nwLastModifiedDate"));
              }
              subTableDocs.add(subTableDoc);
            }
          }
        }

        parentData.put(subTable, subTableDocs);
      }
    }
  }

  /**
   * True only when a summary for the table already exists and is not empty; the containsKey check
   * keeps this from creating a summary.
   */
  boolean isTablePending(String tableName) throws NwException {
    initTableSummaries();
    boolean result = false;
    if (this.tableSummaries.containsKey(tableName)) {
      TableSummary summary = getPendingTable(tableName);
      result = !summary.isEmpty();
    }
    return result;
  }

  /**
   * Creates and keeps an empty summary for unknown tables, so a lookup alone adds the table to
   * tableSummaries and to the stored document on the next dirty save.
   */
  protected TableSummary getPendingTable(String tableName) throws NwException {
    this.initTableSummaries();
    return this.tableSummaries.computeIfAbsent(tableName, key -> new TableSummary(key, new Document()));
  }

  private Set<String> getPendingTables() throws NwException {
    this.initTableSummaries();
    return this.tableSummaries.keySet();
  }

  /**
   * Maps the record's table to the table holding pending rows: a header-detail table uses its
   * header schema, and a join uses its primary join table, which takes precedence over the
   * header-detail mapping.
   */
  boolean isRecordPending(NwContext nwCtx, NateRecord record) throws NwException {
    initTableSummaries();
    BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, record.getTable());
    String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();
    realTableName = tableBdm.isJoin() ? tableBdm.getPrimaryJoinTable() : realTableName;
    if (isTablePending(realTableName)) {
      return getPendingTable(realTableName).isRecordPending(record.getNwId());
    }
    return false;
  }

  /**
   * False without a context container; otherwise asks the attached container, creating an empty
   * summary for the table if none exists.
   */
  static boolean isRecordPending(NwContext ctx, String tableName, String nwId) throws NwException {
    if (!ctx.hasNateContainer()) {
      return false;
    } else {
      NateContainerImpl container = NateContainerImpl.getContainer(ctx);
      return container.getPendingTable(tableName).isRecordPending(nwId);
    }
  }

  /**
   * True only for a pending record whose summary disposition is DELETED; the record's own table
   * name is used without header-detail or join mapping.
   */
  boolean isPendingDelete(NateRecord record) throws NwException {
    initTableSummaries();
    if (isTablePending(record.getTable())) {
      TableSummary tSummary = this.getPendingTable(record.getTable());
      if (tSummary.isRecordPending(record.getNwId())) {
        RecordSummary rSummary = tSummary.getPendingRecord(record.getNwId());
        return rSummary.getDisposition() == NateDisposition.DELETED;
      }
    }
    return false;
  }

  @Nullable
  SecurityProfile getRecordSecurityProfile(String tableName, String nwId) throws NwException {
    // Null when the table has no non-empty summary or the record summary has no profile.
    SecurityProfile result = null;
    initTableSummaries();
    if (isTablePending(tableName)) {
      RecordSummary summary = getPendingTable(tableName).getPendingRecord(nwId);
      result = summary.getSecurityProfile();
    }
    return result;
  }

  @NonNull
  Set<String> getPendingUpdatesAndDeletes(NwContext nwCtx, String table)
      throws NwException {
    Set<String> result;
    if (isTablePending(table)) {
      TableSummary tableSummary = getPendingTable(table);
      if (tableSummary == null) {
        result = new HashSet<>();
      } else {
        result = tableSummary.getPendingUpdatesAndDeletes();
      }
    } else {
      result = new HashSet<>();
    }
    return result;
  }

  @NonNull
  Set<String> getPendingRowIds(NwContext nwCtx, String table) throws NwException {
    // Returns a new LinkedHashSet copy of the table's pending ids, empty when the table has none,
    // so callers may change it freely.
    Set<String> result;
    if (isTablePending(table)) {
      TableSummary tableSummary = getPendingTable(table);
      if (tableSummary == null) {
        result = new LinkedHashSet<>();
      } else {
        result = new LinkedHashSet<>(tableSummary.getPendingIdSet());
      }

    } else {
      result = new LinkedHashSet<>();
    }
    return result;
  }

  /**
   * Returns a one-entry stack describing this container for query filtering: its id, the ids
   * removed during a running commit, and the pending ids shared with a child container. With
   * pending {a, b, c} and child ids {b, c, d} the overlap is {b, c}; an empty or null child set
   * gives an empty overlap.
   */
  Deque<ContainerFilterInfo> getNateContainerFilterInfo(NwContext nwCtx,
                                                        Set<String> childContainerPendingIds, String table)
      throws NwException {
    Deque<ContainerFilterInfo> containerFilterInfoStack = new ArrayDeque<>();
    Set<String> pendingRowIds = getPendingRowIds(nwCtx, table);
    Set<String> overLappingPendingRowIds = new HashSet<>();
    // Get pending row ids that overlap between parent nate container and child nate container
    // being built.
    if (!pendingRowIds.isEmpty() && CollectionUtils.isNotEmpty(childContainerPendingIds)) {
      for (String pendingRowId : pendingRowIds) {
        if (childContainerPendingIds.contains(pendingRowId)) {
          overLappingPendingRowIds.add(pendingRowId);
        }
      }
    }
    containerFilterInfoStack.push(
        new ContainerFilterInfo(
            this.nwId, getPreviousPendingRowIds(table), overLappingPendingRowIds));
    return containerFilterInfoStack;
  }

  @NonNull
  Set<String> getPreviousPendingRowIds(@NonNull String table) {
    // Only during the live commit phase does this return the tracked ids for the table, and then
    // it returns the stored set itself; otherwise it returns an immutable empty set.
    Set<String> result = Collections.emptySet();
    if (commitInProgress && previousPendingNwIds.containsKey(table)) {
      result = previousPendingNwIds.get(table);
    }
    return result;
  }

  void removeFromPreviousPendingRows(String table, String nwId) {
    // A table with no tracked set is left untouched.
    previousPendingNwIds.computeIfPresent(table, (key, val) -> {
      val.remove(nwId);
      return val;
    });
  }

  NateDisposition getDisposition(String tableName, String nwId) throws NwException {
    initTableSummaries();
    // PRISTINE when the table has no summary or the record summary has no disposition; the summary
    // map is read directly, so no summary is created.
    NateDisposition result = NateDisposition.PRISTINE;
    TableSummary table = tableSummaries.get(tableName);
    if (table != null) {
      NateDisposition temp = table.getPendingRecord(nwId).getDisposition();
      result = temp != null ? temp : result;
    }
    return result;
  }

  /**
   * Writes the container if dirty and then releases it from the context: the property, listener
   * registration and cache entry are removed even when nothing was written, while the context's
   * nate id is left unchanged. Compensating-transaction target times are reset on every save while
   * the flag is set.
   */
  void save(NwContext ctx) throws NwException {
    // if CTs have been used by this container, reset their target times
    if (this.hasCompTransactions) {
      CompensatingTransactionServiceImpl.getServiceImpl().resetTargetTimes(ctx, this.getNwId());
    }

    if (this.isDirty) {
      NwServerLogger.trace(() -> String.format("Saving NATE container to the database, nwNateId=%s", getNwId()));

      // Lazily parsed structures are serialized back into the document first, each only when it
      // was loaded.
      updateTableSummaries();
      updateOpSequence();
      updateNateListenerInfo();

      NwDbConnection conn = NwDbConnection.getConnection(ctx, Constants.NATE_CONTAINER_BDMTYPE, ctx.getZoneData());
      // A copy is sent so the in-memory document keeps its id fields; patch mode is turned off for
      // this update.
      Document updateDoc = new Document(this.dataDocument);
      // The id fields are not written back; the update is filtered by the container's nwId.
      updateDoc.remove("nwId");
      updateDoc.remove("nwNateId");
      new NwDbUpdateStatementLowLevelBuilder(ctx, NATE_TABLE_ENTRY, updateDoc)
          .setSkipNateProcessing(true)
          .setNwIdFilterCriteria(getNwId())
          .setPatchMode(false)
          .build()
          .execute(conn);
    }

    this.isDirty = false;
    ctx.removeProperty(CONTAINER_CTX_KEY);
    ctx.removeListener(this);
    getContainerCache(ctx).remove(this.getNwId());
  }

  private void updateNateListenerInfo() {

    // Replaces the stored listener document with the current map; skipped when listeners were
    // never loaded.
    if (nateListenerInfo != null) {
      Document listenerInfo = new Document();
      nateListenerInfo.forEach(listenerInfo::put);
      dataDocument.getDocument(NATE_DATA_KEY).put(NATE_LISTENER_KEY, listenerInfo);
    }
  }

  private void updateTableSummaries() {
    if (tableSummaries != null) {
      Document tables = new Document();
      tableSummaries.forEach(
          (key, table) -> tables.put(key, table.getDocument()));
      dataDocument.getDocument(NATE_DATA_KEY).put(TABLE_SUMMARIES_KEY, tables);
    }
  }

  private void updateOpSequence() {
    if (opSequence != null) {
      List<Document> ops = new ArrayList<>(opSequence.size());
      opSequence.values().forEach(op -> ops.add(op.toJsonDoc()));
      dataDocument.getDocument(NATE_DATA_KEY).put(OP_SEQUENCE_KEY, ops);
    }
  }

  /**
   * Builds a new PENDING, DEFAULT-typed row for the context's zone and user at the current format,
   * with empty summaries, client state and operation list inside the data sub-document. A
   * non-empty parent id marks it nested.
   */
  static Document defaultDocument(NwContext ctx, final String nestedParentId, final boolean templateMode) {
    Document dataDoc = new Document();
    Document insertDoc = new Document(NATE_DATA_KEY, dataDoc);

    dataDoc.put(TABLE_SUMMARIES_KEY, new Document());
    dataDoc.put(CLIENT_STATE_KEY, new Document());
    dataDoc.put(OP_SEQUENCE_KEY, new ArrayList<Document>());

    insertDoc.put(NATE_CONTAINER_STATE_KEY, NateContainerState.PENDING.toString());
    insertDoc.put(NATE_CONTAINER_TYPE_KEY, NateContainerType.DEFAULT.toString());
    insertDoc.put(NATE_CONTAINER_ZONE_KEY, ctx.getZone());
    insertDoc.put("UserNwId", ctx.getUserId());
    insertDoc.put(NATE_CONTAINER_FORMAT_VERSION_KEY, CURRENT_FORMAT_VERSION);
    insertDoc.put(NATE_CONTAINER_IS_ASYNC_KEY, false);
    insertDoc.put(RUN_ACTION_BLOCKS_KEY, true);
    insertDoc.put(IS_TEMPLATE_MODE_KEY,templateMode);
    if (!StringUtils.isEmpty(nestedParentId)) {
      insertDoc.put(IS_NESTED_CONTAINER, true);
      insertDoc.put(NESTED_PARENT_ID_KEY, nestedParentId);
    } else {
      insertDoc.put(IS_NESTED_CONTAINER, false);
    }
    return insertDoc;
  }

  @Override
  public void beforeCommit(@NonNull NwContext ctx) throws NwException {
    // The context's commit writes the container first.
    save(ctx);
  }

  @Override
  public void beforeRollback(@NonNull NwContext ctx) {
    // On rollback the container is detached without saving; its cache entry and in-memory changes
    // remain.
    ctx.removeProperty(CONTAINER_CTX_KEY);
    ctx.removeListener(this);
  }

  @Override
  public void beforeClose(@NonNull NwContext ctx) {
    // Closing a context while the lock query is held is logged as an error; the property is
    // removed, but the lock query is not closed here.
    if (isDbLocked()) {
      NwServerLogger.error("NwContext closed while NATE container was locked");
    }
    ctx.removeProperty(CONTAINER_CTX_KEY);
  }

  @Override
  public void beforeSetSavePoint(@NonNull NwContext ctx) throws NwException {
    // save releases the container from the context, so it is reattached to stay current after the
    // savepoint.
    save(ctx);
    // Need to reattach to the context as save relinquishes the container
    this.attachToContext(ctx);
  }

  @Override
  public void afterRollbackSavePoint(@NonNull NwContext ctx) {
    // Unless keepOnContext was set during a commit, the rolled-back instance is detached and
    // dropped from the cache while the context keeps the same nate id, so the next
    // getContainer(ctx) reloads the row from the database.
    if (ctx.hasNateContainer()) {
      if (!keepOnContext) {
        String nateId = ctx.getNateId();
        this.detachFromContext(ctx);
        getContainerCache(ctx).remove(nateId);
        ctx.setNateId(nateId);
      }
    }
  }

  @Override
  public Document getJsonDescription() {
    return getJsonDescription(null);
  }

  @Override
  public Document getJsonDescription(@Nullable Collection<String> csKeys) {
    // Describes the container with nwNateId, state, type and the creation and last-modified dates,
    // plus client state limited to the requested keys; with null or empty keys client state is
    // left out.
    Document descriptor = new Document("nwNateId", nwId);
    descriptor.put(STATE_KEY, this.getState().toString());
    descriptor.put(TYPE_KEY, this.getType().toString());
    if (csKeys != null && !csKeys.isEmpty()) {
      descriptor.put(CLIENT_STATE_KEY, this.getClientStates(csKeys));
    }
    descriptor.put("nwCreatedDate", this.createdDate);
    descriptor.put("nwLastModifiedDate", this.lastModifiedDate);
    return descriptor;
  }

  /**
   * Counts non-sub-table rows over the loaded summaries; callers must have initialized
   * tableSummaries first, as recordOperation has through getPendingTable.
   */
  private int getPendingRowCount() {
    int result = 0;
    for (TableSummary summary : tableSummaries.values()) {
      result += summary.nonSubTableCount();
    }
    return result;
  }

  void verifyOpen() throws NwException {
    NateContainerState currentState = this.getState();

    // COMMITTED, DELETED and CANCELED count as closed; any other state, such as PENDING or
    // ASYNC_COMMIT_ERRORS, passes.
    if (currentState == NateContainerState.COMMITTED
        || currentState == NateContainerState.DELETED
        || currentState == NateContainerState.CANCELED) {
      NwSysNateException ex =
          new NwSysNateException(
              NwSysNateException.ErrorCode.NATE_CONTAINER_CLOSED,
              this.getNwId(),
              currentState.toString());
      NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
      throw ex;
    }
  }

  NateQuerySupportImpl getQuerySupport() {
    if (querySupport == null) {
      querySupport = new NateQuerySupportImpl(this);
    }
    return querySupport;
  }

  /**
   * Removes one pending record and everything hanging from it: the row, its sub-table rows, its
   * summary and sequence entry, for header-detail tables every detail row of the header with their
   * sub-tables and sequence entries, and the record cache entry. The record is loaded first so it
   * can be returned to the action phase.
   */
  private NateRecord removePendingRecord(
      NwContext ctx,
      NwDbConnection conn,
      BdmProcessor tableBdm,
      String realTableName,
      String hdTableName,
      String nwId)
      throws NwException {
    NateRecord record = getPendingRecord(ctx, conn, tableBdm, realTableName, hdTableName, nwId, false);
    // For an HD, the pending rows belong to the real table, so use that table's BDM.
    BdmProcessor realTableBdm = tableBdm.getHeaderDetail() ? BdmProcessor.createBdmProcessor(ctx, realTableName) : tableBdm;
    initOpSequence();

    // Deleted pending records must be visible to the delete statement.
    boolean originalValue = this.includeDeletedRecordsInFetch;
    try {
      this.includeDeletedRecordsInFetch = true;
      NwDbDeleteStatement delete =
          new NwDbDeleteStatementLowLevelBuilder(
                  // Note: When dealing with an HD, the table here should be the actual table name, not hdTable
                  ctx, new AbstractMap.SimpleEntry<>(realTableName, realTableBdm.getBdmType()))
              .setNwIdFilterCriteria(nwId)
              .build();

      // Anything but exactly one deleted row, zero or several, fails with
      // FAILED_REMOVAL_PENDING_RECORD.
      long count = delete.execute(conn).getNumberOfRecordsDeleted();
      if (count != 1) {
        NwServerLogger.error(() -> String.format("Incorrect number of pending records removed from NATE container, expected=1, actual=%d", count));
        throw new NwSysNateException(NwSysNateException.ErrorCode.FAILED_REMOVAL_PENDING_RECORD);
      }
    } finally {
      this.includeDeletedRecordsInFetch = originalValue;
    }

    // Note: When dealing with an HD, the table here should be the actual table name, not hdTable
    NateUtils.removePendingSubTables(ctx, conn, realTableBdm, record.getNwId());
    getPendingTable(realTableName).removePendingRecord(nwId);
    opSequence.remove(nwId);

    if (tableBdm.getHeaderDetail()) {
      for (String detailTable : tableBdm.getDetailSchemaList()) {
        BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(ctx, detailTable);
        new NwDbDeleteStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(detailTable, tableBdm.getBdmType()))
            .setFilterCriteriaAndFieldTypeMap(new Document("nwHeaderId", nwId), SUB_TABLE_FIELD_TYPE_MAP)
            .build()
            .execute(conn);
        // Detail summaries are removed by header id, and each removed id is dropped from the
        // sequence and has its sub-table rows removed.
        Collection<String> detailNwIds = getPendingTable(detailTable).removeByHeaderId(nwId);
        for (String detailNwId : detailNwIds) {
          opSequence.remove(detailNwId);
          NateUtils.removePendingSubTables(ctx, conn, detailBdm, detailNwId);
        }
      }
    }
    NateContainerUtils.removeRecordFromCache(ctx, nwId);
    return record;
  }

  /**
   * Drops a record that leaves the container from its table summary, its sub-table summaries and
   * the operation sequence, marks the container dirty and evicts it from the record cache. During
   * the live commit phase the ids are also remembered in previousPendingNwIds. Does nothing
   * without a context container or a record id.
   */
  static void removeFromPending(NwContext ctx, BdmProcessor tableBdm, String tableName, NateRecord record)
      throws NwException {
    if (ctx.hasNateContainer()) {
      NateContainerImpl container = NateContainerImpl.getContainer(ctx);
      String nwId = record.getNwId();
      if (nwId != null) {
        container.getPendingTable(tableName).removePendingRecord(nwId);
        if (container.commitInProgress) {
          container.previousPendingNwIds.computeIfAbsent(tableName, key -> new HashSet<>())
              .add(nwId);
        }
        if (tableBdm.getHasMainList()) {
          for (String subTable : tableBdm.getMainList()) {
            container.removeFromPendingSubTable(nwId, subTable);
          }
        }
        container.initOpSequence();
        container.opSequence.remove(nwId);
        container.isDirty = true;
        NateContainerUtils.removeRecordFromCache(ctx, nwId);
      }
    }
  }

  /**
   * Removes every sub-table summary under a parent and their sequence entries; during the live
   * commit phase the removed ids are remembered too.
   */
  void removeFromPendingSubTable(String parentNwId, String subTable) throws NwException {
    Collection<String> nwIds = getPendingTable(subTable).removeByHeaderId(parentNwId);
    // remove from op sequence
    initOpSequence();
    nwIds.forEach(id -> opSequence.remove(id));

    if (commitInProgress) {
      previousPendingNwIds.computeIfAbsent(subTable, key -> new HashSet<>()).addAll(nwIds);
    }
  }

  /**
   * Merges one operation into the record summary and the operation sequence. Disposition and
   * validated flag are overwritten, header, detail, sub-table and translation markers are only
   * ever set, and the base version changes only when a new one is given.
   */
  void recordOperation(@NonNull NwContext ctx, @NonNull String recordNwId, @NonNull String realTableName, @NonNull RecordSummary pSummary)
      throws NwException {
    this.verifyOpen();

    this.isDirty = true;
    TableSummary tableSummary = this.getPendingTable(realTableName);
    RecordSummary recordSummary = tableSummary.getPendingRecord(recordNwId);
    final NateDisposition disposition = pSummary.getDisposition();
    recordSummary.setDisposition(disposition);
    recordSummary.setValidated(pSummary.isValidated());

    // Only updates and deletes are added to the table's pending nwId set.
    if (disposition.equals(NateDisposition.DELETED)
        || disposition.equals(NateDisposition.UPDATED)) {
      tableSummary.addToPendingNwIds(recordNwId);
    }

    if (pSummary.isDetail()) {
      recordSummary.setHeaderNwId(pSummary.getHeaderNwId());
      recordSummary.setIsDetail(true);
    }
    if (pSummary.isHeader()) {
      recordSummary.setHdTableName(pSummary.getHdTableName());
      recordSummary.setIsHeader(true);
    }
    if (pSummary.isSubTableMain()) {
      recordSummary.setIsSubTable(true);
      recordSummary.setHeaderNwId(pSummary.getHeaderNwId());
    }
    if (pSummary.isTranslationTable()) {
      recordSummary.setIsTranslationTable(true);
      recordSummary.setBaseTableNwId(pSummary.getBaseTableNwId());
      recordSummary.setTranslationId(pSummary.getTranslationId());
    }

    // security profile - should only be set if:
    // 1. none exists on the pending record
    // 2. the default profile being saved is set as dirty
    //      this means that a more permissive profile has been generated by the tables LB and was associated with it.
    SecurityProfile secProfile = pSummary.getSecurityProfile();
    if (secProfile != null && (secProfile.isDirty() || recordSummary.getSecurityProfile() == null)) {
      recordSummary.setSecurityProfile(secProfile);
    }

    if (pSummary.getBaseVersion() != null) {
      recordSummary.setBaseVersion(pSummary.getBaseVersion());
    }

    // The client-operation mark is sticky: once any operation on the record happens with no logic
    // block running, the action phase will send the record.
    boolean isClientOperation = !NateUtils.isLogicBlockRunning(ctx);
    recordSummary.setIsClientOperation(isClientOperation || recordSummary.isClientOperation());
    this.initOpSequence();

    RecordOperation recordOp = this.opSequence.get(recordNwId);
    if (recordOp == null) {
      // A new record cannot join the sequence while a commit operation is in progress, except a
      // sub-table row.
      if (this.isCommitOperationInProgress() && !pSummary.isSubTableMain()) {
        throw new NwSysNateException(NwSysNateException.ErrorCode.ADDING_RECORD_DURING_CONTAINER_COMMIT);
      }
      // Check for a limit on the number of records being imported into a container
      // to avoid timeouts and out of memory errors when marshaling the json into the data doc
      if (this.getPendingRowCount() > ConfigProperties.getProperty(Integer.class, "NateSizeLimit", 5000)) {
        final int pendingRecordLimit = ConfigProperties.getProperty(Integer.class, "NateSizeLimit",
                        5000);
        NwServerLogger.info(()->String.format("The limit of %s pending records has been exceeded on table %s with the NATE container %s with a %s disposition",
                  pendingRecordLimit, realTableName, this.getNwId(), pSummary.getDisposition()));
        throw new NwSysNateException(
                NwSysNateException.ErrorCode.PENDING_REC_LIMIT_EXCEEDED, Integer.toString(pendingRecordLimit), realTableName, pSummary.getDisposition().toString());
      }
      recordOp = new RecordOperation(pSummary.getDisposition(), realTableName, recordNwId);
      this.opSequence.put(recordOp.nwId, recordOp);
    } else if (!this.isCommitOperationInProgress()
        && recordOp.operation != NateDisposition.INSERTED) {
      // An insert followed by any other operation leaves the
      // table/record pair in an INSERT state. For all other
      // transitions the record pair moves forward in the
      // life cycle and it is important to preserve that sequence.
      this.opSequence.remove(recordOp.nwId);
      // Re-inserting moves the entry to the end while keeping its original operation: with
      // [A(UPDATED), B(INSERTED)], deleting A gives [B, A(UPDATED)], and DELETED lives in the
      // record summary.
      this.opSequence.put(recordOp.nwId, recordOp);
    }
  }

  /**
   * Detaches so the BDM processor is created while the context has no container attached, and
   * reattaches in the finally block even when creation fails.
   */
  private BdmProcessor getLiveBdmProcessor(NwContext ctx, String tableName) throws NwException {
    this.detachFromContext(ctx);
    try {
      return BdmProcessor.createBdmProcessor(ctx, tableName);
    } finally {
      this.attachToContext(ctx);
    }
  }

  /**
   * This method walks the entire list of records pending a DELETE or UPDATE and verifies that the
   * user still has access to them.
   *
   * @param ctx the user context
   * @throws NwException many types of exceptions could be thrown while attempting this already
   *     complicated task.
   */
  private void verifyAccessStillValid(NwContext ctx) throws NwException {
    this.initTableSummaries();
    for (Map.Entry<String, TableSummary> entry : this.tableSummaries.entrySet()) {
      String tableName = entry.getKey();
      TableSummary tableSummary = entry.getValue();
      // Each table's processor is built with the container detached.
      BdmProcessor tableBdm = this.getLiveBdmProcessor(ctx, tableName);
      for (String recordNwId : tableSummary.getPendingIdSet()) {
        RecordSummary summary = tableSummary.getPendingRecord(recordNwId);
        NateDisposition disposition = summary.getDisposition();
        if (disposition != NateDisposition.UPDATED && disposition != NateDisposition.DELETED) {
          continue;
        }
        try {
          Document liveDoc =
              NateUtils.fetchLiveRecord(ctx, tableName, recordNwId, tableBdm, StringUtils.isNotEmpty(getNestedContainerParentId()), isTemplateMode());
          String liveBaseVersion = liveDoc.getString("nwLastModifiedDate");
          String pendingBaseVersion = summary.getBaseVersion();
          // A pending base version different from the live last-modified date fails with
          // PENDING_CHANGE_NOT_VALID; a null base version skips the comparison.
          if (pendingBaseVersion != null && !pendingBaseVersion.equals(liveBaseVersion)) {
            throw new NwSysNateRuntimeException(
                NwSysNateRuntimeException.ErrorCode.PENDING_CHANGE_NOT_VALID, tableName);
          }

          // With a stored profile, a profile for the table and record is rebuilt and compared
          // against the live document; without one only a warning is logged.
          SecurityProfile originalProfile = summary.getSecurityProfile();
          if (originalProfile != null) {
            SecurityProfile newProfile =
                SecurityProfile.buildSecurityProfile(tableName, recordNwId);
            newProfile.hasLessAccess(
                ctx, tableBdm, originalProfile, () -> liveDoc);
          } else {
            NwServerLogger.warning("Unable to verify user access to record");
          }
        } catch (NwSysNateException ex) {
          // Only RECORD_QUERY_ERROR is translated, into LIVE_RECORD_DELETED for the table; every
          // other nate error is rethrown unchanged.
          if (ex.getErrorCode() == NwSysNateException.ErrorCode.RECORD_QUERY_ERROR) {
            // Report the live record as deleted.
            throw new NwSysNateRuntimeException(
                NwSysNateRuntimeException.ErrorCode.LIVE_RECORD_DELETED, tableName);
          }
          throw ex;
        }
      }
    }
  }

  /**
   * Collects up to a block of purgeable container ids in the zone, trying four filters in turn
   * while the list is short: closed containers older than closedContainerAge, pending DEFAULT
   * containers older than maxPendingAge, pending SAVE4LATER ones older than
   * maxPendingSave4LaterAge, and ASYNC_COMMIT_ERRORS ones older than maxRetentionAge. Ages are
   * milliseconds subtracted from now, and blacklisted ids are skipped.
   */
  static List<String> getPurgeContainerIds(
      NwContext ctx,
      String zoneName,
      Set<String> containerBlacklist,
      long closedContainerAge,
      long maxPendingAge,
      long maxPendingSave4LaterAge,
      long maxRetentionAge)
      throws NwException {
    try (NwDbConnection nwDbConn =
        NwDbConnection.getUncachedConnection(ctx, Constants.NATE_CONTAINER_BDMTYPE)) {
      List<String> result = new ArrayList<>();

      // With closedContainerAge 86400000 the cutoff is one day before now, so a container last
      // modified two days ago matches.
      Document closed1 =
          new Document(
              "nwLastModifiedDate",
              new Document(
                  "$lt",
                  NwDateUtils.toISODateTime(System.currentTimeMillis() - closedContainerAge)));
      Document closed2 =
          new Document(
              NATE_CONTAINER_STATE_KEY,
              new Document(
                  "$in",
                  Arrays.asList(
                      NateContainerState.COMMITTED.toString(),
                      NateContainerState.DELETED.toString(),
                      NateContainerState.CANCELED.toString())));
      Document closed3 = new Document(NATE_CONTAINER_ZONE_KEY, zoneName);
      Document closed4 =
          new Document(
              NATE_CONTAINER_FORMAT_VERSION_KEY,
              new Document(
                  "$le", CURRENT_FORMAT_VERSION));
      Document closedFilter = new Document("$and", Arrays.asList(closed1, closed2, closed3, closed4));

      queryPurgeContainers(ctx, nwDbConn, closedFilter, containerBlacklist, result);

      // Later filters run only while fewer than PURGE_BLOCK_SIZE ids have been found.
      if (result.size() < Constants.PURGE_BLOCK_SIZE) {
        Document default1 = new Document(
            "nwLastModifiedDate",
            new Document(
                "$lt",
                NwDateUtils.toISODateTime(System.currentTimeMillis() - maxPendingAge)));
        Document default2 =
            new Document(
                NATE_CONTAINER_STATE_KEY, NateContainerState.PENDING.toString());
        Document default3 = new Document(NATE_CONTAINER_TYPE_KEY, NateContainerType.DEFAULT.toString());
        Document default4 = new Document(NATE_CONTAINER_ZONE_KEY, zoneName);
        Document default5 =
            new Document(
                NATE_CONTAINER_FORMAT_VERSION_KEY,
                new Document(
                    "$le", CURRENT_FORMAT_VERSION));
        Document defaultFilter = new Document("$and", Arrays.asList(default1, default2, default3, default4, default5));

        queryPurgeContainers(ctx, nwDbConn, defaultFilter, containerBlacklist, result);
      }

      if (result.size() < Constants.PURGE_BLOCK_SIZE) {
        Document default1 = new Document(
            "nwLastModifiedDate",
            new Document(
                "$lt",
                NwDateUtils.toISODateTime(System.currentTimeMillis() - maxPendingSave4LaterAge)));
        Document default2 =
            new Document(
                NATE_CONTAINER_STATE_KEY, NateContainerState.PENDING.toString());
        Document default3 = new Document(NATE_CONTAINER_TYPE_KEY, NateContainerType.SAVE4LATER.toString());
        Document default4 = new Document(NATE_CONTAINER_ZONE_KEY, zoneName);
        Document default5 =
            new Document(
                NATE_CONTAINER_FORMAT_VERSION_KEY,
                new Document(
                    "$le", CURRENT_FORMAT_VERSION));
        Document defaultFilter = new Document("$and", Arrays.asList(default1, default2, default3, default4, default5));

        queryPurgeContainers(ctx, nwDbConn, defaultFilter, containerBlacklist, result);
      }

      if (result.size() < Constants.PURGE_BLOCK_SIZE) {
        Document default1 = new Document(
                "nwLastModifiedDate",
                new Document(
                    "$lt",
                    NwDateUtils.toISODateTime(System.currentTimeMillis() - maxRetentionAge)));
        Document default2 =
            new Document(
                NATE_CONTAINER_STATE_KEY, NateContainerState.ASYNC_COMMIT_ERRORS.toString());
        Document default3 = new Document(NATE_CONTAINER_ZONE_KEY, zoneName);
        Document default4 =
            new Document(
                NATE_CONTAINER_FORMAT_VERSION_KEY,
                new Document(
                    "$le", CURRENT_FORMAT_VERSION));
        Document defaultFilter = new Document("$and", Arrays.asList(default1, default2, default3, default4));

        queryPurgeContainers(ctx, nwDbConn, defaultFilter, containerBlacklist, result);
      }

      return result;
    }
  }

  /**
   * The page size grows with the blacklist and shrinks with ids already found: with a block of
   * 100, a blacklist of 5 and 40 found it asks for 65 rows. Blacklisted and empty ids are dropped,
   * so the total can pass the block size when few returned rows were blacklisted.
   */
  private static void queryPurgeContainers(
      NwContext ctx,
      NwDbConnection nwDbConn,
      Document filter,
      Set<String> containerBlacklist,
      List<String> results)
      throws NwException {
    try (NwDbQueryResultSet query =
        new NwDbQueryStatementLowLevelBuilder(ctx, NATE_TABLE_ENTRY)
            .setFilterCriteria(filter)
            .setFields(Collections.singletonList("nwId"))
            .setFieldTypeMap(NATE_CONTAINER_FIELD_TYPE_MAP)
            .setPaging(new Paging(Constants.PURGE_BLOCK_SIZE + containerBlacklist.size() - results.size(), 0))
            .build()
            .execute(nwDbConn)) {
      while (query.hasNext()) {
        Document data = query.next();
        String nwId = data.getString("nwId");
        if (!StringUtils.isEmpty(nwId) && !containerBlacklist.contains(nwId)) {
          results.add(nwId);
        }
      }
    }
  }

  /**
   * Returns false without changes when verifyPurgeEligible refuses; otherwise deletes this
   * container's rows from every pending table under the container's lifecycle, deletes the
   * container row and notifies listeners, returning true.
   */
  boolean purgeContainer(NwContext purgeCtx, NwDbConnection nwDbConn) throws NwException {
    this.initTableSummaries();

    String nateId = this.getNwId();

    if (!verifyPurgeEligible()) {
      NwServerLogger.trace(
          () ->
              String.format(
                  "Skipping purge of container %s. It is not eligible for purge.", nateId));
      return false;
    }

    NwServerLogger.debug(() -> String.format("Purging NATE container %s.", nateId));
    String orgLifecycle = purgeCtx.getLifecycle();

    // delete pending tables
    try {
      // The purge context runs under the container's lifecycle for the table deletes and is
      // restored in the finally block.
      purgeCtx.setLifecycle(this.getLifecycle());

      for (String tableName : this.getPendingTables()) {
        try {
          BdmProcessor tableBdm;
          try{
            // A table whose BDM can no longer be created is skipped.
            tableBdm = BdmProcessor.createBdmProcessor(purgeCtx, tableName);
          } catch (NwException e){
            // There is an edge case here: The table in Nate was deleted so it has no table BDM
            continue;
          }

          if (tableBdm != null) {
            // Each table is cleared through its own uncached connection with tenancy skipped,
            // committed and closed per table; a failure on one table is logged and the remaining
            // tables still run.
            try (NwDbConnection zoneConnection = NwDbConnection.getUncachedConnection(purgeCtx, tableBdm.getBdmType())) {
              NwDbDeleteResult delete =
                  new NwDbDeleteStatementLowLevelBuilder(
                          purgeCtx, new AbstractMap.SimpleEntry<>(tableName, tableBdm.getBdmType()))
                      .setFilterCriteriaAndFieldTypeMap(
                          new Document("nwNateId", nateId),
                          NATE_ID_FIELD_TYPE_MAP)
                      .setSkipTenancy(true)
                      .setSkipNateProcessing(true)
                      .build()
                      .execute(zoneConnection);

              NwServerLogger.verbose(() ->
                      String.format("%d pending records deleted from table %s, nwNateId=%s", delete.getNumberOfRecordsDeleted(), tableBdm, nateId));
              zoneConnection.commit();
            }
          }
        } catch (NwException ex) {
          NwServerLogger.warning(
              () ->
                  String.format(
                      "Exception while purging pending records from table %s, nateId=%s",
                      tableName, nateId),
              ex);
        }
      }
    } finally {
      purgeCtx.setLifecycle(orgLifecycle);
    }

    // delete container
    try {
      // The container row delete uses the caller's connection and is not committed here.
      new NwDbDeleteStatementLowLevelBuilder(purgeCtx, NATE_TABLE_ENTRY)
          .setSkipNateProcessing(true)
          .setNwIdFilterCriteria(nateId)
          .build()
          .execute(nwDbConn);
    } catch (NwException ex) {
      NwServerLogger.error(String.format("Failed to purge NATE container, nateId=%s", nateId), ex);
      throw ex;
    }

    this.notifyListenersOfPurge(purgeCtx, nateId);

    return true;
  }

  /**
   * Containers with compensating transactions are never eligible. When NatePurgeAgeDelay is true,
   * closed containers must be at least 7200000 ms (two hours) old, and pending ones 172800000 ms
   * (48 hours) for DEFAULT or 2678400000 ms (31 days) for other types; other states have no
   * minimum.
   */
  boolean verifyPurgeEligible() {
    boolean eligible = true;
    String reason = null;

    if (hasCompTransactions) {
      eligible = false;
      reason = "Has pending compensating transactions";
    }

    boolean checkContainerAge =
        (Boolean)
            ConfigProperties.getProperty(
                Boolean.class,
                "NatePurgeAgeDelay",
                false);
    if (checkContainerAge) {
      ZonedDateTime lastModifiedTime =
          NwDateUtils.toZonedDateTime(dataDocument.getString("nwLastModifiedDate"));
      long currentTime = System.currentTimeMillis();
      // Example: a PENDING DEFAULT container modified 30 hours ago is 108000000 ms old, below
      // 172800000, so it is refused as too young.
      long containerAgeMills = currentTime - lastModifiedTime.toInstant().toEpochMilli();

      switch (this.getState()) {
        case CANCELED, COMMITTED, DELETED:
          if (containerAgeMills < 7200000L) {
            eligible = false;
            reason = "Too young for closed container";
          }
          break;
        case PENDING:
          long ageLimit =
              this.getType() == NateContainerType.DEFAULT
                  ? 172800000L
                  : 2678400000L;
          if (containerAgeMills < ageLimit) {
            eligible = false;

            reason = "Too young for pending container";
          }
          break;
        default:
          break;
      }
    }
    if (!eligible) {
      String msg =
          String.format(
              "Container not eligible for purge, nateId: %s, reason: %s", this.getNwId(), reason);
      // The new IllegalStateException is passed to the debug log, so the entry carries the current
      // stack trace.
      NwServerLogger.debug(() -> msg, new IllegalStateException());
    }

    return eligible;
  }

  @Override
  public void dbUnlock(NwContext ctx) throws NwException {
    // Close the query which held the container locked
    if (dbLockQuery != null) {
      NwServerLogger.debug(() -> String.format("Releasing NATE container lock, nateId=%s", this.getNwId()));
      dbLockQuery.close();
      dbLockQuery = null;
    } else {
      NwSysNateException exp = new NwSysNateException(NwSysNateException.ErrorCode.REPEATED_UNLOCK_ATTEMPT);
      NwServerLogger.error(exp.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), exp);
      throw exp;
    }
  }

  public boolean isDbLocked() {
    return dbLockQuery != null;
  }

  /**
   * Makes this container the context's current one and caches it; the listener is added only when
   * this context's owner set holds the id.
   */
  void attachToContext(NwContext ctx) {
    ctx.setNateId(this.getNwId());
    ctx.setProperty(CONTAINER_CTX_KEY, this);
    getContainerCache(ctx).put(this.getNwId(), this);
    if (getOwningContextSet(ctx).contains(this.getNwId())) {
      ctx.addListener(this);
    }
  }

  /**
   * The context returns to the live id; the instance stays in the cache, so getContainer(ctx, id)
   * can reattach it without a database read.
   */
  void detachFromContext(NwContext ctx) {
    ctx.setNateId(NateRecordType.LIVE_NATE_ID);
    ctx.removeProperty(CONTAINER_CTX_KEY);
    ctx.removeListener(this);
  }

  /**
   * Keeps only the first failure; later calls while one is stored change nothing.
   */
  void setAuthorizationFailed(NateDisposition opType, String... args) {
    if (!this.dataDocument.getDocument(NATE_DATA_KEY).containsKey(AUTH_FAILED_KEY)) {
      Document authFailureDoc = new Document();
      authFailureDoc.put(AUTH_FAILED_OP_KEY, opType.toString());
      authFailureDoc.put(AUTH_FAILED_ARGS_KEY, Arrays.asList(args));
      this.dataDocument.getDocument(NATE_DATA_KEY).put(AUTH_FAILED_KEY, authFailureDoc);
    }
  }

  /**
   * Turns a stored failure into NOT_AUTHORIZED_TO_UPDATE_RECORD or NOT_AUTHORIZED_TO_DELETE_RECORD
   * with the stored arguments; any other stored disposition is reported as
   * UNKNOWN_NATE_DISPOSITION.
   */
  private void verifyAuthorized() throws NwException {
    if (this.dataDocument.getDocument(NATE_DATA_KEY).containsKey(AUTH_FAILED_KEY)) {
      Document authFailureDoc = this.dataDocument.getDocument(NATE_DATA_KEY).getDocument(AUTH_FAILED_KEY);
      NateDisposition opType =
          NateDisposition.valueOf(authFailureDoc.getString(AUTH_FAILED_OP_KEY));
      List<String> argsList = authFailureDoc.getList(AUTH_FAILED_ARGS_KEY, String.class);
      String[] args = argsList.toArray(new String[] {});
      if (opType == NateDisposition.UPDATED) {
        throw new NwSysAuthorizationException(
            NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_UPDATE_RECORD, args);
      } else if (opType == NateDisposition.DELETED) {
        throw new NwSysAuthorizationException(
            NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE_RECORD, args);
      } else {
        throw new NwSysNateException(
            NwSysNateException.ErrorCode.UNKNOWN_NATE_DISPOSITION, opType.toString());
      }
    }
  }

  /**
   * Like getContainer(ctx, id) but does not attach, and returns whatever loadContainerFromDb
   * returns for a missing row.
   */
  protected static NateContainerImpl getContainerById(NwContext ctx, String nateId)
      throws NwException {
    NateContainerImpl result = getContainerCache(ctx).get(nateId);
    if (result == null) {
      result = loadContainerFromDb(ctx, nateId);
    }
    return result;
  }

  /**
   * One mutable map per context, created on first use and stored as a context property.
   */
  static Map<String, NateContainerImpl> getContainerCache(NwContext ctx) {
    Map<String, NateContainerImpl> result;
    result = ctx.getProperty(Map.class, CONTAINER_CACHE_KEY);

    if (result == null) {
      result = new HashMap<>();
      ctx.setProperty(CONTAINER_CACHE_KEY, result);
    }
    return result;
  }

  /**
   * Ids of containers loaded or constructed through this context; attachToContext registers only
   * these as context listeners.
   */
  private static Set<String> getOwningContextSet(NwContext ctx) {
    Set<String> result;
    result = ctx.getProperty(Set.class, CONTEXT_OWNER_KEY);
    if (result == null) {
      result = new HashSet<>();
      ctx.setProperty(CONTEXT_OWNER_KEY, result);
    }
    return result;
  }

  /**
   * Flags the given container inside a Switcher, so the context's previous container is current
   * again afterwards; the flag is written when that container is next saved.
   */
  static void setHasCompensatingTransactions(NwContext ctx, String nateId) throws NwException {
    try (Switcher s = new Switcher(ctx, nateId)) {
      NateContainerImpl container = NateContainerImpl.getContainer(ctx, nateId);
      container.setHasCompTransactions(true);
    }
  }

  /**
   * Adds or replaces the payload for a listener name and marks the container dirty; the map is put
   * into the data sub-document as is and converted to a Document on save.
   */
  @Override
  public void registerCallback(NwContext nwCtx, String listenerName, Document payload)
      throws NwException {
    this.initNateListenerInfo();
    nateListenerInfo.put(listenerName, payload);
    dataDocument
        .getDocument(NATE_DATA_KEY)
        .put(NATE_LISTENER_KEY, nateListenerInfo);
    this.isDirty = true;

    NwServerLogger.trace(() -> String.format("Registered NATE Container Listener %s for container %s",
            listenerName, this.nwId));
  }

  /**
   * True whenever the logic block call stack depth differs from the depth captured at commit
   * start.
   */
  public boolean isTriggerRunningDuringCommit(NwContext nwCtx) {
    return lbCallStackSizePreCommit != nwCtx.getLBContext().getLogicBlockCallStack().size();
  }

  /**
   * Read-only page of fetched containers; limit holds the returned count, as doContainerFetch
   * passes it.
   */
  private static class NateContainerFetchResultImpl
      implements NateService.NateContainerFetchResult {

    private final List<NateContainer> containers;
    private final long offset;
    private final long limit;
    private final long total;

    NateContainerFetchResultImpl(
        List<NateContainer> containers, final long offset, final long limit, final long total) {
      this.containers = containers;
      this.offset = offset;
      this.limit = limit;
      this.total = total;
    }

    @Override
    public List<NateContainer> getContainers() {
      return Collections.unmodifiableList(containers);
    }

    @Override
    public long getOffset() {
      return offset;
    }

    @Override
    public long getLimit() {
      return limit;
    }

    @Override
    public long getTotalContainers() {
      return total;
    }
  }

  /**
   * One entry of the operation sequence: the disposition at first recording, the table name and
   * the record id. toJsonDoc and fromJsonDoc round-trip it as {operation, table, nwId}.
   */
  private static class RecordOperation {

    private final NateDisposition operation;
    private final String table;
    private final String nwId;

    RecordOperation(final NateDisposition operation, final String table, final String nwId) {
      this.operation = operation;
      this.table = table;
      this.nwId = nwId;
    }

    private Document toJsonDoc() {
      Document result = new Document();
      result.put("operation", this.operation.toString());
      result.put("table", this.table);
      result.put("nwId", this.nwId);
      return result;
    }

    private static RecordOperation fromJsonDoc(Document json) {
      return new RecordOperation(
          NateDisposition.valueOf(json.getString("operation")),
          json.getString("table"),
          json.getString("nwId"));
    }
  }

  /**
   * Gives a cloned context its own cache map holding the same container instances, so adding or
   * removing entries in one context leaves the other's map unchanged while the instances are
   * shared.
   */
  public static class NateNwContextCloneSupportProvider implements NwContext.CloneSupport {
    @Override
    public void cloneContext(NwContext originalContext, NwContext cloneContext) {
      NwServerLogger.verbose(() -> "Cloning NwContext");
      Map<String, NateContainerImpl> cache;
      if (!Objects.isNull(originalContext.getProperty(Map.class, CONTAINER_CACHE_KEY))) {
        cache = new HashMap<>(originalContext.getProperty(Map.class, CONTAINER_CACHE_KEY));
      } else {
        cache = new HashMap<>();
      }
      cloneContext.setProperty(CONTAINER_CACHE_KEY, cache);
    }
  }

  /**
   * Makes another container current for a try-with-resources block and restores the previous one
   * on close. Switching to the id already current is a no-op, and checked errors while switching
   * are rethrown as IllegalStateException.
   */
  static class Switcher implements AutoCloseable {

    private final NwContext ctx;
    private final String originalNateId;
    private final boolean isNoOp;

    Switcher(@NonNull NwContext ctx, @NonNull String newNateId) {
      Objects.requireNonNull(newNateId, "new nateId can not be null");
      this.ctx = ctx;
      // Without a container the original is recorded as the live id, which close treats as nothing
      // to restore.
      originalNateId =
          ctx.hasNateContainer() ? ctx.getNateId() : NateRecordType.LIVE_NATE_ID;
      if (originalNateId.equals(newNateId)) {
        isNoOp = true;
      } else {
        isNoOp = false;
        try {
          if (ctx.hasNateContainer()) {
            NateContainerImpl.getContainer(ctx).detachFromContext(ctx);
          }
          if (!NateRecordType.LIVE_NATE_ID.equals(newNateId)) {
            // getContainer(ctx, id) attaches the target, making it current; switching to the live
            // id only detaches.
            NateContainerImpl.getContainer(ctx, newNateId);
          }
        } catch (NwException ex) {
          throw new IllegalStateException(ex);
        }
      }
    }

    @Override
    public void close() throws NwException {
      // Whatever is current at close is detached first, then the original container is reattached
      // from the cache or the database.
      if (!isNoOp) {
        try {
          if (ctx.hasNateContainer()) {
            NateContainerImpl.getContainer(ctx).detachFromContext(ctx);
          }
          if (!originalNateId.equals(NateRecordType.LIVE_NATE_ID)) {
            NateContainerImpl.getContainer(ctx, originalNateId);
          }
        } catch (NwException ex) {
          throw new IllegalStateException(ex);
        }
      }
    }
  }
}
