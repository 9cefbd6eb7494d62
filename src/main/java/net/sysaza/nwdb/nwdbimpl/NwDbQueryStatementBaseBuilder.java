package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwSupplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Helper class that builds and populates an {@link NwDbQueryStatementImpl} instance.
 */
public abstract class NwDbQueryStatementBaseBuilder {

    /**
     * List properties and filterCriteria may stay null; build() hands them unchanged to
     * StatementParserUtils.
     */
    private List<String> fields;
    private List<String> distinct;
    private Document filterCriteria;
    private List<String> sortOrder;
    private List<String> groupBy;
    private Paging paging;
    private boolean streamMode;
    private boolean  isAudit;
    private final Map<String, BdmType> tableMap;
    private final List<SimpleJoinDef> joinDefList;
    private final String primaryTable;
    private NwDbFieldBuilder fieldBuilder;
    private boolean skipTenancy;
    private boolean skipNateProcessing;
    private boolean forUpdate;
    private boolean skipLocked;
    private boolean noWait;
    private boolean liveRecordsOnly;
    /**
     * Stays LIVE_NATE_ID unless setNateRecordTypeId is called, and is passed to the statement even
     * when Nate processing is skipped.
     */
    private NateRecordType.NateRecordTypeId nateRecordTypeId = NateRecordType.NateRecordTypeId.LIVE_NATE_ID;
    private final CloudDatabases cloudDb;
    protected final NwContext nwCtx;
    private final NwDbConstants.JoinType joinType;

    /**
     * Creates a new instance using the specified context.
     *
     * @param nwCtx  query context
     * @throws NwException if there is a problem with the query setup
     */
    protected NwDbQueryStatementBaseBuilder(NwContext nwCtx, CloudDatabases cloudDb,
            Map<String, BdmType> tableMap, String primaryTable, List<SimpleJoinDef> joinDefList,
            NwDbConstants.JoinType joinType)
            throws NwException {
        // joinType is not checked because the high-level builder passes null for a table that is
        // not a join. An empty primaryTable fails here, before anything is built.
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in NwDbQueryStatementBaseBuilder!");
        Objects.requireNonNull(cloudDb,
                "Error : cloudDb is null in NwDbQueryStatementBaseBuilder!");
        Objects.requireNonNull(tableMap,
                "Error : tableMap is null in NwDbQueryStatementBaseBuilder!");
        Objects.requireNonNull(joinDefList,
                "Error : joinDefList is null in NwDbQueryStatementBaseBuilder!");
        if (StringUtils.isEmpty(primaryTable)) {
            throw new NwSysQueryException(
                    NwSysQueryException.ErrorCode.PRIMARY_TABLE_EMPTY_IN_NW_DB_QUERY_STATEMENT_BASE_BUILDER);
        }
        this.tableMap = tableMap;
        this.joinDefList = joinDefList;
        this.primaryTable = primaryTable;
        this.cloudDb = cloudDb;
        this.nwCtx = nwCtx;
        this.joinType = joinType;
    }

    /**
     * Sets the "fields" property. May be null.
     *
     * @param fields  the fields property
     */
    protected NwDbQueryStatementBaseBuilder setFields(List<String> fields) {
        this.fields = fields;
        return this;
    }

    /**
     * Sets the "distinct" property. May be null.
     *
     * @param distinct  the distinct field property
     */
    protected NwDbQueryStatementBaseBuilder setDistinct(List<String> distinct) {
        this.distinct = distinct;
        return this;
    }

    /**
     * Sets the "groupBy" property. May be null.
     *
     * @param groupBy  the groupBy property
     */
    protected NwDbQueryStatementBaseBuilder setGroupBy(List<String> groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    /**
     * Sets the "filterCriteria" property. May set this only once. May be null.
     *
     * @param filterCriteria  the filterCriteria property
     * @throws NwException if this method has already been called or if there is an error
     *     in filterCriteria
     */
    protected NwDbQueryStatementBaseBuilder setFilterCriteria(Document filterCriteria)
            throws NwException {
        // Only a non-null value locks the filter. setFilterCriteria(null) followed by
        // setFilterCriteria(doc) succeeds, but two non-null calls throw
        // FILTER_CRITERIA_ALREADY_SET.
        if (this.filterCriteria != null) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FILTER_CRITERIA_ALREADY_SET);
        }
        this.filterCriteria = filterCriteria;
        return this;
    }

    /**
     * Sets the "sortOrder" property. May be null.
     *
     * @param sortOrder  the sortOrder property
     */
    protected NwDbQueryStatementBaseBuilder setSortOrder(List<String> sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Sets the "paging" property. May be null if stream mode is true and vice versa.
     *
     * @param paging  the paging information
     */
    protected NwDbQueryStatementBaseBuilder setPaging(Paging paging) {
        // Not checked here; build() rejects a null paging unless stream mode is on.
        this.paging = paging;
        return this;
    }

    /**
     * Sets the "streamMode" property.
     *
     * @param streamMode  the streamMode property
     */
    protected NwDbQueryStatementBaseBuilder setStreamMode(boolean streamMode) {
        this.streamMode = streamMode;
        return this;
    }

    /**
     * Sets the "isAudit" property.
     *
     * @param isAudit  the isAudit property
     */
    protected NwDbQueryStatementBaseBuilder setIsAudit(boolean isAudit) {
        this.isAudit = isAudit;
        return this;
    }

    /**
     * Sets the "fieldBuilder" property.
     *
     * @param fieldBuilder  the field builder
     */
    protected NwDbQueryStatementBaseBuilder setFieldBuilder(NwDbFieldBuilder fieldBuilder) {
        // build() passes this builder to every StatementParserUtils call, so it should be set
        // before build().
        Objects.requireNonNull(fieldBuilder,
            "Error : fieldBuilder is null in setFieldBuilder!");
        this.fieldBuilder = fieldBuilder;
        return this;
    }

    /**
     * Sets the "skipTenancy" property. Set this (carefully) when you want to bypass the
     * usual tenancy filter that is applied to queries. Default value (if this method is
     * not called or is called with skipTenancy as false) is false.
     *
     * @param skipTenancy  the skipTenancy property
     */
    protected NwDbQueryStatementBaseBuilder setSkipTenancy(boolean skipTenancy) {
        this.skipTenancy = skipTenancy;
        return this;
    }

    /**
     * Sets the "skipNateProcessing" property. Do the same, if NO Nate processing is wanted.
     * By default Nate processing is done.
     *
     * @param skipNateProcessing  the skipNateProcessing property
     */
    protected NwDbQueryStatementBaseBuilder setSkipNateProcessing(boolean skipNateProcessing) {
        this.skipNateProcessing = skipNateProcessing;
        return this;
    }

    /**
     * Sets the "forUpdate" property, see {@link NwDbQueryStatement#forUpdate()}.
     *
     * @param forUpdate  the new forUpdate property
     */
    protected NwDbQueryStatementBaseBuilder setForUpdate(boolean forUpdate) {
        this.forUpdate = forUpdate;
        return this;
    }

    /**
     * Sets the "skipLocked" property, see {@link NwDbQueryStatement#skipLocked()}.
     *
     * @param skipLocked  the new skipLocked property
     */
    protected NwDbQueryStatementBaseBuilder setSkipLocked(boolean skipLocked) {
        this.skipLocked = skipLocked;
        return this;
    }

    /**
     * Sets the "noWait" property, see {@link NwDbQueryStatement#noWait()}.
     *
     * @param noWait  the new noWait property
     */
    protected NwDbQueryStatementBaseBuilder setNoWait(boolean noWait) {
        this.noWait = noWait;
        return this;
    }

    /**
     * Sets the "nateRecordTypeId" property, see {@link NwDbQueryStatement#getNateRecordTypeId()}.
     *
     * @param nateRecordTypeId  the new Nate record type ID property
     */
    protected NwDbQueryStatementBaseBuilder setNateRecordTypeId(
            NateRecordType.NateRecordTypeId nateRecordTypeId) {
        this.nateRecordTypeId = nateRecordTypeId;
        return this;
    }

    /**
     * Sets the "liveRecordsOnly" property, see {@link NwDbQueryStatementImpl#isLiveRecordsOnly()}.
     *
     * @param liveRecsOnly  the new liveRecordsOnly property
     */
    protected NwDbQueryStatementBaseBuilder setLiveRecordsOnly(
            boolean liveRecsOnly) {
        this.liveRecordsOnly = liveRecsOnly;
        return this;

    }

    /**
     * Constructs and returns a NwDbQueryStatementImpl instance using the information passed in to
     * the builder thus far.
     *
     * @return the fully built NwDbQueryStatementImpl instance
     * @throws NwException if an error occurs during construction of the instance
     */
    protected NwDbQueryStatement build() throws NwException {
        // The base statement comes first. Joins are added before the user filter and the sort,
        // group-by, select and distinct lists, so each later step works on a statement that
        // already holds the joins.
        NwDbQueryStatementImpl result = buildBaseQueryStatement();
        // handle joins
        if (joinDefList != null && !joinDefList.isEmpty()) {
            StatementParserUtils.addBaseJoinStatements(nwCtx, joinDefList, tableMap, fieldBuilder,
                    result, skipTenancy, skipNateProcessing);
        }
        StatementParserUtils.setUserFilter(filterCriteria, fieldBuilder, result);
        StatementParserUtils.addToSortList(sortOrder, fieldBuilder, result);
        StatementParserUtils.addToGroupByFieldList(groupBy, fieldBuilder, result);
        StatementParserUtils.addToSelectAndAggregateFieldList(fields, fieldBuilder, result);
        StatementParserUtils.addToDistinctFieldList(distinct, fieldBuilder, result);
        return result;
    }

    /**
     * Constructs the base query statement and populates the various mandatory (and a few optional)
     * parts inside so that the instance can be further filled by other builder methods.
     *
     * @return the base query statement
     * @throws NwException if any error occurs during construction
     */
    private NwDbQueryStatementImpl buildBaseQueryStatement() throws NwException {
        if (StringUtils.isEmpty(primaryTable)) {
            throw new NwSysQueryException(
                NwSysQueryException.ErrorCode.TABLE_NAME_EMPTY_IN_BUILD_BASE_QUERY_STATEMENT);
        }
        // Paging, stream mode or both must be present. Stream mode with null paging keeps limit
        // and offset at 0. When paging is set, its limit and offset are used even in stream mode.
        if (paging == null && !streamMode) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.PAGING_NULL_OR_STREAM_MODE_FALSE);
        }
        Objects.requireNonNull(tableMap,
                "Error : tableMap is null in buildBaseQueryStatement!");
        // The primary table must have an entry in tableMap. For a join BDM this is the first join
        // table, which the high-level builder always puts in the map.
        Objects.requireNonNull(tableMap.get(primaryTable),
                "Error : the BdmType is null for table " + primaryTable
                    + " in buildBaseQueryStatement!");
        Objects.requireNonNull(nwCtx,
                "Error : context is null in buildBaseQueryStatement!");
        Objects.requireNonNull(cloudDb,
                "Error : cloudDb is null in buildBaseQueryStatement!");
        int limit = 0;
        int offset = 0;
        if (paging != null) {
            limit = paging.getLimit();
            offset = paging.getOffset();
        }
        // The schema is resolved from the primary table's BdmType alone; joined tables do not
        // affect it.
        String schema = SchemaFinder.getSchema(
                cloudDb.getCloudAuthSchema(),
                cloudDb.getCloudSchema(),
                cloudDb.getDbSchema(),
                cloudDb.getCoreSchema(),
                cloudDb.getCloudCentral(),
                tableMap.get(primaryTable));
        // These defaults apply when Nate processing is skipped: empty sets, an empty stack and the
        // live Nate id. The live id makes pendingRecordsExistOnTable false.
        Set<String> pendingRows = Collections.emptySet();
        Deque<ContainerFilterInfo> containerFilterInfoStack = new ArrayDeque<>();
        Set<String> excludeDispositions = Collections.emptySet();
        String nateId = NateRecordType.LIVE_NATE_ID;
        Set<String> pendingRowIds = Collections.emptySet();
        if (!skipNateProcessing) {
            NateQuerySupport nateQuerySupport =
                NateService.getService().getNateQuerySupport(nwCtx);
            pendingRows = nateQuerySupport.getPendingUpdatesAndDeletes(nwCtx, primaryTable);
            containerFilterInfoStack = nateQuerySupport.getNateContainerFilterInfo(
                nwCtx, primaryTable);
            excludeDispositions = nateQuerySupport.getFetchExcludeDispositions(nwCtx);
            nateId = nateQuerySupport.getFetchNateId(nwCtx);
            pendingRowIds = nateQuerySupport.getPendingRowIds(nwCtx, primaryTable);
        }
        // Lazy: building the statement requests no connection. One is requested only when the
        // statement calls this supplier, using the primary table's BdmType.
        NwSupplier<NwDbConnection> connectionSupplier = () -> NwDbConnection.getConnection(nwCtx,
            tableMap.get(primaryTable));
        // Pending records exist only when the fetch Nate id is not LIVE_NATE_ID and the pending
        // row id set is non-empty. For example, a non-live id with an empty set gives false.
        return new NwDbQueryStatementImpl.Builder()
                .setTableName(primaryTable)
                .setSchema(schema)
                .setTenant(nwCtx.getTenant())
                .setBaseTenant(nwCtx.getBaseTenant())
                .setParentTenant(nwCtx.getParentTenant())
                .setBdmType(tableMap.get(primaryTable))
                .setPendingRows(pendingRows)
                .setContainerFilterInfoStack(containerFilterInfoStack)
                .setExcludeDispositions(excludeDispositions)
                .setPendingRecordsExistOnTable(
                    !StringUtils.equals(nateId, NateRecordType.LIVE_NATE_ID)
                        && !CollectionUtils.isEmpty(pendingRowIds))
                .setLimit(limit)
                .setOffset(offset)
                .setStreamMode(streamMode)
                .setSkipTenancy(skipTenancy)
                .setSkipNateProcessing(skipNateProcessing)
                .setForUpdate(forUpdate)
                .setSkipLocked(skipLocked)
                .setNoWait(noWait)
                .setCloudDb(cloudDb)
                .setIsAudit(isAudit)
                .setJoinType(joinType)
                .setConnectionSupplier(connectionSupplier)
                .setNateRecordTypeId(nateRecordTypeId)
                .setLiveRecordsOnly(liveRecordsOnly)
                    .setLocale(nwCtx.getLocale())
                .build();
    }
}
