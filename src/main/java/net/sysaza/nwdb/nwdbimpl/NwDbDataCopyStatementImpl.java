/*
 * Builds and runs one Postgres INSERT ... SELECT that copies the rows chosen by a query statement
 * into a target table. Along the way the copied rows can get new ids, extra JSON merged into
 * nwData, a new tenant stripe, or the audit form of the row. The nested Builder checks the
 * required parts and wraps the table name and schema in an NwDbTable before the private
 * constructor stores everything in final fields. toPostgresString puts the target table in front
 * of the query's SQL and hands the query a select list built by the static build*FieldStatement
 * helpers, along with an empty values list. execute binds those values in order, runs the update,
 * tells the connection a commit is needed and maps Postgres error states to NwSysJDBCException
 * codes.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataCopyStatement;
import net.sysaza.nwdb.jdbc.NwDbConnectionOperations;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class NwDbDataCopyStatementImpl implements NwDbDataCopyStatement
{
	/**
	 * Supplies the SELECT part and its bind values, and its primary table is the name reported for
	 * duplicate-key and missing-table errors.
	 */
	private final NwDbQueryStatementImpl queryStatement;
	/**
	 * When true, each copied row gets a fresh uuid_generate_v1() id instead of keeping a.nwId.
	 */
	private final boolean newNwId;
	/**
	 * JSON merged over each row's nwData; when this is null or empty, nwData is copied as it is.
	 */
	private final Document newValues;
	/**
	 * When non-empty, this is written as a quoted literal in place of a.nwTenantStripe; when null
	 * or empty, the source stripe is kept.
	 */
	private final String newTenantStripe;
	private final NwDbTable dbTable;
	/**
	 * Compared with the connection's database in execute; a different connect string is logged but
	 * does not stop the insert.
	 */
	private final CloudDatabases cloudDb;
	// True only when the current record states are copied into the audit table; false by default.
	private final boolean isAuditCopy;

	/**
	 * Collects the parts in mutable fields; newNwId and isAuditCopy default to false, and
	 * newValues and newTenantStripe may stay null.
	 */
	public static class Builder
	{   private NwDbQueryStatementImpl queryStatement;
		private boolean newNwId;
		private Document newValues;
		private String newTenantStripe;
		private String table;
		private String schema;
		private CloudDatabases cloudDb;
		private boolean isAuditCopy = false;

		public Builder setQueryStatement(NwDbQueryStatementImpl queryStatement)
			{  this.queryStatement = queryStatement;
				return this;
			}

		public Builder setNewNwId(boolean newNwId)
			{  this.newNwId = newNwId;
				return this;
			}

		public Builder setNewTenantStripe(String newTenantStripe)
		{
			this.newTenantStripe = newTenantStripe;
			return this;
		}

		public Builder setNewValues(Document newValues)
		{   this.newValues = newValues;
			return this;
		}

		public Builder setTable(String table)
		{  this.table = table;
			return this;
		}

		public Builder setSchema(String schema)
		{   this.schema = schema;
			return this;
		}

		public Builder setCloudDb(CloudDatabases cloudDb)
		{   this.cloudDb = cloudDb;
			return this;
		}

		/**
		 * Set this when we want to copy the current record statuses to the audit table for this entity.
		 * By default, this is false.
		 * @param isAuditCopy Whether to copy the current data's statuses to the audit table; true if we want to copy these statuses, false otherwise.
		 * @return The NwDbDataCopyStatementImpl.Builder object, with its isAuditCopy property set.
		 */
		public Builder setIsCopyCurrentRecordStatesToAuditTable(boolean isAuditCopy)
		{
			this.isAuditCopy = isAuditCopy;
			return this;
		}

		public NwDbDataCopyStatementImpl build() throws NwException
		{ 
			// Each check throws NullPointerException with its message when the matching setter was
			// never called with a value.
			Objects.requireNonNull(queryStatement, "Error : queryStatement is null in NwDbDataCopyStatement Builder!");
			Objects.requireNonNull(table, "Error : table is null in NwDbDataCopyStatement Builder!");
			Objects.requireNonNull(schema, "Error : schema is null in NwDbDataCopyStatement Builder!");
			Objects.requireNonNull(cloudDb, "Error : cloudDb is null in NwDbDataCopyStatement Builder!");
			// The insert target table, aliased as "a".
			final NwDbTable dbTable = new NwDbTable(table, schema, "a");
			return new NwDbDataCopyStatementImpl(queryStatement, dbTable, cloudDb,  newNwId, newValues, newTenantStripe, isAuditCopy);
		}
	}

	private NwDbDataCopyStatementImpl(NwDbQueryStatementImpl queryStatement, NwDbTable dbTable, CloudDatabases cloudDb, boolean newNwId, Document newValues, String newTenantStripe, boolean isAuditCopy)
	{
		this.queryStatement = queryStatement;
		this.newNwId = newNwId;
		this.newValues = newValues;
		this.newTenantStripe = newTenantStripe;
		this.dbTable = dbTable;
		this.cloudDb = cloudDb;
		this.isAuditCopy = isAuditCopy;
	}

	/**
	 * Produces "INSERT INTO" plus the target, a newline, and then the query's SQL with the
	 * computed select list passed in. The rendering of the target also receives isAuditCopy. The
	 * values list starts empty; whatever bind parameters the query statement adds to it are later
	 * bound by execute in that same order.
	 */
	private String toPostgresString(List<Object> values) throws NwException
	{   StringBuilder result = new StringBuilder();
		result.append("INSERT INTO ");
		result.append(dbTable.toPostgresStringBuilder(this.isAuditCopy));
		result.append("\n");
		result.append(queryStatement.toPostgresString(values, false, buildFieldStatement(this.newValues, this.newNwId, this.newTenantStripe, this.isAuditCopy)));

		return result.toString();
	}

	/**
	 * The append order fixes the position of every select-list expression, so moving one helper
	 * call shifts all later columns. For example, with newNwId false, no new values, no stripe and
	 * no audit, the list is a.nwId, ( a.nwData ), null, a.nwTenantStripe, a.nwCreatedDate,
	 * a.nwCreatedByUser, a.nwLastModifiedDate, a.nwLastModifiedByUser, a.nwNateId.
	 */
	private static StringBuilder buildFieldStatement(Document newValues, boolean newNwId, String tenantStripe, boolean isAuditCopy)
	{   StringBuilder result = new StringBuilder();
		
		// Audit rows get their own generated id, and it has to come before the copied or new nwId.
		if (isAuditCopy)
			result.append(buildAuditNwIdFieldStatement());
		
		result.append(buildNwIdFieldStatement(newNwId));
		result.append(buildNwDataFieldStatement(newValues));
		// Placeholder null for the column that sits between nwData and the tenant stripe.
		result.append("null, ");
		
		result.append(buildTenantFieldStatement(tenantStripe));
		result.append(buildCreatedModifiedAndNateFieldStatement(isAuditCopy));
		
		if (isAuditCopy)
			result.append(buildAuditTableFieldStatement());
		
		return result;
	}
	
	private static StringBuilder buildAuditNwIdFieldStatement()
	{
		StringBuilder result = new StringBuilder();
		result.append("uuid_generate_v1(), ");
		
		return result;
	}
	private static StringBuilder buildNwIdFieldStatement(boolean newNwId)
	{
		StringBuilder result = new StringBuilder();
		if (newNwId)
			result.append("uuid_generate_v1(), ");
		else
			result.append("a.nwId, ");
		
		return result;
	}
	
	private static StringBuilder buildNwDataFieldStatement(Document newValues)
	{
		StringBuilder result = new StringBuilder();
		// If there are any new values, concatenate them as a JSONB literal onto the existing nwData.
		result.append("( a.nwData");
		
		// Each single quote in the JSON is doubled so the text stays one SQL string literal; for
		// example, a value O'Brien is written as O''Brien. The jsonb || operator lets top-level
		// keys in the new document replace the same keys in a.nwData.
		if (newValues != null && !newValues.isEmpty())
			result.append(" || '").append(newValues.toJson().replace("'", "''")).append("'");
		
		result.append(" ), ");
		
		return result;
	}
	
	private static StringBuilder buildTenantFieldStatement(String tenantStripe)
	{
		StringBuilder result = new StringBuilder();
		// StringUtils.isEmpty treats null and a zero-length string alike, so either one keeps
		// a.nwTenantStripe; quotes in a given stripe are doubled as for nwData.
		if (!StringUtils.isEmpty(tenantStripe))
			result.append("'").append(tenantStripe.replace("'", "''")).append("'");
		else
			result.append("a.nwTenantStripe");
		
		result.append(", ");
		
		return result;
	}
	
	/**
	 * Writes the given timestamp text as a quoted literal, or copies a.nwCreatedDate when the text
	 * is null or empty, then adds the comma separator.
	 */
	private static void buildCreatedDateFieldStatement(String nwCreatedDate, StringBuilder result)
	{
		if (!StringUtils.isEmpty(nwCreatedDate))
			result.append("'").append(nwCreatedDate).append("'");
		else
			result.append("a.nwCreatedDate");
		
		result.append(", ");
	}
	
	/**
	 * Follows the same pattern for the modified column; the parameter carries the same timestamp
	 * used for the created date, so audit rows get equal created and modified values.
	 */
	private static void buildModifiedDateFieldStatement(String nwCreatedDate, StringBuilder result)
	{
		if (!StringUtils.isEmpty(nwCreatedDate))
			result.append("'").append(nwCreatedDate).append("'");
		else
			result.append("a.nwLastModifiedDate");
		
		result.append(", ");
	}
	
	private static StringBuilder buildCreatedModifiedAndNateFieldStatement(boolean isAuditCopy)
	{
		// Outside audit mode this stays empty, so both date columns are copied from the source
		// row.
		String nwCreatedDate = "";
		if (isAuditCopy)
			// We want to set the audit record nwCreatedDate and nwLastModifiedDate to the current date and time, since these are new records added to the
			// audit table, not records copied from the original table.
			nwCreatedDate = NwDateUtils.toISODateTimeMicro(NwDateUtils.toSQLDateTime(ZonedDateTime.now()));
		
		StringBuilder result = new StringBuilder();
		buildCreatedDateFieldStatement(nwCreatedDate, result);
		result.append("a.nwCreatedByUser, ");
		buildModifiedDateFieldStatement(nwCreatedDate, result);
		result.append("a.nwLastModifiedByUser, ");
		// The nwNateId is copied unchanged.
		result.append("a.nwNateId ");
		
		return result;
	}

	/**
	 * Supplies the four trailing audit values: an empty string, 'UPDATE', 'Committed' and
	 * txid_current(). Because txid_current() gives the current transaction id, every row written
	 * by one execute call carries the same id.
	 */
	private static StringBuilder buildAuditTableFieldStatement()
	{
		StringBuilder result = new StringBuilder();
		result.append(", '', ");
		result.append("'UPDATE', ");
		result.append("'Committed', ");
		result.append("txid_current() ");
		
		return result;
	}
	
	/**
	 * Execute the statement.
	 * @param connectIn Connection to the underlying database.
	 * @return Result of the operation. Currently, number of records inserted.
	 */
    @Override
    public NwDbDataCopyResultImpl execute(NwDbConnection connectIn) throws NwException
    {   if (!(connectIn instanceof NwDbJDBCConnection jdbcConnect))
    		throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_CONN);

    	// Only the connect strings are compared; when they differ, the mismatch is logged with
    	// both sides' url, name and cache, and execution goes on.
    	CloudDatabases connectionDb = jdbcConnect.getDbDataBase();
    	if (!StringUtils.equals(connectionDb.getDbConnect(), this.cloudDb.getDbConnect()))
    		NwServerLogger.error("Error : the CloudDatabase used in the connection is different from the one passed in or derived!", new NwException(String.format("Mismatched connection cloud database. The connection's database had url %1$s, database %2$s, and db cache %3$s. The database passed in had url %4$s, database %5$s, and db cache %6$s.", connectionDb.getDbConnect(), connectionDb.getDbName(), connectionDb.getDbCache(), this.cloudDb.getDbConnect(), this.cloudDb.getDbName(), this.cloudDb.getDbCache())));  
    	
    	List<Object> values = new ArrayList<>();
    	// The SQL is built before the try block, so an NwException from it propagates as it is
    	// instead of being wrapped as a query error.
    	String sql = toPostgresString(values);
		// The forward-only, read-only options only affect result sets; executeUpdate here returns
		// just a count.
		try (PreparedStatement nwStmt = jdbcConnect.dbConnect.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY))
		{   final int size = values.size();
	        // JDBC parameters are 1-based, hence i + 1. The exact-class checks send a plain
	        // java.util.Date as a Timestamp with the same millisecond value and pass a
	        // java.sql.Timestamp through unchanged. Anything else, including null and Date
	        // subclasses such as java.sql.Date, goes to setObject.
	        for (int i = 0; i < size; ++i)
	        {   if (values.get(i) != null && values.get(i).getClass() == Date.class) {
	        		nwStmt.setTimestamp(i + 1, new java.sql.Timestamp(((Date) values.get(i)).getTime()));
	        	} else if (values.get(i) != null && values.get(i).getClass() == java.sql.Timestamp.class) {
	        		nwStmt.setTimestamp(i + 1, (java.sql.Timestamp) values.get(i));
	        	} else {
	        		nwStmt.setObject(i + 1, values.get(i));
	        	}
	        }

	        int cnt = nwStmt.executeUpdate();
	        // Records an INSERT against the target table's name so the connection knows a commit
	        // is needed; this step is skipped whenever executeUpdate throws.
	        jdbcConnect.setRequiresCommit(dbTable.getTableName(), NwDbConnectionOperations.INSERT);
	        return new NwDbDataCopyResultImpl(cnt);
		}
    	catch (SQLException e)
    	{	if (StringUtils.equals(e.getSQLState(), "42P10"))
    		{	// Postgres set the state to 42P10 for the invalid order by issue
				NwServerLogger.error("Error executing query the first part of the order by clause has to match the distinct fields: " + e.getMessage() + " " + sql, e);
				throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.INVALID_ORDER_BY_CLAUSE, sql);
    		}
    		else
    		{	// Report the failure against the query's primary table
    			NwDbTable primaryTable = this.queryStatement.getPrimaryTable();
	    		// 23505 is the Postgres unique_violation state; it is logged only at info level
	    		// and reported with the table name rather than the SQL.
	    		if (StringUtils.equals(e.getSQLState(), "23505"))
	    		{	NwServerLogger.info(() -> "Error executing INSERT into " + primaryTable + "; duplicate key: " + e.getMessage(), e);
					throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.DUPLICATE_KEY_ON_INSERT, primaryTable.toString());
	    		}
	    		else
				{   if (StringUtils.equals(e.getSQLState(), "42P01"))
					{	NwServerLogger.warning(() -> "Error executing INSERT into " + primaryTable + "; 42P01: " + e.getMessage(), e);
						throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.TABLE_DOES_NOT_EXIST, primaryTable.toString());
					}
					else
					{	NwServerLogger.error("Error executing query: " + e.getMessage() + " " + sql, e);
						throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
					}
	    		}
    		}
    	}
    	catch (Exception e)
    	{	NwServerLogger.error("Error executing query: " + e.getMessage() + " " + sql, e);
    		throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
    	}

    }
}
