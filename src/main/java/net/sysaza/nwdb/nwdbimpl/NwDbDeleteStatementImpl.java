/*
 * Runs one SQL DELETE against one table over a JDBC connection. The nested Builder checks the
 * table name, schema and database, then assembles an NwDbFilter from optional tenant and nate
 * filters. Callers may add a user filter and security filters before execute. execute checks the
 * connection and renders DELETE FROM ... WHERE ... while collecting bind values. It then binds
 * those values, runs the update inside a telemetry session, marks the table dirty in the app data
 * cache and flags the connection as needing a commit. Failures inside the prepare/execute block
 * are rethrown as NwSysJDBCException.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.appdatacache.AppDataCacheManager;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.NwSysDbConnectionException;
import net.sysaza.nwdb.jdbc.NwDbConnectionOperations;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.session.DbTransactionTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.apache.commons.lang3.StringUtils;

public class NwDbDeleteStatementImpl implements NwDbDeleteStatement {
	
	private final NwDbTable       dbTable;
	private final CloudDatabases  cloudDb;
	
	/**
	 * The user and security filters are added to this filter after construction. The SQL is
	 * rendered from it only when execute runs, so filters added afterwards do not affect a run
	 * that has already happened.
	 */
	private NwDbFilter filter;
	
	/**
	 * The string setters reject null or empty values at once. build repeats the check for the
	 * table name and schema because those setters may never have been called.
	 */
	public static class Builder {
		
		private String tableName;
		private String schema;
		private CloudDatabases cloudDb;
		private String tenant;
		private String nateId;
		private NateRecordType.NateRecordTypeId nateRecordTypeId;

		private boolean skipTenancy = false;
		private boolean skipNateProcessing = false;
		
		public Builder setTableName(String tableName) throws NwException  {
			if (StringUtils.isEmpty(tableName)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.TABLE_NAME_EMPTY_IN_SET_TABLE_NAME);
			}
			this.tableName = tableName;
			return this;
		}
		
		public Builder setSchema(String schema) throws NwException {
			if (StringUtils.isEmpty(schema)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.SCHEMA_EMPTY_IN_SET_SCHEMA);
			}
			this.schema = schema;
			return this;
		}

		public Builder setCloudDb(CloudDatabases cloudDb) {
			Objects.requireNonNull(cloudDb, "Error : cloudDb is null in setCloudDb!");
			this.cloudDb = cloudDb;
			return this;
		}
		
		public Builder setTenant(String tenant) throws NwException  {
			if (StringUtils.isEmpty(tenant)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "tenant", "setTenant");
			}
			this.tenant = tenant;
			return this;
		}

		public Builder setNateId(String nateId) throws NwException {
			if (StringUtils.isEmpty(nateId)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "nateId", "setNateId");
			}
			this.nateId =  nateId;
			return this;
		}

		public Builder setSkipTenancy(boolean skipTenancy) {
			this.skipTenancy = skipTenancy;
			return this;
		}

		public Builder setSkipNateProcessing(boolean skipNateProcessing) {
			this.skipNateProcessing = skipNateProcessing;
			return this;
		}

		public Builder setNateRecordTypeId(NateRecordType.NateRecordTypeId nateRecordTypeId) {
			this.nateRecordTypeId = nateRecordTypeId;
			return this;
		}

		public NwDbDeleteStatementImpl build() throws NwException {
			if (StringUtils.isEmpty(tableName)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "tableName", "NwDbDeleteStatementImpl builder");
			}
			if (StringUtils.isEmpty(schema)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "schema", "NwDbDeleteStatementImpl builder");
			}
			Objects.requireNonNull(cloudDb, "Error : cloudDb is null in NwDbDeleteStatementImpl builder!");

			NwDbTable dbTable = new NwDbTable(tableName, schema, "a");
			NwDbOperation tenantFilter = null;
			NwDbOperation nateFilter = null;

			// Each skip flag leaves its filter out entirely, so that slot stays null. tenant and
			// nateId are not checked here, so if they were never set they reach the filter helpers
			// as null.
			if (!skipTenancy) {
				tenantFilter = NwDbTenantUtils.buildTenantFilter(dbTable, tenant);
			}
			if (!skipNateProcessing) {
				nateFilter = NwDbNateFilter.buildNateFilter(dbTable, nateId, nateRecordTypeId);
			}
			return new NwDbDeleteStatementImpl(dbTable, new NwDbFilter(tenantFilter, nateFilter, null), cloudDb);
		}
	}
	
	private NwDbDeleteStatementImpl(NwDbTable dbTable, NwDbFilter filter, CloudDatabases cloudDb) {
		super();
		this.dbTable = dbTable;
		this.filter = filter;
		this.cloudDb = cloudDb;
	}

	@Override
	public void setUserFilter(NwDbOperation userFilter) {
		filter.setUserFilter(userFilter);
		
	}

	@Override
	public void addToSecurityFilterList(NwDbSecurityFilter securityFilter) {
		filter.addToSecurityFilterList(securityFilter);
		
	}

	/**
	 * values is filled as a side effect: the filter appends bind values while writing its
	 * placeholders, and execute binds them afterwards in list order.
	 */
	private String toPostgresString(List<Object> values) throws NwException {
		StringBuilder result = new StringBuilder();
		result.append("DELETE FROM ");
		result.append(dbTable.toPostgresStringBuilder());
		result.append("\n");
		result.append("WHERE ");
		result.append(filter.toPostgresStringBuilder(values));
		return result.toString();
	}

	@Override
	public NwDbTable getPrimaryTable() {
		return dbTable;
	}
		
	@Override
	public NwDbDeleteResult execute(NwDbConnection connection)
			throws NwException {
		
		// Both checks run before the try block, so these errors are thrown directly rather than
		// wrapped by the catch clauses below.
		if (connection.isClosed()) {
			throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_CLOSED);
		}
		if (!(connection instanceof NwDbJDBCConnection)) {
			throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_NOT_TYPE_NWDB_JDBCC_CONNECTION);
		}
		
		// The databases are compared by identity. A mismatch is only logged, and execution
		// continues on the given connection.
		final CloudDatabases connectionDb = connection.getDbDataBase();
		if (connectionDb != cloudDb) {
			NwServerLogger.error("Error : the CloudDatabase used in the connection is different from the one passed in or derived!",
				new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.BAD_CONNECTION, connectionDb.getDbConnect(),
						connectionDb.getDbName(), connectionDb.getDbCache(), cloudDb.getDbConnect(), cloudDb.getDbName(), cloudDb.getDbCache()));
		}

		NwDbJDBCConnection jdbcConnection = (NwDbJDBCConnection)connection;
        final List<Object> values = new ArrayList<>();
            
        if (jdbcConnection.dbConnect == null) {
      	  NwServerLogger.error("Error dbConnect is null", new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.BAD_CONNECTION));
      	  NwServerLogger.error("Connection closed status : "+ jdbcConnection.isClosed(), new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.BAD_CONNECTION));
        } 
        
        try (
        		PreparedStatement nwStmt = jdbcConnection.dbConnect.prepareStatement(
        				this.toPostgresString(values)
        		);
            ) {
        	// JDBC parameters are 1-based, so value i binds to position i+1. A Timestamp is also a
        	// Date, so it is checked first and bound as is; other Dates are converted.
        	int size = values.size();
                for (int i = 0; i < size; i++) {
                    // This is an exact class match, so a subclass of Timestamp goes to the Date
                    // branch instead. There it is rebuilt from getTime, which keeps only
                    // millisecond precision. java.sql.Date values also take the Date branch.
                    if (values.get(i) != null && values.get(i).getClass() == Timestamp.class) {
                        nwStmt.setTimestamp(i+1, (Timestamp)values.get(i));
                    } else if (values.get(i) != null && values.get(i) instanceof Date) {
                        // Convert Date to java.sql.Timestamp.
                        nwStmt.setTimestamp(i+1, new Timestamp(((Date)values.get(i)).getTime()));
                    } else {
                        // Everything else, including null, is left to the driver's setObject
                        // mapping.
                        nwStmt.setObject(i+1, values.get(i));
                    }
                }
                NwServerLogger.verbose(nwStmt::toString);
                // The telemetry session covers executeUpdate and the bookkeeping after it.
                // try-with-resources closes it whether the update succeeds or throws.
                try (
                    TelemetrySession session = TelemetrySession.getInstance(jdbcConnection.getCtx(),DbTransactionTelemetrySession.class, 
                    		() -> DatabaseTransactionType.DELETE.getMessage(
                    				connection.getCtx().getLocale(), new String[0]), 
                    				nwStmt::toString);
                	) {
                    final int deleteCount = nwStmt.executeUpdate();
                    // Cache invalidation and the commit flag run only after executeUpdate returns,
                    // so a failed delete sets neither. The commit itself is left to whoever holds
                    // the connection.
                    AppDataCacheManager.setDirtyTable(jdbcConnection.getCtx(), this.getPrimaryTable().getTableName());
                    jdbcConnection.setRequiresCommit(dbTable.getTableName(), NwDbConnectionOperations.DELETE);
                    // deleteCount is the JDBC update count, the number of rows removed. Zero means
                    // the WHERE clause matched nothing and is not treated as an error.
                    return new NwDbDeleteResultImpl(deleteCount);
                }
        } catch (SQLException sqlEx) {
        	// 42P01 is the PostgreSQL undefined-table state. It only changes the log text; both
        	// branches throw the same NwSysJDBCException, which the next catch clause does not
        	// intercept.
        	if ("42P01".equals(sqlEx.getSQLState())) {
                    NwServerLogger.warning(
                        () -> "Error executing DELETE on " + dbTable.getTableName() + "; 42P01: " + sqlEx.getMessage(), sqlEx);
                    throw new NwSysJDBCException(sqlEx, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_DELETE, dbTable.getTableName());
			}
			NwServerLogger.warning(
					() -> "Error executing DELETE on " + dbTable.getTableName() + ": " + sqlEx.getMessage(), sqlEx);
			throw new NwSysJDBCException(sqlEx, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_DELETE, dbTable.getTableName());
		} catch (Exception e) {
			NwServerLogger.error(
					"Error executing DELETE on " + dbTable.getTableName() + ": " + e.getMessage(), e);
			throw new NwSysJDBCException(e, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_DELETE, dbTable.getTableName());
		}
	}
}
