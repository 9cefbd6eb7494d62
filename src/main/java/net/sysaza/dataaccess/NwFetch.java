/*
 * Builds and runs a query against one table or join table for a tenant, strips or masks fields the
 * caller's role restricts, and returns the rows as JSON text, as a list of Documents, or one row
 * at a time. A constructor resolves the BdmProcessor, one of the setQuery methods must then supply
 * the FetchSpecification, and fetch() turns that spec into query statements, adds security filters
 * and runs the select. A second count statement can run alongside it on its own thread. In paged
 * mode fetch() reads every row and passes each through restricted-field handling, sub-table
 * expansion, metadata stamping, masking and lookup loading before appending it to the text buffer.
 * In direct-stream mode the result set stays open, and the caller pulls rows with getNextRow and
 * getDocumentRowData and must call close().
 */
package net.sysaza.dataaccess;

import jakarta.ws.rs.core.UriInfo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.PermissionsRoles;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.authorization.datasecurity.SecurityProfileImpl;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.customization.pattern.CustomizationUIHints;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.applications.ApplicationsSchemaLoader;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbFieldBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementImpl;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.nwdb.nwdbimpl.StatementParserUtils;
import net.sysaza.specializations.SpecializationUtils;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 *
 * Queries a table in a tenant and returns its rows.
 *
 */
public class NwFetch implements AutoCloseable {

    /**
     * Upper bound used in two places: addNwIdSort only approves an nwId sort when the counted rows
     * are below it, and expandSubTableMain caps each sub-table fetch at this value less 300 (700
     * rows), or the full 1000 for the special lookups.
     */
    private static final int              MAX_RESULT_SIZE               = 1000;

    /**
     * Table name and BdmType that isRecordNotesOnRecord queries to find out whether any note is
     * owned by the current row.
     */
    private static final Map.Entry<String, BdmType>       RECORD_NOTES_TABLE           = new AbstractMap.SimpleEntry<String, BdmType>("RecordNotes", BdmType.TENANT);
    private static final String           NOTE_OWNING_ID                = "NoteOwningID";
    /**
     * Field-type map for the notes query, so the owning-id filter value is compared as an ID
     * rather than as plain text.
     */
    private static final Map<String, NwDataFieldType> NOTE_OWNING_ID_TYPE_MAP       = Map.of(NOTE_OWNING_ID, NwDataFieldType.ID);
    /**
     * Field name placed on the EnableLayout hint that getRecordUIHints adds when the row has
     * notes.
     */
    private static final String           RECORD_NOTES                  = "RECORDNOTES";

    protected NwContext                   nwCtx;
    /**
     * Table name that every setQuery variant copies into the fetch spec; it also keys the
     * permission lookups, the specialization filter and the table-specific cases in
     * loadMetadataInfo and expandSubTableMain.
     */
    protected String                      object;
    /**
     * When non-null, output switches to application mode: rows get no comma separators,
     * processAppData writes a Data/UserInterfaceHints document, and lookups are loaded through
     * this processor.
     */
    private final ApplicationProcessor    application;
    /**
     * Resolved in the constructor: a caller's application BdmProcessor wins over the one passed
     * in, and when both are null one is created from the table name.
     */
    private BdmProcessor                  bdm;
    /**
     * Final copy of bdm taken at the end of the constructor; sort, sub-table, sparse and UI-hint
     * logic read this copy.
     */
    private final BdmProcessor            bdmUse;
    /**
     * JSON output buffer. Without an application, rows are appended comma-separated and then
     * wrapped in brackets unless this is an id query. With an application, processAppData appends
     * its document instead. In direct-stream mode nothing is appended.
     */
    private StringBuilder                 data                          = new StringBuilder();
    /**
     * Total row count, filled either by the count statement in processSelect or by addNwIdSort;
     * getResultSize only returns it when counting was requested.
     */
    private long                          resultSize                    = 0;
    /**
     * Paging offset of the first returned row and offset of the last one; both are set only after
     * a paged (non-stream) fetch.
     */
    private long                          resultFrom                    = 0;
    private long                          resultTo                      = 0;
    /**
     * Number of rows read by the paged loop; nested fetches test it against zero to decide whether
     * anything was found.
     */
    private long                          rows                          = 0;

    /**
     * Current row; each step of the row pipeline (restrictions, expansion, masking, lookups)
     * changes this Document in place.
     */
    private Document                      jsonData                      = null;
    /**
     * First row read, kept so getjsonData and id-query output can return a single record after the
     * loop has moved on.
     */
    private Document                      jsonDataFirst                 = null;
    /**
     * Every row read by the paged loop. fetch() replaces it with a new empty list each time, so it
     * stays empty in direct-stream mode.
     */
    private List<Document>                jsonDataList                  = null;

    /**
     * Fields the caller's role restricts, collected in fetch() before any row is read; for join
     * tables, fields from every table after the first are renamed Table$Field.
     */
    private Set<RestrictedField>          restrictedFieldsSet           = new HashSet<>();

    /**
     * The following three maps go from a restricted base field to the derived column to drop from
     * each row: the aggregate column, the dotted composite column, and the last-segment composite
     * column.
     */
    private final Map<String, String>     aggregateRestrictedFieldMap   = new HashMap<>();
    private final Map<String, String>     compositeRestrictedFieldMap   = new HashMap<>();
    private final Map<String, String>     compositeRestrictedFieldMapOld = new HashMap<>();

    /**
     * Hints produced by processAppData for the latest row; starts as an immutable empty list.
     */
    private List<InterfaceHints>          userInterfaceHints            = Collections.emptyList();

    /**
     * Direct-stream mode keeps the result set open after fetch() and hands row processing to
     * getDocumentRowData; the range fields are used only when hasStreamingRange is set.
     */
    private boolean                       isDirectStream                = false;
    private boolean                       hasStreamingRange             = false;
    private boolean                       addOrderBy                    = true;
    private int                           streamingOffset               = 0;
    private int                           streamingLimit                = 0;
    /**
     * Passed to the statement builder's setForUpdate when statements are built.
     */
    private boolean                       forUpdateMode                 = false;
    /**
     * Caller-owned connection; when set, fetch() uses it instead of obtaining one and passes it on
     * to nested lookup fetches. close() never closes it.
     */
    private NwDbConnection                useConnection                 = null;

    /**
     * Forced to true when the context is running a logic block; it suppresses record and
     * application UI hints and most always-select fields.
     */
    private boolean                       skipUIHints                   = false;
    /**
     * When true, fetch() builds a second statement used only to count matching rows.
     */
    private boolean                       getResultSize                 = false;
    private boolean                       addNwIdToSort                 = false;
    /**
     * Marks a single-record fetch by id. It is set by setQuery(String), or by fetch() when the
     * only filter is on nwId. It suppresses the primary-index and nwId sorts and the output
     * brackets, and makes lookups load in Detail form.
     */
    private boolean                       idquery                       = false;
    private NwDbQueryStatement            queryStatement;
    /**
     * Copy of the main statement, built from the same spec and paging and given the same security
     * filters, so the count matches what the select can return.
     */
    private NwDbQueryStatement            queryStatementForSelectCount;
    private NwDbQueryResultSet            resultSet;
    private FetchSpecification            fetchSpec;
    /**
     * Set when any selected field starts with "@"; it disables the blacklist field reset, the
     * primary-index sort and the always-select fields.
     */
    boolean                               isAggregate                   = false;
    /**
     * Ensures the row count runs at most once per instance; it is set either by processSelect or
     * by the count inside addNwIdSort.
     */
    private boolean                       fetchedResultSize             = false;

    /**
     * Fields added to the caller's select list so that permission and workflow checks have the
     * data they need; getDocumentRowData strips them from the rows it returns.
     */
    private final List<String>            alwaysSelectFields            = new ArrayList<>();

    /**
     * Type map handed to each TableSchemas metadata load so the TableSchema and Lifecycle filters
     * are compared as text.
     */
    private static final Map<String, NwDataFieldType> tableSchemaFieldTypes = Map.of("TableSchema", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT);

    /**
     * This method specifies a flag to return the total number of rows that can
     * be retrieved for the query.
     *
     * @param flag TRUE to return the total number of rows, false otherwise.
     * @return This NwFetch instance, now configured to return the total number of
     *         rows.
     */
    public NwFetch setGetResultSize(final boolean flag) {
        // When true, fetch() builds and runs the count statement; the getResultSize getter throws
        // unless this flag was set.
        this.getResultSize = flag;
        return this;
    }

    /**
     * This method returns the fetch specification for the API call.
     *
     * @return The fetch specification for the API call.
     */
    public FetchSpecification getFetchSpec() {
        return this.fetchSpec;
    }

    /**
     * This method specifies a flag to add the primary index sort order to the query.
     *
     * @param flag TRUE to add the sort order to the query, false otherwise.
     * @return This NwFetch instance, now configured to add the sort order to the query.
     */
    public NwFetch setAddOrderBy(final boolean flag) {
        // Consulted only when the RPS opt-in is off; with the opt-in on, fetch() never adds the
        // primary-index sort.
        this.addOrderBy = flag;
        return this;
    }

    /**
     * This method specifies a flag to add nwId to the sort order of the query.
     *
     * @param flag TRUE to add nwId to the sort order, false otherwise.
     */
    public void setAddNwIdToSort(final boolean flag) {
        // One of the two flags that let addNwIdSort count the rows and append nwId as a final sort
        // key.
        this.addNwIdToSort = flag;
    }

    /**
     * This method specifies a flag to skip UI hints.
     *
     * @param flag TRUE to skip the UI hints, false otherwise.
     */
    public void setSkipUIHints(final boolean flag) {
        // Besides hints, this also stops buildAlwaysSelectFields from adding fields, except on
        // sparse tables.
        this.skipUIHints = flag;
    }

    public void setUseConnection(final NwDbConnection conn) {
        // The caller keeps ownership: fetch() uses this connection as given, and close() leaves it
        // open.
        this.useConnection = conn;
    }

    public void setForUpdateMode(final boolean flag) {
        this.forUpdateMode = flag;
    }

    /**
     * Returns the JSON buffer, whose shape depends on mode: an array of rows, a single row object
     * for id queries, or the application document.
     */
    public String getData() {
        return this.data.toString();
    }

    /**
     * Returns the first row read, not the current one; in stream mode it is only set if the caller
     * never advanced past a paged read, so it stays null there.
     */
    public Document getjsonData() {
        return this.jsonDataFirst;
    }

    /**
     * Streaming without a range leaves fetch() passing a null Paging to the statement builder.
     */
    public void setIsDirectStream(final boolean flag) {
        this.isDirectStream = flag;
    }

    /**
     * Enables streaming with a paging range; a negative limit falls back to 10
     * and a negative offset to 0.
     */
    public void setIsDirectStream(final boolean flag, int offset, int limit) throws NwException {
        // Example: (true, -5, -1) becomes offset 0 and limit 10, and fetch() then builds
        // Paging(10, 0) instead of using the spec's paging.
        this.hasStreamingRange = true;
        if (limit < 0) {
            limit = 10;
        }
        if (offset < 0) {
            offset = 0;
        }
        this.streamingLimit = limit;
        this.streamingOffset = offset;
        this.isDirectStream = flag;
    }

    /**
     * Filled only by the paged loop; after a direct-stream fetch it is an empty list.
     */
    public List<Document> getjsonDataList() {
        return this.jsonDataList;
    }

    public long getResultSize() throws NwException {
        // Guards against reading a count that was never computed; resultSize would otherwise be 0.
        if (!this.getResultSize) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.ROW_COUNT_NOT_ENABLED);
        }
        return this.resultSize;
    }

    public boolean getExceededMaxRecordCount() {
        // The count statement is checked first and the result set only when the count did not
        // report it, so either source can set the flag.
        boolean result = false;
        if (this.queryStatementForSelectCount != null) {
            result = this.queryStatementForSelectCount.getExceededMaxRecordCount();
        }

        if ((this.resultSet != null) && !result) {
            result = this.resultSet.getExceededMaxRecordCount();
        }

        return result;
    }

    public long getResultFrom() {
        return this.resultFrom;
    }

    public long getResultTo() {
        return this.resultTo;
    }

    public long getRows() {
        return this.rows;
    }

    public NwFetch setQuery(final QueryGenerator queryp) {
        // A null generator returns null rather than this instance, so a chained call on the result
        // fails.
        if (queryp == null) {
            return null;
        }
        this.fetchSpec = queryp.getFetchSpec();
        // Every setQuery variant forces the spec's table to this instance's table, whatever the
        // generator set.
        this.fetchSpec.setTable(this.object);
        return this;
    }

    public NwFetch setQuery(String idParam) {
        // For LogicActions, a 24-character id is padded with a fixed eight-character suffix to 32
        // characters and then formatted as a UUID before the query is built.
        if (StringUtils.equals(this.object, "LogicActions") && (idParam.length() == 24)) {
            idParam = idParam + "70274391";
            idParam = DataUtils.formatUUID(idParam);
        }
        // Marks the fetch as an id query, which removes the primary-index and nwId sorts and
        // leaves the output as a single object rather than an array.
        this.idquery = true;
        final QueryGenerator query = new QueryGenerator(this.nwCtx, idParam);
        this.fetchSpec = query.getFetchSpec();
        this.fetchSpec.setTable(this.object);
        return this;
    }

    public NwFetch setDetailQuery(final String headerId) throws NwException {
        // Filters child rows by nwHeaderId with no sort, no field list and zero offset and limit,
        // and switches to direct-stream mode so the caller reads the rows one at a time.
        final QueryGenerator query = new QueryGenerator(this.nwCtx, new Document("nwHeaderId", headerId), new Document(), new ArrayList<String>(), 0, 0);
        this.isDirectStream = true;
        this.fetchSpec = query.getFetchSpec();
        this.fetchSpec.setTable(this.object);
        return this;
    }

    public NwFetch setQuery(final UriInfo uriInfo) throws NwException {
        // The raw (still encoded) query string is split into a multi-valued map and handed to
        // QueryGenerator along with this table's BdmProcessor.
        final QueryGenerator query = new QueryGenerator(this.nwCtx, NwFetch.splitQuery(uriInfo.getRequestUri().getRawQuery()), true, this.bdmUse);
        this.fetchSpec = query.getFetchSpec();
        this.fetchSpec.setTable(this.object);
        return this;
    }

    private static Map<String, List<String>> splitQuery(final String query) throws NwException {

        // Linked map keeps parameters in the order they first appear, and each key collects all
        // its values.
        final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
        if (query == null) {
            return query_pairs;
        }

        // Example: "a=1&a=2&b" gives {a:[1,2], b:[""]}. A pair with no '=' or starting with '='
        // keeps the whole pair, undecoded, as its key, and "a=" gives the value "".
        final String[] pairs = query.split("&");
        for (final String pair : pairs) {
            final int idx = pair.indexOf('=');
            try {
                final String key = (idx > 0) ? URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8) : pair;
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedList<>());
                }
                query_pairs.get(key).add((idx > 0) && (pair.length() > (idx + 1)) ? URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8) : "");
            } catch (final Exception ex) {
                // URLDecoder throws on malformed percent escapes; any such failure becomes
                // UNABLE_TO_PROCESS_QUERY with the cause attached.
                throw new NwSysFetchException(ex, true, NwSysFetchException.ErrorCode.UNABLE_TO_PROCESS_QUERY);
            }
        }
        return query_pairs;
    }

    /**
     *
     * @param nwCtx The NextWorld Context to access the table.
     * @param objectName The object to query.
     * @param myApp The caller if running in context of application.
     * @throws NwException
     */
    public NwFetch(final NwContext nwCtx, final String objectName, final ApplicationProcessor myApp) throws NwException {
        // Delegates with no BdmProcessor, so one comes from the application or is created from the
        // table name.
        this(nwCtx, objectName, myApp, null);
    }

    /**
     * The boolean only tells this overload apart from the BdmProcessor one; the spec is stored as
     * given, without setTable being called.
     */
    public NwFetch(final NwContext nwCtx, final String objectName, final ApplicationProcessor myApp, final FetchSpecification queryFetchSpec, final boolean dumbyBoolean) throws NwException {
        this(nwCtx, objectName, myApp, null);
        this.fetchSpec = queryFetchSpec;
    }

    public NwFetch(final NwContext nwCtx, final String objectName, final ApplicationProcessor myApp, final BdmProcessor bdmIn) throws NwException {

        // Logic-block runs never compute UI hints.
        if (nwCtx.isRunningLB()) {
            this.skipUIHints = true;
        }

        this.bdm = bdmIn;
        this.object = objectName;

        this.application = myApp;
        // An application's BdmProcessor overrides any bdmIn passed by the caller.
        if (myApp != null) {
            this.bdm = myApp.getBdm(nwCtx);
        }

        if (this.bdm == null){
            this.bdm = BdmProcessor.createBdmProcessor(nwCtx, this.object);
        }

        this.bdmUse = this.bdm;

        this.nwCtx = nwCtx;
    }

    public NwFetch(final NwContext nwCtx, final String objectName) throws NwException {
        this(nwCtx, objectName, null);
    }

    /**
     * Performs the fetch for the table.
     *
     * @return This NwFetch object.
     * @throws NwException
     */
    public NwFetch fetch() throws NwException {

        // Labelled block that sets isAggregate as soon as one selected field starts with "@"; the
        // break leaves the scan early, before the blacklist check needs the flag.
        processAggregate: {
            if (this.fetchSpec.getFields() != null && !this.fetchSpec.getFields().isEmpty()) {
                for (String field : this.fetchSpec.getFields()) {
                    if (StringUtils.startsWith(field, "@")) {
                        this.isAggregate = true;
                        break processAggregate;
                    }
                }
            }
        }

        // On blacklisted tables a plain field list is dropped, so all fields are selected;
        // aggregate selections keep their fields.
        if (!this.isAggregate && !CollectionUtils.isEmpty(this.fetchSpec.getFields()) && this.nwCtx.getZoneData().getDbDetls().getBlackListedTables().contains(this.bdm.getbdmName())) {
            this.fetchSpec.setFields(null);
        }

        if (!this.bdm.getIsMain() && !this.bdm.isJoin()) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.FETCH_ERROR_NOT_MAIN_TABLE);
        }

        if (this.fetchSpec == null) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.INVALID_QUERY);
        }

        // Paged mode requires a paging document (limit defaults to 15, offset to 0). Stream mode
        // uses the streaming range when one was set and otherwise leaves paging null.
        Paging paging = null;
        boolean streamMode = false;
        if (!this.isDirectStream) {
            if (this.fetchSpec.getPaging() == null) {
                throw new NwSysFetchException(
                        NwSysFetchException.ErrorCode.PAGING_NULL_IN_FETCHSPEC);
            }
            paging = new Paging(this.fetchSpec.getPaging().getInteger("limit", 15), this.fetchSpec.getPaging().getInteger("offset", 0));
        } else {
            if (this.hasStreamingRange) {
                paging = new Paging(this.streamingLimit, this.streamingOffset);
            }
            streamMode = true;
        }

        // A page limit of 1 turns on single fetch, so the row loop stops after the first row.
        if (!this.fetchSpec.isSingleFetch() && (paging != null) && (paging.getLimit() == 1)) {
            this.fetchSpec.setSingleFetch(true);
        }

        // Second pass over the fields builds the restriction maps. "@<op>:Amount" goes into the
        // aggregate map, and "$ex_Zip:FirstName" goes into both composite maps; malformed names
        // throw here.
        if ((this.fetchSpec.getFields() != null) && !this.fetchSpec.getFields().isEmpty()) {
            for (final String field : this.fetchSpec.getFields()) {
                // build aggregate map
                if (StringUtils.startsWith(field, "@")) {
                    this.isAggregate = true;
                    this.addToAggregateRestrictedFieldsMap(field);
                } else if (StringUtils.startsWith(field, "$ex_")) {
                    this.addToCompositeRestrictedFieldMap(field);
                    this.addToCompositeRestrictedFieldMapOld(field);
                }
            }
        }
        // The primary-index sort is added only for synchronous calls with the RPS opt-in off, and
        // then only when nothing else orders the result: no caller sort, no distinct, not
        // aggregate, not an id query and not a join.
        if (!this.nwCtx.isAsync()){
            if (!OptInUtility.isFeatureEnabled(this.nwCtx, "RPS")) {
                //old behavior
                NwServerLogger.verbose(() -> "RPS opt in not active: proceeding with old behavior of adding primary index sort.");
                if (this.addOrderBy && ((this.fetchSpec.getSortOrder() == null) || this.fetchSpec.getSortOrder().isEmpty()) && (this.bdmUse.getPrimaryIndex() != null) && ((this.fetchSpec.getDistinct() == null) || this.fetchSpec.getDistinct().isEmpty()) && !this.isAggregate && !this.idquery && !this.bdmUse.isJoin()) {
                    addPrimaryIndexSortToQueryStatement(this.bdmUse.getPrimaryIndex(), this.fetchSpec);
                }
            } else {
                NwServerLogger.verbose(() -> "RPS opt in enabled: adding new behavior of skipping primary index sort from queries.");
                //new behavior: no primary index sort
            }
        }

        // Must run after the aggregate scan and before the statements are built, since it extends
        // the spec's field list.
        buildAlwaysSelectFields(this.nwCtx, this.isAggregate);

        // A filter of exactly {nwId: x} or {$and:[{nwId: x}]} marks an id query even when a
        // general setQuery was used. This runs after the sort step above, so the primary-index
        // sort may already be in the spec.
        if (ObjectUtils.allNotNull(this.fetchSpec, this.fetchSpec.getFilterCriteria()) && (this.fetchSpec.getFilterCriteria().size() == 1)) {
            if (this.fetchSpec.getFilterCriteria().containsKey("nwId") || andWithOnlyNwIdFilter(this.fetchSpec.getFilterCriteria())) {
                this.idquery = true;
            }
        }

        // The specialization family filter is on by default through the MetadataIPFiltering
        // property and is ANDed with any existing filter.
        if (ConfigProperties.getProperty(Boolean.class, "MetadataIPFiltering", true) && SpecializationUtils.isFamilyFilterNeeded(this.nwCtx, this.object)){
            addSpecializationFamilyFilter(this.object);
        }

        // Statements are built only after every change to the spec (fields, sort, filters) so
        // those changes reach the SQL.
        this.queryStatement = buildQueryStatementBuilder(paging, streamMode);

        if (this.getResultSize && !this.fetchedResultSize) {
            // Built from the same spec and paging as the main statement; it is skipped when a
            // count already exists from an earlier fetch on this instance.
            this.queryStatementForSelectCount = buildQueryStatementBuilder(paging, streamMode);
        }

        // The context can forbid reads; the AllowRead property defaults to true.
        if (!this.nwCtx.getProperty(Boolean.class, "AllowRead", true)) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.TABLE_READ_NOT_ALLOWED_LB_TYPE);
        }
        // Audit queries are rejected for tables that are not persisted and for logic-block tables.
        if (this.fetchSpec.getIsAudit() && (!this.bdm.getTableType().isPersisted() || (this.bdm.getTableType() == NwTableType.LogicBlock))) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.AUDIT_ERROR_UNSUPPORTED_TABLE_TYPE);
        }

        // In a join the first table's restricted fields keep their names, while later tables'
        // fields are prefixed to match join column naming. Example: joining Orders then Customers,
        // Customers' Phone becomes "Customers$Phone".
        if (this.bdm.isJoin()) {
            int count = 0;
            for (final String table : this.bdm.getJoinTables()) {
                if (count == 0) {
                    this.restrictedFieldsSet.addAll(this.nwCtx.getPermRole().getRestrictedFields(this.nwCtx, table, this.bdm, 3, null));
                    count++;
                    continue;
                }

                for (final RestrictedField resField : this.nwCtx.getPermRole().getRestrictedFields(this.nwCtx, table, this.bdm, 3, null)) {
                    final RestrictedField newResField = new RestrictedField(table + "$" + resField.getFilterDataItemName(), resField.getHideField(), resField.getDisableField(),
                            resField.getReplacementOptions(), resField.getReplaceText());
                    this.restrictedFieldsSet.add(newResField);
                }
            }
        } else {
            // Restriction level 3 is requested for the single table; the set is replaced, not
            // merged.
            this.restrictedFieldsSet = new HashSet<>(this.nwCtx.getPermRole().getRestrictedFields(this.nwCtx, this.object, this.bdm, 3, null));
        }

        // Each table's security filter is added to the main statement and, when counting, to the
        // count statement as well; any failure is reported as not authorized to read the table.
        try {
            if (this.bdm.isJoin()) {
                for (final String table : this.bdm.getJoinTables()) {
                    this.nwCtx.getPermRole().addSecurityFilter(this.nwCtx, this.bdm, table, this.queryStatement);
                    if (this.getResultSize && !this.fetchedResultSize) {
                        this.nwCtx.getPermRole().addSecurityFilter(this.nwCtx, this.bdm, table, this.queryStatementForSelectCount);
                    }
                }
            } else {
                this.nwCtx.getPermRole().addSecurityFilter(this.nwCtx, this.bdm, this.object, this.queryStatement);
                if (this.getResultSize && !this.fetchedResultSize) {
                    this.nwCtx.getPermRole().addSecurityFilter(this.nwCtx, this.bdm, this.object, this.queryStatementForSelectCount);
                }
            }

        } catch (final NwException ex) {
            throw new NwSysAuthorizationException(ex, true, NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_READ, this.object);
        }

        if (!this.bdm.getIsMain() && !this.bdm.isJoin()) {
            return this;
        }

        long read = 0;

        try {

            // The connection is either the caller's or one obtained here; fetch() does not close
            // it.
            NwDbConnection conn;
            if (this.useConnection == null) {
                conn = NwDbConnection.getConnection(this.nwCtx, this.bdm.getBdmType(), this.nwCtx.getZoneData());
            } else {
                conn = this.useConnection;
            }
            // Appends nwId as the last sort key when addNwIdSort approves, which may run a count
            // query first on this connection.
            if (this.addNwIdSort(conn)) {
                StatementParserUtils.addToSortList(List.of("nwId"), new NwDbFieldBuilder(this.nwCtx, null), (NwDbQueryStatementImpl) this.queryStatement);
            }
            try {
                // NwExceptions pass through unchanged; any other failure is logged and wrapped
                // together with the table name and filter.
                processSelect(conn);
            } catch (NwException ex) {
                throw ex;
            } catch (Exception ex) {
                NwServerLogger.error("NwFetch failed: " + ex.getMessage(), ex);
                throw new NwSysFetchException(ex, true, NwSysFetchException.ErrorCode.SYSTEM_ERROR_FETCH_FAILED,
                    this.object, this.fetchSpec.getFilterCriteria().toString());
            }
            this.jsonDataList = new ArrayList<>();
            // Sparse key of the previous row, used to skip a row whose key repeats the one before
            // it.
            String priorKey = "";
            if (!this.isDirectStream) {

                // Per-row pipeline: restrictions, sub-table expansion and metadata first, then
                // sparse de-duplication, separator, sparse mode, list add, masking, and lookups
                // (which also append the row's JSON when there is no application).
                while (this.resultSet.hasNext()) {
                    this.jsonData = this.resultSet.next();
                    if (read == 0) {
                        this.jsonDataFirst = this.jsonData; // get at least first record
                    }

                    processRestrictedFields();

                    expandSubTableMain();

                    loadMetadataInfo();

                    // do not return duplicate keys for sparse and restricted fields
                    if (!StringUtils.isEmpty(this.fetchSpec.getSparseKey())) {
                        final String nextKey = this.jsonData.getString(this.fetchSpec.getSparseKey());
                        if (priorKey.equals(nextKey)) {
                            if (!this.resultSet.hasNext()) {
                                break;
                            }
                            this.jsonData = this.resultSet.next();
                            processRestrictedFields();
                            expandSubTableMain();
                            loadMetadataInfo();
                        }
                        priorKey = nextKey;
                    }

                    // Comma goes before each row after the first; application mode builds its own
                    // document, so it gets none.
                    if ((this.application == null) && (read >= 1)) {
                        this.data.append(",");
                    }

                    // Counted before single-fetch handling, so rows is 1 when the loop stops
                    // early.
                    read++;

                    // Inject sparse information for sparse tables
                    if (this.bdm.isSparseTable()) {
                        CustomizationUtils.addSparseMode(this.nwCtx, this.jsonData, this.fetchSpec);
                    }

                    this.jsonDataList.add(this.jsonData);
                    // Masking runs after the row is added, but the list holds the same Document
                    // object, so the list sees the masked values.
                    processSecuredData();

                    processAppLookups();

                    // Single fetch reads only one row even when the result set has more.
                    if (this.fetchSpec.isSingleFetch()) {
                        break;
                    }
                } // While

                // In application mode the last row or the whole list goes into the app document.
                // Otherwise the comma-joined rows are bracketed, e.g. {a},{b} becomes "[{a},{b}]";
                // an id query keeps its single object.
                if (this.application != null) {
                    processAppData();
                } else if (!this.idquery) {
                    this.data = new StringBuilder("[" + this.data + "]");
                }

                this.rows = read;
                // Example: offset 30 with 15 rows gives from 30 and to 44; no rows gives to 29
                // (offset minus one).
                this.resultFrom = this.fetchSpec.getPaging().getInteger("offset", 0);
                this.resultTo = this.resultFrom + read - 1;
                return this;
            }
        } finally {
            // Only paged results are closed here; a streamed result set stays open for getNextRow
            // until close() is called.
            if ((this.resultSet != null) && !this.isDirectStream) {
                this.resultSet.close();
            }

        }
        // Reached only in direct-stream mode, with the result set left open.
        return this;
    }

    private void processSelect(final NwDbConnection conn) throws NwException {
        Thread mainfetchThread = null;
        SelectThreadRunnable runnable = null;
        // The select runs on a daemon thread when the connection needs no commit, a count is
        // pending, and either the CountThread property (default true) or the CTH opt-in allows it;
        // the count then overlaps with the select.
        if (!conn.getRequiresCommit() && this.getResultSize && !this.fetchedResultSize && (ConfigProperties.getProperty(Boolean.class, "CountThread", true) || OptInUtility.isFeatureEnabled(this.nwCtx, "CTH"))) {
            runnable = new SelectThreadRunnable(conn, this.queryStatement);
            mainfetchThread = new Thread(runnable);
            mainfetchThread.setDaemon(true);
            NwServerLogger.verbose(() -> "Starting main select in separate thread.");
            mainfetchThread.start();
        } else {
            // Without a thread the select runs first and the count then reuses the same
            // connection.
            this.resultSet = this.queryStatement.execute(conn);
        }

        // If the resultSize is to be fetched and has not yet been determined then
        // set the resultSize.
        if (this.getResultSize && !this.fetchedResultSize) {

            // using same connection
            if (mainfetchThread == null) {
                getResultSize(conn);
            } else {
                // if the counting query will start before the main has finished processing then
                // would be using the same connection.
                getResultSize(null);
            }
            // Prevents later fetch() calls on this instance from counting again.
            this.fetchedResultSize = true;
        }

        if (mainfetchThread != null) {
            NwServerLogger.verbose(() -> "Waiting for main thread to finish.");
            try {
                // Waits for the select; an interrupt restores the thread's interrupt flag and
                // fails the fetch.
                mainfetchThread.join();
                NwServerLogger.verbose(() -> "Main thread completed.");
            } catch (final InterruptedException e) {
                NwServerLogger.error("NwFetch failed - thread interrupted: " + e.getMessage(), e);
                Thread.currentThread().interrupt();
                throw new NwSysFetchException(e, true, NwSysFetchException.ErrorCode.SYSTEM_ERROR_FETCH_FAILED,
                        this.object, this.fetchSpec.getFilterCriteria().toString());
            }

            // The runnable records only NwExceptions; one recorded during the select is rethrown
            // here on the calling thread.
            if (runnable.getException() != null) {
                throw runnable.getException();
            }
            this.resultSet = runnable.getResultSet();
        }
    }

    /**
     * This method moves to the next row returned from the fetch.
     *
     * @return TRUE if a row was read, false otherwise.
     */
    public boolean getNextRow() {
        // Stream-mode iteration: it only moves jsonData forward, and callers then call
        // getDocumentRowData to run the row pipeline. The rows counter and the list are not
        // updated.
        if ((this.resultSet != null) && this.resultSet.hasNext()) {
            this.jsonData = this.resultSet.next();
            return true;
        }
        return false;
    }

    @Override
    public void close() throws NwException {
        // Closes the result set only; the connection belongs to whoever supplied or pooled it.
        if (this.resultSet != null) {
            this.resultSet.close();
        }
    }

    private void getResultSize(final NwDbConnection conn) throws NwException {
        if (conn == null) {
            // The uncached connection lives only for this count and is closed by
            // try-with-resources.
            try (NwDbConnection connCount = NwDbConnection.getUncachedConnection(this.nwCtx, this.bdm.getBdmType(), this.nwCtx.getZoneData(), null)) {

                NwServerLogger.verbose(() -> "Getting record count from new connection - main select is parallel - separate thread.");
                this.resultSize = this.queryStatementForSelectCount.getRecordCount(connCount);
            }
        } else {
            this.resultSize = this.queryStatementForSelectCount.getRecordCount(conn);
        }
    }

    private NwDbQueryStatement buildQueryStatementBuilder(final Paging paging, final boolean streamMode) throws NwException {

        // Copies every relevant part of the spec into the high-level builder; both statements come
        // from this method, so they differ only in the filters added afterwards.
        NwDbQueryStatementHighLevelBuilder queryStatementBuilder = new NwDbQueryStatementHighLevelBuilder(this.nwCtx, this.fetchSpec.getTable())
                .setFilterCriteria(this.fetchSpec.getFilterCriteria())
                .setSortOrder(this.fetchSpec.getSortOrder())
                .setGroupBy(this.fetchSpec.getGroupBy())
                .setFields(this.fetchSpec.getFields())
                .setDistinct(this.fetchSpec.getDistinct())
                .setPaging(paging)
                .setStreamMode(streamMode)
                .setForUpdate(this.forUpdateMode)
                .setIsAudit(this.fetchSpec.getIsAudit())
                .setSkipTenancy(this.fetchSpec.getIsSkipTenancy());

        if (this.fetchSpec.isTemplateFetch()) {
            // Template fetches read template records rather than live ones.
            queryStatementBuilder.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);
        }

        // For tables configured to show all tenants, tenancy filtering is dropped, but only when
        // the current tenant is the base tenant.
        if (this.bdm.isViewAllTenantsFromBaseTenant() && StringUtils.equals(this.nwCtx.getTenant(), this.nwCtx.getTenantData().getBaseTenant())) {
            queryStatementBuilder.setSkipTenancy(true);
        }

        return queryStatementBuilder.build();
    }

    /**
     * Always select filter fields for PermType.INSERT or PermType.UPDATE since these may be changed by client during an update.
     *
     * workflow instance needed for record level authorization
     * @param nwCtx
     * @param isAggregate
     * @throws NwException
     */
    private void buildAlwaysSelectFields(final NwContext nwCtx, final boolean isAggregate) throws NwException {
        // Runs only for explicit, non-aggregate, ungrouped selections on non-join tables where
        // hints are wanted, or on sparse tables. Example: fields [Name] with an update filter on
        // Region select Name, Region, znwWorkflowInstance and nwTenantStripe.
        if (!CollectionUtils.isEmpty(this.fetchSpec.getFields()) && !this.bdm.isJoin() && !isAggregate && CollectionUtils.isEmpty(this.fetchSpec.getGroupBy()) && (!this.skipUIHints || this.bdm.isSparseTable())) {

            // Fields used by insert and update permission filters must be present so record-level
            // checks can evaluate them.
            Set<String> filterFields = nwCtx.getPermRole().getInsertAndUpdateFilterFields(nwCtx, this.bdm);

            for (String filterField : filterFields) {
                if (!this.fetchSpec.getFields().contains(filterField)) {
                    this.alwaysSelectFields.add(filterField);
                }
            }

            if (!this.fetchSpec.getFields().contains("znwWorkflowInstance")) {
                this.alwaysSelectFields.add("znwWorkflowInstance");
            }
            if (!this.fetchSpec.getFields().contains("nwTenantStripe")) {
                this.alwaysSelectFields.add("nwTenantStripe");
            }

            // Sparse owner and IsCustomization are added only when the table has them, so no
            // unknown column is requested.
            if (!this.fetchSpec.getFields().contains("znwSparseOwner") && this.bdm.containsField("znwSparseOwner")) {
                this.alwaysSelectFields.add("znwSparseOwner");
            }

            if (!this.fetchSpec.getFields().contains("IsCustomization") && this.bdm.containsField("IsCustomization")) {
                this.alwaysSelectFields.add("IsCustomization");
            }

            // The extra fields go into the spec itself, so they appear in both statements and in
            // the rows until getDocumentRowData removes them.
            this.fetchSpec.addFields(this.alwaysSelectFields);
        }
    }

    /**
     * Build map of fields like:
     *
     * Zip:FirstName => Zip.FirstName (keyed by Zip)
     *
     * @param field
     * @throws NwSysFetchException
     */
    private void addToCompositeRestrictedFieldMap (String field) throws NwSysFetchException {
        // Drops the "$ex_" prefix. Example: "$ex_Zip:FirstName" maps key Zip to "Zip.FirstName",
        // and "A:B:C" maps A to "A.B.C". A missing colon, or one at the end, throws.
        field = field.substring(4); //compress out $ex_
        final int firstIndex = field.indexOf(':');
        if ((firstIndex == -1) || (firstIndex == (field.length() - 1))) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.BAD_COMPOSITE_FIELD_FORMAT, field);
        }

        String keyName = field.substring(0, firstIndex);
        String valueName = field.replaceAll(":", ".");
        this.compositeRestrictedFieldMap.put(keyName, valueName);
    }

    /**
     * Build map of fields like:
     *
     * Zip:FirstName => FirstName (keyed by Zip)
     *
     * @param field
     * @throws NwSysFetchException
     */
    private void addToCompositeRestrictedFieldMapOld (String field) throws NwSysFetchException {

        // Drops the "$ex_" prefix; the key is the text before the first colon and the value is the
        // text after the last one. Example: "$ex_Zip:FirstName" maps Zip to "FirstName".
        field = field.substring(4); //compress out $ex_

        final int lastIndex = field.lastIndexOf(':');
        final int firstIndex = field.indexOf(':');
        if ((lastIndex == -1) || (firstIndex == -1)) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.BAD_COMPOSITE_FIELD_FORMAT, field);
        }

        if ((lastIndex == (field.length() - 1)) || (firstIndex == (field.length() - 1))) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.BAD_COMPOSITE_FIELD_FORMAT, field);
        }

        final String keyName = field.substring(0, firstIndex);
        String valueName = field.substring(lastIndex + 1);

        // A join key keeps its table prefix in the value. Example: "Orders$Zip:FirstName" maps
        // Orders$Zip to "Orders$FirstName"; a key with more than one '$' is rejected.
        if (StringUtils.contains(keyName, "$")) {
            String[] parts = keyName.split("\\$");
            if (parts.length != 2) {
                throw new NwSysFetchException(
                        NwSysFetchException.ErrorCode.BAD_JOIN_COMPOSITE_FIELD_FORMAT, field);
            }
            valueName = parts[0] + '$' + valueName;
        }

        this.compositeRestrictedFieldMapOld.put(keyName, valueName);
    }

    private void addToAggregateRestrictedFieldsMap(final String field) throws NwException {

        String field1;
        String field2;
        NwDbConstants.AggregateOperation aggregateOp;
        String aggregateOpString;
        String fieldName;

        if (StringUtils.isEmpty(field)) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.EMPTY_FIELD_IN_AGGREGATE_MAP);
        }
        // The operation is the text before the first colon and the field is the rest. Example:
        // "@<op>:Amount" gives op "<op>" and field "Amount"; a missing or trailing colon throws.
        final int index = field.indexOf(':');
        if (index == -1) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.BAD_AGGREGATE_FIELD_FORMAT, field);
        }

        if (index == (field.length() - 1)) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.BAD_AGGREGATE_FIELD_FORMAT, field);
        }

        field1 = aggregateOpString = field.substring(0, index);
        field2 = fieldName = field.substring(index + 1);

        if (StringUtils.isAnyEmpty(field1, field2) || (field1.charAt(0) != '@')) {
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.BAD_AGGREGATE_FIELD_FORMAT, field);
        }

        // Removes the leading '@' before the operation name is resolved.
        aggregateOpString = aggregateOpString.substring(1);
        aggregateOp = NwDbConstants.getAggregateOpFromString(aggregateOpString);

        this.addToAggregateRestrictedFieldMap(aggregateOp, fieldName);
    }

    private void addToAggregateRestrictedFieldMap(final NwDbConstants.AggregateOperation aggregateOp, String fieldName) throws NwException {

        // A plain field is its own key. A "$ex_Zip:City" field is keyed by Zip with the column
        // "Zip.City", and only a single colon with both parts present is accepted.
        String keyName = fieldName;
        String[] parts;
        if (fieldName.startsWith("$ex_")) {
            fieldName = fieldName.substring(4); // remove "$ex_"
            if (StringUtils.isEmpty(fieldName)) {
                throw new NwSysFetchException(
                        NwSysFetchException.ErrorCode.BAD_$EX_FIELD_FORMAT);
            }
            parts = fieldName.split(":");
            if ((parts == null) || (parts.length != 2) || StringUtils.isAnyEmpty(parts[0], parts[1])) {
                throw new NwSysFetchException(
                        NwSysFetchException.ErrorCode.BAD_$EX_FIELD_FORMAT);
            }

            keyName = parts[0];
            fieldName = fieldName.replace(":", ".");
        }
        // The stored column is the field plus "_" plus the lower-cased operation name, so a
        // restricted Amount removes the Amount_<op> column from each row.
        this.aggregateRestrictedFieldMap.put(keyName, fieldName + "_" + aggregateOp.toString().toLowerCase());
    }

    /**
     * Row pipeline for direct-stream reads, applied to the row last read by getNextRow. It runs
     * the same steps as the paged loop plus application data, globalization info and removal of
     * the always-select fields, and returns null when no row has been read.
     */
    public Document getDocumentRowData() throws NwException {
        if (this.jsonData != null) {
            processRestrictedFields();
            // Aggregate rows have no nwId to join on, so sub-tables are not expanded for them.
            if (!queryStatement.hasAggregateFields()) {
                expandSubTableMain();
            }
            loadMetadataInfo();
            if (!this.isAggregate && this.bdm.isSparseTable()) {
                CustomizationUtils.addSparseMode(this.nwCtx, this.jsonData, this.fetchSpec);
            }
            processSecuredData();
            processAppLookups();
            if (this.application != null) {
                processAppData();
            }
            TranslatableTextProcessor.expandGlobalizationInfo(nwCtx, this.bdm, this.jsonData, this.fetchSpec.isTemplateFetch());
            removeAlwaysSelectFieldsFromJsonData();
            return this.jsonData;
        }
        return null;
    }

    public List<InterfaceHints> getRecordUIHints() throws NwException {
        // Join tables, rows still pending insert, and a missing row all give an empty hint list.
        if (this.skipUIHints || this.bdm.isJoin()) {
            return Collections.emptyList();
        }

        final List<InterfaceHints> result = new ArrayList<>();
        if ((this.jsonData != null) && !StringUtils.equalsAny(this.jsonData.getString("nwNateDisposition"), NateDisposition.INSERTED.toString())) {

            if (this.bdmUse.isSparseTable()) {
                result.addAll(CustomizationUIHints.createSpecialCustomUIHints(this.nwCtx, this.object, this.jsonData, this.bdm));
            }

            final NateQuerySupport nateQuerySupport = NateService.getService().getNateQuerySupport(this.nwCtx);

            // Rows with pending updates or deletes take their hints from the live stored record,
            // which the supplier loads only if a hint builder asks for it.
            final Set<String> pendingRows = nateQuerySupport.getPendingUpdatesAndDeletes(this.nwCtx, this.object);

            if (pendingRows.contains(this.jsonData.getString("nwId"))) {
                final LiveRecordSupplier liveRecordSupplier = new LiveRecordSupplier(this.nwCtx, this.object, this.jsonData.getString("nwId"));
                if (this.fetchSpec.isTemplateFetch()) {
                    liveRecordSupplier.setIsTemplate();
                }
                final SecurityProfile securityProfile = nateQuerySupport.getRecordSecurityProfile(this.nwCtx, this.object, this.jsonData.getString("nwId"));
                // If there is no security profile for a pending row, no workflow or security hints
                // are added for it.
                if (securityProfile != null){
                    if (this.bdm.isWorkflowEnabled(this.nwCtx)){
                        result.addAll(getWorkflowRecordLevelUIHints(this.nwCtx, this.bdm, this.object, liveRecordSupplier));
                    }
                    result.addAll(securityProfile.getUserInterfaceHints(this.nwCtx, this.bdm, liveRecordSupplier));
                }
            } else {
                if (this.bdm.isWorkflowEnabled(this.nwCtx)){
                    // The lambda reads jsonData when it is called, so it sees the row that is
                    // current at that time.
                    result.addAll(getWorkflowRecordLevelUIHints(this.nwCtx, this.bdm, this.object, () -> this.jsonData));
                }
                result.addAll(SecurityProfileImpl.buildInterfaceHints(this.nwCtx, this.bdm, this.jsonData.getString("nwId"), () -> this.jsonData));
            }

            // The notes hint is added only when the table allows notes and at least one note is
            // owned by this row.
            if (this.bdm.allowRecordNotes() && isRecordNotesOnRecord(this.jsonData.getString("nwId"))){
                final InterfaceHints recordNoteInterfaceHint = new InterfaceHints.Builder()
                        .setSchema(this.bdm.getbdmName())
                        .setField(NwFetch.RECORD_NOTES)
                        .addHintType("EnableLayout").build();
                result.add(recordNoteInterfaceHint);
            }

            return result;
        }
        return Collections.emptyList();
    }

    /**
     * @param nwId
     * @return true if there is a record, false (by default) if not.
     * @throws NwException
     */
    private boolean isRecordNotesOnRecord(final String nwId) throws NwException {
        // Probes with a one-row limit; the connection and the result set are both closed by
        // try-with-resources.
        try (NwDbConnection connection = NwDbConnection.getConnection(this.nwCtx, BdmType.TENANT); NwDbQueryResultSet recordNoteResultSet = new NwDbQueryStatementLowLevelBuilder(this.nwCtx, RECORD_NOTES_TABLE).setFilterCriteria(new Document(NOTE_OWNING_ID, nwId)).setFieldTypeMap(NOTE_OWNING_ID_TYPE_MAP).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection)) {
            return recordNoteResultSet.hasNext();
        }
    }

    /**
     * Required in order to leave output the same as when client explicitly set fields and to strip fields that are always selected.
     */
    private void removeAlwaysSelectFieldsFromJsonData() {
        // Runs only in getDocumentRowData; rows from the paged loop keep these fields.
        for (String filterField : this.alwaysSelectFields) {
            this.jsonData.remove(filterField);
        }
    }

    private static List<InterfaceHints> getWorkflowRecordLevelUIHints(final NwContext nwCtx, final BdmProcessor bdm, final String tableName, final Supplier<Document> liveRecordSupplier) throws NwException {
        final Document record = liveRecordSupplier.get();
        // Workflow hints require the row to have a workflow instance; without one the call fails.
        final Document workflowInstance = record.getDocument("znwWorkflowInstance");
        if (workflowInstance == null) {
            throw new NwSysDataAccessException(
                    NwSysDataAccessException.ErrorCode.ZNWWORKFLOW_INSTANCE_NOT_FOUND);
        }
        final String currentState = workflowInstance.getString("WorkflowCurrentState");
        final String currentStateType = workflowInstance.getString("WorkflowCurrentStateType");

        // Empty state values are logged, not rejected; the cube lookup then runs with them anyway.
        if (StringUtils.isEmpty(currentState) || StringUtils.isEmpty(currentStateType)) {
            NwServerLogger.error(() -> String.format("WorkflowCurrentState or WorkflowCurrentStateType is empty when attempting to find Cube Restricted Fields. (table = %s, WorkflowCurrentState = %s, WorkflowCurrentStateType = %s).", tableName, currentState, currentStateType));
        }
        final Set<String> fieldNames = CubeCacheManager.getRestrictedFields(nwCtx, tableName, currentState, currentStateType);
        final List<InterfaceHints> result = new ArrayList<>();

        // Each restricted field found in the table's dictionary becomes a DisableField hint.
        // Schema Lookup fields are renamed with their primary field, e.g. Customer with primary
        // Name becomes "Customer_Name", and are skipped when they have no primary field.
        for (String field : fieldNames) {
            if (bdm.getDictItems().get(field) != null) {
                if (StringUtils.equals(bdm.getDictItems().get(field).getType(), "Schema Lookup")) {
                    if ((bdm.getSchemaLookupList().get(field) != null) && !StringUtils.isEmpty(bdm.getSchemaLookupList().get(field).getPrimaryField())) {
                        String lookupField = bdm.getSchemaLookupList().get(field).getPrimaryField();
                        field = field + "_" + lookupField;
                    } else {
                        continue;
                    }

                }

                result.add(new InterfaceHints.Builder().setSchema(bdm.getbdmName()).setField(field).addHintType("DisableField").build());
            }
        }

        return result;
    }

    private void processSecuredData() throws NwException {
        // Masking can be turned off through the context; otherwise encrypted fields are masked in
        // the current row.
        if (!this.nwCtx.isSkipMaskEncryptedFields()) {
            EncryptedFieldsUtils.maskSecureFields(this.nwCtx, this.bdm, this.jsonData);
        }
    }

    private void processRestrictedFields() {
        if ((this.restrictedFieldsSet != null) && !this.restrictedFieldsSet.isEmpty()) {

            for (final RestrictedField field : this.restrictedFieldsSet) {
                if (field != null) {
                    // With a replacement option, the value is taken out first and only string
                    // values are put back. "Full" stores the replace text; "Mask" keeps the last
                    // four characters, so "555123456" becomes "*3456" and "1234" stays "1234".
                    // Other options and non-strings leave the field removed.
                    if(!StringUtils.isEmpty(field.getReplacementOptions())) {
                        Object result = jsonData.remove(field.getFilterDataItemName());
                        if(!(result instanceof String)) {
                            continue;
                        }
                        if(field.getReplacementOptions().equals("Full")) {
                            this.jsonData.put(field.getFilterDataItemName(), field.getReplaceText());
                        } else if(field.getReplacementOptions().equals("Mask")) {
                            String resultString = (String)result;
                            if (resultString.length() <= 4) {
                                this.jsonData.put(field.getFilterDataItemName(), resultString);
                            } else {
                                this.jsonData.put(field.getFilterDataItemName(), "*"+ resultString.substring(resultString.length()-4));
                            }
                        }
                    } else {
                        // A restricted field with no replacement option is simply removed.
                        this.jsonData.remove(field.getFilterDataItemName());
                    }
                }
            }

        }

        // Restrictions also remove derived columns: the aggregate, dotted-composite and
        // last-segment-composite columns built from a restricted base field.
        if ((this.aggregateRestrictedFieldMap != null) && !this.aggregateRestrictedFieldMap.isEmpty()) {
            for (final RestrictedField field : this.restrictedFieldsSet) {
                if (this.aggregateRestrictedFieldMap.get(field.getFilterDataItemName()) != null) {
                    this.jsonData.remove(this.aggregateRestrictedFieldMap.get(field.getFilterDataItemName()));
                }
            }
        }

        if ((this.compositeRestrictedFieldMap != null) && !this.compositeRestrictedFieldMap.isEmpty()) {
            for (final RestrictedField field : this.restrictedFieldsSet) {
                if (this.compositeRestrictedFieldMap.get(field.getFilterDataItemName()) != null) {
                    this.jsonData.remove(this.compositeRestrictedFieldMap.get(field.getFilterDataItemName()));
                }
            }
        }

        if ((this.compositeRestrictedFieldMapOld != null) && !this.compositeRestrictedFieldMapOld.isEmpty()) {
            for (final RestrictedField field : this.restrictedFieldsSet) {
                if (this.compositeRestrictedFieldMapOld.get(field.getFilterDataItemName()) != null) {
                    this.jsonData.remove(this.compositeRestrictedFieldMapOld.get(field.getFilterDataItemName()));
                }
            }
        }
    }

    private void expandSubTableMain() throws NwException {
        if (this.bdmUse.getHasMainList()) {
            // Sub-table reads skip row security so child rows of a visible header are not hidden;
            // the previous flag is restored in finally even when a nested fetch fails.
            final boolean priorValue = this.nwCtx.isSkipRowSecurity();

            try {
                // System skip security.
                this.nwCtx.setSkipRowSecurity(true);
                for (final String entry : this.bdmUse.getMainList()) {
                    boolean skipThisSubTable = false;
                    // Not security to avoid complete denial
                    for (final RestrictedField field : this.restrictedFieldsSet) {
                        if (StringUtils.equals(entry, field.getFilterDataItemName())) {
                            skipThisSubTable = true;
                            break;
                        }
                    }
                    this.jsonData.remove("entry");
                    if (skipThisSubTable) {
                        continue;
                    }
                    // With an explicit select list, only the sub-tables named in it are expanded.
                    if (this.queryStatement.hasSelectFields() && !this.queryStatement.selectFieldListContainsField(entry)) {
                        continue;
                    }

                    final Document queryMain = new Document("nwHeaderId", this.jsonData.getString("nwId"));

                    // Sub-table rows are capped at 700, or 1000 for the special Lookups entries.
                    int limit = NwFetch.MAX_RESULT_SIZE - 300;
                    if (this.object.equals("Lookups") && SubTableMainExpansion.SPECIAL_LOOKUPS.contains(this.jsonData.getString("LookupName"))) {
                        limit = NwFetch.MAX_RESULT_SIZE;
                    }
                    // Children are matched on nwHeaderId and ordered by InternalSeq; the template
                    // flag follows the parent fetch.
                    final QueryGenerator queryGen = new QueryGenerator(queryMain, List.of("InternalSeq"), null, null, 0, limit, false, fetchSpec.isTemplateFetch());
                    // The nested fetch runs the full pipeline, including its own sub-table
                    // expansion, and is closed by try-with-resources.
                    try (NwFetch fetchR = new NwFetch(this.nwCtx, entry).setQuery(queryGen).setGetResultSize(false)) {
                        fetchR.setSkipUIHints(true);

                        if (fetchR.fetch().getRows() != 0) {
                            this.jsonData.put(entry, fetchR.getjsonDataList());
                        } else {
                            // An empty sub-table becomes an empty list, except LookupKeys and
                            // AssignedRoles, which are left out of the row.
                            if (!StringUtils.equalsAny(entry, "LookupKeys", "AssignedRoles")) {
                                this.jsonData.put(entry, new ArrayList<>());
                            }
                        }
                    }
                }
            } finally {
                this.nwCtx.setSkipRowSecurity(priorValue);
            }
        }
    }

    private void loadMetadataInfo() throws NwException {

        // In application mode, rows from LogicBlocks and Applications get GenerationStatus and
        // GenerationDate from the generation tables for the current zone.
        if (StringUtils.equalsAny(this.object, "LogicBlocks", "Applications") && (this.application != null)) {
            Document stampDoc;
            final boolean isApp = StringUtils.equals(this.object, "Applications");
            if (isApp) {
                // For an id query on Applications, the application schema is also loaded into the
                // row.
                if (idquery){
                    final ApplicationsSchemaLoader appLoader = new ApplicationsSchemaLoader();
                    appLoader.loadSchema(this.nwCtx,this.jsonData, false);
                }
                stampDoc = NwFetch.getStamp(this.nwCtx, DataUtils.getDocString(this.jsonData, "ApplicationName", ""), DataUtils.getDocString(this.jsonData, "Lifecycle", ""), this.nwCtx.getZoneData().getGenerationZoneKey(), DataUtils.getDocString(this.jsonData, "nwTenantStripe", ""));
            } else {
                stampDoc = NwFetch.getLogicBlock(this.nwCtx, DataUtils.getDocString(this.jsonData, "LogicBlock", ""), DataUtils.getDocString(this.jsonData, "Lifecycle", ""), this.nwCtx.getZoneData().getGenerationZoneKey(), false);
            }
            if (stampDoc != null) {
                this.jsonData.put("GenerationStatus", DataUtils.getDocString(stampDoc, "GenerationStatus", ""));
                this.jsonData.put("GenerationDate", NwDateUtils.toISODateTime(DataUtils.getDocString(stampDoc, "GenerationDate", "")));
            } else {
                // Without a generation record the status is "Disabled" and any date is removed.
                this.jsonData.put("GenerationStatus", "Disabled");
                this.jsonData.remove("GenerationDate");
            }

        } else {
            // TableSchemas rows fetched with expand get their field lists expanded, using the join
            // path for Join schemas.
            if (this.fetchSpec.isExpand() && this.object.equals("TableSchemas")) {
                if ((this.jsonData.getString("TableSchemaType") != null) && this.jsonData.getString("TableSchemaType").equals("Join")) {
                    this.expandJoinTable(this.nwCtx.getLifecycle());
                } else {
                    NwFetch.expandTable(this.nwCtx, this.nwCtx.getLifecycle(), this.jsonData, true);
                }

            }
        }
    }

    private void processAppData() throws NwException {
        // Without a current row nothing is written, so the data buffer stays empty.
        if (this.jsonData == null) {
            return;
        }
        this.userInterfaceHints = Collections.emptyList();
        // Async contexts get no hints and no data document.
        if (this.nwCtx.isAsync()){
            return;
        }
        Document dataDoc = null;
        // List fetches wrap every row; id queries wrap only the first row.
        if (!this.idquery) {
            dataDoc = new Document("Data", this.jsonDataList);
        } else {
            dataDoc = new Document("Data", this.jsonDataFirst);
        }

        // Rows pending insert get an empty hints list and return before anything is appended to
        // the data buffer.
        if ((this.jsonData != null) && StringUtils.equalsAny(this.jsonData.getString("nwNateDisposition"), NateDisposition.INSERTED.toString())) {
            dataDoc.put("UserInterfaceHints", new ArrayList<>());
            this.userInterfaceHints = new ArrayList<>();
            return;
        }

        final List<InterfaceHints> hints = new ArrayList<>();
        if (!this.skipUIHints && !this.bdm.isJoin()) {

            // Missing insert access hides the CREATE layout; a failing permission check just
            // leaves the hint out.
            try {
                final boolean insertAccess = this.nwCtx.getPermRole().hasAnyInsertAccess(this.nwCtx, this.bdm);
                if (!insertAccess) {
                    hints.add(new InterfaceHints.Builder().setSchema(this.object).setField("CREATE").addHintType("HideLayout").build());
                }
            } catch (final NwException ex) {
            }

            try {
                final boolean access = this.nwCtx.getPermRole().hasAnyDeleteAccess(this.nwCtx, this.bdm);
                if (!access) {
                    final InterfaceHints.Builder interfaceHint = new InterfaceHints.Builder().setSchema(this.object).addHintType("HideLayout");
                    // Detail tables hide DETAILROWDEL and other tables hide ROWDEL when the user
                    // has no delete access.
                    if (this.bdm.getTableType() == NwTableType.Detail) {
                        interfaceHint.setField("DETAILROWDEL");
                    } else {
                        interfaceHint.setField("ROWDEL");
                    }
                    hints.add(interfaceHint.build());
                }
            } catch (final NwException ex) {
            }

            // Each restricted field found in the dictionary gets DisableField and/or HideField.
            // HideField also applies when a replacement option left the field out of the row;
            // Schema Lookup fields use the Field_Primary name.
            for (final RestrictedField field : this.restrictedFieldsSet) {

                String fieldName = field.getFilterDataItemName();

                if (this.bdmUse.getDictItems().get(fieldName) != null) {

                    if (StringUtils.equals(this.bdmUse.getDictItems().get(fieldName).getType(), "Schema Lookup")) {
                        if ((this.bdmUse.getSchemaLookupList().get(fieldName) != null) && !StringUtils.isEmpty(this.bdmUse.getSchemaLookupList().get(fieldName).primaryField)) {
                            final String lookupField = this.bdmUse.getSchemaLookupList().get(fieldName).primaryField;
                            fieldName = fieldName + "_" + lookupField;
                        } else {
                            continue;
                        }

                    }
                    final InterfaceHints.Builder interfaceHint = new InterfaceHints.Builder().setSchema(this.object).setField(fieldName);
                    if (field.getDisableField()) {
                        interfaceHint.addHintType("DisableField");
                    }
                    if (field.getHideField() || (!StringUtils.isEmpty(field.getReplacementOptions()) && this.jsonData != null && !jsonData.containsKey(field.getFilterDataItemName()))) {
                        interfaceHint.addHintType("HideField");
                    }

                    // A field with neither flag set produces no hint.
                    if ((interfaceHint.getHintTypes() != null) && !interfaceHint.getHintTypes().isEmpty()) {
                        hints.add(interfaceHint.build());
                    }
                }
            }

            Document workflowInstanceDoc = null;
            if (this.jsonData != null) {
                workflowInstanceDoc = this.jsonData.getDocument("znwWorkflowInstance");
            }

            try {

                // Workflow app-level fields for the row's workflow are disabled; a missing
                // WorkflowName fails the check, which the empty catch then ignores.
                if (this.bdm.isWorkflowEnabled(this.nwCtx) && (workflowInstanceDoc != null)) {
                    final ZnwWorkflowInstance znwWorkflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class, workflowInstanceDoc);
                    final String workflowName = znwWorkflowInstance.getWorkflowName();
                    NwDebugUtils.requireNonEmpty(workflowName, "Invalid znwWorkflowInstance. Missing WorkflowName field: " + workflowInstanceDoc);
                    for (final String field : WorkflowUtilities.getWorkflowAppLevelUIHints(this.nwCtx, this.object, workflowName)) {
                        String fieldName = field;
                        if (this.bdmUse.getDictItems().get(fieldName) != null) {

                            if (StringUtils.equals(this.bdmUse.getDictItems().get(fieldName).getType(), "Schema Lookup")) {
                                if ((this.bdmUse.getSchemaLookupList().get(fieldName) != null) && !StringUtils.isEmpty(this.bdmUse.getSchemaLookupList().get(fieldName).primaryField)) {
                                    final String lookupField = this.bdmUse.getSchemaLookupList().get(fieldName).primaryField;
                                    fieldName = fieldName + "_" + lookupField;
                                } else {
                                    continue;
                                }

                            }

                            hints.add(new InterfaceHints.Builder().setSchema(this.object).setField(fieldName).addHintType("DisableField").build());
                        }

                    }
                }

            } catch (final NwException ex) {
            }

            Document detailWorkflowInstance = null;
            boolean replacedDetailWorkflowInstance = false;
            try {
                // For detail tables outside a dev zone, or on non-tenant tables, insert access is
                // checked against a generated workflow instance. The row's own instance is swapped
                // out and restored in finally.
                if ((this.bdm.getTableType() == NwTableType.Detail) && (!this.nwCtx.getZoneData().getDevZone(this.nwCtx) || (this.bdm.getBdmType() != BdmType.TENANT))) {
                    if (this.bdm.isWorkflowEnabled(this.nwCtx)) {
                        if ((this.jsonData.get("znwWorkflowInstance") != null) && (this.jsonData.get("znwWorkflowInstance") instanceof Document)) {
                            detailWorkflowInstance = this.jsonData.getDocument("znwWorkflowInstance");
                        }
                        this.jsonData.put("znwWorkflowInstance", PermissionsRoles.generateDetailWorkflowInstance(this.nwCtx, this.bdm, this.jsonData));
                        replacedDetailWorkflowInstance = true;
                    }

                    if (!this.nwCtx.getPermRole().hasInsertAccessBackwardsCompatiblity(this.nwCtx, this.jsonData, this.bdm)) {
                        hints.add(new InterfaceHints.Builder().setSchema(this.object).setField("DETAILROWADD").setHeaderDetail("Detail").addHintType("HideLayout").build());
                    }
                }
            } catch (final NwException ex) {
            } finally {
                if (replacedDetailWorkflowInstance) {
                    // Restores the saved instance; when the row had none as a Document the key is
                    // put back holding null.
                    this.jsonData.put("znwWorkflowInstance", detailWorkflowInstance);
                }
            }
        }

        // Id queries also get sparse hints for the row.
        if (this.idquery && this.jsonData != null) {
            hints.addAll(CustomizationUtils.buildSparseHints(this.nwCtx, this.object, this.jsonData));
        }

        dataDoc.put("UserInterfaceHints", InterfaceHints.getDocumentList(hints));
        this.userInterfaceHints = hints;
        // Stream mode returns the hints through getUserInterfaceHints but writes nothing to the
        // buffer.
        if (!this.isDirectStream) {
            this.data.append(dataDoc.toJson());
        }
    }

    public List<InterfaceHints> getUserInterfaceHints() {
        // Read-only view of the hints from the latest processAppData call.
        return Collections.unmodifiableList(this.userInterfaceHints);
    }

    private void processAppLookups() throws NwException {
        final OptInUtility optIn = OptInUtility.getOptInUtility();
        // The NTL opt-in switches both branches to the newer lookup loaders.
        final boolean tableLookupOptIn = optIn.isEnabled(nwCtx, "NTL");
        // With an application and a select-star, non-aggregate query, lookups load through the
        // application: Detail form for id or single fetches, List form otherwise.
        if ((this.application != null) && !queryStatement.hasAggregateFields() && queryStatement.isSelectStar()) {
            if (tableLookupOptIn) {
                application.loadLookupsNew(this.nwCtx, this.jsonData);
            } else {
                ClientTableLookupTypes tlType = ClientTableLookupTypes.Detail;
                if (!this.idquery && !this.fetchSpec.isSingleFetch()) {
                    tlType = ClientTableLookupTypes.List;
                }
                this.application.loadLookups(this.nwCtx, this.jsonData, tlType);
            }
        } else if (!queryStatement.isSelectStar() && !queryStatement.hasAggregateFields()){
            if (tableLookupOptIn) {
                String primaryTable = this.bdm.isJoin() ? this.bdm.getPrimaryJoinTable() : this.bdm.getbdmName();
                TableLookupExpander tableLookupExpander = new TableLookupExpanderBuilder()
                        .setBaseTable(primaryTable)
                        .setNwCtx(this.nwCtx)
                        .setNwFields(this.fetchSpec.getFields())
                        .build();
                tableLookupExpander.expandTableLookups(this.nwCtx, this.jsonData);
            } else {
                loadLookupsForSelectedFields();
            }
        }

        // Non-application paged rows are serialised here, after masking and lookups, so the JSON
        // text matches the final row.
        if ((this.application == null) && !queryStatement.hasAggregateFields() && !this.isDirectStream) {
            this.data.append(this.jsonData.toJson());
        }
    }

    private void loadLookupsForSelectedFields() throws NwException{
        final List<String> selectedFields = this.fetchSpec.getFields();
        if (selectedFields == null || selectedFields.isEmpty()){
            return;
        }

        for (String field : selectedFields) {
            // "$sl" fields and underscore-bearing fields without the "$ex" prefix are treated as
            // Base_Related lookups; composite fields are excluded.
            if (StringUtils.startsWith(field, "$sl") || (!StringUtils.startsWith(field, "$ex") && StringUtils.contains(field, '_'))){
                TableLookupProcessor tableLookupProcessor = buildTableLookupProcessor(field);
                ClientTableLookupTypes tlType = ClientTableLookupTypes.Detail;
                if (!this.idquery && !this.fetchSpec.isSingleFetch()) {
                    tlType = ClientTableLookupTypes.List;
                }
                // List-form fetches load lookups in array mode.
                final boolean arrayFetch = ClientTableLookupTypes.List.equals(tlType);
                tableLookupProcessor.loadTableLookups(this.nwCtx, this.jsonData, arrayFetch);
            }
        }
    }

    private TableLookupProcessor buildTableLookupProcessor(String field) throws NwException {
        // Example: "$sl_Customer_Name" becomes "Customer_Name", giving base Customer and related
        // Name.
        field = stripOffSL(field);
        String joinTable = "";
        // An optional Table$ prefix names a join table. Example: "Customers$Region_Name" gives
        // join table Customers and field Region_Name; more than one '$' is rejected.
        if (StringUtils.contains(field, '$')){
            String[] parts = field.split("\\$");
            if (parts.length != 2){
                throw new NwSysFetchException(
                        NwSysFetchException.ErrorCode.INVALID_JOIN_SYNTAX, field);
            }
            field = parts[1];
            joinTable = parts[0];
        }

        if (!StringUtils.contains(field, '_')){
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.INVALID_TABLE_LOOKUP_SYNTAX, field);
        }
        // Exactly one underscore is allowed, so "A_B_C" is rejected.
        String[] parts = field.split("_");
        if (parts.length != 2){
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.INVALID_TABLE_LOOKUP_SYNTAX, field);
        }

        String baseField = parts[0];
        String relatedField = parts[1];
        BdmProcessor realTableBdm = this.bdm;
        String searchBaseField = baseField;
        // Join fetches resolve the base field on the named join table, or on the primary join
        // table when none is named; the prefixed names are kept for matching row keys.
        if (this.bdm.isJoin() ){
            if (!StringUtils.isEmpty(joinTable)){
                realTableBdm = BdmProcessor.createBdmProcessor(this.nwCtx, joinTable);
                field = joinTable + "$" + field;
                searchBaseField = joinTable + "$" + baseField;
            } else{
                realTableBdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.bdm.getPrimaryJoinTable());
            }
        }
        final DataDictBuilder ddItem = realTableBdm.getDataItem(baseField);
        if (ddItem == null){
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.FIELD_NOT_ON_TABLE, baseField, realTableBdm.getbdmName());
        }
        final String relatedTable = ddItem.getBdmReference();
        if (StringUtils.isEmpty(relatedTable)){
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.MISSING_RELATED_SCHEMA, baseField);
        }

        // Table-lookup items join on nwId; other lookup types join on the related table's primary
        // type-ahead field.
        String relatedKeyField = null;
        if (StringUtils.equals(ddItem.getType(), DataItemType.TableLookup.toString())){
            relatedKeyField = "nwId";
        } else {
            final BdmProcessor relatedTableBdm = BdmProcessor.createBdmProcessor(this.nwCtx, relatedTable);
            relatedKeyField = TableLookupProcessor.getPrimaryTypeAheadField(realTableBdm, relatedTableBdm, ddItem.getName());
        }

        return new TableLookupProcessor.Builder()
                .isSubtableList(false)
                .isTableFetch(true)
                .isDetailFetch(true)
                .isRelatedKeyFieldShown(true)
                .subtableListName(null)
                .baseField(baseField)
                .relatedTable(relatedTable)
                .relatedKeyField(relatedKeyField)
                .application(null)
                .searchBaseField(searchBaseField)
                .relatedFieldsMap(Map.of(field, relatedField))
                .fetchValueMap(Map.of(field, relatedField))
                .build();
    }

    private static String stripOffSL(final String field){
        // Fields starting with '$' lose everything up to and including the first underscore; other
        // fields are returned unchanged.
        if (StringUtils.startsWith(field, "$")){
            return field.substring(field.indexOf('_') + 1, field.length());
        }

        return field;
    }

    /**
     * Rewrites a TableSchemas document's field list. Inline-schema items are replaced by that
     * schema's fields, and the original entry is kept, flagged MultiSegment, when the item is
     * multi-segment. System fields are appended unless the table is a Component.
     */
    public static void expandTable(final NwContext nwCtx, final String lifecycle, final Document doc, final boolean addSystem) throws NwException {
        List<Document> fields = null;
        final NwTableType tableType = NwTableType.getEnum(doc.getString("TableSchemaType"));

        if (tableType == NwTableType.Settings) {
            fields = doc.getDocumentList("SettingsFields");
        } else {
            fields = doc.getDocumentList("Fields");
        }
        final List<Document> newfields = new ArrayList<>();
        if (fields != null) {
            final List<String> items = new ArrayList<>();
            // All data items are read in one batch call; any item missing from the result fails
            // the expansion.
            for (final Document entry : fields) {
                items.add(entry.getString(ApplicationsSchemaLoader.getField()));
            }
            final Map<String, Document> itemMap = DataItemUtilities.readMultipleDataItems(nwCtx, items, lifecycle);
            for (final Document entry : fields) {
                final Document dataItem = itemMap.get(entry.getString(ApplicationsSchemaLoader.getField()));
                if (dataItem == null) {
                    throw new NwSysDataAccessException(
                            NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_DATA_ITEM, entry.getString(ApplicationsSchemaLoader.getField()), lifecycle);
                }

                if (StringUtils.equals(dataItem.getString(BdmProcessor.getDataItemType()), BdmProcessor.getSchemaInLine())) {
                    newfields.addAll(expandInline(nwCtx, doc, entry.getString(ApplicationsSchemaLoader.getField()), false, ""));
                    if (dataItem.getBoolean(BdmProcessor.getMultiSegment(), false)) {
                        entry.put(ApplicationsSchemaLoader.getMultiSegment(), true);
                        newfields.add(entry);
                    }
                    continue;
                }
                newfields.add(entry);
            }

            if (addSystem && (tableType != NwTableType.Component)) {
                newfields.addAll(NwFetch.addSystemInfo(nwCtx, false, ""));
            }
        }
        // Settings tables get the expanded list in both SettingsFields and Fields; when the source
        // list is null, Fields becomes an empty list.
        if (tableType == NwTableType.Settings) {
            doc.put("SettingsFields", newfields);
        }

        doc.put("Fields", newfields);
    }

    private void expandJoinTable(final String lifecycle) throws NwException {
        // First rebuilds Fields from the primary and join tables, then expands inline items one
        // data item at a time, tagging inline fields with their TableSchema.
        this.expandJoinTableFields();
        final List<Document> fields = this.jsonData.getDocumentList("Fields");
        final List<Document> newfields = new ArrayList<>();
        if (fields != null) {
            for (final Document entry : fields) {
                final Document dataItem = DataItemUtilities.readDataItem(this.nwCtx, entry.getString(ApplicationsSchemaLoader.getField()), lifecycle);
                if (StringUtils.equals(dataItem.getString(BdmProcessor.getDataItemType()), BdmProcessor.getSchemaInLine())) {
                    newfields.addAll(NwFetch.expandInline(this.nwCtx, this.jsonData, entry.getString(ApplicationsSchemaLoader.getField()), true, entry.getString("TableSchema")));
                    if (dataItem.getBoolean(BdmProcessor.getMultiSegment(), false)) {
                        newfields.add(entry);
                    }
                    continue;
                }
                newfields.add(entry);
            }
        }
        this.jsonData.put("Fields", newfields);

    }

    private static List<Document> expandInline(final NwContext nwCtx, final Document doc, final String schemaInLine, final boolean join, final String table) throws NwException {
        final List<Document> newfields = new ArrayList<>();
        try {
            try (MetadataQuery nwquery = new MetadataQuery()) {
                // Inline schemas are read from core metadata for the context's lifecycle; join
                // expansion tags each field with the owning table.
                nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", "TableSchema", schemaInLine, BdmType.TENANTCORE, tableSchemaFieldTypes);
                if (nwquery.hasNext()) {
                    final Document inLine = nwquery.getNextDocument();
                    if (inLine != null) {
                        final List<Document> fieldsLine = inLine.getDocumentList("Fields");
                        if (join && (fieldsLine != null)) {
                            for (final Document entry : fieldsLine) {
                                entry.put("TableSchema", table);
                                newfields.add(entry);
                            }
                        } else if (fieldsLine != null) {
                            newfields.addAll(fieldsLine);
                        }
                    }
                    // The inline schema's table group is merged into the parent document.
                    BdmProcessor.expandTableGroup(doc, inLine);
                }
            }
        } catch (final NwException ex) {
            // Any metadata failure becomes ERROR_EXPANDING_DATA_ITEM_GROUP for the inline schema
            // name.
            throw new NwSysFetchException(
                    NwSysFetchException.ErrorCode.ERROR_EXPANDING_DATA_ITEM_GROUP, schemaInLine);
        }
        return newfields;
    }

    /**
     * Loads the core system data-items from the znwSystemInfo table schema.
     *
     * @param nwCtx
     * @param join
     * @param table
     * @return
     * @throws NwException
     */
    private static List<Document> addSystemInfo(final NwContext nwCtx, final boolean join, final String table) throws NwException {
        final List<Document> newfields = new ArrayList<>();
        try {
            try (MetadataQuery nwquery = new MetadataQuery()) {
                nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", "TableSchema", "znwSystemInfo", BdmType.TENANTCORE, tableSchemaFieldTypes);
                if (nwquery.hasNext()) {
                    final Document inLine = nwquery.getNextDocument();
                    if (inLine != null) {
                        final List<Document> fieldsLine = inLine.getDocumentList("Fields");
                        if (fieldsLine != null) {
                            for (final Document entry : fieldsLine) {
                                // System fields listed as not returned are left out of the
                                // expanded list.
                                if (NwDbConstants.SYSTEM_FIELDS_NOT_RETURNED.contains(entry.getString("Field"))) {
                                    continue;
                                }
                                if (join) {
                                    entry.put("TableSchema", table);
                                }
                                newfields.add(entry);
                            }
                        }
                    }
                }
            }
        } catch (final NwException ex) {
            throw new NwSysFetchException(NwSysFetchException.ErrorCode.ERROR_ADDING_SYS_INFO);
        }
        return newfields;
    }

    private void expandJoinTableFields() {
        // Needs both a primary join schema and at least one join table; otherwise the field list
        // is left as stored.
        if (StringUtils.isEmpty(this.jsonData.getString("PrimaryJoinSchema"))) {
            return;
        }
        if ((this.jsonData.getDocumentList("JoinTables") == null) || this.jsonData.getDocumentList("JoinTables").isEmpty()) {
            return;
        }

        final List<String> tables = new ArrayList<>();
        final List<Document> fields = new ArrayList<>();
        tables.add(this.jsonData.getString("PrimaryJoinSchema"));
        for (final Document table : this.jsonData.getDocumentList("JoinTables")) {
            // Collection stops at the first join entry with no table name, so later entries are
            // ignored.
            if (StringUtils.isEmpty(table.getString("TableSchema"))) {
                break;
            }
            tables.add(table.getString("TableSchema"));
        }
        for (final String table : tables) {
            try {
                try (MetadataQuery nwqueryExpand = new MetadataQuery()) {
                    nwqueryExpand.loadSingleData(this.nwCtx, this.nwCtx.getLifecycle(), "TableSchemas", "TableSchema", table, BdmType.TENANTCORE, tableSchemaFieldTypes);
                    if (nwqueryExpand.hasNext()) {
                        final Document doc = nwqueryExpand.getNextDocument();
                        if (doc != null) {
                            final List<Document> fieldsLine = doc.getDocumentList("Fields");
                            if (fieldsLine != null) {
                                for (final Document entry : fieldsLine) {
                                    entry.put("TableSchema", table);
                                    fields.add(entry);
                                }
                            }
                        }
                    }
                    // Each joined table gets its own copy of the system fields, tagged with that
                    // table's name.
                    fields.addAll(NwFetch.addSystemInfo(this.nwCtx, true, table));
                }
            } catch (final Exception ex) {
                NwServerLogger.error("unable to expand TS with systeminfo ");
            }
        }
        this.jsonData.put("Fields", fields);
    }

    private static Document getLogicBlock(final NwContext nwCtx, final String app, final String life, final String zone, final boolean fallBack) {

        try {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {
                String table;
                // The fallback reads the generations table; fetch() always uses the status table.
                if (fallBack) {
                    table = "LogicBlocksGenerations";
                } else {
                    table = "LogicBlocksStatus";
                }

                final Document queryMap = new Document();
                queryMap.put("LogicBlock", app);
                queryMap.put("Lifecycle", life);
                queryMap.put("Zone", zone);

                try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                        .setStreamMode(true)
                        .setFilterCriteria(queryMap)
                        .setFields(Arrays.asList("GenerationStatus", "GenerationDate"))
                        .build()
                        .execute(conn)) {
                    if (resultSet.hasNext()) {
                        return resultSet.next();
                    }
                    return null;
                }
            }
        } catch (final NwException ex) {
            // Failures are logged and give null, which loadMetadataInfo shows as "Disabled".
            NwServerLogger.error(() -> "Failed to get logic block: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        }
        return null;
    }

    private static Document getStamp(final NwContext nwCtx, final String app, final String life, final String zone, final String tenant) throws NwException {

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {
            final Document queryMap = new Document();
            queryMap.put("nwTenantStripe", tenant);
            queryMap.put("ApplicationName", app);
            queryMap.put("Lifecycle", life);
            queryMap.put("Zone", zone);

            // Tenancy is skipped, and the tenant stripe is matched explicitly through the filter
            // instead.
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "ApplicationsGeneration").setStreamMode(true).setSkipTenancy(true).setFilterCriteria(queryMap).build().execute(conn)) {
                if (resultSet.hasNext()) {
                    return resultSet.next();
                }
                return null;
            }
        }
    }

    /**
     * Turns a schema-lookup value (an nwId) into the related record's primary field. It gives null
     * for null input or a field with no lookup, "" when no record matches, and a translation
     * object for translatable fields.
     */
    Object processTableLookups(final String field, final Object value) throws NwException {
        if ((field == null) || (value == null)) {
            return null;
        }

        final BdmProcessor.SchemaLookups info = this.bdm.getSchemaLookupList().get(field);

        if (info != null) {

            final Document queryLookup = new Document();
            queryLookup.put("nwId", value.toString());

            final QueryGenerator queryGen = new QueryGenerator(this.nwCtx, queryLookup, null, List.of(info.primaryField), 0, 1);
            final boolean priorValue = this.nwCtx.isSkipRowSecurity();

            // The nested fetch has no count and no primary-index sort; row security is skipped
            // only while it runs and is restored in finally.
            try (NwFetch fetchR = new NwFetch(this.nwCtx, info.table).setQuery(queryGen).setGetResultSize(false).setAddOrderBy(false)) {
                this.nwCtx.setSkipRowSecurity(true);
                if (this.useConnection != null) {
                    fetchR.setUseConnection(this.useConnection);
                }
                if (fetchR.fetch().getRows() != 0) {
                    final Document relDoc = fetchR.getjsonData();

                    final BdmProcessor bdmForRelatedTable = BdmProcessor.createBdmProcessor(this.nwCtx,info.table);
                    if (bdmForRelatedTable.getTranslatableFieldNames().contains(info.primaryField)) {
                        return TranslatableTextProcessor.getTranslationObjectForRelatedField(this.nwCtx, relDoc.get(info.primaryField), bdmForRelatedTable);
                    }
                    return relDoc.get(info.primaryField);
                }
                return "";
            } finally {
                this.nwCtx.setSkipRowSecurity(priorValue);
            }
        }
        return null;
    }

    /**
     * Checks whether nwId should be added to the sort clause. Counts the records
     * first when the result size is not known yet; nwId is only added below
     * MAX_RESULT_SIZE records.
     *
     * @param connection The connection to use (updating result size field if necessary).
     * @return TRUE if we can add NwId to fetchSpec, false otherwise.
     * @throws NwException
     */
    private boolean addNwIdSort(final NwDbConnection connection) throws NwException {

        // Any of these conditions rules out the nwId sort before any count runs: id query, no
        // application, logic-block run, neither flag set, aggregates, join, no non-default range,
        // distinct, or async.
        if (this.idquery || (this.application == null) || this.nwCtx.isRunningLB() || (!this.addNwIdToSort && !this.getResultSize) || this.queryStatement.hasAggregateFields() || this.bdm.isJoin() || (!this.hasStreamingRange && !this.fetchSpec.isHasNonDefaultRange()) || this.queryStatement.hasDistinctFields() || this.nwCtx.isAsync()) {
            return false;
        } else {

            // This count fills resultSize and sets fetchedResultSize, so processSelect skips its
            // own count afterwards.
            if (!this.fetchedResultSize) {
                this.resultSize = this.queryStatement.getRecordCount(connection);
                this.fetchedResultSize = true;
            }

            // Example: 999 counted rows allow the nwId sort, while 1000 do not.
            return (this.resultSize < MAX_RESULT_SIZE) && !this.queryStatement.hasAggregateFields() && !this.bdm.isJoin() && (this.hasStreamingRange || this.fetchSpec.isHasNonDefaultRange()) && !this.queryStatement.hasDistinctFields() && !this.nwCtx.isAsync();

        }
    }

    private void addSpecializationFamilyFilter(final String tableName) throws NwException {
        final Document famFilter = SpecializationUtils.buildSpecializationFilter(this.nwCtx, tableName);

        final Document filterCriteria = this.fetchSpec.getFilterCriteria();
        // Example: an existing filter F becomes {$and:[F, family]}; an empty filter is replaced by
        // the family filter alone.
        if (!ObjectUtils.isEmpty(filterCriteria)){
            this.fetchSpec.setFilterCriteria(new Document("$and", List.of(filterCriteria, famFilter)));
        } else {
            this.fetchSpec.setFilterCriteria(famFilter);
        }
    }

    /**
     * Turns the primary index into a sort list. Example: {Name: 1, Date: -1} gives ["Name",
     * "-Date"]; keys with non-integer values are skipped, and unknown items throw.
     */
    private void addPrimaryIndexSortToQueryStatement(final Document primarySort, final FetchSpecification fetchSpec) throws NwException{

        if (primarySort == null || primarySort.isEmpty()){
            return;
        }
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Object> entry : primarySort.entrySet()){
            String dataItemName = entry.getKey();

            if (StringUtils.isEmpty(dataItemName) || !(primarySort.get(dataItemName) instanceof Integer) ) {
                continue;
            }

            DataDictBuilder ddItem = this.bdm.getDictItems().get(dataItemName);
            if (ddItem == null){
                throw new NwSysFetchException(
                        NwSysFetchException.ErrorCode.DATA_ITEM_NOT_IN_TABLE, dataItemName, this.bdm.getbdmName());
            }

            // Name and address items sort on their object table's lookup field, e.g.
            // "-$ex_Contact:<lookupField>" for a descending Contact.
            if (StringUtils.equalsAnyIgnoreCase(ddItem.getType(), "name", "address") ){
                final String table = ddItem.getObjectSchema();
                final BdmProcessor bdmObject = BdmProcessor.createBdmProcessor(this.nwCtx, table);
                final String keyField = bdmObject.getLookupField();
                StringBuilder dataItemNameComposite = new StringBuilder();
                if (primarySort.getInteger(dataItemName) < 0){
                    dataItemNameComposite.append("-");
                }

                dataItemNameComposite.append("$ex_").append(dataItemName).append(":").append(keyField);
                result.add(dataItemNameComposite.toString());
            } else {
                StringBuilder dataItemNameString = new StringBuilder();
                if (primarySort.getInteger(dataItemName) < 0) {
                    dataItemNameString.append("-");
                }
                dataItemNameString.append(dataItemName);
                result.add(dataItemNameString.toString());
            }
        }
        // Replaces the spec's sort order; fetch() calls this only when no sort was given.
        fetchSpec.setSortOrder(result);
    }

    @SuppressWarnings("unchecked")
    private static boolean andWithOnlyNwIdFilter(final Document query) {
        if ((query != null) && (query.size() == 1)) {
            return (query.get("$and") != null) && (query.get("$and") instanceof List) && ((List<Document>) query.get("$and")).size() == 1 && ((List<Document>) query.get("$and")).get(0) instanceof Document && ((List<Document>) query.get("$and")).get(0).size() == 1 && ((List<Document>) query.get("$and")).get(0).containsKey("nwId");
        }
        return false;
    }

    /**
     * Loads the stored live (or template) version of a record on first get() and caches it,
     * bypassing pending-change processing; checked errors become runtime exceptions because
     * Supplier cannot throw them.
     */
    private static class LiveRecordSupplier implements Supplier<Document> {

        private final NwContext nwCtx;
        private final String table;
        private final String nwId;
        private Document record;
        private boolean isTemplate;

        public LiveRecordSupplier(final NwContext nwCtx, final String table, final String nwId) {
            this.nwCtx = nwCtx;
            this.table = table;
            this.nwId = nwId;
            this.record = null;
        }

        @Override
        public Document get() {
            // Caching means repeated hint builders cause only one query per record.
            if (this.record == null) {
                String nateId = isTemplate ? NateRecordType.TEMPLATE_NATE_ID : NateRecordType.LIVE_NATE_ID;

                final Document queryDoc = new Document();
                queryDoc.put("nwNateId", nateId);
                queryDoc.put("nwId", this.nwId);

                BdmProcessor bdm;
                try {
                    bdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.table);
                } catch (final NwException ex) {
                    throw new NwSupplierRunTimeException(ex, NwSupplierRunTimeException.ErrorCode.FETCH_THREW_EXCEPTION_IN_SUPPLIER);
                }

                try (NwDbConnection connection = NwDbConnection.getConnection(this.nwCtx, bdm.getBdmType()); NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(this.nwCtx, this.table).setFilterCriteria(queryDoc).setStreamMode(true).setSkipNateProcessing(true).build().execute(connection)) {

                    if (!resultSet.hasNext()) {
                        // A missing record fails hint building rather than returning null.
                        throw new NwSupplierRunTimeException(NwSupplierRunTimeException.ErrorCode.NWID_DOES_NOT_EXIST_IN_TABLE, this.table, this.nwId);
                    }
                    this.record = resultSet.next();

                } catch (final NwException ex) {
                    throw new NwSupplierRunTimeException(ex, NwSupplierRunTimeException.ErrorCode.FETCH_THREW_EXCEPTION_IN_SUPPLIER);
                }
            }
            return this.record;
        }

        public void setIsTemplate() {
            this.isTemplate = true;
        }
    }

    /**
     * Runs the main select on a separate thread so the count can proceed at the same time;
     * processSelect joins it and then reads the result set or the recorded exception.
     */
    public static class SelectThreadRunnable implements Runnable {
        private NwException e = null;
        private final NwDbQueryStatement queryStatement;
        private NwDbQueryResultSet resultSet;
        private final NwDbConnection conn;

        /**
         * @param conn conn
         * @param queryStatement queryStatement
         */
        SelectThreadRunnable(final NwDbConnection conn, final NwDbQueryStatement queryStatement) {
            this.conn = conn;
            this.queryStatement = queryStatement;
        }

        NwDbQueryResultSet getResultSet() {
            return this.resultSet;
        }

        NwException getException() {
            return this.e;
        }

        @Override
        public void run() {
            try {
                final NwContext nwContext = this.conn.getCtx();
                // Copies the request's logging context into this thread so its log lines carry the
                // tenant, user, zone, request id and engine.
                NwServerLogger.setContext(nwContext.getTenant(), nwContext.getUser(), nwContext.getZone(), nwContext.isForceLoglevel());
                NwServerLogger.setRequestId(nwContext.getRequestId());
                NwServerLogger.setEngineContext(nwContext.getEngine());

                this.resultSet = this.queryStatement.execute(this.conn);
            } catch (final NwException ex) {
                this.e = ex;
            }
        }

    }

}
