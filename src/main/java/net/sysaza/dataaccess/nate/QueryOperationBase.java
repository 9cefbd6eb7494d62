package net.sysaza.dataaccess.nate;

import java.util.Objects;

import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Class for performing a deferred query through NwFetch.
 * This is a helper for preforming queries, and should not be used directly by client code.
 */
class QueryOperationBase
{

  /**
   * The default fetch limit
   */
  private static final int DEFAULT_FETCH_LIMIT = 15;

  /**
   * The NwContext
   */
  private final @NonNull NwContext ctx;

  /**
   * The fetch specification defining the queries to be made.
   */
  private final @NonNull FetchSpecification fetchSpec;

  /**
   * A field specifying if this fetch operation has been executed.
   */
  private boolean hasExecuted = false;

  /**
   * Query spec constructor
   * @param ctx the NwContext
   * @param fetchSpec The fetch specification for this query
   */
  QueryOperationBase(@NonNull NwContext ctx, @NonNull FetchSpecification fetchSpec)
  {
    Objects.requireNonNull(ctx, "Context must not be null");
    Objects.requireNonNull(fetchSpec, "FetchSpec must not be null");
    this.ctx = ctx;
    this.fetchSpec = fetchSpec;
  }

  /**
   * Get the NwContext
   * @return The context
   */
  NwContext getNwContext()
  {
    return this.ctx;
  }

  /**
   * Returns the name of the table being queried.
   * @return The table name.
   */
  String getTable()
  {
    return this.fetchSpec.getTable();
  }

  /**
   * Returns the filter criteria for this query.
   * @return The filter document, null if no filter is specified.
   */
  @Nullable Document getFilter()
  {
    return this.fetchSpec.getFilterCriteria();
  }

  /**
   * Returns the paging definition for this query.
   * @return The paging document, null if no paging is specified.
   */
  @Nullable Document getPaging()
  {
    return this.fetchSpec.getPaging();
  }

  /**
   * Returns the name of the application causing this query.
   * @return The application name, null if no application is specified.
   */
  @Nullable String getAppName()
  {
    return this.fetchSpec.getApplicationName();
  }

  /**
   * A fetch operation runs once; a second call to executeFetch fails.
   */
  private void checkExecuted()
  {
    if (hasExecuted)
    {
      throw new IllegalStateException("FetchOperation has already been executed, can not be re-executed");
    }
  }

  private void setExecuted()
  {
    hasExecuted = true;
  }

  /**
   * Internal method to get the underlying fetch specification.
   * @return The fetch specification.
   */
  protected FetchSpecification getFetchSpecification()
  {
    return fetchSpec;
  }

  /**
   * Check if a fetch attempt is made on a view,
   * fetch on views is only allowed through queries.
   * @param bdm The bdm to check
   * @throws NwSysNateException if a fetch attempt is made on a view.
   */
  protected void checkIfAttemptingFetchOnView(BdmProcessor bdm) throws NwSysNateException
  {
    if (bdm.isView())
    {
      throw new NwSysNateException(NwSysNateException.ErrorCode.VIEW_FETCH_FORBIDDEN,
          bdm.getbdmName());
    }
  }

  /**
   * Execute the configured fetch operation.
   * @param forUpdate true if fetch is for update
   * @return The data from the fetch.
   * @throws NwException if something goes wrong when fetching.
   */
  NwFetch executeFetch(boolean forUpdate) throws NwException
  {
    // The executed flag is set before any work, so even a fetch that throws cannot be retried on
    // this object.
    checkExecuted();
    setExecuted();

    boolean rangeSpecified = false;
    int offset = 0;
    int limit = DEFAULT_FETCH_LIMIT;

    Document pagingDoc = getPaging();
    // Any paging document marks the fetch as ranged; missing offset or limit fall back to 0 and
    // 15.
    if (pagingDoc != null)
    {
      offset = pagingDoc.getInteger("offset", offset);
      limit = pagingDoc.getInteger("limit", limit);
      rangeSpecified = true;
    }

    NwContext nwCtx = getNwContext();
    BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, getTable());
    checkIfAttemptingFetchOnView(tableBdm);
    // For header/detail tables the header schema is fetched rather than the given table name.
    String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();
    ApplicationProcessor appProcessor =  StringUtils.isEmpty( getAppName())
        ? null : ApplicationProcessor.createApp(nwCtx, getAppName(), realTableName);

    // Create our object to get the data with
    // Set up the BDM object with the table name. If it is a header detail the headerSchema will have to be used instead.
    NwFetch fetch = new NwFetch(getNwContext(), realTableName, appProcessor);
    // Skip counting the result if it is internal fetch(skip_count is false) and range is specified(Fetch Limit/Fetch Offset/asOf).
    if (!NateUtils.isLogicBlockRunning(nwCtx) && rangeSpecified && !fetchSpec.isSingleFetch() || !fetchSpec.isSkipRecordCount())
    {
      fetch.setGetResultSize(true);
      fetch.setAddNwIdToSort(true);
    }
    boolean forceSkip = fetchSpec.isForceSkipRecordCount();
    // A forced skip overrides the choice above, so no count and no nwId sort are added.
    if (forceSkip)
    {
      fetch.setGetResultSize(false);
      fetch.setAddNwIdToSort(false);
    }

    QueryGenerator query;
    if ( fetchSpec.isSingleFetch() )
    {
      Document filterDoc = getFilter();
      // A single fetch reads only the nwId key from the filter; all other filter keys are dropped
      // and exactly one row, offset 0, is asked for.
      Objects.requireNonNull(filterDoc, "An identify fetch must provide an NwId filter criteria.");
      query = new QueryGenerator(new Document("nwId", filterDoc.getString("nwId")),
          fetchSpec.getSortOrder(), fetchSpec.getFields(), fetchSpec.getDistinct(), 0, 1,
          fetchSpec.getIsAudit(), fetchSpec.isTemplateFetch()); // ask for a single record to make really clear we are doing a singleFetch.
    } else {
      query = new QueryGenerator(nwCtx, this.fetchSpec);
    }

    fetch.setQuery(query);

    // Let's get it as a stream, completely client driven.
    if ( rangeSpecified )
    {
      fetch.setIsDirectStream(true, offset, limit);
    } else {
      fetch.setIsDirectStream(true);
    }

    // Set for update mode...
    fetch.setForUpdateMode(forUpdate);

    // On failure the fetch is closed here before rethrowing; on success the caller owns the open
    // fetch and must close it.
    try {
      // Let's fetch!
      fetch.fetch();
    } catch(NwException ex) {
      // Always close the fetch on failure
      fetch.close();
      throw ex;
    }

    return fetch;
  }

  /**
   * Checks to see if the query consists of a filter directed at selecting
   * a single nwId based record. If so 'true' is returned, else 'false' is
   * returned for all other query configuration.
   * @param filterDoc The filter document to analyze
   * @return 'true' if query consist of a filter directed at selecting a single nwId based record.
   */
  protected static boolean isIdentityQuery(Document filterDoc)
  {
    // True only for a filter holding exactly one key, nwId, with a String value; {"nwId": "a",
    // "x": 1} gives false.
    return filterDoc != null && filterDoc.size() == 1
        && filterDoc.containsKey("nwId")
        && filterDoc.get("nwId") instanceof String;
  }

}
