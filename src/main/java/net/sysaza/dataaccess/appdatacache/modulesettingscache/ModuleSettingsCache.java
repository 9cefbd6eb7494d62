package net.sysaza.dataaccess.appdatacache.modulesettingscache;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.appdatacache.AppDataCache;
import net.sysaza.dataaccess.appdatacache.AppDataCacheManager;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A cache holding module settings. They hold module-specific semi-static metadata for one or more
 * org unit records or a single global settings record.
 * <p>
 * The cache entries are keyed by request context NATE ID, so the user can get his/her own member
 * organizational unit settings, and saved separately if tenant has multiple member organizational
 * units that have the same type of setting for the user but different values.
 * <p>
 * The number of cache entries is limited by a configurable maximum size; once it is reached, new
 * entries are not added.
 */
public class ModuleSettingsCache implements AppDataCache {
  /**
   * When this table is marked dirty, every org unit setting is dropped, because those lookups join
   * through it.
   */
  public static final String ORG_UNIT_RELATIONSHIPS_TBL_SCHEMA = "OrgUnitRelationships";
  public static final String ORG_UNIT_FIELD_NAME = "OrganizationalUnitName";
  public static final String GLOBAL_SETTINGS_FIELD_NAME = "GlobalSetting";

  private final Map<ModuleSettingsCacheKey, ModuleSettingsCacheValue> msCache;
  /**
   * Read once when the class loads; the config key is the simple class name and the default is
   * 1000 entries.
   */
  private static final int MAX_MAP_SIZE = ConfigProperties.getProperty(Integer.class,
      ModuleSettingsCache.class.getSimpleName(), 1000);

  /**
   * @param nwCtx A non-null request context is expected. No check has been performed.
   */
  public ModuleSettingsCache(@NonNull NwContext nwCtx) {
    // No cache map is kept for a system context.
    if (nwCtx.isSysCtx()) {
      // A null map means any lookup or put on a system-context instance throws
      // NullPointerException; only close checks for null.
      msCache = null;
      return;
    }

    msCache = new ConcurrentHashMap<ModuleSettingsCacheKey, ModuleSettingsCacheValue>();
  }

  static @NonNull ModuleSettingsCache getInstance(@NonNull NwContext nwCtx) {
    return AppDataCacheManager.getCache(ModuleSettingsCache.class, nwCtx);
  }

  /**
   * Returns the module settings object for the requesting user's org unit.
   *
   * @param nwCtx A non-null user context is expected. No check has been performed.
   * @param tableSchema A non-null table schema is expected. No check has been performed.
   * @param myOuName A non-null organization unit NwId is expected. No check has been performed.
   * @return A document object holding the settings, or {@code null} if none found.
   * @throws ModuleSettingsCacheException On an invalid cache key.
   * @throws NwException On unexpected exceptions.
   */
  public static @Nullable Document getOrgUnitSetting(@NonNull NwContext nwCtx,
      @NonNull String tableSchema, @NonNull String myOuName) throws NwException {
    ModuleSettingsCache cache = getInstance(nwCtx);
    // Locks the whole check, fetch and put so concurrent callers for the same context do not both
    // query the database for one key.
    synchronized (cache) {
      final boolean cacheContainsValue =
          cache.cacheContainsKey(tableSchema, myOuName, false, nwCtx.getNateId());
      if (cacheContainsValue) {
        return cache.getMSCacheDocument(tableSchema, myOuName, false, nwCtx.getNateId());
      }

      Document fetchedModuleSetting = retrieveOrgUnitSettingFromDb(nwCtx, tableSchema, myOuName);
      // The result is cached even when it is null, so a missing setting is remembered and later
      // calls return null without a query.
      cache.putMSCacheDocument(tableSchema, myOuName, false, nwCtx.getNateId(),
          fetchedModuleSetting);

      return fetchedModuleSetting;
    }
  }

  static @Nullable Document retrieveOrgUnitSettingFromDb(@NonNull NwContext nwCtx,
      @NonNull String tableSchema, @NonNull String myOuName) throws NwException {
    // Despite the variable name, this is the primary field of OrgUnitRelationships; myOuName is
    // matched against it and settings rows point to it through OrganizationalUnitName.
    String ouRelSecondaryField = BdmProcessor
        .createBdmProcessor(nwCtx, ORG_UNIT_RELATIONSHIPS_TBL_SCHEMA).getPrimaryField();
    Map<String, BdmType> tableBdmTypeMap = Map.of(ORG_UNIT_RELATIONSHIPS_TBL_SCHEMA,
        BdmType.TENANT, tableSchema, BdmType.TENANT);
    List<SimpleJoinDef> joinDefs = List.of(new SimpleJoinDef(ORG_UNIT_RELATIONSHIPS_TBL_SCHEMA,
        Collections.singletonList(ouRelSecondaryField), tableSchema,
        Collections.singletonList(ORG_UNIT_FIELD_NAME)));
    Document queryMap = new Document(ouRelSecondaryField, myOuName);
    Map<String, NwDataFieldType> fieldTypesMap =
        Map.of(ouRelSecondaryField, NwDataFieldType.TEXT, ORG_UNIT_FIELD_NAME, NwDataFieldType.TEXT);
    try (NwDbConnection conn =
        NwDbConnection.getConnection(nwCtx, BdmType.TENANT, nwCtx.getZoneData())) {
      // Finds the OrgUnitRelationships record whose primary field matches "myOuName" and left
      // joins it with the settings record of tableSchema whose OrganizationalUnitName refers to
      // that primary field.
      try (NwDbQueryResultSet query = new NwDbQueryStatementLowLevelJoinBuilder(nwCtx,
          tableBdmTypeMap, ORG_UNIT_RELATIONSHIPS_TBL_SCHEMA, joinDefs,
          NwDbConstants.JoinType.LEFTOUTER)
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setFilterCriteria(queryMap)
              .setFieldTypeMap(fieldTypesMap).build().execute(conn)) {
        // Paging limits the result to one row, so with several matches an unspecified one is
        // returned; with no match the result is null.
        return query.hasNext() ? query.next() : null;
      }
    }
  }

  /**
   * Returns the global module settings.
   *
   * @param nwCtx A non-null user context is expected. No check has been performed.
   * @param tableSchema A non-null table schema is expected. No check has been performed.
   * @return A document object holding the settings, or {@code null} if none found.
   * @throws NwException On any exceptions.
   */
  public static @Nullable Document getGlobalSetting(@NonNull NwContext nwCtx,
      @NonNull String tableSchema) throws NwException {
    ModuleSettingsCache cache = getInstance(nwCtx);

    synchronized (cache) {
      final boolean cacheContainsValue =
          cache.cacheContainsKey(tableSchema, null, true, nwCtx.getNateId());
      if (cacheContainsValue) {
        return cache.getMSCacheDocument(tableSchema, null, true, nwCtx.getNateId());
      }

      Document fetchedGlobalSetting = retrieveGlobalSettingsFromDb(nwCtx, tableSchema);
      cache.putMSCacheDocument(tableSchema, null, true, nwCtx.getNateId(), fetchedGlobalSetting);

      return fetchedGlobalSetting;
    }
  }

  /**
   * Returns the first row of tableSchema with GlobalSetting equal to true, or null when there is
   * none.
   */
  static @Nullable Document retrieveGlobalSettingsFromDb(@NonNull NwContext nwCtx,
      @NonNull String tableSchema) throws NwException {
    // Fetches the global settings.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
        NwDbQueryResultSet nwquery = new NwDbQueryStatementLowLevelBuilder(nwCtx,
            new AbstractMap.SimpleEntry<>(tableSchema, BdmType.TENANT))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .setFilterCriteria(
                    new Document().append(GLOBAL_SETTINGS_FIELD_NAME, Boolean.valueOf(true)))
                .setFieldTypeMap(Map.of(GLOBAL_SETTINGS_FIELD_NAME, NwDataFieldType.TRUEFALSE))
                .build().execute(conn);) {
      return nwquery.hasNext() ? nwquery.next() : null;
    }
  }

  /**
   * Looks up the cache and returns {@code true} if the specified settings exist.
   *
   * @param settingsTable A non-null table schema name is expected. No check has been performed
   *        whether the it is a valid table schema name.
   * @param orgUnitId An org unit ID is expected, only if {@code isGlobal} is {@code false}.
   * @param isGlobal If {@code true}, indicates that global settings have been stored in the cache.
   * @param inquiringNateId A non-null request context NATE ID.
   * @return See above.
   * @throws ModuleSettingsCacheException
   *         <ul>
   *         <li><b>SETTINGS_TABLE_MISSING</b> if {@code settingsTable} is null or empty.
   *         <li><b>NATE_ID_MISSING</b> if {@code inquiringNateId} is null or empty.
   *         <li><b>ORG_UNIT_MISSING</b> if {@code orgUnitId} is null or empty, and {@code isGlobal}
   *         is {@code false}.
   *         <li><b>GLOBAL_SETTING_HAS_ORG</b> if {@code orgUnitId} is not null, and
   *         {@code isGlobal} is {@code true}.
   *         </ul>
   */
  boolean cacheContainsKey(@NonNull String settingsTable, @Nullable String orgUnitId,
      boolean isGlobal, @NonNull String inquiringNateId) throws ModuleSettingsCacheException {
    // The map is concurrent already; the lock makes this check atomic with the caller's subsequent
    // get or put, since callers hold the same monitor.
    synchronized (this) {
      return msCache.containsKey(
          new ModuleSettingsCacheKey(settingsTable, orgUnitId, isGlobal, inquiringNateId));
    }
  }

  /**
   * Gets settings from cache.
   *
   * @param settingsTable A non-null table schema name is expected. No check has been performed
   *        whether the it is a valid table schema name.
   * @param orgUnitId An org unit ID is expected, only if {@code isGlobal} is {@code false}.
   * @param isGlobal If {@code true}, indicates that global settings have been stored in the cache.
   * @param inquiringNateId A non-null request context NATE ID.
   * @return A new MongoDB document holding the settings, or {@code null} if the cached settings
   *         are empty. A new document is always returned to prevent this cache from being
   *         modified.
   * @throws ModuleSettingsCacheException
   *         <ul>
   *         <li><b>SETTINGS_TABLE_MISSING</b> if {@code settingsTable} is null or empty.
   *         <li><b>NATE_ID_MISSING</b> if {@code inquiringNateId} is null or empty.
   *         <li><b>ORG_UNIT_MISSING</b> if {@code orgUnitId} is null or empty, and {@code isGlobal}
   *         is {@code false}.
   *         <li><b>GLOBAL_SETTING_HAS_ORG</b> if {@code orgUnitId} is not null, and
   *         {@code isGlobal} is {@code true}.
   *         </ul>
   */
  @Nullable Document getMSCacheDocument(@NonNull String settingsTable, @Nullable String orgUnitId,
      boolean isGlobal, @NonNull String inquiringNateId) throws ModuleSettingsCacheException {
    synchronized (this) {
      ModuleSettingsCacheValue cacheValue = msCache
          .get(new ModuleSettingsCacheKey(settingsTable, orgUnitId, isGlobal, inquiringNateId));
      // Assumes the key is present: called for a key absent from the map, cacheValue is null and
      // this throws NullPointerException, so callers check cacheContainsKey first under the same
      // lock.
      if (cacheValue.getData() != null) {
        NwServerLogger.verbose(() -> "MS Cache found a hit for " + settingsTable + " " + orgUnitId
            + " " + inquiringNateId);
        // Round-trips through JSON to return an independent copy, so callers can edit the result
        // without changing the cached document.
        return Document.parse(cacheValue.getData().toJson());
      }

      return null;
    }
  }

  /**
   * Adds {@code data} to the cache, unless the cache is full.
   *
   * @param settingsTable A non-null table schema name is expected. No check has been performed
   *        whether the it is a valid table schema name.
   * @param orgUnitId An org unit ID is expected, only if {@code isGlobal} is {@code false}.
   * @param isGlobal If {@code true}, indicates that global settings have been stored in the cache.
   * @param inquiringNateId A non-null request context NATE ID.
   * @param data The data to put in the cache.
   * @throws ModuleSettingsCacheException
   *         <ul>
   *         <li><b>SETTINGS_TABLE_MISSING</b> if {@code settingsTable} is null or empty.
   *         <li><b>NATE_ID_MISSING</b> if {@code inquiringNateId} is null or empty.
   *         <li><b>ORG_UNIT_MISSING</b> if {@code orgUnitId} is null or empty, and {@code isGlobal}
   *         is {@code false}.
   *         <li><b>GLOBAL_SETTING_HAS_ORG</b> if {@code orgUnitId} is not null, and
   *         {@code isGlobal} is {@code true}.
   *         </ul>
   */
  void putMSCacheDocument(@NonNull String settingsTable, @Nullable String orgUnitId,
      boolean isGlobal, @NonNull String inquiringNateId, @Nullable Document data)
      throws ModuleSettingsCacheException {
    synchronized (this) {
      // Once full, new keys are dropped rather than evicting old ones, and this also blocks
      // overwriting a key already present. The limit applies per instance.
      if (msCache.size() >= MAX_MAP_SIZE) {
        NwServerLogger.verbose(() -> "Module Settings cache is full. Not adding new record.");
        return;
      }

      // A null data is stored as a value wrapping null, which getMSCacheDocument later returns as
      // a null result, that is, a cached miss.
      msCache.put(new ModuleSettingsCacheKey(settingsTable, orgUnitId, isGlobal, inquiringNateId),
          new ModuleSettingsCacheValue(data));
    }
  }

  @Override
  public void close() {
    synchronized (this) {
      if (msCache != null) {
        msCache.clear();
      }
    }
  }

  @Override
  public void dumpCacheEntriesFromTable(@NonNull String table) {
    // Streaming the key set while removing is allowed because ConcurrentHashMap's iterators
    // tolerate concurrent modification.
    synchronized (this) {
      if (StringUtils.equals(ORG_UNIT_RELATIONSHIPS_TBL_SCHEMA, table)) {
        // Deletes all org unit (non-global) settings if the org unit relationships table
        // changes, since they were looked up through that table.
        msCache.keySet().stream().filter(k -> !k.isGlobal()).forEach(msCache::remove);
      } else {
        // Removes cache entries originating from the given table.
        msCache.keySet().stream().filter(k -> StringUtils.equals(table, k.getSettingsTable()))
            .forEach(msCache::remove);
      }
    }
  }
}
