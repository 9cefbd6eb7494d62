package net.sysaza.nwdb;

import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwdb.jdbc.NwDbJDBCQuery;
import net.sysaza.nwdb.nwdbimpl.NwDbSortField;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Abstract interface to the NextWorld data query API. Because NextWorld supports multiple data sources (Mongo, MySQL, etc)
 * this interface was designed to provide a simple way to access NextWorld data no matter where that data resides.<br><br>
 */
public interface NwDbQuery extends AutoCloseable {
	/**
	 * Method to retrieve a query against the data source based on passed information.
	 *
	 * @param connection      The already opened NextWorld connection from which the query is initiated and through which the
	 *                            query will be processed.
	 * @param tableSchema     The schema (table name) of the table to be queried.
	 * @param type        The BdmType (table type) of the table to be queried.
	 * @return An instance of a class which implements this NwDbQuery interface.
	 * @throws NwException Throws exception in the event an error is encountered in retrieving the query instance.
	 */
	static @NonNull NwDbQuery getQuery(NwDbConnection connection, String tableSchema, BdmType type) throws NwException {
		// A null connection is an error here, unlike the join overloads below, which return null
		// for it; callers of this single-table form may rely on a non-null result, matching the
		// @NonNull return.
		if (connection == null) {
			// The arguments name the missing parameter and the method, so the message says which
			// input was null and where.
			throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_NULL, "NwDbConnection", "NwDbQuery.getQuery");
		}

		// Only JDBC connections are served; every other connection falls through to the exception
		// after this block.
		if (connection.getIsJDBC()) {
			// The JDBC query is built from this connection and table only; nothing runs against
			// the database until executeQuery is called.
			NwDbJDBCQuery query = new NwDbJDBCQuery(connection, tableSchema, type);
			// The stack trace, limited by the arguments 2 and 4, is stored on the query so that
			// later details about it can point back to the code that asked for it rather than to
			// this factory.
			query.setEnclosingMethod(NwUtilities.getStackTrace(2, 4));
			return query;
		}

		// A connection that is not JDBC is reported as Mongo not supported; this overload has no
		// other backend to fall back on.
		throw new NwSysDBException(NwSysDBException.ErrorCode.MONGO_NOT_SUPPORTED);
	}

	/**
	 *
	 * @param connection			The already opened NextWorld connection from which the query is initiated and through which the
	 * 								query will be processed.
	 * @param tableSchema1  The schema name of table 1 to be queried.
	 * @param tableSchema2  The schema name of table 2 to be queried.
	 * @param joinType		The type of join between the two tables.
	 * @param type		The NwDbType (table type) of the table to be queried.
	 * @return An instance of a class which implements this NwDbQuery interface, or null if the connection is null.
	 * @throws NwException Throws exception in the event an error is encountered in retrieving the query instance.
	 */
	static NwDbQuery getQuery(NwDbConnection connection, String tableSchema1, String tableSchema2,  String joinType, BdmType type) throws NwException {
		// A null connection gives back null instead of throwing, so callers of this two-table join
		// form must check the result.
		if (connection == null)
			return null;

		// Joins are built only for JDBC connections; any other connection reaches the
		// JOIN_NOT_SUPPORTED exception.
		if (connection.getIsJDBC()) {
			// This form passes a single BdmType for the join, while the next overload passes one
			// type for each side.
			NwDbJDBCQuery query = new NwDbJDBCQuery(connection, tableSchema1, tableSchema2, joinType, type);
			// Records the caller's stack frames in the same way as the single-table factory, so
			// every query built here can be traced back to its creator.
			query.setEnclosingMethod(NwUtilities.getStackTrace(2, 4));
			return query;
		}

		// Unlike the single-table factory, a connection that is not JDBC is reported here as an
		// unsupported join.
		throw new NwSysDBException(NwSysDBException.ErrorCode.JOIN_NOT_SUPPORTED);
	}

	/**
	 * Method to retrieve a join query against the data source based on passed information.
	 *
	 * @param connection  The already opened NextWorld connection from which the query is initiated and through which the
	 *                    query will be processed.
	 * @param tableSchema1  The schema name of table 1 to be queried.
	 * @param tableSchema2  The schema name of table 2 to be queried.
	 * @param joinType		The type of join between the two tables.
	 * @param type			The NwDbType (table type) of the left table in the join to be queried.
	 * @param type2			The NwDbType (table type) of the right table in the join to be queried.
	 * @return An instance of a class which implements this NwDbQuery interface, or null if the connection is null.
	 * @throws NwException Throws exception in the event an error is encountered in retrieving the query instance.
	 */
	static NwDbQuery getQuery(NwDbConnection connection, String tableSchema1, String tableSchema2, String joinType, BdmType type, BdmType type2) throws NwException {
		// Returns null for a null connection, like the other join factories; only the single-table
		// form throws.
		if (connection == null) {
			return null;
		}

		if (connection.getIsJDBC()) {
			// The two BdmTypes belong to the left and right tables in the order tableSchema1,
			// tableSchema2.
			NwDbJDBCQuery query = new NwDbJDBCQuery(connection, tableSchema1, tableSchema2, joinType, type, type2);
			// Records the caller's stack frames for later tracing, as in the other factories.
			query.setEnclosingMethod(NwUtilities.getStackTrace(2, 4));
			return query;
		}

		// A connection that is not JDBC cannot build a join and is reported as JOIN_NOT_SUPPORTED.
		throw new NwSysDBException(NwSysDBException.ErrorCode.JOIN_NOT_SUPPORTED);
	}

	/**
	 *
	 * @param connectIn   The already opened NextWorld connection from which the query is initiated and through which the
	 *                    query will be processed.
	 * @param joinType    The type of join between the list of tables.
	 * @param tableSchemas The schema names of the tables to be queried.
	 * @param types       The table types of the tables to be queried.
	 * @return An instance of a class which implements this NwDbQuery interface, or null if the connection is null.
	 * @throws NwException Throws exception in the event an error is encountered in retrieving the query instance.
	 */
	static NwDbQuery getQuery(NwDbConnection connectIn, String joinType, List<String> tableSchemas, List<BdmType> types) throws NwException {
		// Returns null for a null connection, so callers must check the result before using it.
		if (connectIn == null) {
			return null;
		}

		// The list form builds a join over any number of tables; tableSchemas and types are handed
		// over unchanged, pairing each schema with its type.
		if (connectIn.getIsJDBC()) {
			// Any check that the two lists have the same length is left to the JDBC query; this
			// method does not compare them.
			NwDbJDBCQuery query = new NwDbJDBCQuery(connectIn, joinType, tableSchemas, types);
			// Records the caller's stack frames for later tracing, as in the other factories.
			query.setEnclosingMethod(NwUtilities.getStackTrace(2, 4));
			return query;
		}

		// Multi-table joins exist only on JDBC; any other connection is rejected here.
		throw new NwSysDBException(NwSysDBException.ErrorCode.JOIN_NOT_SUPPORTED);
	}

	/**
	 * Method that lets you set the query to throw an exception if the query
	 * is waiting for a lock.
	 *
	 * @param noWait set to True if the query to throw an exception if waiting for a lock.
	 */
	public void setNoWait(boolean noWait);

	/**
	 * Returns the database name for this query.
	 *
	 * @return database name for this query.
	 */
	public String getDatabase();

	/**
	 * Returns the table name for this query.
	 *
	 * @return the table name for this query.
	 */
	public String getSchema();

	/**
	 * Will add the table being joined to be added to the left of the select list.
	 * @param addJoinTableToLeft  true - table will be added to start of select list.
	 *
	 */
	public void setAddJoinTableToLeft(boolean addJoinTableToLeft);

	/**
	 * Set the table name for update query. This is used for updates so a join query can be used to perform a multi table select which is then
	 * used to determine which row to update.
	 *
	 * @param schemaName The table name to have this query perform updates against.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setSchema(String schemaName);

	/**
	 * Set the field separator used between table and field names.
	 * @param newValue    The separator placed between table and field names.
	 *
	 */
	public NwDbQuery setSeparator(String newValue);

	/**
	 * Set the sort criteria for this query. This overrides any previous set of sorts.
	 *
	 * @param sortStr The sort criteria in the form of a BSON document.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setSort(Document sortStr) throws NwException;

	/**
	 * Method to set a list of sort fields on this query. This list of sort fields
	 * is used instead of the one set by the owner of this query.
	 *
	 * @param sortFields List of sorts to be applied to this query.
	 * @return To allow for method chaining.
	 */
	public NwDbQuery setSort(List<NwDbSortField> sortFields) throws NwException;

	/**
	 * Set the sort criteria for this query at the specific query index. For this index any previous set of sorts will be replaced.
	 *
	 * @param index   The numerical position this object's list of filest for the query.
	 * @param sortStr The sort criteria in the form of a BSON document.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbJDBCQuery setSort(int index, Document sortStr) throws NwException;

	/**
	 * Add sort to the list of sorts for this query.
	 *
	 * @param index   The numerical position this object's list of fields for the query.
	 * @param sortStr The sort criteria in the form of a BSON document.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbJDBCQuery addSort(int index, Document sortStr) throws NwException;

	/**
	 * Set the filter criteria for this query. This overrides any previous set of filters.
	 *
	 * @param queryStr The filter criteria in the form of a BSON document.  Is of the form:
	 *                 BsonDocument queryStr = new BsonDocument();
	 *                 queryStr.put(\"joinOP_0\", new BsonString(\"AND\"));
	 *                 queryStr.put(\"opCmp_0\", new BsonString(\"EQ\"));
	 *                 queryStr.put(\"value_0\", new BsonString(\"Custom Fields\"));
	 *                 queryStr.put(\"property_0\", new BsonString(\"Group\"));
	 *
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setQuery(Document queryStr) throws NwException;

	/**
	 * Set the queryId for this query. This overrides any previous queryId.
	 *
	 * @param queryId	String containing the numeric key from the NW_QUERY table. Accepts special queries 'test', 'all', or 'test,all'
	 * @return This instance for additional method chain operations to be performed.
	 * @throws NwException
	 * <p>
	 * special queryids  <br/>
	 *
	 * &nbsp;&nbsp;&nbsp;&nbsp;--  'TEST' for default test processing<br/>
	 * &nbsp;&nbsp;&nbsp;&nbsp;--  'ALL' for select all<br/>
	 * &nbsp;&nbsp;&nbsp;&nbsp;--  'TEST, ALL' for test or all
	 * <p>
	 */
	public NwDbQuery setQueryId(String queryId) throws NwException;

	/**
	 * Add query to the filter list. These must be added in order EXACTLY  like they were in the original query.
	 *
	 * @param query This is of the form:
	 *                 BsonDocument queryStr = new BsonDocument();
	 *                 queryStr.put(\"joinOP_0\", new BsonString(\"AND\"));
	 *                 queryStr.put(\"opCmp_0\", new BsonString(\"EQ\"));
	 *                 queryStr.put(\"value_0\", new BsonString(\"Custom Fields\"));
	 *                 queryStr.put(\"property_0\", new BsonString(\"Group\"));
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addQuery(Document query) throws NwException;

	/**
	 * This is used when selecting an array field within an object field.
	 *
	 * @param arrayFieldRef The path to the array to retrieve.
	 * @param query         The filter criteria in the form of a BSON document.  Is of the form:
	 *                      BsonDocument queryStr = new BsonDocument();
	 *                      queryStr.put(\"joinOP_0\", new BsonString(\"AND\"));
	 *                      queryStr.put(\"opCmp_0\", new BsonString(\"EQ\"));
	 *                      queryStr.put(\"value_0\", new BsonString(\"Custom Fields\"));
	 *                      queryStr.put(\"property_0\", new BsonString(\"Group\"));
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addArrayQuery(String arrayFieldRef, Document query) throws NwException;

	/**
	 * Set the queryId for this join query at the specific query index. For this index any previous queryId will be replaced.
	 *
	 * @param index   The numerical position of the filter in this object's list of filters for the join query.
	 * @param queryId The id for a saved query to build a filter.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setQueryId(int index, String queryId) throws NwException;

	/**
	 * Add the queryId for this join query at the specific query index.
	 *
	 * @param index   The numerical position of the filter in this object's list of filters for the join query.
	 * @param queryId The id for a saved query to build a filter.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addQueryId(int index, String queryId) throws NwException;

	/**
	 * Method to set the left and right join fields for a join query. The left right definitions follow this model where join fields of the left
	 * are the join.  So it is left join.
	 * <p>
	 * FROM tableSchema1 [ <em>leftFields</em> ] join
	 * <p>
	 * tableSchema2 [ <em>rightFields</em> ]
	 * <p>
	 * FROM tableSchema1 A LEFT JOIN tableSchema2 B
	 * <p>
	 * ON
	 * <p>
	 * (A.<em>leftFlds1</em>[i] = B.<em>rightFlds1</em>[i] )
	 *
	 * @param leftFields      The list of left join fields.
	 * @param rightFields     The list of right join fields.
	 * @return This instance for additional method chain operations to be performed.
	 * @throws NwException    Throws exception if the left and right side field lists are not the same size.
	 */
	public NwDbQuery setJoinQuery(List<String> leftFields, List<String> rightFields) throws NwException;

	/**
	 * Method to set the left and right join fields for a join query. The left right definitions follow this model where join fields of the left
	 * are the join.  So it is left join.
	 * <p>
	 * FROM tableSchema1 [ <em>leftFields</em> ] join
	 * <p>
	 * tableSchema2 [ <em>rightFields</em> ]
	 * <p>
	 * FROM tableSchema1 A LEFT JOIN tableSchema2 B
	 * <p>
	 * ON
	 * <p>
	 * (A.<em>leftFlds1</em>[i] = B.<em>rightFlds1</em>[i] )
	 *
	 * @param queryIndexLeft  The logical index of the filter that filters the left side of the join.
	 * @param leftFields      The list of left join fields.
	 * @param queryIndexRight The logical index of the filter that filters the right side of the join.
	 * @param rightFields     The list of right join fields.
	 * @return This instance for additional method chain operations to be performed.
	 * @throws NwException  Throws exception if the left and right side field lists are not the same size.
	 */
	public NwDbQuery setJoinQuery(int queryIndexLeft, List<String> leftFields, int queryIndexRight, List<String> rightFields)
			throws NwException;

	/**
	 * Method to set the left and right join fields for a join query. The left and right definitions follow this model.<br><br>
	 * <p>
	 * FROM tableSchema1 [ <em>leftFields</em> ] join<br>
	 * tableSchema2 [ <em>rightFields</em> ]<br>
	 * <p>
	 * FROM tableSchema1 A LEFT JOIN tableSchema2 B<br><br>
	 * ON<br><br>
	 * (A.<em>leftFlds1</em>[i] = B.<em>rightFlds1</em>[i] )
	 *
	 * @param queryIndexLeft  The logical index of the filter that filters the left query in the join.
	 * @param leftFields      The list of left join fields.
	 * @param queryIndexRight The logical index of the filter that filters the right query in the join.
	 * @param rightFields     The list of right join fields.
	 * @param ascending       The <em>leftFields</em> and <em>rightFields</em> direction (ascending)
	 * @return This instance for additional method chain operations to be performed.
	 * @throws NwException Throws exception if the left and right side field lists are not the same size.
	 */
	public NwDbQuery setJoinQuery(int queryIndexLeft, List<String> leftFields, int queryIndexRight, List<String> rightFields
			, List<Boolean> ascending)
			throws NwException;

	/**
	 * Method to add left and right join fields for a join query with a specified filter index.
	 * The left and right definitions follow this model.
	 * <p>
	 * FROM tableSchema1 [ <em>leftFields</em> ] join
	 * <p>
	 * tableSchema2 [ <em>rightFields</em> ]
	 * <p>
	 * FROM tableSchema1 A LEFT JOIN tableSchema2 B
	 * <p>
	 * ON
	 * <p>
	 * (A.<em>leftFields1</em>[i] = B.<em>rightFields1</em>[i] )
	 *
	 * @param queryIndexLeft  The logical index of the filter that filters the left query in the join.
	 * @param leftFields      The list of left join fields.
	 * @param queryIndexRight The logical index of the filter that filters the right query in the join.
	 * @param rightFields     The list of right join fields.
	 * @return This instance for additional method chain operations to be performed.
	 * @throws NwException Throws exception if the left and right side field lists are not the same size.
	 */
	public NwDbQuery addJoinQuery(int queryIndexLeft, List<String> leftFields, int queryIndexRight, List<String> rightFields)
			throws NwException;

	/**
	 * Method to add left and right join fields for a join query with a specified filter index.
	 * The left and right definitions follow this model.
	 * <p>
	 * FROM tableSchema1 [ <em>leftFields</em> ] join
	 * <p>
	 * tableSchema2 [ <em>rightFields</em> ]
	 * <p>
	 * FROM tableSchema1 A LEFT JOIN tableSchema2 B
	 * <p>
	 * ON
	 * <p>
	 * (A.<em>leftFields1</em>[i] = B.<em>rightFields1</em>[i] )
	 *
	 * @param queryIndexLeft  The logical index of the filter that filters the left query in the join.
	 * @param leftFields      The list of left join fields.
	 * @param queryIndexRight The logical index of the filter that filters the right query in the join.
	 * @param rightFields     The list of right join fields.
	 * @param ascending       The <em>leftFields</em> and <em>rightFields</em> direction (ascending)
	 * @return This instance for additional method chain operations to be performed.
	 * @throws NwException Throws exception if the left and right side field lists are not the same size.
	 */
	public NwDbQuery addJoinQuery(int queryIndexLeft, List<String> leftFields, int queryIndexRight, List<String> rightFields
			, List<Boolean> ascending)
			throws NwException;

	/**
	 * Adds a filter criteria for a specified table in this query.
	 *
	 * @param tableNumber The query order position in the hierarchy (first query in the joins is 0 second is 1 etc)
	 * @param query       The filter criteria in the form of a BSON document.
	 *                        BsonDocument queryStr = new BsonDocument();
	 *                        queryStr.put(\"joinOP_0\", new BsonString(\"AND\"));
	 *                        queryStr.put(\"opCmp_0\", new BsonString(\"EQ\"));
	 *                        queryStr.put(\"value_0\", new BsonString(\"Live\"));
	 *                        queryStr.put(\"property_0\", new BsonString(\"Stage\"));
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addJoinQuery(int tableNumber, Document query) throws NwException;

	/**
	 * Sets the filter criteria for a specified table in this query.
	 *
	 * @param tableNumber the query order position in the hierarchy (first query in the joins is 0 second is 1 etc)
	 * @param query       the filter criteria in the form of a BSON document to apply.
	 *                        BsonDocument queryStr = new BsonDocument();
	 *                        queryStr.put(\"joinOP_0\", new BsonString(\"AND\"));
	 *                        queryStr.put(\"opCmp_0\", new BsonString(\"EQ\"));
	 *                        queryStr.put(\"value_0\", new BsonString(\"Live\"));
	 *                        queryStr.put(\"property_0\", new BsonString(\"Stage\"));
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setQuery(int tableNumber, Document query) throws NwException;

	/**
	 * Adds a filter criteria for a specified table number in this join query.
	 *
	 * @param tableNumber The query order position in the hierarchy (first query in the joins is 0 second is 1 etc)
	 * @param query       The filter criteria in the form of a BSON document.
	 *                        BsonDocument queryStr = new BsonDocument();
	 *                        queryStr.put(\"joinOP_0\", new BsonString(\"AND\"));
	 *                        queryStr.put(\"opCmp_0\", new BsonString(\"EQ\"));
	 *                        queryStr.put(\"value_0\", new BsonString(\"Live\"));
	 *                        queryStr.put(\"property_0\", new BsonString(\"Stage\"));
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addQuery(int tableNumber, Document query) throws NwException;

	/**
	 * Adds a filter criteria for a specified table number where the filter is a stored object.
	 *
	 * @param tableNumber The query order position in the hierarchy (first query in the joins is 0 second is 1 etc)
	 * @param query    The filter criteria in the form of a BSON document.
	 *                     BsonDocument queryStr = new BsonDocument();
	 *                     queryStr.put(\"joinOP_0\", new BsonString(\"AND\"));
	 *                     queryStr.put(\"opCmp_0\", new BsonString(\"EQ\"));
	 *                     queryStr.put(\"value_0\", new BsonString(\"Live\"));
	 *                     queryStr.put(\"property_0\", new BsonString(\"Stage\"));
	 * @param queryId     The queryId to get the object with the same queryId to compare with the given query document.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addQuery(int tableNumber, Document query, String queryId) throws NwException;

	/**
	 * Indicates that only one, uniquely different row should be returned. For example let's say we are querying against a
	 * customer table. We are searching for all of the record types of Customers. But what we want to know is which customers
	 * have orders. So instead of a list of customers many of whom have more than one order, we want a list of customers and only
	 * that list. So we set distinct to true.
	 *
	 * @param newValue True if it should only return the first row for multiple rows with the same data.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setDistinct(boolean newValue);

	/**
	 * When setting distinct true only these fields will be compared.
	 *
	 * @param distinctFields The list of fields that should be compared.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setDistinctFields(List<String> distinctFields);

	/**
	 * A convenience method for the distinct query fields. It sets them for the query as if it was a list of filters.
	 *
	 * @param index          The index of this fields list for this
	 * @param distinctFields When setting distinct true only these fields will be compared.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setDistinctFields(int index, List<String> distinctFields);

	/**
	 * A convenience method for adding the distinct fields. These are for the query as if it was a list of filters.
	 *
	 * @param index          The index of this fields list for this
	 * @param distinctFields When setting distinct true only these fields will be compared.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addDistinctFields(int index, List<String> distinctFields);

	/**
	 * Set the list of aggregate operations to be performed.
	 * <p>
	 * If a column is included in the query it must be included in the ops.
	 *
	 * @param aggregateOps Specifies the field calcs to take place for the aggregate date.
	 * @return Returns itself to allow for standard method "chaining".
	 */
	public NwDbQuery setAggregateOps(List<QueryGenerator.AggregateOp> aggregateOps) throws NwException;

	/**
	 * Sets the aggregation operations to perform for the query at the given index, replacing any previously set ones.
	 *
	 * For SUM_IF and AVG_IF queries the if-condition must not contain any AND / OR operations
	 * as those are part of the actual query so keep it simple.  It must be compatible with the underlying data.
	 *
	 * OK: ID = 1
	 * OK: Data = 'This'
	 * BAD: ID = 1 AND Data = 'This'
	 * BAD: ID = 1 OR Data = 'This'
	 * BAD: ID = 1, Data = 'This'
	 *
	 *
	 * @param queryIndex   The logical index of the query the operations apply to.
	 * @param aggregateOps specifies the operations (SUM, AVG, etc) to take place for the aggregate data.
	 * @param ifClause    The "if" clause for AVG_IF/SUM_IF.
	 * @param alias       The alias for the column.
	 * @return Returns itself to allow for standard method "chaining".
	 * @see QueryGenerator.AggregateOp
	 */
	public NwDbQuery setAggregateOps(int queryIndex, List<QueryGenerator.AggregateOp> aggregateOps, String ifClause, String alias) throws NwException;

	/**
	 * Adds aggregation operations to perform for the query at the given index.
	 *
	 * For SUM_IF and AVG_IF queries the if-condition must not contain any AND / OR operations
	 * as those are part of the actual query so keep it simple.  It must be compatible with the underlying data.
	 *
	 * @param queryIndex   The logical index of the query the operations apply to.
	 * @param aggregateOps specifies the operations (SUM, AVG, etc) to take place for the aggregate data.
	 * @param ifClause The "if" clause for AVG_IF/SUM_IF.
	 * @param alias The alias for the column.
	 * @return Returns itself to allow for standard method "chaining".
	 * @see QueryGenerator.AggregateOp
	 */
	public NwDbQuery addAggregateOps(int queryIndex, List<QueryGenerator.AggregateOp> aggregateOps, String ifClause, String alias) throws NwException;

	/**
	 * If wildcard is fetched in query, then set this.
	 * @return true if a wildcard is fetched in the query.
	 */
	public boolean getWildCard();

	/**
	 * Will return only the fields in this list. If testMode == true "_id" and "NWJS_QUERY" is always added to the list.
	 *
	 * @param fields a list of field names. This can be either like "doc.field.subfield" or "table.field"
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setFields(List<String> fields) throws NwException;

	/**
	 * This call with both the fields list and the other fields list only displays the <em>fields</em> and the fields in <em>otherFields</em>.
	 *
	 * @param fields field refs of the form <code><em>SchemaOrAlias.</em>table.field</code> or <code>table.field</code>
	 * @param otherFields
	 */
	public NwDbQuery setFields(List<String> fields, List<String> otherFields) throws NwException;

	/**
	 * Set the list of fields for this particular table to be included in the return data. If <code>testMode == true</code>
	 * then <em>_id</em> and <em>NWJS_QUERY</em> is always added to the list.
	 *
	 * @param tableNumber This is the table number for the fields to apply this list to.
	 * @param fields a list of field names. This can be either like "doc.field.subfield" or "table.field"
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setFields(int tableNumber, List<String> fields) throws NwException;

	/**
	 * Will add the fields in this list for the table's existing list of fields. If testMode == true "_id" and "NWJS_QUERY" is always added to the list.
	 *
	 * @param tableNumber This is the table number for the fields to apply this list to.
	 * @param fields a list of field names. This can be either like "doc.field.subfield" or "table.field"
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery addFields(int tableNumber, List<String> fields) throws NwException;

	/**
	 * Will configure the query to return only this range of rows.
	 *
	 * @param startIndex The index of the first row to return.
	 * @param rowCount The number of rows to return.
	 * @return This instance for additional method chain operations to be performed.
	 */
	public NwDbQuery setRange(int startIndex, int rowCount) throws NwException;

	/**
	 * This executes the query against the source. It will divide into the appropriate sub queries for each table and join the results.
	 */
	public void executeQuery() throws NwException;

	/**
	 * **WARNING: This is not an actual query** It is actually executing a direct statement to insert data into an existing table.
	 * This call will do any data modification depending on the mode we are in (testing library and insert customer distinct NW_ID)
	 * Effectively it is only a NW_tabname aware sql query performer.
	 *
	 * This will wrap the plain SQL with the basicSql.
	 * *Column Names for sql param entries must be fully qualified EXAMPLE: NW_SALES_VALUES.CUSTOM_FIELDS or actual db name
	 * *Select SQL column list MUST have column list in same order appear if they are meant to be selected.  If NW_ID
	 * is being duplicated onto same database newNwId must be set and the query must include NW_ID and NWJS_ROW_KEY
	 * (jsRowKey will not be coming back onto the same database so it either needs to be created or the sourceDatabase set).
	 *
	 * @param dbConn   The connection to the destination database.
	 * @param schema   The target schema for the select sql
	 * @param tableType A NwDbTableType value to identify the tale type the data is being inserted into.
	 * @param sql A full select SQL statement that will be executed and inserted into the given table.
	 *               possibilities for it include:  (params can be global string replace and therefore executed as
	 *               global insert columns into the given SQL).
	 */
	public void executeInsertQuery(NwDbConnection dbConn, String schema, BdmType tableType, String sql) throws NwException;

	/**
	 * Will move through the resultset. If there are rows beyond the row it is on will then move to the next row. If there are no more rows returns false.
	 * getRowData will return a DBObject format of the data for the row.
	 *
	 * @return Returns true if it found a row. False if no more rows are available.
	 */
	public boolean getNextRow() throws NwException;

	/**
	 * Retrieves the total record count for the result set.
	 *
	 * @return The total record count for the result set.
	 */
	public long getRowCount() throws NwException;

	/**
	 * Retrieves the number of inserts performed if this is an insert query.
	 *
	 * @return the number of rows inserted.
	 */
	public int getInsertCount();

	/**
	 * If you don't set isRawMode to true you will get a field structure as documented in {@link NwDbJDBCQuery#populateRowData(Document, String, String, NwDbResultSet, boolean)}.<br /><br />
	 * For all tables involved in the join the data will be included.  So<br /><br />
	 *
	 * <code>
	 * <em>field list:</em> <br />
	 * NW_SCOREBOARD_VALUES.SCORE 'Team 1 Score'<br />
	 * NW_SCOREBOARD_VALUES.POINTS 'Team 1 [],NW_SCORE_VALUES.POINTS[] 'Team 2 PTS'<br />
	 * </code>
	 * <br /><br />
	 * Would return:<br /><br />
	 * <code>
	 * {<br />
	 * 	"NW_SCOREBOARD_VALUES" : {<br />
	 * 		<br />
	 * 		"NW_SCOREBOARD_VALUES.SCORE" : {<br />
	 * 			"...." : <br />
	 * 		},<br />
	 * 		"NW_SCOREBOARD_VALUES.NW_SCORE_VALUES" : {<br />
	 * 			"...." : <br />
	 * 		},<br />
	 * 		"COL_NAME": {<br />
	 * 			"id": "NW_SCOREBOARD_VALUES.SCORE"<br />
	 * 			"Label" : "Score"<br />
	 * 		},<br />
	 * 		"ARRAYS": {<br />
	 * 			"" : []<br />
	 * 		}<br />
	 * 	},<br />
	 * 	"NW_SCORE_VALUES" : {<br />
	 * 		...data...<br />
	 * 		...data... <em>// notice its structure section doesn't include the array metadata section as yet.</em><br />
	 * 	}<br />
	 * } // END "NWJS_QUERY" : {<br />
	 * </code>
	 *
	 * @return This returns a document @see #populateRowData
	 * @throws NwException
	 */
	public Document getDocumentRowData() throws NwException;

	/**
	 * Returns the current result's row field data.
	 *
	 * @return The row field data for the given logical record.
	 * @throws NwException
	 */
	String getStringRowData() throws NwException;

	/**
	 * Close the resources associated with this result set.
	 *
	 * @throws NwException
	 */
	@Override
	public void close() throws NwException;

	/**
	 * Set this to true if you want to retrieve the row count in addition to any document results.
	 *
	 * @param newRowCountFetch specifying true will cause the row count to be retrieved.
	 * @return myself so that method "chaining" is possible.
	 */
	NwDbQuery setRowCountFetch(boolean newRowCountFetch);

	/**
	 * If isStreamMode is true we will produce minimal structures per row and that is it (no boolean structures, array structures etc).
	 *
	 * @param newStreamMode if true, produces minimal structures per row.
	 * @return myself so that method "chaining" is possible.
	 */
	@SuppressWarnings("UnusedReturnValue")
	NwDbQuery setStreamMode(boolean newStreamMode);

	/**
	 * Setting isRawMode to true indicates the data should be as close to as it exists in the database as possible. No NextWorld or Dojo artifacts will be inserted into the data.
	 *
	 * @param newRawMode If true the data will be as close to how it exists in the database.
	 * @return Itself in order to do method "chaining".
	 */
	public NwDbQuery setRawMode(boolean newRawMode);

	/**
	 * Sets whether this query should automatically apply a filter to limit the results to the tenant
	 * or tenants the user associated with this context has access to.
	 *
	 * @param skipTenancy if true, will be interpreted that we should NOT automatically apply a
	 *                  filter. (Note this was done this way in an attempt to match the name of
	 *                  NwDbFilterStatement.setSkipTenancy().
	 * @return Itself in order to do method "chaining".
	 */
	public NwDbQuery setSkipTenancy(boolean skipTenancy);

	/**
	 * Setting isForUpdateMode to true implies that all rows being returned will be updated  in some fashion as soon as they are returned
	 * This is a processing hint which can improve the processing of queries on certain technologies by signaling pessimistic locks. This will
	 * assume you want to skip locked.
	 *
	 * @param newForUpdateMode If true the data will be treated as intended for update.
	 * @return Itself in order to do method "chaining".
	 */
	public NwDbQuery setForUpdateMode(boolean newForUpdateMode);

	/**
	 * Setting isForUpdateMode to true implies that all rows being returned will be updated  in some fashion as soon as they are returned
	 * This is a processing hint which can improve the processing of queries on certain technologies by signaling pessimistic locks.
	 * skipLocked Set skipLocked to true if for each tab new query generation, skipLocked code also needs to be generated.
	 * @param forUpdateMode - if true the data will be treated as intended for update.
	 * @param skipLocked - if true then skip database rows that are locked by others.
	 * @return Returns self for easy method chaining.
	 */
	public NwDbQuery setForUpdateMode(boolean forUpdateMode, boolean skipLocked);

	/**
	 * Number of tables ultimately included on return (might differ from number of tables in the query). This number must be set before
	 * calling getRowData if the query does not return just a single table worth of data. If the table filter is used for the query it will automatically be set.
	 *
	 * This must be set if the return data will include joined data for a table whose name doesn't appear in the list of tables queried.
	 *
	 * @param newNumTablesIncluded The number of actual tables coming back as a result of the query.
	 * @return Itself of method chaining operations.
	 */
	public NwDbQuery setNumTablesIncludedInReturnData(int newNumTablesIncluded) throws NwException;

	/**
	 * When returning data from combined database queries (desktop/mobile) which may include joining data the resulting fields
	 * may contain references a table name that wasn't queried.
	 *
	 * The table for the given field will be matched against the schemas that were queried in order to appropriately process the field name.
	 *
	 * <code>
	 * <em>number of tables:</em> 2<br>
	 * <em>schemas:   </em>NW_REPORT_TEMP,NW_SCORECARD_VALUES<br>
	 * <em>logicIndex: </em>0,1<br>
	 * <em>field list:</em><br>
	 * NW_SCOREBOARD_VALUES.SCORE 'Team 1 Score'<br>
	 * NW_SCORE_VALUES.POINTS 'Team 1 [0]' if left joined<br>
	 * NW_SCOREBOARD_VALUES.NW_SCORE_VALUES 'Team 2 NW_SCORE_VALUES[]'<br>
	 * </code>
	 *
	 * <em>retTables:</em><br>
	 * NW_REPORT_TEMP<br>
	 * NW_SCOREBOARD_VALUES<br>
	 *
	 * Providing setNumTablesIncludedInReturnData(2) and Providing addFieldsIncludedInReturnData(0,"POINTS") and
	 * addFieldsIncludedInReturnData(0,"POINTS") will rectify this issue.
	 *
	 * @param tableIndex - the logical index of the table included in the return (that is not included in the query).
	 * @param field full list of the table's fields included in the return (some may not be included if sub-selected).
	 * @return Returned for fluid builder usage.
	 */
	public NwDbQuery addFieldsIncludedInReturnData(int tableIndex, String field) throws NwException;

	/**
	 * Will add skipTenancy information to the populated rowData document on the given table.
	 *
	 * @param schema table to set the field in the document on.
	 * @param type table to set the field in the document on.
	 */
	public void setSkipTenancyTable(String schema, BdmType type) throws NwException;

	/**
	 * Will add skipTenancy on table information.
	 *
	 * @param newSkipTenancy A boolean that tells whether or not to add skip tenancy on table.
	 */
	public void setSkipTenancyOnTable(boolean newSkipTenancy);

	/**
	 * Identifies any of the fields in the query that should be numeric and then sorted as such instead of sorted as a string.
	 *
	 * @param numberFields A list of field names with the table as a prefix.  This is the value from the select portion of the sql statement.
	 *                     e.g. NW_ID would be NW_CMP_COMPANIES.NW_ID while NW_ID AS CUSTOMER_ID would be just CUSTOMER_ID.
	 */
	public void setNumberFields(Set<String> numberFields);

	/**
	 * Set newNwId to true if when inserting into same library, if you want to creating records that have a new NW_ID.
	 *
	 * When newNwid is true you also need a lookup join field which will be typically
	 * the NWJS_SOURCE_ROW_KEY or the JS_ROW_KEY (if you are taking the row from that table or copying it or actually moving it).
	 *
	 * @param newUseNewNwId a boolean that tells whether or not to use new NW_ID.
	 */
	public void setNewNwIdOnSelectWithInsert(boolean newUseNewNwId);

	/**
	 * Sets the skipNateProcessing flag on the query.
	 */
	void setSkipNateProcessing(boolean skipNateProcessing);

	/**
	 * Sets whether rows flagged by includeNateDeleted are taken into the result.
	 */
	void setIncludeNateDeleted(boolean newIncludeNateDeleted);

	/**
	 * Receives the caller stack frames that the getQuery factories capture right after building a
	 * query.
	 */
	void setEnclosingMethod(List<StackTraceElement> stackTrace);

	/**
	 * Writes out the query's details; the filter is included only when dumpFilter is true.
	 */
	void dumpDetails(boolean dumpFilter);
}
