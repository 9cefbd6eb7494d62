/*
 * Builds and runs one PostgreSQL UPDATE that rewrites the JSONB NwData column of one table and,
 * unless preserved, the last-modified columns. The nested Builder checks the required settings and
 * derives the tenant and Nate filter operations against the table aliased "a", then calls the
 * private constructor. Callers may then add a user filter and security filters before calling
 * execute. execute first rejects closed or non-JDBC connections and skips work when there is
 * nothing to change. It then has toPostgresString emit SQL while filling a positional value list,
 * binds that list in the same order, runs the update under a telemetry session, and marks the
 * table dirty in the cache and as needing a commit.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.appdatacache.AppDataCacheManager;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbConnectionOperations;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.telemetry.session.DbTransactionTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Statement implementation to perform updates.
 * <br>
 * Instances are created through {@link Builder}.
 */
public class NwDbUpdateStatementImpl implements NwDbFilteredStatement, NwDbUpdateStatement {

    /**
     * Builder for the {@link NwDbUpdateStatementImpl}.
     */
    protected static class Builder {

        /**
         * Required: build fails if either is empty, even when the setter was never called.
         */
        private String tableName;
        private String schema;

        private String                      tenant;
        private String                      nateId;
        private Document                    nwData;
        private String                      nwLastModifiedByUser;
        private String                      auditNwDiff;
        private NateRecordType.NateRecordTypeId recordTypeId;

        /**
         * When true, the new data is merged into the existing NwData with jsonb ||; when false, it
         * replaces NwData whole.
         */
        private boolean patchMode                 = true;
        private boolean skipTenancy               = false;
        private boolean skipNateProcessing        = false;
        /**
         * Each preserve flag, when true, leaves its column out of the SET clause so the stored
         * value is untouched.
         */
        private boolean preserveLastModifiedUser  = false;
        private boolean preserveLastModifiedDate  = false;
        private List<String> removeFields;
        private Document    copyFields;

        protected Builder setNwData(Document nwData) {
            Objects.requireNonNull(nwData, "Error : nwData is null in setNwData!");
            this.nwData                 = nwData;
            return this;
        }

        protected Builder setTableName(String tableName) throws NwException {
            if(StringUtils.isEmpty(tableName))
                throw new NwSysDBException(NwSysDBException.ErrorCode.TABLE_NAME_EMPTY_IN_SET_TABLE_NAME);
            this.tableName          = tableName;
            return this;
        }

        protected Builder setSchema(String schema) throws NwException {
            if(StringUtils.isEmpty(schema))
                throw new NwSysDBException(NwSysDBException.ErrorCode.SCHEMA_EMPTY_IN_SET_SCHEMA);
            this.schema             = schema;
            return this;
        }

        /**
         * Compared by reference with the connection's database in execute; a different instance is
         * logged there, not rejected.
         */
        private CloudDatabases cloudDb; //same statement belongs to one db
        protected Builder setCloudDb(CloudDatabases cloudDb) {
            Objects.requireNonNull(cloudDb, "Error : cloudDb is null in setCloudDb!");
            this.cloudDb            = cloudDb;
            return this;
        }

        protected Builder setTenant(String tenant) throws NwException {
            if(StringUtils.isEmpty(tenant))
                throw new NwSysDBException(NwSysDBException.ErrorCode.TENANT_EMPTY_IN_SET_TENANT);
            this.tenant             = tenant;
            return this;
        }

        protected Builder setNateId(String nateId) {
            this.nateId             = nateId;
            return this;
        }

        protected Builder setAuditNwDiff(String nwDiff) {
            this.auditNwDiff        = nwDiff;
            return this;
        }

        protected Builder setPatchMode(boolean patchMode) {
            this.patchMode          = patchMode;
            return this;
        }

        protected Builder setSkipTenancy(boolean skipTenancy) {
            this.skipTenancy        = skipTenancy;
            return this;
        }

        protected Builder setSkipNateProcessing(boolean skipNateProcessing) {
            this.skipNateProcessing = skipNateProcessing;
            return this;
        }

        protected Builder setNwLastModifiedByUser(String nwLastModifiedByUser) throws NwException {
            if(StringUtils.isEmpty(nwLastModifiedByUser))
                throw new NwSysDBException(NwSysDBException.ErrorCode.NW_LAST_MOD_BY_USER_EMPTY_IN_SET_LAST_MOD_BY_USER);
            this.nwLastModifiedByUser   = nwLastModifiedByUser;
            return this;
        }

        /**
         * Sets both flags at once; a later call to either single-flag setter overrides just that
         * flag, since the last write wins.
         */
        protected Builder setPreserveLastModifiedInfo(boolean preserve) {
            preserveLastModifiedUser  = preserve;
            preserveLastModifiedDate  = preserve;
            return this;
        }

        protected Builder setPreserveLastModifiedUser(boolean preserve) {
            preserveLastModifiedUser  = preserve;
            return this;
        }

        protected Builder setPreserveLastModifiedDate(boolean preserve) {
            preserveLastModifiedDate  = preserve;
            return this;
        }

        public Builder setCopyFields(Document copyFields) {
            this.copyFields         = copyFields;
            return this;
        }

        public Builder setRemoveFields(List<String> removeFields) {
            this.removeFields       = removeFields;
            return this;
        }

        public Builder setRecordTypeId(NateRecordType.NateRecordTypeId recordTypeId) {
            this.recordTypeId       = recordTypeId;
            return this;
        }

        /**
         * Validates the required fields, derives the filter operations and creates the statement;
         * nwLastModifiedByUser is not checked here, only in its own setter.
         */
        protected NwDbUpdateStatementImpl build() throws NwException {
            if(StringUtils.isEmpty(tableName))
                throw new NwSysDBException(NwSysDBException.ErrorCode.TABLE_NAME_EMPTY_IN_NWDB_UPDATE_STATEMENT_IMPL);
            if(StringUtils.isEmpty(schema))
                throw new NwSysDBException(NwSysDBException.ErrorCode.SCHEMA_EMPTY_IN_NWDB_UPDATE_STATEMENT_IMPL);
            Objects.requireNonNull(nwData, "Error : nwData is null in NwDbUpdateStatementImpl builder!");
            Objects.requireNonNull(cloudDb, "Error : cloudDb is null in NwDbUpdateStatementImpl builder!");

            // The filter operations below are built against this table object, so their column
            // references use the same alias "a".
            NwDbTable        primaryTable = new NwDbTable(tableName, schema, "a");
            NwDbOperation tenantOperation = null;
            // Tenant is mandatory unless tenancy is skipped; in that case tenantOperation stays
            // null and no tenant condition is produced.
            if(!skipTenancy) {
                if(StringUtils.isEmpty(tenant))
                    throw new NwSysDBException(NwSysDBException.ErrorCode.TENANT_EMPTY_IN_NWDB_UPDATE_STATEMENT_IMPL);
                tenantOperation = NwDbTenantUtils.buildTenantFilter(primaryTable, tenant);
            }

            NwDbOperation nateOperation = null;
            // nateId and recordTypeId may still be null here; they are passed unchanged to
            // buildNateFilter.
            if(!skipNateProcessing)
                nateOperation = NwDbNateFilter.buildNateFilter(primaryTable, nateId, recordTypeId);

            // The third slot, the user filter, starts null and is filled later through
            // setUserFilter.
            NwDbFilter filter = new NwDbFilter(tenantOperation, nateOperation, null);

            return new NwDbUpdateStatementImpl(
                    primaryTable,
                    filter,
                    nwData,
                    nwLastModifiedByUser,
                    auditNwDiff,
                    patchMode,
                    preserveLastModifiedUser,
                    preserveLastModifiedDate,
                    removeFields,
                    copyFields,
                    cloudDb);
        }
    }

    private NwDbTable            table;
    private NwDbFilter           filter;
    private Document             nwDataDoc;
    /**
     * Assigned only while the SQL is generated; it stays null before execute and whenever the date
     * is preserved.
     */
    private Timestamp            nwLastModifiedDate;
    private String               nwLastModifiedByUser;
    private String               auditNwDiff;

    private boolean              patchMode                  = true;
    private boolean              preserveLastModifiedUser   = false;
    private boolean              preserveLastModifiedDate   = false;
    /**
     * Starts as an empty list, so setRemoveFields can clear it and later isEmpty checks need no
     * null test.
     */
    private List<String>         removeFields               = new ArrayList<>();
    private Document             copyFields;
    private final CloudDatabases cloudDb;

    /**
     * Limit on the character length of the new data's JSON, checked in toPostgresString.
     */
    private static int MAX_DATA_SIZE = 1100000;

    private NwDbUpdateStatementImpl(
            NwDbTable             table,
            NwDbFilter            filter,
            Document              nwDataDoc,
            String                nwLastModifiedByUser,
            String                auditNwDiff,
            boolean               patchMode,
            boolean               preserveLastModifiedUser,
            boolean               preserveLastModifiedDate,
            List<String>          removeFields,
            Document              copyFields,
            CloudDatabases        cloudDb) {

        // removeAudit runs on the incoming document before it is kept, so it covers data passed in
        // here but not a document later given to setNwDataDoc.
        NwDbConstants.removeAudit(nwDataDoc);
        this.table                 = table;
        this.filter                = filter;
        this.nwDataDoc             = nwDataDoc;
        this.nwLastModifiedByUser  = nwLastModifiedByUser;
        this.auditNwDiff           = auditNwDiff;
        this.patchMode             = patchMode;
        this.preserveLastModifiedUser = preserveLastModifiedUser;
        this.preserveLastModifiedDate = preserveLastModifiedDate;
        this.copyFields            = copyFields;
        this.cloudDb               = cloudDb;
        // Goes through the public setter so constructor input gets the same field filtering; null
        // leaves the empty list.
        this.setRemoveFields(removeFields);
    }

    @Override
    public void setUserFilter(NwDbOperation inUserFilter) {
        filter.setUserFilter(inUserFilter);
    }

    @Override
    public void setRemoveFields(List<String> removeFields) {
        // A null list keeps the current fields; otherwise the list is replaced. Empty names are
        // skipped, and names starting with "nw" (case-sensitive) are dropped unless they equal
        // nwExternalId ignoring case. Example: ["title", "nwId", "nwExternalId", ""] becomes
        // ["title", "nwExternalId"].
        if(removeFields == null)
            return;
        this.removeFields.clear();
        for(String field : removeFields) {
            if(!StringUtils.isEmpty(field))
                if(!StringUtils.startsWith(field, "nw") || StringUtils.equalsIgnoreCase(field, "nwExternalId")) this.removeFields.add(field);
        }
    }

    /**
     * Formats the timestamp made by the last SQL generation, so it has no meaningful value before
     * execute or when the date is preserved.
     */
    public String getNwLastModifiedByDate() {
        return NwDateUtils.toISODateTimeMicro(this.nwLastModifiedDate);
    }

    @Override
    public void setNwDataDoc(Document inNwDataDoc) {
        nwDataDoc = inNwDataDoc;
    }

    @Override
    public void addToSecurityFilterList(NwDbSecurityFilter inSecurityFilter) {
        filter.addToSecurityFilterList(inSecurityFilter);
    }

    /**
     * Every ? appended here has its value added to values at the same point, because execute binds
     * values by list position. The filter adds its own values after the SET values, which matches
     * WHERE following SET. Example in patch mode: UPDATE t SET NwLastModifiedDate = ?,
     * NwLastModifiedByUser = ?, NwData = (NwData || to_jsonb(?::jsonb)) - 'title' WHERE ..., with
     * values [time, user, json, ...filter values].
     */
    private String toPostgresString(List<Object> values) throws NwException {
        StringBuilder result = new StringBuilder();
        result.append("UPDATE ");
        result.append(table.toPostgresStringBuilder()).append("\n");
        result.append(" SET ");
        if(!preserveLastModifiedDate) {
            result.append("NwLastModifiedDate = ?, ");
            // The timestamp is taken at generation time, so each execute stamps a fresh time and
            // overwrites the field.
            ZonedDateTime ldt   = ZonedDateTime.now();
            nwLastModifiedDate  = NwDateUtils.toSQLDateTime(ldt);
            values.add(nwLastModifiedDate);
        }
        if(!preserveLastModifiedUser) {
            result.append("NwLastModifiedByUser = ?, ");
            values.add(nwLastModifiedByUser);
        }
        // NwDiff is set only when a diff string was given; otherwise the column is not touched.
        if(!StringUtils.isEmpty(auditNwDiff)) {
            values.add(auditNwDiff);
            result.append("NwDiff = ?, ");
        }
        result.append(" NwData ");
        if (patchMode)
            result.append("= (NwData || ");
        else
            result.append(" = (");
        result.append("to_jsonb(?::jsonb))");
        // The JSON is kept in a local so the size check below measures exactly the text that is
        // bound.
        String nwDataJson = nwDataDoc.toJson();
        values.add(nwDataJson);
        // Copy terms go after the new-data operand and before any removal terms.
        if(copyFields != null)
            if (!copyFields.isEmpty() && copyFields.size() > 0)
                this.addCopyFieldsToStringBuilder(result, values);
        if(!removeFields.isEmpty())
            for(String removeField : removeFields) {
                // Field names are written into the SQL text rather than bound as parameters, so
                // they add no entries to values.
                result.append(" - '");
                // field names are written as SQL literals, so quotes are doubled
                result.append(StringUtils.replace(removeField, "'", "''"));
                result.append("'");
            }
        result.append("\n");
        result.append("WHERE ");
        // Generated before the size check so the filter text can go into the log line and the
        // exception.
        StringBuilder filterStringBuilder = filter.toPostgresStringBuilder(values);
        result.append(filterStringBuilder);
        // The limit applies only to the new data's JSON, not to the merged row. It is skipped for
        // tables listed in TABLES_WITHOUT_RECORD_SIZE_LIMIT (matched ignoring case) and for table
        // names ending in "_audit" (case-sensitive). Because this runs during SQL generation, an
        // oversized record fails before anything is prepared or sent.
        if (!StringUtils.isEmpty(nwDataJson) && nwDataJson.length() > MAX_DATA_SIZE
        		&& !NwDbConstants.TABLES_WITHOUT_RECORD_SIZE_LIMIT.stream().anyMatch(t -> t.equalsIgnoreCase(this.table.getTableName()))
                && !StringUtils.endsWith(this.table.getTableName(), "_audit")) {
        	NwServerLogger.trace(() -> "Failed to save. Record exceeds maximum record size. Table : "+this.table.getTableName() + " Filter : "+filterStringBuilder.toString());
        	throw new NwSysDBException(NwSysDBException.ErrorCode.MAX_SIZE_EXCEEDED_FOR_UPDATE, this.table.getTableName(), filterStringBuilder.toString());
        }
        return result.toString();
    }

    /**
     * copyFields maps a target key to a source key in the stored NwData. Example: {"b": "a"}
     * appends || to_jsonb(FORMAT(?, case when (nwdata->? is not null) then nwdata->? else 'null'
     * end)::jsonb) with values ["{\"b\":%s}", "a", "a"]. If the row holds a = 5, this yields
     * {"b":5}; if a is missing, it yields {"b":null}.
     */
    private void addCopyFieldsToStringBuilder(StringBuilder result, List<Object> values) {
        int numCopyFields = copyFields.size();
        result.append("|| to_jsonb(FORMAT(");
        // Target keys are joined into the text as they are, without JSON escaping.
        String jsonString = "{";
        Iterator<String> copyFieldMap = copyFields.getDocumentAsMap().keySet().iterator();
        for (int i = 0; i < numCopyFields; i++) {
            String fieldCopyTo = copyFieldMap.next();
            jsonString += "\"" + fieldCopyTo + "\":%s";
            if (i != numCopyFields - 1)
                jsonString += ", ";
        }
        jsonString += "}";
        // The format template is bound as the first FORMAT argument.
        result.append("?,");
        values.add(jsonString);
        // A second pass over the same key set supplies one source expression per %s, relying on
        // both iterations giving the same key order.
        copyFieldMap = copyFields.getDocumentAsMap().keySet().iterator();
        for (int i = 0; i < numCopyFields; i++) {
            // Source key names are read with getString, so each value in copyFields must be a
            // string.
            String fieldCopyFrom = copyFields.getString(copyFieldMap.next());
            // Each source key is bound twice, once for the null test and once for the value.
            result.append("case when (nwdata->?");
            values.add(fieldCopyFrom);
            result.append(" is not null) then nwdata->?");
            values.add(fieldCopyFrom);
            result.append(" else 'null' end");
            if (i != numCopyFields - 1)
                result.append(", ");
        }
        result.append(")::jsonb)");
    }

    @Override
    public NwDbTable getPrimaryTable() {
        return table;
    }

    @Override
    public NwDbUpdateResult execute(NwDbConnection connection) throws NwException {
        // A closed connection is rejected before anything else, including the no-op check.
        if (connection.isClosed())
            throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_CLOSED);

        //Short out if there's nothing to do
        if( ( nwDataDoc == null
                || (nwDataDoc.isEmpty()) )
                && (removeFields == null
                    || removeFields.isEmpty())
                && ( StringUtils.isEmpty(auditNwDiff) )
                && ( copyFields == null
                    || copyFields.isEmpty()) )
            return new NwDbUpdateResultImpl(0, nwLastModifiedDate);

        // JDBC is required because the statement is prepared directly on the connection's
        // dbConnect.
        if( ! ( connection instanceof NwDbJDBCConnection ) )
            throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_NOT_TYPE_NWDB_JDBCC_CONNECTION);

        CloudDatabases connectionDb = connection.getDbDataBase();
        //Check that cloudDb is the same instance as the connection's db; a mismatch is only logged
        if(connectionDb != cloudDb) {
            String errorString = String.format("Mismatched connection cloud database. The connection's database had url %1$s, database %2$s, and db cache %3$s. The database passed in had url %4$s, database %5$s, and db cache %6$s.", connectionDb.getDbConnect(), connectionDb.getDbName(), connectionDb.getDbCache(), cloudDb.getDbConnect(), cloudDb.getDbName(), cloudDb.getDbCache());
            // The RuntimeException only carries the message and a stack trace into the log; it is
            // never thrown.
            NwServerLogger.error("Error : the CloudDatabase used in the connection is different from the one passed in or derived!", new RuntimeException(errorString));
        }

        NwDbJDBCConnection jdbcConnection = (NwDbJDBCConnection) connection;

        List<Object> values = new ArrayList<>();
        // toPostgresString runs as the argument to prepareStatement, so values is fully filled
        // before binding, and a size-limit exception is thrown before any statement exists.
        try (PreparedStatement preparedStatement = jdbcConnection.dbConnect.prepareStatement(toPostgresString(values))) {
            int size = values.size();
            for (int i = 0; i < size; i++) {
                // Exact class checks: a plain java.util.Date is converted to a Timestamp, a
                // Timestamp is bound as is, and anything else, including null, goes through
                // setObject. JDBC indexes start at 1, hence i+1.
                if (values.get(i) != null && (values.get(i).getClass() == Date.class)) {
                    preparedStatement.setTimestamp(i+1, new java.sql.Timestamp(((java.util.Date)values.get(i)).getTime()));
                } else if (values.get(i) != null && (values.get(i).getClass() == Timestamp.class)) {
                    preparedStatement.setTimestamp(i+1, (Timestamp) values.get(i));
                } else {
                    preparedStatement.setObject(i+1, values.get(i));
                }
            }
            NwServerLogger.verbose(preparedStatement::toString);

            try(TelemetrySession session = TelemetrySession.getInstance(connection.getCtx(),
                    DbTransactionTelemetrySession.class,
                    () -> DatabaseTransactionType.UPDATE.getMessage(connection.getCtx().getLocale()),
                    preparedStatement::toString)) {
                int updatedCount = preparedStatement.executeUpdate();
                // The cache is marked dirty only when rows changed, but the connection is flagged
                // as needing a commit for every executed update.
                if(updatedCount > 0) {
                    AppDataCacheManager.setDirtyTable(jdbcConnection.getCtx(), table.getTableName());
                }
                jdbcConnection.setRequiresCommit(table.getTableName(), NwDbConnectionOperations.UPDATE);
                return new NwDbUpdateResultImpl(updatedCount, nwLastModifiedDate);
            }
        } catch (SQLException sqlEx) {
            // SQLSTATE 23505 is PostgreSQL's unique-violation code; it is mapped to a
            // duplicate-key error with a formatted message.
            if(StringUtils.equals(sqlEx.getSQLState(), "23505")) {
                String msg = NwExceptionUtils.formatDupKeyMessage(sqlEx.getMessage());
                NwServerLogger.info(() -> "Error executing UPDATE into " +
                        table.getTableName() +
                        "; duplicate key: " + sqlEx.getMessage(), sqlEx);
                throw new NwSysDBException(NwSysDBException.ErrorCode.TABLE_UPDATE_ERROR_DUP_KEY, table.getTableName(), msg);
            }
            // SQLSTATE 42P01 is PostgreSQL's undefined-table code, mapped to the
            // table-does-not-exist error code.
            if(StringUtils.equals(sqlEx.getSQLState(), "42P01")){
                NwServerLogger.warning(() -> "Error executing INSERT into " +
                        table.getTableName() +
                        "; 42P01: " + sqlEx.getMessage(), sqlEx);
                throw new NwSysDBException(sqlEx, true, NwSysDBException.ErrorCode.INSERT_ERROR_TABLE_DOES_NOT_EXIST, table.getTableName());
            }
            // Any other SQL failure is logged with a lower-cased message and wrapped in a generic
            // update error for the table.
            NwServerLogger.error("Error executing UPDATE into " +
                    table.getTableName() +
                    ": " + sqlEx.getMessage().toLowerCase(), sqlEx);
            throw new NwSysDBException(sqlEx, true, NwSysDBException.ErrorCode.TABLE_UPDATE_ERROR, table.getTableName());
        }
    }
}
