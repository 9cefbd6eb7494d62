/*
 * Builds an in-memory view of one tenant's configuration. The constructor reads the tenant record
 * by TenantID and copies its password, session and feature settings. It then merges rows from the
 * zones table into the tenant's zone sub-documents, builds a CloudZones for each usable zone, and
 * reads the localization config and the child tenants. Callers normally get instances through a
 * static read-through cache keyed by tenant name, whose loader is that constructor. A second
 * static cache loads any zone by name against the "_base" tenant. resetCache rebuilds both caches,
 * and clearCache empties them. The tenant name "System" skips the database and builds one zone
 * from the configured bootstrap database.
 */
package net.sysaza.cloudadmin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Every value is computed once in the constructor, and the getters only read it;
 * getDefaultLanguageTag is the one exception and may set the tag. Instances from createTenants are
 * shared cache entries, and getters return the internal lists and zone map directly, so a caller
 * that changes a returned collection changes it for every user of that tenant.
 */
public class CloudTenants {

	private static final BdmType TENANTS_TABLE_TYPE = BdmType.CLOUDAUTH;
	
	public static final String TENANTS_TABLE_NAME = "znwTenants";
	
	/**
	 * Pairs the tenants table name with its storage type; the query builders in getTenantIds and
	 * setChildTenants take this entry to address the table.
	 */
	private static final Entry<String, BdmType> TENANTS_TABLE_ENTRY = Map.entry(TENANTS_TABLE_NAME, 
			TENANTS_TABLE_TYPE);
		
	/**
	 * Given as the field type map to the active-tenant query in getTenantIds.
	 */
	private static final Map<String, NwDataFieldType> TENANTS_FIELD_TYPE_MAP = Map.of(
			"nwNateId", NwDataFieldType.ID, 
			"nwTenantStripe", NwDataFieldType.TEXT, 
			"TenantID", NwDataFieldType.TEXT,
			"Active", NwDataFieldType.TRUEFALSE);
	
	/**
	 * Given as the field type map to the child-tenant query, whose filter uses ParentTenant and
	 * nwNateId.
	 */
	private static final Map<String, NwDataFieldType> TENANTS_PARENT_FIELD_TYPE_MAP = Map.of(
			"ParentTenant", NwDataFieldType.TEXT,
			"nwNateId", NwDataFieldType.ID);
	
	private static final Entry<String, BdmType> TENANT_LOCALIZATION_CONFIG_TABLE_ENTRY = Map.entry("TenantLocalizationConfig",
			BdmType.CLOUDAUTH);
	
	/**
	 * Given as the field type map to the localization query, whose filter uses nwTenantStripe and
	 * nwNateId.
	 */
	private static final Map<String, NwDataFieldType> TENANT_LOCALIZATION_FIELD_TYPE_MAP = Map.of(
			"nwTenantStripe", NwDataFieldType.TEXT, 
			"nwNateId", NwDataFieldType.ID);
	
	private static final BdmType TENANT_LOCALIZATION_TABLE_TYPE = BdmType.CLOUDAUTH;
	
	private static final String TENANT_LOCALIZATION_TABLE_NAME = "TenantLocalizationConfig";
			
	/**
	 * Zones enabled for this tenant, keyed by zone name. The System branch or processZone fills
	 * it, and getZoneMap returns the map itself.
	 */
	private Map<String, CloudZones> zone = new ConcurrentHashMap<>(); // zones
	/**
	 * tenancystriping is true for System, or when the record's MultiTenancyOption is exactly
	 * "stripe"; active is read from the record after the required-field check.
	 */
	private boolean tenancystriping, active;
	private boolean whiteList = false;
	private String tenantName, tenantDesc, defaultZone, metadataTenant,
			defaultlifecycle, defaultTimeZone, defaultLanguageTag, defaultCountryCode, defaultTheme, baseTenant, productionZone;
	private boolean isChildOfBaseTenant;
	private int sessionTimeout;
	private String nameSpace,tenantSingleSignOnDomain,tenantEmailDomain;
	private boolean allowRoleSelection, enableSearch, enableAccounts, isTestTenant;
	private boolean useMetadataTenant=false;
	private String workLimitId;
	private boolean multipleLanguageTenant = false;
	private String parentTenant;
	/**
	 * Raw tenant rows whose ParentTenant equals this tenant's name. The list stays empty when the
	 * child query fails.
	 */
	private List<Document> childTenants = new ArrayList<>();
	private boolean isFourWaySparseHandling = false, isOrgSecurityEnabled = false;

	private List<String> assignedRoles= new ArrayList<>();
	public static final String systemBaseTenant = "_base";
	private static final String systemBaseLifecycle = "base";
	public static final String TENANT_ID = "TenantID";
	public static final String TENANT_WORK_LIMIT_ID = "TenantWorkLimitId";

	/**
	 * Both caches are created by resetCache in the static initializer, so they are non-null from
	 * class load on; resetCache replaces them with new instances.
	 */
	private static Cache<String, CloudTenants> tenantCache = null;
	private static Cache<String, CloudZones> zoneCache = null;
	// password restriction
	private int minLenPwd;
	private boolean requirespecial;
	private boolean requireupper;
	private boolean requirenumber;
	private boolean requireTwoFactor;
	private boolean requireEmailUsername;
	private int changeFrequency;
	private int priorMemory;
	private boolean preventReuse;
	/**
	 * Stays null when the record has no AllowedIPList or the list is empty. Otherwise it holds
	 * only the trimmed entries that pass isValidIP, and it may end up empty.
	 */
	private List<String> allowedIPs=null;

	private List<String> supportedLanguageTags;

	/**
	 * Field types for the single-record lookup by TenantID in the constructor.
	 */
	private static final Map<String, NwDataFieldType> znwTenantsFieldTypes;
		
	static {
		// Building the caches here runs no loader, because cache2k loads entries only on a get, so
		// no tenant is read at class load.
		resetCache();
		znwTenantsFieldTypes = Map.of("TenantID", NwDataFieldType.TEXT);
	}

	///
	/// This method does NOT clear the CloudCompanies cache.
	public static void resetCache(){
		if(tenantCache != null){
			tenantCache.removeAll();
			tenantCache.close();
		}
		
		if(zoneCache != null){
			zoneCache.removeAll();
			zoneCache.close();
		}

		// The empty anonymous subclass lets cache2k read the generic key and value types. The
		// loader is the package-private constructor, so a cache miss for a name builds a
		// CloudTenants from the database.
		tenantCache = new Cache2kBuilder<String,CloudTenants>(){ }
				.name("TenantCache")
				.loader(CloudTenants::new)
				.entryCapacity(ConfigProperties.getProperty(Integer.class, "TenantCache", 200))
				.eternal(true)
				.storeByReference(true)
				.permitNullValues(false)
				.build();
		
		zoneCache = new Cache2kBuilder<String, CloudZones>(){}
				.name("TenantCache_znwZones")
				.loader(key -> {						
						// Any zone name is loaded under the "_base" tenant, and Active is forced
						// to true before the CloudZones is built. Zones reached through
						// getZoneData with allowAllZones therefore count as active.
						Document zoneToLoad = 	CloudZones.getZone(key, "_base");						
						zoneToLoad.put("Active", true);
						return new CloudZones(key, zoneToLoad );
				})
				.entryCapacity(ConfigProperties.getProperty(Integer.class, "TenantCache", 200))
				.eternal(true)
				.storeByReference(true)
				.permitNullValues(false)
				.build();
	}
		
	public boolean isUseMetadataTenant(){
		return useMetadataTenant;
	}

	public String getMetadataTenant(){
		return metadataTenant;
	}


	public String getParentTenant() {
		return parentTenant;
	}
	
	public List<Document> getChildTenants() {
		return childTenants;
	}

	public boolean isMultiLanguageTenant() {
		return multipleLanguageTenant;
	}
	
	public List<String> getSupportedLanguageTags() {
		return supportedLanguageTags;
	}
	
	public boolean isEnableSearch() {
		return enableSearch;
	}

	public boolean isEnableAccounts() {
		return enableAccounts;
	}
	
	public static Entry<String,BdmType> getTenantLocalizationConfigTableEntry() {
		return TENANT_LOCALIZATION_CONFIG_TABLE_ENTRY;
	}
	
	public static Entry<String,BdmType> getTenantsTableEntry() {
		return TENANTS_TABLE_ENTRY;
	}
	
	public static Map<String, NwDataFieldType> getTenantLocalizationFieldTypeMap() {
		return TENANT_LOCALIZATION_FIELD_TYPE_MAP;
	}
	
	public static Map<String, NwDataFieldType> getTenantsFieldTypeMap() {
		return TENANTS_FIELD_TYPE_MAP;
	}
	
	public static BdmType getTenantLocalizationTableType() {
		return TENANT_LOCALIZATION_TABLE_TYPE;
	}
	
	public static BdmType getTenantsTableType() {
		return TENANTS_TABLE_TYPE;
	}
	
	public static String getTenantLocalizationTableName() {
	    return TENANT_LOCALIZATION_TABLE_NAME;
	}

	public boolean isTestTenant() {
		return isTestTenant;
	}

	public boolean isFourWaySparseHandling(){
		return isFourWaySparseHandling;
	}

	/**
	 * Falls back to the tenant name when the record had no TenantWorkLimitId; for example, tenant
	 * "t1" with no such field returns "t1".
	 */
	public String getWorkLimitId() {
		return (workLimitId == null) ? tenantName : workLimitId;
	}

	
	public boolean getAllowRoleSelection() { 
		return allowRoleSelection;
	}

	public boolean getWhiteList() { 
		return whiteList;
	}

	public int getMinLenPwd() { 
		return minLenPwd;
	}
	
	/**
	 * Null means no IP list was configured, which is different from an empty list where every
	 * configured entry failed validation.
	 */
	public List<String> getAllowedIPs(){
		return allowedIPs;
	}
	
	public boolean getRequireSpecial() { 
		return requirespecial;
	}

	public boolean getRequireTwoFactor() { 
		return requireTwoFactor;
	}

	public boolean getRequireUpper() {
		return requireupper;
	}

	public boolean getRequireEmailUsername() {
		return requireEmailUsername;
	}

	public boolean getPreventReuse() { 
		return preventReuse;
	}

	public boolean isChildOfBaseTenant() { 
		return isChildOfBaseTenant;
	}

	public int getSessionTimeout() { 
		return sessionTimeout;
	}

	public int getPriorMemory() { 
		return priorMemory;
	}

	public int getChangeFrequency() { 
		return changeFrequency;
	}

	public boolean getRequireNumber() { 
		return requirenumber;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public boolean isOrgSecurityEnabled() {
		return isOrgSecurityEnabled;
	}

	public String getTenantEmailDomain(){
		return tenantEmailDomain;
	}
	
	public String getTenantSingleSignOnDomain(){
		return tenantSingleSignOnDomain;
	}

	/**
	 * A zone qualifies only when it is active and its release matches the configured release, or
	 * no release is configured. It must also be unrestricted with explicityOnly false, or be named
	 * in allowedZones or userZoneList. allowedZones must be non-null. Each result holds only Zone
	 * and ClientPath, and the order follows the zone map's iteration.
	 */
	public List<Document> getValidZones(boolean explicityOnly, Set<String> allowedZones, List<String> userZoneList) {
		final List<Document> newList = new ArrayList<>();
		// A null user list is treated as empty, so only the other two conditions can admit a zone.
		if(userZoneList == null){
			userZoneList = new ArrayList<>();
		}
		for (CloudZones entry : zone.values()) {
			// Example: zone "Z1" is restricted, explicityOnly is false and allowedZones is {"Z1"},
			// so Z1 is included if it is active and its release is "" configured or matching; with
			// allowedZones empty it would be left out.
			if ((((entry.isRestricted() == false) && (explicityOnly == false))|| 
					(allowedZones.contains(entry.getZoneName()) == true)|| 
					(userZoneList.contains(entry.getZoneName()) == true)) && 
					(entry.getActive() == true) && 
					(StringUtils.isEmpty(ConfigProperties.getRelease()) 
							|| StringUtils.equals(entry.getRelease(), ConfigProperties.getRelease()))) {

				Document singleZone = new Document();
				singleZone.put("Zone", entry.getZoneName());
				singleZone.put("ClientPath", entry.getClientPath());
				newList.add(singleZone);
			}
		}
		
		return newList;
	}

	/**
	 * This method creates a tenants instance that loaded from cache. The create methods are intended for read use only. Tenant loading
	 * logic is complicated. If intent is to modify the tenant application scripts should use the CloudTenantAdmin class.
	 * By static design use of these methods could establish a cached instance that may bypass future validation logic whose purpose
	 * is to recalculate values at time of invocation. 
	 * 
	 * @param tenant the name of the tenant to load
	 * @returns an instance of this class
	 * @throws NwException
	 */	
	public static CloudTenants createTenants(final String tenant) throws NwException {		
		// The first call for a name runs the constructor through the cache loader, and later calls
		// return the same instance until clearCache or resetCache removes it. Failures inside the
		// constructor arrive wrapped in CacheLoaderException and are rethrown as NwException.
		try {
			return  tenantCache.get(tenant);
		} catch (CacheLoaderException ex) {
			NwServerLogger.verbose(() -> String.format("Exception thrown while retrieving CloudTenant instance for tenant %s.  Exception: %s", tenant, ex.getMessage()), ex);
			throw new NwException(ex, true,NwExceptionErrorCode.DEFAULT);
		}

	}

	/**
	 * This method is intended for assigned validation and moving away from use of loading from cache. The main issue is that the design
	 * of this class is to calculate values that determine tenant wide functionality and this is only done when class constructor 
	 * executes. 
	 * 
	 * @param  tenant the name of the tenant to load
	 * @return an instance of this class
	 * @throws NwException
	 */
	public static  CloudTenants createTenantsNew(final String tenant) throws NwException {
		// Builds a new instance on every call, bypassing tenantCache, so each call reads the
		// tenant, zone, localization and child tables again.
		return new CloudTenants(tenant);		
	}

	/**
	 * Streams only rows with Active true and collects their TenantID values. Rows without a
	 * TenantID are logged and skipped. The result set, connection and context are closed when the
	 * method returns.
	 */
	public static List<String> getTenantIds() throws NwException {
		final List<String> result = new ArrayList<>();
				
		try (final NwContext nwCtx = NwSystemContext.getBootStrapCtx();
				final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TENANTS_TABLE_TYPE);
				final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,TENANTS_TABLE_ENTRY)
						.setFilterCriteria(new Document("Active", true))
						.setStreamMode(true)
						.setFieldTypeMap(TENANTS_FIELD_TYPE_MAP)						
						.build()
						.execute(conn)){
			
			
			while (resultSet.hasNext() == true){
				final Document doc = resultSet.next();
				String tenantName = doc.getString("TenantID"); 			
				
				if(tenantName != null){
					result.add(tenantName);
				} else {
					NwServerLogger.warning(() -> String.format("Query retrieved a null TenantId from this record: %s",doc )); 
				}
			}

			return result;
		}
	}

	// The intent is that this constructor is never invoked prior to CloudBootStrap.init. At some point a change must be done so
	// that this can be ensured.
	/**
	 * WARNING! This constructor has a critical side effect. That is return of this class instance should not be cached as it will bypass 
	 * configuration assertion checking. This constructor should only be used within the CloudTenancy framework. That is with the create
	 * metathods and internal reflection only used when creating the central tenants cache.
	 * 
	 * @param tenant
	 */
	CloudTenants(String tenant) throws NwException {

		// A null name fails before any logging or database access.
		if (tenant == null) {
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.NULL_TENANT);
		}

		NwServerLogger.verbose(() -> String.format("Building CloudTenant instance for tenant %s", tenant ));


		// The System tenant reads no tenant record. Password, session and active fields keep their
		// Java defaults (zero or false), no child tenants are loaded, and the globalization values
		// are the fixed defaults.
		if (tenant.equals("System") == true) {
			this.tenancystriping = true;
			this.defaultlifecycle = "System";
			this.tenantName = "System";

			// The bootstrap database name must be configured; otherwise construction fails with
			// INVALID_CONFIG_MISSING_BOOTSTRAP.
			final String db = ConfigProperties.getDb();
			if (db == null) {
				NwServerLogger.fatal(() -> "Invalid Configuration - missing database bootstrap.");
				throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INVALID_CONFIG_MISSING_BOOTSTRAP);
			}


			final CloudZones lf = new CloudZones("System", db, "", null, null, null);
			lf.setBaseLifecycle(systemBaseLifecycle);
			baseTenant = systemBaseTenant;
			this.zone.put("System", lf);
			// default globalization values set here.
			setDefaultGlobalizationInformation();
			return;
		}

		// tenantName is set before the lookup because setChildTenants and getWorkLimitId later
		// read it.
		tenantName = tenant;
		
		Document tenantRecord = null;
		// Only the first document that matches the TenantID is used.
		try(NwContext nwCtx = NwSystemContext.getBootStrapCtx();
				MetadataQuery nwquery = new MetadataQuery();){					
			
			nwquery.loadSingleData(nwCtx, null, TENANTS_TABLE_NAME, TENANT_ID, tenant, TENANTS_TABLE_TYPE, znwTenantsFieldTypes);
			if (nwquery.hasNext()) {
				 tenantRecord = nwquery.getNextDocument();
			} 
		}
		
		if (tenantRecord == null) {
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.TENANT_FETCH_FAILED, tenant);
		} 
		// tenant variables in order of appearance				
		minLenPwd = DataUtils.getDocInt(tenantRecord, "PasswordLength", 4);
		// When a field is absent, the defaults apply: PasswordLength 4, PriorMemory 5,
		// ChangeFrequency 30, and every boolean flag false.
		requireTwoFactor =  DataUtils.getDocBool(tenantRecord, "RequireTwoFactor", false);
		requirespecial = DataUtils.getDocBool(tenantRecord, "RequireSpecial", false);
		requirenumber =  DataUtils.getDocBool(tenantRecord, "RequireNumber", false);
		requireupper =  DataUtils.getDocBool(tenantRecord, "RequireUpperCase", false);
		requireEmailUsername = DataUtils.getDocBool(tenantRecord, "RequireEmailUsername", false);
		allowRoleSelection = DataUtils.getDocBool(tenantRecord, "AllowRoleSelection", false);
		enableAccounts = DataUtils.getDocBool(tenantRecord, "EnableAccounts", false);
		enableSearch = DataUtils.getDocBool(tenantRecord, "EnableSearch", false);
		isTestTenant = DataUtils.getDocBool(tenantRecord, "IsTestTenant", false);
		isFourWaySparseHandling = DataUtils.getDocBool(tenantRecord, "IsFourWaySparseHandling", false);
		workLimitId =  DataUtils.getDocString(tenantRecord, "TenantWorkLimitId", null);
		isChildOfBaseTenant = DataUtils.getDocBool(tenantRecord, "IsChildOfBaseTenant", false);
		whiteList = DataUtils.getDocBool(tenantRecord, "WhiteList", false);		
		preventReuse = DataUtils.getDocBool(tenantRecord, "PreventReuse", false);
		priorMemory = DataUtils.getDocInt(tenantRecord, "PriorMemory", 5);
		changeFrequency = DataUtils.getDocInt(tenantRecord, "ChangeFrequency", 30);
		tenantDesc = DataUtils.getDocString(tenantRecord, "TenantName", "");
		// An absent BaseTenant is passed to the handler as an empty string. The result is part of
		// the required-field check below.
		baseTenant = CloudBaseTenantHandler.getBaseTenant(DataUtils.getDocString(tenantRecord, "BaseTenant", ""));
		nameSpace = DataUtils.getDocString(tenantRecord, "NameSpace", ""); 
		metadataTenant = DataUtils.getDocString(tenantRecord, "MetadataTenant", "");
		// The metadata tenant is in use only when MetadataTenant is non-empty.
		useMetadataTenant=!StringUtils.isEmpty(metadataTenant);
		parentTenant = DataUtils.getDocString(tenantRecord, "ParentTenant", "");
		defaultZone = DataUtils.getDocString(tenantRecord, "DefaultZone", ""); 
		tenantSingleSignOnDomain = DataUtils.getDocString(tenantRecord, "TenantDomain", "");
		tenantEmailDomain = DataUtils.getDocString(tenantRecord, "TenantEmailDomain", ""); 
		defaultlifecycle = DataUtils.getDocString(tenantRecord, "DefaultLifecycle", ""); 
		
		defaultTimeZone = DataUtils.getDocString(tenantRecord, "TimeZone", "UTC");
		defaultTheme = DataUtils.getDocString(tenantRecord, "DefaultTheme", "");
		productionZone = DataUtils.getDocString(tenantRecord, "ProductionZone", "");				
		// Defaults to 10 when absent. The check below clamps it to 1..12; for example, 10 stays
		// 10, while 0 or 20 become 12.
		sessionTimeout=tenantRecord.getInteger("SessionTimeout", 10);
		
		NwServerLogger.verbose(() -> String.format("Created a CloudTenant instance for tenant %s with defaultLanguageTag %s and defaultCountryCode %s", tenant, defaultLanguageTag, defaultCountryCode));
		
		if((sessionTimeout<1)||(sessionTimeout>12))
		{
			//out-of-range values default to 12
			sessionTimeout=12;	
		}
		
		
		// A missing AssignedRoles list leaves the roles empty. Entries whose Role is empty or
		// absent are skipped, and duplicates are kept.
		List<Document>roleList = NwDocumentUtils.safeTypeList(tenantRecord.get("AssignedRoles"),Document.class);
		if(roleList!=null){
			for (Document entry: roleList) {
				
				if (!StringUtils.isEmpty(entry.getString("Role"))){
					assignedRoles.add(entry.getString("Role")); // roles assigned to tenants as selectable
					}
			}
		}
		
		List<Document>allIP = tenantRecord.getDocumentList("AllowedIPList");
		if((allIP != null) && (!allIP.isEmpty())){
			allowedIPs = new ArrayList<>();
	
			for(Document entry: allIP) {
				String ip = DataUtils.getDocString(entry, "AllowedIP", "").trim();
				if(AuthenticationHandler.isValidIP(ip)){				
					allowedIPs.add(ip);
				}
			}
		}
				
		// The four values default to "" when absent, so a record that lacks any of them fails
		// here. For example, a record with no DefaultZone gives "" and MISSING_TENANT_INFO. This
		// check runs before the Active check, so an incomplete inactive record reports missing
		// info.
		if (StringUtils.isAnyEmpty(tenantDesc, baseTenant, defaultZone, defaultlifecycle)) {
			NwServerLogger.error(() -> "Missing tenant basic information - Tenant:  " + tenant);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.MISSING_TENANT_INFO, tenant);
		}
		
		// active tenant	
		active = DataUtils.getDocBool(tenantRecord, "Active", false);
		// An inactive tenant fails construction, so createTenants cannot return an instance for
		// it.
		if (active == false) {

			NwServerLogger.info(() -> "Attempt to use inactive tenant." );
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INACTIVE_TENANT, tenant);
		}


	
		// processZone looks up defaultZone and uses baseTenant, so both must be assigned before
		// this call.
		processZone(tenant, tenantRecord);
		
		// Any value other than exactly "stripe", including an absent field, turns striping off.
		if (DataUtils.getDocString(tenantRecord, "MultiTenancyOption", "").equals("stripe") == false) {
			tenancystriping = false;
		} else {
			tenancystriping = true;
		}
		// default globalization values set here.
		setGlobalTenantInformation(tenant);
		
		NwServerLogger.verbose(() -> String.format("Created a CloudTenant instance for tenant %s with defaultLanguageCode %s", tenant, defaultLanguageTag));
		// Runs last. Its failures are logged rather than thrown, so a tenant still loads without
		// its child list.
		setChildTenants();
		
	}
	
	// TODO: Move to CT and expose from there.
	private void setChildTenants() {
		// The filter matches live rows whose ParentTenant is this tenant. Tenancy and Nate
		// processing are skipped so that the filter is applied exactly as given.
		final Document filter = new Document();
		filter.put("ParentTenant",tenantName);
		//ADD ACTIVE
		filter.put("nwNateId", NateRecordType.LIVE_NATE_ID);
		try (NwContext nwCtx = NwSystemContext.getBootStrapCtx();
				NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TENANTS_TABLE_TYPE)){
			
			final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TENANTS_TABLE_ENTRY)
			
			.setFilterCriteria(filter)
			.setStreamMode(true)
			.setSkipTenancy(true)
			.setSkipNateProcessing(true)
			.setFieldTypeMap(TENANTS_PARENT_FIELD_TYPE_MAP)						
			.build()
			.execute(conn);
			
			while (resultSet.hasNext() == true){
				Document tenantRecord = resultSet.next();
				childTenants.add(tenantRecord);					
			}
		} catch (Exception ex) {
			NwServerLogger.error(() -> String.format("Error when child records for tenant %s. Error: %s", tenantName, 
					ex.getMessage()), ex);			
		}
		
				
	}

	/**
	 * With a config record, the method builds the languages, marks the tenant multi-language when
	 * more than one tag is supported, and takes the default tag and country from the record,
	 * falling back per field. When no record is found or the query failed, the fixed defaults
	 * apply and org security stays false.
	 */
	void setGlobalTenantInformation(final String tenant) {
		final Document tenantConfig = getGlobalTenantInformationRecord(tenant);
		if (tenantConfig != null) {
			supportedLanguageTags = buildSupportedLanguages(tenantConfig);
			// Example: SupportedLanguages with en-US ACTIVE and fr-FR ACTIVE gives size 2, so the
			// tenant is multi-language; a single tag, or the en-US fallback, gives false.
			multipleLanguageTenant = supportedLanguageTags.size() >1;
			defaultLanguageTag = StringUtils.isEmpty(tenantConfig.getString("TenantLanguageTag"))? "en-US":tenantConfig.getString("TenantLanguageTag");
			defaultCountryCode =  StringUtils.isEmpty(tenantConfig.getString("CountryCode"))? "840":tenantConfig.getString("CountryCode");
			isOrgSecurityEnabled = tenantConfig.getBoolean("EnableOrgUnitSecurity",false);
		} else {
			setDefaultGlobalizationInformation();
		}
	}

	/**
	 * Returns the first live localization row striped to the tenant. It returns null when there is
	 * none, or when any exception occurs, which is logged and not rethrown.
	 */
	private static Document getGlobalTenantInformationRecord(final String tenant) {
		final Document filterCriteria = new Document("nwTenantStripe", tenant)
				.append("nwNateId", NateRecordType.LIVE_NATE_ID);
		try (NwContext nwCtx = NwSystemContext.getBootStrapCtx();
				NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TENANT_LOCALIZATION_TABLE_TYPE)){
			
			final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TENANT_LOCALIZATION_CONFIG_TABLE_ENTRY)
																	.setFilterCriteria(filterCriteria)
																	.setSkipTenancy(true)//added because of the filter
																	.setSkipNateProcessing(true) //added because of the filter
																	.setFieldTypeMap(TENANT_LOCALIZATION_FIELD_TYPE_MAP)
																	.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
																	.build()
																	.execute(conn);
			if (resultSet.hasNext() == true){
				return resultSet.next();
			} 			
			
		} catch (Exception ex) {
			NwServerLogger.error(() -> String.format("Error when fetching user tenant localization config record for tenant %s. Error: %s", tenant, ex.getMessage()), ex);
		}
		return null;
	}

	/**
	 * Keeps each non-empty TenantLanguageTag whose SupportedLanguageState is ACTIVE, empty or
	 * absent, and never returns an empty list. Example: en-US ACTIVE, de-DE INACTIVE and fr-FR
	 * with no state give [en-US, fr-FR]; no qualifying entries give [en-US].
	 */
	private static List<String> buildSupportedLanguages(final Document tenantLocalizationConfig) {
		final List<String> result = new ArrayList<>();
		final List<Document> supportedLanguageSubTable = tenantLocalizationConfig.getDocumentList("SupportedLanguages");
		if (supportedLanguageSubTable != null) {
			for (final Document supportedLanguageDocument : supportedLanguageSubTable) {
				final String supportedLanguage = supportedLanguageDocument.getString("TenantLanguageTag");
				final String state = supportedLanguageDocument.getString("SupportedLanguageState");
				if (!StringUtils.isEmpty(supportedLanguage) && (
						StringUtils.equals(state, "ACTIVE") || StringUtils.isEmpty(state))) {
					result.add(supportedLanguage);
				}
			}
			
		}
		if (result.isEmpty()) {
			result.add("en-US");
			
		}
		return result;
	}

	/**
	 * First requires a non-empty znwTenantZones list, then merges the zones-table data into it.
	 * Next it requires that at least one entry without an Invalid key exists, and that the default
	 * zone is among those entries. Finally it builds a CloudZones per entry. Entries that fail
	 * configuration, or that turn out invalid or disabled, are skipped one by one, so the tenant
	 * keeps only its usable zones.
	 */
	private void processZone(final String tenant, final Document tenantRecord) throws NwException {
		// note - we only check the zone collected in the stripe meta data table
		// there will never be added zones in multi non bootstrap tenancy option
		final List<Document> zoneList = tenantRecord.getDocumentList("znwTenantZones");		
		if ((zoneList == null) || (zoneList.isEmpty() == true)) {

			NwServerLogger.error(() -> "Invalid tenant - missing no zones - Tenant: " + tenant);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.TENANT_MISSING_ZONE_DATA, tenant);
		}
		// The entries in zoneList are changed in place, so both loops below see the fields copied
		// from the zones table.
		loadZones(zoneList); // This ensures that the znwZones table is read once to lookup zone data, rather than multiple
								// times
		Document singleZone;
		final Map<String, Document> zoneMap = new HashMap<>();
		for (final Iterator<Document> iterZone = zoneList.iterator(); iterZone.hasNext();) {
			singleZone = iterZone.next();
			final String zoneName = DataUtils.getDocString(singleZone, "Zone", "");

			// Any entry holding an Invalid key is excluded, whatever its value. If two entries
			// share a zone name, the later one is kept in this map.
			if ((zoneName != null) && (singleZone.containsKey("Invalid") == false)) {
				zoneMap.put(zoneName, singleZone);
			}

		}
		if (zoneMap.isEmpty() == true) {

			NwServerLogger.error(() -> "Invalid tenant - missing no zones - Tenant: " + tenant);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.TENANT_MISSING_ZONES, tenant);
		}

		// we may need to change this to a context call as a better example
		// but this works enough for just implementing default zone within a tenant
		final Document defZone = zoneMap.get(defaultZone);
		if (defZone == null) {

			NwServerLogger.error(() -> "Invalid tenant - missing default zone: Tenant: " + tenant + " Zone: " + defaultZone);
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.TENANT_MISSING_DEFAULT_ZONE, tenant);
		}

		for (final Iterator<Document> iterZone = zoneList.iterator(); iterZone.hasNext();) {
			singleZone = iterZone.next();
			final String zoneName = DataUtils.getDocString(singleZone, "Zone", "");
			try {
				if ((zoneName != null) && (singleZone.containsKey("Invalid") == false)) {
					final String coreDb = DataUtils.getDocString(singleZone, "TenantCoreDatabase", "");
					final String tenantDb = DataUtils.getDocString(singleZone, "TenantDatabase", "");
					// A zone needs both its core and tenant database names unless IsZoneMap is
					// true. The exception thrown here is caught below, so only this zone is
					// dropped.
					if((StringUtils.isAnyEmpty(coreDb, tenantDb, systemBaseLifecycle))&& !singleZone.getBoolean("IsZoneMap",false)) {						
						// note for ADMIN the lifecycle info comes from base tenant.

						if(!StringUtils.contains(tenant, "_nw_test_")) {
							NwServerLogger.debug(() -> "Invalid tenant [" + tenant + "] - missing configuration data. Zone: [" + zoneName + "]");
						}
						throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.TENANT_MISSING_CONFIG_DATA, tenant, zoneName);
					}


					// Each zone is built with the fixed base lifecycle "base" and this tenant's
					// resolved base tenant.
					final CloudZones newZone = new CloudZones(zoneName, tenantDb, coreDb, singleZone, systemBaseLifecycle, baseTenant);

					if(newZone.isInvalid() || newZone.isDisabled()) {
						NwServerLogger.trace(() -> "Invalid or disabled zone [" + zoneName + "] - skipping enablement for tenant [" + tenant + "] Disabled: " +  newZone.isDisabled());
						continue;
					}
					
					this.zone.put(zoneName, newZone);
				}
			} catch (NwException ex) {
			     // an invalid zone is skipped; the remaining zones are still loaded
			     if(!StringUtils.contains(tenant, "_nw_test_")) {
			         
			         NwServerLogger.trace(() -> "Invalid zone [" + zoneName + "] in tenant record [" + tenant + "] - skip it; ex = " + ex.getMessage());
			     }
			        
			}

		}

	}

	public boolean getTenancyStriping() {
		return tenancystriping;
	}

	public String getBaseTenant() {
		return baseTenant;
	}

	public String getTenantName() {
		return tenantName;
	}

	public String getDefaultZone() {
		return defaultZone;
	}

	
	public String getDefaultTimeZone() {
		return defaultTimeZone;
	}

	/**
	 * This is the only getter that writes a field: an empty tag is replaced with en-US on the
	 * cached instance and logged as an error on each such call.
	 */
	public @NonNull String getDefaultLanguageTag() {
		if (StringUtils.isEmpty(defaultLanguageTag) == true) {
			defaultLanguageTag = "en-US";
			NwServerLogger.error(() -> String.format("No default language found for the current tenant %s. Defaulting to English.", tenantName));
		}
		return defaultLanguageTag;
	}

	/**
	 * Throws rather than defaulting when the country code is empty.
	 */
	public String getDefaultCountry() throws NwSysCloudAdminException {
		if (StringUtils.isEmpty(defaultCountryCode)) {
			throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.COUNTRY_CODE_EMPTY);
		}
		return defaultCountryCode;
	}
	

	public String getDefaultTheme() {
		return defaultTheme;
	}

	public String getTenantDesc() {
		return tenantDesc;
	}

	public boolean getActive() {
		return active;
	}

	public String getDefaultLifecycle() {
		return defaultlifecycle;
	}

	public String getProductionZone() { 
		return productionZone;
	}

	/**
	 * Loads all the zones with the matching zone name in the table and merges their data into the matching tenant zone documents.
	 * This is a static method to avoid reading all the zones through multiple instantiations of CloudTenants. 
	 * @param zones
	 */
	private static void loadZones(final List<Document> zones) throws NwException {

		// Entries without a Zone field are collected under the name "". If names repeat, zoneMap
		// keeps the last document, so only that one receives merged data.
		final List<String> zonesList = new ArrayList<>();
		final HashMap<String, Document> zoneMap = new HashMap<>();
		for (Document docZone : zones) {
			zonesList.add(DataUtils.getDocString(docZone, "Zone", ""));
			zoneMap.put(DataUtils.getDocString(docZone, "Zone", ""), docZone);
		}

		// A single query fetches every listed zone with an $in filter, instead of one query per
		// zone.
		final Document filterCriteria = new Document("Zone", new Document("$in", zonesList));


		try (final NwContext nwCtx = NwSystemContext.getBootStrapCtx();
				NwDbConnection conn = NwDbConnection.getConnection(nwCtx, CloudZones.getTableType())){

			try(final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, CloudZones.getTableEntry())
					.setStreamMode(true)
					.setFilterCriteria(filterCriteria)
					.setFieldTypeMap(CloudZones.getFieldTypeMap())
					.build().
					execute(conn)){



				while (resultSet.hasNext() == true){
					final Document doc = resultSet.next();
					// Each zone row goes through CloudZones.processZone before it is merged.
					CloudZones.processZone(doc);
					Document zoneDocFound = zoneMap.get(doc.getString("Zone"));
					if(zoneDocFound != null){
						// putAll overwrites keys present in both documents, so the zones-table
						// values win. For example, a tenant entry with ClientPath "a" and a zone
						// row with ClientPath "b" ends up with "b".
						zoneDocFound.putAll(doc);
					}
				}
			}
		}
	}

	public List<String> getAssignedRoles(){
		return assignedRoles;
	}

	public Map<String,CloudZones> getZoneMap() {
		return zone;
	}
	
	/**
	 * Builds a new map on each call, leaving out zones flagged to exclude translations and zones
	 * that are inactive.
	 */
	public Map<String, CloudZones> getTranslatableZoneMap(){
	        final Map<String,CloudZones> tlMap = new HashMap<>();
	        for(Map.Entry<String, CloudZones> entry: zone.entrySet()) {
	                if(entry.getValue().isExcludeTranslations()== true || entry.getValue().getActive() == false) {
	                        continue;
	                }
	                tlMap.put(entry.getKey(), entry.getValue());
	        }
	        return tlMap;
	}

	/**
	 * This method will return the data in the zone collection that corresponds to the passed in zone name
	 * @param zonein - The zone name 
	 * @return CloudZones - The data in the zone table
	 * @throws NwException
	 */
	public CloudZones getZoneData(final String zoneIn) throws NwException{
		// allowAllZones is false here, so only zones enabled for this tenant are returned; any
		// other name throws INVALID_ZONE.
		return getZoneData(zoneIn, false);
	}
		
	/**
	 * This method will return the data in the zone collection that corresponds to the passed in zone name
	 * @param zonein - The zone name
	 * @param allowAllZones - Zones permitted via domain or configuration to be passed
	 * @return CloudZones - The data in the zone table
	 * @throws NwException
	 */
	public @NonNull CloudZones getZoneData(final @NonNull String zoneIn, final boolean allowAllZones) throws NwException{
	    // The tenant's own zones are checked first. Only when the name is missing and
	    // allowAllZones is true does the shared zoneCache load it from "_base". Example: "Z9",
	    // which is not in this tenant, comes back from the cache with allowAllZones true, and
	    // throws INVALID_ZONE with false.
	    CloudZones zoneRequested = zone.get(Objects.requireNonNull(zoneIn, "zone can not be null"));
	    if(zoneRequested == null) {
	        if(allowAllZones) {
	            zoneRequested = zoneCache.get(zoneIn);
	            if(zoneRequested != null) {
	                return zoneRequested;
	            }
	        }
	        throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.INVALID_ZONE, zoneIn);
	    } else {
	        return zoneRequested;
	    }
	}
	
	/**
	 * A null or empty key clears every tenant; any other key removes only that tenant. The zone
	 * cache is cleared entirely in both cases. The next createTenants for a removed name rebuilds
	 * it from the database.
	 */
	public static void clearCache(String key) {
		if (key == null || key.isEmpty()) {
			tenantCache.clear();
			NwServerLogger.trace(() -> "Cleared all tenants from cache.");
		} else {
			tenantCache.remove(key);
			NwServerLogger.trace(() -> "Cleared tenant from cache - " + key);
		}
		// TO DO: Add zone specific clearing code
		zoneCache.clear();
	}
	
	/**
	 * Looks only at tenants already cached and never triggers a load. For example, a tenant never
	 * requested through createTenants returns an empty list even when child rows exist.
	 */
	public static List<Document> getChildTenants(final String tenantId) {
		if (tenantCache.containsKey(tenantId) == false) {
			NwServerLogger.warning(() -> String.format("Tenant %s does not exist in the tenant map, will not attempt to load in read-through cache", tenantId));
			return Collections.emptyList();
		}
		final CloudTenants tenant = tenantCache.get(tenantId);
		return tenant == null ? Collections.emptyList() : tenant.getChildTenants();
	}

	/**
	 * Sets only the language list, the default tag and the country. multipleLanguageTenant and
	 * isOrgSecurityEnabled keep their current values, which are false on the paths that call this
	 * method.
	 */
	private void setDefaultGlobalizationInformation() {
		supportedLanguageTags = new ArrayList<>();
		supportedLanguageTags.add("en-US");
		defaultLanguageTag = "en-US";
		defaultCountryCode = "840";
	}
}
