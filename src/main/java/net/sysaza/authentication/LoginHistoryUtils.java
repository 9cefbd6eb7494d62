/*
 * Records login attempts in the CloudAuth LoginHistory table and stamps a user's last-login time.
 * Callers normally enter through createOrUpdateLoginHistoryRecord, which looks up a matching
 * record with a filter built from the token and, for basic logins, the user document. A match has
 * its UsageCount raised by one; otherwise createLoginHistoryRecord inserts a new record with
 * UsageCount 1. The two paths call each other, and the calledFromCreate flag stops the loop: an
 * insert that hits a duplicate key retries the update once, and that retry logs instead of
 * inserting again. Database and tenant-lookup errors are logged rather than thrown to the caller.
 */
package net.sysaza.authentication;

import java.util.Map;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LoginHistoryUtils {

  /*
   * Following fields coincide with the fields in CloudAuth LoginHistory BDM
   */
  public static final String USER_NAME = "UserName";
  public static final String TENANT_NAME = "TenantName";
  public static final String SERVER_IDENTIFIER = "ServerIdentifier";
  public static final String LOGIN_AUTHENTICATION_TYPE = "LoginAuthenticationType";
  public static final String AUTHENTICATION_STATUS = "AuthenticationStatus";
  public static final String ENVIRONMENT = "Environment";
  public static final String LIFECYCLE = "Lifecycle";
  public static final String IP_ADDRESS = "IPAddress";
  public static final String USAGE_COUNT = "UsageCount";
  public static final String TOKEN_ID = "TokenId";
  public static final String CREATED_DATE = "nwCreatedDate";

  public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;
  /**
   * Table name and BDM type pair passed to every statement builder here, so queries, updates and
   * inserts all target LoginHistory in CloudAuth.
   */
  public static final Map.Entry<String, BdmType> LOGIN_HISTORY_TABLE_ENTRY = Map.entry("LoginHistory", TABLE_TYPE);
  /**
   * Field types for every key that getQueryMapBearer and getQueryMapBasic put in a filter, used
   * when the query and the update statement are built; CREATED_DATE is typed DATETIME so its $gte
   * bound is treated as a date-time value.
   */
  public static final Map<String, NwDataFieldType> LOGIN_HISTORY_FIELD_TYPE_MAP =
      Map.of(TOKEN_ID, NwDataFieldType.TEXT, 
          AUTHENTICATION_STATUS, NwDataFieldType.TEXT, 
          ENVIRONMENT, NwDataFieldType.TEXT,
          LIFECYCLE, NwDataFieldType.TEXT, 
          USER_NAME, NwDataFieldType.TEXT, 
          LOGIN_AUTHENTICATION_TYPE, NwDataFieldType.TEXT, 
          CREATED_DATE, NwDataFieldType.DATETIME);

  /**
   * Prefix for logged errors; the cause is appended when one exists.
   */
  public static final String UNABLE_TO_CREATE_LOGIN_HISTORY_RECORD = "Unable to create login history record: ";

  //Create the login record. It will need the user record, but this method doesn't have it yet, so pass null
  public static void createLoginHistoryRecord(JwtTokenHandler token, boolean isBasic, AuthenticationStatus status) {
    // No user document is available on this path, so tenant, user name, zone and lifecycle come
    // only from the token.
    createLoginHistoryRecord(token, isBasic, status, null);
  }

  //Create the login record, falling back to the user record for values the token lacks
  private static void createLoginHistoryRecord(JwtTokenHandler token, boolean isBasic, 
      AuthenticationStatus status, Document userDoc) {
    // Reporting tokens and tokens that disable login history produce no record; the same check
    // guards createOrUpdateLoginHistoryRecord.
    if (token.isReportingToken() || token.disableLoginHistory()) {
      return;
    }

    // The user document's nwTenantStripe replaces the token's tenant only when a user document is
    // given and the token's tenant is null, "System" or "startup"; for example, a token tenant of
    // "startup" with a user stripe of "T1" yields "T1".
    String tenant = userDoc != null && (token.getTenant() == null || token.getTenant().equals("System") 
        || token.getTenant().equals("startup")) ? 
            userDoc.getString("nwTenantStripe") : token.getTenant();

    // Without a tenant the insert cannot be striped, so the attempt is logged and dropped.
    if(tenant == null || tenant.isEmpty()) {
      NwServerLogger.error(() -> "Unable to create login history without a tenant.");
      return;
    }

    String tenantDesc;
    // Prefers the token's tenant description and looks the tenant up through CloudTenants only
    // when that is null; a lookup failure abandons the record.
    try {
      tenantDesc = token.getTenantDesc() == null ? 
          CloudTenants.createTenants(tenant).getTenantDesc() : token.getTenantDesc();
    } catch (NwException e) {
      NwServerLogger.error(() -> UNABLE_TO_CREATE_LOGIN_HISTORY_RECORD + e);
      return;
    }

    Document doc;

    // Basic and bearer records differ in how user, zone, lifecycle and TokenId are filled; see the
    // two getInsertDoc methods.
    if (isBasic) {
      doc = getInsertDocBasic(token, status, tenantDesc, userDoc);
    } else {
      doc = getInsertDocBearer(token, status);
    }

    // Writes under the system context, while setTenantStripe tags the row with the resolved
    // tenant.
    try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
      try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE);) {
        NwDbInsertResult insert = 
            new NwDbInsertStatementLowLevelBuilder(conn.getCtx(),
                LOGIN_HISTORY_TABLE_ENTRY, doc)
            .setTenantStripe(tenant)
            .build()
            .execute(conn);
        conn.commit();
        // A zero insert count is logged but not retried.
        if(insert.getNumberOfRecordsInserted() == 0) {
          NwServerLogger.error(() -> UNABLE_TO_CREATE_LOGIN_HISTORY_RECORD);
        }
      } catch (NwSysDBException dbEx) {
        // A duplicate key means a matching record already exists, so the update path is tried once
        // with calledFromCreate set, which stops it from calling back here.
        if(dbEx.getErrorCode() != null && dbEx.getErrorCode().equals(NwSysDBException.ErrorCode.DUPLICATE_KEY)) {
          createOrUpdateLoginHistoryRecord(token, isBasic, status, userDoc, true);
        } else {
          NwServerLogger.error(() -> UNABLE_TO_CREATE_LOGIN_HISTORY_RECORD + dbEx);
        }
      }
    } catch (NwException e) {
      NwServerLogger.error(() -> UNABLE_TO_CREATE_LOGIN_HISTORY_RECORD + e);
    }
  }

  /**
   * Stamps LastLoginDateTime with the current ISO date-time on the named user's record unless the
   * EnableUserLastLogin property is false; true is the default passed to the property lookup.
   */
  protected static void updateUserRecordWithLoginTime(@NonNull String userName) throws NwException {
    // config property to enable/disable saving last-login info on user document
    if (ConfigProperties.getProperty(Boolean.class, "EnableUserLastLogin", true)) {
      Document updatedUser = new Document("LastLoginDateTime", NwDateUtils.toISODateTimeNow());
      AuthenticationHandler.updateUserRecord(userName, updatedUser);
    }
  }

  /**
   * Entry point when no user document is at hand; basic filters then rely on the token alone.
   */
  public static void createOrUpdateLoginHistoryRecord(JwtTokenHandler token, boolean isBasic, AuthenticationStatus status) {
    createOrUpdateLoginHistoryRecord(token, isBasic, status, null);
  }

  public static void createOrUpdateLoginHistoryRecord(JwtTokenHandler token, boolean isBasic,
      AuthenticationStatus status, Document userDoc) {
    createOrUpdateLoginHistoryRecord(token, isBasic, status, userDoc, false);
  }

  /**
   * Finds one matching LoginHistory record and raises its UsageCount; when none matches it inserts
   * a new one, unless this call is itself the retry after a failed insert, in which case it only
   * logs.
   */
  private static void createOrUpdateLoginHistoryRecord(JwtTokenHandler token, boolean isBasic,
      AuthenticationStatus status, Document userDoc, boolean calledFromCreate) {
    if (token.isReportingToken() || token.disableLoginHistory()) {
      return;
    }

    // The filter must select what the matching getInsertDoc method writes, or repeat logins would
    // each insert a new record instead of counting.
    Document queryMap;
    if (isBasic) {
      queryMap = getQueryMapBasic(token, status, userDoc);
    } else {
      queryMap = getQueryMapBearer(token, status);
    }

    try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), TABLE_TYPE)) {
      // The filter carries no tenant and tenancy is skipped, so a match is searched for across
      // tenants; setForUpdate marks this read as the first half of the read-then-write that
      // follows.
      NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(NwSystemContext.getSysCtx(), LOGIN_HISTORY_TABLE_ENTRY)
          .setFilterCriteria(queryMap)
          .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
          .setFieldTypeMap(LOGIN_HISTORY_FIELD_TYPE_MAP)
          .setForUpdate(true)
          .setSkipTenancy(true)
          .build();
      try (NwDbQueryResultSet resultSet = query.execute(conn)) {
        if (resultSet.hasNext()) {
          Document loginHistoryRecord = resultSet.next();

          // The count is read and incremented in Java, so the new value is the stored value plus
          // one, e.g. 3 becomes 4.
          Integer counter = loginHistoryRecord.getInteger(USAGE_COUNT);
          counter ++;

          Document updateDoc = new Document();
          updateDoc.put(USAGE_COUNT, counter);

          // Patch mode writes only UsageCount, and the update reuses the query filter to reach the
          // record just read.
          new NwDbUpdateStatementLowLevelBuilder(conn.getCtx(), LOGIN_HISTORY_TABLE_ENTRY, updateDoc)
          .setFilterCriteriaAndFieldMap(queryMap, LOGIN_HISTORY_FIELD_TYPE_MAP)
          .setPatchMode(true)
          .setSkipTenancy(true)
          .build().execute(conn);

          conn.commit();
        } else {
          // calledFromCreate breaks the mutual recursion with createLoginHistoryRecord: an insert
          // already failed on a duplicate key yet no record matched, so inserting again could
          // loop.
          if(!calledFromCreate) {
            createLoginHistoryRecord(token, isBasic, status, userDoc);
          } else {
            NwServerLogger.error(() -> "Unable to create/update login history record. "
                + "Call stack: " + NwDebugUtils.getCurrentStackTrace());
          }
        }
      }
    } catch (NwException ex) {
      NwServerLogger.error(() -> UNABLE_TO_CREATE_LOGIN_HISTORY_RECORD + ex);
    }
  }

  /**
   * Bearer logins are matched by the token's refresh id plus status, zone and lifecycle, so each
   * refresh id keeps one counted record per outcome.
   */
  private static Document getQueryMapBearer(JwtTokenHandler token, AuthenticationStatus status) {
    Document queryMap = new Document();
    queryMap.put(TOKEN_ID, token.getRefreshId());
    queryMap.put(AUTHENTICATION_STATUS, status.getValue());
    queryMap.put(ENVIRONMENT, token.getZone());
    queryMap.put(LIFECYCLE, token.getLifecycle());
    return queryMap;
  }

  /**
   * Basic and SSO logins are matched by user, status, zone, lifecycle and login type, with nulls
   * in the token filled from the user document exactly as getInsertDocBasic fills them, so lookups
   * find what inserts wrote.
   */
  private static Document getQueryMapBasic(JwtTokenHandler token, AuthenticationStatus status,
      Document userDoc) {
    LoginAuthenticationType authType;
    if(token.isSSO()) {
      authType = LoginAuthenticationType.SSO;
    } else {
      authType = LoginAuthenticationType.BASIC;
    }

    String userName = token.getUser() == null && userDoc != null ? 
        userDoc.getString(USER_NAME) : token.getUser();
        String env = token.getZone() == null && userDoc != null ? 
            userDoc.getString("DefaultZone") : token.getZone();
            String lifecycle = token.getLifecycle() == null && userDoc != null ? 
                userDoc.getString("DefaultLifecycle") : token.getLifecycle();

                Document queryMap = new Document();
                queryMap.put(USER_NAME, userName);
                queryMap.put(AUTHENTICATION_STATUS, status.getValue());
                queryMap.put(ENVIRONMENT, env);
                queryMap.put(LIFECYCLE, lifecycle);
                queryMap.put(LOGIN_AUTHENTICATION_TYPE, authType.getValue());
                // Limits the match to records created on or after the value of toISOSimpleDateNow,
                // so counting restarts in a new record once that bound moves past an existing
                // record's creation time.
                queryMap.put(CREATED_DATE, new Document("$gte", NwDateUtils.toISOSimpleDateNow()));
                return queryMap;
  }

  /**
   * Builds the inserted row for a basic or SSO login, starting UsageCount at 1.
   */
  private static Document getInsertDocBasic(JwtTokenHandler token, AuthenticationStatus status,
      String tenantDesc, Document userDoc) {
    LoginAuthenticationType authType;
    if(token.isSSO()) {
      authType = LoginAuthenticationType.SSO;
    } else {
      authType = LoginAuthenticationType.BASIC;
    }

    String userName = token.getUser() == null && userDoc != null ? 
        userDoc.getString(USER_NAME) : token.getUser();
        String env = token.getZone() == null && userDoc != null ? 
            userDoc.getString("DefaultZone") : token.getZone();
            String lifecycle = token.getLifecycle() == null && userDoc != null ? 
                userDoc.getString("DefaultLifecycle") : token.getLifecycle();

                Document doc = new Document();
                doc.put(USER_NAME, userName);
                doc.put(TENANT_NAME, tenantDesc);
                doc.put(SERVER_IDENTIFIER, JwtTokenHandler.getAuthServer());
                doc.put(LOGIN_AUTHENTICATION_TYPE, authType.getValue());
                doc.put(AUTHENTICATION_STATUS, status.getValue());
                doc.put(ENVIRONMENT, env);
                doc.put(LIFECYCLE, lifecycle);
                doc.put(IP_ADDRESS, token.getIpAddress());
                doc.put(USAGE_COUNT, 1);
                // Basic lookups never filter on TokenId, so a random UUID fills it.
                doc.put(TOKEN_ID, DataUtils.getUUID());
                return doc;
  }

  /**
   * Builds the row for a bearer or SSO-token login entirely from the token, including the tenant
   * description, with UsageCount starting at 1.
   */
  private static Document getInsertDocBearer(JwtTokenHandler token, AuthenticationStatus status) {
    LoginAuthenticationType authType;
    if(token.isSSO()) {
      authType = LoginAuthenticationType.SSO;
    } else {
      authType = LoginAuthenticationType.BEARER;
    }

    Document doc = new Document();
    doc.put(USER_NAME, token.getUser());
    doc.put(TENANT_NAME, token.getTenantDesc());
    doc.put(SERVER_IDENTIFIER, JwtTokenHandler.getAuthServer());
    doc.put(LOGIN_AUTHENTICATION_TYPE, authType.getValue());
    doc.put(AUTHENTICATION_STATUS, status.getValue());
    doc.put(ENVIRONMENT, token.getZone());
    doc.put(LIFECYCLE, token.getLifecycle());
    doc.put(IP_ADDRESS, token.getIpAddress());
    doc.put(USAGE_COUNT, 1);
    // Stores the refresh id that getQueryMapBearer later filters on, tying repeat refreshes to
    // this row.
    doc.put(TOKEN_ID, token.getRefreshId());
    return doc;
  }

  /**
   * Text stored in LoginAuthenticationType; SSO takes precedence over both basic and bearer
   * whenever the token reports SSO.
   */
  public enum LoginAuthenticationType {
    BASIC("Basic Auth"),
    BEARER("JSON Web Token"),
    SSO("SSO");

    private final String value;

    LoginAuthenticationType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Text stored in AuthenticationStatus and used in lookup filters, so successful and failed
   * attempts are counted in separate records.
   */
  public enum AuthenticationStatus {
    SUCCESS("Success"),
    FAILURE("Failure");

    private final String value;

    AuthenticationStatus(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}
