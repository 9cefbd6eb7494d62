/*
 * Creates data-definition objects that run schema-level work (tables, schemas, views) through a
 * connection, and lists the base tables of a type's schema. Both static entry points check the
 * connection first: getDataDefinition requires a JDBC connection with a context, and
 * getTablesInSchema requires a NwDbJDBCConnection and a type. Every other method is defined by the
 * JDBC implementation returned here.
 */
package net.sysaza.nwdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCDataDefinition;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public interface NwDbDataDefinition extends AutoCloseable {

    /**
     * @param conn  the nwdb connection
     * @param table the table name
     * @return the data definition for the connection and table
     */
    static NwDbDataDefinition getDataDefinition(NwDbConnection conn, String table) throws NwException {
        // Passes a null type, which the JDBC data definition receives unchanged.
        return getDataDefinition(conn, table, null);
    }

    /**
     * @param conn  the nwdb connection
     * @param table the table name
     * @param type  the BDM type
     * @return the data definition for the connection and table
     */
    static NwDbDataDefinition getDataDefinition(NwDbConnection conn, String table, BdmType type) throws NwException {
        // A connection whose context is null is refused as well as a null connection.
        if (conn == null || conn.getCtx() == null) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.NULL_CONN_OR_NO_CONTEXT);
        }
        // Only JDBC connections are supported; any other kind fails with MONGO_NOT_SUPPORTED.
        if (conn.getIsJDBC()) {
            return new NwDbJDBCDataDefinition(conn, table, type);
        } else {
            throw new NwSysDBException(NwSysDBException.ErrorCode.MONGO_NOT_SUPPORTED);
        }
    }

    long dropTable() throws NwException;

    long dropTable(boolean cascade) throws NwException;

    void createTable() throws NwException;

    void createTable(boolean foreignConstraints) throws NwException;

    void createSchema(String schemaName) throws NwException;

    void truncateTable() throws NwException;

    boolean tableExists() throws NwException;

    boolean schemaExists(String schemaName) throws NwException;

    void dropSchema(String schemaName) throws NwException;

    void close() throws NwException;

    void setCreateTrigger(boolean create);

    String createView(BdmProcessor bdmProcessor, String viewNameFromParent, Map<String, String> viewParamFromParent, boolean useDocumentMetadata, Map<String, Document> resultDocumentsFromParent, Map<String, Set<RestrictedField>> restrictedFields, boolean includeMetaSystemColumns) throws NwException;

    List<Document> createViewMappings(BdmProcessor bdmProcessor, boolean useViewMetadata, boolean useTimeStampDateData) throws NwException;

    boolean deleteView(String viewName) throws NwException;

    boolean viewExists(String viewName) throws NwException;

    List<String> getAllColumnsInView(String viewName) throws NwException;

    List<String> getTableColumnsFromView(String viewName) throws NwException;

    String getViewNameFromTableName(String tableName) throws NwException;

    void setMaxWait(boolean active);

    /**
     * Gets the tables in an schema
     *
     * @param conn the connection
     * @param type the BDM type
     * @return the list of tables as a list of strings
     */
    public static List<String> getTablesInSchema(NwDbConnection conn, BdmType type) throws NwException {
        // Checks the concrete class rather than getIsJDBC because the raw JDBC connection and the
        // schema getters are needed below.
        if (conn == null || (conn instanceof NwDbJDBCConnection) == false) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.INV_CONN_GET_TABLES_IN_SCHEMA);
        }

        if (type == null) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.TYPE_NULL_GET_TABLES_IN_SCHEMA);
        }

        NwDbJDBCConnection connection = (NwDbJDBCConnection) conn;
        List<String> result = new ArrayList<>();
        // Filters on BASE TABLE, so views in the same schema are left out of the result.
        String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema = ? and table_type = 'BASE TABLE'";
        // Only the statement and result set are closed here; the underlying database connection
        // remains open and stays with the caller.
        try (PreparedStatement stmt = connection.getDbConnection().prepareStatement(sql)) {
            // SchemaFinder chooses one of the connection's five schemas based on the type, and
            // that name becomes the single bind parameter.
            stmt.setString(1, SchemaFinder.getSchema(connection.getCloudAuthSchema(),
                    connection.getCloudSchema(),
                    connection.getMainDbSchema(),
                    connection.getCoreDbSchema(),
                    connection.getCloudCentralSchema(),
                    type));

            try (ResultSet nwRSet = stmt.executeQuery()) {
                while (nwRSet.next()) {
                    result.add(nwRSet.getString(1));
                }
            }
        } catch (Exception ex) {
            throw new NwSysDBException(ex, true, NwSysDBException.ErrorCode.ERROR_GETTING_TABLES_IN_SCHEMA);
        }

        // Returns an empty list when the schema has no base tables.
        return result;
    }
}
