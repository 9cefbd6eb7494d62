package net.sysaza.nwdb.jdbc;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class NwDbJDBCConnection implements NwDbConnection {

    private final static String UNKNOWN = "UNKNOWN";
    private static final AtomicInteger cnt = new AtomicInteger(0);    //Count used to track connections in use

    private static int cacheSize = 5;   //Pool size
    private static int minIdle = 1;     //Minimum number of idle connections in the pool

    public Connection dbConnect = null;
    protected NwContext nwCtx = null;
    private boolean requiresCommit = false;
    private String cacheName = null;
    private String keyName = null;
    protected CloudDatabases dbDataBase;
    protected boolean isTest = false;
    /**
     * This starts at 1 on checkout. The physical connection is released only when the count
     * reaches 0 or on a final close.
     */
    private int assignments = 0;       //Number of time that this has been assigned - close when it runs out
    private boolean ctxCache = false;
    protected String mainDbSchema = null;     // The schema where most of what the program uses lives.
    protected String coreDbSchema = null;
    protected String cloudSchema;
    protected String cloudAuthSchema;
    protected String cloudCentralSchema;
    private Savepoint savepoint = null;         //Used for granular rollbacks
    private int queryTimeLimitLog = 0;
    private final long createdTime = System.currentTimeMillis();
    private int queryTimeLimitLogToTable = 0;
    private boolean trackStmntStack = false;    //Used to enable statement stack tracking

    private long firstMutationTime = -1;
    private Map<String, Set<NwDbConnectionOperations>> changesList = new HashMap<>();

    @Override
    public Map<Set<String>, Integer> getJoinCollapseOverrides() {
        return dbDataBase.getJoinCollpaseOverrides();
    }

    @Override
    public String getCloudSchema() {
        return cloudSchema;
    }

    @Override
    public String getCloudAuthSchema() {
        return cloudAuthSchema;
    }

    @Override
    public String getMainDbSchema() {
        return mainDbSchema;
    }

    @Override
    public String getCacheName() {
        return cacheName;
    }

    @Override
    public String getCoreDbSchema() {
        return coreDbSchema;
    }

    @Override
    public String getCloudCentralSchema() {
        return cloudCentralSchema;
    }

    @Override
    public CloudDatabases getDbDataBase() {
        return dbDataBase;
    }


    /*
    Method: getIsJDBC
    Returns: boolean - indicates whether this is a JDBC connection
     */
    @Override
    public boolean getIsJDBC() {
        return true;     //True for JDBC connections.
    }

    public Connection getDbConnection() {
        return dbConnect;
    }

    public static int getConnectionCount() {
        return cnt.get();
    }

    public static int getMaxAvailableConnections() {
        return cacheSize;
    }

    /*
    Class: leakDetails
    Purpose: Container for objects to track when a connection was opened
     */
    static class LeakDetails {
        LeakDetails(List<StackTraceElement> stack, NwContext nwCtx, long time, boolean cached) {
            this.stack = stack;
            this.nwCtx = nwCtx;
            this.createdTime = time;
            this.cached = cached;
        }

        List<StackTraceElement> stack;
        NwContext nwCtx;
        long createdTime;
        boolean cached;
    }

    //Lists of the different connection statement types open
    public Map<NwDbQueryInterface, LeakDetails> queryMap = new IdentityHashMap<>();
    /**
     * This is keyed by identity so each checked-out Connection object is tracked separately. It is
     * filled only while stack tracking is enabled.
     */
    private static final Map<Connection, LeakDetails> connectionsList =
            Collections.synchronizedMap(new IdentityHashMap<Connection, LeakDetails>());

    // Maintain a cache of open pools by cache name.
    private static Map<String, HikariDataSource> dbCache = new ConcurrentHashMap<>();


    /*
    Method: NwDbJDBConnection
    Purpose: Obtain the connection to a database from the HiKari pool and set up internal variables
     */
    public NwDbJDBCConnection(NwContext nwCtx, CloudDatabases dbUse, boolean isTest) throws NwException {
        buildConnection(nwCtx, dbUse, isTest, true);
    }

    private void buildConnection(NwContext nwCtx, CloudDatabases dbUse, boolean isTest,
                                 boolean reloadPassword) throws NwException {

        String zone;
        String password, user, dbName, dbConnectString;

        NwServerLogger.verbose(()-> "Start - obtaining connection from pool.");

        this.nwCtx = nwCtx;

        /*
        Set up this instance
         */
        assignments = 1; //Start the assignments at 1 - increment when assigned to context, decrement on close.

        if (dbUse == null) {
            NwServerLogger.error("Invalid database - null");
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_DATABASE_NULL);
        }

        dbDataBase = dbUse;
        this.isTest = isTest;

        keyName = dbUse.getDbKeyName();
        cacheName = dbUse.getDbCache();
        mainDbSchema = dbUse.getDbSchema();
        coreDbSchema = dbUse.getCoreSchema();
        cloudSchema = dbUse.getCloudSchema();
        this.cloudAuthSchema = dbUse.getCloudAuthSchema();
        cloudCentralSchema = dbUse.getCloudCentral();

        trackStmntStack = dbUse.isTrackStmntStack();

        /*
        Set up query limit monitoring if enable
         */
        if (dbUse.getMonitorQueries()) {
            queryTimeLimitLog = dbUse.getQueryLogLimit();
            queryTimeLimitLogToTable = dbUse.getQueryLogToTable();
        }

        if (dbUse.getIsMongo()) {
            NwServerLogger.error("Invalid database - Mongo type on Postgress driver");
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_DATABASE_MONGO);
        }

        HikariDataSource conPool = null;
        // Pool lookup and creation share one lock, so two threads asking for the same cacheName
        // never build two pools. Every pool keyed by cacheName is created at most once and then
        // reused.
        synchronized (dbCache) {
            try {
                conPool = dbCache.get(cacheName);
                if (conPool == null) {
                    /*
                    Obtain the parameters to set up the database connection pool
                     */
                    dbName = dbUse.getDbName();
                    password = dbUse.getPwd();
                    user = dbUse.getUser();
                    dbConnectString = dbUse.getDbConnect();
                    // An empty dbName leaves the URL without a path. The isAnyEmpty check below
                    // still rejects that case, so a pool is never built without a dbName.
                    if (!StringUtils.isEmpty(dbName)) {
                        dbConnectString += "/" + dbName;
                    }
                    if (StringUtils.isAnyEmpty(dbName, password, user, dbConnectString)) {
                        String message = String.format("Invalid database - empty entries (cache name = %s, db name = %s, password = %s, "
                                        + "user = %s, db connect = %s).",
                                cacheName, dbName, (StringUtils.isEmpty(password) ? "NULL" : "*****"), user, dbConnectString);
                        NwServerLogger.error(message);
                        throw new NwSysDBException(NwSysDBException.ErrorCode.INVALID_DATABASE, message);
                    }
                    //Set up the HiKari connection pool
                    HikariConfig config = new HikariConfig();
                    config.setJdbcUrl(dbConnectString);
                    config.setUsername(user);
                    config.setPassword(password);
                    config.setMaximumPoolSize(cacheSize);
                    config.setMinimumIdle(minIdle);
                    config.addDataSourceProperty("cachePrepStmts", "true");
                    config.addDataSourceProperty("prepStmtCacheSize", "250");
                    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
                    // Hikari logs a leak warning for a connection held longer than 5000 ms. This
                    // only logs and does not reclaim the connection.
                    config.setLeakDetectionThreshold(5000L);
                    // Pooled connections start with autoCommit off, so every change needs commit()
                    // or rollback(). Close relies on this to roll back pending work.
                    config.setAutoCommit(false);
                    config.setConnectionTimeout(3000L); //3 seconds to wait for connection.
                    config.setRegisterMbeans(true);     //Register in MBeans
                    config.setPoolName(cacheName);

                    //Create the new connection pool
                    NwServerLogger.info(()-> "Creating DB connection pool, maxSize=" + cacheSize);
                    conPool = new HikariDataSource(config);
                    //Add the new pool to the connection pool cache.
                    dbCache.put(cacheName, conPool);
                }
            }catch(Exception ex){
                connectionFailedHandler();
                // A failed authentication is retried exactly once: reloadPassword is false on the
                // recursive call, which stops any loop. The return skips the rest of this frame
                // because the nested call has already set this instance up.
                if (reloadPassword && ex instanceof HikariPool.PoolInitializationException
                        && ex.getMessage().contains("authentication")) {
                    NwServerLogger.info(()-> "Authentication failed for pool: " + cacheName);
                    //Credentials may have changed, reload them and try again once.
                    dbDataBase.refreshCredentials();
                    buildConnection(nwCtx, dbUse, isTest, false);
                    return;
                }
                zone = nwCtx == null ? UNKNOWN : nwCtx.getZone();
                NwServerLogger.fatal("Unable to obtain JDBC connection - pool: " + cacheName + " - " + ex.getMessage(), ex);
                throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.UNABLE_TO_OBTAIN_CONNECTION, zone, dbDataBase.getDbKeyName());
            }
        }

        /*
        Obtain a new connection from the pool
         */
        Connection conn;
        try {
            // cacheSize is static and can change after a pool exists, so an existing pool is
            // resized on the next checkout to match. For example, after setConnectionCacheSize(20,
            // -1), a pool created at 5 grows to 20.
            if (conPool.getMaximumPoolSize() != cacheSize) {
                // Resize the pool with the current value
                HikariDataSource finalConPool = conPool;
                NwServerLogger.info(()-> "Resizing connection pool from: " + finalConPool.getMaximumPoolSize()
                        + " to: " + cacheSize);
                conPool.getHikariConfigMXBean().setMaximumPoolSize(cacheSize);
            }

            conn = conPool.getConnection();

            if (ConfigProperties.getTrackStack()) {
                //Keep track of a connection checkout to track possible leaks.
                connectionsList.put(conn,
                        new LeakDetails(NwUtilities.getStackTrace(3, 15), this.nwCtx, createdTime, ctxCache));
            }
            // The count goes up only after a successful checkout. The matching decrement is in
            // closeFromNwContext.
            int x = cnt.incrementAndGet();

            NwServerLogger.verbose(()-> String.format("###  Connection ### DB connection checkout out, count=%d, poolSize=%d, connObject=%s"
                    , x, cacheSize, Integer.toHexString(System.identityHashCode(conn))));

            if (nwCtx != null) {
                NwServerLogger.verbose(()-> String.format("###  Connection associated context: %s  TxnId: %s",
                        nwCtx, nwCtx.getTransactionId()));
            }

            NwServerLogger.verbose(()-> "###  Connection Out ### " + cacheName + " cnt:  " + x);
        } catch (Exception ex) {
            connectionFailedHandler();
            if ((reloadPassword && ex instanceof HikariPool.PoolInitializationException
                    && ex.getMessage().contains("authentication"))) {
                NwServerLogger.info(()-> "Authentication failed for pool: " + cacheName + " " + dbConnect);
                //Credentials may have changed, reload them and try again once.
                synchronized (dbCache) {
                    // Reload the username/password from the authoritative source.
                    dbDataBase.refreshCredentials();
                    // Set the username/password in the pool to be current.
                    conPool.getHikariConfigMXBean().setPassword(dbUse.getPwd());
                    conPool.getHikariConfigMXBean().setUsername(dbUse.getUser());
                    // Mark any existing connections in the cache to evict/refresh.
                    conPool.getHikariPoolMXBean().softEvictConnections();
                }
                buildConnection(nwCtx, dbUse, isTest, false);
                return;
            }
            NwServerLogger.fatal("Unable to obtain JDBC connection: " + cacheName + " "
                    + ex.getMessage() + " Pool size: " + cacheSize + " Current Out: " + cnt, ex);
            NwServerLogger.fatal("Actual pool size: " + conPool.getMaximumPoolSize());
            //Log any leaks
            NwDbJDBCConnection.logLeakedConnections();
            NwContext.listAllContexts();
            zone = nwCtx == null ? UNKNOWN : nwCtx.getZone();
            //Throw an error (encapsulate other exceptions).
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.UNABLE_TO_OBTAIN_CONNECTION_POOL_SIZE, zone, dbDataBase.getDbKeyName());
        }

        this.dbConnect = conn;
        try {

            int timeout = dbUse.getStatementTimeout();

            // Read the join collapse setting, falling back to 8 when out of range
            int join_collapse = ConfigProperties.getProperty(Integer.class, "JoinCollapseSetting", 8);
            if (join_collapse < 1 || join_collapse > 10) {
                join_collapse = 8;
            }

            // These session settings are sent as one multi-statement string. They apply to the
            // physical connection and stay in effect when it is reused from the pool.
            try (PreparedStatement nwStmt = conn.prepareStatement(
                    String.format("SET lock_timeout=%d;SET statement_timeout=%d;SET idle_in_transaction_session_timeout=%d;SET join_collapse_limit=%d",
                    dbUse.getLockTimeout(), timeout, dbUse.getIdleTimeout(), join_collapse))) {
                //Run the SQLs that set the timeouts.
                nwStmt.execute();
                int finalJoin_collapse = join_collapse;
                NwServerLogger.trace(()-> "Lock Timeout: " + dbUse.getLockTimeout() + " Statement timeout: " + timeout
                        + " idle in txn: " + dbUse.getIdleTimeout()
                        + " join collapse: " + finalJoin_collapse);
            }

            if (this.nwCtx != null) {
                String jdbcApplicationName = this.nwCtx.getApplicationName();
                dbConnect.setClientInfo("ApplicationName", jdbcApplicationName);
            }


        } catch (Exception ex) {
            //Any error in here oughta cause a problem
            NwServerLogger.fatal("Connection setup error: " + ex.getMessage(), ex);
            closeConnection();
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_SETTING_APPLICATION_NAME);
        }
    }

    /**
     * Despite its name, this only logs whether a security manager is present. It never throws, so
     * the retry and error paths that call it carry on.
     */
    private static void connectionFailedHandler() {

        try {
            if (System.getSecurityManager() == null) { // No security manager installed.
                NwServerLogger.startup("Startup - No security Manager installed.");
            } else { // Security manager installed.
                NwServerLogger.startup("Startup - security Manager installed.");
            }
        } catch (Exception e) {
            NwServerLogger.error("Startup - security Manager installed errer: " + e.getMessage(), e);
        }
    }

    /*
    Method: logLeakedConnections()
    Purpose: Iterate through open connections in the pool and report. Called when a connection pool is not available
    because they are all in use.
     */
    public static boolean logLeakedConnections() {
        boolean found = false;

        NwServerLogger.startupError( "logLeakedConnections() - Checking for connection leaks");
        if (ConfigProperties.getTrackStack()) {
            synchronized (connectionsList) {
                // The map is locked explicitly because iterating a synchronizedMap is not covered
                // by its internal lock.
                for (Map.Entry<Connection, LeakDetails> entry : connectionsList.entrySet()) {
                    found = true;
                    NwContext.dumpContexts();
                    logLeakDetails(entry.getValue(), true);
                }
            }
            NwServerLogger.startupError( "-------------------------------------------------");
        } else {
            NwServerLogger.startupError( "logLeakedConnections() - Call stack logging is disabled.");
        }

        if (found) {
            NwServerLogger.startupError("logLeakedConnections() - CONNECTION LEAK WAS FOUND");
            NwServerLogger.startupError("logLeakedConnections() - Called from: "
                    + ExceptionUtils.getStackTrace(new Throwable()));
        } else {
            NwServerLogger.startup( "logLeakedConnections() - No connection leaks found");
        }

        return found;
    }

    /*
    Method: logLeakDetails
    Purpose: Create error entries for the statement stored in the leak details.
     */
    private static void logLeakDetails(LeakDetails leak, boolean isConnection) {
        if (leak == null) {
            NwServerLogger.startupError("Leak details is null.");
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("-------------------------------------------------");
        if (isConnection) {
            pw.println("Leaked connection - creation timestamp: " + leak.createdTime + " cached: " + leak.cached);
        } else {
            pw.println("Leaked statetement - creation timestamp: " + leak.createdTime + " cached: " + leak.cached);
        }
        if (leak.nwCtx != null) {
            pw.println("Leaked Ctx tenant:" + leak.nwCtx.getTenant());
            pw.println("Leaked Ctx user:" + leak.nwCtx.getUser());
            pw.println("Leaked Ctx zone:" + leak.nwCtx.getZone());

            if (leak.nwCtx.getCallStack() != null) {
                pw.println("Related Context creation stack:");

                for (StackTraceElement ste : leak.nwCtx.getCallStack()) {
                    pw.println("\tat " + ste.toString());
                }

                pw.println("-------------------------------------------------");
            } else {
                pw.println("Call stack for context is null");
            }
        } else {
            pw.println("context is null");
        }

        pw.println("-------------------------------------------------");
        pw.println("Call stack statement or connection:");
        for (StackTraceElement ste : leak.stack) {
            pw.println("\tat " + ste.toString());
        }
        pw.println("-------------------------------------------------");
        NwServerLogger.startupError(sw.toString());
    }

    @Override
    public void closeConnection() {
        try {
            close();
        } catch (Exception ex) {
            // Error closing connection
            NwServerLogger.error("Failed to close connection: " + ex.getMessage(), ex);
        }
    }

    /*
    Method: setStatementTimeout
    Purpose: Sets the specified timeout to all statements trough the lock timeout directive.
    Parameters: int milliseconds - Number of milliseconds to use as the limit on statements.
     */
    @Override
    public void setStatementTimeout(int milliseconds) throws NwException {
        NwServerLogger.trace(()-> String.format("Setting lock timeout, statement timeout, and idle transaction timeout to %d milliseconds for %s.",
                milliseconds, toString()));
        try {

            // The same value sets all three timeouts. For example, 300000 limits lock waits,
            // statements and idle-in-transaction time to 5 minutes each on this session.
            try (PreparedStatement nwStmt = dbConnect.prepareStatement(
                    String.format("SET lock_timeout=%d;SET statement_timeout=%d;SET idle_in_transaction_session_timeout=%d",
                    milliseconds, milliseconds, milliseconds))) {
                nwStmt.execute();
            }
        } catch (Exception ex) {
            //Any error in here oughta cause a problem
            NwServerLogger.fatal("Connection setup error: " + ex.getMessage());
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_SETTING_MAX_TIMEOUT);
        }

    }

    @Override
    /*
    Method: setJoinCollaspse
    Purpose: Sets join collapse for the connection
     */
    public void setJoinCollapse(int value) throws NwException {

        // Values outside 1..10 are logged and ignored, leaving the current session setting
        // unchanged.
        if (value < 1 || value > 10) {
            NwServerLogger.error("Invalid join collapse value (ignoring) - was: " + value);
            return;
        }
        NwServerLogger.trace(()-> String.format("Setting join collapse to %d for %s.",
                value, toString()));
        try {
            try (PreparedStatement nwStmt = dbConnect.prepareStatement(
                    String.format("SET join_collapse_limit=%d;", value))) {
                nwStmt.execute();
            }
        } catch (Exception ex) {
            //Any error in here oughta cause a problem
            NwServerLogger.fatal("Connection error: " + ex.getMessage());
            throw new NwSysDBException(NwSysDBException.ErrorCode.JOIN_COLLAPSE_ERROR, ex.getMessage());
        }
    }
    /*
    Method: setMaxStatementTimeout()
    Purpose: Sets the maximum statement timeout on this connection through the setStatementTimeout method.
     */

    @Override
    public void setMaxStatementTimeout() throws NwException {
        //Obtain the maximum timeout value in ms from the properties file.
        int maxStatement = ConfigProperties.getProperty(Integer.class, "MaxStatementTimeout", 24 * 60 * 60 * 1000);
        setStatementTimeout(maxStatement);
    }

    /*
    Method: setIndexStatementTimeout()
    Purpose: Sets the index statement timeout on this connection through the setStatementTimeout method.
     */
    @Override
    public void setIndexStatementTimeout() throws NwException {
        //Obtain the index timeout value in ms from the properties file.
        int maxStatement = ConfigProperties.getProperty(Integer.class, "MaxIndexStatementTimeout", 5 * 60 * 1000);
        setStatementTimeout(maxStatement);
    }


    /*
    Method: setConnectionCacheSize
    Purpose: Allows the overriding of the default cache size for a connection pool.
    Parameters: int size - The maximum number of connections in the pool
     */
    public static void setConnectionCacheSize(int size, int minIdleIn) {
        // The size is clamped to 2..100: 1 becomes 2 and 500 becomes 100. minIdle is changed only
        // when minIdleIn is not -1.
        if (size <= 2) {
            cacheSize = 2;
        } else if (size > 100) {
            cacheSize = 100;
        } else {
            cacheSize = size;
        }

        if (minIdleIn != -1) {
            minIdle = minIdleIn;
            // A minIdle larger than the pool falls back to half the pool. For example, cacheSize
            // 10 with minIdleIn 30 gives 5. A negative value becomes 1, but 0 is kept.
            if (minIdle > cacheSize) {
                minIdle = cacheSize / 2;
            }
            if (minIdle < 0) {
                minIdle = 1;
            }
        }
        NwServerLogger.trace(()-> "Connection pool set to :" + cacheSize + " min idle: " + minIdle);
    }

    @Override
    public void commit() throws NwException {
        if (dbConnect == null) {
            return;
        }
        try {
            // This must run before requiresCommit is reset, because checkForLongTxn only measures
            // while the flag is set.
            checkForLongTxn();
            // The flag and change list are cleared before the commit runs. If the commit throws,
            // the connection no longer looks dirty, so close will not roll it back.
            requiresCommit = false;
            changesList.clear();
            dbConnect.commit();
            savepoint = null;
        } catch (SQLException ex) {
            // Commit failed
            NwServerLogger.error("Commit failed: " + ex.getMessage(), ex);
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.COMMIT_FAILED);
        }
    }

    @Override
    public void setSavePoint() throws NwException {
        if (dbConnect == null) {
            return;
        }
        try {
            savepoint = dbConnect.setSavepoint();
        } catch (SQLException ex) {
            //Setting the savepoint failed
            NwServerLogger.error("Commit failed: " + ex.getMessage(), ex);
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.COMMIT_FAILED);
        }
    }

    @Override
    public void rollbackSavepoint() throws NwException {
        if (dbConnect == null) {
            return;
        }
        try {
            // With a savepoint, only work after that savepoint is undone and the change tracking
            // is kept. Without one, the whole transaction is rolled back and tracking is reset.
            if (savepoint != null) {
                dbConnect.rollback(savepoint);
                savepoint = null;
            } else {
                requiresCommit = false;
                changesList.clear();
                dbConnect.rollback();
            }
        } catch (SQLException ex) {
            // Rollback failed
            NwServerLogger.error("Rollback failed: " + ex.getMessage(), ex);
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ROLLBACK_FAILED);
        }
    }

    @Override
    public void rollback() throws NwException {
        if (dbConnect == null) {
            return;
        }
        try {
            // A closed connection is only logged here. The rollback below then fails, and that
            // error is logged and swallowed, not thrown.
            if (dbConnect.isClosed()) {
                NwServerLogger.warning(()-> "Connection timed out - was closed on rollback attempt.", new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_CLOSED));
            }
            checkForLongTxn();
            requiresCommit = false;
            changesList.clear();
            dbConnect.rollback();
            savepoint = null;
        } catch (SQLException ex) {
            // Rollback failed
            NwServerLogger.error("Rollback failed: " + ex.getMessage(), ex);
            try {
                if (dbConnect.isClosed()) {
                    NwServerLogger.warning(()-> "Was closed", ex);
                } else {
                    NwServerLogger.error("Was NOT closed but failed to rollback: " + ex.getMessage(), ex);
                }
            } catch (SQLException ex2) {
                // Checking the connection state failed
                NwServerLogger.error("Rollback failed: " + ex2.getMessage(), ex2);
            }
        }
    }

    @Override
    public boolean isClosed() {
        try {
            // A connection that has already been released counts as closed, and so does one whose
            // state cannot be read.
            if (dbConnect == null) {
                return true;
            }
            return dbConnect.isClosed();
        } catch (SQLException ex) {
            // Checking the connection state failed - treat as closed
            NwServerLogger.error("Rollback failed: " + ex.getMessage(), ex);
            return true;
        }
    }

    @Override
    /*
    Method: Close()
    Purpose: Close a connection that was checked out from the pool.
     */
    public void close() throws NwException {
        NwServerLogger.verbose(()-> String.format("Attempting to close connection: %s"
                , (dbConnect == null) ? null : Integer.toHexString(System.identityHashCode(dbConnect))));
        closeFromNwContext(false);
    }

    /*
    Method: getQueryTimeLimitLog
    Purpose: Returns the threshold for log entries for queries
     */
    @Override
    public int getQueryTimeLimitLog() {
        return queryTimeLimitLog;
    }

    /*
    Method: getQueryTimeLimitLogToTable
    Purpose: Return the threshold in ms for saving monitored query entries to the queryRun table.
     */
    @Override
    public int getQueryTimeLimitLogToTable() {
        return queryTimeLimitLogToTable;
    }

    @Override
    public void closeFromNwContext(boolean finalClose) throws NwException {

        // Repeated closes are no-ops once the connection has been released.
        if (dbConnect == null) {
            return;     //Already closed.
        }

        /*
        Release one assignment of this connection.
         */
        assignments--;

        // Releases the slot only when no other holder remains, unless this is a final close. A
        // connection cached in the context with pending changes is also kept open, so the
        // transaction survives until a closeFromNwContext(true) call breaks the lock.
        if ((assignments > 0 || (ctxCache && requiresCommit)) && !finalClose) {
            /*
            An exception to the rule: There are more than one reference to this connection
            so wait for the others to switch it off or it's locked into the Nw context (for use across
            multiple scopes when requiresCommit == true (uses diff rollback than other connections that went into the
            pool. When the context is closed, it will call closeFromContext with finalClose = false and will not
            since assignments == 0 && ctxCache && requiresCommit.
            Later break the lock on this connection by calling closeFromContext with finalClose == true.
             */
            return;
        }

        try {
            if (ConfigProperties.getTrackStack()) {
                connectionsList.remove(dbConnect);
            }

            // Uncommitted changes are rolled back before the connection goes back to the pool.
            // Otherwise the next borrower would inherit an open transaction, because the pool
            // hands out connections with autoCommit off.
            if (requiresCommit) {
                //Check for a leaky connection.
                if (dbConnect.isClosed()) {
                    NwServerLogger.error("Connection was closed - early close check in close");
                    // When the underlying connection is already closed, the method returns before
                    // the counter is decremented, so getConnectionCount stays one higher than the
                    // real number of checkouts.
                    dbConnect = null;
                    return;
                }
                if (!dbConnect.getAutoCommit()) {
                    try {
                        dbConnect.rollback();
                    } catch (SQLException ex) {
                        // 25P01 - no active SQL transaction
                        if (!StringUtils.equals(ex.getSQLState(), "25P01")) {
                            try {
                                dbConnect.close();
                            } finally {
                                cnt.decrementAndGet();
                                dbConnect = null;
                            }
                            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.UNABLE_TO_CLOSE_CONNECTION);
                        }
                    }
                }

                requiresCommit = false;
                changesList.clear();
                if (queryMap != null && queryMap.size() != 0) {
                    // The keys are copied first because query.close() is expected to call
                    // removeQuery, which changes queryMap while it is being walked.
                    List<NwDbQueryInterface> copyKeys = new ArrayList<>(queryMap.keySet());
                    for (NwDbQueryInterface entry : copyKeys) {
                        NwDbQueryInterface query = entry;
                        query.close();
                    }
                }
            }

            if (!dbConnect.isClosed()) {
                dbConnect.close();
            }
            int x = cnt.decrementAndGet();

            NwServerLogger.verbose(()-> "###  Connection Close ### " + cacheName + " cnt: " + x
                    + "connObject: " + Integer.toHexString(System.identityHashCode(dbConnect)));

            if (nwCtx != null) {
                NwServerLogger.verbose(()-> String.format("###  Connection associated context: %s  TxnId: %s",
                        nwCtx, nwCtx.getTransactionId()));
            }

            dbConnect = null;
        } catch (SQLException ex) {
            try {
                if (dbConnect != null && dbConnect.isClosed()) {
                    NwServerLogger.warning(()-> "Was closed during close: " + ex.getMessage(), ex);
                } else {
                    NwServerLogger.error(" failed to close: " + ex.getMessage(), ex);
                }
            } catch (SQLException ex2) {
                // Now failed to close connections
                NwServerLogger.error(" failed to clean up: " + ex2.getMessage(), ex2);
            }
            NwServerLogger.error("Unable to close connection - removing from list", ex);
        } finally {
            // This runs on every path past the early returns, including failure, so a
            // context-cached connection is always detached from its context under keyName.
            if (nwCtx != null && ctxCache) {
                nwCtx.removeConnection(keyName);        //Remove from context
            }
        }
    }


    @Override
    public NwContext getCtx() {
        return nwCtx;
    }

    @Override
    public boolean getRequiresCommit() {
        return requiresCommit;
    }

    @Override
    public NwDbConnection setRequiresCommit(String table, NwDbConnectionOperations operation) {
        // firstMutationTime is taken only on the first change since the last commit or rollback.
        // This lets checkForLongTxn measure from the start of the transaction.
        if (!requiresCommit) {
            firstMutationTime = System.currentTimeMillis();
        }
        // Operations are collected per table as a set, so repeating the same operation on a table
        // is recorded once.
        var tableOps = changesList.computeIfAbsent(table, k -> new HashSet<>());
        tableOps.add(operation);
        requiresCommit = true;
        return this;
    }

    @Override
    public Map<String, Set<NwDbConnectionOperations>> getChangesList() {
        return changesList;
    }

    @Override
    /*
    Method: addQuery
    Purpose: Track an in-flight query on this connection.
     */
    public void addQuery(NwDbQueryInterface query) {
        if (trackStmntStack) {
            // The per-query LeakDetails always has createdTime 0 and cached false. The stack is
            // captured only when statement tracking is on, to avoid the cost otherwise.
            queryMap.put(query, new NwDbJDBCConnection
                    .LeakDetails(NwUtilities.getStackTrace(2, 15), nwCtx, 0L, false));
        } else {
            queryMap.put(query, new NwDbJDBCConnection.LeakDetails(new ArrayList<StackTraceElement>(), nwCtx, 0L, false));
        }
    }

    @Override
    public void removeQuery(NwDbQueryInterface query) {
        queryMap.remove(query);
    }

    @Override
    public void assign() {
        assignments++;
    }

    @Override
    public void setCtxCacheOn() {
        ctxCache = true;
    }

    /*
    Method: setAutoCommit
    Purpose: Overrides the autocommit flag on the database connection - if the flag is available.
     */
    @Override
    public void setAutoCommit(boolean flag) throws NwException {
        try {
            dbConnect.setAutoCommit(flag);
        } catch (SQLException ex) {
            NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
        }
    }

    @Override
    public boolean dumpQueries(boolean isLeak) {
        boolean hasLeaks = false;
        for (var entryMap : queryMap.entrySet()) {
            hasLeaks = true;
            entryMap.getKey().dumpDetails(isLeak);
            logLeakDetails(entryMap.getValue(), false);
        }
        return hasLeaks;
    }

    private void checkForLongTxn() {
        if (getRequiresCommit()) {
            long timeDelta = System.currentTimeMillis() - firstMutationTime;
            // The threshold is in seconds and is converted to ms. The default of 600 gives 600000
            // ms, so a warning is logged once a transaction has been open for 10 minutes or more.
            long threshold = 1000 * ConfigProperties.getProperty(Long.class,
                    "LongTransactionThreshold", 600L);
            if (timeDelta >= threshold) {
                // This is a long running transaction
                double elapsedSeconds = timeDelta / 1000.0;
                NwServerLogger.warning(()-> String.format(
                        "LONGTXN: Long running mutation transaction detected, %f seconds since first mutation.",
                        elapsedSeconds));
            }
        }
    }

}
