/*
 * Rewrites the SQL that JasperReports builds so that each DB view it queries is replaced by a
 * generated view with security applied. getQueryString reads an NwContext from the
 * JasperReportsContext. When one is present, getSqlWithSecurityApplied fills in the tenant schema
 * placeholders, prepares the statement only to read its metadata, and passes both to
 * getViewSecurityQuery. That method checks schemas, collects the view names, then loads each
 * view's mappings and table security and rewrites the SQL one view at a time. The NwContext's
 * lifecycle is changed during the rewrite and stays changed afterwards.
 */
package net.sysaza.reporting.runner;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.utilities.ViewSync;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuter;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.postgresql.jdbc.PgResultSetMetaData;

/**
 *  Configure JasperReport to generate SQL query against DB views and apply authorization
 *  Abort report processing if errors occur during authorization processing.
 *  Queries against schemas other than the tenant's main and core schemas are rejected.
 *  When a report execution id is given, queries against more than one DB view are rejected.
 */
class CustomJdbcQueryExecuter extends JRJdbcQueryExecuter {
    
    /**
     * Placeholder tokens in report SQL. String.replace swaps them literally, not as a regex, for
     * the tenant's main or core schema name plus a fixed suffix.
     */
    private static final String SCHEMA_REPLACE = "__NW_SCHEMA__";
    private static final String SCHEMA_CORE_REPLACE = "__NW_SCHEMA_CORE__";
    /**
     * Despite their names, these markers are searched with contains and indexOf, so they match
     * literally. Together they bracket a quoted view name that starts with _v_base_ and follows a
     * dot.
     */
    private static final String VIEW_NAME_START_REGEX = ".\"_v_base_";
    private static final String VIEW_NAME_END_REGEX = "\"";
    
    public CustomJdbcQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset, Map<String,? extends JRValueParameter> parameters) {
        super(jasperReportsContext, dataset, parameters);
    }
        
    /**
     * Apply authorisation rules based on provided nextworld context.
     * Authorised entries will be dynamically added to the reporting generated sql.
     */
    static @NonNull String getViewSecurityQuery(String reportExecutionId, String sql, NwContext nwCtx, NwDbConnection conn, PreparedStatement stmt) throws NwException, SQLException {
        // An NwException from this text-level check is wrapped by getSqlWithSecurityApplied into
        // DB_SECURITY_ERROR.
        ViewSync.enforceOnlyQueriesOnViews(sql, conn.getMainDbSchema(), conn.getCoreDbSchema());
        
        ResultSetMetaData metadata = stmt.getMetaData();

        Set<String> queryViewsSet = new HashSet<>();
        List<String> validDbSchemas = List.of(conn.getCoreDbSchema(), conn.getMainDbSchema());
        NwServerLogger.trace(() -> "Reporting Endpoint valid connection zones: "+conn.getMainDbSchema()+", "+conn.getCoreDbSchema());
        
        boolean missingMetadata = false;
        // JDBC column indexes start at 1. The cast requires a PostgreSQL driver statement. A
        // column with an empty base schema, such as a computed expression, passes the check, but
        // any other schema aborts the report.
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            final String dbSchema = ((PgResultSetMetaData) metadata).getBaseSchemaName(i);
            if (!StringUtils.isEmpty(dbSchema) && !validDbSchemas.contains(dbSchema)) {
                NwServerLogger.trace(() -> "Reporting Endpoint invalid queried zone: "+dbSchema);
                throw new NwReportingRuntimeException(ReportingErrorCode.DB_SEC_INVALID_SCHEMA);
            }
            
            final String tableName = metadata.getTableName(i);
            // A column without a table name cannot identify its view, so the SQL text is scanned
            // below. Views already found from other columns are kept.
            if (!StringUtils.isEmpty(tableName)) {
                queryViewsSet.add(tableName);
            } else {
                missingMetadata = true;
            }
        }
        
        if (missingMetadata) { //table names are missing from the metadata, so extract the view names from the sql text
            String sqlSubstring = sql;
            while(sqlSubstring.contains(VIEW_NAME_START_REGEX)) {
                // The + 2 skips the dot and the opening quote. For x."_v_base_orders" y, the
                // marker is at 1, startIndex is 3 and endIndex is the closing quote, which gives
                // _v_base_orders. Scanning then resumes from that quote. If no closing quote
                // follows, indexOf returns -1 and substring throws.
                final int startIndex = sqlSubstring.indexOf(VIEW_NAME_START_REGEX) + 2;
                final int endIndex = sqlSubstring.indexOf(VIEW_NAME_END_REGEX, startIndex);
                final String viewName = sqlSubstring.substring(startIndex, endIndex);
                NwServerLogger.trace(() -> "Report Security Endpoint adding view ["+viewName+"] due to missing sql metadata");
                queryViewsSet.add(viewName);
                sqlSubstring = sqlSubstring.substring(endIndex);
            }
        }
        
        NwServerLogger.trace(() -> "ReportExecutionId obtained when applying report security: "+reportExecutionId);
        // A non-empty execution id marks a flat-table report, which must touch exactly one view.
        // Both zero views and two views raise DB_SEC_SINGLE_VIEW.
        final boolean flatTable = !StringUtils.isEmpty(reportExecutionId);
        if (flatTable && queryViewsSet.size() != 1) {
            throw new NwReportingRuntimeException(ReportingErrorCode.DB_SEC_SINGLE_VIEW);
        }
        
        final List<String> queryViewsList = new ArrayList<>(queryViewsSet);
        // Longest names come first, so _v_base_order_line is rewritten before _v_base_order, whose
        // text it contains. Names of equal length keep their HashSet iteration order.
        queryViewsList.sort((s1, s2) -> s2.length() - s1.length());
        
        // A counter starting at 1 gives each dynamic view its own alias, _vd_1, _vd_2 and so on,
        // in the sorted order.
        int i = 0;
        for (String view : queryViewsList) {
            i++;
            NwServerLogger.trace(() -> "Reporting Endpoint obtaining view mappings for : "+view+" in lifecycle "+nwCtx.getLifecycle());
            // The lookup uses the lifecycle left by the previous iteration, because the next line
            // overwrites the shared context's lifecycle.
            final Document viewMappings = ViewSync.getViewMappings(nwCtx, view);
            //switch the context to the lifecycle of the view mappings
            nwCtx.setLifecycle(viewMappings.getString("lifecycle"));
            final List<String> tables = NwDocumentUtils.safeTypeList(viewMappings.getList("tables"), String.class);
            // Fresh maps for each view, filled from every table behind that view, so one view's
            // rules never reach another.
            final Map<String, Document> rowSecurityMap = new HashMap<>();
            final Map<String, Set<RestrictedField>> fieldSecurityMap = new HashMap<>();
            
            for(String table : tables) {
                ViewSync.processTableSecurity(nwCtx, rowSecurityMap, fieldSecurityMap, table);
            }

            final boolean isFlat = ViewSync.insertFlatDataTableSecurity(nwCtx, reportExecutionId, nwCtx.getUser(),viewMappings.getString("tableSchema"), rowSecurityMap);
            
            NwServerLogger.trace(()->"Reporting generating dynamic view for view:"+view);
            String dynamicView = ViewSync.generateDynamicView(nwCtx, viewMappings, rowSecurityMap, fieldSecurityMap, isFlat);
            
            // sql is reassigned on each pass, so every replacement works on the output of the
            // earlier ones.
            sql = ViewSync.sqlReplacement(sql, view ,dynamicView, "_vd_"+i, queryViewsList);
        }

        final String logSql = sql;
        NwServerLogger.trace(()->"Reporting sql with dynamic views: "+logSql);
        return sql;
    }
    
    private @Nullable Object getNwContext() {
        return this.getJasperReportsContext().getValue("__NW_CONTEXT");
    }

    /**
     * With no context stored, the query runs as JasperReports built it, with placeholders intact
     * and no security applied. A stored value of any other type fails with DB_SECURITY_ERROR.
     */
    @Override
    protected String getQueryString() {        
        final String queryString = super.getQueryString();
        
        final Object paramValue = getNwContext();
        if (paramValue != null) {
            if (paramValue instanceof NwContext) {
                return getSqlWithSecurityApplied((NwContext) paramValue, queryString);
            }
            
            NwServerLogger.error(()-> "Unexpected value for __NW_CONTEXT parameter: "+ paramValue); 
            throw new NwReportingRuntimeException(
                ReportingErrorCode.DB_SECURITY_ERROR, 
                "Unexpected value for __NW_CONTEXT parameter: "+ paramValue
            );
        }
        
        return queryString;
    }

    private @NonNull String getSqlWithSecurityApplied(NwContext nwContext, String query) {
        NwServerLogger.trace(()->"original SQL: "+query);

        CloudDatabases dbUse = nwContext.getZoneData().getDbDetls();
        final String tenantSchema = dbUse.getDbSchema();
        final String tenantCoreSchema = dbUse.getCoreSchema();
        

        // Placeholders are replaced before prepareStatement, because the driver must see real
        // schema names to report column metadata.
        final String sqlWithSchemasReplaced = query
                .replace(SCHEMA_REPLACE, tenantSchema + ".\\\"")
                .replace(SCHEMA_CORE_REPLACE, tenantCoreSchema + ".\\\"");
        
        NwServerLogger.trace(() -> "SQL with schemas replaced: " + sqlWithSchemasReplaced);
        
        final String reportExecutionId = getReportExecutionIdParameter();
        final String modifiedSql;
        
        try{
            final NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANT);
            // The statement is prepared from the query after placeholder replacement; only its
            // metadata is read, and the connection itself is not closed here.
            try (PreparedStatement stmt = ((NwDbJDBCConnection) conn).getDbConnection().prepareStatement(sqlWithSchemasReplaced)) {
                modifiedSql = getViewSecurityQuery(reportExecutionId, sqlWithSchemasReplaced, nwContext, conn, stmt);
            }
        } catch (NwException | SQLException ex) {
            NwServerLogger.info(() ->"Error applying security to sql query: "+ex.getMessage(), ex);
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.DB_SECURITY_ERROR);
        }
        
        NwServerLogger.trace(() -> "modified SQL: " + modifiedSql);
        return modifiedSql;
    }

    /**
     * Passing true makes JasperReports return null, rather than fail, when no ReportExecutionId
     * parameter is declared. Any value becomes text, so Long 42 becomes "42".
     */
    private @Nullable String getReportExecutionIdParameter() {
        final JRValueParameter parameter = this.getValueParameter("ReportExecutionId", true);
        final Object parameterValue = (parameter != null) ? parameter.getValue() : null;
        return (parameterValue != null) ? String.valueOf(parameterValue) : null;
    }
}
