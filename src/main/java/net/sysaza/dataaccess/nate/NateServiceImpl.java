/*
 * Carries out the service by choosing, for each request, between container-backed operation
 * classes and live ones. Fetches become container-backed whenever the context has a container.
 * Inserts, deletes and updates also need no commit to be in progress, with one exception: updates
 * that a trigger makes during a commit to a record still pending in the container stay
 * container-backed. Fetch factories build a FetchSpecification from nwId or nwHeaderId filters,
 * child fetches add the parent table's common fields to the field list, and container calls go to
 * NateContainerImpl. Data change listeners live in an identity map kept as a context property and
 * are cleared when the context closes.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

class NateServiceImpl extends NateService {

  /**
   * When the test configuration is on, this is null and getNateQuerySupport makes a fresh stub on
   * each call; otherwise one stub instance is shared across all calls.
   */
  private static final NateQuerySupport STUB_QUERY_SUPPORT = ConfigProperties.getIsTest() ? null : new NateQuerySupportImpl.StubQuerySupport();

  @Override
  public AggregateOperation createAggregateOperation(@NonNull NwContext ctx, @NonNull FetchSpecification fetchSpec) {
    return new AggregateOperationImpl(ctx, fetchSpec);
  }

  @Override
  public FetchOperation createFetchOperation(@NonNull NwContext ctx, @NonNull FetchSpecification fetchSpec) {
    // Unlike insert, delete and update, fetches do not look at whether a commit is in progress;
    // the presence of a container alone decides.
    return ctx.hasNateContainer() ? createFetchOperationNate(ctx, fetchSpec) : createFetchOperationLive(ctx, fetchSpec);
  }

  static FetchOperationLive createFetchOperationLive(@NonNull NwContext ctx, @NonNull FetchSpecification fetchSpec) {
    return new FetchOperationLive(ctx, fetchSpec);
  }

  static FetchOperationNate createFetchOperationNate(@NonNull NwContext ctx, @NonNull FetchSpecification fetchSpec) {
    return new FetchOperationNate(ctx, fetchSpec);
  }

  @Override
  public FetchOperation createIdentityFetchOperation(@NonNull NwContext ctx, String table, String nwId, List<String> fields) {
    // The null literal cannot match the boolean overload, so this calls the appName form and
    // therefore also gets a single fetch.
    return createIdentityFetchOperation(ctx, table, nwId, fields, null);
  }

  @Override
  public FetchOperation createIdentityFetchOperation(@NonNull NwContext ctx, String table, String nwId, List<String> fields, boolean isTemplateMode) {
    Objects.requireNonNull(nwId);
    var filterDoc = new Document("nwId", nwId);
    var fetchSpec = new FetchSpecification.Builder()
        .setTable(table)
        .setFields(fields)
        .setFilterCriteria(filterDoc)
        .setIsTemplateFetch(isTemplateMode)
        .build();

    return createFetchOperation(ctx, fetchSpec);
  }

  @Override
  public FetchOperation createIdentityFetchOperation(@NonNull NwContext ctx, String table, String nwId, List<String> fields, String appName) {
    Objects.requireNonNull(nwId);
    Document filterDoc = new Document("nwId", nwId);
    FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(table).setFields(fields).setFilterCriteria(filterDoc).setApplicationName(appName).build();
    // Marked as single fetch after build, because the nwId filter matches at most the one record
    // sought.
    fetchSpec.setSingleFetch(true);
    return createFetchOperation(ctx, fetchSpec);
  }

  @Override
  public FetchOperation createLiveIdentityFetchOperation(@NonNull NwContext ctx, @NonNull String table, @NonNull String nwId, List<String> fields, String appName) {
    Objects.requireNonNull(table, "table must not be null");
    Objects.requireNonNull(nwId, "nwId must not be null");
    Document filterDoc = new Document("nwId", nwId);
    FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(table).setFields(fields).setFilterCriteria(filterDoc).setApplicationName(appName).build();
    fetchSpec.setSingleFetch(true);
    // Goes straight to the live factory, skipping the container check in createFetchOperation.
    return createFetchOperationLive(ctx, fetchSpec);
  }

  @Override
  public FetchOperation createChildFetchOperation(@NonNull NwContext ctx, String parentNwId, String childTable, List<String> sort) {
    var filterDoc = new Document("nwHeaderId", parentNwId);
    var fetchSpec = new FetchSpecification.Builder()
        .setTable(childTable)
        .setFilterCriteria(filterDoc)
        .setSortOrder(sort)
        .build();

    return createFetchOperation(ctx, fetchSpec);
  }

  @Override
  public FetchOperation createChildFetchOperation(@NonNull NwContext ctx, String parentNwId, String childTable, List<String> sort, boolean isTemplateFetch) {
    var filterDoc = new Document("nwHeaderId", parentNwId);
    var fetchSpec = new FetchSpecification.Builder()
        .setTable(childTable)
        .setFilterCriteria(filterDoc)
        .setSortOrder(sort)
        .setIsTemplateFetch(isTemplateFetch)
        .build();

    return createFetchOperation(ctx, fetchSpec);
  }

  @Override
  public FetchOperation createChildFetchOperation(@NonNull NwContext ctx, String parentNwId, String childTable, List<String> sort, Set<NateDisposition> dispositions) throws NwException {
    return createChildFetchOperation(ctx, parentNwId, childTable, sort, dispositions, null, null, null, null);
  }

  @Override
  public FetchOperation createChildFetchOperation(@NonNull NwContext nwCtx, String parentNwId, String childTable, List<String> sort, Set<NateDisposition> dispositions, Document filterDoc,
      List<String> fields, Document paging, String parentTableName) throws NwException {
    Document finalFilter;
    // Example: parentNwId "p1" with filterDoc {status:"A"} gives
    // {$and:[{nwHeaderId:"p1"},{status:"A"}]}; a null or empty filterDoc leaves just
    // {nwHeaderId:"p1"}.
    if (filterDoc != null && !filterDoc.isEmpty()) {
      finalFilter = new Document("$and", List.of(new Document("nwHeaderId", parentNwId), filterDoc));
    } else {
      finalFilter = new Document("nwHeaderId", parentNwId);
    }

    List<String> newFields = fields;
    // A null fields list is passed through untouched; only a non-null list is widened with common
    // fields and nwHeaderId.
    if (fields != null) {
      newFields = handleCommonFields(nwCtx, parentTableName, childTable, fields);
    }

    var builder = new FetchSpecification.Builder()
        .setTable(childTable)
        .setFilterCriteria(finalFilter)
        .setSortOrder(sort)
        .setPaging(paging);

    if (dispositions != null) {
      builder.setDispositions(dispositions);
    }

    // An empty list from handleCommonFields does not call setFields, so the builder keeps its
    // default field selection.
    if (CollectionUtils.isNotEmpty(newFields)) {
      builder.setFields(newFields);
    }

    return createFetchOperation(nwCtx, builder.build());
  }

  @Override
  public FetchOperation createChildIdentityFetchOperation(@NonNull NwContext nwCtx, String childTable, String childNwId, List<String> fields, String parentTableName) throws NwException {
    List<String> newFields = fields;
    if (fields != null) {
      newFields = handleCommonFields(nwCtx, parentTableName, childTable, fields);
    }

    var filterDoc = new Document("nwId", childNwId);
    var builder = new FetchSpecification.Builder()
        .setTable(childTable)
        .setFields(fields)
        .setFilterCriteria(filterDoc)
        .setApplicationName(null);

    if (CollectionUtils.isNotEmpty(newFields)) {
      builder.setFields(newFields);
    }

    var fetchSpec = builder.build();
    fetchSpec.setSingleFetch(true);

    return createFetchOperation(nwCtx, fetchSpec);
  }

  /**
   * Precondition: fields is not null, since it is copied straight away; both callers check this.
   * An empty list comes back as an empty copy and loads no BDM.
   */
  static List<String> handleCommonFields(@NonNull NwContext nwCtx, String parentTableName, String childTable, List<String> fields) throws NwException {
    // handle Common Fields
    if (StringUtils.isEmpty(parentTableName) && CollectionUtils.isNotEmpty(fields)) {
      throw new NwSysNateException(NwSysNateException.ErrorCode.MISSING_PARENT_TABLE);
    }

    // The copy keeps the caller's list unchanged and keeps its order, with added fields appended
    // at the end.
    List<String> newFields = new ArrayList<>(fields);
    if (CollectionUtils.isNotEmpty(fields)) {
      // Common fields are defined on the parent table; each entry names its field in the
      // "DetailItem" key.
      var parentBdm = BdmProcessor.createBdmProcessor(nwCtx, parentTableName);
      List<Document> commonFields = parentBdm.getCommonFields();
      if (CollectionUtils.isNotEmpty(commonFields)) {
        var childBdm = BdmProcessor.createBdmProcessor(nwCtx, childTable);
        List<String> childCommonFields = new ArrayList<>();
        for (Document field : commonFields) {
          String detailItem = field.getString("DetailItem");
          // Keeps only common fields that the child table also defines. Example: fields [a],
          // parent DetailItems [cur, a, x], child has cur and a: the result is [a, cur,
          // nwHeaderId].
          if (childBdm.getDataItem(detailItem) != null) {
            childCommonFields.add(detailItem);
          }
        }
        childCommonFields.forEach(field -> {
          if (!newFields.contains(field)) {
            newFields.add(field);
          }
        });
      }

      // nwHeaderId is added even when the parent has no common fields, so every widened child
      // fetch returns the link to its parent.
      if (!fields.contains("nwHeaderId")) {
        newFields.add("nwHeaderId");
      }

    }
    return newFields;
  }

  @Override
  public DeleteOperationTemplate createDeleteOperationTemplate(@NonNull NwContext nwCtx, NateRecord record) {
    // Template delete operations are built directly, without the container or commit check used by
    // createDeleteOperation.
    return new DeleteOperationTemplate(nwCtx, record, true);
  }

  @Override
  public DeleteOperation createDeleteOperation(@NonNull NwContext ctx, NateRecord record) {
    return createDeleteOperation(ctx, record, true); // cascade=true
  }

  @Override
  public DeleteOperation createDeleteOperation(@NonNull NwContext ctx, NateRecord record, boolean cascade) {
    DeleteOperation result;

    // During a commit, deletes go live even though a container exists, so the commit's own writes
    // reach the store rather than the container.
    if (ctx.hasNateContainer() && !NateContainerImpl.isCommitOperationInProgress(ctx)) {
      result = createDeleteOperationNate(ctx, record, cascade);
    } else {
      result = createDeleteOperationLive(ctx, record, cascade);
    }

    return result;
  }

  static DeleteOperationLive createDeleteOperationLive(@NonNull NwContext ctx, NateRecord record, boolean cascade) {
    return new DeleteOperationLive(ctx, record, cascade);
  }

  static DeleteOperationNate createDeleteOperationNate(@NonNull NwContext ctx, NateRecord record, boolean cascade) {
    return new DeleteOperationNate(ctx, record, cascade);
  }

  @Override
  public InsertOperation createInsertOperation(@NonNull NwContext ctx, NateRecord record) {
    return createInsertOperation(ctx, record, NateDisposition.INSERTED);
  }

  @Override
  public InsertOperation createInsertOperation(@NonNull NwContext ctx, NateRecord record, NateDisposition disposition) {
    if (disposition != NateDisposition.INSERTED) {
      throw new IllegalArgumentException("Invalid disposition for a NATE insert operation: " + disposition);
    }

    InsertOperation result;

    if (ctx.hasNateContainer() && !NateContainerImpl.isCommitOperationInProgress(ctx)) {
      result = createInsertOperationNate(ctx, record, disposition);
    } else {
      // The live insert constructor takes no disposition; it was already checked above to be
      // INSERTED.
      result = createInsertOperationLive(ctx, record);
    }

    return result;
  }

  @Override
  public InsertOperationTemplate createInsertOperationTemplate(@NonNull NwContext nwCtx, NateRecord record) {
    // Like the other template factories, this one skips the container and commit checks.
    return new InsertOperationTemplate(nwCtx, record);
  }

  static InsertOperationLive createInsertOperationLive(@NonNull NwContext ctx, NateRecord record) {
    return new InsertOperationLive(ctx, record);
  }

  static InsertOperationNate createInsertOperationNate(@NonNull NwContext ctx, NateRecord record, NateDisposition disposition) {
    return new InsertOperationNate(ctx, record, disposition);
  }

  @Override
  public UpdateOperationTemplate createUpdateOperationTemplate(@NonNull NwContext nwCtx, NateRecord record) {
    return new UpdateOperationTemplate(nwCtx, record);
  }

  @Override
  public UpdateOperation createUpdateOperation(@NonNull NwContext ctx, NateRecord record) throws NwException {
    return createTrueUpdateOperation(ctx, record, null);
  }

  @Override
  public UpdateOperation createUpdateOperation(@NonNull NwContext ctx, NateRecord record, String detTable) throws NwException {
    return createTrueUpdateOperation(ctx, record, detTable);
  }

  /**
   * Three cases: container with no commit gives a container update; container during a commit
   * gives a container update only for trigger writes to a pending record, otherwise live; no
   * container gives a live update. In both container update paths, an empty or null detTable
   * selects a full update rather than a detail-only one.
   */
  UpdateOperation createTrueUpdateOperation(@NonNull NwContext ctx, NateRecord record, String detTable) throws NwException {
    UpdateOperation result;

    if (ctx.hasNateContainer() && !NateContainerImpl.isCommitOperationInProgress(ctx)) {
      result = StringUtils.isEmpty(detTable) ? createUpdateOperationNate(ctx, record) : createDetailOnlyUpdateOperation(ctx, record, detTable);
    } else if (ctx.hasNateContainer() && NateContainerImpl.isCommitOperationInProgress(ctx)) {
      // Both checks look the container up again through NateContainerImpl.getContainer on the same
      // context.
      if (NateContainerImpl.getContainer(ctx).isTriggerRunningDuringCommit(ctx) && NateContainerImpl.getContainer(ctx).isRecordPending(ctx, record)) {
        // If a trigger is running during commit, its updates to a record that is still pending in the
        // container must be applied in memory to that pending record. Here we detect this by checking
        // that the record itself is a pending record in the container.
        result = StringUtils.isEmpty(detTable) ? createUpdateOperationNate(ctx, record) : createDetailOnlyUpdateOperation(ctx, record, detTable);
      } else {
        // Normally (i.e. when we are committing a container and no trigger is running) use a live update operation
        result = createUpdateOperationLive(ctx, record);
      }
    } else {
      result = createUpdateOperationLive(ctx, record);
    }

    return result;
  }

  static UpdateOperationLive createUpdateOperationLive(@NonNull NwContext ctx, NateRecord record) {
    return new UpdateOperationLive(ctx, record);
  }

  static UpdateOperationNate createUpdateOperationNate(@NonNull NwContext ctx, NateRecord record) {
    return new UpdateOperationNate(ctx, record);
  }

  private static UpdateOperation createDetailOnlyUpdateOperation(@NonNull NwContext ctx, NateRecord record, String detTable) throws NwException {
    // Every caller reaches this only after checking that a container exists, so this guard just
    // protects direct calls.
    if (!ctx.hasNateContainer()) {
      throw new NwSysNateException(NwSysNateException.ErrorCode.DETAIL_ONLY_UPDATE_NEEDS_NATE_ID);
    }
    UpdateOperationNate updateOp = new UpdateOperationNate(ctx, record);
    updateOp.setTableForDetailOnly(detTable);
    return updateOp;
  }

  @Override
  public NateContainer createContainer(@NonNull NwContext ctx) throws NwException {
    return RootNateContainerImpl.createNateContainer(ctx);
  }

  @Override
  public NateContainer createContainer(@NonNull NwContext nwCtx, boolean templateMode) throws NwException {
    // templateMode selects between a template-mode container and a normal one.
    return templateMode ? RootNateContainerImpl.createNateContainerInTemplateMode(nwCtx) : RootNateContainerImpl.createNateContainer(nwCtx);
  }

  @Override
  public NateContainer createNestedContainer(@NonNull NwContext ctx) throws NwException {
    if (!ctx.hasNateContainer()) {
      throw new NwSysNateException(NwSysNateException.ErrorCode.NO_PARENT_CONTAINER_EXISTS);
    }

    // The parent id is read from the context before the switch, because after the switch the
    // context refers to the nested container.
    var nestedNateContainer = NestedNateContainerImpl.createNestedContainer(ctx, ctx.getNateId());

    // Switch the context to use the new container:
    new NateContainerImpl.Switcher(ctx, nestedNateContainer.getNwId());

    return nestedNateContainer;
  }

  @Override
  public String deleteContainer(@NonNull NwContext ctx, String nwId) throws NwException {
    return NateContainerImpl.deleteContainer(ctx, nwId);
  }

  @Override
  public void detachContainerFromContext(@NonNull NwContext ctx) throws NwException {
    // Looks the container up from the context first, then asks it to detach itself from that same
    // context.
    var container = NateContainerImpl.getContainer(ctx);
    container.detachContainerFromContext(ctx);
  }

  @Override
  public NateContainer getContainer(@NonNull NwContext ctx) throws NwException {
    return NateContainerImpl.getContainer(ctx);
  }

  @Override
  public NateContainer getAndLockContainer(@NonNull NwContext ctx) throws NwException {
    return NateContainerImpl.getAndLockContainer(ctx);
  }

  @Override
  public NateContainerFetchResult fetchContainers(@NonNull NwContext ctx, String userNwId, Set<NateContainerState> states, Map<String, String> csFilter, int limit, int offset)
      throws NwException {
    return NateContainerImpl.fetchContainers(ctx, userNwId, states, csFilter, limit, offset);
  }

  @Override
  public NateQuerySupport getNateQuerySupport(@NonNull NwContext ctx) throws NwException {
    if (ctx.hasNateContainer()) {
      var container = NateContainerImpl.getContainer(ctx);
      return container.getQuerySupport();
    } else {
      // A non-null shared stub is returned as is; the supplier runs only when the test
      // configuration left it null.
      return Objects.requireNonNullElseGet(STUB_QUERY_SUPPORT, NateQuerySupportImpl.StubQuerySupport::new);
    }
  }

  @Override
  public void addDataChangeListener(@NonNull NwContext ctx, DataChangeListener listener) {
    @SuppressWarnings("unchecked")
    IdentityHashMap<DataChangeListener, DataChangeListener> listeners = ctx.getProperty(IdentityHashMap.class, "nateDataChangeListeners");

    // The first add on a context registers a ContextListener as well as the map, so later adds
    // reuse both and the listener is registered only once.
    if (listeners == null) {
      ctx.addListener(new ContextListener());
      listeners = new IdentityHashMap<>();
      ctx.setProperty("nateDataChangeListeners", listeners);
    }

    // An IdentityHashMap with each listener as both key and value acts as an identity set, so two
    // equal but distinct listener objects are both kept.
    listeners.put(listener, listener);
  }

  @Override
  public void removeDataChangeListener(@NonNull NwContext ctx, DataChangeListener listener) {
    @SuppressWarnings("unchecked")
    IdentityHashMap<DataChangeListener, DataChangeListener> listeners = ctx.getProperty(IdentityHashMap.class, "nateDataChangeListeners");

    // Removing from a context with no registered listeners does nothing, and an emptied map stays
    // on the context until it closes.
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  static Collection<DataChangeListener> getDataChangeListeners(@NonNull NwContext ctx) {
    @SuppressWarnings("unchecked")
    IdentityHashMap<DataChangeListener, DataChangeListener> listeners = ctx.getProperty(IdentityHashMap.class, "nateDataChangeListeners");
    if (listeners != null) {
      // Returns a read-only snapshot, so listeners can add or remove themselves while callers
      // iterate without touching the iterated list.
      return Collections.unmodifiableList(new ArrayList<>(listeners.keySet()));
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Removes the listener map and then unregisters itself, so a later add on the same context
   * starts a fresh map and a fresh ContextListener.
   */
  private static class ContextListener implements NwContext.NwContextListener {

    @Override
    public void beforeClose(@NonNull NwContext ctx) {
      ctx.removeProperty("nateDataChangeListeners");
      ctx.removeListener(this);
    }
  }

  @Override
  public Document unobscureDataDocument(@NonNull Document dataDoc) {
    return NateUtils.unobscureDataDocument(dataDoc);
  }
}
