/*
 * Resolves which cloud database holds a table by passing a zone and a BdmType to
 * CloudDbFinder.findDatabase. The overloads feed into one another. The context-plus-map form looks
 * up the primary table's BdmType by name. The context-plus-entry form pulls the zone data out of
 * the context and delegates to the zone-plus-entry form, which unwraps the entry's value. The
 * class is static-only.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.CloudDbFinder;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

public class BuilderUtils
{

   /**
    * Always throws, so even reflective instantiation fails.
    */
   private BuilderUtils() throws NwException
   {
      throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INSTANTIATION,
         "BuilderUtils");
   }

   public static CloudDatabases getDatabase(NwContext nwCtx,
      Map<String, BdmType> tableMap, String primaryTable) throws NwException
   {

      Objects.requireNonNull(nwCtx,
         "Error : nwCtx is null in NwDbQueryStatementLowLevelBuilder!");
      Objects.requireNonNull(tableMap,
         "Error : tableMap is null in NwDbQueryStatementLowLevelBuilder!");
      // A null or empty primary table name fails with PRIMARY_TABLE_EMPTY. A name missing from
      // tableMap makes get return null, and that null is passed on to findDatabase.
      if (StringUtils.isEmpty(primaryTable))
      {
         throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.PRIMARY_TABLE_EMPTY);
      }
      Objects.requireNonNull(nwCtx,
         "Error : nwCtx is null in NwDbQueryStatementLowLevelBuilder!");
      return CloudDbFinder.findDatabase(nwCtx.getZoneData(),
         tableMap.get(primaryTable));
   }

   public static CloudDatabases getDatabase(NwContext nwCtx,
      Entry<String, BdmType> tableEntry)
   {

      Objects.requireNonNull(nwCtx,
         "Error : nwCtx is null in NwDbQueryStatementLowLevelBuilder!");

      return BuilderUtils.getDatabase(nwCtx.getZoneData(), tableEntry);
   }

   /**
    * Only tableEntry is null-checked here; cloudZone is passed on as given.
    */
   public static CloudDatabases getDatabase(CloudZones cloudZone,
      Entry<String, BdmType> tableEntry)
   {

      Objects.requireNonNull(tableEntry,
         "Error : tableEntry is null in getDatabase!");

      return CloudDbFinder.findDatabase(cloudZone, tableEntry.getValue());
   }

   public static CloudDatabases getDatabase(CloudZones cloudZone,
      BdmType bdmType)
   {

      Objects.requireNonNull(bdmType,
         "Error : bdmType is null in getDatabase!");

      return CloudDbFinder.findDatabase(cloudZone, bdmType);
   }

}
