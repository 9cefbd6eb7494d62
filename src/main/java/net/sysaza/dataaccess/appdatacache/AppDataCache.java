package net.sysaza.dataaccess.appdatacache;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Cache service definition not coupled to a specific implementation. Extend this interface to
 * define a new specific application cache object.
 */
public interface AppDataCache {
  /**
   * Should clean up the cache contents. This is called automatically from
   * {@link AppDataCacheManager.ContextListener#beforeCommit(net.sysaza.nwcontext.NwContext)}.
   */
  void close();

  /**
   * Should dump cache entries originating from the specified table. This is called automatically
   * from {@link AppDataCacheManager#setDirtyTable(net.sysaza.nwcontext.NwContext, String)} when
   * some code calls it upon manipulating data in a table.
   * 
   * @param tableName A non-null table schema name.
   */
  void dumpCacheEntriesFromTable(@NonNull String tableName);
}
