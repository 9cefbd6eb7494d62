/*
 * Builds PostgreSQL SELECT statements over tables that keep record fields in a JSON nwData column
 * beside fixed audit columns, runs them through JDBC, and turns each row into a BSON Document.
 * Callers configure one instance mostly through chained setters for conditions, sort, fields,
 * distinct, aggregates, range and joins. buildQueryStatement then assembles the stored pieces into
 * SQL text, with one list of bind values whose order must match the placeholders. executeQuery
 * prepares and binds that text, getNextRow advances the cursor and fills the current row Document,
 * and close releases the statement and deregisters the instance from its connection. Joins use
 * single-letter table aliases from 'a' upward, and ON clauses, join conditions and the WHERE
 * condition share the one values list, so the join setup must come before setQuery.
 */
package net.sysaza.nwdb.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import groovy.json.StringEscapeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQuery;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbSortField;
import net.sysaza.nwdb.nwdbimpl.NwSysQueryException;
import net.sysaza.nwdb.utilities.QueryConditionBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.postgresql.util.PGobject;

/**
 * Keeps all state for one query in mutable fields and holds at most one open statement and result
 * set at a time. It is registered with its connection from construction until close().
 */
public class NwDbJDBCQuery implements NwDbQuery, NwDbQueryInterface {
    /***************************************************************
     * DBQUERY DEFINITION START
     ****************************************************************/

	private Set<String> numberFields;

    /**
     * Stores the set as given. It only changes sort text built by a later setSort(Document) call,
     * not a sort that was already built.
     */
    @Override
    public void setNumberFields(Set<String> number) {
        this.numberFields = number;
    }

    /**
     * Caller stack captured by setEnclosingMethod and printed by dumpDetails, so an undisposed
     * query can be traced back to where it was created.
     */
    private List<StackTraceElement> enclosingMethod;
    /**
     * Owning connection. It supplies the JDBC connection, the schema names, the context handed to
     * every condition builder and the slow-query log settings, and it keeps the registry this
     * query joins and leaves.
     */
    private NwDbJDBCConnection connect;
    /**
     * Statement of the latest executeQuery or executeInsertQuery. Each run closes the previous one
     * before preparing its own, and close() sets it back to null.
     */
    private PreparedStatement nwStmt = null;
    /**
     * Cursor opened by executeQuery and advanced by getNextRow. While it is null, no query has run
     * and getNextRow returns false.
     */
    private ResultSet nwRSet = null;
    /**
     * Shared Jackson mapper and type factory that buildData uses to read JSON array text into a
     * List. Being static, they are built once for all instances.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final TypeFactory typeFactory = mapper.getTypeFactory();
    /**
     * Fetch size handed to setFetchSize. It starts at 200 or 3000 depending on a ConfigProperties
     * flag; after setRange it is the requested limit, with values above 200 or below 1 replaced by
     * 200.
     */
    private int intLimit = ConfigProperties.getIsAWS() ? 200 : 3000;
    /**
     * Rows reported by executeUpdate in the last executeInsertQuery; it stays 0 until one runs.
     */
    private int insertCount = 0;
    /**
     * Current row, replaced with a new Document by each successful getNextRow. When the cursor
     * runs out, it still holds the last row.
     */
    private Document data = null;
    /**
     * Body of the ORDER BY clause without the keyword; while it is empty, buildQueryStatement adds
     * no ORDER BY.
     */
    private StringBuilder sort = new StringBuilder();
    /**
     * Paging clauses, LIMIT 15 OFFSET 0 until setRange changes them. buildQueryStatement appends
     * them unless stream mode is on and no range was set.
     */
    private StringBuilder offset = new StringBuilder(nQueryOffset).append(0);
    private StringBuilder limit = new StringBuilder(nQueryLimit).append(15);
    /**
     * Schema-qualified table name for single-table queries, such as schema.orders. setSchema
     * rebuilds it from the new schema and the bare name held in table.
     */
    private String nwTable = "";
    /**
     * Bare table name. It goes to the condition builders, to the row size exemption checks and to
     * the commit tracking after FOR UPDATE.
     */
    private String table = "";
    private String nwSchema = "";
    /**
     * Join SELECT text captured before ORDER BY, LIMIT and OFFSET are added; getRowCount wraps it
     * into a count query.
     */
    private String joinQueryNoOrderByLimitOrOffset = "";
    /**
     * Single-table SELECT text captured the same way. getRowCount counts over it, and
     * executeInsertQuery puts INSERT INTO in front of it.
     */
    private String queryNoOrderByLimitOrOffset = "";
    /**
     * Schema-qualified join tables. It is null for single-table queries, and that null test is how
     * buildQueryStatement, getSelectAll, getRowCount and getNextDataRow tell the two kinds apart.
     */
    private List<String> nwTables = null;
    /**
     * Bare join table names in constructor order. They feed the condition builders, the key
     * prefixes of join rows and the table.field entries in fields.
     */
    private List<String> nwTablesNoSchema = null;
    /**
     * Schema for each join table at the same index: either one per BdmType, or the single shared
     * type's schema repeated.
     */
    private List<String> nwSchemas = null;
    /**
     * Alias per join table: 'a' for the first, then 'b', 'c' and so on. Every index argument of
     * the join methods is checked against this list's size.
     */
    private List<Character> nwTableAliases = null;
    /**
     * WHERE clause including the keyword. An empty builder means no condition yet, which the set
     * and add methods test to enforce their call order.
     */
    private StringBuilder queryCondition = new StringBuilder();
    /**
     * Condition fragments that buildQueryStatement swaps for 1=1 while wildCard is true, and that
     * executeQuery later puts back in the same order.
     */
    private List<String> wildCardReplaceList = new ArrayList<>();
    /**
     * Bind values in placeholder order across ON clauses, the WHERE condition and join parts. It
     * stays null until setQuery, setJoinQuery or a default condition creates it.
     */
    private List<Object> values = null;
    /**
     * Expression list placed inside DISTINCT ON ( ... ) when distinct is set; buildQueryStatement
     * rejects a distinct query while this is empty.
     */
    private StringBuilder distinctFields = new StringBuilder();
    /**
     * Aggregate expressions used as the whole select list once isAggregateOp is set, in the same
     * order as the keys in aggregateOps.
     */
    private StringBuilder selectAggOps = new StringBuilder();
    /**
     * Select list. The exact text '*' makes getNextDataRow read whole rows; any other text makes
     * it read the audit columns plus the requested nwData fields.
     */
    private StringBuilder selectFields = new StringBuilder("*");
    /**
     * Element expressions aliased nwia, nwib and so on, and the escaped array key, both set by
     * addArrayQuery. A non-empty arrayFields turns the query into a CTE over the array elements.
     */
    private StringBuilder arrayFields = new StringBuilder();
    private StringBuilder arrayName = new StringBuilder();
    /**
     * Inner-join equality conditions, each starting with AND, placed after the WHERE condition and
     * its closing parenthesis.
     */
    private StringBuilder joinQuery = new StringBuilder();
    /**
     * Requested nwData field names in select-list order, bare for single tables and written as
     * table.field for joins. getNextDataRow uses them as keys for the trailing columns.
     */
    private List<String> fields = new ArrayList<>();
    /**
     * Result key for each aggregate column, such as amount_sum, in select order;
     * getNextAggregateRow maps column i to entry i-1.
     */
    private List<String> aggregateOps = new ArrayList<>();
    /**
     * Passed into every condition builder. When true, an empty condition becomes WHERE TRUE and
     * the nwTenantStripe sort prefix is not added.
     */
    private boolean skipTenancy = false;
    /**
     * True when the BdmType, or the first one for joins, is one of the four core types tested in
     * the constructors. Such queries sort on nwTenantStripe DESC first unless distinct or tenancy
     * skipping is on, and the flag goes to every condition builder.
     */
    private boolean isBase = false;
    /**
     * Together with skiplocked and nowait, this appends FOR UPDATE, skip locked and nowait after
     * the paging clauses. It also makes executeQuery prepare an updatable cursor and mark the
     * connection as needing a commit.
     */
    private boolean forUpdateMode = false;
    private boolean skiplocked = false;
    /**
     * Turns on DISTINCT ON and switches the sort builders to the plain expressions used in
     * distinctFields; set it before setSort so the sort text matches.
     */
    private boolean distinct = false;
    /**
     * True while the wildcard conditions are replaced by 1=1. executeQuery checks it to run the
     * count limit, and clears it once the real conditions are restored.
     */
    private boolean wildCard = false;
    /**
     * Set by buildQueryStatement when a join has no condition and the default one is built. The
     * closing parenthesis that setQuery(index, ...) conditions need is then left out.
     */
    private boolean defaultQuery = false;
    /**
     * 'inner' or 'leftouter' for joins, and empty for single-table queries.
     */
    private String joinType = "";
    private boolean nowait = false;
    /**
     * With a tenant given to executeInsertQuery, chooses between copying the old nwId and
     * generating a new one with uuid_generate_v1().
     */
    private boolean newNwIdOnSelectWithInsert = false;
    /**
     * With streamMode on and hasRange off, no LIMIT or OFFSET is appended, so the cursor walks
     * every matching row in fetch-size batches.
     */
    private boolean streamMode = false;
    private boolean hasRange = false;
    /**
     * Set by setAggregateOps. Afterwards setSort(Document), setSort(index, ...) and addSort return
     * without changes, getNextRow reads aggregate rows and getRowCount returns 1.
     */
    private boolean isAggregateOp = false;
    /**
     * Checked first by getNextRow, which returns false while it is set; executeQuery resets it to
     * false.
     */
    private boolean mustBreakSizeLimit = false;
    /**
     * Running total of nwData string lengths read since the last executeQuery, updated by
     * checkRowSize.
     */
    private long sizeSinceQuery = 0;
    /**
     * How many leading join tables appear in row output. It defaults to all tables; a smaller
     * number makes buildData filter fields by table prefix.
     */
    private int numTablesIncludedInReturnData = 0;
    /**
     * Names in table.field form that are kept in join rows even when their table lies beyond
     * numTablesIncludedInReturnData.
     */
    private List<String> fieldsIncludedInReturnData = new ArrayList<>();
    /**
     * ON clause per join table, at the alias index, for left outer joins. Index 0 holds null
     * because the first table is the FROM table, and the first setJoinQuery builds the list once.
     */
    private List<String> leftOuterJoinList = null;
    /**
     * When true, the left outer join table whose schema.table name equals skipTenancyTable gets
     * its ON condition built with the base flag set to true.
     */
    private boolean skipTenancyOnTable = false;
    private boolean skipNateProcessing = false;
    private boolean includeNateDeleted = false;
    private String skipTenancyTable = "";
    /**
     * Limits, in characters of nwData text, for the running total per query and for a single row;
     * checkRowSize tests both.
     */
    private static long MAX_SIZE_BEFORE_BREAK = 22000000;
    private static long MAXSIZEBEFOREERROR = 1500000;

	/**
	 * When false, the first join table's row keys and fields lose their table prefix, so
	 * orders.total is returned as total.
	 */
	private boolean addJoinTableToLeft = true;

    @Override
    public void setAddJoinTableToLeft(boolean flag) {
        this.addJoinTableToLeft = flag;
    }

	/**
	 * Adds nowait to the locking clause on the next executeQuery.
	 */
	@Override
	public void setNoWait(boolean flag) {
		this.nowait = flag;
	}

	@Override
	public boolean getWildCard() {
		return wildCard;
	}

	@Override
    public String getDatabase() {
        return connect.dbDataBase.getDbName();
    }

    @Override
    public String getSchema() {
        return nwSchema;
    }

    /**
     * Only the single-table name is rebuilt; join tables keep the schemas chosen in the
     * constructor.
     */
    @Override
    public NwDbJDBCQuery setSchema(String schemaIn) {
        this.nwSchema = schemaIn;
        this.nwTable = schemaIn + "." + table;
        return this;
    }

    /**
     * Text between the table name and the key in join row keys and in aggregate result names; the
     * default '.' gives keys like orders.nwId.
     */
    private String separator = ".";
    @Override
    public NwDbJDBCQuery setSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    /**
     * Lowercased audit column names. Sort, distinct and join helpers lowercase a field name and
     * look it up here to address the real column rather than a key inside nwData.
     */
    private static final String[] nwAudit = {"nwid", "nwcreateddate",
            "nwcreatedbyuser", "nwlastmodifieddate", "nwlastmodifiedbyuser", "nwtenantstripe", "nwnateid"};
    private static final String forUpdateString = " FOR UPDATE ";
    private static final String nwSkipLocked = " skip locked ";
    private static final String nwNoWait = " nowait ";
    private static final String nQuerySelect = "SELECT ";
    private static final String nQueryDistinct = "DISTINCT ON (";
    private static final String nQueryFrom = " FROM ";
    private static final String nQueryOrderBy = " ORDER BY ";
    private static final String nQueryOffset = " OFFSET ";
    private static final String nQueryLimit = " LIMIT ";
    private static final String nQueryAsc = "ASC";
    private static final String nQueryDesc = "DESC";
    /**
     * Start of a jsonb member access. Callers append the escaped key and a closing quote, so
     * status becomes nwData->'status', a jsonb value, while ->> elsewhere yields text.
     */
    private static final String nQueryNwData = "nwData->'";
    /**
     * The seven audit columns that every explicit single-table field list starts with, which is
     * why getNextDataRow reads requested fields from column 8 on.
     */
    private static final String nAlwaysSelect = "nwId, nwTenantStripe, nwCreatedDate, nwCreatedByUser, nwLastModifiedDate, "
            + "nwLastModifiedByUser, nwNateId";
    private static final String nNwIdForCopy = "nwId, ";
    private static final String nGenerateForCopy = "uuid_generate_v1(), ";
    /**
     * Copy select list: nwId or a new id, nwData, a null, the quoted tenant, then the five
     * remaining audit columns. The INSERT has no column list, so this order must match the target
     * table's columns.
     */
    private static final String nAlwaysSelectForCopy1 = "nwData, null, '";
    private static final String nAlwaysSelectForCopy2 = "', nwCreatedDate, nwCreatedByUser, nwLastModifiedDate, "
            + "nwLastModifiedByUser, nwNateId";
    /**
     * forCopy modes of buildQueryStatement: the normal select list, a copy that keeps nwId, or a
     * copy with newly generated ids.
     */
    private static final int NOT_FOR_COPY = 0;
    private static final int FOR_COPY_OLD_NWID = 1;
    private static final int FOR_COPY_NEW_NWID = 2;
    /**
     * Seven audit columns repeated per join table in this order. getSelectAll(false) reads them by
     * position, so requested fields start at column 7 times the table count plus 1.
     */
    private static final String[] nAlwaysSelectJoin = {"nwId", "nwTenantStripe", "nwCreatedDate", "nwCreatedByUser", "nwLastModifiedDate", "nwLastModifiedByUser", "nwNateId"};
    private static final String nLeftOuterJoin = " LEFT OUTER JOIN ";
    /**
     * Wraps a distinct query so the count is taken over its output rows.
     */
    private static final String nCountDistinct1 = "SELECT COUNT(*) FROM (";
    private static final String nCountDistinct2 = ") as temp";
    /**
     * Pieces of the array CTE. For array lines and key sku the prefix reads: with f as ( with t as
     * ( select *,nwdata->'lines' p from schema.table) select *,jsonb_array_elements(p)->>'sku'
     * nwia from t). The main select then reads from f.
     */
    private static final String nArrayQuery1 = "with f as ( with t as ( select *,nwdata->'";
    private static final String nArrayQuery2 = "' p from ";
    private static final String nArrayQuery3 = ") select *,";
    private static final String nArrayQuery4 = " from t)";
    private static final String nArrayQuery5 = "jsonb_array_elements(p)->>'";
    /**
     * Row cap checked through getRowCount before a wildcard query runs; a larger count raises
     * MAX_WILDCARD_QUERY.
     */
    private static final int maxWildCardQuerySize = 50000;

    /**
     * Single-table constructor. It rejects an empty table name or a null connection, chooses the
     * schema for the BdmType and registers the query with the connection until close() removes it.
     */
    public NwDbJDBCQuery(NwDbConnection connectIn, String tableSchema, BdmType type) throws NwException {
        if (StringUtils.isEmpty(tableSchema)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_TABLE);
        }
        if (connectIn == null) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_NULL, "NwDbConnection", "NwDbJDBCQuery");
        }
        if (type == BdmType.TENANTCORE || type == BdmType.TENANTCOREADMIN
                || type == BdmType.CLOUDCOREADMIN || type == BdmType.CLOUDAUTHCORE) {
            isBase = true;
        }
        // The connection must be the JDBC implementation; any other NwDbConnection fails here with
        // a ClassCastException.
        connect = (NwDbJDBCConnection) connectIn;
        nwSchema = SchemaFinder.getSchema(connect.cloudAuthSchema, connect.cloudSchema, connect.mainDbSchema, connect.coreDbSchema, connect.cloudCentralSchema, type);
        nwTable = nwSchema + "." + tableSchema;
        table = tableSchema;
        connect.addQuery(this);
    }

    /**
     * Two-table join, each table with its own BdmType.
     */
    public NwDbJDBCQuery(NwDbConnection connectIn, String tableSchema, String tableSchema2, String joinType, BdmType type,
                         BdmType type2) throws NwException {
        this(connectIn, joinType, Arrays.asList(tableSchema, tableSchema2), Arrays.asList(type, type2));
    }

    /**
     * Two-table join where both tables share one BdmType.
     */
    public NwDbJDBCQuery(NwDbConnection connectIn, String tableSchema, String tableSchema2, String joinType, BdmType type)
            throws NwException {
        this(connectIn, joinType, Arrays.asList(tableSchema, tableSchema2), Arrays.asList(type));
    }

    /**
     * Join constructor. joinType must be 'inner' or 'leftouter', at least two tables are needed,
     * and types holds either one entry per table or a single shared one.
     */
    public NwDbJDBCQuery(NwDbConnection connectIn, String joinType, List<String> tableSchemas, List<BdmType> types)
            throws NwException {
        if (!StringUtils.equals("inner", joinType) && !StringUtils.equals("leftouter", joinType)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_JOIN_TYPE);
        }
        if (tableSchemas == null || tableSchemas.size() < 2) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_TABLE_SCHEMA_LIST);
        }
        // For example, three tables with two types are rejected, while three tables with one type
        // give all three the same schema.
        if (types == null || !(types.size() == tableSchemas.size() || types.size() == 1)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_BDM_TYPE_LIST);
        }
        if (connectIn == null) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_NULL, "NwDbConnection", "NwDbJDBCQuery");
        }

        // Only the first type decides isBase, so the stripe sort and the base flag follow the
        // first table.
        if (types.get(0) == BdmType.TENANTCORE || types.get(0) == BdmType.TENANTCOREADMIN
                || types.get(0) == BdmType.CLOUDCOREADMIN || types.get(0) == BdmType.CLOUDAUTHCORE) {
            isBase = true;
        }
        connect = (NwDbJDBCConnection) connectIn;
        nwSchemas = new ArrayList<>();
        nwTableAliases = new ArrayList<>();
        int count = 0;

        if (types.size() == 1 && tableSchemas.size() > 1) {
            for (int i = 0; i < tableSchemas.size(); i++) {
                nwSchemas.add(
                        SchemaFinder.getSchema(connect.cloudAuthSchema, connect.cloudSchema, connect.mainDbSchema, connect.coreDbSchema, connect.cloudCentralSchema, types.get(0)));
            }
        } else {
            for (BdmType type : types) {
                nwSchemas.add(
                        SchemaFinder.getSchema(connect.cloudAuthSchema, connect.cloudSchema, connect.mainDbSchema, connect.coreDbSchema, connect.cloudCentralSchema, type));
            }
        }

        nwTablesNoSchema = tableSchemas;
        nwTables = new ArrayList<>();
        count = 0;
        // Aliases are assigned 'a', 'b', 'c' in list order; setSort(List) writes a.nwTenantStripe,
        // which relies on 'a' being the first table.
        char alias = 'a';
        for (String singleTable : tableSchemas) {
            nwTables.add(new StringBuilder(nwSchemas.get(count)).append(".").append(singleTable).toString());
            nwTableAliases.add(alias);
            alias++;
            count++;
        }
        // Row output includes every table until setNumTablesIncludedInReturnData lowers the count.
        numTablesIncludedInReturnData = tableSchemas.size();
        this.joinType = joinType;
        connect.addQuery(this);
    }

    /***************************************************************
     * DBQUERY DEFINITION END
     ****************************************************************/

    /***************************************************************
     * NWDBQUERY OPERATIONS BEGIN
     ****************************************************************/

    /**
     * This dumps available information about the statement and returns it in a
     * log.
     *
     * @param isLeak A boolean indication inadequate disposal of connection
     *               resources.
     */
    @Override
    public void dumpDetails(boolean isLeak) {
        // The header is logged at info level for a routine dump and at error level when the caller
        // reports a leak. The statement text and the recorded stack follow at info level.
        if (!isLeak) {
            NwServerLogger.info(() -> "--- OPEN STATEMENTS ---");
        } else {
            NwServerLogger.error("--- MEMORY LEAK - OPEN STATEMENTS ---");
        }

        if (nwStmt != null) {
            NwServerLogger.info(() -> "Statement: " + nwStmt.toString());
        } else {
            NwServerLogger.info(() -> "Statement: empty");
        }

        if (enclosingMethod != null && !enclosingMethod.isEmpty()) {
            final StringBuilder builder = new StringBuilder("Stack: ").append(System.getProperty("line.separator"));
            enclosingMethod.forEach(entry -> builder.append(entry.toString()).append(System.getProperty("line.separator")));
            NwServerLogger.info(builder::toString);
        } else {
            NwServerLogger.info(() -> "Stack: unknown");
        }
    }

    @Override
    public void setEnclosingMethod(List<StackTraceElement> caller) {
        // Only the first recorded stack is kept; later calls leave it unchanged.
        if (this.enclosingMethod == null) {
            this.enclosingMethod = caller;
        }
    }

    @Override
    public NwDbJDBCQuery setNumTablesIncludedInReturnData(int num) throws NwException {
        // Only join queries can limit the returned tables, and a count above the table count is
        // rejected, for example 3 for a two-table join.
        if (nwTablesNoSchema == null) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_JOIN_QUERY);
        }
        if (num > nwTablesNoSchema.size()) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_RETURN_SIZE, Integer.toString(nwTablesNoSchema.size()));
        }
        numTablesIncludedInReturnData = num;
        return this;
    }

    @Override
    public NwDbJDBCQuery addFieldsIncludedInReturnData(int i, String field) throws NwException {
        // Stores table.field for table i, the same form setFields(index) puts into fields.
        // buildData can then match it and keep that field even when its table is past the included
        // count.
        if (nwTablesNoSchema == null || i >= nwTablesNoSchema.size()) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "addFieldsIncludedInReturnData.");
        }
        fieldsIncludedInReturnData.add(nwTablesNoSchema.get(i) + "." + field);
        return this;
    }

    /**
     * Builds the ORDER BY body from a key map in insertion order. An Integer value picks DESC when
     * negative and ASC otherwise, a List value ranks rows by the listed values, and any other
     * value is rejected. Nothing changes for aggregate queries.
     */
    @SuppressWarnings("unchecked")
    @Override
    public NwDbJDBCQuery setSort(Document sortEntries) throws NwException {
        if (isAggregateOp) {
            return this;
        }
        sort = new StringBuilder();
        int count = 0;
        StringBuilder field = null;
        String sortDir = "";
        boolean needNullsLast = false;
        // Base queries sort by tenant stripe first unless distinct or tenancy skipping is on, so
        // each following key is joined with a comma.
        if (isBase && !distinct && !skipTenancy) {
            sort = new StringBuilder("nwTenantStripe DESC");
            count++;
        }

        for (Map.Entry<String, Object> entry : sortEntries.entrySet()) {
            needNullsLast = false;
            // Audit columns are sorted as real columns; they are matched case-insensitively but
            // written as given.
            if (Arrays.asList(nwAudit).contains(entry.getKey().toLowerCase())) {
                field = new StringBuilder(entry.getKey()).append(" ");
            } else if (entry.getKey().contains(".")) {
                String[] fieldsList = (entry.getKey()).split("\\.");
                field = new StringBuilder("nwData#>>'{");

                // build the json path of the nested field
                for (int i = 0; i < fieldsList.length; i++) {
                    if (i > 0) {
                        field.append(", ");
                    }
                    field.append(escapeKey(fieldsList[i]));
                }

                field.append("}'");
            } else {
                // known number fields are sorted numerically, nulls last
                if (numberFields != null && !distinct) {
                    needNullsLast = true;
                    if (numberFields.contains(entry.getKey())) {
                        field = new StringBuilder("(nwData->>'")
                                .append(escapeKey(entry.getKey()))
                                .append("')::double precision ");
                    } else {
                        field = new StringBuilder("nwData->>'")
                                .append(escapeKey(entry.getKey()))
                                .append("' ");
                    }
                } else {
                    // Without a numberFields set, or for distinct queries, the key stays jsonb
                    // through ->. That is the same form setDistinctFields uses, so the DISTINCT ON
                    // and ORDER BY expressions can match.
                    field = new StringBuilder(nQueryNwData)
                            .append(escapeKey(entry.getKey()))
                            .append("' ");
                }
            }

            // an Integer gives the direction, a List gives an explicit value order
            if (entry.getValue() instanceof Integer) {
                if ((int) entry.getValue() < 0) {
                    sortDir = nQueryDesc;
                } else {
                    sortDir = nQueryAsc;
                }
                // nulls last is added only on the numberFields path, where each value is text or
                // double precision and a missing key gives null.
                if (needNullsLast) {
                    sortDir += " nulls last ";
                }
                if (count > 0) {
                    sort.append(", ").append(field).append(sortDir);
                } else {
                    sort.append(field).append(sortDir);
                }
            } else if (entry.getValue() instanceof List) {
                // A list ranks rows by position. For key status and values open, closed, the text
                // is case when cast(<field> as text) = 'open' then 1 when ... = 'closed' then 2
                // else 3 end, with no ASC or DESC. Single quotes in values are doubled.
                List<Object> list = (List<Object>) entry.getValue();
                if (list.isEmpty()) {
                    // An empty list adds nothing and skips the count increment, so comma placement
                    // stays as if the key were absent.
                    continue;
                }
                if (count > 0) {
                    sort.append(", case ");
                } else {
                    sort.append("case ");
                }
                int i;
                for (i = 0; i < list.size(); i++) {
                    sort.append("when cast(").append(field).append(" as text) = '")
                            .append(String.valueOf(list.get(i)).replace("'", "''"))
                            .append("' then ").append(i + 1).append(" ");
                }
                sort.append("else ").append(i + 1).append(" end");
            } else {
                // Values other than Integer or List are rejected, including a Long.
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_SORT_MAP);
            }
            count++;
        }
        return this;
    }

    /**
     * Builds the ORDER BY body from typed sort fields in list order, each rendered by
     * buildSortKey. Unlike the Document form, it has no aggregate check and accepts no value
     * lists.
     */
    @Override
    public NwDbJDBCQuery setSort(List<NwDbSortField> sortList) throws NwException {

        sort = new StringBuilder();
        int count = 0;
        if (isBase && !distinct && !skipTenancy) {
            // joins sort on the stripe of the first table
            if (StringUtils.isEmpty(joinType)) {
                sort = new StringBuilder("nwTenantStripe DESC");
            } else {
                sort = new StringBuilder("a.nwTenantStripe DESC");
            }
            count++;
        }

        for (NwDbSortField sortKey : sortList) {
            if (count == 0) {
                count++;
                sort.append(buildSortKey(sortKey));
            } else {
                sort.append(", ").append(buildSortKey(sortKey));
            }
        }
        return this;
    }

    /**
     * Returns the field's table alias plus a dot, or an empty builder when the table has no alias.
     */
    private static StringBuilder addAlias(NwDbSortField sortKey) {
        StringBuilder sortKeyString = new StringBuilder();
        if (!StringUtils.isEmpty(sortKey.getTable().getAlias())) {
            sortKeyString.append(sortKey.getTable().getAlias());
            sortKeyString.append(".");
        }
        return sortKeyString;
    }

    /**
     * Chooses the distinct form or the typed form of the sort expression from the current distinct
     * flag, then appends the field's order text.
     */
    private StringBuilder buildSortKey(NwDbSortField sortKey) {
        StringBuilder sortKeyString = new StringBuilder();
        if (distinct) {
            sortKeyString.append(buildDistinctSortKey(sortKey));
        } else {
            sortKeyString.append(buildRegularSortKey(sortKey));
        }
        sortKeyString.append(" ").append(sortKey.getOrder());

        return sortKeyString;
    }

    /**
     * Distinct form: the alias plus the audit column name, or the alias plus nwData->'name'. These
     * are the same expressions setDistinctFields builds, and PostgreSQL requires the leading ORDER
     * BY items to match DISTINCT ON.
     */
    private static StringBuilder buildDistinctSortKey(NwDbSortField sortKey) {
        StringBuilder sortKeyString = new StringBuilder();
        sortKeyString.append(addAlias(sortKey));

        if (Arrays.asList(nwAudit).contains(sortKey.getNwFieldName().toLowerCase())) {
            sortKeyString.append(sortKey.getNwFieldName());
        } else {
            sortKeyString.append(nQueryNwData);
            sortKeyString.append(escapeKey(String.valueOf(sortKey.getNwFieldName())));
            sortKeyString.append("'");
        }

        return sortKeyString;
    }

    /**
     * Typed form: cast(<alias>.<dbFieldName> as <dbFieldType>), with a COLLATE clause unless the
     * collation is None. The db field name and type are inserted as given.
     */
    private static StringBuilder buildRegularSortKey(NwDbSortField sortKey) {
        StringBuilder sortKeyString = new StringBuilder();

        sortKeyString.append("cast(");
        sortKeyString.append(addAlias(sortKey));

        sortKeyString.append(sortKey.getDbFieldName());
        sortKeyString.append(" as ");
        sortKeyString.append(sortKey.getDbFieldType());
        sortKeyString.append(")");

        if (sortKey.getCollate() != NwDbConstants.Collate.None) {
            sortKeyString.append(" COLLATE ").append(sortKey.getCollate());
        }

        return sortKeyString;
    }

    /**
     * Same rules as setSort(Document), with every key qualified by the alias of table index; for
     * example, index 1 turns total into b.nwData->'total'. numberFields and dotted paths are not
     * handled here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public NwDbJDBCQuery setSort(int index, Document sortEntries) throws NwException {
        if (isAggregateOp) {
            return this;
        }
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        sort = new StringBuilder();
        int count = 0;
        StringBuilder sortDir = null;
        StringBuilder field = null;
        // left outer joins sort on the stripe of the first table
        if (isBase && !distinct && !skipTenancy) {
            if (StringUtils.equals(joinType, "leftouter")) {
                sort = new StringBuilder(nwTableAliases.get(0) + "").append(".").append("nwTenantStripe DESC");
            } else {
                // Inner joins take the stripe of the table being sorted on.
                sort = new StringBuilder(nwTableAliases.get(index) + "").append(".").append("nwTenantStripe DESC");
            }
            count++;
        }

        for (Map.Entry<String, Object> entry : sortEntries.entrySet()) {
            if (Arrays.asList(nwAudit).contains(entry.getKey().toLowerCase())) {
                field = new StringBuilder(nwTableAliases.get(index) + "").append(".").append(entry.getKey())
                        .append(" ");
            } else {
                field = new StringBuilder(nwTableAliases.get(index) + "").append(".").append(nQueryNwData)
                        .append(escapeKey(entry.getKey())).append("' ");
            }

            if (entry.getValue() instanceof Integer) {
                if ((int) entry.getValue() < 0) {
                    sortDir = new StringBuilder(nQueryDesc);
                } else {
                    sortDir = new StringBuilder(nQueryAsc);
                }
                if (count > 0) {
                    sort.append(", ").append(field).append(sortDir);
                } else {
                    sort.append(field).append(sortDir);
                }
            } else if (entry.getValue() instanceof List) {
                List<Object> list = (List<Object>) entry.getValue();
                if (list.isEmpty()) {
                    continue;
                }
                if (count > 0) {
                    sort.append(", case ");
                } else {
                    sort.append("case ");
                }
                int i;
                for (i = 0; i < list.size(); i++) {
                    sort.append("when cast(").append(field).append(" as text) = '")
                            .append(String.valueOf(list.get(i)).replace("'", "''"))
                            .append("' then ").append(i + 1).append(" ");
                }
                sort.append("else ").append(i + 1).append(" end");
            } else {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_SORT_MAP);
            }
            count++;
        }

        return this;
    }

    /**
     * Appends more keys of table index to an existing sort. Each key begins with a comma, so an
     * earlier setSort call must have left sort non-empty; no stripe prefix is added.
     */
    @SuppressWarnings("unchecked")
    @Override
    public NwDbJDBCQuery addSort(int index, Document docMap) throws NwException {
        if (isAggregateOp) {
            return this;
        }
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        String sortDir = "";
        StringBuilder field = null;

        for (Map.Entry<String, Object> entry : docMap.entrySet()) {
            if (Arrays.asList(nwAudit).contains(entry.getKey().toLowerCase())) {
                field = new StringBuilder(nwTableAliases.get(index) + "").append(".").append(entry.getKey())
                        .append(" ");
            } else {
                field = new StringBuilder(nwTableAliases.get(index) + "").append(".").append(nQueryNwData)
                        .append(escapeKey(entry.getKey())).append("' ");
            }

            if (entry.getValue() instanceof Integer) {
                if ((int) entry.getValue() < 0) {
                    sortDir = nQueryDesc;
                } else {
                    sortDir = nQueryAsc;
                }
                sort.append(", ").append(field).append(sortDir);
            } else if (entry.getValue() instanceof List) {
                List<Object> list = (List<Object>) entry.getValue();
                if (list.isEmpty()) {
                    continue;
                }
                sort.append(", case ");
                int i;
                for (i = 0; i < list.size(); i++) {
                    sort.append("when cast(").append(field).append(" as text) = '")
                            .append(String.valueOf(list.get(i)).replace("'", "''"))
                            .append("' then ").append(i + 1).append(" ");
                }
                sort.append("else ").append(i + 1).append(" end");
            } else {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_SORT_MAP);
            }
        }
        return this;
    }

    /**
     * This sets up a query from an i_nwDocMap.
     *
     * @param map i_nwDocMap - A standard Mongo FetchCoreDocuments Document to
     *            be parsed into a query string
     * @throws NwException
     * @returns this
     */
    @Override
    public NwDbQuery setQuery(Document map) throws NwException {
        // setup query condition string builder and parse map
        QueryConditionBuilder builder = new QueryConditionBuilder.Builder()
                .base(isBase)
                .skipTenancy(skipTenancy)
                .skipNateProcessing(skipNateProcessing)
                .table(table)
                .isFetch(true)
                .includeNateDeleted(includeNateDeleted)
                .build(connect.getCtx());
        // The result replaces any earlier condition, values and wildcard list instead of adding to
        // them.
        builder.parseToString(map, null, " AND ");
        // save query string and variable values
        queryCondition = new StringBuilder(" WHERE ").append(builder.getQueryCondition());
        wildCardReplaceList = builder.getWildCardReplaceList();
        values = builder.getValues();
        wildCard = builder.getWildCard();
        return this;
    }

    /***************************************************************
     * NWDBQUERY OPERATIONS END
     ****************************************************************/

    /***************************************************************
     * NWDBQUERY JOIN OPERATIONS BEGIN
     ****************************************************************/

    @Override
    public NwDbQuery setQuery(int index, Document docMap) throws NwException {
        // values is created by setJoinQuery, so the join must be set up first. This also keeps ON
        // clause values ahead of WHERE values, matching their placeholder order in the SQL.
        if (values == null) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.VALUES_NULL_JOIN);
        }
        // Only one setQuery per join is allowed; further conditions go through addQuery(index,
        // ...).
        if (!StringUtils.isEmpty(queryCondition)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.SET_QUERY_ALREADY_CALLED);
        }
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        // Manually add stripe for first table
        addTenantStripe();

        // The group opened by ' AND (', here or through the builder connector below, is closed by
        // the ')' that buildQueryStatement appends when defaultQuery is false. TRUE keeps the
        // group valid when there are no conditions.
        if (docMap.isEmpty()) {
            queryCondition.append(" AND (TRUE");
        } else {
            boolean add = !skipTenancy || !skipNateProcessing;
            // setup query condition string builder and parse map
            QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, add, skipNateProcessing, nwTablesNoSchema.get(index), nwTableAliases.get(index).toString());
            // Parse map to query string
            builder.parseToString(docMap, nwTableAliases.get(index), " AND (");
            // save query string and variable values
            queryCondition.append(builder.getQueryCondition());
            values.addAll(builder.getValues());
            wildCardReplaceList = builder.getWildCardReplaceList();
            wildCard = builder.getWildCard();

        }
        return this;
    }

    /**
     * Starts a fresh WHERE with the first table's default condition, built from an empty map. For
     * inner joins, each other table's default condition is appended with AND, since a comma join
     * has no ON clause to hold it.
     */
    private void addTenantStripe() throws NwException {
        // setup query condition string builder and parse map
        QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, false, skipNateProcessing, nwTablesNoSchema.get(0), nwTableAliases.get(0).toString());
        builder.parseToString(new Document(), nwTableAliases.get(0), " AND (");

        // save query string and variable values
        queryCondition = new StringBuilder(" WHERE ").append(builder.getQueryCondition());
        values.addAll(builder.getValues());
        if (StringUtils.equals(joinType, "inner")) {
            // Add stripe for every table for an inner join

            int count = 0;
            for (Character tableActual : nwTableAliases) {
                if (count == 0) {
                    // Already added stripe
                    count++;
                    continue;
                }
                // setup query condition string builder and parse map
                builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, false, skipNateProcessing, nwTablesNoSchema.get(count), tableActual.toString());
                builder.parseToString(new Document(), tableActual, " AND ");

                if (!StringUtils.isEmpty(queryCondition)) {
                    queryCondition.append(" AND ");
                }
                queryCondition.append(builder.getQueryCondition());
                values.addAll(builder.getValues());
                count++;
            }
        }
    }

    @Override
    public NwDbQuery addQuery(int index, Document map) throws NwException {
        return this.addQuery(index, map, " AND ");
    }

    /**
     * This adds a query from an i_nwDocMap for one table of the join.
     *
     * @param index  index of the table the query is found on.
     * @param docMap i_nwDocMap - A standard Mongo FetchCoreDocuments Document to
     *               be parsed into a query string
     * @param andOr  connector placed before the added condition
     * @throws NwException
     * @returns this
     */
    @Override
    public NwDbQuery addQuery(int index, Document docMap, String andOr) throws NwException {
        // Requires a valid index and an existing condition; an empty map returns without changes.
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (StringUtils.isEmpty(queryCondition)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_QUERY_CONDITION);
        }

        if (docMap.isEmpty()) {
            return this;
        }
        // setup query condition string builder and parse map
        QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, true, skipNateProcessing, nwTablesNoSchema.get(index), nwTableAliases.get(index).toString());
        builder.parseToString(docMap, nwTableAliases.get(index), andOr);

        // save query string and variable values
        queryCondition.append(builder.getQueryCondition());
        values.addAll(builder.getValues());
        wildCardReplaceList.addAll(builder.getWildCardReplaceList());
        // wildCard only turns on here; once any condition sets it, it stays set.
        if (wildCard == false) {
            wildCard = builder.getWildCard();
        }

        return this;
    }

    /**
     * This sets up a query from an i_nwQueryMap.
     *
     * @param map NwQueryMap
     * @throws NwException
     * @returns this
     */
    public NwDbQuery setQuery(String map, List<Object> inValues) {
        // Uses the caller's condition text and value list as they are, replacing both. The text's
        // ? placeholders must match inValues in number and order.
        values = inValues;
        queryCondition = new StringBuilder(map);
        return this;
    }

    @Override
    public NwDbQuery addJoinQuery(int index, Document docMap) throws NwException {
        // Adds conditions to one table's ON clause, which only left outer joins have.
        if (!StringUtils.equals(joinType, "leftouter")) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_JOIN_LEFT_OUTER);
        }
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        // Index 0 holds null, so the first table cannot take ON conditions; setJoinQuery must have
        // built the list first.
        if (leftOuterJoinList.get(index) == null) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_JOIN_QUERY_CONDITION);
        }
        // Must come before setQuery: ON clause values precede WHERE values in the SQL text, so
        // they must enter values first.
        if (!StringUtils.isEmpty(queryCondition)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_JOIN_QUERY_CONDITION);
        }

        Document newMap = new Document();

        for (Map.Entry<String, Object> entry : docMap.entrySet()) {
            newMap.put(entry.getKey(), entry.getValue());
        }
        // An empty docMap leaves the ON clause as it is.
        if (newMap.isEmpty()) {
            return this;
        }
        // setup query condition string builder and parse map
        QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, true, skipNateProcessing, nwTablesNoSchema.get(index), nwTableAliases.get(index).toString());
        builder.parseToString(docMap, nwTableAliases.get(index), " AND ");

        // save query string and variable values
        leftOuterJoinList.add(index, leftOuterJoinList.remove(index) + builder.getQueryCondition());
        values.addAll(builder.getValues());
        return this;
    }

    /***************************************************************
     * NWDBQUERY JOIN OPERATIONS END
     ****************************************************************/

    /***************************************************************
     * NWDBQUERY BUILDER BEGIN
     ****************************************************************/


    @Override
    public NwDbQuery setJoinQuery(List<String> table1, List<String> table2) throws NwException {
        // Joins the first two tables, index 0 and 1, on the paired fields.
        setJoinQuery(0, table1, 1, table2);
        return this;
    }

    @Override
    public NwDbQuery setJoinQuery(int index1, List<String> table1Fields, int index2, List<String> table2Fields)
            throws NwException {
        // Starts a fresh values list and clears earlier inner-join conditions, so this must be the
        // first step when building a join query.
        values = new ArrayList<>();
        joinQuery = new StringBuilder();

        if (index1 >= nwTableAliases.size() || index1 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (index2 >= nwTableAliases.size() || index2 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }

        // For left outer joins, the per-table ON clauses with their default conditions are built
        // before the field pairs are added to them.
        if (StringUtils.equals(joinType, "leftouter")) {
            addTenantStripeOnJoinQuery();
        }
        return this.addJoinQuery(index1, table1Fields, index2, table2Fields);
    }

    /**
     * Creates one ON clause per table from an empty map, so each starts with that table's default
     * condition, and adds their values in table order.
     */
    private void addTenantStripeOnJoinQuery() throws NwException {
        if (StringUtils.equals(joinType, "leftouter")) {
            // The list is built only once. A second setJoinQuery on the same left outer query is
            // rejected, and more pairs go through addJoinQuery.
            if (leftOuterJoinList != null) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.CALL_ADD_QUERY);
            }
            leftOuterJoinList = new ArrayList<>();
            int count = 0;
            for (Character tableActual : nwTableAliases) {
                if (count == 0) {
                    leftOuterJoinList.add(null);
                    count++;
                    continue;
                }
                // skipTenancyTable holds schema.table, so it is compared with the schema-qualified
                // name.
                if (skipTenancyOnTable && StringUtils.equals(skipTenancyTable, nwTables.get(count))) {
                    // setup query condition string builder and parse map /process in left outer
                    // join
                    QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), true, skipTenancy, false, skipNateProcessing, nwTablesNoSchema.get(count),
                            tableActual.toString());
                    builder.parseToString(new Document(), tableActual, " AND ");
                    leftOuterJoinList.add(builder.getQueryCondition().toString());
                    values.addAll(builder.getValues());
                } else {
                    // setup query condition string builder and parse map /process in left outer
                    // join
                    QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, false, skipNateProcessing, nwTablesNoSchema.get(count), tableActual.toString());
                    builder.parseToString(new Document(), tableActual, " AND ");
                    leftOuterJoinList.add(builder.getQueryCondition().toString());
                    values.addAll(builder.getValues());
                }
                count++;
            }
        } else {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.UNSUPPORTED_JOIN);
        }
    }

    /**
     * Left outer only, because the ON clause helper rejects inner joins with UNSUPPORTED_JOIN.
     * isMulti marks, per pair, whether the first table's field is an array matched against the
     * second table's value.
     */
    @Override
    public NwDbQuery setJoinQuery(int index1, List<String> table1Fields, int index2, List<String> table2Fields,
                                  List<Boolean> isMulti) throws NwException {
        values = new ArrayList<>();
        joinQuery = new StringBuilder();
        if (index1 >= nwTableAliases.size() || index1 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (index2 >= nwTableAliases.size() || index2 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        addTenantStripeOnJoinQuery();
        if (table1Fields.size() != table2Fields.size()) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.ENFORCE_EQUAL_SIZE);
        }
        return this.addJoinQuery(index1, table1Fields, index2, table2Fields, isMulti);
    }

    /**
     * Adds equality pairs, each side cast to text. For left outer joins they extend table index2's
     * ON clause; for inner joins they go into joinQuery.
     */
    @Override
    public NwDbQuery addJoinQuery(int index1, List<String> table1Fields, int index2, List<String> table2Fields)
            throws NwException {
        if (index1 >= nwTableAliases.size() || index1 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (index2 >= nwTableAliases.size() || index2 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (table1Fields.size() != table2Fields.size()) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        int size = table1Fields.size();
        if (StringUtils.equals(joinType, "leftouter")) {
            for (int i = 0; i < size; i++) {
                StringBuilder builder = new StringBuilder(leftOuterJoinList.remove(index2));
                // The AND is only needed when tenancy, Nate processing or an earlier pair put a condition in front.
                if (!skipTenancy || !skipNateProcessing || i > 0) {
                    builder.append(" AND");
                }
                // For example, table1 field orderId with alias a and table2 field nwId with alias
                // b gives cast( a.nwData->>'orderId' as text) = cast( b."nwid" as text).
                builder.append(" cast( ").append(nwTableAliases.get(index1).toString()).append(".")
                        .append(getAccessString(table1Fields.get(i))).append(" as text) = cast( ")
                        .append(nwTableAliases.get(index2).toString()).append(".")
                        .append(getAccessString(table2Fields.get(i))).append(" as text)");
                leftOuterJoinList.add(index2, builder.toString());
            }
        } else {
            for (int i = 0; i < size; i++) {
                joinQuery.append(" AND cast( ").append(nwTableAliases.get(index1).toString()).append(".")
                        .append(getAccessString(table1Fields.get(i)))
                        .append(" as text) = cast( ").append(nwTableAliases.get(index2).toString()).append(".")
                        .append(getAccessString(table2Fields.get(i))).append(" as text)");
            }
        }
        return this;
    }

    /**
     * For a multi pair, ??| reaches PostgreSQL as the jsonb ?| operator, since the JDBC driver
     * reads ?? as a literal question mark. It is true when the first table's array holds the
     * second table's value as text, for example a.nwData->'tags' ??| array[b.nwData->>'tag'].
     */
    @Override
    public NwDbQuery addJoinQuery(int index1, List<String> table1Fields, int index2, List<String> table2Fields,
                                  List<Boolean> isMulti) throws NwException {
        if (index1 >= nwTableAliases.size() || index1 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (index2 >= nwTableAliases.size() || index2 < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (table1Fields.size() != table2Fields.size()) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.ENFORCE_EQUAL_SIZE);
        }
        if (table1Fields.size() != isMulti.size()) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.ENFORCE_EQUAL_SIZE);
        }
        int size = table1Fields.size();
        if (StringUtils.equals(joinType, "leftouter")) {
            for (int i = 0; i < size; i++) {
                if (isMulti.get(i)) {
                    leftOuterJoinList.add(index2,
                            new StringBuilder(leftOuterJoinList.remove(index2)).append(" AND ")
                                    .append(nwTableAliases.get(index1).toString()).append(".nwData->'")
                                    .append(escapeKey(table1Fields.get(i))).append("' ??| array[")
                                    .append(nwTableAliases.get(index2).toString()).append(".")
                                    .append(getAccessString(table2Fields.get(i))).append("]").toString());
                } else {
                    leftOuterJoinList.add(index2,
                            new StringBuilder(leftOuterJoinList.remove(index2)).append(" AND cast( ")
                                    .append(nwTableAliases.get(index1).toString()).append(".")
                                    .append(getAccessString(table1Fields.get(i)))
                                    .append(" as text) = cast( ").append(nwTableAliases.get(index2).toString())
                                    .append(".").append(getAccessString(table2Fields.get(i))).append(" as text)")
                                    .toString());
                }
            }
        } else {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.UNSUPPORTED_JOIN);
        }
        return this;
    }

    /**
     * Real columns are quoted: names starting with nwi in any case, which covers nwId and the
     * nwia-style array aliases, and the audit names. Any other name is read as text from nwData
     * with ->>.
     */
    private static String getAccessString(String field) {
        StringBuilder result = null;
        if (field.toLowerCase().startsWith("nwi") || Arrays.asList(nwAudit).contains(field.toLowerCase())) {
            result = new StringBuilder(quoteColumn(field));
        } else {
            result = new StringBuilder("nwData->>'").append(escapeKey(field)).append("'");
        }
        return result.toString();
    }

    /**
     * Doubles single quotes so a key fits inside a SQL string literal; for example, O'Brien
     * becomes O''Brien.
     */
    private static String escapeKey(String key) {
        return key.replace("'", "''");
    }

    /**
     * Lowercases the name, doubles embedded double quotes and wraps the result in double quotes,
     * so nwId becomes "nwid".
     */
    private static String quoteColumn(String column) {
        return "\"" + column.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    /**
     * This sets up a query from an i_nwQueryMap with just an NwId.
     *
     * @param id NwId to query with
     * @throws NwException
     * @returns this
     */
    @Override
    public NwDbQuery setQueryId(String id) throws NwException {
        // Replaces the whole condition with one on nwId, through setQuery(Document).
        setQuery(new Document("nwId", id));
        return this;
    }

    /**
     * This add another query to an i_nwQueryMap.
     *
     * @param map NwQueryMap
     * @throws NwException
     * @returns this
     */
    @Override
    public NwDbQuery addQuery(Document map) throws NwException {
        // Adds a single-table condition to the existing one. It needs an earlier setQuery, and it
        // adds to values and the wildcard list instead of replacing them.
        if (StringUtils.isEmpty(queryCondition)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_QUERY_CONDITION);
        }
        // setup query condition string builder and parse map
        QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, true, skipNateProcessing, table, null);
        builder.parseToString(map, null, " AND ");

        // save query string and variable values
        queryCondition.append(builder.getQueryCondition());
        values.addAll(builder.getValues());
        wildCardReplaceList.addAll(builder.getWildCardReplaceList());
        if (wildCard == false) {
            wildCard = builder.getWildCard();
        }

        return this;
    }

    /**
     * This sets up a query from an i_nwQueryMap with just an NwId.
     *
     * @param int NwTable index, String id
     * @throws NwException
     * @returns this
     */
    @Override
    public NwDbQuery setQueryId(int index, String id) throws NwException {
        // Join form: like setQuery(index, ...), it must be the first condition, and it also
        // rejects an empty id.
        if (!StringUtils.isEmpty(queryCondition)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.SET_QUERY_ALREADY_CALLED);
        }
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (StringUtils.isEmpty(id)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_NWID);
        }
        setQuery(index, new Document("nwId", id));
        return this;
    }

    /**
     * This adds a query on just an NwId.
     *
     * @param int NwTable index, String id
     * @throws NwException
     * @returns this
     */
    @Override
    public NwDbQuery addQueryId(int index, String id) throws NwException {
        // Adds an nwId condition for table index with AND, through addQuery(index, ...).
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        if (StringUtils.isEmpty(queryCondition)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_QUERY_CONDITION);
        }
        addQuery(index, new Document("nwId", id));
        return this;
    }

    /**
     * This adds conditions on the elements of a json array field.
     *
     * @param arrayName name of the array the query is found on.
     * @param map       conditions on the array element fields
     * @throws NwException
     * @returns this
     */
    @Override
    public NwDbQuery addArrayQuery(String arrayName, Document map) throws NwException {
        // Makes the query run over the elements of one nwData array. Each key becomes an element
        // field alias, and conditions on those aliases join the existing condition with AND, so an
        // earlier condition is needed.
        if (StringUtils.isEmpty(queryCondition)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_QUERY_CONDITION);
        }
        // Each alias uses one letter from a to z with d left out, 25 letters in all, so 25 keys is
        // the most that fits.
        if (map.keySet().size() > 25) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.KEY_LIMIT_REACHED);
        }

        this.arrayName = new StringBuilder(escapeKey(arrayName));
        this.arrayFields = new StringBuilder();
        char charCount = 'a';

        // alias each element field as nwi<letter> and query on the alias
        Document newMap = new Document();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            arrayFields.append(nArrayQuery5).append(escapeKey(entry.getKey())).append("' nwi").append(charCount).append(", ");
            newMap.put(new StringBuilder("nwi").append(String.valueOf(charCount)).toString(), entry.getValue());
            charCount++;
            // d is skipped because the alias nwid would clash with the table's nwid column.
            if (charCount == 'd') {
                charCount++;
            }
        }
        // Drops the trailing comma and space left after the last alias.
        arrayFields = new StringBuilder(arrayFields.substring(0, arrayFields.length() - 2));
        // setup query condition string builder and parse map
        QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, true, skipNateProcessing, table, null);

        // The conditions now name the aliases; for example, a map with key sku becomes a condition
        // on nwia.
        builder.parseToString(newMap, null, " AND ");

        // save query string and variable values
        queryCondition.append(builder.getQueryCondition());
        values.addAll(builder.getValues());
        return this;
    }

    /**
     * Replaces the DISTINCT ON list. Names starting with nw become quoted lowercase columns and
     * other names become nwData->'name' jsonb, so [nwId, status] gives "nwid", nwData->'status'.
     */
    @Override
    public NwDbQuery setDistinctFields(List<String> fields) {
        distinctFields = new StringBuilder();

        int count = 0;
        for (String field : fields) {
            if (count > 0) {
                if (!field.startsWith("nw")) {
                    distinctFields.append(", ").append(nQueryNwData).append(escapeKey(field)).append("'");
                } else {
                    distinctFields.append(", ").append(quoteColumn(field));
                }
            } else if (!field.startsWith("nw")) {
                distinctFields.append(nQueryNwData).append(escapeKey(field)).append("'");
            } else {
                distinctFields.append(quoteColumn(field));
            }
            count++;
        }
        return this;
    }

    /**
     * Same as setDistinctFields, with every expression qualified by the alias of table index.
     */
    @Override
    public NwDbQuery setDistinctFields(int index, List<String> fields) {
        distinctFields = new StringBuilder();

        int count = 0;
        for (String field : fields) {
            if (count > 0) {
                if (!field.startsWith("nw")) {
                    distinctFields.append(", ").append(nwTableAliases.get(index).toString()).append(".")
                            .append(nQueryNwData).append(escapeKey(field)).append("'");
                } else {
                    distinctFields.append(", ").append(nwTableAliases.get(index).toString()).append(".")
                            .append(quoteColumn(field));
                }
            } else if (!field.startsWith("nw")) {
                distinctFields.append(nwTableAliases.get(index).toString()).append(".").append(nQueryNwData)
                        .append(escapeKey(field)).append("'");
            } else {
                distinctFields.append(nwTableAliases.get(index).toString()).append(".").append(quoteColumn(field));
            }
            count++;
        }
        return this;
    }

    /**
     * Appends more DISTINCT ON expressions for table index, each with a leading comma, so a set
     * call must come first.
     */
    @Override
    public NwDbQuery addDistinctFields(int index, List<String> fields) {
        for (String field : fields) {
            if (!field.startsWith("nw")) {
                distinctFields.append(", ").append(nwTableAliases.get(index).toString()).append(".")
                        .append(nQueryNwData).append(escapeKey(field)).append("'");
            } else {
                distinctFields.append(", ").append(nwTableAliases.get(index).toString()).append(".")
                        .append(quoteColumn(field));

            }
        }
        return this;
    }

    /**
     * Turns the query into an aggregate query. Each op must be sum, max, min, count or avg in any
     * letter case, and a null or empty list leaves the query unchanged.
     */
    @Override
    public NwDbQuery setAggregateOps(List<QueryGenerator.AggregateOp> aggOps) throws NwException {
        if (aggOps == null || aggOps.isEmpty()) {
            return this;
        }

        isAggregateOp = true;
        aggregateOps.clear();
        for (QueryGenerator.AggregateOp aggOp : aggOps) {
            if (!StringUtils.equalsAnyIgnoreCase(aggOp.op, "sum", "max", "min", "count", "avg")) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.AGGREGATE_OP_NOT_SUPPORTED, aggOp.op);
            }
            // The result key is field_op; for example, amount with sum gives amount_sum.
            aggregateOps.add(aggOp.opField + "_" + aggOp.op);
        }

        // Get selection fields for query
        boolean first = true;
        for (QueryGenerator.AggregateOp op : aggOps) {
            String temp;
            if (first) {
                first = false;
            } else {
                selectAggOps.append(", ");
            }
            // A dotted field becomes a JSON path, so a.b with sum gives sum(cast(nwData#>>'{a,b}'
            // as double precision)). count counts non-null values without a cast.
            if (op.opField.contains(".")) {
                String opField = escapeKey(op.opField.replace('.', ','));
                if (op.op.equalsIgnoreCase("count")) {
                    temp = String.format("count(nwData#>>'{%s}')", opField);
                } else {
                    temp = String.format("%s(cast(nwData#>>'{%s}' as double precision))",
                            op.op, opField);
                }
            } else {
                if (op.op.equalsIgnoreCase("count")) {
                    temp = String.format("count(nwData->>'%s')", escapeKey(op.opField));
                } else {
                    temp = String.format("%s(cast(nwData->>'%s' as double precision))",
                            op.op, escapeKey(op.opField));
                }
            }
            selectAggOps.append(temp);
        }
        return this;
    }

    /**
     * Adds result keys and select expressions for table index, each reading through that table's
     * alias, such as b.nwData->>'qty'. first decides whether the first expression gets a leading
     * comma.
     */
    private void buildAggregateOps(int index, List<QueryGenerator.AggregateOp> aggOps, String table, String coreField, boolean first)
            throws NwException {
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        for (QueryGenerator.AggregateOp aggOp : aggOps) {
            // Without a coreField, the table argument is not used and the key is named after table
            // index itself.
            if (!StringUtils.isEmpty(coreField)) {
                aggregateOps.add(buildAggregateOpString(table, coreField, aggOp));
            } else {
                aggregateOps.add(buildAggregateOpString(nwTablesNoSchema.get(index), coreField, aggOp));
            }
        }

        // add selection fields for query
        for (QueryGenerator.AggregateOp op : aggOps) {
            String temp;
            if (!StringUtils.equalsAnyIgnoreCase(op.op, "sum", "max", "min", "count", "avg")) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.AGGREGATE_OP_NOT_SUPPORTED, op.op);
            }
            if (first) {
                first = false;
            } else {
                selectAggOps.append(", ");
            }
            if (op.opField.contains(".")) {
                String opField = escapeKey(op.opField.replace('.', ','));
                if (op.op.equalsIgnoreCase("count")) {
                    temp = String.format("count(%snwData#>>'{%s}')", nwTableAliases.get(index) + ".", opField);
                } else {
                    temp = String.format("%s(cast(%snwData#>>'{%s}' as double precision))", op.op, nwTableAliases.get(index) + ".", opField);
                }
            } else {
                if (op.op.equalsIgnoreCase("count")) {
                    temp = String.format("count(%snwData->>'%s')", nwTableAliases.get(index) + ".", escapeKey(op.opField));
                } else {
                    temp = String.format("%s(cast(%snwData->>'%s' as double precision))", op.op, nwTableAliases.get(index) + ".", escapeKey(op.opField));
                }
            }
            selectAggOps.append(temp);
        }
    }

    /**
     * Starts a fresh aggregate select for join table index, discarding earlier aggregate
     * expressions and keys.
     */
    @Override
    public NwDbQuery setAggregateOps(int index, List<QueryGenerator.AggregateOp> aggOps, String table, String coreField)
            throws NwException {
        if (aggOps == null || aggOps.isEmpty()) {
            return this;
        }
        isAggregateOp = true;
        selectAggOps = new StringBuilder();
        aggregateOps.clear();
        buildAggregateOps(index, aggOps, table, coreField, true);
        return this;
    }

    /**
     * Builds the result key: the table plus separator unless it is the first join table, then
     * coreField and an underscore if given, then field_op. For example, lines with no coreField,
     * qty and sum gives lines.qty_sum, while the first table orders gives qty_sum.
     */
    private String buildAggregateOpString(String table, String coreField, QueryGenerator.AggregateOp aggOp) {
        String result = "";
        if (!StringUtils.equals(table, nwTablesNoSchema.get(0))) {
            result = result + table + separator;
        }
        if (!StringUtils.isEmpty(coreField)) {
            result = result + coreField + "_";
        }
        result = result + aggOp.opField + "_" + aggOp.op;

        return result;
    }

    /**
     * Adds aggregates for another table after setAggregateOps(index, ...); calling it before that
     * is rejected.
     */
    @Override
    public NwDbQuery addAggregateOps(int index, List<QueryGenerator.AggregateOp> aggOps, String table, String coreField)
            throws NwException {
        if (!isAggregateOp) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_AGGREGATE_OP);
        }
        if (aggOps == null || aggOps.isEmpty()) {
            return this;
        }
        buildAggregateOps(index, aggOps, table, coreField, false);
        return this;
    }

    /**
     * For non-aggregate queries, a null or empty list selects '*'. Otherwise the seven audit
     * columns come first and each field follows as nwData->'field'. Aggregate queries do not get
     * the audit columns.
     */
    @Override
    public NwDbQuery setFields(List<String> fields) throws NwException {
        selectFields = new StringBuilder();
        if (!isAggregateOp) {
            if (fields == null || fields.isEmpty()) {
                selectFields = new StringBuilder("*");
                return this;
            }
            selectFields = new StringBuilder(nAlwaysSelect);
        }

        Iterator<String> iter = fields.iterator();
        while (iter.hasNext()) {
            String field = iter.next();
            // Fields starting with nw are skipped because the audit columns already cover them;
            // nwHeaderId is the exception and is read from nwData.
            if (!field.startsWith("nw") || StringUtils.equals(field, "nwHeaderId")) {
                this.fields.add(field);
                selectFields.append(", ").append(nQueryNwData).append(escapeKey(field)).append("'");
            }
        }
        return this;
    }

    /**
     * Selects the fields of the first table, then those of the second.
     */
    @Override
    public NwDbQuery setFields(List<String> fields, List<String> fields2) throws NwException {
        setFields(0, fields);
        addFields(1, fields2);
        return this;
    }

    /**
     * Selects the seven audit columns for every join table, then the fields of table index. The
     * audit block covers all tables so that getSelectAll(false) can read them by position.
     */
    @Override
    public NwDbQuery setFields(int index, List<String> fields) throws NwException {
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        selectFields = new StringBuilder();
        if (!isAggregateOp) {
            int count = 0;
            for (Character tempTable : nwTableAliases) {
                for (int i = 0; i < nAlwaysSelectJoin.length; i++) {
                    if (count == 0) {
                        selectFields.append(tempTable.toString()).append(".").append(nAlwaysSelectJoin[i]);
                    } else {
                        selectFields.append(", ").append(tempTable.toString()).append(".")
                                .append(nAlwaysSelectJoin[i]);
                    }
                    count++;
                }
            }
        }

        for (String field : fields) {
            if (!field.startsWith("nw") || StringUtils.equals(field, "nwHeaderId")) {
                this.fields.add(new StringBuilder(nwTablesNoSchema.get(index)).append(".").append(field).toString());
                selectFields.append(", ").append(nwTableAliases.get(index).toString()).append(".")
                        .append(nQueryNwData).append(escapeKey(field)).append("'");
            }
        }
        return this;
    }

    /**
     * Appends more fields of table index after an earlier setFields(index, ...), recorded as
     * table.field.
     */
    @Override
    public NwDbQuery addFields(int index, List<String> fields) throws NwException {
        if (index >= nwTableAliases.size() || index < 0) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX, "table alias");
        }
        for (String field : fields) {
            if (!field.startsWith("nw") || StringUtils.equals(field, "nwHeaderId")) {
                this.fields.add(new StringBuilder(nwTablesNoSchema.get(index)).append(".").append(field).toString());
                selectFields.append(", ").append(nwTableAliases.get(index).toString()).append(".")
                        .append(nQueryNwData).append(escapeKey(field)).append("'");
            }
        }
        return this;
    }

    /**
     * Clamps paging. LIMIT keeps values from 1 to 10000, caps larger ones at 10000 and uses 15 for
     * zero or less; a negative OFFSET becomes 0. For example, setRange(500, -3) gives LIMIT 500
     * OFFSET 0 with fetch size 200.
     */
    @Override
    public NwDbJDBCQuery setRange(int limit, int offset) throws NwException {
        intLimit = limit;
        hasRange = true;
        if (offset >= 0) {
            this.offset = new StringBuilder(nQueryOffset).append(offset);
        } else {
            this.offset = new StringBuilder(nQueryOffset).append(0);
        }
        if (limit >= 1 && limit <= 10000) {
            this.limit = new StringBuilder(nQueryLimit).append(limit);
        } else if (limit > 10000) {
            this.limit = new StringBuilder(nQueryLimit).append(10000);
        } else {
            this.limit = new StringBuilder(nQueryLimit).append(15);
        }
        if (intLimit <= 0 || intLimit > 200) {
            intLimit = 200;
        }
        return this;
    }

    /**
     * Accepts the flag without storing it and returns this for chaining.
     */
    @Override
    public NwDbQuery setRawMode(boolean flag) {
        return this;
    }

    /**
     * Assembles the SQL text from the stored parts. As side effects it saves the unpaged text for
     * counting and inserting and may set a default condition, which later builds reuse instead of
     * adding it again.
     */
    private StringBuilder buildQueryStatement(int forCopy, String tenant) throws NwException {
        StringBuilder sql = new StringBuilder(nQuerySelect);

        if (distinct) {
            sql.append(nQueryDistinct);
            if (StringUtils.isEmpty(distinctFields)) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.DISTINCT_FIELDS_EMPTY);
            }
            sql.append(distinctFields).append(") ");
        }

        // forCopy picks the select list: the normal fields or aggregates, or one of the two copy
        // lists with the tenant quoted in.
        if (forCopy == NOT_FOR_COPY) {
            if (isAggregateOp) {
                sql.append(selectAggOps);
            } else {
                sql.append(selectFields);
            }
            sql.append(nQueryFrom);
        } else if (forCopy == FOR_COPY_OLD_NWID) {
            sql.append(nNwIdForCopy).append(nAlwaysSelectForCopy1).append(tenant).append(nAlwaysSelectForCopy2)
                    .append(nQueryFrom);
        } else if (forCopy == FOR_COPY_NEW_NWID) {
            sql.append(nGenerateForCopy).append(nAlwaysSelectForCopy1).append(tenant).append(nAlwaysSelectForCopy2)
                    .append(nQueryFrom);
        } else {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_FOR_COPY_VAL, Integer.toString(forCopy));
        }

        String tableActual = nwTable;
        if (nwTables == null) { // this is a normal query not a join

            // With an array query, the main select reads from the CTE named f.
            if (!StringUtils.isEmpty(arrayFields)) {
                tableActual = "f";
            }
            // set query to the default condition if no values have been set
            if (StringUtils.isEmpty(queryCondition)
                    || StringUtils.equalsIgnoreCase("where", queryCondition.toString().trim())) {
                // A condition that is only the WHERE keyword also counts as unset. With tenancy,
                // the builder writes the default condition from an empty map; without it, WHERE
                // TRUE keeps the SQL valid.
                if (!skipTenancy) {
                    // setup query condition string builder and parse map
                    QueryConditionBuilder builder = new QueryConditionBuilder(connect.getCtx(), isBase, skipTenancy, false, skipNateProcessing, table, null);
                    builder.parseToString(new Document(), null, " AND ");

                    // save query string and variable values
                    queryCondition = new StringBuilder(" WHERE ").append(builder.getQueryCondition());
                    // values may still be null when no setQuery ran, so the builder's list is
                    // taken as it is.
                    if (values == null) {
                        values = builder.getValues();
                    } else {
                        values.addAll(builder.getValues());
                    }
                } else {
                    queryCondition = new StringBuilder(" WHERE TRUE");
                }
            }

            if (wildCard) { // replace each wildcard condition with 1=1
                for (int i = 0; i < wildCardReplaceList.size(); i++) {
                    // Each fragment's first occurrence becomes 1=1; executeQuery later turns the
                    // first 1=1 back into each fragment, in the same order.
                    queryCondition = new StringBuilder(
                            queryCondition.substring(0, queryCondition.indexOf(wildCardReplaceList.get(i))) + "1=1"
                                    + queryCondition.substring(queryCondition.indexOf(wildCardReplaceList.get(i))
                                    + wildCardReplaceList.get(i).length()));
                }
            }

            sql.append(tableActual).append(queryCondition);
            // Saved before ORDER BY and paging, so the count and insert statements do not inherit
            // them.
            queryNoOrderByLimitOrOffset = sql.toString();

            if (!StringUtils.isEmpty(sort)) {
                sql.append(nQueryOrderBy).append(sort);
            }

            // if passed range is set, add offset and limit
            if (!streamMode || hasRange) {
                sql.append(limit).append(offset);
            }

            // if there is an arrayfield queried on
            if (!StringUtils.isEmpty(arrayFields)) {
                // The CTE goes in front of the whole select, so the filter, sort and paging apply
                // to one row per array element.
                sql = new StringBuilder(nArrayQuery1).append(arrayName).append(nArrayQuery2).append(nwTable)
                        .append(nArrayQuery3).append(arrayFields).append(nArrayQuery4).append(" ").append(sql);
            }
        } else {
            // A join needs inner-join conditions or built ON clauses; a join with neither is
            // rejected.
            if (StringUtils.isEmpty(joinQuery) && leftOuterJoinList == null) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.VALUES_NULL_JOIN);
            }
            if (StringUtils.isEmpty(queryCondition)
                    || StringUtils.equalsIgnoreCase("where", queryCondition.toString().trim())) {

                // No condition was set, and the default condition has no open parenthesis, so the
                // closing one is left out below.
                defaultQuery = true;
                if (!skipTenancy) {
                    addTenantStripe();
                } else {
                    queryCondition = new StringBuilder(" WHERE TRUE");
                }
            }
            // Inner join: the tables are listed with commas, as in FROM s.orders a, s.lines b, and
            // all join conditions sit in WHERE.
            if (StringUtils.equals(joinType, "inner")) {
                int count = 0;
                for (String tempTable : nwTables) {
                    if (count > 0) {
                        sql.append(", ").append(tempTable).append(" ").append(nwTableAliases.get(count).toString());
                    } else {
                        sql.append(tempTable).append(" ").append(nwTableAliases.get(count).toString());
                    }
                    count++;
                }

                if (wildCard) { // replace each wildcard condition with 1=1
                    for (int i = 0; i < wildCardReplaceList.size(); i++) {
                        queryCondition = new StringBuilder(queryCondition.substring(0,
                                queryCondition.indexOf(wildCardReplaceList.get(i))) + "1=1"
                                + queryCondition.substring(queryCondition.indexOf(wildCardReplaceList.get(i))
                                + wildCardReplaceList.get(i).length()));
                    }
                }
                sql.append(queryCondition);
                // Closes the group opened by setQuery(index, ...).
                if (!defaultQuery) {
                    sql.append(")");
                }
                sql.append(joinQuery);

                joinQueryNoOrderByLimitOrOffset = sql.toString();
                if (!StringUtils.isEmpty(sort)) {
                    sql.append(nQueryOrderBy).append(sort);
                }
                // if passed range is set, add offset and limit
                if (!streamMode || hasRange) {
                    sql.append(limit).append(offset);
                }
            } else if (StringUtils.equals(joinType, "leftouter")) {
                // Left outer join: the first table goes in FROM, and each other table is joined ON
                // its stored clause.
                sql.append(nwTables.get(0)).append(" ").append(nwTableAliases.get(0).toString());
                int count = 0;
                for (String tempTable : nwTables) {
                    if (count > 0) {
                        sql.append(nLeftOuterJoin).append(tempTable).append(" ")
                                .append(nwTableAliases.get(count).toString()).append(" ON ")
                                .append(leftOuterJoinList.get(count)).append(" ");
                    }
                    count++;
                }

                if (wildCard) { // replace each wildcard condition with 1=1
                    for (int i = 0; i < wildCardReplaceList.size(); i++) {
                        queryCondition = new StringBuilder(queryCondition.substring(0,
                                queryCondition.indexOf(wildCardReplaceList.get(i))) + "1=1"
                                + queryCondition.substring(queryCondition.indexOf(wildCardReplaceList.get(i))
                                + wildCardReplaceList.get(i).length()));
                    }
                }

                sql.append(queryCondition);
                // The parenthesis is closed only when a condition was set and tenancy or Nate
                // processing is active.
                if (!defaultQuery && (!skipNateProcessing || !skipTenancy)) {
                    sql.append(")");
                }

                joinQueryNoOrderByLimitOrOffset = sql.toString();
                if (!StringUtils.isEmpty(sort)) {
                    sql.append(nQueryOrderBy).append(sort);
                }
                // if passed range is set, add offset and limit
                if (!streamMode || hasRange) {
                    sql.append(limit).append(offset);
                }
            } else {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.UNSUPPORTED_JOIN);
            }
        }
        return sql;
    }

    /***************************************************************
     * NWDBQUERY BUILDER END
     ****************************************************************/

    /***************************************************************
     * NWDBQUERY EXECUTION BEGIN
     ****************************************************************/

    @Override
    @SuppressWarnings("resource")
    public void executeQuery() throws NwException {
        // Wildcard queries are first counted with each wildcard condition replaced by 1=1.
        // getRowCount builds the statement and binds only the values that do not start with %, and
        // a count above the cap refuses the query.
        if (wildCard) {
            if (this.getRowCount() > maxWildCardQuerySize) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.MAX_WILDCARD_QUERY,
                        Integer.toString(maxWildCardQuerySize));
            }
            // Each restored fragment takes the place of the first remaining 1=1, undoing
            // buildQueryStatement's swap in order. wildCard is then cleared so the next build
            // keeps the fragments.
            for (int i = 0; i < wildCardReplaceList.size(); i++) {
                queryCondition = new StringBuilder(
                        queryCondition.toString().replaceFirst("1=1", wildCardReplaceList.get(i)));
            }
            wildCard = false;
            // Any LIKE wildCard text in the restored condition becomes a LIKE ? placeholder.
            queryCondition = new StringBuilder(
                    queryCondition.toString().replaceAll("LIKE wildCard", "LIKE ?"));
        }
        StringBuilder sql = buildQueryStatement(NOT_FOR_COPY, "");

        try {
            // Only one statement per query object stays open, so the previous one is closed first.
            if (nwStmt != null) {
                nwStmt.close();
            }

            // The locking clauses follow LIMIT and OFFSET, an order PostgreSQL accepts.
            if (forUpdateMode) {
                sql.append(forUpdateString);
            }
            if (skiplocked) {
                sql.append(nwSkipLocked);
            }

            if (nowait) {
                sql.append(nwNoWait);
            }

            if (forUpdateMode) {
                // FOR UPDATE queries get an updatable cursor and other queries a read-only one;
                // both are forward only.
                nwStmt = connect.dbConnect.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_UPDATABLE);
            } else {
                nwStmt = connect.dbConnect.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
            }
            // Values bind at 1-based positions in list order. Only the exact java.util.Date class
            // is converted to a Timestamp, Timestamps bind as they are, and everything else goes
            // through setObject.
            if (values != null) {
                int size = values.size();
                for (int i = 0; i < size; i++) {
                    // dates are bound as timestamps
                    if (values.get(i) != null && (values.get(i).getClass() == Date.class)) {
                        nwStmt.setTimestamp(i + 1, new Timestamp(((Date) values.get(i)).getTime()));
                    } else if (values.get(i) != null && (values.get(i).getClass() == Timestamp.class)) {
                        nwStmt.setTimestamp(i + 1, (Timestamp) values.get(i));
                    } else {
                        nwStmt.setObject(i + 1, values.get(i));
                    }
                }
            }
            // Rows arrive from the server in batches of intLimit.
            nwStmt.setFetchSize(intLimit);
            NwServerLogger.verbose(() -> nwStmt.toString());
            // With a positive threshold the execution is timed. A slower query is logged at debug
            // level, and it is also passed to logToTable when that setting is 1.
            if (connect.getQueryTimeLimitLog() > 0) {
                long timeBefore = System.currentTimeMillis();
                nwRSet = nwStmt.executeQuery();
                long timeAfter = System.currentTimeMillis();

                if ((timeAfter - timeBefore) > connect.getQueryTimeLimitLog()) {
                    NwServerLogger.debug(() -> String
                            .format("QUERYOPT - query exceeded configured threshhold, duration: %d, query: ",
                                    (timeAfter - timeBefore))
                            + nwStmt.toString());

                    if (connect.getQueryTimeLimitLogToTable() == 1) {
                        NwDbJDBCQuery.logToTable(connect.getCtx(), this.table, nwStmt.toString(),
                                (timeAfter - timeBefore));
                    }
                }
            } else {
                nwRSet = nwStmt.executeQuery();
            }
            if (forUpdateMode) {
                // A FOR UPDATE select holds row locks, so the connection is told that this table
                // needs a commit.
                connect.setRequiresCommit(table, NwDbConnectionOperations.SELECTFORUPDATE);
            }
            // A new result starts a new size total.
            sizeSinceQuery = 0;
            mustBreakSizeLimit = false;
        } catch (SQLException e) {
            String sqlLog;
            if (nwStmt != null) {
                sqlLog = nwStmt.toString();
            } else {
                sqlLog = sql.toString();
            }

            try {
                // If the failure left the JDBC connection closed, the wrapper is closed as well;
                // an error while doing so is only logged.
                if (connect.dbConnect.isClosed()) {
                    connect.closeFromNwContext(true);
                }
            } catch (Exception ex) {
                NwServerLogger.error(() -> "Failed to close connection: " + ex.getMessage(), ex);
            }
            String state = e.getSQLState();
            // PostgreSQL SQLSTATE values handled separately: 42P10 for a DISTINCT ON and ORDER BY
            // mismatch, 57014 for a cancelled statement, 42P01 for a missing table and 55P03 for a
            // lock not available. Any other state becomes ERROR_EXECUTING_QUERY.
            if (StringUtils.equals(e.getSQLState(), "42P10")) {
                NwServerLogger.info(() -> "Error executing query the first part of the order by clause has to match the distinct fields: " + e.getMessage() + " " + sqlLog, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_ORDER_BY_MUST_MATCH_FIELDS, e.getMessage() + " " + sqlLog);
            } else if (StringUtils.equals(e.getSQLState(), "57014")) {
                NwServerLogger.info(() -> "CANCELQUERY: Inefficient query was cancelled: " + e.getMessage() + " " + sqlLog, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INEFFICIENT_QUERY_CANCELLED);
            } else if (StringUtils.equals(e.getSQLState(), "42P01")) {
                NwServerLogger.trace(() -> "Error executing query table does not exist: " + e.getMessage().toLowerCase() + " "
                        + sqlLog, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_TABLE_DOES_NOT_EXIST, e.getMessage() + " " + sqlLog);
            } else if (StringUtils.equals(e.getSQLState(), "55P03")) {
                NwServerLogger.warning(() -> "Error executing query lock timeout: " + e.getMessage().toLowerCase() + " " + sqlLog,
                        e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_LOCK_TIMEOUT, e.getMessage() + " " + sqlLog);
            } else {
                NwServerLogger.error(() -> "Error executing query: " + e.getMessage() + " " + sqlLog + " SQL State: " + state, e);
                throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sqlLog);
            }
        } catch (Exception e) {
            // Any other failure is logged with the SQL text and rethrown as ERROR_EXECUTING_QUERY.
            String sqlLog;
            if (nwStmt != null) {
                sqlLog = nwStmt.toString();
            } else {
                sqlLog = sql.toString();
            }

            NwServerLogger.error(() -> "Error executing query: " + e.getMessage() + " " + sqlLog, e);
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sqlLog);
        }
    }

    /**
     * Collects the user, zone, table, duration and the query text cut to start at SELECT, dropping
     * whatever the statement's toString puts before it. Without a context, user and zone are set
     * to unknown.
     */
    private static void logToTable(NwContext nwCtx, String table, String query, long time) {
        Document newDoc = new Document();
        if (nwCtx != null) {
            newDoc.put("UserName", nwCtx.getUser());
            newDoc.put("Zone", nwCtx.getZone());
        } else {
            newDoc.put("UserName", "unknown");
            newDoc.put("Zone", "unknown");
        }

        int index = query.indexOf("SELECT");
        if (index != -1) {
            query = query.substring(index);
        }
        newDoc.put("TableSchema", table);
        newDoc.put("ExecutionTime", time);
        newDoc.put("Query", query);
    }

    @Override
    public void executeInsertQuery(NwDbConnection connectIn, String tablename, BdmType type, String tenant)
            throws NwException {

        // force create of query based on arguments
        if (StringUtils.isEmpty(tenant)) {
            // Built only to save queryNoOrderByLimitOrOffset; the returned text, which carries
            // ORDER BY and paging, is not used.
            buildQueryStatement(NOT_FOR_COPY, tenant);
        } else if (!newNwIdOnSelectWithInsert) {
            buildQueryStatement(FOR_COPY_OLD_NWID, tenant);
        } else {
            buildQueryStatement(FOR_COPY_NEW_NWID, tenant);
        }

        StringBuilder sql = new StringBuilder(queryNoOrderByLimitOrOffset);

        if (StringUtils.isEmpty(sql)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EMPTY_SQL_STATEMENT);
        }

        // The target can sit on another connection; the statement runs there, with that
        // connection's schema used for the target table.
        NwDbJDBCConnection jdbcConnect = (NwDbJDBCConnection) connectIn;
        sql = new StringBuilder("INSERT INTO ")
                .append(SchemaFinder.getSchema(jdbcConnect.cloudAuthSchema, jdbcConnect.cloudSchema, jdbcConnect.mainDbSchema, jdbcConnect.coreDbSchema, connect.cloudCentralSchema, type)).append(".")
                .append(tablename).append(" ").append(sql); // prefix the select with the insert target

        try {
            if (nwStmt != null) {
                nwStmt.close();
            }
            nwStmt = jdbcConnect.dbConnect.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // A query with no values binds nothing; otherwise binding follows the same rules as
            // executeQuery.
            int size = values == null ? 0 : values.size();
            for (int i = 0; i < size; i++) {
                if (values.get(i) != null && (values.get(i).getClass() == Date.class)) {
                    nwStmt.setTimestamp(i + 1, new Timestamp(((Date) values.get(i)).getTime()));
                } else if (values.get(i) != null && (values.get(i).getClass() == Timestamp.class)) {
                    nwStmt.setTimestamp(i + 1, (Timestamp) values.get(i));
                } else {
                    nwStmt.setObject(i + 1, values.get(i));
                }
            }
            // Stores the inserted row count for getInsertCount.
            insertCount = nwStmt.executeUpdate();
        } catch (SQLException e) {
            if (StringUtils.equals(e.getSQLState(), "42P10")) {
                StringBuilder finalSql = sql;
                NwServerLogger.error(() -> "Error executing query the first part of the order by clause has to match the distinct fields: " + e.getMessage() + " " + finalSql, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_ORDER_BY_MUST_MATCH_FIELDS, e.getMessage() + " " + sql);
            } else if (StringUtils.equals(e.getSQLState(), "23505")) {
                NwServerLogger.info(() -> "Error executing INSERT into " + tablename + "; duplicate key: " + e.getMessage(), e);
                throw new NwSysDBException(NwSysDBException.ErrorCode.DUPLICATE_KEY, tablename, e.getMessage());
            } else if (StringUtils.equals(e.getSQLState(), "42P01")) {
                NwServerLogger.warning(() -> "Error executing INSERT into " + tablename + "; 42P01: " + e.getMessage(), e);
                throw new NwSysDBException(NwSysDBException.ErrorCode.INSERT_ERROR_TABLE_DOES_NOT_EXIST, tablename);
            } else {
                StringBuilder finalSql = sql;
                NwServerLogger.error(() -> "Error executing query: " + e.getMessage() + " " + finalSql.toString(), e);
                throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql.toString());
            }
        } catch (Exception e) {
            StringBuilder finalSql = sql;
            NwServerLogger.error(() -> "Error executing query: " + e.getMessage() + " " + finalSql.toString(), e);
            throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql.toString());
        }
    }

    /**
     * Adds the row's length to the running total. An exception is raised only when a single row is
     * over MAXSIZEBEFOREERROR and the table is neither in the exempt list nor named with an _audit
     * suffix. For example, 2,000,000 characters on orders raise EXCESSIVE_ROW_SIZE, but on
     * orders_audit they do not.
     */
    private void checkRowSize(long length) throws NwException {
        sizeSinceQuery += length;
        if (sizeSinceQuery >= MAX_SIZE_BEFORE_BREAK || length > MAXSIZEBEFOREERROR) {
            String sqlString;
            if (nwStmt != null) {
                sqlString = nwStmt.toString();
            } else {
                sqlString = "unknown string";
            }
            if (length > MAXSIZEBEFOREERROR
                    && NwDbConstants.TABLES_WITHOUT_RECORD_SIZE_LIMIT.stream().noneMatch(t -> t.equalsIgnoreCase(table))
                    && !StringUtils.endsWith(this.table, "_audit")) {
                NwServerLogger.error(
                        () -> "Excessive row size for fetch - cannot process query: " + sqlString + " contact your administrator.");

                throw new NwSysQueryException(NwSysQueryException.ErrorCode.EXCESSIVE_ROW_SIZE, table);
            }
        }
    }

    /**
     * Fills data from the current row. Single-table rows are read by column name and join rows by
     * position, while withNwData decides whether nwData columns are present and merged.
     */
    private void getSelectAll(boolean withNwData) throws NwException {
        try {
            data = new Document();
            if (nwTables != null) {
                int count = 1;
                int tableCount = 1;
                for (String tempTable : nwTablesNoSchema) {
                    if (tableCount > numTablesIncludedInReturnData) {
                        // we have reached the end of data that must be included for this join.
                        return;
                    }
                    StringBuilder tempTableBuilder = new StringBuilder(tempTable);
                    // Each table's keys get the table name and separator in front, as in
                    // orders.nwId, except the first table's keys when addJoinTableToLeft is false.
                    if (count == 1 && !addJoinTableToLeft) {
                        tempTableBuilder = new StringBuilder();
                    } else {
                        tempTableBuilder.append(separator);
                    }
                    data.put(new StringBuilder(tempTableBuilder).append("nwId").toString(),
                            nwRSet.getString(count));
                    count++;
                    if (withNwData == true) {
                        String nwDataTemp = nwRSet.getString(count); // Need to avoid calling nwRSet.getString
                        // repeatedly
                        if (nwDataTemp != null) {
                            checkRowSize(nwDataTemp.length());
                        }
                        if (!StringUtils.isEmpty(nwDataTemp)) {
                            Document nwData = Document.parse(nwDataTemp);
                            for (Map.Entry<String, Object> entry : nwData.entrySet()) {
                                data.put(new StringBuilder(tempTableBuilder).append(entry.getKey()).toString(),
                                        entry.getValue());
                            }
                        }
                        // Skips nwData and the column after it, reaching nwTenantStripe two
                        // positions on.
                        count++;
                        count++;
                    }

                    data.put(new StringBuilder(tempTableBuilder).append("nwTenantStripe").toString(),
                            nwRSet.getString(count));
                    count++;
                    Timestamp ts = nwRSet.getTimestamp(count);
                    // A null timestamp removes the key, which also drops any same-named key copied
                    // from nwData; otherwise the value is the instant as ISO-8601 text.
                    if (ts == null) {
                        data.remove(new StringBuilder(tempTableBuilder).append("nwCreatedDate").toString());
                    } else {
                        data.put(new StringBuilder(tempTableBuilder).append("nwCreatedDate").toString(),
                                ts.toInstant().toString());
                    }
                    count++;
                    data.put(new StringBuilder(tempTableBuilder).append("nwCreatedByUser").toString(),
                            nwRSet.getString(count));
                    count++;
                    ts = nwRSet.getTimestamp(count);
                    if (ts == null) {
                        data.remove(new StringBuilder(tempTableBuilder).append("nwLastModifiedDate").toString());
                    } else {
                        data.put(new StringBuilder(tempTableBuilder).append("nwLastModifiedDate").toString(),
                                ts.toInstant().toString());
                    }
                    count++;
                    data.put(new StringBuilder(tempTableBuilder).append("nwLastModifiedByUser").toString(),
                            nwRSet.getString(count));
                    count++;
                    data.put(new StringBuilder(tempTableBuilder).append("nwNateId").toString(),
                            nwRSet.getString(count));
                    count++;
                    tableCount += 1;
                }
                return;
            } else { // not a join
                try {
                    data.put("AuditNwId", nwRSet.getString("AuditNwId"));
                } catch (Exception e) {
                    // Do nothing, the column only exists for audited queries
                }
                // Columns are read by name here, so the table's column order does not matter for
                // single-table rows.
                data.put("nwId", nwRSet.getString("nwid"));
                if (withNwData == true) {
                    String dataString = nwRSet.getString("nwdata");
                    if (dataString != null) {
                        checkRowSize(dataString.length());
                    }
                    // nwData keys are merged at the top level after nwId, so an nwId key inside
                    // nwData overwrites the column value, while the audit keys written afterwards
                    // win over nwData.
                    Document nwData = Document.parse(dataString);
                    for (Map.Entry<String, Object> entry : nwData.entrySet()) {
                        data.put(entry.getKey(), entry.getValue());
                    }
                }

                Timestamp ts = nwRSet.getTimestamp("nwCreatedDate");
                data.put("nwCreatedDate", NwDateUtils.toISODateTimeMicro(ts));
                ts = nwRSet.getTimestamp("nwLastModifiedDate");
                data.put("nwLastModifiedDate", NwDateUtils.toISODateTimeMicro(ts));
                data.put("nwTenantStripe", nwRSet.getString("nwTenantStripe"));
                data.put("nwCreatedByUser", nwRSet.getString("nwCreatedByUser"));
                data.put("nwLastModifiedByUser", nwRSet.getString("nwLastModifiedByUser"));
                data.put("nwNateId", nwRSet.getString("nwnateid"));
            }
        } catch (Exception ex) {
            NwServerLogger.error(() -> "Error selecting *: " + ex.getMessage(), ex);
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_SELECTING_ALL);
        }
    }

    /**
     * Advances to the next row and rebuilds data. Returns false at the end of the result, before
     * any query has run, or while the size limit flag is set.
     */
    @Override
    public boolean getNextRow() throws NwException {
        if (mustBreakSizeLimit) {
            // we have reached data size limit stop returning rows
            return false;
        }
        try {
            if (isAggregateOp) {
                return getNextAggregateRow();
            }
            return getNextDataRow();
        } catch (Exception e) {
            NwServerLogger.error(() -> "Error getting next row: " + e.getMessage(), e);
            throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_GETTING_NEXT_ROW);
        }
    }

    /**
     * Whole rows go through getSelectAll with nwData. Explicit field lists read the audit columns
     * first, then put each trailing column under its field key.
     */
    private boolean getNextDataRow() throws SQLException, NwException {
        if (nwRSet == null) {
            return false;
        }
        boolean result = nwRSet.next();

        if (result) {
            if (StringUtils.equals(selectFields, "*")) {
                getSelectAll(true);
            } else {
                // the selected nwData fields follow the seven audit columns of each table
                ResultSetMetaData metaData = nwRSet.getMetaData();
                int colCount = metaData.getColumnCount();
                getSelectAll(false);
                if (nwTables == null) {
                    // For example, fields [status, total] give a nine-column select, and columns 8
                    // and 9 go to status and total.
                    for (int i = 8; i <= colCount; i++) {
                        buildData(i, fields.get(i - 8));
                    }
                } else {
                    // For example, two tables give 14 audit columns, so the requested fields start
                    // at column 15.
                    int columns = 7 * nwTables.size() + 1;
                    for (int i = columns; i <= colCount; i++) {
                        buildData(i, fields.get(i - columns));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each column becomes a Double, parsed from its text form, under its aggregate key; a null
     * result, such as max over no rows, leaves the key out.
     */
    private boolean getNextAggregateRow() throws SQLException {
        if (nwRSet == null) {
            return false;
        }
        boolean result = nwRSet.next();

        if (result) {
            ResultSetMetaData metaData = nwRSet.getMetaData();
            int colCount = metaData.getColumnCount();
            data = new Document();
            for (int i = 1; i <= colCount; i++) {
                Object value = nwRSet.getObject(i);
                if (value != null) {
                    String name = aggregateOps.get(i - 1);
                    data.put(name, Double.valueOf(value.toString()));
                }
            }
        }
        return result;
    }

    /**
     * Reads one selected nwData value into data under field, first dropping fields of tables that
     * are left out of the row output.
     */
    private void buildData(int i, String field) throws NwException {
        boolean fieldToBeIncludedInReturnDocument = true;
        // Filtering applies only to joins that return fewer tables than they query.
        if (nwTablesNoSchema != null && (numTablesIncludedInReturnData < nwTablesNoSchema.size())) {
            fieldToBeIncludedInReturnDocument = false;
            // might not be included because it is a nw field.
            if (field.contains(".")) {
                String[] parts = field.split("\\.");

                if (parts.length > 1) {
                    for (int j = 0; j < numTablesIncludedInReturnData; j++) {
                        if (StringUtils.equals(parts[0], nwTablesNoSchema.get(j))) {
                            fieldToBeIncludedInReturnDocument = true;
                            break;
                        }
                    }
                }
                if (!fieldToBeIncludedInReturnDocument) {
                    if (fieldsIncludedInReturnData.contains(field)) {
                        // some associated custom field.
                        fieldToBeIncludedInReturnDocument = true;
                    }
                }
            }
        }

        if (!fieldToBeIncludedInReturnDocument) {
            return;
        }
        // With addJoinTableToLeft off, field names of the first table lose their prefix to match
        // that table's unprefixed audit keys.
        if (!addJoinTableToLeft && field.contains(".")) {
            String[] parts = field.split("\\.");
            if (parts.length > 1) {
                if (parts[0].equals(nwTablesNoSchema.get(0))) {
                    // fields of the first table are returned without the table prefix
                    field = parts[1];
                }
            }
        }

        try {
            Object obj = nwRSet.getObject(i);
            // nwData->'field' arrives as a PostgreSQL json object; any other column type fails
            // this cast and is reported as ERROR_BUILDING_DATA_DOCUMENT. SQL null removes the key.
            PGobject object = (PGobject) obj;
            if (object == null) {
                data.remove(field);
                return;
            }
            String stringToBeParsed = object.getValue();
            // The first character of the JSON text picks the Java type: { gives a Document, [ a
            // List through Jackson, a quote a String, true or false a Boolean, and anything else a
            // number or null.
            if (stringToBeParsed.charAt(0) == '{') {
                Document finalDoc = Document.parse(stringToBeParsed);
                data.put(field, finalDoc);
            } else if (stringToBeParsed.charAt(0) == '[') {

                List<?> list = mapper.readValue(stringToBeParsed,
                        typeFactory.constructCollectionType(List.class, Object.class));
                data.put(field, list);
            } else if (stringToBeParsed.charAt(0) == '"') {

                // Strips the surrounding quotes and decodes backslash escapes such as \n into
                // their characters.
                data.put(field,
                        StringEscapeUtils.unescapeJava(stringToBeParsed.substring(1, stringToBeParsed.length() - 1)));
            } else if (StringUtils.equalsAny(stringToBeParsed, "false", "true")) {
                data.put(field, Boolean.parseBoolean(stringToBeParsed));
            } else {
                // A number with a dot becomes a Double; otherwise it is an int, or a Long for
                // integers outside the int range.
                if (stringToBeParsed.contains(".")) {
                    data.put(field, Double.parseDouble(stringToBeParsed));
                } else {
                    if (StringUtils.equals("null", stringToBeParsed)) {
                        data.remove(field);
                        return;
                    }
                    // For example, 42 gives Integer 42, 3000000000 gives a Long, and 1.5 has
                    // already taken the Double path; text such as 1e5 makes parseLong throw.
                    long parsed = Long.parseLong(stringToBeParsed);
                    data.put(field, parsed >= Integer.MIN_VALUE && parsed <= Integer.MAX_VALUE
                            ? (Object) Integer.valueOf((int) parsed) : (Object) Long.valueOf(parsed));
                }
            }
        } catch (Exception ex) {
            NwServerLogger.error(() -> "Error building data Document in query: " + ex.getMessage());
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_BUILDING_DATA_DOCUMENT);
        }
    }

    /**
     * Counts rows for the current query by wrapping the saved unpaged SELECT, building it first if
     * needed. Aggregate queries report 1 without running anything.
     */
    @Override
    public long getRowCount() throws NwException {
        NwServerLogger.verbose(() -> "Entering getRowCount.");
        if (isAggregateOp) {
            return 1;
        }
        StringBuilder sql;
        if (nwTables != null) {
            if (StringUtils.isEmpty(joinQueryNoOrderByLimitOrOffset)) {
                buildQueryStatement(NOT_FOR_COPY, "");
            }
            if (!distinct) {
                // The select list is replaced by a subquery wrapper, so SELECT * FROM s.t WHERE x
                // becomes SELECT  COUNT(*) FROM ( select *  FROM s.t WHERE x limit 10000) as a,
                // and counts stop at 10000.
                sql = new StringBuilder(
                        joinQueryNoOrderByLimitOrOffset.replace(selectFields, " COUNT(*) FROM ( select * ") + " limit 10000) as a");
            } else {
                // Distinct queries are wrapped whole and counted without the 10000 cap.
                sql = new StringBuilder(nCountDistinct1).append(joinQueryNoOrderByLimitOrOffset).append(nCountDistinct2);
            }
        } else {
            if (StringUtils.isEmpty(queryNoOrderByLimitOrOffset)) {
                buildQueryStatement(NOT_FOR_COPY, "");
            }
            if (!distinct) {
                sql = new StringBuilder(
                        queryNoOrderByLimitOrOffset.replace(selectFields, " COUNT(*) FROM ( select * ") + " limit 10000) as a");
            } else {
                sql = new StringBuilder(nCountDistinct1).append(queryNoOrderByLimitOrOffset).append(nCountDistinct2);
            }
        }
        String fullStatement = null;
        try (PreparedStatement stmt = connect.dbConnect.prepareStatement(sql.toString())) {
            // While the wildcard conditions are 1=1, their values have no placeholder, so String
            // values starting with % are left out of a copy of the list before binding.
            if (wildCard) {
                List<Object> wildCardValues = new ArrayList<>(values);
                Iterator<Object> iter = wildCardValues.iterator();
                while (iter.hasNext()) {
                    Object next = iter.next();
                    if (next instanceof String && ((String) next).charAt(0) == '%') {
                        iter.remove();
                    }
                }
                int size = wildCardValues.size();
                for (int i = 0; i < size; i++) {
                    // dates are bound as timestamps
                    if (wildCardValues.get(i) != null && (wildCardValues.get(i).getClass() == Date.class)) {
                        stmt.setTimestamp(i + 1, new Timestamp(((Date) wildCardValues.get(i)).getTime()));
                    } else if (wildCardValues.get(i) != null && (wildCardValues.get(i).getClass() == Timestamp.class)) {
                        stmt.setTimestamp(i + 1, (Timestamp) wildCardValues.get(i));
                    } else {
                        stmt.setObject(i + 1, wildCardValues.get(i));
                    }
                }
            } else {
                int size = values.size();
                for (int i = 0; i < size; i++) {
                    // dates are bound as timestamps
                    if (values.get(i) != null && (values.get(i).getClass() == Date.class)) {
                        stmt.setTimestamp(i + 1, new Timestamp(((Date) values.get(i)).getTime()));
                    } else if (values.get(i) != null && (values.get(i).getClass() == Timestamp.class)) {
                        stmt.setTimestamp(i + 1, (Timestamp) values.get(i));
                    } else {
                        stmt.setObject(i + 1, values.get(i));
                    }
                }
            }
            NwServerLogger.verbose(() -> stmt.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // A count query returns one row, read as a long.
                rs.next();
                return rs.getLong(1);
            } catch (Exception ex) {
                // Keeps the bound statement text for the error message.
                fullStatement = stmt.toString();
                throw ex;
            }
        } catch (SQLException e) {
            if (fullStatement == null) {
                fullStatement = sql.toString();
            }
            String state = e.getSQLState();
            String finalFullStatement = fullStatement;

            // Same SQLSTATE handling as executeQuery.
            if (StringUtils.equals(e.getSQLState(), "42P10")) {
                NwServerLogger.info(() -> "Error executing query the first part of the order by clause has to match the distinct fields: " + e.getMessage() + " " + finalFullStatement, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_ORDER_BY_MUST_MATCH_FIELDS, e.getMessage() + " " + fullStatement);
            } else if (StringUtils.equals(e.getSQLState(), "57014")) {
                NwServerLogger.info(() -> "CANCELQUERY: Inefficient query was cancelled: " + e.getMessage() + " " + finalFullStatement, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INEFFICIENT_QUERY_CANCELLED);
            } else if (StringUtils.equals(e.getSQLState(), "42P01")) {
                NwServerLogger.trace(() -> "Error executing query table does not exist: " + e.getMessage().toLowerCase() + " "
                        + finalFullStatement, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_TABLE_DOES_NOT_EXIST, e.getMessage() + " " + fullStatement);
            } else if (StringUtils.equals(e.getSQLState(), "55P03")) {
                NwServerLogger.warning(() -> "Error executing query lock timeout: " + e.getMessage().toLowerCase() + " " + finalFullStatement, e);
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_LOCK_TIMEOUT, e.getMessage() + " " + fullStatement);
            } else {
                NwServerLogger.error(() -> "Error executing query: " + e.getMessage() + " " + finalFullStatement + " SQL State: " + state, e);
                throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, fullStatement);
            }
        } catch (Exception e) {
            NwServerLogger.error(() -> "Error getting row count: " + e.getMessage(), e);
            // Any other failure is logged and becomes ERROR_GETTING_ROW_COUNT without the SQL
            // text.
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.ERROR_GETTING_ROW_COUNT);
        }
    }

    @Override
    public int getInsertCount() {
        return insertCount;
    }

    /**
     * Returns the current row object itself. The next successful getNextRow assigns a new
     * Document, so a reference kept by the caller still holds the old row.
     */
    @Override
    public Document getDocumentRowData() throws NwException {
        return data;
    }

    @Override
    public String getStringRowData() throws NwException {
        // Before the first row there is no data and this throws DATA_NULL; afterwards it
        // serializes the row with Document.toJson.
        if (data == null) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.DATA_NULL);
        }
        return data.toJson();
    }

    @Override
    public void close() throws NwException {

        try {
            // Closing the statement also closes its result set under JDBC rules; the query then
            // leaves the connection's registry.
            if (nwStmt != null) {
                nwStmt.close();
                nwStmt = null;
            }
            connect.removeQuery(this);
        } catch (Exception ex) {
            NwServerLogger.error("Error closing Statement: " + ex.getMessage(), ex);
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_CLOSING_STATEMENT);
        }
    }

    @Override
    public NwDbQuery setRowCountFetch(boolean flag) {
        // Accepts the flag without storing it and returns this.
        return this;
    }

    @Override
    public NwDbQuery setSkipTenancy(boolean flag) {
        // Condition builders, sort setters and buildQueryStatement read this flag when they run,
        // so it must be set before setQuery, setJoinQuery and setSort to affect them.
        this.skipTenancy = flag;
        return this;
    }

    @Override
    public NwDbQuery setForUpdateMode(boolean flag) {
        // Adds FOR UPDATE on the next executeQuery; the two-argument form can also skip locked
        // rows.
        forUpdateMode = flag;
        return this;
    }

    @Override
    public NwDbQuery setForUpdateMode(boolean flag, boolean skiplocked) {
        forUpdateMode = flag;
        this.skiplocked = skiplocked;
        return this;
    }

    @Override
    public NwDbQuery setDistinct(boolean inDistinct) {
        // Set this before setSort, since the sort setters read it to choose their expression form
        // and whether to add the stripe prefix.
        distinct = inDistinct;
        return this;
    }

    @Override
    public NwDbQuery setStreamMode(boolean flag) {
        // With a range set, the paging still applies; without one, the whole result streams.
        streamMode = flag;
        return this;
    }

    /***************************************************************
     * NWDBQUERY EXECUTION END
     ****************************************************************/

    @Override
    public void setSkipTenancyTable(String tenant, BdmType type) throws NwException {
        // Stores schema.table using the type's schema. addTenantStripeOnJoinQuery compares it with
        // the join tables, so set it before setJoinQuery.
        this.skipTenancyTable = SchemaFinder.getSchema(connect.cloudAuthSchema, connect.cloudSchema, connect.mainDbSchema, connect.coreDbSchema, connect.cloudCentralSchema, type) + "." + tenant;
    }

    @Override
    public void setSkipTenancyOnTable(boolean flag) {
        // Enables the base-flag ON condition for the table named by setSkipTenancyTable, which is
        // applied when setJoinQuery builds the ON clauses.
        this.skipTenancyOnTable = flag;

    }

    @Override
    public void setNewNwIdOnSelectWithInsert(boolean flag) {
        // Read only by executeInsertQuery, and only when a tenant is given.
        newNwIdOnSelectWithInsert = flag;
    }

    @Override
    public void setSkipNateProcessing(boolean flag) {
        // Passed to every condition builder and, for left outer joins, part of the test for
        // closing the WHERE parenthesis, so set it before the conditions are built.
        skipNateProcessing = flag;
    }

    @Override
    public void setIncludeNateDeleted(boolean flag) {
        // Used only by setQuery(Document) when it creates its builder.
        includeNateDeleted = flag;
    }
}
