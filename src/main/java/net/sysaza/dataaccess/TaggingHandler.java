/*
 * Keeps one TaggingHandler per tenant, core database cache key, lifecycle, application and table
 * in a cache2k cache, built on first request by the loader through the private constructor. The
 * constructor works out the table, either as given or from the application's record in
 * Applications, then looks it up in TaggingSetup to set hasTags and tagLookup. getTaggingData is
 * the only public way to get a handler and returns null instead of throwing. clearCache and
 * clearAll evict entries; TagCacheMethod runs them when a TAGS cache message arrives, so changed
 * tagging setup is re-read on the next request.
 */
package net.sysaza.dataaccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwSupplier;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.cache2k.io.CacheLoaderException;

/**
 * Caching object for tag handled tables.
 */
public class TaggingHandler {
  /**
   * Field in TaggingSetup holding the table name; the constructor filters on it.
   */
  private static final String TAGGINGTABLEFIELD = "TaggingBaseTable";
  private static final String TAGGING_LOOKUP = "TaggingCuratedValues";
  /**
   * Table name paired with the store type used to query it; APP_TABLE is used the same way for the
   * application lookup.
   */
  private static final Map.Entry<String, BdmType> TAGG_TABLE = Map.entry("TaggingSetup", BdmType.COREADMIN);
  private static final Map.Entry<String, BdmType> APP_TABLE = Map.entry("Applications", BdmType.TENANTCORE);
  private final String table;
  /**
   * Stays false unless a TaggingSetup record matches the resolved table, so an unresolved or
   * untagged table yields a handler with hasTags false and tagLookup null.
   */
  private boolean hasTags = false;
  private String tagLookup = null;
  /**
   * Entries are eternal, so they do not expire by time; they leave only through clearCache,
   * clearAll or eviction once the configured "TAGCache" capacity (default 10000) is reached.
   */
  private static final Cache<TaggingHandlerKey, TaggingHandler> tagMap = new Cache2kBuilder<TaggingHandlerKey, TaggingHandler>() {}
                                                                             .name("TAGCache")
                                                                             .loader(key -> {

                                                                               // A failing load is rethrown; cache2k surfaces it to
                                                                               // the caller of get as a CacheLoaderException, which
                                                                               // getTaggingData catches.
                                                                               try {
                                                                                 NwServerLogger.trace(() -> "Loading tag"
                                                                                                                + " Application: " + key.application
                                                                                                                + " Table: " + key.table
                                                                                                                + " For tenant: " + key.tenant + " For zone: " + key.database);
                                                                                 TaggingHandler tagg = new TaggingHandler(key.nwCtx, key.application, key.table);
                                                                                 // Drops the context from the key once the handler is
                                                                                 // built, so the key no longer holds the context
                                                                                 // after loading; equals and hashCode never read it.
                                                                                 key.nwCtx = null;
                                                                                 return tagg;
                                                                               } catch (Exception e) {
                                                                                 // NwException failures are expected lookup errors
                                                                                 // and are logged only at trace level; anything else
                                                                                 // is logged as an error before being rethrown.
                                                                                 if (!(e instanceof NwException)) {
                                                                                   NwServerLogger.error(() -> "Exception during tag loader: " + e.getMessage(), e);
                                                                                 } else {
                                                                                   NwServerLogger.trace(() -> "Exception during tag loader: " + e.getMessage(), e);
                                                                                 }
                                                                                 throw e;
                                                                               }

                                                                             })
                                                                             .entryCapacity(ConfigProperties.getProperty(Integer.class, "TAGCache", 10000))
                                                                             .eternal(true)
                                                                             .storeByReference(true)
                                                                             .permitNullValues(false)
                                                                             .build();

  /**
   * @return true if table has tags.
   */
  public boolean isHasTags() {
    return hasTags;
  }

  /**
   * @return This table.
   */
  public String getTable() {
    return table;
  }

  /**
   * @return the table containing tag definition values.
   */
  public String getTagLookup() {
    return tagLookup;
  }

  /**
   * Runs only inside the cache loader, so its database queries happen once per distinct key until
   * that entry is evicted.
   */
  private TaggingHandler(final NwContext nwCtx, final String application, final String tableIn) throws NwException {
    NwServerLogger.trace(() -> "Creating new tag handler for table: " + tableIn);
    // Deferred so the Applications query runs only when no table name is passed in.
    final NwSupplier<String> tableSupplier = () -> {
      // Define query.
      final Document query = new Document("ApplicationName", application);

      // Query database.
      final List<String> sort = new ArrayList<>();
      // The query and sort list built here are both passed to the builder below.
      MetadataQuery.addLifecycleQuery(nwCtx, nwCtx.getLifecycle(), query, sort);

      // Takes the first Applications record for the application, ordered by the lifecycle sort,
      // and reads its TableSchema; for example, an empty tableIn with an application whose chosen
      // record has TableSchema "Orders" gives table "Orders", and no record gives null.
      return new NwDbQueryStatementLowLevelBuilder(nwCtx, APP_TABLE)
                 .setStreamMode(true)
                 .setFilterCriteria(query)
                 .setFieldTypeMap(Map.of("ApplicationName", NwDataFieldType.TEXT,
                                         "Lifecycle", NwDataFieldType.TEXT))
                 .setSortOrder(sort)
                 .build()
                 .findFirst()
                 .map(doc -> doc.getString("TableSchema"))
                 .orElse(null);
    };

    table = StringUtils.isNotEmpty(tableIn) ? tableIn : tableSupplier.get();

    // An empty or null resolved table leaves the handler cached with no tags rather than failing
    // the load.
    if (StringUtils.isEmpty(table)) {
      // Not valid.
      return;
    }

    // Only the first TaggingSetup record for the table is used; any further matches are ignored.
    new NwDbQueryStatementLowLevelBuilder(nwCtx, TAGG_TABLE)
        .setStreamMode(true)
        .setFilterCriteria(new Document(TAGGINGTABLEFIELD, table))
        .setFieldTypeMap(Map.of(TAGGINGTABLEFIELD, NwDataFieldType.TEXT))
        .build()
        .findFirst()
        .ifPresent(data -> {
          this.tagLookup = data.getString(TAGGING_LOOKUP);
          this.hasTags = true;
        });

  }

  /**
   * This method will return the TaggingHandler BUT the tagging data will be null if the table has no tags.
   * If the application is empty or the tag data cannot be loaded, then null will be returned.
   *
   * @param nwCtx       Application Context.
   * @param application Related application.
   * @param table       Table to check.
   * @return Handler or null if invalid.
   */
  public static TaggingHandler getTaggingData(final NwContext nwCtx, final String application, final String table) {
    // An empty application gives null before the cache is touched, so no key with an empty
    // application is ever stored.
    NwServerLogger.trace(() -> "Fetching tag handler for Table: " + table);
    if (StringUtils.isEmpty(application)) {
      return null;
    }

    try {
      // The core cache key of the context's zone makes the same tenant, application and table
      // cached separately per database.
      return tagMap.get(new TaggingHandlerKey(nwCtx,
          nwCtx.getTenant(),
          nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
          nwCtx.getLifecycle(),
          application,
          table)
                    );
    } catch (final CacheLoaderException e) {
      NwServerLogger.trace(() -> "Unable to load tag data: " + e.getMessage(), e);
    }
    return null;
  }

  /**
   * Evicts cached handlers for a table, matching on the handler's resolved table rather than the
   * key's table, since a key may carry an empty table that was resolved from the application.
   */
  public static void clearCache(final String tenant, final String zone, final String table) {
    NwServerLogger.trace(() -> "Enterring tagging cache clear: " + tenant + " zone: " + zone + " table: " + table);
    try {
      final NwContext sysCtx = NwSystemContext.getSysCtx();
      // Resolves the zone's core cache key so non-base tenants only evict entries stored under
      // that database.
      final String coreSchema = sysCtx.getTenantData().getZoneData(zone, true).getDbDetlsCore().getCoreCacheKey();
      boolean isBase = false;
      try {
        // If the base tenant cannot be determined, isBase stays false and only the given tenant's
        // entries are removed.
        isBase = StringUtils.equals(tenant, NwSystemContext.getSysCtx().getBaseTenant());
      } catch (final NwException ex) {
        NwServerLogger.error(() -> "Failed to get System context: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
      }
      // A missing table or a null tenant falls back to clearing the whole cache.
      if (table != null && !table.isEmpty() && tenant != null) {
        NwServerLogger.trace(() -> "Cleared tag from cache - " + table);
        for (final var entry : tagMap.entries()) {
          // A base-tenant request removes matching tables for every tenant and database; otherwise
          // both tenant and database must match, with the database compared ignoring case.
          if ((isBase || (tenant.equals(entry.getKey().tenant) && entry.getKey().database.equalsIgnoreCase(coreSchema)))
              && table.equalsIgnoreCase(entry.getValue().table)) {
            tagMap.remove(entry.getKey());
          }
        }
      } else {
        clearAll();
        NwServerLogger.trace(() -> "Cleared all tags from cache");
      }
    } catch (final NwException e) {
      NwServerLogger.warning(() -> "Failed to clear cache: " + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), e);
    }
  }

  public static void clearAll() {
    NwServerLogger.trace(() -> "Entering cache clear all.");
    tagMap.clear();
  }

  public static final class TaggingHandlerKey implements Serializable {

    /**
     * Transient and excluded from equality, so it only carries the context to the loader.
     */
    private transient NwContext nwCtx;
    private final String tenant;
    private final String database;
    private final String lifecycle;
    private final String table;
    private final String application;

    /**
     * The application argument is stored in the application field; argument order differs from
     * field order, so callers must pass application before table.
     */
    public TaggingHandlerKey(final NwContext nwCtx, final String tenant, final String database, final String lifecycle, final String applications, final String table) {
      this.tenant = tenant;
      this.database = database;
      this.lifecycle = lifecycle;
      this.table = table;
      this.application = applications;
      this.nwCtx = nwCtx;
    }

    /**
     * Equality compares tenant, database, lifecycle, application and table and fails with a
     * NullPointerException if tenant, database, lifecycle or application is null on this key.
     */
    @Override
    public boolean equals(final Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      final TaggingHandlerKey key = (TaggingHandlerKey) other;
      if (!this.tenant.equals(key.tenant)) {
        return false;
      }
      if (!this.database.equals(key.database)) {
        return false;
      }
      if (!this.lifecycle.equals(key.lifecycle)) {
        return false;
      }
      // Table is compared null-safely, unlike the other fields, so a key built with a null table
      // still works.
      return this.application.equals(key.application) && Objects.equals(this.table, key.table);
    }

    @Override
    public int hashCode() {
      // The hash covers tenant, database, lifecycle, application and table.
      return Objects.hash(tenant, database, lifecycle, application, table);
    }
  }

  /**
   * Bridges the cache messaging to this cache: TAGS messages pass tenant, zone and key as the
   * table to clearCache.
   */
  public static class TagCacheMethod implements CacheMethod {

    @Override
    public Set<CacheMessageType> getTypes() {
      return Set.of(CacheMessageType.TAGS);
    }

    @Override
    public void execute(final CacheMessage cacheMessage) {
      clearCache(cacheMessage.getTenant(), cacheMessage.getZone(), cacheMessage.getKey());
    }

    @Override
    public void clearAll(final boolean clearSys) {
      // Clears every tag handler whatever clearSys is, since this cache holds no separate system
      // entries.
      TaggingHandler.clearAll();
    }

    @Override
    public boolean requiresSyncClearing() {
      // Reports that clearing must happen synchronously for this cache.
      return true;
    }
  }
}
