/*
 * Maps one stored LocalizationDefinitions record to an object and keeps loaded definitions in a
 * local cache keyed by tenant, name and core schema key. After deserialization, the two subtables
 * of one-key documents become plain string lists; before serialization those lists are turned back
 * into documents. Lookups go through the cache manager, whose loader uses the context carried in
 * the key; eviction builds a key without a context, which still matches because the context is
 * left out of equality.
 */
package net.sysaza.specializations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled(
    table = "LocalizationDefinitions",
    uniqueKey = "LocalizationDefinition")
public class LocalizationDefinitionImpl extends NwLoadableTenantCoreAdminObject<LocalizationDefinitionImpl> implements LocalizationDefinition {

    private static final LocalizationDefinitionImplCacheManager cacheManager = new LocalizationDefinitionImplCacheManager();

    /**
     * Must stay declared before the static block, because initialize reads it, and static fields
     * are set in text order.
     */
    private static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(LocalizationDefinitionImpl.class);

    static {
        cacheManager.initialize();
    }

    private static final String TABLE_NAME = "LocalizationDefinitions";

    private static final BdmType TABLE_TYPE = BdmType.TENANTCOREADMIN;

    private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);

    /**
     * Built by reflection over this class's NwDataField annotations when the class is first
     * initialized.
     */
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils
        .getFieldsTypeMap(LocalizationDefinitionImpl.class);

    public static final String LOCALIZATION_DEFINITION_KEY = "LocalizationDefinition";

    public static final String COUNTRY_CODE_KEY = "AlphabeticCountryCode";

    public static final String ACTIVE_KEY = "LocalizationActive";

    public static final String ACTIVATION_EMAIL_KEY = "SpecializationActivationEmail";

    public static final String FAMILY_SUBTABLE_KEY = "LocalizationFamilySubTable";

    public static final String SOLUTION_FAMILY_KEY = "SolutionFamily";

    public static final String MENU_PAGE_SUBTABLE_KEY = "LocalizationMenuPageSubTable";

    public static final String MENU_PAGE_KEY = "MenuPage";

    /**
     * The only field used by equals and hashCode.
     */
    @NwDataField(
        key = LOCALIZATION_DEFINITION_KEY,
        type = NwDataFieldType.TEXT,
        required = true)
    private String name;

    @NwDataField(
        key = COUNTRY_CODE_KEY,
        type = NwDataFieldType.TEXT,
        required = true)
    private String countryCode;

    @NwDataField(
        key = ACTIVE_KEY,
        type = NwDataFieldType.TRUEFALSE)
    private boolean active;

    @NwDataField(
        key = ACTIVATION_EMAIL_KEY,
        type = NwDataFieldType.EMAIL)
    private String activationEmail;

    @NwDataField(
        key = FAMILY_SUBTABLE_KEY,
        type = NwDataFieldType.SUBTABLE)
    private List<Document> familiesRaw;

    /**
     * Derived from familiesRaw in postDeserialization; it is not written to the record directly.
     */
    private transient List<String> families;

    @NwDataField(
        key = MENU_PAGE_SUBTABLE_KEY,
        type = NwDataFieldType.SUBTABLE)
    private List<Document> menuPagesRaw;

    private transient List<String> menuPages;

    /**
     * Copies each subtable document's single value into a string list. Example: familiesRaw
     * [{SolutionFamily:"A"}, {SolutionFamily:"B"}] gives families ["A","B"]. A null subtable
     * yields an empty list, and a document without the key adds a null entry, since
     * Document.getString returns null for an absent key.
     */
    @NwDataPostDeserialization
    @SuppressWarnings("unused")
    private void postDeserialization() {
        List<String> famList = new ArrayList<>();
        if (familiesRaw != null) {
            familiesRaw.forEach(famDoc -> famList.add(famDoc.getString(SOLUTION_FAMILY_KEY)));
        }
        families = Collections.unmodifiableList(famList);

        List<String> menuList = new ArrayList<>();
        if (menuPagesRaw != null) {
            menuPagesRaw.forEach(menuDoc -> menuList.add(menuDoc.getString(MENU_PAGE_KEY)));
        }
        menuPages = Collections.unmodifiableList(menuList);
        // An empty or null email only logs a warning; loading still succeeds.
        if (StringUtils.isEmpty(activationEmail)){
            // log a warning at load when the activation email is missing
            NwServerLogger.warning(() -> "Activation email is empty for the solution: " + name);
        }

    }

    /**
     * Inverse of postDeserialization: ["A","B"] becomes [{SolutionFamily:"A"},
     * {SolutionFamily:"B"}], and null lists give empty subtables.
     */
    @NwDataPreSerialization
    @SuppressWarnings("unused")
    private void preSerialization() {

        List<Document> famDocList = new ArrayList<>();
        if (families != null) {
            families.forEach(fam -> famDocList.add(new Document(SOLUTION_FAMILY_KEY, fam)));
        }
        familiesRaw = Collections.unmodifiableList(famDocList);

        List<Document> menuDocList = new ArrayList<>();
        if (menuPages != null) {
            menuPages.forEach(menuPage -> menuDocList.add(new Document(MENU_PAGE_KEY, menuPage)));
        }
        menuPagesRaw = Collections.unmodifiableList(menuDocList);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getActivationEmail() {
        return activationEmail;
    }

    /**
     * Requires postDeserialization to have set families, because Collections.unmodifiableList
     * rejects null.
     */
    @Override
    public Collection<String> getLocalizationFamilies() {
        return Collections.unmodifiableList(families);
    }

    @Override
    public Collection<String> getMenuPages() {
        return Collections.unmodifiableList(menuPages);
    }

    @Override
    public String getTenant() {
        return this.getTenantStripe();
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Two definitions with the same name are equal even if their tenant, country or other fields
     * differ.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        LocalizationDefinitionImpl that = (LocalizationDefinitionImpl) other;
        return StringUtils.equals(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    /**
     * Builds the key from the context's tenant and core cache key, then returns the cached or
     * newly loaded definition, or null if loading failed.
     */
    @SuppressWarnings("unused")
    public static @Nullable
    LocalizationDefinition loadViaName(@NonNull NwContext ctx, @NonNull String name) {
        return cacheManager.get(new LocalizationDefinitionImplCacheKey(ctx, ctx.getTenant(), name, ctx.getZoneData()
            .getDbDetlsCore()
            .getCoreCacheKey()));
    }

    static LocalizationDefinition documentToObject(@NonNull Document localizationDoc) throws NwSysDataUtilsException {
        return NwDataUtils.documentToObject(LocalizationDefinitionImpl.class, localizationDoc);
    }

    @SuppressWarnings("unused")
    public static String getTableName() {
        return TABLE_NAME;
    }

    @SuppressWarnings("unused")
    public static BdmType getTableType() {
        return TABLE_TYPE;
    }

    @SuppressWarnings("unused")
    public static Map.Entry<String, BdmType> getTableEntry() {
        return TABLE_ENTRY;
    }

    @SuppressWarnings("unused")
    public static Map<String, NwDataFieldType> getFieldTypeMap() {
        return FIELD_TYPE_MAP;
    }

    /**
     * Evicts one entry; solutionName must be the localization name used as the key.
     */
    static void clear(String tenantId, String solutionName, String dbSchemaKey) {
        cacheManager.clear(tenantId, solutionName, dbSchemaKey);
    }

    static void clearAll() {
        cacheManager.clearAll();
    }

    /**
     * Cache key whose identity is tenant, localization name and schema key. The context is carried
     * only so the loader can query the store; it is transient and left out of equals and hashCode,
     * so a key with a null context finds the same entry.
     */
    private static class LocalizationDefinitionImplCacheKey implements NextworldCacheKey, Serializable {

        private transient NwContext ctx;

        private final String tenantId;

        private final String localizationName;

        private final String dbSchemaKey;

        LocalizationDefinitionImplCacheKey(@Nullable NwContext ctx, String tenantId, String localizationName, String dbSchemaKey) {
            this.ctx = ctx;
            this.tenantId = tenantId;
            this.localizationName = localizationName;
            this.dbSchemaKey = dbSchemaKey;
        }

        /**
         * Drops the context so the key no longer holds it.
         */
        public void prepare() {
            this.ctx = null;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            LocalizationDefinitionImplCacheKey that = (LocalizationDefinitionImplCacheKey) other;
            return StringUtils.equals(this.tenantId, that.tenantId)
                && StringUtils.equals(this.localizationName, that.localizationName)
                && StringUtils.equals(this.dbSchemaKey, that.dbSchemaKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tenantId, localizationName, dbSchemaKey);
        }
    }

    private static class LocalizationDefinitionImplCacheManager {

        /**
         * Upper bound on cached definitions across all tenants.
         */
        private static final long CACHE_LIMIT = 50;

        private NextworldCache<LocalizationDefinitionImplCacheKey, LocalizationDefinition> cache;

        /**
         * The loader reads key.ctx, so only keys built with a real context, as in loadViaName, may
         * be passed to get.
         */
        private void initialize() {
            cache = new NextworldCacheBuilder<LocalizationDefinitionImplCacheKey, LocalizationDefinition>(NextworldCacheBuilder.CacheType.LOCAL,
                LocalizationDefinitionImpl.class.getSimpleName(),
                CLASS_VERSION,
                false)
                .setCacheLimit(CACHE_LIMIT)
                .setCacheLoader(
                    (key) -> NwLoadableTenantCoreAdminObject.loadAsSystemMetadataViaName(
                        LocalizationDefinitionImpl.class, key.ctx, key.localizationName))
                .buildOrGetExisting();
        }

        /**
         * A loader failure is logged and turned into null rather than thrown, so a failed lookup
         * looks the same to callers as a missing one.
         */
        @Nullable @SuppressWarnings("unused")
        LocalizationDefinition get(LocalizationDefinitionImplCacheKey key) {
            try {
                return cache.get(key);
            } catch (CacheLoaderException ex) {
                NwServerLogger.warning(() -> String.format("Unable to load localization by key: %s.  This means customers "
                    + "are not able to load and interact with their localizations properly.  Requires investigation. ", key), ex);
                return null;
            }
        }

        void remove(LocalizationDefinitionImplCacheKey key) {
            cache.remove(key);
        }

        void clear(String tenantId, String solutionName, String dbSchemaKey) {
            // The null context does not stop the removal, since key equality ignores it.
            remove(new LocalizationDefinitionImplCacheKey(null, tenantId, solutionName, dbSchemaKey));
        }

        void clearAll() {
            cache.clear();
        }
    }
}
