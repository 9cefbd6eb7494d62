/*
 * Acts as a system library method for CACHE_USER_CONFIG: given a UserConfiguration record, it
 * finds the linked user's name and clears the user-config cache for that user. It also exposes the
 * fixed table name, type and field types used by low-level queries against the UserConfiguration
 * table. execute returns the incoming document unchanged on every path.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.authorization.UserHandler;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class UserConfiguration implements SystemLibraryMethod {

  /* ---------------------------------------------
   * Table Schema 
   * For system tables using lowlevel code. 
   * --------------------------------------------- */

  private static final BdmType TABLE_TYPE = BdmType.CLOUDCOREADMIN;
  private static final String TABLE_NAME = "UserConfiguration";
  private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);
  /**
   * Map.of yields an immutable map, so callers of getFieldTypeMap cannot modify it.
   */
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of("UserLookup", NwDataFieldType.SCHEMA_LOOKUP,
                                                                            "Contact", NwDataFieldType.SCHEMA_LOOKUP,
                                                                            "UserLookup_UserName", NwDataFieldType.TEXT,
                                                                            "nwTenantStripe", NwDataFieldType.TEXT);

  public static Map.Entry<String, BdmType> getTableEntry() {
    return TABLE_ENTRY;
  }

  public static Map<String, NwDataFieldType> getFieldTypeMap() {
    return FIELD_TYPE_MAP;
  }

  public static BdmType getTableType() {
    return TABLE_TYPE;
  }

  public static String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public Collection<MethodType> getTypes() {
    // A new single-entry list is built on each call.
    List<MethodType> result = new ArrayList<>(1);
    result.add(MethodType.CACHE_USER_CONFIG);
    return result;
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
    
    String userNwId = inDoc.getString("UserLookup");
    if (StringUtils.isEmpty(userNwId)) {
      // UserLookup is a required field on UserConfiguration,
      // so under most circumstance this would not occur.
      NwServerLogger.error("Calling the Pre Trigger system call for UserConfiguration, UserLookup is a required field, but is empty!");
      // With no user id there is nothing to look up, so the cache is left untouched.
      return inDoc;
    }

    NwDbConnection connect = NwDbConnection.getConnection(nwCtx, UserHandler.getUsersTableType());

    // Looks up the user record by its nwId in the users table, taking at most one row.
    NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(nwCtx, UserHandler.getTableEntry())
                                                                          .setNwIdFilterCriteria(userNwId)
                                                                          .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                                                          .build();
    // Stays null when no user row matches, and is then passed on to the cache clear as null.
    String userName = null;
    try (NwDbQueryResultSet resultSet = query.execute(connect)) {
      if (resultSet.hasNext()) {
        Document userDoc = resultSet.next();
        userName = userDoc.getString("UserName");
      }
    }

    // The clear runs whether or not a user name was found.
    CacheManagement.comprehensiveCacheClear(nwCtx, CacheMessageType.USER_CONFIG.getType(), userName, null);
    
    return inDoc;
  }

}
