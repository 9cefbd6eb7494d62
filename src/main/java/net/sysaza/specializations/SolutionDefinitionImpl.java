/*
 * Holds one solution's metadata record (name, grouping fields, default flag, activation email,
 * families and menu pages) and serves lookups of it through two local caches. Records are built
 * from BSON documents by NwDataUtils.documentToObject, which is given the context and document
 * that the post-deserialization hook takes; that hook reads the family and menu page sub-tables.
 * Name lookups go through a 50-entry cache keyed by tenant, name and core schema key, and
 * default-solution lookups go through a two-entry cache keyed by core schema alone; both load from
 * system metadata on a miss. Evicting a name entry also empties the default cache, while
 * getTenantOwnedSolutions queries the table directly and does not use the caches.
 */
package net.sysaza.specializations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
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
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Contains the implementation of the SolutionDefinition, Nextworlds metadata object. */
@NwDataEnabled(table = "SolutionDefinitions", uniqueKey = "SolutionName")
public class SolutionDefinitionImpl extends NwLoadableTenantCoreAdminObject<SolutionDefinitionImpl>
    implements SolutionDefinition {

  /**
   * SolutionPreDelete also reads this key to get the name of the solution document being deleted.
   */
  public static final String SOLUTION_NAME_KEY = "SolutionName";
  public static final String ACTIVATION_EMAIL_KEY = "SpecializationActivationEmail";

  private static final SolutionDefinitionImplCacheManager cacheManager =
      new SolutionDefinitionImplCacheManager();

  /**
   * Must stay above the static block. Static initializers run in textual order, and initialize()
   * reads this value to version both caches; declared after the block, it would still be 0 at that
   * point.
   */
  private static final long CLASS_VERSION =
      NextworldCacheUtils.generateDeepVersionUId(SolutionDefinitionImpl.class);

  static {
    // Builds the solution caches before the remaining static fields are initialized
    cacheManager.initialize();
  }

  private static final BdmType TABLE_TYPE = BdmType.TENANTCOREADMIN;
  /**
   * getTableName returns the key of this entry, so the table name lives here as well as in the
   * class annotation.
   */
  private static final Map.Entry<String, BdmType> TABLE_ENTRY =
      Map.entry("SolutionDefinitions", TABLE_TYPE);
  /**
   * Passed to the metadata query in getTenantOwnedSolutions and exposed through the interface's
   * getFieldTypeMap.
   */
  protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
      NwDataUtils.getFieldsTypeMap(SolutionDefinitionImpl.class);

  @NwDataField(key = "SolutionName", type = NwDataFieldType.TEXT, required = true)
  private String name;

  @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
  private String systemGroup;

  @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
  private String productModule;

  /**
   * The default-solution cache loader selects the records whose stored SolutionIsDefault value is
   * TRUE.
   */
  @NwDataField(key = "SolutionIsDefault", type = NwDataFieldType.TRUEFALSE)
  private boolean isDefault = false;

  @NwDataField(key = "SpecializationActivationEmail", type = NwDataFieldType.EMAIL)
  private String activationEmail;

  /**
   * Families and menu pages are not annotated fields; the post-deserialization hook reads them
   * from these sub-table rows.
   */
  static final String FAMILY_SUB_TABLE_KEY = "SolutionFamilySubTable";
  static final String SOLUTION_FAMILY_KEY = "SolutionFamily";

  private static final String MENU_PAGES_SUB_TABLE_KEY = "SolutionMenuPages";
  private static final String MENU_PAGE_KEY = "MenuPage";

  /**
   * Set only by postEventDeserialization and unmodifiable afterwards, so the getters return them
   * as they are; they stay null if the hook has not run.
   */
  private List<String> families;
  private List<String> menuPages;

  @NwDataPostDeserialization
  private void postEventDeserialization(final NwContext nwCtx, final Document dataDoc) {
    // load the solution families
    List<String> famList = new ArrayList<>();
    // A missing sub-table leaves the list empty rather than null. Each row adds its SolutionFamily
    // string, which is null when the row lacks it, and duplicate values are kept.
    if (dataDoc.containsKey(FAMILY_SUB_TABLE_KEY)) {
      List<Document> famDocList = dataDoc.getDocumentList(FAMILY_SUB_TABLE_KEY);
      famDocList.forEach(famDoc -> famList.add(famDoc.getString(SOLUTION_FAMILY_KEY)));
    }
    this.families = Collections.unmodifiableList(famList);

    // load the menu pages
    List<String> menuList = new ArrayList<>();
    if (dataDoc.containsKey(MENU_PAGES_SUB_TABLE_KEY)) {
      List<Document> menuDocList = dataDoc.getDocumentList(MENU_PAGES_SUB_TABLE_KEY);
      menuDocList.forEach(menuDoc -> menuList.add(menuDoc.getString(MENU_PAGE_KEY)));
    }
    this.menuPages = Collections.unmodifiableList(menuList);

    // The check reads the raw document rather than the activationEmail field. An empty or missing
    // email only logs a warning and does not fail the load.
    if (StringUtils.isEmpty(dataDoc.getString(ACTIVATION_EMAIL_KEY))) {
      NwServerLogger.warning(() -> "Activation email is empty for the solution: " + this.name);
    }
  }

  @Override
  public boolean isDefault() {
    return isDefault;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getActivationEmail() {
    return activationEmail;
  }

  @Override
  public Collection<String> getSolutionFamilies() {
    return families;
  }

  @Override
  public Collection<String> getMenuPages() {
    return menuPages;
  }

  @Override
  public String getTenant() {
    // The owner is the tenant stripe inherited from the base metadata object.
    return getTenantStripe();
  }

  @Override
  public String getSystemGroup() {
    return systemGroup;
  }

  @Override
  public String getProductModule() {
    return productModule;
  }

  static SolutionDefinition documentToObject(@NonNull NwContext nwCtx, @NonNull Document solutionDoc)
      throws NwSysDataUtilsException {
    // The argument array matches the post-deserialization hook's parameters, the context followed
    // by the same document.
    return NwDataUtils.documentToObject(
        SolutionDefinitionImpl.class, solutionDoc, new Object[] { nwCtx, solutionDoc });
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    SolutionDefinitionImpl that = (SolutionDefinitionImpl) other;
    // Identity is the solution name alone. Two records with the same name from different tenants
    // are therefore equal, and sets such as the HashSet in getTenantOwnedSolutions or the
    // Set.copyOf of defaults keep only one of them.
    return StringUtils.equals(this.name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }

  /**
   * Convenience method to load a solution for interactions.
   *
   * @param ctx the NwContext
   * @param name the name of the solution to retrieve
   * @return the requested {@link SolutionDefinition} or null if not found
   */
  static @Nullable SolutionDefinition loadViaName(@NonNull NwContext ctx, @NonNull String name) {
    // The key carries the context only so the loader can use it. Equality uses the tenant, name
    // and core schema key, so the same name is cached separately for each tenant and core schema.
    // A failed load yields null, the same result as a solution that is not found.
    return cacheManager.get(
        new SolutionDefinitionImplCacheKey(
            ctx, ctx.getTenant(), name, ctx.getZoneData().getDbDetlsCore().getCoreCacheKey()));
  }

  /**
   * Returns all default solutions.
   *
   * @param ctx the context of the user
   * @return the default solutions
   */
  static Collection<SolutionDefinition> getDefaultSolutions(@NonNull NwContext ctx) {
    // The key ignores the tenant, so every tenant on the same core schema shares one cached set of
    // defaults. The returned collection is the immutable set built by the loader.
    return cacheManager.getDefaultSolutions(
        new DefaultSolutionsCacheKey(
            ctx, ctx.getZoneData().getDbDetlsCore().getCoreCacheKey()));
  }

  /**
   * Queries and returns the tenants explicit Solution Definitions. These may exist within other tenants.
   *
   * @param tenantCtx the tenant context
   * @return the solutions owned by the provided tenant
   * @throws NwException if code cannot retrieve the solution information correctly
   */
  static Collection<SolutionDefinition> getTenantOwnedSolutions(@NonNull NwBasicContext tenantCtx)
      throws NwException {
    // A HashSet collapses records with equal names (see equals), so the result holds at most one
    // definition per solution name.
    Set<SolutionDefinition> ownedSolutions = new HashSet<>();
    // try-with-resources closes the query even when a document conversion throws.
    try (MetadataQuery metadataQuery = new MetadataQuery()) {
      String tenantId = tenantCtx.getTenant();
      // Loads the rows whose nwTenantStripe equals the tenant id. The loop below re-checks the
      // stripe on each document, so a row the query returns under another stripe is skipped rather
      // than converted.
      metadataQuery.loadSingleData(
          NwContext.getNwContext(tenantCtx),
          tenantCtx.getLifecycle(),
          SolutionDefinition.getTableName(),
          "nwTenantStripe",
          tenantId,
          SolutionDefinition.getTableType(),
          SolutionDefinition.getFieldTypeMap());
      while (metadataQuery.hasNext()) {
        Document solution = metadataQuery.getNextDocument();
        if (StringUtils.equals(solution.getString("nwTenantStripe"), tenantId)) {
          // A conversion failure throws NwSysDataUtilsException out of the method once the query
          // has been closed.
          ownedSolutions.add(
              NwDataUtils.documentToObject(
                  SolutionDefinitionImpl.class,
                  solution,
                  new Object[] {NwContext.getNwContext(tenantCtx), solution}));
        }
      }
    }
    // Callers receive a read-only view and cannot add to or remove from the owned set.
    return Collections.unmodifiableSet(ownedSolutions);
  }

  static void clear(String tenantId, String solutionName, String coreSchemaKey) {
    // Evicts one name entry and, through remove, the whole default-solution cache.
    cacheManager.clear(tenantId, solutionName, coreSchemaKey);
  }

  static void clearAll() {
    cacheManager.clearAll();
  }

  /**
   * ctx is transient and is used only by the cache loader. equals and hashCode ignore it, so a key
   * built with a null context, as clear does, matches the entry that was loaded under a live
   * context.
   */
  private static class SolutionDefinitionImplCacheKey implements Serializable, NextworldCacheKey {

    private transient NwContext ctx;
    private final String tenantId;
    private final String solutionName;
    private final String coreSchemaKey;

    SolutionDefinitionImplCacheKey(
        @Nullable NwContext ctx, String tenantId, String solutionName, String dbSchemaKey) {
      this.ctx = ctx;
      this.tenantId = tenantId;
      this.solutionName = solutionName;
      this.coreSchemaKey = dbSchemaKey;
    }

    /**
     * Dropping the context changes neither equality nor the hash code, so the key still finds its
     * entry.
     */
    public void prepare() {
      ctx = null;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      SolutionDefinitionImplCacheKey key = (SolutionDefinitionImplCacheKey) other;

      // StringUtils.equals treats two nulls as equal, so keys with the same missing parts still
      // match.
      return StringUtils.equals(tenantId, key.tenantId)
          && StringUtils.equals(solutionName, key.solutionName)
          && StringUtils.equals(coreSchemaKey, key.coreSchemaKey);
    }

    @Override
    public int hashCode() {
      return Objects.hash(tenantId, solutionName, coreSchemaKey);
    }
  }

  /** Cache key for the default solutions; it depends only on the core schema, not on the tenant. */
  private static class DefaultSolutionsCacheKey implements Serializable, NextworldCacheKey {

    private transient NwContext ctx;

    private final String dbSchemaKey;

    DefaultSolutionsCacheKey(@Nullable NwContext ctx, String dbSchemaKey) {
      this.ctx = ctx;
      this.dbSchemaKey = dbSchemaKey;
    }

    public void prepare() {
      ctx = null;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      DefaultSolutionsCacheKey key = (DefaultSolutionsCacheKey) other;
      // Only the core schema key counts: contexts from different tenants on the same schema give
      // equal keys.
      return StringUtils.equals(dbSchemaKey, key.dbSchemaKey);
    }

    @Override
    public int hashCode() {
      return Objects.hash(dbSchemaKey);
    }
  }

  /** Returns the table name of the database table used to store the metadata for this class. */
  public static String getTableName() {
    return SolutionDefinitionImpl.TABLE_ENTRY.getKey();
  }

  /** Returns the table type of the database table used to store the metadata for this class. */
  public static BdmType getTableType() {
    return SolutionDefinitionImpl.TABLE_TYPE;
  }

  /**
   * Returns the table, table type entry for the database table used to store the metadata for this class.
   */
  public static Map.Entry<String, BdmType> getTableEntry() {
    return SolutionDefinitionImpl.TABLE_ENTRY;
  }

  /** Returns the map of field keys to data types for this data class. */
  public static Map<String, NwDataFieldType> getFieldTypeMap() {
    return SolutionDefinitionImpl.FIELD_TYPE_MAP;
  }

  private static class SolutionDefinitionImplCacheManager {

    /**
     * Bounds the name-lookup cache. The default cache below is limited to 2, which is two core
     * schema keys at a time because each key holds one set.
     */
    private static final long CACHE_LIMIT = 50;
    private NextworldCache<SolutionDefinitionImplCacheKey, SolutionDefinition> cache;
    private NextworldCache<DefaultSolutionsCacheKey, Set<SolutionDefinition>> defaultSolutionCache;

    private void initialize() {
      // Both caches are local and carry CLASS_VERSION, which is why that field must already be set
      // when this runs.
      this.cache =
          new NextworldCacheBuilder(
                  NextworldCacheBuilder.CacheType.LOCAL, SolutionDefinitionImpl.class.getSimpleName(), CLASS_VERSION, false
          )
              .setCacheLimit(CACHE_LIMIT)
              .setCacheLoader(
                  cacheKey -> {
                    // Only the key's context and solution name feed the load, so the context must
                    // still be set when a miss triggers it. The tenant and core schema key in the
                    // key matter only for equality.
                    SolutionDefinitionImplCacheKey key = (SolutionDefinitionImplCacheKey) cacheKey;
                    return SolutionDefinitionImpl.loadAsSystemMetadataViaName(
                        SolutionDefinitionImpl.class, key.ctx, key.solutionName
                    );
                  })
              .buildOrGetExisting();
      this.defaultSolutionCache =
          new NextworldCacheBuilder(
              NextworldCacheBuilder.CacheType.LOCAL,
              "Default_" + SolutionDefinitionImpl.class.getSimpleName(),
              CLASS_VERSION,
              false)
              .setCacheLimit(2)
              .setCacheLoader(
                  cacheKey -> {
                    DefaultSolutionsCacheKey key = (DefaultSolutionsCacheKey) cacheKey;
                    // Queries SolutionIsDefault = TRUE through the key's context. Set.copyOf then
                    // makes an immutable set, which throws on a null element and keeps one of any
                    // records with equal names.
                    List<SolutionDefinitionImpl> defaultSolutions =
                        SolutionDefinitionImpl.loadAsSystemMetadataByFieldValue(
                            SolutionDefinitionImpl.class,
                            key.ctx,
                            "SolutionIsDefault",
                            Boolean.TRUE);
                    List<SolutionDefinition> temp = new ArrayList<>(defaultSolutions);
                    return Set.copyOf(temp);
                  })
              .buildOrGetExisting();
    }

    /**
     * Unlike get, a loader failure here is not caught and reaches the caller.
     */
    Set<SolutionDefinition> getDefaultSolutions(DefaultSolutionsCacheKey key) {
      return defaultSolutionCache.get(key);
    }

    @Nullable SolutionDefinition get(SolutionDefinitionImplCacheKey key) {
      // Any loader failure arrives as CacheLoaderException and becomes a warning plus null. The
      // caller sees the same null it gets for a solution that does not exist.
      try {
        return cache.get(key);
      } catch (CacheLoaderException ex) {
        // A failed load is logged and reported as not found
        NwServerLogger.warning(
            () ->
                String.format(
                    "Unable to load solution by key: %s.  This means customers are not able to load and interact with their solutions properly.  "
                        + "Requires investigation. ",
                    key
                ),
            ex);
        return null;
      }
    }

    void remove(SolutionDefinitionImplCacheKey key) {
      cache.remove(key);
      // Clear out the solutions from the default cache as well, because as one solution changes it isn't
      // known what impacts this has unless looked up
      defaultSolutionCache.clear();
    }

    void clear(String tenantId, String solutionName, String dbSchemaKey) {
      // A key without a context is enough because equality ignores the context.
      remove(new SolutionDefinitionImplCacheKey(null, tenantId, solutionName, dbSchemaKey));
    }

    void clearAll() {
      cache.clear();
      defaultSolutionCache.clear();
    }
  }
}
