package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.jdbc.CloudDbFinder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 *   Helper class that builds and populates an {@link NwDbQueryStatement} instance.
 */
public class NwDbQueryStatementHighLevelBuilder extends NwDbQueryStatementBaseBuilder {

    // Keys of the join field documents of a JoinBdm, used in buildSimpleJoinList.
    private static final String TableSchemaForJoins = "TableSchemaForJoins";
    private static final String TableSchemaForJoins2 = "TableSchemaForJoins2";
    private static final String Table1Fields = "Table1Fields";
    private static final String Table2Fields = "Table2Fields";

    /**
     * Creates a new instance using the specified context and primary table - this is a general
     * constructor for query statements from full query payloads.
     *
     * @param nwCtx  query context
     * @param tableList list of tables involved in the query
     * @param primaryTable primary table involved in the join if query has joins
     *
     * @throws NwException if there is a problem with the query setup
     */
    protected NwDbQueryStatementHighLevelBuilder(
            NwContext nwCtx, List<String> tableList, String primaryTable,
            List<SimpleJoinDef> joinDefList, NwDbConstants.JoinType joinType)
                throws NwException {
        // The caller supplies the table list, join definitions and join type as they are. Only the
        // database is derived, and it comes from the resolved primary table, so for a join BDM its
        // first join table decides it.
        super(nwCtx, getDatabase(nwCtx, primaryTable),
                buildTableMap(nwCtx, tableList), primaryTable, joinDefList, joinType);
    }

    /**
     * Creates a new instance using the specified context and primary table - this is a general
     * constructor for query statements from full query payloads.
     *
     * @param nwCtx  query context
     * @param primaryTable primary table involved in the join if query has joins
     *
     * @throws NwException if there is a problem with the query setup
     */
    public NwDbQueryStatementHighLevelBuilder(@NonNull NwContext nwCtx,
            @NonNull String primaryTable) throws NwException {
        // primaryTable may name a join BDM. In that case super receives the BDM's first join table
        // as primary table, a map of all its join tables, its grouped join definitions and its
        // join type. Each helper creates its own BdmProcessor for the same table.
        super(nwCtx, getDatabase(nwCtx, primaryTable),
                buildTableMap(nwCtx, primaryTable), buildPrimaryTable(nwCtx, primaryTable),
                buildSimpleJoinList(nwCtx, primaryTable), buildJoinType(nwCtx, primaryTable));
    }

    /**
     * Creates a new instance using the specified context and primary table - this is a general
     * constructor for query statements from full query payloads.
     *
     * @param nwCtx  query context
     * @param cloudDb cloud database information
     * @param primaryTable primary table involved in the join if query has joins
     *
     * @throws NwException if there is a problem with the query setup
     */
    public NwDbQueryStatementHighLevelBuilder(@NonNull NwContext nwCtx,
            @NonNull CloudDatabases cloudDb,
        @NonNull String primaryTable)
            throws NwException {
        // The given cloudDb is used as is; no database lookup is made.
        super(nwCtx, cloudDb, buildTableMap(nwCtx, primaryTable),
                buildPrimaryTable(nwCtx, primaryTable),
                buildSimpleJoinList(nwCtx, primaryTable), buildJoinType(nwCtx, primaryTable));
    }

    /**
     * Creates a new instance using the specified context, zones and table - this is a general
     * constructor for query statements from full query payloads.
     *
     * @param nwCtx  query context
     * @param cloudZones cloud zones and database information
     * @param primaryTable primary table involved in the join if query has joins
     *
     * @throws NwException if there is a problem with the query setup
     */
    public NwDbQueryStatementHighLevelBuilder(@NonNull NwContext nwCtx,
            @NonNull CloudZones cloudZones,
        @NonNull String primaryTable)
            throws NwException {
        // The database is picked from cloudZones by the BdmType of the resolved primary table,
        // which is the first join table for a join BDM.
        super(nwCtx, BuilderUtils.getDatabase(cloudZones, NwDbBuilderUtils
            .getBdmTypeForTable(nwCtx, buildPrimaryTable(nwCtx, primaryTable))),
            buildTableMap(nwCtx, primaryTable), buildPrimaryTable(nwCtx, primaryTable),
            buildSimpleJoinList(nwCtx, primaryTable), buildJoinType(nwCtx, primaryTable));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setFields(@NonNull List<String> fields) {
        // The overrides narrow the return type so that chained calls keep this public type.
        // @NonNull is a Checker Framework annotation, and these methods add no runtime null check.
        super.setFields(fields);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setDistinct(@NonNull List<String> distinct) {
        super.setDistinct(distinct);
        return this;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setFilterCriteria(@NonNull Document filterCriteria)
            throws NwException {
        super.setFilterCriteria(filterCriteria);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setSortOrder(@NonNull List<String> sortOrder) {
        super.setSortOrder(sortOrder);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setGroupBy(List<String> groupBy) {
        super.setGroupBy(groupBy);
        return this;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setPaging(@NonNull Paging paging) {
        super.setPaging(paging);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setStreamMode(boolean streamMode) {
        super.setStreamMode(streamMode);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setIsAudit(boolean isAudit) {
        super.setIsAudit(isAudit);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setSkipTenancy(boolean skipTenancy) {
        super.setSkipTenancy(skipTenancy);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setSkipNateProcessing(boolean skipNateProcessing) {
        super.setSkipNateProcessing(skipNateProcessing);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setForUpdate(boolean forUpdate) {
        super.setForUpdate(forUpdate);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setSkipLocked(boolean skipLocked) {
        super.setSkipLocked(skipLocked);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setNoWait(boolean noWait) {
        super.setNoWait(noWait);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setNateRecordTypeId(
            NateRecordType.NateRecordTypeId nateRecordTypeId) {
        super.setNateRecordTypeId(nateRecordTypeId);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NwDbQueryStatementHighLevelBuilder setLiveRecordsOnly(boolean liveRecsOnly) {
        super.setLiveRecordsOnly(liveRecsOnly);
        return this;
    }

    /**
     * Constructs and returns a NwDbQueryStatement instance using the information passed in to
     * the builder thus far.
     *
     * @return the fully built NwDbQueryStatement instance
     * @throws NwException if an error occurs during construction of the instance
     */
    @Override
    public NwDbQueryStatement build() throws NwException {
        Objects.requireNonNull(nwCtx,
                "Error : nwCtx is null in query statement builder!");
        // Every build() installs a new field builder, so one builder can be built more than once.
        // setFieldBuilder stays protected, so public callers cannot supply their own.
        super.setFieldBuilder(new NwDbFieldBuilder(nwCtx, null));
        return super.build();
    }

    /**
     * Returns a JoinType set in a JoinBdm.
     *
     * @return a JoinType.
     * @throws NwException if an error occurs during construction of the instance
     */
    private static NwDbConstants.JoinType buildJoinType(NwContext nwCtx, String table) throws NwException {
        // Returns null for a table that is not a join. A join schema is matched ignoring case, so
        // "LeftOuter" gives LEFTOUTER, and any value other than leftouter or inner throws
        // INVALID_JOIN_TYPE.
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in buildJoinType!");
        if (StringUtils.isEmpty(table)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.EMPTY_TABLE_IN_JOIN_BUILDER);
        }
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table, true);
        if (bdm.isJoin()) {
            if (StringUtils.equalsIgnoreCase(bdm.getjoinSchema(), "leftouter")) {
                return NwDbConstants.JoinType.LEFTOUTER;
            } else if (StringUtils.equalsIgnoreCase(bdm.getjoinSchema(), "inner")) {
                return NwDbConstants.JoinType.INNER;
            } else {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_JOIN_TYPE,
                        bdm.getjoinSchema());
            }
        }
        return null;
    }

    /**
     * Returns list of simple joins based on a JoinBdm.
     *
     * @return a list of SimpleJoinDefs.
     * @throws NwException if an error occurs during construction of the instance
     */
    public static List<SimpleJoinDef> buildSimpleJoinList(NwContext nwCtx, String primaryTable)
            throws NwException {
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in query statement builder!");
        if (StringUtils.isEmpty(primaryTable)) {
            throw new NwSysQueryException(
                    NwSysQueryException.ErrorCode.EMPTY_TABLE_IN_QUERY_STMT);
        }
        // A table that is not a join yields an empty list.
        List<SimpleJoinDef> joinDefList = new ArrayList<>();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTable, true);
        if (bdm.isJoin()) {
            if (bdm.getJoinFields() == null || bdm.getJoinFields().isEmpty()) {
                throw new NwSysQueryException(
                        NwSysQueryException.ErrorCode.BDM_IS_JOIN_MISSING_JOIN_FIELDS);
            }
            List<Document> joinDocs = new ArrayList<>(bdm.getJoinFields());
            // Join field documents are grouped by their left/right table pair, keyed as
            // "left.right". LinkedHashMap keeps the order in which pairs first appear. Documents
            // (A,B,x,y), (A,B,p,q) and (A,C,m,n) give two definitions: A/B with [x,p] and [y,q],
            // and A/C with [m] and [n].
            Map<String, List<Document>> joinDocMap = new LinkedHashMap<>();
            for (Document joinDoc : joinDocs) {
                String tablesConcat = joinDoc.getString(TableSchemaForJoins) + "."
                    + joinDoc.getString(TableSchemaForJoins2);
                if (joinDocMap.containsKey(tablesConcat)) {
                    joinDocMap.get(tablesConcat).add(joinDoc);
                } else {
                    List<Document> joinDocList = new ArrayList<>();
                    joinDocList.add(joinDoc);
                    joinDocMap.put(tablesConcat, joinDocList);
                }
            }
            for (Map.Entry<String, List<Document>> entry : joinDocMap.entrySet()) {
                String leftTable = null;
                List<String> leftFields = new ArrayList<>();
                String rightTable = null;
                List<String> rightFields = new ArrayList<>();
                for (Document commonJoinDoc : entry.getValue()) {
                    // Every document in a group has the same table pair, so overwriting the tables
                    // on each pass leaves the group's pair. Left and right fields stay aligned by
                    // index.
                    leftTable = commonJoinDoc.getString(TableSchemaForJoins);
                    leftFields.add(commonJoinDoc.getString(Table1Fields));
                    rightTable = commonJoinDoc.getString(TableSchemaForJoins2);
                    rightFields.add(commonJoinDoc.getString(Table2Fields));
                }
                joinDefList.add(new SimpleJoinDef(
                        leftTable, leftFields, rightTable, rightFields));
            }
        }
        return joinDefList;
    }

    /**
     * Returns the primary table, which for a JoinBdm is its first join table.
     *
     * @return a primary table.
     * @throws NwException if an error occurs during construction of the instance
     */
    private static String buildPrimaryTable(NwContext nwCtx, String primaryTable)
            throws NwException {
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in query statement builder!");
        if (StringUtils.isEmpty(primaryTable)) {
            throw new NwSysQueryException(
                    NwSysQueryException.ErrorCode.EMPTY_TABLE_IN_QUERY_STMT);
        }
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTable, true);
        if (bdm.isJoin()) {
            // Only the first join table is checked here, since it alone becomes the primary table.
            if (bdm.getJoinTables() == null || StringUtils.isEmpty(bdm.getJoinTables().get(0))) {
                throw new NwSysQueryException(
                        NwSysQueryException.ErrorCode.BDM_IS_JOIN_MISSING_JOIN_TABLES);
            } else {
                return bdm.getJoinTables().get(0);
            }
        } else {
            return primaryTable;
        }
    }

    /**
     * Returns the BdmType of the given table.
     *
     * @return the BdmType of the table.
     * @throws NwException if an error occurs during construction of the instance
     */
    private static BdmType getBdmTypeFromPrimaryTable(NwContext nwCtx, String primaryTable)
            throws NwException {
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in query statement builder!");
        if (StringUtils.isEmpty(primaryTable)) {
            throw new NwSysQueryException(
                    NwSysQueryException.ErrorCode.PRIMARY_TABLE_EMPTY_IN_NW_DB_QUERY_STATEMENT_BASE_BUILDER);
        }
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTable, true);
        return bdm.getBdmType();
    }

    /**
     * Returns a pair of table and their corresponding BdmType from the list of tables.
     *
     * @return a map with table/BdmType pairs.
     * @throws NwException if an error occurs during construction of the instance
     */
    private static Map<String, BdmType> buildTableMap(NwContext nwCtx, List<String> tableList)
            throws NwException {
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in query statement builder!");
        Objects.requireNonNull(tableList,
            "Error : tableList is null in query statement builder!");
        Map<String, BdmType> result = new HashMap<>();
        for (String table : tableList) {
            // No empty-name check is made. A table listed twice maps to a single entry.
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table, true);
            result.put(table, bdm.getBdmType());
        }
        return result;
    }

    /**
     * Returns a pair of table and their corresponding BdmType from the primary table
     * if it's not a JoinBdm - for joins it returns pairs of the joined scalar tables and
     * their BdmTypes.
     *
     * @return a map with table/BdmType pairs.
     * @throws NwException if an error occurs during construction of the instance
     */
    private static Map<String, BdmType> buildTableMap(NwContext nwCtx, String primaryTable)
            throws NwException {
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in query statement builder!");
        if (StringUtils.isEmpty(primaryTable)) {
            throw new NwSysQueryException(
                    NwSysQueryException.ErrorCode.PRIMARY_TABLE_EMPTY_IN_NW_DB_QUERY_STATEMENT_BASE_BUILDER);
        }
        Map<String, BdmType> tableMap = new HashMap<>();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTable, true);
        if (bdm.isJoin()) {
            if (bdm.getJoinTables() == null || bdm.getJoinTables().isEmpty()) {
                throw new NwSysQueryException(
                        NwSysQueryException.ErrorCode.BDM_IS_JOIN_MISSING_JOIN_TABLES);
            } else {
                // Empty join table names are skipped. For a join BDM the map holds only the join
                // tables, never the join BDM's own name.
                for (String joinTable : bdm.getJoinTables()) {
                    if (!StringUtils.isEmpty(joinTable)) {
                        BdmProcessor tableBdm =
                            BdmProcessor.createBdmProcessor(nwCtx, joinTable);
                        tableMap.put(joinTable, tableBdm.getBdmType());
                    }
                }
            }
        } else {
            tableMap.put(primaryTable, bdm.getBdmType());
        }
        return tableMap;
    }

    /**
     * Returns a CloudDatabases instance from the primary table.
     *
     * @return a CloudDatabases instance.
     * @throws NwException if an error occurs during construction of the instance
     */
    private static CloudDatabases getDatabase(NwContext nwCtx, String primaryTable)
            throws NwException {
        Objects.requireNonNull(nwCtx,
            "Error : nwCtx is null in NwDbQueryStatementHighLevelBuilder!");
        // The database is looked up with the BdmType of the resolved primary table rather than the
        // table name as given.
        return CloudDbFinder.findDatabase(nwCtx.getZoneData(),
                getBdmTypeFromPrimaryTable(nwCtx, buildPrimaryTable(nwCtx, primaryTable)));
    }
}
