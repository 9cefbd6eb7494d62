package net.sysaza.dataaccess.menus;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.authorization.AllowedMenus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.managedStructures.NextworldCacheRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTenantUtils;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.StreamUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class controls the Menus API, loading valid menu items from database,
 * and returning a calling function's to the data as JSON.
 *
 */
public class Menus {

    private static final String MENU_TITLE_SIMPLE_KEY = "MenuTitle";
    private static final String APP_SETTING_NAME = "AppSettingName";

    static final String MENU_TITLE_KEY = "MenuTitle2";
    static final String SEQUENCE = "InternalSeq";
    static final String APP_LIFECYCLE = "Applications$Lifecycle";
    public static final String GEN_STATUS = "GenerationStatus";

    private int size = 0;
    private int offset = 0;
    private int limit = 1000;
    private long resultSize = 0;
    private int menuItemsSkipped = 0;
    private String search = null;
    private String data = null;

    private static final Map<String, NwDataFieldType> APPLICATIONS_FIELD_TYPE_MAP = ApplicationDefinition.getFieldTypeMap();
    private static final Map.Entry<String, BdmType> APPLICATIONS_TABLE_ENTRY = ApplicationDefinition.getTableEntry();

    
    /*******************     MenusDefinition    *****************/
    private static final String MENUS_TABLE = "Menus";
    private static final BdmType MENUS_TABLE_TYPE = BdmType.TENANTCOREADMIN;
    private static final Map.Entry<String, BdmType> MENUS_TABLE_ENTRY = Map.entry(MENUS_TABLE, MENUS_TABLE_TYPE);
    
    static final String TRANSL_TABLE_STRING = "TenantCoreTranslationTable"; 
    static final BdmType TRANSL_TABLE_TYPE = GlobalizationUtils.TENANT_CORE_TRANSLATION_TABLE_TYPE; 
    static final String TRANSLATION_CHAM_DOC_KEY = TRANSL_TABLE_STRING + "$TranslationValueCham";
    static final String TRANSLATED_VALUE_KEY = "$ex_" + TRANSLATION_CHAM_DOC_KEY + ":dataItemValue";
    static final String TRANSLATION_LANGUAGE_KEY = TRANSL_TABLE_STRING + "$TranslationLanguage";
    static final String TRANSLATED_VALUE_RETURNED_IN_DOC_KEY = TRANSL_TABLE_STRING + "$dataItemValue";
    
    static final Map<String, BdmType> MENUS_APPLICATIONS_JOIN_TABLE_MAP = Map.of(MENUS_TABLE, MENUS_TABLE_TYPE, "Applications", BdmType.TENANTCORE, 
    		TRANSL_TABLE_STRING,TRANSL_TABLE_TYPE);
    static final List<SimpleJoinDef> MENUS_JOIN_DEF = Arrays.asList(new SimpleJoinDef(MENUS_TABLE, Arrays.asList( "ApplicationName" ), "Applications",
    		Arrays.asList( "ApplicationName" )),
    		new SimpleJoinDef(MENUS_TABLE, Arrays.asList( MENU_TITLE_KEY ),TRANSL_TABLE_STRING,Arrays.asList( "TranslationId" )));
    	
    private static final Map<String, NwDataFieldType> MENUS_JOIN_FIELD_TYPE_MAP;
    private static final List<String> MENUS_JOIN_FIELDS_LIST;
    private static final Map<String, NwDataFieldType> MENUS_FIELD_TYPE_MAP;
    private static final Map<String, NwDataFieldType> appSettingsFieldType;
    
    static {
    	final Map<String, NwDataFieldType> tempHashMap = new HashMap<>();
        tempHashMap.put("MenuFamily", NwDataFieldType.TEXT);
        tempHashMap.put("MenuModule", NwDataFieldType.TEXT);
        tempHashMap.put(MENU_TITLE_KEY, NwDataFieldType.ID);
        tempHashMap.put("ApplicationName", NwDataFieldType.TEXT);
        tempHashMap.put("MenuCategory2", NwDataFieldType.TEXT);
        tempHashMap.put(APP_SETTING_NAME, NwDataFieldType.TEXT);
        tempHashMap.put("RelatedAppSettingName", NwDataFieldType.TEXT);
		tempHashMap.put("DisableMenu", NwDataFieldType.TRUEFALSE);
        tempHashMap.put("Applications$SystemGroup", NwDataFieldType.TEXT);
        tempHashMap.put("Applications$ProductModule", NwDataFieldType.TEXT);
        tempHashMap.put(APP_LIFECYCLE, NwDataFieldType.TEXT);
        tempHashMap.put("Applications$nwId", NwDataFieldType.ID);
        tempHashMap.put("Applications$ObjectOwner", NwDataFieldType.TEXT);
        tempHashMap.put("Applications$ApplicationStyle", NwDataFieldType.TEXT);
        tempHashMap.put("Applications$ApplicationType", NwDataFieldType.TEXT);
        tempHashMap.put("Applications$TableSchema", NwDataFieldType.TEXT);
        tempHashMap.put("Applications$ApplicationName", NwDataFieldType.TEXT);
        tempHashMap.put("Applications$SecureAppSettings", NwDataFieldType.TRUEFALSE);
        tempHashMap.put("Applications$ApplicationSecurityGroup", NwDataFieldType.TEXT);
        tempHashMap.put(SEQUENCE, NwDataFieldType.NUMBER);
        tempHashMap.put("nwTenantStripe", NwDataFieldType.TEXT);
        tempHashMap.put("Applications$nwTenantStripe", NwDataFieldType.TEXT);
        tempHashMap.put("TranslationId", NwDataFieldType.ID);
        tempHashMap.put("Zone", NwDataFieldType.TEXT);
		tempHashMap.put("Lifecycle", NwDataFieldType.TEXT);
		tempHashMap.put("SystemGroup", NwDataFieldType.TEXT);
		tempHashMap.put(TRANSLATION_LANGUAGE_KEY, NwDataFieldType.TEXT);
		tempHashMap.put(TRANSLATED_VALUE_KEY, NwDataFieldType.TEXT);
		tempHashMap.put("MenuUniqueKey", NwDataFieldType.TEXT);
		MENUS_JOIN_FIELD_TYPE_MAP = Collections.unmodifiableMap(tempHashMap);
		
        MENUS_JOIN_FIELDS_LIST = Arrays.asList(
        		"MenuFamily",
                "MenuModule",
                MENU_TITLE_KEY,
                "ApplicationName",
                "MenuCategory2",
                APP_SETTING_NAME, 
                "RelatedAppSettingName", 
        		"DisableMenu",
                "SystemGroup",
                "MenuUniqueKey",
                "Applications$SystemGroup",
                "Applications$ProductModule",
                APP_LIFECYCLE,
                "Applications$nwId",
                "Applications$ObjectOwner",
                "Applications$ApplicationStyle",
                "Applications$ApplicationType",
                "Applications$TableSchema",
                "Applications$ApplicationName",
                "Applications$SecureAppSettings",
                "Applications$ApplicationSecurityGroup",
                TRANSLATED_VALUE_KEY);
        final Map<String, NwDataFieldType> tempHashMap1 = new HashMap<>();
        tempHashMap1.put("nwTenantStripe", NwDataFieldType.TEXT);
        tempHashMap1.put(MENU_TITLE_KEY, NwDataFieldType.TEXT);
        tempHashMap1.put("MenuTitle", NwDataFieldType.TEXT);
        tempHashMap1.put("SystemGroup", NwDataFieldType.TEXT);
        tempHashMap1.put("MenuFamily", NwDataFieldType.TEXT);
        tempHashMap1.put("MenuCategory2", NwDataFieldType.TEXT);
        tempHashMap1.put("MenuModule", NwDataFieldType.TEXT);
        tempHashMap1.put("MenuDescription", NwDataFieldType.TEXT);
        tempHashMap1.put("ApplicationName", NwDataFieldType.TEXT);
        tempHashMap1.put("MenuUniqueKey", NwDataFieldType.TEXT);
        MENUS_FIELD_TYPE_MAP = Collections.unmodifiableMap(tempHashMap1);
        
        appSettingsFieldType = Map.of( APP_SETTING_NAME, NwDataFieldType.TEXT, "Lifecycle",  NwDataFieldType.TEXT );
    }
    
    public static Map<String, NwDataFieldType> getMenusJoinFieldTypeMap() {return MENUS_JOIN_FIELD_TYPE_MAP;}

    public int getSize() {
        return size;
    }

    public String getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public static Map.Entry<String, BdmType> getMenusTableEntry() {return MENUS_TABLE_ENTRY;}
    public static String getTable() {
        return MENUS_TABLE;
    }
    public static Map<String, NwDataFieldType> getFieldTypeMap() {return MENUS_FIELD_TYPE_MAP;}
    public static BdmType getTableType() {
        return MENUS_TABLE_TYPE;
    }
    public long getResultSize() {
        return resultSize;
    }
    public static String getMenuUniqueKey() {
        return "MenuUniqueKey";
    }

    /**
     * Get the allowed menu route families
     * @param nwCtx
     */
    public void getMenuRoutesFamilies(NwContext nwCtx) {
        final Set<String> allowedMenuFamilies;
        // Outside the dev zone, families come from the role's allowed menus. In the dev zone they
        // come from the MenuCategoryPage lookup. If that lookup fails, the set stays empty.
        if (!nwCtx.getZoneData().getDevZone(nwCtx)) {
            allowedMenuFamilies = StreamUtils.safeStream(nwCtx.getPermRole().getAllowedMenus())
                    .map(AllowedMenus::getFamily)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
        } else {
            Set<String> tmp = Collections.emptySet();
            try {
                tmp = new HashSet<>(LookupProcessor.getLookupKeys(nwCtx,
                        "MenuCategoryPage"));
            } catch (NwException ex) {
                NwServerLogger.warning(() -> "Unable to load lookup keys for MenuCategoryPage. " +
                        " Tenant: " + nwCtx.getTenant(), ex);
            }
            allowedMenuFamilies = tmp;
        }
        NwServerLogger.trace(() -> String.format("Allowed Menu Families: %s", allowedMenuFamilies));

        try {
            Set<String> enabledMenuFamilies = SpecializationService.getInstance().getByTenantAndZone(nwCtx).getTenantMenuPages(nwCtx);
            // Keeping only the families enabled by the tenant's specializations mutates the set in
            // place. Collectors.toSet does not guarantee a mutable set, and the empty set used
            // when the lookup fails is immutable. If enabledMenuFamilies is not empty, retainAll
            // on that immutable empty set can throw. If no specialization is found, the unfiltered
            // set is returned.
            allowedMenuFamilies.retainAll(enabledMenuFamilies);
            String retainedFams = allowedMenuFamilies.toString();
            NwServerLogger.trace(() -> String.format("Retained Menu Families: %s", retainedFams));
        } catch (NextworldCacheRuntimeException e) {
            NwServerLogger.warning("Tenant has no enabled solutions or localizations.");
        }
        final Document fam = new Document("AllowedFamilies", allowedMenuFamilies);
        data = fam.toJson();
    }

    /**
     * Get the menu routes (calls next function)
     * @param nwCtxIn
     * @param uriInfo
     * @throws NwException
     */
    public void getMenuRoutes(NwContext nwCtxIn, final UriInfo uriInfo) throws NwException {
    	final NwContext nwCtx = nwCtxIn.getNwMetadataContext();
        
        MultivaluedMap<String, String> map = null;
        if(uriInfo != null) {
            map = uriInfo.getQueryParameters();
        }
        getMenuRoutesMap(nwCtx,map);
    }

    /**
     * Get the menu routes
     *
     * @param nwCtxIn  The nwContext passed into this route.
     * @param map		Map containing parameters for this query: ApplicationName, MenuFamily, Search, limit, offset
     * @return A list of menu items.
     * @throws NwException If there is an exception loading the menu items.
     */
    public List<Document> getMenuRoutesMap(NwContext nwCtxIn, final MultivaluedMap<String, String> map) throws NwException {
    	final NwContext nwCtx = nwCtxIn.getNwMetadataContext();
        
        String family = null;

        if (map != null) {
            // if map contains an application name
            final List<String> appList = map.get("ApplicationName");
            // When a non-empty ApplicationName is given, a single entry-point document is returned
            // instead of the menu list, and the family, search, offset and limit parameters are
            // ignored.
            if (CollectionUtils.isNotEmpty(appList) && StringUtils.isNotEmpty(appList.get(0))) {
                return getEntryPoint(map, nwCtx, appList);
            }

            final List<String> famList = map.get("MenuFamily");
            if (CollectionUtils.isNotEmpty(famList)) {
                family = famList.get(0);
            }

            final List<String> searchList = map.get("Search");
            if (CollectionUtils.isNotEmpty(searchList)) {
                search = searchList.get(0);
            }

            // offset and limit
            offsetLimitLoader(map);
        }
        return loadRequestedMenus(nwCtx, family);
    }

    /**
     * Get the entry point from application
     * 
     * @param map MultivaluedMap<String, String>
     * @param nwCtx NwContext
     * @param appList List<String>
     * @return List<Document>
     * @throws NwException
     */
    private List<Document> getEntryPoint(final MultivaluedMap<String, String> map,
            final NwContext nwCtx, List<String> appList) throws NwException {
        final String app = appList.get(0);
        final Document menuRoute = new Document();
        menuRoute.put("ApplicationName", app);

        List<String> local = map.get("local");
        boolean localMode = CollectionUtils.isNotEmpty(local) && StringUtils.equals(local.get(0), "true");

        List<String> includeLanguagePack = map.get("IncludeLanguagePack");
        boolean includePack = CollectionUtils.isNotEmpty(includeLanguagePack) && StringUtils.equals(includeLanguagePack.get(0), "true");

        List<String> isAppLinkList = map.get("IsAppLink");
        // IsAppLink defaults to true; only the exact value "false" turns it off.
        boolean isAppLink = !CollectionUtils.isNotEmpty(isAppLinkList) || !StringUtils.equals(isAppLinkList.get(0), "false");
        
        List<String> clientTimeStampList = map.get("TimeStamp");
        long clientTimeStamp = 0L;
        if (CollectionUtils.isNotEmpty(clientTimeStampList)) {
            // A non-numeric TimeStamp throws NumberFormatException; it is not defaulted.
            clientTimeStamp = Long.parseLong(clientTimeStampList.get(0));
        }
        getEntryPointData(nwCtx, app, menuRoute, includePack, localMode, clientTimeStamp, isAppLink);

        this.data = menuRoute.toJson();
        this.size = 1;

        return List.of(menuRoute);
    }

    /**
     * Load offset and limits from query string
     * @param map 
     */
    private void offsetLimitLoader(MultivaluedMap<String, String> map) {
        // offset from query string
        List<String> offsetList = map.get("offset");
        if (offsetList != null && !offsetList.isEmpty()) {
            final String offsetString = offsetList.get(0);
            try {
                offset = Integer.parseInt(offsetString, 10);
                // Offsets above 10000 fall back to 0 rather than being clamped; a negative offset
                // parses and is kept as is.
                if (offset > 10000) {
                    offset = 0;
                }
            } catch (Exception ex) {
                // keep default if we can't parse the offset
                // field
                offset = 0;
            }
        }

        // limit form query string
        final List<String> limitList = map.get("limit");
        if (limitList != null && !limitList.isEmpty()) {
            final String limitString = limitList.get(0);
            try {
                limit = Integer.parseInt(limitString, 10);
                // Limits above 600 are capped at 600, and an unparseable limit also becomes 600. A
                // missing limit keeps the field default of 1000, so the cap applies only when the
                // parameter is present.
                if (limit > 600) {
                    limit = 600;
                }
            } catch (Exception ex) {
                // use the maximum limit if we can't parse the
                // limit field
                limit = 600;
            }
        }
    }
    
    /**
     * Loads the menus requested with the query parameters provided
     * @note after calling this method, access Menus instance variables:
     * getSize(), getResultSize(), and getData()
     * @param nwCtxIn
     * @param family Filter menus on a specific Family
     * @return List<Document> A List of menu document items returned loaded from database,
     * returns an empty list if none found. 
     * @throws NwException
     */
    private List<Document> loadRequestedMenus(NwContext nwCtxIn, final String family) throws NwException{
    	final NwContext nwCtx = nwCtxIn.getNwMetadataContext();
        
    	final List<Document> menuData = new ArrayList<>();
    	
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {

            final List<String> sortOrder = buildSortOrder(nwCtx);

            // Build query
            final Document queryMap = new Document();
            // Apps in both the base lifecycle and the context lifecycle are fetched.
            // buildSortOrder decides which of the two sorts first.
            queryMap.put(APP_LIFECYCLE, new Document("$in", Arrays.asList(nwCtx.getZoneData().getBaseLife(), nwCtx.getLifecycle())));            

            final List<String> tenantList = NwDbTenantUtils.buildTenantList(nwCtx.getTenant(),
                    nwCtx.getBaseTenant(), nwCtx.getParentTenant());
            queryMap.put("Applications$nwTenantStripe", new Document("$in", tenantList));
                queryMap.put("Applications$SystemGroup",
                        new Document("$in", getTenantFamiliesList(nwCtx)));
            String search1 = null;

            if (search != null) {
                search = search.trim();
            }

            Pattern pattern = null;
            if (!StringUtils.isEmpty(search)) {
                // Only the first space-separated word goes to the database as a prefix LIKE, with
                // '*' turned into '%'. For example "sales ord*" becomes "sales%". The full phrase
                // is checked afterwards in memory by the regex pattern.
                search1 = search.split(" ")[0].trim().replace("*", "%") + "%";
                pattern = buildPatternFromSearch(search);
            }

            final Document queryMap2 = buildSecondaryQueryMap(nwCtx, tenantList, family, search1);
            if(!queryMap2.isEmpty()) {
                queryMap.putAll(queryMap2);
            }

            // Tenancy is skipped in the builder because the tenant stripes are filtered explicitly
            // on both the Menus and Applications tables in queryMap.
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelJoinBuilder(nwCtx,MENUS_APPLICATIONS_JOIN_TABLE_MAP, 
            		MENUS_TABLE,MENUS_JOIN_DEF, NwDbConstants.JoinType.INNER)
            		.setSortOrder(sortOrder)
            		.setSkipTenancy(true)
            		.setFilterCriteria(queryMap)
            		.setFieldTypeMap(MENUS_JOIN_FIELD_TYPE_MAP)            		
                    .setPaging(new Paging(limit, offset))
                    .setFields(MENUS_JOIN_FIELDS_LIST)
                    .build()
                    .execute(conn)) {
                processFetchedMenus(nwCtx, menuData, pattern, resultSet);
            }
        }
        // resultSize is the number of items returned on this page after filtering, not the total
        // count of matching rows.
        this.resultSize = size;
        this.data = DataUtils.listToJSON(menuData);
        
        return menuData;
    }

    /**
     * read menu data from result set 
     * @param nwCtx NwContext
     * @param menuData List<Document> menu data returned
     * @param pattern Pattern search patter
     * @param resultSet NwDbQueryResultSet menu data from DB
     * @throws NwException
     */
    private void processFetchedMenus(final NwContext nwCtx, final List<Document> menuData, final Pattern pattern,
            final NwDbQueryResultSet resultSet) throws NwException {
        this.size = 0;
        String priorFam = "";
        String priorMod = "";
        String priorCat = "";
        String priorTit = "";

        final List<String> disabledMenus = new ArrayList<>();
        final Set<String> processedMenus = new HashSet<>();
        
        while (resultSet.hasNext()) {
            final Document menuQueryDoc = resultSet.next();
            final String menuUniqueKey = menuQueryDoc.getString(getMenuUniqueKey());
            // Some menu rows have same key, in order to prevent duplication,
            // if (processedMenus.contains(menuUniqueKey)) then do not add or process further.
            if (processedMenus.contains(menuUniqueKey)) {
                this.menuItemsSkipped++;
                continue;
            }
            processedMenus.add(menuUniqueKey);
            final String appName = DataUtils.getDocString(menuQueryDoc, "ApplicationName", "");
            final String appSettingName = menuQueryDoc.getString(APP_SETTING_NAME, "");
            final String menuFamily = DataUtils.getDocString(menuQueryDoc, "MenuFamily", "");
            final String menuModule = DataUtils.getDocString(menuQueryDoc, "MenuModule", "");
            final String menuCategory = DataUtils.getDocString(menuQueryDoc, "MenuCategory2", "");
            final String menuSystemGroup = DataUtils.getDocString(menuQueryDoc, "SystemGroup", "");
            final String appSecurityGroup = menuQueryDoc.getString("Applications$ApplicationSecurityGroup");
            final boolean disableMenu = DataUtils.getDocBool(menuQueryDoc, "DisableMenu", false);
            final boolean secureAppSettings = menuQueryDoc.getBoolean(
                            "Applications$SecureAppSettings", false);

            
            // Take the menu title from the translation table
            menuQueryDoc.put(MENU_TITLE_KEY, menuQueryDoc.getString(TRANSLATED_VALUE_RETURNED_IN_DOC_KEY));
            final String menuTitle = DataUtils.getDocString(menuQueryDoc, MENU_TITLE_KEY, "");
            String appSettingSecurityGroup = null;
            if (secureAppSettings && !StringUtils.isEmpty(appSettingName)) {
                // If setting for security group is enabled then performs a look up
                // on the AppSettings table for the specified application.
                appSettingSecurityGroup = loadAppSettingSecurityGroup(nwCtx, appSettingName);
            }
            final String menuName = menuFamily + menuModule + menuCategory + menuTitle;

            // Only keep menu items whose product family is enabled for the tenant.
            boolean menuItemSupportedBySpecialization = true;
            // getTenantFamiliesList queries the specialization service again for every row. An
            // empty SystemGroup on the menu row always passes this check.
            if (!menuSystemGroup.isEmpty() && !getTenantFamiliesList(nwCtx).contains(menuSystemGroup)) {
                NwServerLogger.trace(() -> String.format("Filtering out menu item: %s with product family: %s",
                        menuName, menuSystemGroup));
                menuItemSupportedBySpecialization = false;
            }
            
            // A menuName recorded by an earlier disabled row suppresses every later row with the
            // same family, module, category and title. This relies on the sort order grouping
            // those rows together.
            if (!menuItemSupportedBySpecialization || (disabledMenus.contains(menuName))) {
                this.menuItemsSkipped++;
                continue;
            }

            final String systemGroup = menuQueryDoc.getString("Applications$SystemGroup");
            // Important to check disable menu config after family and related menu check
            if (disableMenu) {
                disabledMenus.add(menuName);
                this.menuItemsSkipped++;
                continue;
            }

            // A row is kept only when its title matches the search pattern (or there is no
            // pattern) and it is either playpen/internal or authorized for the app.
            if (!validateMenuSearch(menuTitle, pattern) && (!MenusUtils.notPlaypenOrInternal(nwCtx, systemGroup, systemGroup) ||
                    MenusUtils.authorizeAppMenu(nwCtx, appName, appSecurityGroup, appSettingName,
                            appSettingSecurityGroup, secureAppSettings))) {

                // only add menu items to the returned list where they don't
                // repeat already included menu entries. Menus table adds a line
                // per
                // application type, so app config may have 'Add' and 'Edit'
                // menu
                // entries
                if (!StringUtils.equals(menuFamily, priorFam) || !StringUtils.equals(menuModule, priorMod)
                        || !StringUtils.equals(menuCategory, priorCat) || !StringUtils.equals(menuTitle, priorTit)) {
                    final Document newDoc = singleMenuItem(appName, menuQueryDoc);

                    if (newDoc != null
                            && !StringUtils.equals(DataUtils.getDocString(newDoc, "MenuCategory", ""), "Invalid")
                            && !StringUtils.isEmpty(DataUtils.getDocString(newDoc, "MenuTitle", ""))) {

                        // Add AppSettingName. if it is available
                        newDoc.put(APP_SETTING_NAME,
                                DataUtils.getDocString(menuQueryDoc, APP_SETTING_NAME, ""));

                        // Add RelatedAppSettingName. if it is available
                        newDoc.put("RelatedAppSettingName",
                                DataUtils.getDocString(menuQueryDoc, "RelatedAppSettingName", ""));

                        menuData.add(newDoc);

                        this.size++;

                    } else {
                        // menuDoc is null, or its Category or Title are invalid
                        this.menuItemsSkipped++;
                    }
                }

                // The prior values are updated even when the new document was rejected, so an
                // invalid row still hides identical rows that follow it.
                priorFam = menuFamily;
                priorMod = menuModule;
                priorCat = menuCategory;
                priorTit = menuTitle;

            } else {
                this.menuItemsSkipped++;
            }
        }
    }

    /**
     * Builds the secondary query to filter for menu permissions matching user configured permissions
     * @param nwCtx current NwContext
     * @param tenantList A list of tenants configured for the current user needed to query db for.
     * @param family Menu family to query db for.
     * @param search search string for menu fields.
     * @return A secondary query document object filtering for menus matching menu permissions
     * or filtering for matching menu family and search preferences, optionally.
     * @throws NwSysContextException
     */
    private static @NonNull Document buildSecondaryQueryMap(NwContext nwCtx,
            final List<String> tenantList, final String family, final String search)
            throws NwSysContextException {
        final Document queryMap2 = new Document();
        queryMap2.put("nwTenantStripe", new Document("$in", tenantList));
        queryMap2.put(TRANSLATION_LANGUAGE_KEY, nwCtx.getLanguageTag());
        final Set<String> processedMenu = new HashSet<>();
        // Role menu permissions are applied only outside the dev zone and only when the role has
        // some. Otherwise every menu that passes the other filters qualifies.
        if (!nwCtx.getPermRole().getAllowedMenus().isEmpty() && !nwCtx.getZoneData().getDevZone(nwCtx)) {
            
            // If we have menu permissions for the current configured role, apply
            // those permissions as additional filtering criteria for the menu query
            // to generate the menu's returned to the client.
            final List<Document> queryList = new ArrayList<>();
            for (AllowedMenus entry : nwCtx.getPermRole().getAllowedMenus()) {
                addMenuPermToQueryList(queryList, entry, processedMenu);
            }
            if (!queryList.isEmpty()) {
                // Each permission becomes one OR branch, narrowed to family, module or category
                // depending on how deeply it is specified.
                queryMap2.put("$or", queryList);
            }
        } 
        if (!StringUtils.isAllEmpty(family, search)) {
            // If menu item family or search preferences were provided in the query string of the
            // original request to the api, update the db query with additional filtering.
            if (!StringUtils.isEmpty(family)) {
                queryMap2.put("MenuFamily", family);
            }
            if (!StringUtils.isEmpty(search)) {
                // The search text is lower-cased here, so the LIKE match on the translated value
                // assumes lower-case or case-insensitive comparison in the database.
                queryMap2.put(TRANSLATED_VALUE_KEY, new Document("$like", search.toLowerCase()));
            }
        }
        return queryMap2;
    }

    /**
     * Adds an additional differentiated user configured security permission configuration document to the 
     * list of per user configured security permission configurations to enable in the query.
     * @param queryList List of query documents to enable user configured security permissions.
     * @param entry Current user configured security permission to add to list (for queryList)
     * @param processedMenu List of strings identifying all menu permissions already added to list (for queryList).
     */
    private static void addMenuPermToQueryList(List<Document> queryList, final AllowedMenus entry,
            final Set<String> processedMenu) {
        final String newMenu;
        newMenu = entry.getFamily() + "$" + entry.getModule() + "$" + entry.getCategory();
        final List<Document> andStatementList = new ArrayList<>();
        // A repeated family$module$category combination adds nothing. A permission with an empty
        // family also adds nothing, and does not widen the OR.
        if (!processedMenu.contains(newMenu)) {
            processedMenu.add(newMenu);
            // If we have a menu configuration for the current configured role, apply
            // a new and statement to update the db query with additional filtering.
            if (!StringUtils.isEmpty(entry.getFamily())) {
                andStatementList.add(new Document("MenuFamily", entry.getFamily()));
                // The module is considered only when a family is set, and the category only when a
                // module is set.
                if (!StringUtils.isEmpty(entry.getModule())) {
                    andStatementList.add(new Document("MenuModule", entry.getModule()));
                    if (!StringUtils.isEmpty(entry.getCategory())) {
                        andStatementList.add(new Document("MenuCategory2", entry.getCategory()));
                    }
                }
            }
        }
        // A lone condition is added directly, without wrapping it in $and.
        if (andStatementList.size() == 1) {
            queryList.addAll(andStatementList);
        } else if (!andStatementList.isEmpty()) {
            queryList.add(new Document("$and", andStatementList));
        }
    }

    /**
     * returns a pattern using search string passed in
     * @param searchValue A String to be searched for *
     */
    public static Pattern buildPatternFromSearch(final String searchValue) {
        String searchRegex = Pattern.quote(searchValue);
        searchRegex = searchRegex.replace("*", "\\E.*\\Q");
        searchRegex = searchRegex.replace(" ", "\\E.*\\s\\Q");
        // A search that starts with '*' is left unanchored; otherwise the pattern is anchored at
        // the start. For example "sales ord" behaves like "^sales.*\sord.*", while "*ord" behaves
        // like ".*ord.*". Other regex metacharacters in the search are matched literally. The searchValue must be
        // non-empty or charAt(0) throws.
        searchRegex = searchValue.charAt(0) == '*' ? searchRegex : "^" + searchRegex;
        searchRegex = searchRegex + ".*";
        return Pattern.compile(searchRegex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * builds the sort order, according to the current zone.
     *
     * @param nwCtx  : The current NwContext.
     * @return An array of strings for database sorting.
     */
    List<String> buildSortOrder(NwContext nwCtx) {

        final List<String> sort = new ArrayList<>();
        sort.add("MenuFamily");
        sort.add("MenuModule");
        sort.add("MenuCategory2");
        sort.add(SEQUENCE);
        sort.add("-nwTenantStripe");
        sort.add(TRANSLATED_VALUE_KEY);

        // In a lifecycle that sorts after the base lifecycle, the lifecycle is sorted descending
        // so that the context lifecycle's rows come ahead of base rows.
        if (nwCtx.getLifecycle().compareTo(nwCtx.getZoneData().getBaseLife()) > 0) {
            sort.add("-"+APP_LIFECYCLE);
        } else {
            sort.add(APP_LIFECYCLE);
        }

        return sort;
    }

    /**
     * Validates that the supplied menu title matches the supplied search pattern.
     * If it does not, then true is returned. Otherwise false is returned.
     *
     * @param menuTitle The menu title to validate against the specified pattern.
     * @param pattern The pattern that the menu title should match.
     * @return True if the supplied menu title does not match the supplied pattern, otherwise it returns false.
     */
    public static boolean validateMenuSearch(final String menuTitle, final Pattern pattern) {
        if(pattern == null) {
            return false;
        }
        final Matcher matcher = pattern.matcher(menuTitle);
        return !matcher.find();
    }

    /**
     * Called by processFetchedMenus() method, loads a security group from AppSettings table for the specified app setting,
     * if one is found.
     *
     * @param nwCtx A nwContext object for querying the AppSettings table.
     * @param appSetting A specific app setting record name
     * @return The security group associated with the given app setting, if a one could be found. Otherwise returns null.
     * @throws NwException 
     */
    private static String loadAppSettingSecurityGroup(NwContext nwCtx, String appSetting) throws NwException {

        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "AppSettings", "AppSettingName",
                    appSetting, BdmType.TENANTCORE,  appSettingsFieldType );

            if (nwquery.hasNext()) {
                final Document doc = nwquery.getNextDocument();
                return doc.getString("SecurityGroup");
            }

        }
        return null;
    }

    /** 
     * Creates a new  menu item
     *
     * @param appName   Name of the application for the menu item
     * @param doc    The Document containing all the entry details
     * @return A newly created Document containing the menu item specific details
     */
    private static Document singleMenuItem(final String appName, final Document doc) {

        final Document newDoc = new Document();

        newDoc.put("SystemGroup", DataUtils.getDocString(doc, "MenuFamily", ""));
        newDoc.put("ProductModule", DataUtils.getDocString(doc, "MenuModule", ""));
        newDoc.put("MenuTitle", DataUtils.getDocString(doc, MENU_TITLE_KEY, ""));
        newDoc.put("MenuCategory", DataUtils.getDocString(doc, "MenuCategory2", ""));
        newDoc.put("ApplicationStyle",
                DataUtils.getDocString(doc, "Applications$ApplicationStyle", ""));
        newDoc.put("ApplicationType", DataUtils.getDocString(doc, "Applications$ApplicationType", ""));
        newDoc.put("AppId", doc.getString("Applications$nwId"));

        newDoc.put("Status", "Active");
        newDoc.put("EntryPoint", appName + DataUtils.getDocString(doc, "Applications$TableSchema", ""));
        newDoc.put("ApplicationName", DataUtils.getDocString(doc, "Applications$ApplicationName", ""));
        newDoc.put("TableSchema", DataUtils.getDocString(doc, "Applications$TableSchema", ""));
        newDoc.put("Lifecycle", DataUtils.getDocString(doc, APP_LIFECYCLE, ""));

        return newDoc;
    }

    /**
     * This method retrieves the entry point from the database with respect to
     * a given application and its lifecycle.
     *
     * @param nwCtxIn   NwContext
     * @param app  String
     * @param doc   Document
     * @param includeLanguagePack   A flag on whether to fetch the language pack
     * @param localMode   Local Mode is on
     * @param clientTimestamp Client's Timestamp
     * @param isAppLink   Whether the app is opened through an app link
     * @throws NwException  In case there is an error in fetching from the
     *                                        database
     */

    private void getEntryPointData(final NwContext nwCtxIn, final String app, final Document doc, final boolean includeLanguagePack, final boolean localMode, final long clientTimestamp, final boolean isAppLink)
            throws NwException {
    	final NwContext nwCtx = nwCtxIn.getNwMetadataContext();
        
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {

            final List<String> joinQueryFields = Arrays.asList(
                    "nwTenantStripe", "Lifecycle", "ApplicationName");

            final Document queryMap = new Document();
            queryMap.put("Zone", nwCtx.getZoneData().getGenerationZoneKey());
            queryMap.put("Lifecycle", new Document("$in", Arrays.asList(nwCtx.getLifecycle(), nwCtx.getZoneData().getBaseLife())));
            queryMap.put("ApplicationName", app);

            final List<String> sort = new ArrayList<>();
            // The stripe is sorted descending so that a more specific tenant's record is read
            // before the base tenant's record.
            sort.add("-Applications$nwTenantStripe");

            if (nwCtx.getLifecycle().compareTo(nwCtx.getZoneData().getBaseLife()) > 0) {
                sort.add("-"+APP_LIFECYCLE);
            } else {
                sort.add(APP_LIFECYCLE);
            }

            try (NwDbQueryResultSet resultSet = getAppGen(nwCtx, joinQueryFields, queryMap, conn, sort)) {
                Document appGen = getAppGenDoc(resultSet);
                // Handle no AppGen doc found
                if (appGen != null) {
                    // App Generation document Found

                    // validate AppFamily
                    MenusUtils.validateAppFamily(app, nwCtx, appGen);

                    // Appgen status check (pre API call)
                    if (!StringUtils.equalsIgnoreCase(appGen.getString(GEN_STATUS), "Active")) {
                        MenusUtils.buildAppIdPayload(nwCtx, appGen, doc, app, appGen.getString("Applications$nwId"), false);
                        return;
                    }

                    // A regen is submitted only when a zone app stamp is set, the zone flags
                    // generation failure, and the app was generated before that stamp outside
                    // local mode.
                    if (nwCtx.getZoneData().getAppStamp() != 0 && nwCtx.getZoneData().isAppGenFail() && appRequiresRegen(nwCtx, appGen, localMode)) {
                        MenusUtils.submitGenAndBuildPayload(app, doc, nwCtx, appGen);
                        return;
                    }
                    // on Active Appgen continue processing.
                    MenusUtils.handleUiHints(nwCtx, doc, appGen);

                    // When the generation lifecycle differs from the base one, the app is checked
                    // for existence in that lifecycle. If it is missing there, the next generation
                    // row (the fallback lifecycle) is used instead, and if there is no such row,
                    // the call fails with MISSING_APP.
                    if (!StringUtils.equals(DataUtils.getDocString(appGen, "Lifecycle", ""), nwCtx.getZoneData().getBaseLife())) {
                        // we want the lifecycle from the appGen, and merge it with the app, to retrieve the
                        // correct app to send back to the client
                        final Document queryMap2 = new Document();
                        queryMap2.put("ApplicationName", app);
                        queryMap2.put("Lifecycle", DataUtils.getDocString(appGen, "Lifecycle", ""));

                        try (NwDbQueryResultSet resultSet2 = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                                APPLICATIONS_TABLE_ENTRY).setStreamMode(true)
                                .setFilterCriteria(queryMap2)
                                .setFieldTypeMap(APPLICATIONS_FIELD_TYPE_MAP)
                                .build()
                                .execute(conn)) {
                            if (!resultSet2.hasNext()) {
                                if (resultSet.hasNext()) {
                                    appGen = resultSet.next();
                                } else {
                                    throw new NwSysDataAccessException(NwSysDataAccessException
                                            .ErrorCode.MISSING_APP, app);
                                }
                            }
                        }
                    }

                    if (includeLanguagePack) {
                        MenusUtils.addAppLanguagePack(doc, localMode, clientTimestamp, nwCtx, appGen);
                    }

                    MenusUtils.addTagData(doc, nwCtx, appGen);
                    doc.put("ClientPath", nwCtx.getZoneData().getClientPath());
                    doc.put("Zone", nwCtx.getZoneData().getGenerationZoneKey());
                    doc.put("ApplicationStyle", DataUtils.getDocString(appGen, "ApplicationStyle", ""));
                    doc.put("ApplicationType", DataUtils.getDocString(appGen, "Applications$ApplicationType", ""));
                    doc.put("AppId", appGen.getString("Applications$nwId"));                    
                    doc.put("Lifecycle", DataUtils.getDocString(appGen, "Lifecycle", ""));
                    doc.put("nwTenantStripe", DataUtils.getDocString(appGen,
                            "nwTenantStripe", ""));
                    doc.put("RegenSubmitted", false); 

                    MenusUtils.checkSecurity(doc, isAppLink, nwCtx, appGen);
                    // The generation stamp is only appended outside local mode.
                    String stamp = "";
                    // In local mode no stamp is appended, so the entry point is app + table
                    // schema, and Status is forced to Active.
                    if (!localMode) {
                        stamp = DataUtils.getDocString(appGen, "Stamp", "");
                        doc.put("Status", DataUtils.getDocString(appGen, GEN_STATUS, ""));
                        doc.put("AOT", DataUtils.getDocBool(appGen, "GenerationAOT", false));
                    } else {
                        doc.put("Status", "Active");
                        doc.put("AOT", false);
                    }
                    doc.put("EntryPoint", app + DataUtils.getDocString(appGen, "TableSchema", "") + stamp);


                } else {
                    // no matching record found in appgen table
                    MenusUtils.buildAppIdPayload(nwCtx, null, doc, app, null, false);
                }
            }
        }
    }

    /**
     * helper function to streamline testing
     * 
     * @param nwCtx NwContext
     * @param joinQueryFields List<String>
     * @param queryMap Document
     * @param conn NwDbConnection
     * @param sort List<String>
     * @return NwDbQueryResultSet can be null
     * @throws NwException
     */
    @Nullable NwDbQueryResultSet getAppGen(final @NonNull NwContext nwCtx, final @NonNull List<String> joinQueryFields,
                                          final @NonNull Document queryMap,
                                          final @NonNull NwDbConnection conn, final @NonNull List<String> sort) throws NwException {
        NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelJoinBuilder(nwCtx,
                Map.of(GenerationDriver.getAppGenTableName(), GenerationDriver.getAppGenTableType(),
                        "Applications", ApplicationDefinition.getTableType()),
                GenerationDriver.getAppGenTableName(),
                List.of(new SimpleJoinDef(GenerationDriver.getAppGenTableName(), joinQueryFields,
                        "Applications", joinQueryFields)),  NwDbConstants.JoinType.INNER)
                .setFilterCriteria(queryMap)
                .setSortOrder(sort)
                .setFieldTypeMap(MENUS_JOIN_FIELD_TYPE_MAP)
                .setStreamMode(true)
                .build()
                .execute(conn);

        // A result set with no rows is closed here and null is returned, so callers do not have to
        // close an empty set.
        if (resultSet.hasNext()) {
            return resultSet;
        } else {
            resultSet.close();
            return null;
        }
    }

    /**
     * helper function to streamline testing
     * 
     * @param resultSet NwDbQueryResultSet
     * @return Document can be null
     */
    @Nullable Document getAppGenDoc(final @Nullable NwDbQueryResultSet resultSet) {
        if (resultSet == null) return null;
        // This reads only the first row; the caller may read further rows from the same set.
        return resultSet.next();
    }

    
    boolean appRequiresRegen(NwContext nwCtx, Document appGen, boolean localMode) {
        long genDate = 0;
        // A missing modified date counts as 0, so any non-zero app stamp marks the app as needing
        // regen.
        if (!StringUtils.isEmpty(appGen.getString("nwLastModifiedDate"))) {
            genDate = NwDateUtils.toZonedDateTime(appGen.getString("nwLastModifiedDate")).toInstant().toEpochMilli();
        }

        return (genDate < nwCtx.getZoneData().getAppStamp()) && !localMode;
    }

    /**
     * This method lists all families from where the user can fetch entries for
     * a given tenancy.
     *
     * @param nwCtx A net.sysaza.nwcontext.NwContext object
     * @return A list of String  containing the family names
     */
    static List<String> getTenantFamiliesList(final NwContext nwCtx) {

        final List<String> specializationFamiliesList = new ArrayList<>();
        try {
            //load tenant specializations
            specializationFamiliesList.addAll(SpecializationService.getInstance().getByTenantAndZone(nwCtx).getActiveFamilies(nwCtx));
        } catch (NextworldCacheRuntimeException e) {
            NwServerLogger.warning("Tenant has no enabled solutions or localizations.");
        }
        return specializationFamiliesList;
    }
}
