/*
 * Holds connection details for one database key, built from a znwDatabases record or from explicit
 * values, and shares them through a static cache2k cache. On a miss the cache loader first fills
 * simpleDbMap with every row of the table, but only while that map is empty; it then builds an
 * instance from the matching row, or falls back to a single-record metadata query.
 * createDbDetails(String) reads through the cache, and the overloads with explicit values build
 * instances directly and can store them. Each instance also carries server limits, join-collapse
 * overrides and blacklisted tables, read from ConfigProperties when it is constructed.
 */
package net.sysaza.cloudadmin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sysaza.authentication.SecretManager;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.io.CacheLoaderException;

/**
 * Database connection details, cached by database key.
 */
public class CloudDatabases implements Serializable {

    private static final String TABLE_NAME = "znwDatabases";
    // Defines the table entry for znwDatabases
    public static final Map.Entry<String, BdmType> DATABASES_TABLE_ENTRY = Map.entry(TABLE_NAME, BdmType.CLOUDAUTH);
    // Defines the field types for znwDatabases
    private static final Map<String, NwDataFieldType> DATABASES_FIELD_TYPE_MAP = Map.of();

    private String dbName;
    private String dbKeyName;
    private String user;
    private String dbPass;
    private String authDb;
    private String dbConnect;
    /**
     * Cache identifier: the database key for value-built instances, or "connect$name$user" with
     * ':' replaced by '-' for record-built ones.
     */
    private String dbCache;
    private String dbSchema;
    private String coreSchema;
    private String cloudSchema;
    private String secretName;
    private String cloudAuthSchema;
    private String cloudCentral;
    private String hostName;
    /**
     * The three schema cache keys are set only by the record constructor and stay null on
     * value-built instances.
     */
    private String coreCacheKey;
    private String cloudCacheKey;
    private String cloudAuthCacheKey;
    private int queryLogLimit;
    private int queryLogToTable;
    private int idleTimeout;
    /**
     * These starting values are always overwritten by setServerSettings, which also enforces a
     * 5000 minimum.
     */
    private int lockTimeout = 5000;
    private int lockTimeoutAsync = 5000;
    private int statementTimeout;
    private int statementTimeoutAsync;
    private boolean trackStmntStack = false;
    private boolean monitorqueries = false;
    /**
     * Field initializers run before either constructor body, so every instance re-reads and
     * re-parses these config properties.
     */
    private Map<Set<String>, Integer> joinCollpaseOverrides = setJoinCollapseOverrides();
    private Set<String> blackListedTables = setBlackListedTables();

    private String dbType;

    /**
     * Starts true; the value constructor always clears it, while the record constructor clears it
     * only for the exact type "PostgreSQL".
     */
    private boolean isMongo = true;

    // This SimpleDbMap will load all DatabaseKeys in the znwDatabases table
    private static Map<String, Document> simpleDbMap = new ConcurrentHashMap<>();

    // Implemented as a cache
    private static Cache<String, CloudDatabases> dbDetCache = null;

    public static final String DATABASE_KEY = "DatabaseKey";
    public static final String URL_KEY = "URL";

    public static final Map<String, NwDataFieldType> ZNW_DATABASES_FIELD_TYPES = Map.of(
            DATABASE_KEY, NwDataFieldType.TEXT
    );

    static {
        // Builds the cache when the class is initialized, so dbDetCache is non-null before any
        // static method uses it.
        resetCache();
    }

    /**
     * Replaces the whole cache; callers holding the old instance see it closed.
     */
    public static void resetCache() {

        // Null only on the first call, from the static initializer.
        if (dbDetCache != null) {
            dbDetCache.removeAll();
            // simpleDbMap is cleared together with the cache so that the new loader bulk-reloads
            // the table on its next miss.
            simpleDbMap.clear();
            dbDetCache.close();
        }

        // The empty braces create an anonymous subclass so cache2k can read the key and value
        // types. Entries never expire, capacity comes from ServerDBCache (default 500), and null
        // values are refused, so the loader must either return an instance or throw.
        dbDetCache = new Cache2kBuilder<String, CloudDatabases>() {
        }
            .name("ServerDBCachedatabase")
            .loader((key) -> {
                // The bootstrap context is opened for each load and closed when the loader returns
                // or throws.
                try (NwContext nwCtx = NwSystemContext.getBootStrapCtx()) {

                    // Step 1: DB Load - retrieves all DatabaseKeys in znwDatabases table
                    // Action: Fill in the simpleDbMap with the DatabaseKeys from the znwDatabases table.
                    if (simpleDbMap.isEmpty()) {

                        // Creating a query to retrieve all DatabaseKeys from the znwDatabases table
                        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                             NwDbQueryResultSet resultSet =
                                     new NwDbQueryStatementLowLevelBuilder(nwCtx, DATABASES_TABLE_ENTRY)
                                             .setStreamMode(true)
                                             .setFilterCriteria(new Document())
                                             .setFieldTypeMap(DATABASES_FIELD_TYPE_MAP)
                                             .build()
                                             .execute(conn)
                        ) {
                            // Rows are streamed; a later row with the same DatabaseKey replaces an
                            // earlier one.
                            while (resultSet.hasNext()) {
                                // Each record is keyed on its DatabaseKey
                                final Document row = resultSet.next();
                                simpleDbMap.put(row.getString(DATABASE_KEY), row);
                            }
                        } catch (NwException ex) {
                            NwServerLogger.error("Failed to load DB's: " + ex.getMessage(), ex);
                            // Rethrown so the cache reports the failure, which
                            // createDbDetails(String) turns into an NwException.
                            throw ex;
                        }
                    }

                    // Step 2: Returns instance of all database information from simplemap
                    final Document docGet = simpleDbMap.get(key);
                    // A hit in the bulk-loaded map avoids a second database round trip.
                    if (docGet != null) {
                        return new CloudDatabases(docGet, docGet.getString(DATABASE_KEY));
                    }

                    // Step 3:  Fall back approach - only reached if the key was not found in simpleDbMap
                    try (MetadataQuery nwquery = new MetadataQuery()) {
                        nwquery.loadSingleData(nwCtx, null, TABLE_NAME, DATABASE_KEY, key, BdmType.CLOUDAUTH, ZNW_DATABASES_FIELD_TYPES);
                        // No record for the key: the info log and the INVALID_DATABASE error both
                        // carry the tenant and zone of the bootstrap context.
                        if (!nwquery.hasNext()) {
                            final String errMsg = "Invalid database: " + key + "; tenant [" + nwCtx.getTenant() + "] and zone [" + nwCtx.getZone() + "]";
                            NwServerLogger.info(() -> errMsg);
                            throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INVALID_DATABASE, key, nwCtx.getTenant(), nwCtx.getZone());
                        }
                        final Document doc = nwquery.getNextDocument();
                        // A record found here is not added to simpleDbMap; only the built instance
                        // is cached.
                        return new CloudDatabases(doc, doc.getString(DATABASE_KEY));
                    }
                }
            })
            .entryCapacity(ConfigProperties.getProperty(Integer.class, "ServerDBCache", 500))
            .eternal(true)
            .storeByReference(true)
            // Null values are not allowed
            .permitNullValues(false)
            .build();
    }

    /**
     * Parses bracketed groups whose last token is an integer. For example, "[A, B, 4] [C,D,E,2]"
     * becomes {A,B}→4 and {C,D,E}→2. A repeated name inside a group, a repeated group, or a
     * non-integer last token throws; setJoinCollapseOverrides catches that. Text outside the
     * brackets is ignored.
     */
    private static Map<Set<String>, Integer> processJoinCollapseString(final String inString) {
        if (StringUtils.isEmpty(inString)) {
            return new HashMap<>();
        }

        NwServerLogger.trace(() -> "Join collapse string is: " + inString);

        // All whitespace is removed first, so table names and numbers never keep spaces.
        final String wholeString = inString.replaceAll("\\s", "");
        final List<String> bracketedStrings = new LinkedList<>();
        // The reluctant ".*?" matches each bracket pair on its own instead of one span from the
        // first '[' to the last ']'.
        final Matcher matcher = Pattern.compile("\\[.*?\\]").matcher(wholeString);

        while (matcher.find()) {
            bracketedStrings.add(matcher.group());
        }

        final Map<Set<String>, Integer> mappedTables =
            bracketedStrings.stream()
                .map(s -> StringUtils.mid(s, 1, s.length() - 2))
                .map(s -> s.split(","))
                .collect(Collectors.toMap(
                    tokens -> Set.of(Arrays.copyOfRange(tokens, 0, tokens.length - 1)),
                    tokens -> Integer.parseInt(tokens[tokens.length - 1])
                ));

        NwServerLogger.trace(() -> "Join collapse string map is: " + mappedTables);

        return mappedTables;
    }

    /**
     * Any parsing failure is logged and replaced by an empty map, so bad config never stops
     * construction.
     */
    private static Map<Set<String>, Integer> setJoinCollapseOverrides() {
        try {
            return processJoinCollapseString(ConfigProperties.getProperty(String.class, "JoinCollapseTables", ""));
        } catch (final Exception e) {
            NwServerLogger.error("Join collpase error: ", e);
            return new HashMap<>();
        }
    }

    /**
     * Returns an immutable empty set for empty input, otherwise a mutable HashSet of the
     * comma-separated names, each trimmed.
     */
    private static Set<String> processBlackListedTablesString(final String blackListedTables) {
        if (StringUtils.isEmpty(blackListedTables)) {
            return Collections.emptySet();
        }

        final String[] blackListedTales = blackListedTables.split(",");
        final Set<String> result = new HashSet<>();
        for (final String table : blackListedTales) {
            result.add(table.trim());
        }

        return result;
    }

    /**
     * The default list is used only when BlackListedTables is not configured.
     */
    private static Set<String> setBlackListedTables() {
        try {
            return processBlackListedTablesString(ConfigProperties.getProperty(String.class, "BlackListedTables",
                "DataItems,TableSchemas,Applications,LogicBlocks"));
        } catch (final Exception e) {
            NwServerLogger.error("Black listed tables error: ", e);
            return Collections.emptySet();
        }
    }

    /**
     * Returns the instance's own map, not a copy.
     */
    public Map<Set<String>, Integer> getJoinCollpaseOverrides() {

        return joinCollpaseOverrides;
    }

    public Set<String> getBlackListedTables() {

        return blackListedTables;
    }

    public String getDbCache() {
        return dbCache;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public String getCloudCentral() {
        return cloudCentral;
    }

    public String getCoreSchema() {
        return coreSchema;
    }

    public String getCloudAuthSchema() {
        return cloudAuthSchema;
    }

    /**
     * Only affects later refreshCredentials calls.
     */
    public void setSecretName(final String secretName) {
        this.secretName = secretName;
    }

    /**
     * Reloads the user and password from the secret manager, if a secret name is set.
     *
     * @throws NwException if the secret can't be retrieved
     */
    public void refreshCredentials() throws NwException {
        // Without a secret name, the current user and password are kept as they are.
        if (StringUtils.isEmpty(secretName)) {
            return;
        }

        final SecretManager secMgr = SecretManager.getSecretManager(secretName, false, true);
        this.user = secMgr.getSecretKey();
        this.dbPass = secMgr.getSecret();
    }

    /**
     * A null or empty key clears everything, which forces a full table reload on the next miss.
     */
    public static void clearCache(final String key) {
        if (key == null || key.isEmpty()) {
            dbDetCache.clear();
            simpleDbMap.clear();
            NwServerLogger.trace(() -> "Cleared all databases from cache ");
        } else {
            dbDetCache.remove(key);
            // Removing one key leaves simpleDbMap non-empty, so the next load for this key takes
            // the single-record fallback query instead of the bulk reload.
            simpleDbMap.remove(key);
            NwServerLogger.trace(() -> "Cleared database from cache - " + key);
        }
    }

    /**
     * Loads through the cache on a miss; a loader failure arrives wrapped in CacheLoaderException
     * and is converted to NwException.
     */
    public static CloudDatabases createDbDetails(final String dbNameIn) throws NwException {
        try {
            return dbDetCache.get(dbNameIn);
        } catch (final CacheLoaderException ex) {
            throw new NwException(ex, true);
        }
    }

    public static CloudDatabases createDbDetails(
            final String dbKey,
            final String dbNameIn,
            final String userIn,
            final String pwdIn,
            final String dbConnect,
            final boolean addToCache) {

        // "INVALID-TYPE" fills the cloud schema when the caller gives none.
        return createDbDetails(dbKey, dbNameIn, userIn, pwdIn, dbConnect, "INVALID-TYPE", addToCache);
    }

    public static CloudDatabases createDbDetails(
            final String dbKey,
            final String dbNameIn,
            final String userIn,
            final String pwdIn,
            final String dbConnect,
            final String cloudSchema,
            final boolean addToCache) {

        // peek checks the cache without calling the loader. An instance cached under dbNameIn is
        // returned as is, and all the other arguments are ignored.
        final CloudDatabases dbCache = dbDetCache.peek(dbNameIn);
        if (dbCache != null) {
            return dbCache;
        }

        return new CloudDatabases(dbKey, dbNameIn, userIn, pwdIn, dbConnect, cloudSchema, addToCache);
    }

    CloudDatabases(
            final String dbKey,
            final String dbNameIn,
            final String userIn,
            final String pwdIn,
            final String dbConnect,
            final String cloudSchema,
            final boolean addToCache) {

        this.dbName = dbNameIn;
        this.dbKeyName = dbKey;
        // Here the cache identifier is just the key, not the derived string that the record
        // constructor builds.
        this.dbCache = dbKey;
        this.dbSchema = "INVALID-TYPE";
        this.cloudSchema = cloudSchema;
        this.coreSchema = "INVALID-TYPE";
        this.cloudCentral = "INVALID-TYPE";
        this.cloudAuthSchema = ConfigProperties.getCloudAuthSchema();
        this.user = userIn;
        this.dbPass = pwdIn;
        this.dbConnect = dbConnect;
        this.hostName = dbConnect.replace("jdbc:postgresql://", "");
        this.hostName = this.hostName.replace(":5432", "");
        if (addToCache) {
            // Stored under dbNameIn, so later peek or get calls by that name return this instance.
            dbDetCache.put(dbNameIn, this);
        }

        isMongo = false;
        // Get server setting for limits.
        setServerSettings();
    }

    /**
     * Both lock timeouts have a 5000 floor, so a configured LockTimeOut of 2000 becomes 5000. The
     * async lock timeout defaults to 30000, not the field's starting 5000.
     */
    private void setServerSettings() {
        // Get server setting for limits.
        queryLogLimit = ConfigProperties.getProperty(Integer.class, "QueryTimingLimitLogging", 0);
        queryLogToTable = ConfigProperties.getProperty(Integer.class, "QueryTimingLimitLogToTable", 0);
        lockTimeout = ConfigProperties.getProperty(Integer.class, "LockTimeOut", 5000);
        lockTimeoutAsync = ConfigProperties.getProperty(Integer.class, "LockTimeOutAsync", 30000);
        if (lockTimeout < 5000) lockTimeout = 5000;
        if (lockTimeoutAsync < 5000) lockTimeoutAsync = 5000;

        idleTimeout = ConfigProperties.getProperty(Integer.class, "IdleConnectionTimeout", 7200000);
        statementTimeoutAsync =
                ConfigProperties.getProperty(Integer.class, "AsyncStatementTimeout", 300000);
        statementTimeout = ConfigProperties.getProperty(Integer.class, "StatementTimeout", 30000);
        trackStmntStack = ConfigProperties.getProperty(Boolean.class, "DBStatementStack", false);
    }

    /**
     * Builds the database details from a znwDatabases record.
     *
     * @param doc      The database record
     * @param dbNameIn The database key
     * @throws NwException if the record is invalid or the password can't be decrypted
     */
    CloudDatabases(final Document doc, final String dbNameIn) throws NwException {
        // Any exception in this block, including the decrypt error thrown below, is logged and
        // wrapped as INVALID_DB_RECORD.
        try {
            this.dbKeyName = dbNameIn;
            this.dbName = DataUtils.getDocString(doc, "Database", "");
            this.user = DataUtils.getDocString(doc, "User", "");
            this.dbConnect = DataUtils.getDocString(doc, URL_KEY, "");
            this.hostName = dbConnect.replace("jdbc:postgresql://", "");
            this.hostName = hostName.replace(":5432", "");

            this.dbSchema = DataUtils.getDocString(doc, "DbSchema", "");
            this.coreSchema = DataUtils.getDocString(doc, "CoreSchema", "");
            this.cloudSchema = DataUtils.getDocString(doc, "CloudSchema", "");
            this.cloudAuthSchema = DataUtils.getDocString(doc, "CloudAuthSchema", "");
            // Record-built instances always use "cloud", while value-built ones use
            // "INVALID-TYPE".
            this.cloudCentral = "cloud";

            // set db monitoring flag
            this.monitorqueries = doc.getBoolean("MonitorQueries", false);
            // Get server setting for limits.
            setServerSettings();

            // Must run before cloudAuthCacheKey is built, so that the key uses the fallback
            // schema.
            if (StringUtils.isEmpty(cloudAuthSchema)) {
                cloudAuthSchema = cloudSchema;
            }

            //Getting DB Type
            dbType = DataUtils.getDocString(doc, "DatabaseType", "");
            if (StringUtils.equals(dbType, "PostgreSQL")) {
                isMongo = false;
            }

            // check for db secrets
            this.secretName = DataUtils.getDocString(doc, "SecretName", "");
            // With a secret name, the secret's key and value replace the record's User and
            // password; dbCache below then uses that secret user.
            if (!StringUtils.isEmpty(secretName)) {

                final SecretManager secMgr = SecretManager.getSecretManager(secretName);
                this.user = secMgr.getSecretKey();
                this.dbPass = secMgr.getSecret();
            } else {
                try {
                    final Object encryptPwd = doc.get("DatabasePassword");
                    // A record with no password field gets an empty password, not an error.
                    if (encryptPwd != null) {
                        this.dbPass = EncryptData.getDecryptedValue("DatabasePassword", encryptPwd, this.dbKeyName);
                    } else {
                        this.dbPass = "";
                    }
                } catch (final Exception ex) {
                    NwServerLogger.error("Unable to decrypt DB password: " + dbNameIn);
                    throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.UNABLE_TO_DECRYPT_DB_PW, dbNameIn);
                }
            }
            this.authDb = DataUtils.getDocString(doc, "AuthDB", "");

            NwServerLogger.verbose(() -> "Lock Timeout: " + lockTimeout + "Lock Timeout Async: " + lockTimeoutAsync +
                " Statement timeout: " + statementTimeout + " Statement Timeout Async: " + statementTimeoutAsync +
                " idle in txn: " + idleTimeout);

            this.dbCache = dbConnect + "$" + dbName + "$" + user;
            this.dbCache = StringUtils.replace(dbCache, ":", "-");

            // Unlike dbCache, these keys keep their colons.
            this.coreCacheKey = dbConnect + "$" + dbName + "$" + coreSchema;
            this.cloudCacheKey = dbConnect + "$" + dbName + "$" + cloudSchema;
            this.cloudAuthCacheKey = dbConnect + "$" + dbName + "$" + cloudAuthSchema;
        } catch (final Exception ex) {
            NwServerLogger.error("CloudDatabases initialization failed for : " + dbNameIn + " Ex: " + ex.getMessage(), ex);
            throw new NwSysCloudAdminException(ex, NwSysCloudAdminException.ErrorCode.INVALID_DB_RECORD, dbNameIn);
        }
    }

    /**
     * Null for instances built from explicit values.
     */
    public String getCoreCacheKey() {

        return coreCacheKey;
    }

    public String getCloudCacheKey() {

        return cloudCacheKey;
    }

    public String getCloudAuthCacheKey() {

        return cloudAuthCacheKey;
    }

    public boolean isTrackStmntStack() {
        return trackStmntStack;
    }

    public int getQueryLogToTable() {

        return queryLogToTable;
    }

    public int getQueryLogLimit() {

        return queryLogLimit;
    }

    public String getDbName() {

        return dbName;
    }

    public String getDbKeyName() {

        return dbKeyName;
    }

    /**
     * Returns the decrypted password or the secret value.
     */
    public String getPwd() {
        return dbPass;
    }

    public String getDbType() {
        return dbType;
    }

    public String getUser() {
        return user;
    }

    public String getAuthdb() {
        return authDb;
    }

    public String getHostName() {
        return hostName;
    }

    public String getCloudSchema() {
        return cloudSchema;
    }

    public String getDbConnect() {
        return dbConnect;
    }

    public boolean getIsMongo() {
        return isMongo;
    }

    public boolean getMonitorQueries() {
        return monitorqueries;
    }

    public int getIdleTimeout() {

        return idleTimeout;
    }

    /**
     * Checks ConfigProperties on each call to pick the async or normal value.
     */
    public int getLockTimeout() {
        if (!ConfigProperties.isAsyncServer()) {
            return lockTimeout;
        }
        return lockTimeoutAsync;
    }

    /**
     * Checks ConfigProperties on each call, like getLockTimeout; async servers get
     * AsyncStatementTimeout (default 300000).
     */
    public int getStatementTimeout() {
        if (ConfigProperties.isAsyncServer()) {
            return statementTimeoutAsync;
        }
        return statementTimeout;
    }
}
