/*
 * Restarts the Async Task Service in response to cache traffic. An ATS_HOT_RESET message triggers
 * the restart only when its keys name this server and local run, and a clear-all triggers it every
 * time. A failed restart is logged as fatal and does not propagate.
 */
package net.sysaza.asynctasks.system;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * Restarts the Async Task Service when a hot-reset message targets this server and local run, or when all
 * caches are cleared.
 */
public class AsyncTaskServiceHotResetCM implements CacheMethod
{
   public static final String SERVER_ID_KEY = "ServerName";

   private static final Set<CacheMessageType> TYPES = EnumSet.of(CacheMessageType.ATS_HOT_RESET);

   @Override
   public Set<CacheMessageType> getTypes()
   {
      return TYPES;
   }

   @Override
   public void execute(final CacheMessage cacheMessage)
   {
      final String targetedServerId = cacheMessage.getKey();
      final String targetedLocalId = cacheMessage.getSecondaryKey();

      // The primary key must equal the server id and the secondary key the local run id, both
      // ignoring case, e.g. "SRV1" matches "srv1"; StringUtils also treats two nulls as equal.
      final boolean targetsThisServer = StringUtils.equalsIgnoreCase(targetedServerId, ConfigProperties.getServerId())
        && StringUtils.equalsIgnoreCase(targetedLocalId, ConfigProperties.getLocalRunId());

      if (targetsThisServer)
      {
         AsyncTaskServiceHotResetCM.resetService();
      }
   }

   @Override
   public void clearAll(final boolean clearSys)
   {
      // The clearSys flag is ignored; the service restarts either way.
      AsyncTaskServiceHotResetCM.resetService();
   }

   @Override
   public boolean requiresSyncClearing()
   {
      return true;
   }

   private static void resetService()
   {
      try
      {
         AsyncTaskService.getExecutionInstance().restart();
      }
      catch (final NwException e)
      {
         NwServerLogger.fatal("Failed to hot-reset the Async Task Service.", e);
      }
   }
}
