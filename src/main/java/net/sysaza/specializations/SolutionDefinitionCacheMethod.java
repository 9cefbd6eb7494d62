/*
 * Reacts to solution-definition cache messages by evicting entries from two caches: the solution
 * definition caches in SolutionDefinitionImpl and the SpecializationCacheManager cache. Each
 * message is handled in two independent steps, one per cache, and each step falls back to clearing
 * its whole cache when a key it needs is missing. clearAll empties both caches without condition.
 */
package net.sysaza.specializations;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;

/** The cache clearing method for {@code Solution Definitions} and {@link SpecializationService}. */
public class SolutionDefinitionCacheMethod implements CacheMethod {

  /**
   * Only SOLUTION_DEF messages are handed to this method; getTypes returns this fixed, immutable
   * set.
   */
  private static final Set<CacheMessageType> CACHE_MESSAGES_TYPES =
      Set.of(CacheMessageType.SOLUTION_DEF);

  @Override
  public Set<CacheMessageType> getTypes() {
    return CACHE_MESSAGES_TYPES;
  }

  @Override
  public void execute(CacheMessage cacheMessage) {
    // A targeted eviction needs all three keys, because the solution cache key compares tenant,
    // solution name and core schema key. If any of them is null or empty, for example a message
    // without a core schema key, the whole solution cache is cleared instead.
    if (StringUtils.isAnyEmpty(
        cacheMessage.getKey(), cacheMessage.getSecondaryKey(), cacheMessage.getCoreSchemaCacheKey())) {
      NwServerLogger.warning(
          () ->
              String.format(
                  "Unable to clear the Solution Definition cache based on provided keys. Clearing whole cache. Tenant %s.",
                  cacheMessage.getTenant()));
      SolutionDefinitionImpl.clearAll();
    } else {
      NwServerLogger.trace(
          () ->
              String.format(
                  "Clearing the Solution Definitions cache for %s tenant and %s solution name. Core Schema %s.",
                  cacheMessage.getKey(), cacheMessage.getSecondaryKey(), cacheMessage.getCoreSchemaCacheKey()));
      SolutionDefinitionImpl.clear(
          cacheMessage.getKey(), cacheMessage.getSecondaryKey(), cacheMessage.getCoreSchemaCacheKey());
    }

    // This step runs whatever the branch above did. The message key is used as the tenant here,
    // and a missing tenant or zone empties the specialization cache entirely.
    if (StringUtils.isAnyEmpty(cacheMessage.getKey(), cacheMessage.getZone())) {
      NwServerLogger.warning(
          () ->
              String.format(
                  "Unable to clear Specializations cache by tenant and zone - clearing the whole cache. Tenant: %s",
                  cacheMessage.getKey()));
      SpecializationCacheManager.getInstance().clearAll();
    } else {
      NwServerLogger.trace(
          () ->
              String.format(
                  "Clearing the Specializations cache for tenant %s and zone %s",
                  cacheMessage.getKey(), cacheMessage.getZone()));
      SpecializationCacheManager.getInstance()
          .clearByTenantAndZone(cacheMessage.getKey(), cacheMessage.getZone());
    }
  }

  @Override
  public void clearAll(boolean clearSys) {
    NwServerLogger.trace(() -> "ClearAll requested for SolutionDefinitionCacheMethod.");
    // Empties both solution caches, name lookups and defaults, and then the specialization cache;
    // the clearSys flag does not change this.
    SolutionDefinitionImpl.clearAll();
    SpecializationCacheManager.getInstance().clearAll();
  }

  @Override
  public boolean requiresSyncClearing() {
    return true;
  }
}
