/*
 * Builds and runs a single-row PostgreSQL INSERT for a JSON document along with its tenant, audit
 * and nate columns. The nested Builder checks the required inputs, wraps id strings as uuid
 * PGobjects and falls back to the live nate id. execute first checks the connection.
 * toPostgresString then stamps the created and modified info, enforces the size limit, generates
 * an id if none was given, and fills the bind list in placeholder order. After the update, a table
 * that received a row is marked dirty in the app data cache, and the connection is flagged as
 * needing a commit. The returned result carries the values that were actually written.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.appdatacache.AppDataCacheManager;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.NwSysDbConnectionException;
import net.sysaza.nwdb.jdbc.NwDbConnectionOperations;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.utilities.DbUtilities;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.telemetry.session.DbTransactionTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.postgresql.util.PGobject;

public class NwDbInsertStatementImpl implements NwDbInsertStatement {

	private NwDbTable dbTable;
	private PGobject nwId;
	private Document nwData;
	private String  nwTenantStripe;

	/**
	 * Assigned by toPostgresString during execute, so both date fields stay null until execute has
	 * built the statement.
	 */
	private Timestamp nwCreatedDate;
	private String nwCreatedByUser;
	private Timestamp nwLastModifiedDate;
	private String  nwLastModifiedByUser;

	/**
	 * Never null once build has run, because build replaces a missing nate id with the live nate
	 * id.
	 */
	private PGobject nwNateId;
	private CloudDatabases cloudDb;
	/**
	 * When true, the created and modified dates and users come from the document's own fields
	 * where present, instead of from the current time and the builder's user.
	 */
	private boolean preserveModificationInfo;

	
	/**
	 * Collects the statement inputs. Table, schema, user, tenant stripe, data and cloud database
	 * are checked again in build, so a value that was never set fails there even though the
	 * setters also reject bad input.
	 */
	public static class Builder {

		private String tableName;
		private String schema;
		private PGobject nwId;
		private Document nwData;
		private String  nwTenantStripe;
		private String user;
		private PGobject nwNateId;
		private CloudDatabases cloudDb;
		private boolean preserveModificationInfo;
		
		public Builder setTableName(final String tableName) throws NwException {
			if (StringUtils.isEmpty(tableName)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "tableName");
			}
			this.tableName = tableName;
			return this;
		}

		public Builder setCloudDb(final CloudDatabases cloudDb) {
			Objects.requireNonNull(cloudDb, "Error : cloudDb is null in setCloudDb!");
			this.cloudDb = cloudDb;
			return this;
		}

		public Builder setSchema(final String schema) throws NwException {
			if (StringUtils.isEmpty(schema)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "schema", "setSchema");
			}
			this.schema = schema;
			return this;
		}

		/**
		 * An empty or null id leaves nwId null, which makes toPostgresString obtain a new UUID
		 * from DbUtilities at execute time. A non-empty value is wrapped as a uuid PGobject, and a
		 * SQLException from setValue is rethrown as NwSysJDBCException.
		 */
		public Builder setNwId(final String nwId) throws NwException {
			if (StringUtils.isEmpty(nwId)) {
				this.nwId = null;
				return this;
			}

			try {
				final PGobject result = new PGobject();
				result.setType("uuid");
				result.setValue(nwId);
				this.nwId = result;
			} catch (SQLException sqlEx) {
				throw new NwSysJDBCException(sqlEx, true, NwSysJDBCException.ErrorCode.ERROR_SETTING_NW_ID);
			}
			
			return this;
		}

		public Builder setNwData(final Document nwData) {
			Objects.requireNonNull(nwData, "Error : nwData is null in setNwData!");
			
			this.nwData = nwData;
			return this;
		}

		public Builder setNwTenantStripe(final String nwTenantStripe) throws NwException {
			if (StringUtils.isEmpty(nwTenantStripe)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "nwTenantStripe");
			}
			this.nwTenantStripe = nwTenantStripe;
			return this;
		}

		/**
		 * Handled like setNwId, except that an empty value is later replaced in build by the live
		 * nate id rather than generated.
		 */
		public Builder setNwNateId(final String nwNateId) throws NwException {
			if (StringUtils.isEmpty(nwNateId)) {
				this.nwNateId = null;
				return this;
			}
			try {
				final PGobject result = new PGobject();
				result.setType("uuid");
				result.setValue(nwNateId);
				this.nwNateId  = result;
			} catch (SQLException sqlEx) {
				throw new NwSysJDBCException(sqlEx, true, NwSysJDBCException.ErrorCode.ERROR_SETTING_NATE_ID);
			}
			
			return this;
		}

		public Builder setUser(final String user) throws NwException {
			if (StringUtils.isEmpty(user)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "user", "setUser");
			}
			this.user = user;
			return this;
		}

		public Builder setPreserveModificationInfo(final boolean preserveModificationInfo) {
			this.preserveModificationInfo = preserveModificationInfo;
			return this;
		}

		/**
		 * Failures are reported in a fixed order: table name, schema, user and tenant stripe are
		 * checked first with NwSysDBException, then data and cloud database with
		 * NullPointerException.
		 */
		public NwDbInsertStatementImpl build() throws NwException {
			if (StringUtils.isEmpty(tableName)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "tableName");
			}
			if (StringUtils.isEmpty(schema)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "schema");
			}
			if (StringUtils.isEmpty(user)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "user");
			}
			if (StringUtils.isEmpty(nwTenantStripe)) {
				throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "nwTenantStripe");
			}
			Objects.requireNonNull(nwData, "Error : nwData is null in NwDbInsertStatementImpl builder!");
			Objects.requireNonNull(cloudDb, "Error : cloudDb is null in NwDbInsertStatementImpl builder!");

			// No nate id was supplied, so the row is written as a live record using
			// NateRecordType.LIVE_NATE_ID.
			if (this.nwNateId == null) {
				try {
					final PGobject result = new PGobject();
					result.setType("uuid");
					result.setValue(NateRecordType.LIVE_NATE_ID);
					this.nwNateId = result;
				} catch (SQLException sqlEx) {
					throw new NwSysJDBCException(sqlEx, true, NwSysJDBCException.ErrorCode.ERROR_CREATING_NATE_ID);
				}
			}

			final NwDbTable dbTable = new NwDbTable(tableName, schema, "a");
			return new NwDbInsertStatementImpl(dbTable, nwId, nwData, nwTenantStripe,
					user, nwNateId, cloudDb, preserveModificationInfo);
		}
	}

	/**
	 * Upper bound on the serialized JSON length, counted in UTF-16 chars by String.length, and
	 * checked in toPostgresString.
	 */
	private static int MAX_DATA_SIZE = 1100000;
	
	/**
	 * Both audit user fields start as the builder's user. generateNwCreatedInfo and
	 * generateNwLastModifiedInfo may replace them when preserveModificationInfo is set.
	 */
	private NwDbInsertStatementImpl(final NwDbTable dbTable, final PGobject nwId,
			final Document nwData, final String nwTenantStripe, final String user,
			final PGobject nwNateId, final CloudDatabases cloudDb, final boolean preserveModificationInfo) {
		this.dbTable = dbTable;
		this.nwId  = nwId;
		this.nwData  = nwData;
		this.nwTenantStripe  = nwTenantStripe;
		this.nwCreatedByUser  = user;
		this.nwLastModifiedByUser = user;
		this.nwNateId = nwNateId;
		this.cloudDb = cloudDb;	
		this.preserveModificationInfo = preserveModificationInfo;		
	}

	/**
	 * Precondition: nwId must already be set, either by the builder or by execute generating one;
	 * otherwise calling getValue on null throws NullPointerException.
	 */
	public String getInsertedId() {
		return nwId.getValue();
	}

	/**
	 * Only meaningful after execute, since nwCreatedDate is assigned while the statement is being
	 * built.
	 */
	public String getNwCreatedDate() {
		return NwDateUtils.toISODateTimeMicro(nwCreatedDate);
	}

	public String getNwLastModifiedDate() {
		return NwDateUtils.toISODateTimeMicro(nwLastModifiedDate);
	}

	/**
	 * Changes this statement as it builds the SQL: it assigns both timestamps, may replace the
	 * users, may assign nwId, and appends nine bind values to values. A second call would append
	 * nine more values and stamp the dates again.
	 */
	private String toPostgresString(final NwDbConnection connection, final List<Object> values) throws NwException {

		// Both stamps share one instant, so when no preserved values apply, the created and
		// modified dates are equal.
		final ZonedDateTime date = ZonedDateTime.now();
		
		generateNwCreatedInfo(date);

		generateNwLastModifiedInfo(date);
		
		// Runs before toJson, so the size check and the stored JSON both see the document as it is
		// after NwDbConstants.removeAudit.
		NwDbConstants.removeAudit(this.nwData);
		// Example: 1,200,000 chars for table orders is rejected. The same size passes for
		// orders_audit, or for a table listed in TABLES_WITHOUT_RECORD_SIZE_LIMIT (matched
		// ignoring case). The _audit suffix test is case-sensitive.
		String nwDataJson = this.nwData.toJson();

		// Oversized records are rejected unless the table is exempt or an audit table
		if (!StringUtils.isEmpty(nwDataJson) && nwDataJson.length() > MAX_DATA_SIZE &&
			NwDbConstants.TABLES_WITHOUT_RECORD_SIZE_LIMIT.stream().noneMatch((t) -> t.equalsIgnoreCase(dbTable.getTableName())) &&
			!StringUtils.endsWith(dbTable.getTableName(), "_audit")) {
			
			NwServerLogger.trace(() -> "Failed to save. Record exceeds maximum record size. Table : " + dbTable.getTableName());
			throw new NwSysDBException(NwSysDBException.ErrorCode.MAX_SIZE_EXCEEDED_FOR_INSERT, dbTable.getTableName());
		}

		final StringBuilder result = new StringBuilder();
		result.append("INSERT INTO ");
		result.append(dbTable.toPostgresStringBuilder());
		result.append("\n");
		// Nine placeholders in total; the third is always bound to null.
		result.append(" VALUES (?, to_jsonb(?::jsonb), to_jsonb(?::jsonb), ?, ?, ?, ?, ?, ?)");
		
		// The id is generated here only when the builder got none. It is kept in the field so that
		// getInsertedId and the result report it.
		if (this.nwId == null) {
			this.nwId = DbUtilities.generateUUID(connection);
		}
		
		// Added in the same positional order as the placeholders, since execute binds entry i as
		// parameter i + 1.
		values.add(this.nwId);
		values.add(nwDataJson);
		values.add(null);
		values.add(this.nwTenantStripe);
		values.add(this.nwCreatedDate);
		values.add(this.nwCreatedByUser);
		values.add(this.nwLastModifiedDate);
		values.add(this.nwLastModifiedByUser);
		values.add(this.nwNateId);
		
		return result.toString();
		
	}


	/**
	 * With preserveModificationInfo set, a nwLastModifiedDate string in the document takes
	 * precedence over now. A non-empty nwLastModifiedByUser replaces the builder's user, so
	 * {nwLastModifiedByUser: ""} keeps the builder's user. Both fields must be strings, because
	 * Document.getString casts.
	 */
	private void generateNwLastModifiedInfo(ZonedDateTime date) {
		if (preserveModificationInfo) {
			if (nwData.getString("nwLastModifiedDate") != null) {
				nwLastModifiedDate  = NwDateUtils.toSQLDateTime(nwData.getString("nwLastModifiedDate"));
			} else {
				nwLastModifiedDate = NwDateUtils.toSQLDateTime(date);
			}
			
			if (!StringUtils.isEmpty(nwData.getString("nwLastModifiedByUser"))) {
				nwLastModifiedByUser = nwData.getString("nwLastModifiedByUser");
			}
		} else {
			nwLastModifiedDate  = NwDateUtils.toSQLDateTime(date);
		}
	}


	/**
	 * Same rules as generateNwLastModifiedInfo, applied to the created date and created-by user.
	 */
	private void generateNwCreatedInfo(ZonedDateTime date) {
		if (preserveModificationInfo) {
			if (nwData.getString("nwCreatedDate") != null) {
				nwCreatedDate  = NwDateUtils.toSQLDateTime(nwData.getString("nwCreatedDate"));
			} else {
				nwCreatedDate = NwDateUtils.toSQLDateTime(date);
			}
			
			if (!StringUtils.isEmpty(nwData.getString("nwCreatedByUser"))) {
				nwCreatedByUser = nwData.getString("nwCreatedByUser");
			}
		} else {
			nwCreatedDate  = NwDateUtils.toSQLDateTime(date);
		}
	}



	@Override
	public NwDbInsertResult execute(final NwDbConnection connection) throws NwException {
		
		// Rejects a closed connection before any work, so no stamps or ids are generated for it.
		if (connection.isClosed()) {
			throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_CLOSED);
		}
		
		// The cast below needs the JDBC implementation, whose dbConnect supplies prepareStatement.
		if (!(connection instanceof NwDbJDBCConnection)) {
			throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_NOT_TYPE_NWDB_JDBCC_CONNECTION);
		}

		CloudDatabases connectionDb = connection.getDbDataBase();

		// Compares by identity. A mismatch is only logged, and the insert still runs against the
		// connection's database.
		if (connectionDb != this.cloudDb) {
			NwServerLogger.error("Error : the CloudDatabase used in the connection is different from the one passed in or derived!",
					new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.BAD_CONNECTION,
							connectionDb.getDbConnect(), connectionDb.getDbName(), connectionDb.getDbCache(),
							this.cloudDb.getDbConnect(), this.cloudDb.getDbName(), this.cloudDb.getDbCache())
					);
		}
		
		final NwDbJDBCConnection jdbcConnection = (NwDbJDBCConnection) connection;
		final List<Object> values = new ArrayList<>(); 
		// toPostgresString runs inside the resource expression, so size and stamping errors occur
		// before any statement exists, and values is fully populated before binding starts.
		try (final PreparedStatement preparedStatement =
				jdbcConnection.dbConnect.prepareStatement(this.toPostgresString(connection, values)); ) {

			final int size = values.size();
			for (int i = 0; i < size; i++) {

				// Uses exact class checks: a plain java.util.Date is converted to a Timestamp, and
				// a Timestamp is bound as is. Subclasses such as java.sql.Date, PGobject ids and
				// nulls all go through setObject.
				if (values.get(i) != null && values.get(i).getClass() == Date.class) {				
					preparedStatement.setTimestamp(i + 1, new Timestamp(((Date)values.get(i)).getTime()));
				} else if (values.get(i) != null && values.get(i).getClass() == Timestamp.class) {
					preparedStatement.setTimestamp(i + 1, (Timestamp) values.get(i));
				} else {
					preparedStatement.setObject(i + 1, values.get(i));
				}

			}

			NwServerLogger.verbose(preparedStatement::toString);

			int insertedCount = 0;
			// executeUpdate runs inside a telemetry session labelled with the localized INSERT
			// message and the statement text.
			try (TelemetrySession session = TelemetrySession.getInstance(jdbcConnection.getCtx(), DbTransactionTelemetrySession.class, () -> DatabaseTransactionType.INSERT.getMessage(connection.getCtx().getLocale()), preparedStatement::toString)) { 
				insertedCount = preparedStatement.executeUpdate();
				// Only a positive row count marks the cached table dirty, while the commit flag is
				// set for every insert that executes.
				if (insertedCount > 0 ) {
					AppDataCacheManager.setDirtyTable(jdbcConnection.getCtx(), this.dbTable.getTableName());
				}
				jdbcConnection.setRequiresCommit(this.dbTable.getTableName(), NwDbConnectionOperations.INSERT);
			}
			// Reports the values written, including any generated id and the dates resolved by
			// toPostgresString.
			return new NwDbInsertResultImpl(this.nwId,this.nwTenantStripe, this.nwCreatedDate, this.nwCreatedByUser,
					this.nwLastModifiedDate, this.nwLastModifiedByUser, this.nwNateId, insertedCount);

		} catch (SQLException sqlEx) {
			// PostgreSQL SQLSTATE 23505 is a unique violation, mapped to DUPLICATE_KEY with a
			// formatted message. 42P01 is an undefined table, mapped to
			// INSERT_ERROR_TABLE_DOES_NOT_EXIST.
			if ( StringUtils.equals(sqlEx.getSQLState(), "23505") ) {
				final String msg = NwExceptionUtils.formatDupKeyMessage(sqlEx.getMessage());
				NwServerLogger.info(() -> "Error executing INSERT into " + this.dbTable.getTableName() + "; duplicate key: " + sqlEx.getMessage(), sqlEx);
				throw new NwSysDBException(NwSysDBException.ErrorCode.DUPLICATE_KEY, this.dbTable.getTableName(), msg);
			} else if ( StringUtils.equals(sqlEx.getSQLState(), "42P01") ) {
				NwServerLogger.warning(() -> "Error executing INSERT into " + this.dbTable.getTableName() + "; 42P01: " + sqlEx.getMessage(), sqlEx);
				throw new NwSysDBException(sqlEx, true, NwSysDBException.ErrorCode.INSERT_ERROR_TABLE_DOES_NOT_EXIST, this.dbTable.getTableName());
			} else {
				// Any other SQL failure is logged with the driver message lower-cased and wrapped
				// as TABLE_INSERT_ERROR.
				NwServerLogger.error("Error executing INSERT into " + this.dbTable.getTableName() + ": " + sqlEx.getMessage().toLowerCase(), sqlEx);
				throw new NwSysDBException(sqlEx, true, NwSysDBException.ErrorCode.TABLE_INSERT_ERROR, this.dbTable.getTableName());
			}

		}

		
	}

}
