/*
 * Loads user records from the "znwUsers" table of the CLOUDAUTH store, either as whole User
 * objects or as single user names. The static loaders look a user up by NwId or by UserName and
 * map the first matching document onto a User through NwDataUtils. getActiveDelegate walks a chain
 * of DeactivationDelegate NwIds until it reaches an active user. fetchUserName opens its own
 * system context and connection. All queries here use skipTenancy and a one-row page, and lookup
 * failures surface as UserDeactivationDelegateException codes.
 */
package net.sysaza.metadata;

import static net.sysaza.metadata.UserDeactivationDelegateException.ErrorCodeDelegate.USER_CANNOT_BE_EMPTY;
import static net.sysaza.metadata.UserDeactivationDelegateException.ErrorCodeDelegate.USER_DOES_NOT_EXIST;
import static net.sysaza.metadata.UserDeactivationDelegateException.ErrorCodeDelegate.USER_HAS_NO_DELEGATE;
import static net.sysaza.metadata.UserDeactivationDelegateException.ErrorCodeDelegate.USER_RECORD_NOT_RETRIEVED;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class User extends NwLoadableTenantCoreAdminObject<User> {

  /**
   * Serves three roles: the column key of userName, the filter key in loadByUserName, and the key
   * read from raw documents in getActiveDelegate and fetchUserName.
   */
  private static final String USER_NAME = "UserName";
  /**
   * Table name paired with its store type; every query in this class is built from this one entry.
   */
  private static final Map.Entry<String, BdmType> TABLE_ENTRY =
      new AbstractMap.SimpleEntry<String, BdmType>("znwUsers", BdmType.CLOUDAUTH);
  /**
   * Typing for the UserName filter value; only loadByUserName passes it, since the NwId queries do
   * not filter on UserName.
   */
  private static final Map FIELD_MAP = Map.of(USER_NAME, NwDataFieldType.TEXT);
  
  @NwDataField(key = USER_NAME, type = NwDataFieldType.TEXT, required = true)
  private String userName;

  @NwDataField(key = "Active", type = NwDataFieldType.TRUEFALSE, required = true)
  private boolean active;

  /**
   * Read as another user's NwId when getActiveDelegate follows the chain from an inactive user.
   */
  @NwDataField(key = "DeactivationDelegate", type = NwDataFieldType.TEXT)
  private String deactivationDelegate;
  
  @NwDataField(key = "EmailAddress", type = NwDataFieldType.EMAIL)
  private String emailAddress;

  public String getDeactivationDelegate() {
    return this.deactivationDelegate;
  }

  public String getUserName() {
    return this.userName;
  }
  
  public String getEmailAddress() {
    return this.emailAddress;
  }  
  
  /**
   * A null connection fails at once with NullPointerException. A null or empty nwId gives
   * USER_CANNOT_BE_EMPTY, and a missing row gives USER_RECORD_NOT_RETRIEVED carrying the nwId.
   */
  public static User loadByNwId(@NonNull final NwDbConnection connection, @NonNull final String nwId) throws NwException {
    Objects.requireNonNull(
        connection, "NwDbConnection cannot be null while loading a User record.");
    if (StringUtils.isEmpty(nwId)) {
      throw new UserDeactivationDelegateException(USER_CANNOT_BE_EMPTY);
    }
    final NwDbQueryStatementLowLevelBuilder queryBuilder =
        new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), TABLE_ENTRY)
            .setNwIdFilterCriteria(nwId)
            .setSkipTenancy(true)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
    // The result set is closed on every exit, including the not-found throw; with a one-row page
    // only the first match can be mapped.
    try (final NwDbQueryResultSet queryResult = queryBuilder.build().execute(connection)) {
      if (!queryResult.hasNext()) {
        throw new UserDeactivationDelegateException(USER_RECORD_NOT_RETRIEVED, nwId);
      }
      return NwDataUtils.documentToObject(User.class, queryResult.next());
    }
  }

  /**
   * Same flow as loadByNwId, but it filters on the UserName column, and a missing row gives
   * USER_DOES_NOT_EXIST carrying the name.
   */
  public static User loadByUserName(@NonNull final NwDbConnection connection, @NonNull final String userName) throws NwException {
    Objects.requireNonNull(
        connection, "NwDbConnection cannot be null while loading a User record.");
    if (StringUtils.isEmpty(userName)) {
      throw new UserDeactivationDelegateException(USER_CANNOT_BE_EMPTY);
    }
    Document query = new Document(USER_NAME, userName);
    final NwDbQueryStatementLowLevelBuilder queryBuilder =
        new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), TABLE_ENTRY)
            .setFilterCriteria(query)
            .setFieldTypeMap(FIELD_MAP)
            .setSkipTenancy(true)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
    try (final  NwDbQueryResultSet queryResult = queryBuilder.build().execute(connection)) {
      if (!queryResult.hasNext()) {
        throw new UserDeactivationDelegateException(USER_DOES_NOT_EXIST, userName);
      }
      return NwDataUtils.documentToObject(User.class, queryResult.next());
    }
  }

  /**
   * The caller supplies the starting NwId, so this user's own deactivationDelegate field is not
   * read here; this user's name is what any error reports. Starts the walk with an empty visited
   * set.
   */
  public String getActiveDelegate(NwContext nwContext,String delegateNwId, NwDbConnection nwDbConn) throws NwException {
    return getActiveDelegate(nwContext, delegateNwId, nwDbConn, new HashSet<>());
  }

  private String getActiveDelegate(NwContext nwContext, String delegateNwId, NwDbConnection nwDbConn,
      Set<String> visitedNwIds) throws NwException {
    // Set.add returns false for a repeat. For example, if inactive A delegates to inactive B and B
    // back to A, the walk visits A, then B, then meets A again and stops here.
    if (!visitedNwIds.add(delegateNwId)) {
      throw new UserDeactivationDelegateException(USER_HAS_NO_DELEGATE , userName);
    }
    NwDbQueryStatementLowLevelBuilder tableQueryBuilder = new NwDbQueryStatementLowLevelBuilder(
            nwContext, TABLE_ENTRY).setNwIdFilterCriteria(delegateNwId).setSkipTenancy(true)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

    // One-row lookup of the current NwId, with no tenant filter.
    try (NwDbQueryResultSet delegateQuery = tableQueryBuilder.build().execute(nwDbConn)) {
      if (!delegateQuery.hasNext()) {
        throw new UserDeactivationDelegateException(USER_HAS_NO_DELEGATE , userName);
      }
      Document userDocument = delegateQuery.next();
      // The first active user in the chain ends the walk, and its UserName, not its NwId, is
      // returned.
      if(userDocument.getBoolean("Active"))
      {
        return userDocument.getString(USER_NAME);
      }
      // An inactive user's DeactivationDelegate is followed as the next NwId. A chain that leads
      // back to a user already visited ends with USER_HAS_NO_DELEGATE.
      String deactivationDelegateUserNwId = userDocument.getString("DeactivationDelegate");
      // Recursion carries the same visited set, so a cycle is caught at any depth.
      return getActiveDelegate(nwContext,deactivationDelegateUserNwId, nwDbConn, visitedNwIds);
    }
    catch (NwException ex) {
      throw new UserDeactivationDelegateException(USER_HAS_NO_DELEGATE , userName);
    }    
  }  
  
  public boolean isActive() {
	return active;
  }
  
  /**
   * Works without a caller's connection: it opens the system context and a CLOUDAUTH connection,
   * and both are closed when the method leaves.
   */
  public static String fetchUserName(String nwId) throws NwException {
    try (final NwContext nwContext = NwSystemContext.getSysCtx();
        NwDbConnection nwDbConn = NwDbConnection.getConnection(nwContext, BdmType.CLOUDAUTH)) {
      NwDbQueryStatementLowLevelBuilder tableQueryBuilder =
          new NwDbQueryStatementLowLevelBuilder(nwContext, TABLE_ENTRY)
              .setNwIdFilterCriteria(nwId)
              .setSkipTenancy(true)
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
      try (NwDbQueryResultSet nwquery = tableQueryBuilder.build().execute(nwDbConn)) {
        if (nwquery.hasNext()) {
          Document userDocument = nwquery.next();
          return userDocument.getString(USER_NAME);
        }
      }
    }
    // Reached only when the query returned no row, after all resources have been closed.
    throw new UserDeactivationDelegateException(USER_RECORD_NOT_RETRIEVED, nwId);
  }
}
