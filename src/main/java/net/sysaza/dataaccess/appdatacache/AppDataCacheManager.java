package net.sysaza.dataaccess.appdatacache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The components of this cache are persisted in the request context. See each cache component to
 * understand what is its life span.
 */
public class AppDataCacheManager {
  /**
   * Property key under which the single manager per context is stored; it equals the simple class
   * name "AppDataCacheManager".
   */
  public static final String APPDATA_CACHE_NWCTX_PROPERTY = AppDataCacheManager.class
      .getSimpleName();
  // Maps a cache class name to cache instance.
  private final Map<String, AppDataCache> appDataCaches =
      new ConcurrentHashMap<String, AppDataCache>();

  /**
   * Private so that managers are only created through getCacheManager, which stores each one in
   * the context once it registers its commit and clone listener.
   */
  private AppDataCacheManager(@NonNull NwContext nwCtx) {
    // Must add context listener.
    nwCtx.addListener(new ContextListener());
  }

  /**
   * Looks up the context's manager and lazily creates and stores one. The check and the set are
   * not atomic, so two threads sharing a context could each create one.
   */
  static AppDataCacheManager getCacheManager(NwContext nwCtx) {
    AppDataCacheManager acCacheManager =
        nwCtx.getProperty(AppDataCacheManager.class, APPDATA_CACHE_NWCTX_PROPERTY);
    if (acCacheManager == null) {
      acCacheManager = new AppDataCacheManager(nwCtx);
      nwCtx.setProperty(APPDATA_CACHE_NWCTX_PROPERTY, acCacheManager);
    }

    return acCacheManager;
  }

  /**
   * Creates an instance of the specified cache object type. If an instance of the same class has
   * been cached earlier, the cached instance will be returned.
   *
   * @param <C> A specific cache object descending from {@code AppDataCache}.
   * @param classSpec The class of the specific cache object to return. The class must have a
   *        constructor with a single {@code NwContext} parameter.
   * @param nwCtx Request context.
   * @return A cache object of the specified type.
   * @throws AppDataCacheException If the cache object cannot be instantiated.
   */
  public static <C extends AppDataCache> C getCache(final Class<C> classSpec,
      final NwContext nwCtx) {
    AppDataCacheManager acCacheManager = getCacheManager(nwCtx);
    @SuppressWarnings("unchecked")
    C cache = (C) acCacheManager.appDataCaches.get(classSpec.getSimpleName());
    if (cache == null) {
      try {
        // Requires a constructor taking exactly one NwContext; a missing constructor or one that
        // throws is wrapped as CACHE_INSTANTIATION_FAILURE with the class name as argument.
        cache = classSpec.getDeclaredConstructor(NwContext.class).newInstance(nwCtx);
      } catch (Exception e) {
        throw new AppDataCacheException(e, true,
            AppDataCacheException.ErrorCode.CACHE_INSTANTIATION_FAILURE,
            classSpec.getSimpleName()).writeToLog();
      }

      // Get and put are separate steps, so concurrent first callers may each build an instance,
      // and the last put wins.
      acCacheManager.appDataCaches.put(classSpec.getSimpleName(), cache);
    }

    return cache;
  }

  /**
   * Called whenever data in the specified table changes, so that cached data originating from
   * that table can be discarded from all caches. Does nothing for a system context.
   *
   * @param nwCtx Request context.
   * @param tableName The table schema name. If this is OrgUnitRelationships, then all cached org
   *        unit settings should be discarded as well.
   */
  public static void setDirtyTable(NwContext nwCtx, String tableName) {
    // System contexts are skipped; ModuleSettingsCache also keeps no map for them, so dumping
    // entries there would fail on a null map.
    if (nwCtx.isSysCtx()) {
      return;
    }

    AppDataCacheManager acCacheManager = getCacheManager(nwCtx);
    acCacheManager.appDataCaches.values()
        .forEach(cache -> cache.dumpCacheEntriesFromTable(tableName));
  }

  /**
   * Clears all caches before the request context commits, and shares the cache manager with
   * cloned contexts.
   */
  public static class ContextListener implements NwContext.NwContextListener,
      NwContext.CloneSupport {
    @Override
    public void beforeCommit(@NonNull NwContext ctx) {
      AppDataCacheManager acCacheManager =
          ctx.getProperty(AppDataCacheManager.class, APPDATA_CACHE_NWCTX_PROPERTY);
      if (acCacheManager != null) {
        // Clears cache contents. The manager leaves the context below, so caches obtained after
        // commit come from a new manager.
        acCacheManager.appDataCaches.values().forEach(AppDataCache::close);
      }

      // Removing itself and its manager means the next use of a cache registers a new manager,
      // whose listener clears the caches at the next commit.
      ctx.removeListener(this);
      ctx.removeProperty(APPDATA_CACHE_NWCTX_PROPERTY);
    }

    @Override
    public void cloneContext(NwContext originalContext, NwContext clonedContext) {
      AppDataCacheManager acCacheManager = originalContext.getProperty(AppDataCacheManager.class,
          AppDataCacheManager.APPDATA_CACHE_NWCTX_PROPERTY);
      if (acCacheManager != null) {
        // The clone shares the same manager instance, so dirty-table calls and commit clears on
        // either context affect both.
        clonedContext.setProperty(AppDataCacheManager.APPDATA_CACHE_NWCTX_PROPERTY, acCacheManager);
      }
    }
  }
}
