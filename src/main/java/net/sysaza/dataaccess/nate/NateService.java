/*
 * Declares the entry point through which callers build data operations and manage containers, all
 * tied to an NwContext. Callers get the implementation from getService. They then ask it for
 * fetch, aggregate, insert, update or delete operations, or to create, look up, lock, list, detach
 * or delete containers. Data change listeners are registered and removed per context here. A
 * nested result type carries a page of containers with its offset, limit and total count.
 */
package net.sysaza.dataaccess.nate;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class NateService {
  /**
   * Holds the instance that getService hands out; it stays null until the first call fills it.
   */
  private static volatile NateService service = null;

  /**
   * Creates a NateServiceImpl the first time it sees the field null and returns the stored
   * instance on later calls.
   */
  public static NateService getService() {
    if (service == null) {
      service = new NateServiceImpl();
    }

    return service;
  }

  public abstract AggregateOperation createAggregateOperation(@NonNull NwContext ctx, FetchSpecification fetchSpec);

  public abstract FetchOperation createFetchOperation(@NonNull NwContext ctx, FetchSpecification fetchSpec);

  /**
   * The child fetch overloads select rows of childTable whose nwHeaderId equals parentNwId; the
   * longer forms can narrow or shape that selection further.
   */
  public abstract FetchOperation createChildFetchOperation(@NonNull NwContext ctx, String parentNwId, String childTable, List<String> sort);

  /**
   * isTemplateFetch is passed into the fetch specification unchanged.
   */
  public abstract FetchOperation createChildFetchOperation(@NonNull NwContext ctx, String parentNwId, String childTable, List<String> sort, boolean isTemplateFetch);

  public abstract FetchOperation createChildFetchOperation(@NonNull NwContext ctx, String parentNwId, String childTable, List<String> sort, Set<NateDisposition> dispositions)
      throws NwException;

  /**
   * A non-empty filterDoc is combined with the parent filter rather than replacing it; when fields
   * are given, parentTableName must be set so fields shared with the parent table can be added.
   */
  public abstract FetchOperation createChildFetchOperation(@NonNull NwContext ctx, String parentNwId, String childTable, List<String> sort, Set<NateDisposition> dispositions,
      Document filterDoc, List<String> fields, Document paging, String parentTableName) throws NwException;

  /**
   * Looks up one child row by its own nwId; when fields are non-empty, parentTableName must be
   * given, for the same reason as in the longer child fetch.
   */
  public abstract FetchOperation createChildIdentityFetchOperation(@NonNull NwContext ctx, String childTable, String childNwId, List<String> fields, String parentTableName) throws NwException;

  /**
   * The identity fetches filter table on nwId, which must not be null.
   */
  public abstract FetchOperation createIdentityFetchOperation(@NonNull NwContext ctx, String table, String nwId, List<String> fields);

  public abstract FetchOperation createIdentityFetchOperation(@NonNull NwContext ctx, String table, String nwId, List<String> fields, boolean isTemplateMode);

  /**
   * @param appName This is the name of the business application where the identity fetch is done.
   */
  public abstract FetchOperation createIdentityFetchOperation(@NonNull NwContext ctx, String table, String nwId, List<String> fields, String appName);

  /**
   * Unlike the other identity fetches, this one always builds a live fetch, even when the context
   * has a container.
   */
  public abstract FetchOperation createLiveIdentityFetchOperation(@NonNull NwContext ctx, @NonNull String table, @NonNull String nwId, List<String> fields, String appName);

  public abstract DeleteOperation createDeleteOperation(@NonNull NwContext ctx, NateRecord record);

  /**
   * The two-argument form of delete is the same as passing cascade true.
   */
  public abstract DeleteOperation createDeleteOperation(@NonNull NwContext ctx, NateRecord record, boolean cascade);

  public abstract DeleteOperationTemplate createDeleteOperationTemplate(@NonNull NwContext ctx, NateRecord record);

  public abstract InsertOperation createInsertOperation(@NonNull NwContext ctx, NateRecord record);

  /**
   * Only NateDisposition.INSERTED is accepted here; any other value, null included, is rejected.
   */
  public abstract InsertOperation createInsertOperation(@NonNull NwContext ctx, NateRecord record, NateDisposition disposition);

  public abstract InsertOperationTemplate createInsertOperationTemplate(@NonNull NwContext ctx, NateRecord record);

  public abstract UpdateOperationTemplate createUpdateOperationTemplate(@NonNull NwContext ctx, NateRecord record);

  public abstract UpdateOperation createUpdateOperation(@NonNull NwContext ctx, NateRecord record) throws NwException;

  /**
   * A non-empty detTable asks for an update limited to that detail table, which is only possible
   * while the context has a container.
   */
  public abstract UpdateOperation createUpdateOperation(@NonNull NwContext ctx, NateRecord record, String detTable) throws NwException;

  public abstract NateContainer createContainer(@NonNull NwContext ctx) throws NwException;

  public abstract NateContainer createContainer(@NonNull NwContext ctx, boolean templateMode) throws NwException;

  /**
   * Fails when the context has no container to nest under, and leaves the context pointing at the
   * new nested container.
   */
  public abstract NateContainer createNestedContainer(@NonNull NwContext ctx) throws NwException;

  public abstract String deleteContainer(@NonNull NwContext ctx, String nwId) throws NwException;

  public abstract void detachContainerFromContext(@NonNull NwContext ctx) throws NwException;

  public abstract NateContainer getContainer(@NonNull NwContext ctx) throws NwException;

  public abstract NateContainer getAndLockContainer(@NonNull NwContext ctx) throws NwException;

  public abstract NateContainerFetchResult fetchContainers(@NonNull NwContext ctx, String userNwId, Set<NateContainerState> states, Map<String, String> csFilter, int limit, int offset)
      throws NwException;

  public abstract NateQuerySupport getNateQuerySupport(@NonNull NwContext ctx) throws NwException;

  /**
   * Listeners are kept per context and compared by identity, so the same instance added twice is
   * stored once; they are dropped when the context closes.
   */
  public abstract void addDataChangeListener(@NonNull NwContext ctx, DataChangeListener listener);

  public abstract void removeDataChangeListener(@NonNull NwContext ctx, DataChangeListener listener);

  public abstract Document unobscureDataDocument(@NonNull Document dataDoc);

  /**
   * A page of containers returned by fetchContainers, together with the paging values used and the
   * total count.
   */
  public interface NateContainerFetchResult {

    List<NateContainer> getContainers();

    long getOffset();

    long getLimit();

    long getTotalContainers();
  }
}
