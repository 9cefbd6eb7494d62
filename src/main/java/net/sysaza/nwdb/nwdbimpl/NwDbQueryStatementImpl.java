/*
 * Builds PostgreSQL SELECT text for a primary table with optional joins and runs it over JDBC. The
 * nested Builder checks required settings and derives tenant and nate filters plus an initial
 * tenant sort. Callers then add select, DISTINCT ON, aggregate, GROUP BY, sort and join pieces to
 * the statement. Rendering validates these pieces, which can trim or clear the sort and add nwId
 * select fields, joins the clauses together and appends bind values to a list in placeholder
 * order. execute binds that list into a PreparedStatement and wraps the result, while
 * getRecordCount runs a capped COUNT(*) wrapper and caches the number until the next execute. Both
 * apply any matching join-collapse override on the connection and reset it when done, though
 * execute skips the reset after an SQL error.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.NwSysDbConnectionException;
import net.sysaza.nwdb.jdbc.NwDbConnectionOperations;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;
import net.sysaza.utilities.function.NwSupplier;
import net.sysaza.utilities.telemetry.session.DbTransactionTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Holds one query's mutable state: the table list whose first entry is the primary table aliased
 * "a", the combined filter, the sort list, and the field lists for select, DISTINCT ON, aggregates
 * and GROUP BY. Callers add to these lists after build(). Every render can change them by adding
 * nwId select fields, clearing or trimming the sort, or dropping null fields, so the lists read
 * after rendering can differ from what the caller added.
 */
public class NwDbQueryStatementImpl implements NwDbQueryStatement {
    /**
     * Collects settings for a statement. build() checks the required ones and derives the tenant
     * filter, tenant sort and nate filter before handing everything to the private constructor.
     * Unset ints stay 0 and unset booleans stay false, so a statement built without setLimit has
     * limit 0.
     */
    public static class Builder {
        private String tableName;
        private String schema;
        private BdmType bdmType;
        private String tenant;
        private String baseTenant;
        private String parentTenant;
        /**
         * Defaults to live records. The value is passed both to the nate filter and to the
         * statement.
         */
        private NateRecordType.NateRecordTypeId nateRecordTypeId = NateRecordType.NateRecordTypeId.LIVE_NATE_ID;
        private NwDbConstants.JoinType joinType;
        /**
         * These three collections are consumed only by NwDbNateFilter.buildNateFilter inside
         * build(), and only when nate processing is not skipped. The statement itself never stores
         * them.
         */
        private Deque<ContainerFilterInfo> containerFilterInfoStack;
        private Set<String> pendingRows;
        private Set<String> excludeDispositions;
        /**
         * Limit and offset are copied into the statement. A limit of 0 also selects the larger
         * default fetch size at execution time.
         */
        private int limit;
        private int offset;
        private boolean streamMode;
        private boolean isAudit;
        private boolean forUpdate;
        private boolean noWait;
        private boolean skipLocked;
        /**
         * When true, build() passes a null nate filter to NwDbFilter and ignores the container,
         * pending-row and disposition settings.
         */
        private boolean skipNateProcessing = false;
        /**
         * When true, tenant, base tenant and bdmType are not required, and neither the tenant
         * filter nor the tenant sort is added.
         */
        private boolean skipTenancy = false;
        private boolean liveRecordsOnly = false;
        private boolean pendingRecordsExistOnTable;
        private CloudDatabases cloudDb;
        /**
         * Needed only by execute(NwConsumer). The execute and getRecordCount overloads that take a
         * connection never read it.
         */
        private NwSupplier<NwDbConnection> connectionSupplier;
        private Locale locale;
        
        public Builder setSkipNateProcessing(boolean skipNateProcessing) {
            this.skipNateProcessing = skipNateProcessing;
            return this;
        }
        
        public Builder setSkipTenancy(boolean skipTenancy) {
            this.skipTenancy = skipTenancy;
            return this;
        }
        
        /**
         * Rejects a null or empty schema at set time. build() checks again because a setter that
         * was never called leaves the field null.
         */
        public Builder setSchema(String schema) throws NwException {
            if (StringUtils.isEmpty(schema)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.SCHEMA_EMPTY_IN_SET_SCHEMA);
            }
            this.schema = schema;
            return this;
        }
        
        public Builder setTableName(String tableName) throws NwException {
            if (StringUtils.isEmpty(tableName)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.TABLE_NAME_EMPTY_IN_SET_TABLE_NAME);
            }
            this.tableName = tableName;
            return this;
        }
        
        public Builder setBdmType(BdmType bdmType) {
            Objects.requireNonNull(bdmType, "Error : bdmType is null in setBdmType!");
            this.bdmType = bdmType;
            return this;
        }
        
        /**
         * Tenant is checked here when set, but build() requires it only when tenancy is not
         * skipped.
         */
        public Builder setTenant(String tenant) throws NwException {
            if (StringUtils.isEmpty(tenant)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.TENANT_EMPTY_IN_SET_TENANT);
            }
            this.tenant = tenant;
            return this;
        }
        
        public Builder setBaseTenant(String baseTenant) throws NwException {
            if (StringUtils.isEmpty(baseTenant)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.BASE_TENANT_EMPTY_IN_SET_BASE_TENANT);
            }
            this.baseTenant = baseTenant;
            return this;
        }
        
        /**
         * Unlike tenant and base tenant, the parent tenant may be null or empty. It is passed as
         * given to the tenant filter.
         */
        public Builder setParentTenant(String parentTenant) {
            this.parentTenant = parentTenant;
            return this;
        }
        
        public Builder setPendingRows(Set<String> pendingRows) {
            this.pendingRows = pendingRows;
            return this;
        }
        
        public Builder setContainerFilterInfoStack(Deque<ContainerFilterInfo> containerFilterInfoStack) {
            this.containerFilterInfoStack = containerFilterInfoStack;
            return this;
        }
        
        public Builder setExcludeDispositions(Set<String> exeDispos) {
            this.excludeDispositions = exeDispos;
            return this;
        }
        
        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }
        
        public Builder setOffset(int offset) {
            this.offset = offset;
            return this;
        }
        
        public Builder setStreamMode(boolean streamMode) {
            this.streamMode = streamMode;
            return this;
        }
        
        public Builder setIsAudit(boolean isAudit) {
            this.isAudit = isAudit;
            return this;
        }
        
        public Builder setForUpdate(boolean forUpdate) {
            this.forUpdate = forUpdate;
            return this;
        }
        
        public Builder setNoWait(boolean noWait) {
            this.noWait = noWait;
            return this;
        }
        
        public Builder setSkipLocked(boolean skipLocked) {
            this.skipLocked = skipLocked;
            return this;
        }
        
        /**
         * Null is rejected here and again in build(). execute and getRecordCount compare the
         * connection's database with this value by reference.
         */
        public Builder setCloudDb(CloudDatabases cloudDb) {
            Objects.requireNonNull(cloudDb, "Error : cloudDb is null in Builder!");
            this.cloudDb = cloudDb;
            return this;
        }
        
        public Builder setJoinType(NwDbConstants.JoinType joinType) {
            this.joinType = joinType;
            return this;
        }
        
        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }
        
        /**
         * A null supplier fails at once with a NullPointerException rather than an NwException.
         */
        public Builder setConnectionSupplier(@NonNull NwSupplier<NwDbConnection> connectionSupplier) {
            this.connectionSupplier = Objects.requireNonNull(connectionSupplier,
                "Error: connectionSupplier is null in Builder!");
            return this;
        }
        
        public Builder setNateRecordTypeId(NateRecordType.NateRecordTypeId nateRecordTypeId) {
            this.nateRecordTypeId = nateRecordTypeId;
            return this;
        }
        
        public Builder setLiveRecordsOnly(boolean liveRecsOnly) {
            this.liveRecordsOnly = liveRecsOnly;
            return this;
        }
        
        public Builder setPendingRecordsExistOnTable(boolean pendingRecordsExistOnTable) {
            this.pendingRecordsExistOnTable = pendingRecordsExistOnTable;
            return this;
        }
        
        /**
         * Checks run in order: cloudDb, table name, schema, and then, unless tenancy is skipped,
         * tenant, base tenant and bdmType. Missing strings throw NwSysQueryException with a
         * builder-specific code. A missing cloudDb or bdmType throws NullPointerException through
         * requireNonNull.
         */
        public NwDbQueryStatementImpl build() throws NwException {
            Objects.requireNonNull(cloudDb, "Error : cloudDb is null in Builder!");
            if (StringUtils.isEmpty(tableName)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.TABLE_NAME_EMPTY_IN_STATEMENT_BUILDER);
            }
            if (StringUtils.isEmpty(schema)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.SCHEMA_EMPTY_IN_STATEMENT_BUILDER);
            }
            
            // The primary table always gets alias "a". The statement's alias counter starts at 'a'
            // and the constructor advances it to 'b', so any later table gets a different letter.
            NwDbTable dbTable = new NwDbTable(this.tableName, this.schema, "a");
            
            NwDbOperation tenantFilter = null;
            NwDbSortField tenantSort = null;
            if (!skipTenancy) {
                if (StringUtils.isEmpty(tenant)) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.TENANT_EMPTY_IN_STATEMENT_BUILDER);
                }
                if (StringUtils.isEmpty(baseTenant)) {
                    throw new NwSysQueryException(NwSysQueryException.ErrorCode.BASE_TENANT_EMPTY_IN_STATEMENT_BUILDER);
                }
                Objects.requireNonNull(bdmType, "Error : bdmType is null in query statement builder!");
                // The final argument is passed as false.
                tenantFilter = NwDbTenantUtils.buildTenantFilter(dbTable, bdmType, tenant, baseTenant,
                    parentTenant, false);
                tenantSort = NwDbTenantUtils.buildTenantSort(dbTable, bdmType);
            }
            
            // A fresh mutable list is used so that later addToSortList and addToStartOfSortList
            // calls, and the trimming done during validation, can change it. When tenancy applies,
            // the tenant sort is its first entry.
            List<NwDbSortParameter> sort = new ArrayList<>();
            if (tenantSort != null) {
                sort.add(tenantSort);
            }
            
            NwDbOperation nateFilter = null;
            if (!skipNateProcessing) {
                nateFilter = NwDbNateFilter.buildNateFilter(dbTable, this.containerFilterInfoStack, this.pendingRows,
                    this.pendingRecordsExistOnTable, this.excludeDispositions, this.nateRecordTypeId,
                    this.liveRecordsOnly);
            }
            
            // No user filter is set here; setUserFilter later adds one to this same NwDbFilter.
            return new NwDbQueryStatementImpl(dbTable, new NwDbFilter(tenantFilter, nateFilter, null), sort, this);
        }
    }
    
    /**
     * The first element is the primary table and is the only one rendered after FROM. Tables
     * appended by addNwDbTable reach the SQL only through join filters and the nwId select fields.
     */
    private List<NwDbTable> dbTableList = new ArrayList<>();
    private NwDbFilter filter;
    private List<NwDbSortParameter> sort;
    /**
     * Rendered in insertion order, one per line, after FROM. The same list also decides the
     * join-collapse override and which configured count cap applies.
     */
    private List<NwDbJoinFilter> joinFilters = new ArrayList<>();
    private List<NwDbField> selectFieldList = new ArrayList<>();
    private List<NwDbDistinctField> distinctFieldList = new ArrayList<>();
    /**
     * We allow duplicate aggregate fields! For example some user might want to
     * get the following aggregates for example :
     * <p>
     * SELECT SUM(a.nwbalance) AS totalbalance, SUM(a.nwbalance) AS otherbalance
     * from a group by a.nwtype
     * <p>
     * i.e. they want multiple columns to show the same aggregate.
     */
    private List<NwDbAggregateField> aggregateFieldList = new ArrayList<>();
    private List<NwDbField> groupByFieldList = new ArrayList<>();
    /**
     * These can still be changed after build() through setLimit and setOffset. They are read both
     * when rendering LIMIT/OFFSET and when choosing the fetch size.
     */
    private int limit = 0;
    private int offset = 0;
    private boolean streamMode;
    private boolean isAudit;
    private boolean forUpdate;
    private boolean skipLocked;
    private boolean noWait;
    private NateRecordType.NateRecordTypeId nateRecordTypeId = NateRecordType.NateRecordTypeId.LIVE_NATE_ID;
    private final boolean liveRecordsOnly;
    private final Locale locale;
    private CloudDatabases cloudDb;
    /**
     * Caches the last result of getRecordCount. execute hands it to the result set and then clears
     * it, so one count is reused only until the next execute.
     */
    private Long recordCount = null;
    /**
     * Next unused table alias letter. It starts at 'a', which the constructor consumes for the
     * primary table.
     */
    private char nextAlias = 'a';
    private final NwDbConstants.JoinType joinType;
    /**
     * Lower-case names that validateSortOnDistinctFields removes from the sort, instead of
     * throwing, when they appear before all DISTINCT ON fields have been sorted.
     */
    private static final ArrayList<String> autoAddedFields = new ArrayList<>(
        Arrays.asList(new String[]{"nwtenantstripe", "nwid"}));
    private final NwSupplier<NwDbConnection> connectionSupplier;
    
    /**
     * Table name and BDM type that logToTable inserts slow-query rows into.
     */
    private static final Map.Entry<String, BdmType> queryOptimizationTableEntry = new AbstractMap.SimpleEntry<>(
        "QueryOptimization", BdmType.CLOUDTENANTADMIN);
    
    private static final String NEWLINE = System.lineSeparator();
    
    /**
     * The primary table is added and the alias advanced before anything else. Limit, offset, flags
     * and references are copied out of the builder, so later setter calls on the builder do not
     * reach this statement.
     */
    private NwDbQueryStatementImpl(NwDbTable dbTable, NwDbFilter inFilter, List<NwDbSortParameter> inSort,
                                   Builder builder) throws NwException {
        this.dbTableList.add(dbTable);
        iterateAlias();
        this.filter = inFilter;
        this.sort = inSort;
        this.limit = builder.limit;
        this.offset = builder.offset;
        this.streamMode = builder.streamMode;
        this.isAudit = builder.isAudit;
        this.forUpdate = builder.forUpdate;
        this.noWait = builder.noWait;
        this.skipLocked = builder.skipLocked;
        this.cloudDb = builder.cloudDb;
        this.joinType = builder.joinType;
        this.connectionSupplier = builder.connectionSupplier;
        this.nateRecordTypeId = builder.nateRecordTypeId;
        this.liveRecordsOnly = builder.liveRecordsOnly;
        this.locale = builder.locale;
    }
    
    protected NateRecordType.NateRecordTypeId getNateRecordTypeId() {
        return nateRecordTypeId;
    }
    
    protected boolean getLiveRecordsOnly() {
        return liveRecordsOnly;
    }
    
    protected Locale getLocale() {
        return locale;
    }
    
    @Override
    public boolean hasAggregateFields() {
        return !(this.aggregateFieldList == null || this.aggregateFieldList.isEmpty());
    }
    
    @Override
    public boolean hasSelectFields() {
        return !(this.selectFieldList == null || this.selectFieldList.isEmpty());
    }
    
    /**
     * Matches names ignoring case and looks only at plain NwDbSortField entries; other sort
     * parameter kinds are skipped.
     */
    @Override
    public boolean hasSortField(String fieldName) {
        for (NwDbSortParameter sortField : this.sort) {
            if (sortField instanceof NwDbSortField && ((NwDbSortField)sortField).getNwFieldName().equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean hasDistinctFields() {
        return !(this.distinctFieldList == null || this.distinctFieldList.isEmpty());
    }
    
    /**
     * Matches by field name only, ignoring case and table, so a field of the same name on a joined
     * table also counts.
     */
    @Override
    public boolean selectFieldListContainsField(String field) {
        for (NwDbField dbField : this.selectFieldList) {
            if (StringUtils.equalsIgnoreCase(dbField.getNwFieldName(), field)) {
                return true;
            }
        }
        return false;
    }
    
    public void setLimit(int inLimit) {
        this.limit = inLimit;
    }
    
    public void setOffset(int inOffset) {
        this.offset = inOffset;
    }
    
    /**
     * Null is rejected. The filter is stored on the shared NwDbFilter created in build(), whose
     * rendering forms the WHERE clause.
     */
    @Override
    public void setUserFilter(NwDbOperation userFilter) {
        Objects.requireNonNull(userFilter, "Error : userFilter is null in setUserFilter!");
        this.filter.setUserFilter(userFilter);
    }
    
    @Override
    public void addToSecurityFilterList(NwDbSecurityFilter securityFitler) {
        this.filter.addToSecurityFilterList(securityFitler);
    }
    
    /**
     * Matches the table name exactly and ignores schema, so when two tables share a name the first
     * one added wins. Unlike getNwDbTableIfExists it throws instead of returning null.
     */
    public NwDbTable getTableByTableName(String tableName) throws NwException {
        if (this.dbTableList == null || this.dbTableList.isEmpty()) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.DB_TABLE_LIST_NOT_INITIALIZED);
        }
        for (NwDbTable dbTable : this.dbTableList) {
            if (StringUtils.equals(dbTable.getTableName(), tableName)) {
                return dbTable;
            }
        }
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.TABLE_NOT_FOUND, tableName);
    }
    
    @Override
    public NwDbTable getPrimaryTable() throws NwException {
        if (this.dbTableList == null || this.dbTableList.isEmpty()) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.DB_TABLE_LIST_NOT_INITIALIZED);
        }
        return this.dbTableList.get(0);
    }
    
    public char getNextAlias() {
        return this.nextAlias;
    }
    
    public List<NwDbTable> getDbTableList() {
        return this.dbTableList;
    }
    
    @Override
    public NwDbFilter getFilter() {
        return this.filter;
    }
    
    public List<NwDbSortParameter> getSort() {
        return this.sort;
    }
    
    /**
     * Matches both table and schema exactly, case-sensitively. It returns null when the table is
     * absent, so a caller can decide to add it.
     */
    public NwDbTable getNwDbTableIfExists(String table, String schema) {
        for (NwDbTable dbTable : this.dbTableList) {
            if (StringUtils.equals(dbTable.getTableName(), table)
                && StringUtils.equals(dbTable.getSchema(), schema)) {
                return dbTable;
            }
        }
        return null;
    }
    
    /**
     * True when neither plain nor aggregate fields were added. DISTINCT ON fields alone do not
     * make it false.
     */
    @Override
    public boolean isSelectStar() {
        return this.selectFieldList.isEmpty() && this.aggregateFieldList.isEmpty();
    }
    
    public List<NwDbField> getSelectFieldList() {
        return this.selectFieldList;
    }
    
    public List<NwDbField> getGroupByFieldList() {
        return this.groupByFieldList;
    }
    
    public List<NwDbDistinctField> getDistinctFieldList() {
        return this.distinctFieldList;
    }
    
    public List<NwDbAggregateField> getAggregateFieldList() {
        return this.aggregateFieldList;
    }
    
    public void addToAggregateFieldList(NwDbAggregateField aggregateField) {
        this.aggregateFieldList.add(aggregateField);
    }
    
    public void addToSelectFieldList(NwDbField selectField) {
        this.selectFieldList.add(selectField);
    }
    
    public void addToDistinctFieldList(NwDbDistinctField distinctField) {
        this.distinctFieldList.add(distinctField);
    }
    
    public void addToGroupByFieldList(NwDbField groupByField) {
        this.groupByFieldList.add(groupByField);
    }
    
    /**
     * Duplicates are detected through List.contains, so NwDbTable.equals decides what counts as
     * the same table.
     */
    public void addNwDbTable(NwDbTable dbTable) throws NwException {
        if (this.dbTableList.contains(dbTable)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.TABLE_ALREADY_EXISTS);
        }
        
        this.dbTableList.add(dbTable);
        
        // Add an additional filter for the newly added table.
        if (this.joinType == NwDbConstants.JoinType.INNER) {
            // Under INNER joins, a NOT_EMPTY condition on the new table's nwId goes into the
            // inner-join filter list. Each result row must then carry a non-empty nwId from the
            // added table; other join types get no such condition.
            this.filter.addToInnerJoinFilterList(
                new NwDbConstantLeafOperation(
                    new NwDbFilterField(dbTable, "nwId", NwDataFieldType.ID, null),
                    NwDbConstants.ComparisonOperator.NOT_EMPTY,
                    new NwDbLiteral("")
                )
            );
        }
    }
    
    public void addNwDbJoinFilter(NwDbJoinFilter inJoinFilter) {
        Objects.requireNonNull(inJoinFilter, "Error : inJoinFilter is null in addNwDbJoinFilter!");
        this.joinFilters.add(inJoinFilter);
    }
    
    @Override
    public List<NwDbJoinFilter> getJoinFilters() {
        return this.joinFilters;
    }
    
    public void addToSortList(NwDbSortParameter sortParameter) {
        Objects.requireNonNull(sortParameter, "Error : sortParameter is null in addToSortList!");
        this.sort.add(sortParameter);
    }
    
    /**
     * Puts the parameter ahead of every existing entry, including the tenant sort that build()
     * placed first.
     */
    public void addToStartOfSortList(NwDbSortParameter sortParameter) {
        Objects.requireNonNull(sortParameter, "Error : sortParameter is null in addToStartOfSortList!");
        this.sort.add(0, sortParameter);
    }
    
    /**
     * Advances the letter by one. When the current letter is already 'z' it throws instead, so the
     * counter never passes 'z'. After the constructor the value is 'b', and each further call
     * yields 'c', 'd', and so on.
     */
    public void iterateAlias() throws NwException {
        if (this.nextAlias == 'z') {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.NEXT_ALIAS_TOO_HIGH);
        }
        this.nextAlias += 1;
    }
    
    /**
     * Looks for an existing join whose left and right table, schema and field names all match
     * exactly, case-sensitively, so a repeated join can reuse its right table. Only
     * NwDbJoinOperation filters are examined, and null means no match.
     */
    public NwDbTable getRightTableIfJoinExists(String leftTable, String leftSchema, String leftField, String rightTable, String rightSchema, String rightField) {
        for (NwDbJoinFilter joinFilter : this.joinFilters) {
            if (joinFilter.getJoinFilter() instanceof NwDbJoinOperation) {
                NwDbJoinOperation joinOperation = (NwDbJoinOperation) joinFilter.getJoinFilter();
                if (joinOperation.getLeftDbField().getNwFieldName().equals(leftField)
                    && joinOperation.getLeftDbField().getTable().getTableName().equals(leftTable)
                    && joinOperation.getLeftDbField().getTable().getSchema().equals(leftSchema)
                    && joinOperation.getRightDbField().getNwFieldName().equals(rightField)
                    && joinOperation.getRightDbField().getTable().getTableName().equals(rightTable)
                    && joinOperation.getRightDbField().getTable().getSchema().equals(rightSchema)) {
                    return joinOperation.getRightDbField().getTable();
                }
            }
        }
        return null;
    }
    
    public boolean getIsAudit() {
        return this.isAudit;
    }
    
    /**
     * Renders the full SELECT, including ORDER BY and LIMIT/OFFSET. Bind values are appended to
     * the list in placeholder order; execute passes a fresh empty list.
     */
    public String toPostgresString(List<Object> values) throws NwException {
        return toPostgresString(values, false);
    }
    
    /**
     * nwId is added to the select list first, so that each table's identifier is selected before
     * the field clauses are rendered. The three-argument overload then validates the statement and
     * renders the remaining clauses.
     */
    private String toPostgresString(List<Object> values, boolean countQuery) throws NwException {
        addNwIdToSelectFieldListIfAbsent();
        
        StringBuilder distinctFieldsStatement = buildDistinctFieldsStatement();
        
        StringBuilder selectFieldsStatement = buildSelectFieldsStatement();
        StringBuilder aggregateFieldsStatement = buildAggregateFieldsStatement();
        
        StringBuilder fieldStatement = combineFieldStatements(selectFieldsStatement, aggregateFieldsStatement, distinctFieldsStatement);
        
        return toPostgresString(values, countQuery, fieldStatement);
    }
    
    /**
     * Compares with NwDbField.compareDbFields rather than equals.
     */
    private boolean fieldExistsInGroupByList(NwDbField field) {
        for (NwDbField groupByField : this.groupByFieldList) {
            if (NwDbField.compareDbFields(groupByField, field)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Validation runs first because it may clear or trim the sort list that buildSortStatement
     * reads later. Joins are rendered before the filter, so their bind values precede the WHERE
     * values in the list, matching the order of placeholders in the final text.
     */
    protected String toPostgresString(List<Object> values, boolean countQuery, StringBuilder fieldStatement) throws NwException {
        validateQueryStatement();
        
        StringBuilder tableStatement = buildTableStatement();
        
        StringBuilder joinStatement = buildJoinStatement(values);
        
        StringBuilder filterStatement = buildFilterStatement(values);
        
        StringBuilder groupByStatement = buildGroupByStatement();
        
        StringBuilder sortStatement = new StringBuilder();
        // Count queries skip ORDER BY and LIMIT/OFFSET because the count wrapper adds its own
        // LIMIT.
        if (!countQuery) {
            sortStatement = buildSortStatement();
        }
        
        StringBuilder rangeStatement = new StringBuilder();
        // Stream mode with limit 0 omits the LIMIT/OFFSET clause entirely. Every other non-count
        // query emits both clauses using the current limit and offset.
        if (!countQuery && !(this.streamMode && this.limit == 0)) {
            rangeStatement = buildRangeStatement();
        }
        
        StringBuilder postgresStatement = buildPostgresStatement(tableStatement, fieldStatement,
            joinStatement, filterStatement, groupByStatement, sortStatement, rangeStatement);
        
        return postgresStatement.toString();
    }
    
    /**
     * For example, limit 25 and offset 50 render "LIMIT 25" and "OFFSET 50", each followed by the
     * platform line separator.
     */
    private StringBuilder buildRangeStatement() {
        StringBuilder result = new StringBuilder();
        result.append("LIMIT ").append(this.limit).append(NEWLINE);
        result.append("OFFSET ").append(this.offset).append(NEWLINE);
        return result;
    }
    
    private void validateQueryStatement() throws NwException {
        // The constructor adds the primary table first, so index 0 normally holds it.
        if (this.dbTableList == null || this.dbTableList.get(0) == null) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.NO_TABLES_IN_QUERY_STATEMENT);
        }
        
        if (this.distinctFieldList != null && !this.distinctFieldList.isEmpty()) {
            validateSortOnDistinctFields();
        }
        
        // With aggregates but no GROUP BY the query yields a single aggregated row, so the whole
        // sort, tenant sort included, is dropped. As a result, validateSort below sees an empty
        // list in that case.
        if (!this.aggregateFieldList.isEmpty() && this.groupByFieldList.isEmpty()) {
            this.sort.clear();
        }
        
        // Sort fields are checked before the aggregate requirement, so a sort mismatch is reported
        // ahead of a missing aggregate.
        if (!this.groupByFieldList.isEmpty()) {
            validateSortOnGroupByFields();
            if (this.aggregateFieldList.isEmpty()) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.CANNOT_HAVE_GROUPBY_WITHOUT_AGGREGATE);
            }
            validateSelectedFieldsOnGroupByFields();
        }
        if (!this.aggregateFieldList.isEmpty()) {
            validateAggregateFields();
        }
        
        validateSort();
        
        // Row-lock options are only allowed together with FOR UPDATE, and SKIP LOCKED and NOWAIT
        // exclude each other. This guarantees that buildPostgresStatement emits at most one of
        // them, and only after FOR UPDATE.
        if ((this.skipLocked || this.noWait) && !this.forUpdate) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.SKIP_LOCKED_OR_NO_WAIT_WITHOUT_FOR_UPDATE);
        }
        
        if (this.skipLocked && this.noWait) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.MUST_BE_SKIP_LOCKED_OR_NO_WAIT);
        }
    }
    
    /**
     * Only SUM and AVG are checked; every other aggregate operation passes regardless of field
     * type.
     */
    private void validateAggregateFields() throws NwException {
        for (NwDbAggregateField aggregateField : this.aggregateFieldList) {
            if ((aggregateField.getAggregateOperation() == NwDbConstants.AggregateOperation.SUM
                || aggregateField.getAggregateOperation() == NwDbConstants.AggregateOperation.AVG)
                && aggregateField.getDbFieldType() != NwDbConstants.DbFieldType.DOUBLE_PRECISION) {
                // SUM and AVG are only allowed on double precision fields.
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.AGGREGATE_FIELD_NOT_DOUBLE_PRECISION, aggregateField.getNwFieldName());
            }
        }
    }
    
    /**
     * A sort parameter built on an aggregate operation is rejected when the statement has no
     * aggregate fields.
     */
    private void validateSort() throws NwSysQueryException {
        for (NwDbSortParameter sortField : this.sort) {
            if (sortField.getAggregateOperation() != null && this.aggregateFieldList.isEmpty()) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.SORT_FIELD_MUST_BE_IN_GROUP_BY);
            }
        }
    }
    
    /**
     * Null entries are removed from the select and DISTINCT ON lists during the walk. Every
     * non-null entry must match a GROUP BY field by compareDbFields, and the first one that does
     * not is named in the error.
     */
    private void validateSelectedFieldsOnGroupByFields() throws NwException {
        if (this.groupByFieldList.isEmpty()) {
            return;
        }
        if (!this.selectFieldList.isEmpty()) {
            Iterator<NwDbField> selectFieldListIter = this.selectFieldList.iterator();
            while (selectFieldListIter.hasNext()) {
                NwDbField selectField = selectFieldListIter.next();
                if (selectField == null) {
                    selectFieldListIter.remove();
                } else {
                    if (!fieldExistsInGroupByList(selectField)) {
                        throw new NwSysQueryException(NwSysQueryException.ErrorCode.SELECTED_FIELD_NOT_IN_GROUP_BY, selectField.getNwFieldName());
                    }
                }
            }
        }
        if (!this.distinctFieldList.isEmpty()) {
            Iterator<NwDbDistinctField> distinctFieldIterator = this.distinctFieldList.iterator();
            while (distinctFieldIterator.hasNext()) {
                NwDbDistinctField distinctField = distinctFieldIterator.next();
                if (distinctField == null) {
                    distinctFieldIterator.remove();
                } else {
                    if (!fieldExistsInGroupByList(distinctField)) {
                        throw new NwSysQueryException(NwSysQueryException.ErrorCode.DISTINCT_FIELD_NOT_IN_GROUP_BY, distinctField.getNwFieldName());
                    }
                }
            }
        }
    }
    
    /**
     * Each plain sort field must match a GROUP BY field or an aggregate field. Other sort
     * parameter kinds are skipped here and left to validateSort.
     */
    private void validateSortOnGroupByFields() throws NwSysQueryException {
        boolean groupByOrAggListContainsSortField;
        for (NwDbSortParameter sortParameter : this.sort) {
            if (!(sortParameter instanceof NwDbSortField sortField)) { continue; }
            groupByOrAggListContainsSortField = false;
            for (NwDbField groupByField : this.groupByFieldList) {
                if (NwDbField.compareSortFieldWithGroupByField(groupByField, sortField)) {
                    groupByOrAggListContainsSortField = true;
                    break;
                }
            }
            for (NwDbAggregateField aggregateField : this.aggregateFieldList) {
                if (NwDbField.compareSortFieldsWithAggregates(aggregateField, sortField)) {
                    groupByOrAggListContainsSortField = true;
                    break;
                }
            }
            if (!groupByOrAggListContainsSortField) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.SORT_FIELD_MUST_BE_IN_GROUP_BY, sortField.getNwFieldName());
            }
        }
    }
    
    /**
     * DISTINCT ON needs its fields to lead the ORDER BY. The loop walks the sort in order and
     * records each distinct field name it meets. At the first other field it stops if every
     * distinct name has been seen, removes the entry if it is an auto-added nwid or nwtenantstripe
     * sort, and otherwise throws. Names are compared case-sensitively with the distinct fields but
     * lower-cased against autoAddedFields.
     */
    private void validateSortOnDistinctFields() throws NwException {
        if (this.sort.isEmpty() || this.distinctFieldList.isEmpty()) {
            return;
        }
        ArrayList<String> distinctFields = new ArrayList<>();
        for (NwDbField distinctField : this.distinctFieldList) {
            distinctFields.add(distinctField.getNwFieldName());
        }
        ArrayList<String> fieldsSeenSoFar = new ArrayList<>();
        
        for (Iterator<NwDbSortParameter> iterator = this.sort.iterator(); iterator.hasNext(); ) {
            NwDbSortParameter sortParameter = iterator.next();
            if (!(sortParameter instanceof NwDbSortField)) {
                continue;
            }
            NwDbSortField sortField = (NwDbSortField) sortParameter;
            if (distinctFields.contains(sortField.getNwFieldName())) {
                fieldsSeenSoFar.add(sortField.getNwFieldName());
            } else {
                // isEqualCollection also compares how often each name occurs. For example, with
                // distinct [nwtype] and sort [nwtenantstripe, nwtype, nwname]: nwtenantstripe
                // comes first with nothing seen, so it is removed; nwtype is recorded; at nwname
                // the seen list equals the distinct list, so the loop stops and leaves ORDER BY
                // nwtype, nwname.
                boolean allDistinctFieldsAreFirst = CollectionUtils.isEqualCollection(fieldsSeenSoFar, distinctFields);
                if (allDistinctFieldsAreFirst) {
                    break;
                }

                if (autoAddedFields.contains(sortField.getNwFieldName().toLowerCase())) {
                    iterator.remove();
                    continue;
                }
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.MUST_SPECIFY_DISTINCT_FIELDS_BEFORE_OTHER_SORT);
            }
        }
    }
    
    /**
     * maxRecordCount becomes the LIMIT inside the count wrapper.
     */
    public String toPostgresCountString(List<Object> values, int maxRecordCount) throws NwException {
        return buildSqlCountStatement(values, maxRecordCount).toString();
    }
    
    /**
     * Assembles the column list. With nothing requested the result is "*". Otherwise DISTINCT ON
     * comes first on its own line, followed by the plain fields, or by "*" when there are no plain
     * fields and no GROUP BY.
     */
    private StringBuilder combineFieldStatements(StringBuilder selectFieldsStatement, StringBuilder aggregateFieldsStatement, StringBuilder distinctFieldsStatement) {
        if (selectFieldsStatement.length() == 0 && aggregateFieldsStatement.length() == 0 && distinctFieldsStatement.length() == 0) {
            return new StringBuilder("*").append(NEWLINE);
        }
        StringBuilder result = new StringBuilder();
        
        if (distinctFieldsStatement.length() != 0) {
            result.append(distinctFieldsStatement).append(NEWLINE);
        }
        
        if (selectFieldsStatement.length() != 0) {
            result.append(selectFieldsStatement);
        } else if (this.groupByFieldList.isEmpty()) {
            // Only add '*' to fields statement when there is no group by present.
            result.append("* ").append(NEWLINE);
        }
        
        // Without GROUP BY, aggregates replace everything built so far, including DISTINCT ON and
        // "*", so only aggregates are selected. With GROUP BY they follow the plain fields after
        // ", ": a.nwtype grouped and selected with one SUM gives the select text, ", ", then the
        // aggregate text.
        if (aggregateFieldsStatement.length() != 0) {
            if (this.groupByFieldList == null || this.groupByFieldList.isEmpty()) {
                result = new StringBuilder();
            }
            if (result.length() != 0) {
                result.append(", ");
            }
            result.append(aggregateFieldsStatement);
        }
        
        return result.append(NEWLINE);
    }
    
    /**
     * Joins each aggregate's rendering with ", "; duplicates are kept, one column each.
     */
    private StringBuilder buildAggregateFieldsStatement() {
        if (this.aggregateFieldList == null || this.aggregateFieldList.isEmpty()) {
            return new StringBuilder();
        }
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (NwDbAggregateField aggregateField : this.aggregateFieldList) {
            if (count == 0) {
                result.append(aggregateField.toPostgresStringBuilder());
                count++;
            } else {
                result.append(", ").append(aggregateField.toPostgresStringBuilder());
            }
        }
        
        return result;
    }
    
    /**
     * Joins each select field's rendering with ", " in list order, which includes any nwId fields
     * added before rendering.
     */
    private StringBuilder buildSelectFieldsStatement() {
        if (this.selectFieldList == null || this.selectFieldList.isEmpty()) {
            return new StringBuilder();
        }
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (NwDbField selectField : this.selectFieldList) {
            if (count == 0) {
                result.append(selectField.toPostgresStringBuilder());
                count++;
            } else {
                result.append(", ").append(selectField.toPostgresStringBuilder());
            }
        }
        
        return result;
    }
    
    /**
     * Runs only for plain selects, meaning at least one select field and no aggregates or GROUP
     * BY. Each table in dbTableList without an nwId select field, matched by name ignoring case,
     * gets one appended, in HashMap iteration order. With tables a and b and select fields
     * a.nwname and a.nwId, only b's nwId is added. A second render finds these fields present and
     * adds none.
     */
    private void addNwIdToSelectFieldListIfAbsent() throws NwException {
        if (this.selectFieldList.isEmpty() || !this.aggregateFieldList.isEmpty() || !this.groupByFieldList.isEmpty()) {
            return;
        }
        
        // There are select fields, no aggregate fields and no group by fields.
        Map<NwDbTable, Boolean> containsNwIdForEachTableMap = new HashMap<>();
        for (NwDbTable table : this.dbTableList) {
            containsNwIdForEachTableMap.put(table, false);
        }
        
        // Find those tables that have nwid dbfield.
        for (NwDbField selectField : this.selectFieldList) {
            if (StringUtils.equalsIgnoreCase(selectField.getNwFieldName(), "nwId")) {
                containsNwIdForEachTableMap.put(selectField.getTable(), true);
            }
        }
        
        // Add nwid to the tables that don't have nwid selected
        for (Map.Entry<NwDbTable, Boolean> entry : containsNwIdForEachTableMap.entrySet()) {
            if (!entry.getValue()) {
                this.selectFieldList.add(new NwDbField(entry.getKey(), "nwId",
                    NwDataFieldType.ID, null));
            }
        }
    }
    
    /**
     * Produces "DISTINCT ON (x, y)" with no trailing line break; combineFieldStatements adds that.
     */
    private StringBuilder buildDistinctFieldsStatement() {
        if (this.distinctFieldList == null || this.distinctFieldList.isEmpty()) {
            return new StringBuilder();
        }
        StringBuilder result = new StringBuilder();
        
        result.append("DISTINCT ON (");
        int count = 0;
        for (NwDbField distinctField : this.distinctFieldList) {
            if (count == 0) {
                result.append(distinctField.toPostgresStringBuilder());
                count++;
            } else {
                result.append(", ").append(distinctField.toPostgresStringBuilder());
            }
        }
        
        result.append(")");
        
        return result;
    }
    
    /**
     * Wraps the inner query, which has no ORDER BY or LIMIT/OFFSET, as "SELECT COUNT(*) FROM
     * (<inner>LIMIT n) AS TEMP". The count therefore never exceeds n: with n 10000 and 25000
     * matching rows the result is 10000.
     */
    private StringBuilder buildSqlCountStatement(List<Object> values, int maxRecordCount) throws NwException {
        StringBuilder sqlCountStatement = new StringBuilder();
        sqlCountStatement.append("SELECT COUNT(*) FROM (");
        sqlCountStatement.append(toPostgresString(values, true));
        sqlCountStatement.append("LIMIT ");
        sqlCountStatement.append(maxRecordCount);
        sqlCountStatement.append(") AS TEMP");
        
        return sqlCountStatement;
        
    }

    /**
     * Reads the cap from configuration on every call, and both keys default to 10000. Without join
     * filters it returns NonJoinQueryMaxCount. With joins it returns JoinQueryMaxCount unless the
     * statement's limit is larger, in which case the non-join cap is used. For example,
     * JoinQueryMaxCount 500 with limit 1000 returns the NonJoinQueryMaxCount value.
     */
    protected int getMaxCountNumber() {
        int nonJoinMaxRecordCount = ConfigProperties.getProperty(Integer.class, "NonJoinQueryMaxCount", 10000);
        if (CollectionUtils.isEmpty(joinFilters)) {
            return nonJoinMaxRecordCount;
        }

        int joinMaxRecordCount = ConfigProperties.getProperty(Integer.class, "JoinQueryMaxCount", 10000);
        if (this.limit > joinMaxRecordCount) {
            // Suggested limit is too big, just use default non-join query max count
            return nonJoinMaxRecordCount;
        }

        return joinMaxRecordCount;
    }
    
    /**
     * Every clause builder returns either empty text or text ending in a line separator, so the
     * concatenation yields one clause per line. The locking keywords come last, after
     * LIMIT/OFFSET, each followed by a space.
     */
    private StringBuilder buildPostgresStatement(StringBuilder tableStatement, StringBuilder fieldStatement,
                                                 StringBuilder joinStatement, StringBuilder filterStatement,
                                                 StringBuilder groupByStatement, StringBuilder sortStatement,
                                                 StringBuilder rangeStatement) {
        StringBuilder sqlStatemenet = new StringBuilder();
        sqlStatemenet.append("SELECT ");
        sqlStatemenet.append(fieldStatement);
        sqlStatemenet.append("FROM ");
        sqlStatemenet.append(tableStatement);
        sqlStatemenet.append(joinStatement);
        sqlStatemenet.append(filterStatement);
        sqlStatemenet.append(groupByStatement);
        sqlStatemenet.append(sortStatement);
        sqlStatemenet.append(rangeStatement);
        if (this.forUpdate) {
            sqlStatemenet.append("FOR UPDATE ");
        }
        if (this.skipLocked) {
            sqlStatemenet.append("SKIP LOCKED ");
        }
        if (this.noWait) {
            sqlStatemenet.append("NOWAIT ");
        }
        return sqlStatemenet;
    }
    
    private StringBuilder buildSortStatement() {
        if (this.sort == null || this.sort.isEmpty()) {
            return new StringBuilder();
        }
        StringBuilder result = new StringBuilder();
        int count = 0;
        
        result.append("ORDER BY ");
        for (NwDbSortParameter sortParam : this.sort) {
            if (count == 0) {
                result.append(sortParam.toPostgresStringBuilder());
                count++;
            } else {
                result.append(", ").append(sortParam.toPostgresStringBuilder());
            }
        }
        
        result.append(NEWLINE);
        
        return result;
    }
    
    /**
     * WHERE is written only when the filter is not empty, but the filter's rendering and a line
     * separator are appended either way. The filter's bind values go into the list at this point.
     */
    private StringBuilder buildFilterStatement(List<Object> values) throws NwException {
        StringBuilder result = new StringBuilder();
        if (!this.filter.filtersEmpty()) {
            result.append("WHERE ");
        }
        return result.append(this.filter.toPostgresStringBuilder(values)).append(NEWLINE);
    }
    
    private StringBuilder buildGroupByStatement() {
        StringBuilder result = new StringBuilder();
        
        if (this.groupByFieldList == null || this.groupByFieldList.isEmpty()) {
            return result;
        }
        
        result.append("GROUP BY ");
        int count = 0;
        for (NwDbField groupByField : this.groupByFieldList) {
            if (count == 0) {
                result.append(groupByField.toPostgresStringBuilder());
                count++;
            } else {
                result.append(", ").append(groupByField.toPostgresStringBuilder());
            }
        }
        
        result.append(NEWLINE);
        
        return result;
    }
    
    /**
     * Only the primary table appears after FROM; isAudit is passed to its rendering.
     */
    private StringBuilder buildTableStatement() {
        return new StringBuilder(this.dbTableList.get(0).toPostgresStringBuilder(this.isAudit)).append(NEWLINE);
    }
    
    /**
     * Each join filter is rendered on its own line and appends its bind values to the list in the
     * same order.
     */
    private StringBuilder buildJoinStatement(List<Object> values) throws NwException {
        StringBuilder result = new StringBuilder();
        
        for (NwDbJoinFilter joinFilter : this.joinFilters) {
            result.append(joinFilter.toPostgresStringBuilder(values));
            result.append(NEWLINE);
        }
        
        return result;
    }
    
    /**
     * Collects the left and right table names of all join filters into one set and returns the
     * value of the connection override whose key set equals it exactly; 0 means no override. Joins
     * A–B and B–C give {A, B, C}, so only an override keyed {A, B, C} matches, not {A, B}. Any
     * exception is logged and also yields 0, so a failure here does not stop the query.
     */
    private int collapseOverrideJoin(NwDbConnection conn) {
        try {
            if (this.joinFilters.isEmpty()) {
                return 0;
            }
            
            Set<String> tables = new HashSet<>();
            this.joinFilters.forEach(joinFilter -> tables.add(joinFilter.getLeftTable().getTableName()));
            this.joinFilters.forEach(joinFilter -> tables.add(joinFilter.getRightTable().getTableName()));
            Map<Set<String>, Integer> overrides = conn.getJoinCollapseOverrides();
            
            NwServerLogger.trace(() -> "Join collapse actual tables are: " + tables);
            for (Map.Entry<Set<String>, Integer> override : overrides.entrySet()) {
                if (tables.equals(override.getKey())) {
                    return override.getValue();
                }
            }
        }
        catch (Exception e) {
            NwServerLogger.error("Join collpase error: ",e);
        }
        
        return 0;
    }
    
    /**
     * Renders the SQL, binds the values into a forward-only prepared statement, runs it inside a
     * telemetry session and returns a result set built around the statement and connection. On
     * failure the statement is closed and the error is mapped to an NwSysQueryException.
     */
    @Override
    public NwDbQueryResultSet execute(NwDbConnection connection) throws NwException {
        boolean mustResetCollapse = false;
        boolean transactionFailed = false;
        
        // Collapse join override
        int collapseValue = collapseOverrideJoin(connection);
        // The override is applied before the closed check. The finally block restores
        // JoinCollapseSetting (8 if unset) only when an override was applied and no SQLException
        // occurred.
        if (collapseValue != 0) {
            connection.setJoinCollapse(collapseValue);
            mustResetCollapse = true;
        }
        
        if (connection.isClosed()) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_CLOSED);
        }
        // Check to make sure that the cloud database that was used to create the connection is the same as the one passed in.
        CloudDatabases connectionDb = connection.getDbDataBase();
        // The comparison is by reference, and a mismatch is only logged, so execution continues on
        // the given connection.
        if (connectionDb != this.cloudDb) {
            NwServerLogger.error("Error : the CloudDatabase used in the connection is different from the one passed in or derived!", new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.BAD_CONNECTION, connectionDb.getDbConnect(), connectionDb.getDbName(), connectionDb.getDbCache(), this.cloudDb.getDbConnect(), this.cloudDb.getDbName(), this.cloudDb.getDbCache()));
        }
        
        // The raw JDBC connection in dbConnect is needed below, so other connection types are
        // rejected.
        if (!(connection instanceof NwDbJDBCConnection)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.NOT_NWDBJDBC_CONNECTION);
        }
        
        // Get SQL string with dynamic side variables.
        NwDbJDBCConnection jdbcConnection = (NwDbJDBCConnection) connection;
        List<Object> values = new ArrayList<>();
        String sql = this.toPostgresString(values);
        
        PreparedStatement preparedStatement;
        // Create prepared statement.
        try
        {
            // FOR UPDATE statements are created with CONCUR_UPDATABLE so the JDBC result set may
            // be updatable; all others are read-only.
            if (this.forUpdate) {
                preparedStatement = jdbcConnection.dbConnect.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            } else {
                preparedStatement = jdbcConnection.dbConnect.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }
        } catch (SQLException ex) {
            throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_CREATING_PREPARED_STATEMENT);
        }
        
        // Prepare prepared statement.
        try
        {
            // JDBC parameters are 1-based, hence i + 1. Only objects whose class is exactly
            // java.util.Date are converted to a Timestamp, which keeps the time of day; Timestamps
            // are set directly; subclasses, null and everything else go through setObject.
            int size = values.size();
            for (int i = 0; i < size; i++) {
                if ((values.get(i) != null) && (values.get(i).getClass() == Date.class)) {
                    preparedStatement.setTimestamp((i + 1), new Timestamp(((Date) values.get(i)).getTime()));
                } else if ((values.get(i) != null) && values.get(i).getClass() == Timestamp.class) {
                    preparedStatement.setTimestamp((i + 1), (Timestamp) values.get(i));
                } else {
                    preparedStatement.setObject((i + 1), values.get(i));
                }
            }
            
            // Without a limit, the fetch size depends on whether this runs on AWS.
            if (this.limit == 0) {
                int defaultMaxFectchSize = ConfigProperties.getIsAWS() ? 200 : 5000;
                preparedStatement.setFetchSize(defaultMaxFectchSize);
            } else {
                // With a limit, the fetch size is the limit capped at 200: a limit of 50 fetches
                // 50 rows per round trip, and a limit of 1000 fetches 200.
                preparedStatement.setFetchSize(this.limit > 200 ? 200 : this.limit);
            }
            
            NwServerLogger.verbose(preparedStatement::toString);
            
            ResultSet JDBCResultSet = null;
            // Timing is in milliseconds and surrounds the telemetry session, which wraps only
            // executeQuery and is closed right after, even if the query throws.
            long timeBefore = System.currentTimeMillis();
            // Create SQL resultSet.
            try (TelemetrySession session = TelemetrySession.getInstance(connection.getCtx(),
                DbTransactionTelemetrySession.class,
                () -> DatabaseTransactionType.QUERY
                    .getMessage(connection.getCtx().getLocale()),
                preparedStatement::toString)) {
                JDBCResultSet = preparedStatement.executeQuery();
            }
            long timeAfter = System.currentTimeMillis();
            long totalTime = timeAfter - timeBefore;
            // A threshold of 0 or less disables slow-query logging. When the table flag equals 1,
            // a row is also written through logToTable, which opens its own system connection.
            if (jdbcConnection.getQueryTimeLimitLog() > 0 && totalTime > jdbcConnection.getQueryTimeLimitLog()) {
                NwServerLogger.debug(() -> String.format("QUERYOPT - query exceeded configured threshold, duration: %d, query: ", totalTime) + preparedStatement.toString());
                if (jdbcConnection.getQueryTimeLimitLogToTable() == 1) {
                    logToTable(jdbcConnection.getCtx(), this.getPrimaryTable().getTableName(), preparedStatement.toString(), totalTime);
                }
            }
            
            if (this.forUpdate) {
                // Records on the connection that the primary table was selected FOR UPDATE and
                // that a commit is required.
                jdbcConnection.setRequiresCommit(this.getPrimaryTable().getTableName(), NwDbConnectionOperations.SELECTFORUPDATE);
            }
            
            // On success the prepared statement stays open and is handed to the result set
            // together with the cached count. The count is then cleared, so a later getRecordCount
            // queries again.
            NwDbQueryResultSet resultSet = new NwDbQueryResultSetImpl(JDBCResultSet, preparedStatement,
                jdbcConnection, this, this.recordCount);
            this.recordCount = null;
            return resultSet;
        } catch (SQLException sqlEx) {
            // The flag stops the finally block from resetting the join-collapse setting after an
            // SQL error.
            transactionFailed = true;
            final String sqlLog;
            if (preparedStatement != null) {
                sqlLog = preparedStatement.toString();
                try {
                    preparedStatement.close();
                } catch (SQLException ex) {
                    NwServerLogger.info(() -> "Error closing preparedStatement when exception is thrown.", ex);
                    throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_CLOSING_PREPARED_STATEMENT);
                }
            } else {
                sqlLog = sql;
            }
            
            // The connection is closed through its context only if it already reports being
            // closed. Failures here are logged and swallowed, so the original SQL error is still
            // the one thrown.
            try {
                if (jdbcConnection.isClosed()) {
                    jdbcConnection.closeFromNwContext(true);
                }
            }
            catch (Exception ex) {
                NwServerLogger.error("Failed to close connection: " + ex.getMessage(), ex);
            }
            
            // Four SQL states map to specific error codes, as their log messages describe. State
            // 57014 is thrown without the cause or the SQL text. All others become
            // ERROR_EXECUTING_QUERY carrying the statement text.
            String state = sqlEx.getSQLState();
            if (StringUtils.equals(sqlEx.getSQLState(), "42P10")) {
                NwServerLogger.info(() -> "Error executing query the first part of the order by clause has to match the distinct fields: " + sqlEx.getMessage() + " " + sqlLog, sqlEx);
                throw new NwSysQueryException(sqlEx, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_ORDER_BY_MUST_MATCH_FIELDS, sqlLog);
            }
            if (StringUtils.equals(sqlEx.getSQLState(), "57014")) {
                NwServerLogger.info(() -> "CANCELQUERY: Inefficient query was cancelled: " + sqlEx.getMessage() + " " + sqlLog, sqlEx);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INEFFICIENT_QUERY_CANCELLED);
            }
            if (StringUtils.equals(sqlEx.getSQLState(), "42P01")) {
                NwServerLogger.trace(() -> "Error executing query table does not exist: " + sqlEx.getMessage().toLowerCase() + " " + sqlLog, sqlEx);
                throw new NwSysQueryException(sqlEx, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_TABLE_DOES_NOT_EXIST, sqlLog);
            }
            if (StringUtils.equals(sqlEx.getSQLState(), "55P03")) {
                NwServerLogger.warning(() -> "Error executing query lock timeout: " + sqlEx.getMessage().toLowerCase() + " " + sqlLog, sqlEx);
                throw new NwSysQueryException(sqlEx, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_LOCK_TIMEOUT, sqlLog);
            } else {
                NwServerLogger.error(() -> "Error executing query: " + sqlEx.getMessage() + " " + sqlLog + " SQL State: " + state, sqlEx);
                throw new NwSysQueryException(sqlEx, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY, sqlLog);
            }
        } catch (Exception ex) {
            // Any other exception, including an NwException from getPrimaryTable or logToTable, is
            // wrapped as ERROR_EXECUTING_QUERY after the statement is closed. transactionFailed
            // stays false on this path, so the collapse reset still runs.
            final String sqlLog;
            if (preparedStatement != null) {
                sqlLog = preparedStatement.toString();
                try {
                    preparedStatement.close();
                } catch (SQLException sqlEx) {
                    NwServerLogger.info(() -> "Error closing preparedStatement when exception is thrown.", sqlEx);
                    throw new NwSysQueryException(sqlEx, true, NwSysQueryException.ErrorCode.ERROR_CLOSING_PREPARED_STATEMENT);
                }
            } else {
                sqlLog = sql;
            }
            NwServerLogger.error(() -> "Error executing query: " + ex.getMessage() + " " + sqlLog, ex);
            throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY, sqlLog);
        }
        finally
        {
            if (!transactionFailed && mustResetCollapse) {
                connection.setJoinCollapse(ConfigProperties.getProperty(Integer.class, "JoinCollapseSetting", 8));
            }
        }
    }
    
    /**
     * Returns the cached count when present, before even checking the connection type, so
     * maxRecordCount is ignored on a cache hit. Otherwise it runs the capped count query, stores
     * the result and returns it.
     */
    public long getRecordCount(NwDbConnection connection, int maxRecordCount) throws NwException {
        // Check to make sure that the cloud database that was used to create the connection is the same as the one passed in.
        CloudDatabases connectionDb = connection.getDbDataBase();
        if (connectionDb != this.cloudDb) {
            NwServerLogger.error("Error : the CloudDatabase used in the connection is different from the one passed in or derived!", new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.BAD_CONNECTION, connectionDb.getDbConnect(), connectionDb.getDbName(), connectionDb.getDbCache(), this.cloudDb.getDbConnect(), this.cloudDb.getDbName(), this.cloudDb.getDbCache()));
        }
        
        if (this.recordCount != null) {
            return this.recordCount;
        }
        
        if (!(connection instanceof NwDbJDBCConnection)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.NOT_NWDBJDBC_CONNECTION);
        }
        
        // Unlike execute, the finally block here restores the join-collapse setting whenever an
        // override was applied, whether or not the query failed.
        boolean mustResetCollapse = false;
        try {

            // Collapse join override
            int collapseValue = collapseOverrideJoin(connection);
            if (collapseValue != 0) {
                connection.setJoinCollapse(collapseValue);
                mustResetCollapse = true;
            }

            // Get SQL string with dynamic side variables.
            NwDbJDBCConnection jdbcConnection = (NwDbJDBCConnection) connection;
            List<Object> values = new ArrayList<>();
            String sql = this.toPostgresCountString(values, maxRecordCount);

            // The statement is closed when this block exits, on success or failure, because the
            // count is read before returning.
            try (PreparedStatement preparedStatement = jdbcConnection.dbConnect.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)) {
                int size = values.size();
                for (int i = 0; i < size; i++) {
                    if ((values.get(i) != null) && (values.get(i).getClass() == Date.class)) {
                        preparedStatement.setTimestamp((i + 1), new Timestamp(((Date) values.get(i)).getTime()));
                    } else if ((values.get(i) != null) && values.get(i).getClass() == Timestamp.class) {
                        preparedStatement.setTimestamp((i + 1), (Timestamp) values.get(i));
                    } else {
                        preparedStatement.setObject((i + 1), values.get(i));
                    }
                }

                // Without a limit, the fetch size depends on whether this runs on AWS.
                if (this.limit == 0) {
                    int defaultMaxFectchSize = ConfigProperties.getIsAWS() ? 200 : 2000;
                    preparedStatement.setFetchSize(defaultMaxFectchSize);
                } else {
                    preparedStatement.setFetchSize(this.limit > 200 ? 200 : this.limit);
                }

                NwServerLogger.verbose(preparedStatement::toString);
                try (TelemetrySession session = TelemetrySession.getInstance(connection.getCtx(),
                    DbTransactionTelemetrySession.class,
                    () -> DatabaseTransactionType.QUERY
                        .getMessage(connection.getCtx().getLocale()),
                    preparedStatement::toString)) {
                    // A COUNT(*) wrapper returns exactly one row, so next() is called once without
                    // checking its result.
                    try (ResultSet countResultSet = preparedStatement.executeQuery()) {
                            countResultSet.next();
                            this.recordCount = countResultSet.getLong(1);
                            return this.recordCount;
                    }
                } catch (Exception ex) {
                    // On failure the SQL text is replaced by the statement's string form, so later
                    // error logs show the prepared statement. The exception is then rethrown to
                    // the outer catches.
                    sql = preparedStatement.toString();
                    throw ex;
                }
            } catch (SQLException ex) {
            try {
                // The connection is closed through its context only if the raw JDBC connection
                // already reports being closed; errors doing so are logged and swallowed.
                if (jdbcConnection.dbConnect.isClosed()) {
                    jdbcConnection.closeFromNwContext(true);
                }
            }
            catch (Exception e) {
                NwServerLogger.error(() -> "Failed to close connection: " + e.getMessage(), e);
            }

            String state = ex.getSQLState();
            String sqlLog = sql;
            // Maps the same four SQL states to the same error codes as execute, passing the
            // possibly replaced SQL text.
            if (StringUtils.equals(ex.getSQLState(), "42P10")) {
                NwServerLogger.info(() -> "Error executing query the first part of the order by clause has to match the distinct fields: " + ex.getMessage() + " " + sqlLog, ex);
                throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_ORDER_BY_MUST_MATCH_FIELDS, sql);
            }
            if (StringUtils.equals(ex.getSQLState(), "57014")) {
                NwServerLogger.info(() -> "CANCELQUERY: Inefficient query was cancelled: " + ex.getMessage() + " " + sqlLog, ex);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INEFFICIENT_QUERY_CANCELLED);
            }
            if (StringUtils.equals(ex.getSQLState(), "42P01")) {
                NwServerLogger.trace(() -> "Error executing query table does not exist: " + ex.getMessage().toLowerCase() + " " + sqlLog, ex);
                throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_TABLE_DOES_NOT_EXIST, sql);
            }
            if (StringUtils.equals(ex.getSQLState(), "55P03")) {
                NwServerLogger.warning(() -> "Error executing query lock timeout: " + ex.getMessage().toLowerCase() + " " + sqlLog, ex);
                throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_LOCK_TIMEOUT, sql);
            } else {
                NwServerLogger.error("Error executing query: " + ex.getMessage() + " " + sqlLog + " SQL State: " + state, ex);
                throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
            }
        } catch (Exception ex) {
            // Exceptions that are not SQLExceptions are wrapped as ERROR_EXECUTING_QUERY with the
            // SQL text.
            NwServerLogger.error("Error executing query: " + ex.getMessage() + " " + sql, ex);
            throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
        }
        } finally {
            if (mustResetCollapse) {
                connection.setJoinCollapse(ConfigProperties.getProperty(Integer.class, "JoinCollapseSetting", 8));
            }
        }
    }

    @Override
    public long getRecordCount(NwDbConnection connection) throws NwException {
        return getRecordCount(connection, getMaxCountNumber());
    }

    @Override
    public boolean getExceededMaxRecordCount() {
        if (this.recordCount == null) {
            return false;
        }
        return this.recordCount == getMaxCountNumber();
    }
    
    @Override
    public void execute(@NonNull NwConsumer<NwDbQueryResultSet> consumer) throws NwException {
        Objects.requireNonNull(this.connectionSupplier,
            "connectionSupplier was not set in the builder");
        Objects.requireNonNull(consumer, "consumer must not be null");
        
        try (NwDbConnection connection = Objects.requireNonNull(this.connectionSupplier.get(),
            "supplier returned a null connection");
             NwDbQueryResultSet resultSet = Objects.requireNonNull(execute(connection),
                 "execute returned null")) {
            consumer.accept(resultSet);
        }
    }
    
    /**
     * Records one slow query in the QueryOptimization table on its own system-context connection
     * and commits it right away. Without a context, user and zone are "unknown". An NwException
     * from the insert is logged and not rethrown, so it does not fail the caller's query.
     */
    private static void logToTable(NwContext nwCtx, String table, String query, long time) {
        Document newDoc = new Document();
        
        if (nwCtx != null) {
            newDoc.put("UserName",nwCtx.getUser());
            newDoc.put("Zone",nwCtx.getZone());
        } else {
            newDoc.put("UserName", "unknown");
            newDoc.put("Zone", "unknown");
        }

        // The case-sensitive search drops any text before the first "SELECT"; when there is none
        // the text is stored unchanged.
        int index = query.indexOf("SELECT");
        if (index != -1) {
            query = query.substring(index);
        }
        newDoc.put("TableSchema", table);
        newDoc.put("ExecutionTime", time);
        newDoc.put("Query", query);
    
        try (NwDbConnection logConnection = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),
            BdmType.CLOUDTENANTADMIN);) {
            var rowOperation =
                new NwDbInsertStatementLowLevelBuilder(logConnection.getCtx(),
                queryOptimizationTableEntry, newDoc).build();
            rowOperation.execute(logConnection);
            logConnection.commit();
        } catch (NwException ex) {
            NwServerLogger.error("Unable save slow query details: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
        }
    }
}
