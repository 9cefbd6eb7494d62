/*
 * Builds an in-memory view of one zone from its row in the zone table. The constructor reads
 * flags, paths, generation stamps and the server list, and builds connection details for the
 * tenant, core, cloud admin, central, release and auth databases. The zone named System skips the
 * document instead: it builds one connection from bootstrap configuration, with credentials from
 * config properties or a secret manager, and shares it across all six fields. A document flagged
 * as a zone map is swapped for the row of its target zone, fetched by getZone, which also runs
 * processZone to mark bad rows Invalid. The static getters expose the table identity and field
 * types to query builders, and zonesCompatible orders the releases of two loaded zones.
 */
package net.sysaza.cloudadmin;

import java.util.List;
import java.util.Map;

import net.sysaza.authentication.SecretManager;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class delivers basic functionality to work with a zone.
 */
public class CloudZones {
	/**
	 * The name of the zone table.
	 */
	private static final String TABLE_NAME = "znwZones";
	/**
	 * This is the table type.
	 */
	private static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;
	/**
	 * Field holding the zone key.
	 */
	public static final String ZONE_KEY = "Zone";
	/**
	 * Table name and table type of the zone table.
	 */
	public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);
	/**
	 * Field holding the zone proxy host.
	 */
	public static final String ZONE_PROXY_HOST = "ZoneProxyHost";
	/**
	 * Field holding the external connect notification setting.
	 */
	public static final String NOTIFY_EXT_CONNECT = "NotifyExtConnect";
	/**
	 * Map used for FieldTypes linked to fields
	 */
	public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of("nwTenantStripe", NwDataFieldType.TEXT, ZONE_KEY, NwDataFieldType.TEXT, "Disabled",
			NwDataFieldType.TRUEFALSE);

	public static String getTableName() {
		return TABLE_NAME;
	}

	public static BdmType getTableType() {
		return TABLE_TYPE;
	}

	/**
	 * Returns the shared entry built once by Map.entry, which cannot be modified, so callers
	 * cannot change the name or type through it.
	 */
	public static Map.Entry<String, BdmType> getTableEntry() {
		return TABLE_ENTRY;
	}

	/**
	 * The map comes from Map.of and is unmodifiable; getZone hands it to its query builder to type
	 * the tenant stripe, zone key and Disabled fields.
	 */
	public static Map<String, NwDataFieldType> getFieldTypeMap() {
		return FIELD_TYPE_MAP;
	}

	private String zoneName;
	private String reportingServer;
	private CloudDatabases dbDetls;
	private CloudDatabases dbDetlsCore;
	private String baseLife;
	/**
	 * Set only in the non-System branch of the constructor; for the System zone it stays null, and
	 * getServerByType expects it to be set.
	 */
	private List<Document> serverList = null;
	/**
	 * Replaced by NONE at the end of construction when the document gives no proxy host; only the
	 * System zone keeps the empty default.
	 */
	private String zoneProxyHost = "";
	private String notifyConnect = "";
	private String gitBranch = "";
	private CloudDatabases dbDetlsCloud;
	private CloudDatabases dbDetlsCloudRelease;
	private CloudDatabases dbDetlsCloudAuth;
	private CloudDatabases dbDetlsCloudCentral;
	private String genDeployFolder = "";
	private String serverZonePath;
	private String clientPath = "";
	private boolean devZone = false;
	private boolean restricted = false;
	/**
	 * The constructor reads it with 9999 as the fallback; the System zone keeps 0.
	 */
	private int maxCustomVersion = 0;
	private String attachmentPath;
	/**
	 * Only the System zone keeps this true default; every other zone takes Active from its own
	 * document, with false as the fallback, even when it maps to another zone.
	 */
	private boolean active = true;
	private String clientURL = "";
	private boolean invalid = false;
	private boolean disabled = false;
	private boolean allowClearing = false;
	private String release;
	private boolean disableAudit;
	private boolean skipAuto = false;
	private boolean allowDataGeneration = false;
	private boolean enforceDIFamilyFilter;
	private boolean excludeTranslations;
	/**
	 * Becomes the MirrorZone when one is given, else the target zone of a zone map, else the
	 * zone's own name.
	 */
	private String generationZoneKey;
	/**
	 * Epoch milliseconds produced by setGenStamp from ZoneGenBlockStamp, and from ZoneGenStamp for
	 * appStamp; 0 means the date was absent or could not be parsed.
	 */
	private long blockStamp = 0;
	private long appStamp = 0;
	private boolean appGenFail = false;
	private boolean blockGenFail = false;
	private boolean blockGenAuto = false;
	private boolean appGenAuto = false;

	public String getRelease() {
		return release;
	}

	public boolean isAllowClearing() {
		return allowClearing;
	}

	public boolean getDisableAudit() {
		return disableAudit;
	}

	public boolean isAppGenAuto() {
		return appGenAuto;
	}

	public long getBlockStamp() {
		return blockStamp;
	}

	public long getAppStamp() {
		return appStamp;
	}

	public boolean isAppGenFail() {
		return appGenFail;
	}

	public boolean isBlockGenFail() {
		return blockGenFail;
	}

	public boolean isBlockGenAuto() {
		return blockGenAuto;
	}

	public String getReportingServer() {
		return reportingServer;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public int getMaxCustomVersion() {
		return maxCustomVersion;
	}

	/**
	 * A secured context always reports false, whatever is stored; otherwise the stored flag is
	 * returned, which the constructor already forces to false unless the zone name starts with
	 * SvrTest.
	 */
	public boolean getDevZone(NwContext nwCtx) {
		if (nwCtx.isSecuredZone()) {
			return false;
		} else {
			return devZone;
		}
	}

	public String getGenerationZoneKey() {
		return generationZoneKey;
	}

	public boolean getActive() {
		return active;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public boolean isSkipAuto() {
		return skipAuto;
	}

	public boolean isDataGenerationAllowed() {
		return allowDataGeneration;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public String getServerZonePath() {
		return serverZonePath;
	}

	public String getClientPath() {
		return clientPath;
	}

	public String getGenDeployFolder() {
		return genDeployFolder;
	}

	public String getGitBranch() {
		return gitBranch;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Autoboxes the primitive field, so the result is never null.
	 */
	public Boolean isInvalid() {
		return invalid;
	}

	public boolean isExcludeTranslations() {
		return excludeTranslations;
	}

	/**
	 * Overrides the lifecycle name that was passed to the constructor.
	 */
	public void setBaseLifecycle(String life) {
		this.baseLife = life;
	}

	/**
	 * A null or empty stored URL falls back to the fixed default below; this applies to the System
	 * zone and to documents without ClientURL.
	 */
	public String getClientURL() {
		if (StringUtils.isEmpty(clientURL)) {
			return "https://apps.cloud.example";
		} else {
			return clientURL;
		}
	}

	public CloudDatabases getDbDetlsCloudRelease() {
		return dbDetlsCloudRelease;
	}

	public CloudDatabases getDbDetlsCloudAuth() {
		return dbDetlsCloudAuth;
	}

	public CloudDatabases getDbDetlsCloudCentral() {
		return dbDetlsCloudCentral;
	}

	/**
	 * Both tenant database names are read with getString, which yields null when the field is
	 * missing; for a non-System zone that is not a zone map, a null core name leads the main
	 * constructor to throw TENANT_DB_EMPTY.
	 */
	CloudZones(String key, Document doc) throws NwException {
		this(key, doc.getString("TenantDatabase"), doc.getString("TenantCoreDatabase"), doc, "base",
				"_base");
	}

	CloudZones(String zoneIn, String dbNameIn, String dbNameCoreIn, Document zoneData, String baseLifeIn, String baseTenant) throws NwException {
		// The System zone uses the bootstrap database configuration for all databases
		if (zoneIn.equals("System")) {
			String user;
			String pwd;
			String secretName = null;

			zoneName = zoneIn;
			generationZoneKey = zoneIn;
			serverZonePath = zoneIn;

			// Credentials come either from plain config properties or, when bootstrap uses AWS,
			// from the secret named in config; an empty name throws SECRET_NAME_EMPTY before any
			// lookup happens.
			if (!ConfigProperties.isUseAwsForBootstrap()) {
				user = ConfigProperties.getUser();
				pwd = ConfigProperties.getPwd();
			} else {
				secretName = ConfigProperties.getBootstrapSecretName();
				// A final copy is needed because the logging lambda can only capture effectively
				// final variables, and secretName is reassigned after it is declared.
				String finalSecretName = secretName;
				NwServerLogger.info(() -> "Using secret manager: " + finalSecretName);
				if (StringUtils.isEmpty(secretName)) {
					throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.SECRET_NAME_EMPTY);
				}
				var secretManager = SecretManager.getSecretManager(secretName, true, false);
				user = secretManager.getSecretKey();
				pwd = secretManager.getSecret();
			}

			baseLife = baseLifeIn;
			final String dbConnect = ConfigProperties.getConnectDb();
			final String dbKey = ConfigProperties.getDbKey();

			dbDetls = CloudDatabases.createDbDetails(dbKey, dbNameIn, user, pwd, dbConnect, true);
			// All six detail fields point at one object, so any change made through one getter
			// shows through every other.
			dbDetlsCore = dbDetls;
			dbDetlsCloud = dbDetls;
			dbDetlsCloudRelease = dbDetls;
			dbDetlsCloudAuth = dbDetls;
			dbDetlsCloudCentral = dbDetls;
			// The secret name is recorded on the shared details only in the secret-manager case;
			// with config credentials it is left unset.
			if (ConfigProperties.isUseAwsForBootstrap()) {
				dbDetls.setSecretName(secretName);
			}
		} else {
			zoneName = zoneIn;
			baseLife = baseLifeIn;
			final boolean isMappedZone = DataUtils.getDocBool(zoneData, "IsZoneMap", false);

			// Active is read from the original document before any mapping, so a zone map keeps
			// its own active flag rather than its target's.
			active = DataUtils.getDocBool(zoneData, "Active", false);

			// For a zone map, every later setting and both tenant database names come from the
			// target zone's row, and getZone throws INVALID_ZONE_FOR_TENANT when that row is
			// missing. Example: zone A with IsZoneMap true and MappedZone B takes its paths, flags
			// and databases from B, while zoneName stays A.
			if (isMappedZone) {
				final String mappedZone = DataUtils.getDocString(zoneData, "MappedZone", "");
				zoneData = getZone(mappedZone, baseTenant);
				this.generationZoneKey = mappedZone;
				dbNameCoreIn = DataUtils.getDocString(zoneData, "TenantCoreDatabase", "");
				dbNameIn = DataUtils.getDocString(zoneData, "TenantDatabase", "");
			} else {
				this.generationZoneKey = zoneName;
			}

			serverList = zoneData.getDocumentList("znwServerList");
			zoneProxyHost = DataUtils.getDocString(zoneData, ZONE_PROXY_HOST, "");
			notifyConnect = DataUtils.getDocString(zoneData, NOTIFY_EXT_CONNECT, "");
			restricted = DataUtils.getDocBool(zoneData, "RestrictedZone", false);
			devZone = DataUtils.getDocBool(zoneData, "DevZone", false);
			// The dev flag survives only for zone names starting with SvrTest, ignoring case; on
			// any other zone a stored true is discarded.
			if (devZone && !StringUtils.startsWithIgnoreCase(zoneName, "SvrTest")) {
				devZone = false;
			}
			maxCustomVersion = DataUtils.getDocInt(zoneData, "MaxCustomizationVersion", 9999);
			serverZonePath = DataUtils.getDocString(zoneData, "ServerZonePath", "");
			clientPath = DataUtils.getDocString(zoneData, "ClientPath", "");
			attachmentPath = DataUtils.getDocString(zoneData, "AttachmentPath", "");
			clientURL = DataUtils.getDocString(zoneData, "ClientURL", "");
			release = DataUtils.getDocString(zoneData, "Release", "");
			// A target row fetched by getZone has already been through processZone, so for a zone
			// map this flag also reflects missing database names or an underscore in the target's
			// name.
			invalid = zoneData.getBoolean("Invalid", false);
			disabled = zoneData.getBoolean("DisabledZone", false);
			allowClearing = zoneData.getBoolean("AllowClearing", false);
			disableAudit = zoneData.getBoolean("NateAuditDisabled", false);
			skipAuto = zoneData.getBoolean("SkipAutoHandling", false);
			allowDataGeneration = zoneData.getBoolean("AllowDataGeneration", false);
			enforceDIFamilyFilter = zoneData.getBoolean("EnforceFamFilterForDataItemTransfer", false);

			String blockStampDate = DataUtils.getDocString(zoneData, "ZoneGenBlockStamp", "");
			String appStampDate = DataUtils.getDocString(zoneData, "ZoneGenStamp", "");

			blockStamp = setGenStamp(blockStampDate);
			appStamp = setGenStamp(appStampDate);

			// On and Auto both turn on the fail flag, while only Auto turns on the auto flag, so
			// Auto sets both; any other value, or no value, leaves both false. The block pair
			// reads ZoneGenBlockConfig in the same way.
			appGenFail = StringUtils.equalsAny(DataUtils.getDocString(zoneData, "ZoneGenConfig", ""), "On", "Auto");
			appGenAuto = StringUtils.equals(DataUtils.getDocString(zoneData, "ZoneGenConfig", ""), "Auto");
			blockGenFail = StringUtils.equalsAny(DataUtils.getDocString(zoneData, "ZoneGenBlockConfig", ""), "On", "Auto");
			blockGenAuto = StringUtils.equals(DataUtils.getDocString(zoneData, "ZoneGenBlockConfig", ""), "Auto");
			excludeTranslations = zoneData.getBoolean("ExcludeTranslations", false);

			// Get the Cloud Reporting Server
			for (final Document serv : serverList) {
				// Each Reporting entry overwrites the one before it, so the last match wins; with
				// no match reportingServer stays null. getServerByType, by contrast, returns the
				// first match.
				if (StringUtils.equals("Reporting", serv.getString("ServerType"))) {
					reportingServer = serv.getString("ServerName");
				}
			}

			// Both fallbacks run before the MirrorZone override. Example: zone A mapped to B with
			// MirrorZone C gets attachment path A, client path B and generation key C, so the
			// mirror never becomes the client path.
			if (StringUtils.isEmpty(attachmentPath)) {
				attachmentPath = zoneName;
			}

			if (StringUtils.isEmpty(clientPath)) {
				clientPath = generationZoneKey;
			}

			final String mirrorZone = DataUtils.getDocString(zoneData, "MirrorZone", "");
			if (!StringUtils.isEmpty(mirrorZone)) {
				this.generationZoneKey = mirrorZone;
			}

			genDeployFolder = DataUtils.getDocString(zoneData, "GenDeployFolder", "");
			gitBranch = DataUtils.getDocString(zoneData, "GitBranch", "");

			// Built before the other cloud databases because central, release and auth reuse this
			// same object whenever their own field is null or empty.
			dbDetlsCloud = CloudDatabases.createDbDetails(DataUtils.getDocString(zoneData, "CloudAdminDB", ""));

			dbDetls = CloudDatabases.createDbDetails(dbNameIn);

			// With no core name the tenant details are reused here, although the check at the end
			// of the constructor still rejects the zone.
			if (dbNameCoreIn == null) {
				dbDetlsCore = dbDetls;
			} else {
				dbDetlsCore = CloudDatabases.createDbDetails(dbNameCoreIn);
			}

			// Initialize Releases and Cloud Central Databases
			if (!StringUtils.isEmpty(zoneData.getString("CloudCentral"))) {
				dbDetlsCloudCentral = CloudDatabases.createDbDetails(zoneData.getString("CloudCentral"));
			} else {
				// Use cloud
				dbDetlsCloudCentral = dbDetlsCloud;
			}

			if (!StringUtils.isEmpty(zoneData.getString("CloudRelease"))) {
				dbDetlsCloudRelease = CloudDatabases.createDbDetails(zoneData.getString("CloudRelease"));
			} else {
				// Use cloud
				dbDetlsCloudRelease = dbDetlsCloud;
			}

			if (!StringUtils.isEmpty(zoneData.getString("CloudAuth"))) {
				dbDetlsCloudAuth = CloudDatabases.createDbDetails(zoneData.getString("CloudAuth"));
			} else {
				// Use cloud
				dbDetlsCloudAuth = dbDetlsCloud;
			}

			if (StringUtils.isEmpty(zoneProxyHost)) {
				zoneProxyHost = "NONE";
			}

			// Runs only after every field has been assigned; the error is logged before
			// TENANT_DB_EMPTY is thrown.
			if (dbDetls == null || dbNameCoreIn == null) {
				NwServerLogger.error(() -> "Invalid zone - Tenant DB or Tenant Core DB blank");
				throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.TENANT_DB_EMPTY);
			}
		}
	}

	/**
	 * Opens the bootstrap context, a connection for the auth table type and a query filtered on
	 * the Zone field; try-with-resources closes all three in reverse order, whether a row is
	 * returned or not.
	 */
	static Document getZone(String zoneIn, String baseTenant) throws NwException {

		try (final NwContext nwCtx = NwSystemContext.getBootStrapCtx();
			 final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE);
			 final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY).setFilterCriteria(new Document(ZONE_KEY,
					 zoneIn)).setFieldTypeMap(FIELD_TYPE_MAP).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {

			// Paging limits the query to one row, and that row is validated in place by
			// processZone before it is returned.
			if (resultSet.hasNext()) {
				final Document doc = resultSet.next();
				processZone(doc);
				return doc;
			}
		}

		// Reached only when no row matched; baseTenant is used only in the log text and the error
		// arguments.
		NwServerLogger.trace(() -> "Invalid zone [" + zoneIn + "] for tenant [" + baseTenant + "]; zone not found.");
		throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INVALID_ZONE_FOR_TENANT, zoneIn, baseTenant);
	}

	/**
	 * Flags a bad row by putting Invalid true on it instead of throwing, so callers can still load
	 * the zone and check isInvalid. Zone maps skip the database check because their databases come
	 * from the target row.
	 */
	static void processZone(Document doc) {
		if (!doc.getBoolean("IsZoneMap", false)) {
			// The row is invalid if any of the three names is null, empty or whitespace.
			if (StringUtils.isAnyBlank(DataUtils.getDocString(doc, "TenantCoreDatabase", ""), DataUtils.getDocString(doc, "TenantDatabase", ""), DataUtils.getDocString(doc, "CloudAdminDB", ""))) {
				doc.put("Invalid", true);
				NwServerLogger.error(() -> "Invalid Zone - missing DB Config: " + DataUtils.getDocString(doc, ZONE_KEY, ""));
			}
		}
		final String name = DataUtils.getDocString(doc, ZONE_KEY, "");
		// An underscore anywhere in the name invalidates the zone, including zone maps; a missing
		// name is read as empty and passes.
		if (StringUtils.contains(name, "_")) {
			NwServerLogger.error(() -> "Invalid zone -  contains underscore: " + name);
			doc.put("Invalid", true);
		}
	}

	/**
	 * Any parse failure is caught and reported as 0, the same as an empty string, so callers
	 * cannot tell a malformed date from a missing one.
	 */
	private static long setGenStamp(String date) {
		try {
			if (StringUtils.isEmpty(date)) {
				return 0L;
			}
			return NwDateUtils.toZonedDateTime(date).toInstant().toEpochMilli();
		} catch (Exception ex) {
			return 0L;
		}
	}

	/**
	 * ServerType must match type exactly, including case, and the first matching entry's
	 * ServerName is returned; when nothing matches, the method logs an error and returns null
	 * instead of throwing.
	 */
	public String getServerByType(String type) {
		for (final Document entry : serverList) {
			if (StringUtils.equals(DataUtils.getDocString(entry, "ServerType", ""), type)) {
				return DataUtils.getDocString(entry, "ServerName", null);
			}
		}
		NwServerLogger.error(() -> "Server type not found for zone: " + zoneName + " Type: " + type);
		return null;
	}

	public String getBaseLife() {
		return baseLife;
	}

	public String getZoneProxyHost() {
		return zoneProxyHost;
	}

	public String getNotifyConnect() {
		return notifyConnect;
	}

	public CloudDatabases getDbDetls() {
		return dbDetls;
	}

	public CloudDatabases getDbDetlsCore() {
		return dbDetlsCore;
	}

	public String getZoneName() {
		return zoneName;
	}

	public boolean isEnforceFamilyFilter() {
		return enforceDIFamilyFilter;
	}

	/**
	 * compare the Release of two zones regarding compatibility, examples in the code below
	 *
	 * @param fromZone1 - source zone
	 * @param toZone2   - target zone
	 * @throws NwSysCloudAdminException - if an incompatibility of Releases between fromZone1 (FROM) and toZone2 (TO) is found
	 */
	public static void zonesCompatible(CloudZones fromZone1, CloudZones toZone2) throws NwSysCloudAdminException {

		// The check runs only when both releases are non-empty; if either is null or empty, the
		// zones count as compatible. compareTo is plain character ordering, so it follows date
		// order only when both strings use the same format: in the last example, '.' sorts after
		// '-' at the fifth character, so the result is positive and the error is thrown.
		if (!StringUtils.isAnyEmpty(fromZone1.getRelease(), toZone2.getRelease()) && fromZone1.getRelease().compareTo(toZone2.getRelease()) > 0) {
			//	reject unless source zone Release is lower or equal to target Zone Release
			//	Examples:
			//	|SOURCE DEPL VERSION	|TARGET DEPL VERSION	|OK		|Comment	|
			//	|"2022-05-05"		|"2022-05-04"			|NOT OK	|err		|
			//	|"2022-05-04"		|"2022-05-05"			|OK		|			|
			//	|"2022-04-01"		|"2023-08-01"			|OK		|			|
			//	|"2022.05.04"		|"2022-05-05"			|NOT OK	|incorrect cnfg	|
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INCOMPATIBLE_ZONES, fromZone1.getZoneName(), toZone2.getZoneName());
		}

	}
}
