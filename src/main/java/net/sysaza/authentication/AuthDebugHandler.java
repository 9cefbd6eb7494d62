/*
 * Finds the debug grant for a user. Given the user's document, it queries the debug request table
 * for the first entry in the same tenant stripe that meets four conditions: the user is the
 * requester, both sides approved, ActiveForNextLogin is true, and the permission is unexpired or
 * expiry is disabled. A matching entry is patched to ActiveForNextLogin false and committed, and
 * then its GrantingUser is returned. No match, an empty GrantingUser or any exception yields null.
 */
package net.sysaza.authentication;

import java.util.Arrays;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AuthDebugHandler
{
   
   private AuthDebugHandler() {}
   
   static String getDebugAsUser(final Document userDoc)
   {
      // The context, connection and result set close through try-with-resources, also on the early
      // return.
      try (final NwContext nwCtx = NwSystemContext.getBootStrapCtx())
      {
         try (final NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH, nwCtx.getZoneData()))
         {
            final Document filterCriteria = new Document("nwTenantStripe", userDoc.getString("nwTenantStripe"))
               .append("RequestingUser", userDoc.getString("nwId"))
               .append("RequestingUserApproval", "Approve")
               .append("GrantingUserApproval", "Approve")
               .append("ActiveForNextLogin", true)
               .append("$or", Arrays.asList(new Document("PermissionExpiration", new Document("$gt", NwDateUtils.toISODateTime(System.currentTimeMillis())))
                   , new Document("DisableExpiration", true)));
            try (final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, DebugRequests.getTableEntry())
               .setSkipTenancy(true)
               .setFilterCriteria(filterCriteria)
               .setFieldTypeMap(DebugRequests.getFieldTypeMap())
               .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
               .build()
               .execute(nwDbConn))
            {
               if(resultSet.hasNext())
               {
                  final Document doc = resultSet.next();
                  // The debug request applies to a single login only
                  final Document updateDoc = new Document("ActiveForNextLogin", false);
                  final Document updateFilter = new Document("nwTenantStripe", userDoc.getString("nwTenantStripe"))
                     .append("nwId", doc.getString("nwId"));
                  final NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(nwCtx, DebugRequests.getTableEntry(), updateDoc)
                     .setPatchMode(true)
                     .setSkipTenancy(true)
                     .setFilterCriteriaAndFieldMap(updateFilter, DebugRequests.getFieldTypeMap())
                     .build();
                  update.execute(nwDbConn);
                  // Committed before the GrantingUser check, so a request with an empty granting
                  // user is still used up.
                  nwDbConn.commit();
                  if (!StringUtils.isEmpty(doc.getString("GrantingUser")))
                  {
                     return doc.getString("GrantingUser");
                  }
                  else
                  {
                     NwServerLogger.info(() -> "Invalid debug granting user - empty.");
                  }
               }
            }
         }
      }
      catch (final Exception e)
      {
         // Swallowed after logging, so a database failure returns null just as no match does.
         NwServerLogger.error(() -> "Error getting granting user from database:" + e, e);
      }

      return null;
   }
}
