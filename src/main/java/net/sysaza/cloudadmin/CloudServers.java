/*
 * Loads one server's configuration record from the znwServers metadata table and turns it into a
 * CloudServers object, keeping one object per server name in a static cache2k cache whose loader
 * is readServerData. The constructor copies each field from the BSON document with a default, sets
 * role flags from ServerInstructions, resolves credentials, validates by server type and then
 * filters the zone list. clearCache evicts entries and, when the running server's own record is
 * affected, reloads it and pushes its settings into ConfigProperties and the database connection
 * pool. The static initializer must build the cache before createSvrDetails can be called.
 */
package net.sysaza.cloudadmin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import net.sysaza.authentication.SecretManager;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Instances are filled only by the package-private constructor, and all fields are read through
 * getters; the static methods handle loading and caching.
 */
public class CloudServers {
	private String port;
	private String path;
	private String serverName;
	private String serverType;
	private String systemUser;
	private String authKey;
	private String authSecret;
	private String s3Bucket;
	private String s3Region;
	private String awsGenServer;
	private String defaultZone;
	private boolean appTest;
	private boolean authenticationServer;
	private boolean apiServer;
	private boolean genServer;
	private boolean reportingServer;
	private int genThreads;
	private boolean searchServer;
	private boolean workflowServer;
	private boolean schedulerServer;
	private boolean asyncJobProcessor;
	private boolean notificationServer;
	private int traceLimit;
	private String internalPort;
	private String authServer;
	/**
	 * Raw zone entries from the record; massageServerZones reads the Zone string of each one to
	 * fill enabledZones.
	 */
	private List<Document> znwServerZones;
	private String logLevel = "Error";
	/**
	 * Stays null when the record has no PublishSkipList; otherwise holds lowercased table schema
	 * names.
	 */
	private List<String> pubSkip = null;
	private String clientBuildS3;
	private String mQClusterName;
	private int auditBuffer;
	private boolean trackMemory = false;
	private boolean recordLbExeTime = false;
	private List<Document> keyValue;
	private String workLimitId;
	private boolean autoScalingEnabled;
	private int autoScalingCooldownPeriod;
	private int asyncGenAllWeight;
	private int asyncAgeUnit;
	private int asyncAgeWeight;
	private int asyncScaleInThreshold;
	private int asyncScaleOutThreshold;
	private int asyncScaleMaxThreshold;
	private int asyncScaleErrorThreshold;
	private int asyncScaleErrorWait;
	private int connectionPoolSize;
	private String release;
	/**
	 * Filled only by massageServerZones as the last step of the constructor, so it holds only
	 * zones that were neither disabled nor invalid at load time.
	 */
	private Set<String> enabledZones = new HashSet<>();

	public String getMQClusterName() {
		return mQClusterName;
	}

	public String getClientBuildS3() {
		return clientBuildS3;
	}

	/**
	 * Replaced as a whole by resetCache; every lookup and eviction goes through the current
	 * instance.
	 */
	private static Cache<String, CloudServers> svrDetCache = null;
	/**
	 * Single permit, so at most one clearCache call at a time reloads the running server's
	 * settings.
	 */
	private static Semaphore reloadSem = new Semaphore(1);

	/**
	 * Tells loadSingleData that the ServerName lookup key is a text field.
	 */
	private static final Map<String, NwDataFieldType> znwServersFieldType;
	static {
		// resetCache runs before znwServersFieldType is assigned, but that is fine because
		// building the cache does not call the loader; the map is set before any get can reach
		// readServerData.
		CloudServers.resetCache();
		znwServersFieldType = Map.of("ServerName", NwDataFieldType.TEXT);
	}

	public static void resetCache() {
		NwServerLogger.info(() -> "Resetting managed servers cache");
		// After the first reset, the old cache is emptied and closed before a new one takes its
		// place.
		if (svrDetCache != null) {
			svrDetCache.removeAll();
			svrDetCache.close();
		}
		// The empty anonymous subclass lets cache2k capture the generic key and value types.
		// Capacity comes from the ServerDBCache property (default 500). Entries never expire, so a
		// record changes only after it is evicted.
		svrDetCache = new Cache2kBuilder<String, CloudServers>() {// NOSONAR
		}.name("ServerDBCacheServers")
				.loader(CloudServers::readServerData)
				.entryCapacity(ConfigProperties.getProperty(Integer.class, "ServerDBCache", 500))
				.eternal(true).storeByReference(true).permitNullValues(false).build();
	}

	public String getAWSGenServer() {
		return awsGenServer;
	}

	 @NonNull
    public List<String> getServerZones() {
		 //get the list of enabled zones plus the test zones
		 final Set<String> enabledPlusTestZones = new HashSet<>();
		 // Taking the union in a set merges zones that are both enabled and listed as test zones;
		 // a new list is returned on each call, in no set order.
		 enabledPlusTestZones.addAll(enabledZones);
		 enabledPlusTestZones.addAll(ConfigProperties.getTestZones());
		 return new ArrayList<>(enabledPlusTestZones);
	}
	
	//build the list of valid/enabled zones from the server's zone entries.
	private void massageServerZones() {
		// With no zone entries the set stays empty, and getServerZones then returns only the test
		// zones.
		if (znwServerZones == null) {
			NwServerLogger.warning(() ->
			"massageServerZones(), znwServerZones is null.");

		} else {
			for (Document entry : znwServerZones) {
				// Each zone gets its own bootstrap context, which is closed after the lookup.
				try (NwContext nwCtx = NwSystemContext.getBootStrapCtx()) {
					CloudZones zoneToCheck = nwCtx.getTenantData().getZoneData(entry.getString("Zone"), true);
					
					// A zone is kept only if it is neither disabled nor invalid. A lookup that
					// throws is logged and that entry is skipped, so one bad zone does not stop
					// the others.
					if (!zoneToCheck.isDisabled() && !zoneToCheck.isInvalid()) {
						enabledZones.add(entry.getString("Zone"));
					}
				}	catch (NwException | CacheLoaderException e) {
					NwServerLogger.error(() ->
								"Invalid Zone: ", e);
				}
			}
		}
	}
	
	public static void clearCache(String key) {
		// A null or empty key clears every server; any other key evicts just that name.
		if (key == null || key.isEmpty()) {
			svrDetCache.clear();
			NwServerLogger.trace(() -> "Cleared all servers from cache.");
		} else {
			svrDetCache.remove(key);
			NwServerLogger.trace(() -> "Cleared server from cache - " + key);
		}

		try {
			// The reload runs only outside test mode, only when a server id is configured, and
			// only when everything was cleared or the key is this server's id. Example: clearing
			// "svrA" on server "svrB" only evicts the entry.
			if (!ConfigProperties.getIsTest() && (StringUtils.isEmpty(key) || StringUtils.equals(key, ConfigProperties.getServerId())) && !StringUtils.isEmpty(ConfigProperties.getServerId())) {
				// reset server log level
				try {
					reloadSem.acquire();
				} catch (InterruptedException ex) {
					NwServerLogger.fatal(() -> "Failed to acquire lock.", ex);
					// On interrupt the flag is restored and the method returns without reloading,
					// so settings stay as they were until the next clear.
					Thread.currentThread().interrupt(); // restore interrupted status
					return;
				}
				try {
					// The entry was just evicted, so this get runs the loader and reads the record
					// again from the table.
					CloudServers server = CloudServers.createSvrDetails(ConfigProperties.getServerId());
					if (server == null) {
						throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INVALID_SERVER_FAILED_TO_CREATE, ConfigProperties.getServerId());
					}
					ConfigProperties.setTraceLimit(server.getTraceLimit());
					ConfigProperties.setServerLogLevel(NwLevel.parse(server.getLogLevel()));
					ConfigProperties.setTrackStack(server.getTrackMemory());
					ConfigProperties.setRecordLbExeTime(server.getRecordLbExeTime());
					// The pool size is first stored in ConfigProperties and then read back for
					// setConnectionPool, so both always agree.
					ConfigProperties.setConnectionPoolSize(server.getConnectionPoolSize());
					ConfigProperties.setRelease(server.getRelease());
					NwDbConnection.setConnectionPool(ConfigProperties.getConnectionPoolSize(), -1);
					// Key/value overrides are applied last, after the fixed settings above.
					server.setCacheProperties();
				} finally {
					reloadSem.release();
				}
			}
		} catch (Exception ex) {
			NwServerLogger.trace(() -> "Unable to reset server log level after cache clear.");
		}
	}

	/**
	 * Copies each ServerKeyValue pair into ConfigProperties. A pair with an empty or missing key
	 * or value is skipped. The flag only decides whether the "nothing set" line is logged.
	 */
	public void setCacheProperties() {
		boolean set = false;
		if (keyValue != null && !keyValue.isEmpty()) {
			for (Document entry : keyValue) {
				String key = entry.getString("ServerKey");
				String value = entry.getString("ServerValue");
				if (!StringUtils.isAnyEmpty(key, value)) {
					ConfigProperties.setProperty(key, value);
					NwServerLogger.startup(() -> "Setting Property: " + key + " value: " + value);
					set = true;
				}
			}
		}
		if (!set) {
			NwServerLogger.startup(() -> "No Server Cache Properties to set.");
		}
	}

	public String getS3Bucket() {
		return this.s3Bucket;
	}

	public int getConnectionPoolSize() {
		return this.connectionPoolSize;
	}

	public String getS3Region() {
		return this.s3Region;
	}

	public int getTraceLimit() {
		return this.traceLimit;
	}

	public List<String> getPubSkip() {
		return this.pubSkip;
	}

	public boolean getAppTest() {
		return this.appTest;
	}

	public boolean isReportingServer() {
		return this.reportingServer;
	}

	public boolean getAuthenticationServer() {
		return this.authenticationServer;
	}

	public boolean getAsyncJobProcessor() {
		return this.asyncJobProcessor;
	}

	public boolean getSearchServer() {
		return this.searchServer;
	}

	public boolean getSchedulerServer() {
		return this.schedulerServer;
	}

	public boolean getNotificationServer() {
		return this.notificationServer;
	}

	public boolean getApiServer() {
		return this.apiServer;
	}

	public boolean getGenServer() {
		return this.genServer;
	}

	public int getGeThreads() {
		return this.genThreads;
	}

	public String getSystemUser() {
		return this.systemUser;
	}

	public String getLogLevel() {
		return this.logLevel;
	}
	
	public int getAuditBuffer() {
		return this.auditBuffer;
	}

	public String getWorkLimitId() {
		return this.workLimitId;
	}

	public boolean isAutoScalingEnabled() {
		return this.autoScalingEnabled;
	}

	public int getAutoScalingCooldownPeriod() {
		return this.autoScalingCooldownPeriod;
	}

	public int getAsyncGenAllWeight() {
		return this.asyncGenAllWeight;
	}

	public int getAsyncAgeUnit() {
		return this.asyncAgeUnit;
	}

	public int getAsyncAgeWeight() {
		return this.asyncAgeWeight;
	}

	public int getAsyncScaleInThreshold() {
		return this.asyncScaleInThreshold;
	}

	public int getAsyncScaleOutThreshold() {
		return this.asyncScaleOutThreshold;
	}

	public int getAsyncScaleMaxThreshold() {
		return this.asyncScaleMaxThreshold;
	}

	public int getAsyncScaleErrorThreshold() {
		return this.asyncScaleErrorThreshold;
	}

	public int getAsyncScaleErrorWait() {
		return this.asyncScaleErrorWait;
	}

	/**
	 * Create a server details object, but do not cache it.
	 */
	public static CloudServers createSvrDetailsNoCache(String svrNameIn) throws NwException {
		// An empty name returns null instead of querying; otherwise each call builds a new object
		// that the cache never sees.
		if (StringUtils.isEmpty(svrNameIn)) {
			return null;
		}
		return readServerData(svrNameIn);
	}

	/**
	 * Pick up a server details object - initialize (and cache) it if one does not
	 * exist already.
	 */
	public static CloudServers createSvrDetails(String svrNameIn) throws NwException {
		// An empty name returns null without touching the cache.
		if (StringUtils.isEmpty(svrNameIn)) {
			return null;
		}
		try {
			// On a miss, cache2k calls readServerData and stores the result. A loader exception
			// reaches here wrapped in CacheLoaderException and is wrapped again below.
			CloudServers server = svrDetCache.get(svrNameIn);
			// The cache does not allow null values, so this is only a defensive log.
			if (server == null) {
				NwServerLogger.warning(() -> "Found a null CloudServers value in cache for server name " + svrNameIn + ".");

			}
			return server;
		} catch (CacheLoaderException ex) {
			throw new NwSysCloudAdminException(ex, true, NwSysCloudAdminException.ErrorCode.UNABLE_TO_CREATE_SVR_DETAILS);
		}
	}


	private static CloudServers readServerData(String svr) throws NwException {
		CloudServers cldSvr = null;
		try (NwContext nwCtx = NwSystemContext.getBootStrapCtx(); MetadataQuery nwquery = new MetadataQuery()) {
			// Looks up znwServers by ServerName; only the first matching document is used.
			nwquery.loadSingleData(nwCtx, null, "znwServers", "ServerName", svr, BdmType.CLOUDAUTH, znwServersFieldType);
			if (!nwquery.hasNext()) {
				NwServerLogger.error(() -> "Invalid server: " + svr);
				// This exception is caught by the outer catch and rethrown as
				// UNABLE_TO_LOAD_SERVER, so callers never see INVALID_SERVER directly.
				throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INVALID_SERVER, svr);
			}

			Document doc = nwquery.getNextDocument();
			// The object takes its name from the document's ServerName field (empty if missing),
			// not from the lookup key.
			cldSvr = new CloudServers(doc, DataUtils.getDocString(doc, "ServerName", ""));
		} catch (Exception ex) {
			NwServerLogger.error(() -> "Unable to load server: " + ex.getMessage(), ex);
			throw new NwSysCloudAdminException(ex, true, NwSysCloudAdminException.ErrorCode.UNABLE_TO_LOAD_SERVER);
		}
		return cldSvr;
	}

	CloudServers(Document doc, String svr) throws NwException {
		try {
			this.port = DataUtils.getDocString(doc, "Port", "");
			this.internalPort = DataUtils.getDocString(doc, "InternalPort", "");
			this.path = DataUtils.getDocString(doc, "ServerPath", "");
			Object value = doc.get("ServerInstructions");
			// Role flags are set only when ServerInstructions is a list. If it is missing or has
			// another type, every role flag stays false.
			if (value != null && value instanceof List) {
				List<String> serverIns = NwDocumentUtils.safeTypeList((List<?>) value, String.class);
				processServerType(serverIns);
			}
			this.authServer = DataUtils.getDocString(doc, "AuthenticationServerName", "");
			this.awsGenServer = DataUtils.getDocString(doc, "AWSGen", "");
			this.release = DataUtils.getDocString(doc, "Release", "");
			this.znwServerZones = doc.getDocumentList("znwServerZones");
			this.mQClusterName = DataUtils.getDocString(doc, "MQClusterName", null);
			this.clientBuildS3 = DataUtils.getDocString(doc, "ClientBuildS3", "Error");
			this.logLevel = DataUtils.getDocString(doc, "LogLevel", "Error");
			this.systemUser = DataUtils.getDocString(doc, "SystemUser", "");
			this.serverType = DataUtils.getDocString(doc, "ServerType", "");
			this.s3Bucket = DataUtils.getDocString(doc, "S3Bucket", "");
			this.s3Region = DataUtils.getDocString(doc, "S3Region", "");
			// Missing numeric or boolean fields fall back to the given defaults, e.g. TraceLimit
			// 1000 and AuditBuffer 5000.
			this.traceLimit = doc.getInteger("TraceLimit", 1000);
			this.authKey = DataUtils.getDocString(doc, "AuthenticationKey", "");
			this.trackMemory = doc.getBoolean("TrackMemory", false);
			this.recordLbExeTime = doc.getBoolean("RecordLbExeTime", false);
			Object secret = doc.get("AuthenticationSecret");
			List<Document> listSkip = doc.getDocumentList("PublishSkipList");
			this.auditBuffer = doc.getInteger("AuditBuffer", 5000);
			// Without ServerWorkLimitId, the work limit id is the server's own name.
			this.workLimitId = DataUtils.getDocString(doc, "ServerWorkLimitId", svr);

			this.autoScalingEnabled = DataUtils.getDocBool(doc, "AutoScalingEnabled", false);
			this.autoScalingCooldownPeriod = DataUtils.getDocInt(doc, "AutoScalingCooldownPeriod", 120);
			this.asyncGenAllWeight = DataUtils.getDocInt(doc, "AsyncGenAllWeight", 10);
			this.asyncAgeUnit = DataUtils.getDocInt(doc, "AsyncAgeUnit", 60);
			this.asyncAgeWeight = DataUtils.getDocInt(doc, "AsyncAgeWeight", 1);
			this.connectionPoolSize = DataUtils.getDocInt(doc, "ConnectionPoolSize", 0);

			this.asyncScaleInThreshold = DataUtils.getDocInt(doc, "AsyncScaleInThreshold", 0);
			this.asyncScaleOutThreshold = DataUtils.getDocInt(doc, "AsyncScaleOutThreshold", 2);
			this.asyncScaleMaxThreshold = DataUtils.getDocInt(doc, "AsyncScaleMaxThreshold", 10);
			this.asyncScaleErrorThreshold = DataUtils.getDocInt(doc, "AsyncScaleErrorThreshold", 100);
			this.asyncScaleErrorWait = DataUtils.getDocInt(doc, "AsyncScaleErrorWait", 300);			

			this.defaultZone = doc.getString("DefaultZone");
			// RedisPath names another server record, which is loaded through the cache (possibly
			// running the loader again). Its path becomes the global distributed cache path, so
			// building this object changes ConfigProperties as a side effect.
			String redis = doc.getString("RedisPath");
			if (!StringUtils.isEmpty(redis)) {
				try {
					NwServerLogger.trace(() -> "Redis server is: " + redis);
					CloudServers server = CloudServers.createSvrDetails(redis);
					if (server == null) {
						throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.SERVER_NULL);
					}
					ConfigProperties.setDistCachePath(server.getPath());
				} catch (NwException e) {
					NwServerLogger.error(() -> "Invalid server for RedisPath.", e);
				}
			}

			if (listSkip != null) {
				this.pubSkip = new ArrayList<>();
				for (Document entry : listSkip) {
					// Entries without TableSchema add an empty string to the skip list.
					pubSkip.add(DataUtils.getDocString(entry, "TableSchema", "").toLowerCase());
				}
			}
			this.keyValue = doc.getDocumentList("ServerKeyValue");
			// Only a null type gets the default type name; an empty string is kept as is.
			if (serverType == null) {
				serverType = "Nextworld";
			}
			String secretName = DataUtils.getDocString(doc, "SecretName", "");
			// A SecretName takes precedence and replaces both the key and the secret with values
			// from the secret manager. Without one, a stored AuthenticationSecret is decrypted. If
			// neither is present, authSecret stays null.
			if (!StringUtils.isEmpty(secretName)) {
				SecretManager secMgr = SecretManager.getSecretManager(secretName);
				authKey = secMgr.getSecretKey();
				authSecret = secMgr.getSecret();
			} else if (secret != null) {
				authSecret = EncryptData.getDecryptedValue("AuthenticationSecret", secret);
			}

			try {
				this.genThreads = DataUtils.getDocInt(doc, "GenerationThreads", 0);
				// Thread counts must lie between 0 and 4; anything else, or an unreadable value,
				// becomes 0. Example: 6 gives 0, and 3 stays 3.
				if (genThreads < 0 || genThreads > 4) {
					genThreads = 0;
				}
			} catch (Exception ex) {
				genThreads = 0;
			}

			// The name is set before validate because its error messages include it.
			this.serverName = svr;
			this.validate();
			// Zones are checked only after validation passes, so an invalid record never triggers
			// zone lookups.
			massageServerZones();
		} catch (Exception ex) {
			// Any failure in the constructor, including validation errors, is rethrown as
			// INVALID_SERVER_WITH_EX_MSG with the server name.
			NwServerLogger.error(() -> "Server details record not found.");
			throw new NwSysCloudAdminException(ex, true, NwSysCloudAdminException.ErrorCode.INVALID_SERVER_WITH_EX_MSG, svr);
		}
	}

	public String getDefaultZone() {
		return defaultZone;
	}

	public boolean getTrackMemory() {
		return trackMemory;
	}

	public boolean getRecordLbExeTime() {
		return recordLbExeTime;
	}

	private void processServerType(List<String> typeList) {
		// Flags are only ever set to true, so repeated entries have no further effect and unknown
		// entries are ignored. All four test instructions set the same appTest flag.
		for (String entry : typeList) {
			switch (entry) {
				case "SCHEDULER":
					this.schedulerServer = true;
					break;
				case "GEN":
					this.genServer = true;
					break;
				case "APPTESTACTION":
				case "APPTESTACTIONV2":
				case "APPTEST":
				case "LOGICBLOCKTEST":
					this.appTest = true;
					break;
				case "ASYNC":
					this.asyncJobProcessor = true;
					break;
				case "SEARCH":
					this.searchServer = true;
					break;
				case "WORKFLOW":
					this.workflowServer = true;
					break;
				case "API":
					this.apiServer = true;
					break;
				case "AUTH":
					this.authenticationServer = true;
					break;
				case "NOTE":
					this.notificationServer = true;
					break;
				case "REPORTING":
					this.reportingServer = true;
					break;
				default:
					break;

			}
		}
	}

	public String getRelease() {
		return this.release;
	}

	public boolean getWorkflowServer() {
		return this.workflowServer;
	}

	public String getPort() {
		return this.port;
	}

	public String getInternalPort() {
		return this.internalPort;
	}

	public String getServerName() {
		return this.serverName;
	}

	public String getAuthServer() {
		return this.authServer;
	}

	public String getAuthKey() {
		return this.authKey;
	}

	public String getAuthSecret() {
		return this.authSecret;
	}

	public String getServerType() {
		return this.serverType;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * Matching on serverType is exact and case-sensitive; types not named here pass without any
	 * check. Each failed rule logs an error and then throws with its own error code.
	 */
	public void validate() throws NwException {
		if (StringUtils.equalsAny(serverType, "Nextworld", "Auth", "Generation",
			"Notify")) {
			validateNextworld();
			// For the four core types, a generation server also gets the zone check, which only
			// warns.
			if (this.genServer) {
				this.validateGeneration();
			}
		}
		if (StringUtils.equalsAny(serverType, "Git")
			&& StringUtils.isAnyEmpty(authKey, authSecret, port, path)) {
			NwServerLogger.error(() -> "AuthKey, AuthSecret, Port or Path cannot be blank"
				+ " for a GIT server type - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.BLANK_AUTH_DATA_GIT, serverName);
		}

		if (StringUtils.equalsAny(serverType, "Mail")
			&& StringUtils.isAnyEmpty(authKey, authSecret, port, path)) {
			NwServerLogger.error(() -> "AuthKey, AuthSecret, Port or Path cannot be blank"
				+ " for a Mail server type - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.BLANK_AUTH_DATA_MAIL, serverName);
		}

		if (StringUtils.equalsAny(serverType, "S3")
			&& StringUtils.isAnyEmpty(authKey, authSecret, s3Bucket, s3Region)) {
			NwServerLogger.error(() -> "AuthKey, AuthSecret, S3Bucket or S3Region cannot be blank"
				+ " for a S3 server type - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.BLANK_AUTH_DATA_S3, serverName);
		}

		if (StringUtils.equalsAny(serverType, "SMS")
			&& StringUtils.isAnyEmpty(authKey, authSecret)) {
			NwServerLogger.error(() -> "AuthKey, AuthSecret, Port or Path cannot be blank"
				+ " for a SMS server type - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.BLANK_AUTH_DATA_SMS, serverName);
		}

		if (StringUtils.equalsAny(serverType, "Search")
			&& StringUtils.isEmpty(path)) {
			NwServerLogger.error(() -> "Path cannot be blank for a SOLR search server type" + " - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.BLANK_PATH_SOLR, serverName);
		}
	}

	private void validateGeneration() {
		// A null or empty zone list only produces a warning, so the server still loads.
		if (this.znwServerZones == null || znwServerZones.isEmpty()) {
			NwServerLogger.warning(() ->
				"Gen Zones cannot be blank for a Nextworld gen server type"
					+ " - Server: " + serverName);
		}
	}

	private void validateNextworld() throws NwException {
		if (StringUtils.isEmpty(this.systemUser)) {
			NwServerLogger.error(() -> "System user cannot be blank for a" +
					" Nextworld server - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.SYSTEM_USER_BLANK, serverName);
		}
		// The authentication server may be blank only in test mode; the system user and internal
		// port are required in all cases.
		if (StringUtils.isEmpty(this.authServer) && !ConfigProperties.getIsTest()) {
			NwServerLogger.error(() -> "Authentication Server cannot be blank"
					+ " for a Nextworld server type - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.AUTH_SERVER_BLANK, serverName);
		}
		if (StringUtils.isEmpty(this.internalPort)) {
			NwServerLogger.error(() -> "Internal Port cannot be blank"
					+ " for a Nextworld server type - Server: " + serverName);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INTERNAL_PORT_BLANK, serverName);
		}
	}
}
