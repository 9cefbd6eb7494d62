/*
 * Opens database connections for a context and defines the operations a connection offers. Every
 * public overload funnels into the private getConnection, which resolves the target database from
 * an explicit database or from a zone and type. For a NwUserContext with caching on, it reuses the
 * open connection stored in the context under the database key name, or else opens a new JDBC
 * connection and stores it. Other contexts, a null context and uncached calls always get a new,
 * unstored connection.
 */
package net.sysaza.nwdb;

import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwdb.jdbc.CloudDbFinder;
import net.sysaza.nwdb.jdbc.NwDbConnectionOperations;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwDbQueryInterface;
import net.sysaza.utilities.exceptions.NwException;

public interface NwDbConnection extends AutoCloseable {


    /**
     * Get the connection for the given database
     */
    static NwDbConnection getConnection(NwContext nwCtx, CloudDatabases dbUse) throws NwException {
        // No null check on the context here; a null context skips the cache and is passed on to
        // the new JDBC connection.
        return getConnection(nwCtx, null, null, dbUse, true);
    }

    /**
     * Get the connection for this type in the given cloud zone
     */
    static NwDbConnection getConnection(NwContext nwCtx, BdmType type, CloudZones zoneDataIn) throws NwException {
        return getConnection(nwCtx, type, zoneDataIn, null, true);
    }

    /**
     * get the connection for this type.
     */
    static NwDbConnection getConnection(NwContext nwCtx, BdmType type) throws NwException {
        // The zone comes from the context, so a null context is rejected here rather than passed
        // on.
        if (nwCtx != null) {
            return getConnection(nwCtx, type, nwCtx.getZoneData(), null, true);
        } else {
            throw new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.NO_ZONE_NO_CONTEXT);
        }
    }

    /**
     * get the uncached connection for this type.
     */
    static NwDbConnection getUncachedConnection(NwContext nwCtx, BdmType type) throws NwException {
        if (nwCtx != null) {
            return getConnection(nwCtx, type, nwCtx.getZoneData(), null, false);
        } else {
            throw new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.NO_ZONE_NO_CONTEXT);
        }
    }

    /**
     * get the uncached connection for this type.
     */
    static NwDbConnection getUncachedConnection(NwContext nwCtx, BdmType type, CloudZones zoneDataIn, CloudDatabases dbIn) throws NwException {
        if (nwCtx != null) {
            return getConnection(nwCtx, type, zoneDataIn, dbIn, false);
        } else {
            throw new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.NO_ZONE_NO_CONTEXT);
        }
    }


    /**
     * get the connection for this type.
     */
    private static NwDbConnection getConnection(NwContext nwCtx, BdmType type, CloudZones zoneDataIn, CloudDatabases dbIn, boolean useCache) throws NwException {
        // Needs either an explicit database or both zone and type; for example, a zone with a null
        // type and no database throws NULL_ZONE_AND_TYPE.
        if ((zoneDataIn == null || type == null) && dbIn == null) {
            throw new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.NULL_ZONE_AND_TYPE);
        }
        CloudDatabases dbUse;

        // An explicit database wins, even when a zone and type are also given.
        if (dbIn == null) {
            dbUse = CloudDbFinder.findDatabase(zoneDataIn, type);
        } else {
            dbUse = dbIn;
        }

        boolean isTest = false;
        // The test flag comes only from a zone name beginning with "test"; with only an explicit
        // database it stays false.
        if (zoneDataIn != null && zoneDataIn.getZoneName().startsWith("test")) {
            isTest = true;
        }

        // Only user contexts with caching on share connections; system contexts and uncached calls
        // fall through to a new one.
        if (nwCtx != null && nwCtx instanceof NwUserContext && useCache) {
            NwDbConnection connection = nwCtx.getConnection(dbUse.getDbKeyName());
            if (connection != null) {
                if (connection.isClosed() == false) {
                    // Reusing marks the cached connection as assigned again before returning the
                    // same object.
                    connection.assign();
                    return connection;
                } else {
                    // this connection was closed and should not be used again, however, we need to check, if within a transaction
                    // if transaction, throw, if not, clear out the property.
                    boolean requiresCommit = connection.getRequiresCommit();
                    connection.closeFromNwContext(true);
                    if (requiresCommit) {
                        throw new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.INVALID_CONNECTION_CLOSED_WITH_CHANGES);
                    }
                }
            }
        }

        // Checked after the cache lookup, so only a new connection for a Mongo database is
        // refused.
        if (dbUse.getIsMongo()) {
            throw new NwSysDbConnectionException(NwSysDbConnectionException.ErrorCode.MONGODB_NOT_SUPPORTED);
        }
        NwDbJDBCConnection conn = new NwDbJDBCConnection(nwCtx, dbUse, isTest);

        // Stored under the same key read above, so the next cached request for this database
        // returns this connection while it stays open.
        if (nwCtx != null && nwCtx instanceof NwUserContext && useCache) {
            conn.setCtxCacheOn();
            nwCtx.putConnection(dbUse.getDbKeyName(), conn);
        }
        return conn;
    }

    void close() throws NwException;

    void closeConnection();

    boolean getIsJDBC();

    NwContext getCtx();

    void commit() throws NwException;

    boolean getRequiresCommit();

    void addQuery(NwDbQueryInterface query);

    void removeQuery(NwDbQueryInterface query);

    void assign();

    String getCacheName();

    void setCtxCacheOn();

    boolean isClosed();

    Map<Set<String>, Integer> getJoinCollapseOverrides();

    void setJoinCollapse(int joinCollapse) throws NwException;

    void setSavePoint() throws NwException;

    void rollback() throws NwException;

    void rollbackSavepoint() throws NwException;

    void setStatementTimeout(int timeout_configuration) throws NwException;

    void setIndexStatementTimeout() throws NwException;

    void setMaxStatementTimeout() throws NwException;

    void setAutoCommit(boolean autoCommit) throws NwException;

    String getMainDbSchema();

    String getCloudSchema();

    String getCloudAuthSchema();

    String getCloudCentralSchema();

    int getQueryTimeLimitLog();

    int getQueryTimeLimitLogToTable();

    String getCoreDbSchema();

    CloudDatabases getDbDataBase();

    NwDbConnection setRequiresCommit(String key, NwDbConnectionOperations operation);

    Map<String, Set<NwDbConnectionOperations>> getChangesList();

    void closeFromNwContext(boolean removeFromContext) throws NwException;

    boolean dumpQueries(boolean enabled);

    static void setConnectionPool(int size, int minIdle) {
        // Delegates straight to the JDBC connection class's static cache sizing.
        NwDbJDBCConnection.setConnectionCacheSize(size, minIdle);
    }
}
