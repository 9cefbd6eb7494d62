/*
 * Authenticates requests and issues the signed JWT access and refresh tokens that carry a user's
 * session properties. Each constructor takes one credential form: Basic user:password[:code], a
 * Bearer access token, a Bearer refresh token, a SAML response, or an internal reporting login. It
 * fills the instance fields from the user, tenant and zone records, or from a validated token's
 * claims, and refreshToken applies request changes and re-signs. Access tokens use an
 * hourly-rotated RSA key and refresh tokens a daily-rotated pair, held in static fields shared by
 * all instances, guarded by read-write locks and persisted in an auth-state record that security
 * servers share.
 */
package net.sysaza.authentication;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.cloudadmin.TenantConfig;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.directoryconfig.DirectoryUtils;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JwtTokenHandler {

    /**
     * Lifecycle names per tenant; checkLifecycle looks a requested lifecycle up here and rejects
     * the login when no row matches.
     */
    private static final Map.Entry<String, BdmType> LIFECYCLES_TABLE_ENTRY = Map.entry("Lifecycles", BdmType.TENANTCOREADMIN);
    private static final Map<String, NwDataFieldType> LIFECYCLES_FIELD_TYPE_MAP = Map.of(
            "nwTenantStripe", NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT
    );

    /**
     * Users outside the base tenant may request verbose logging only when validateForceLogging
     * finds their UserName in this table.
     */
    private static final Map.Entry<String, BdmType> AUTH_VERBOSE_USERS_TABLE_ENTRY = Map.entry("AuthorizedVerboseUsers", BdmType.CLOUDNATE);
    private static final Map<String, NwDataFieldType> AUTH_VERBOSE_USERS_FIELD_TYPE_MAP = Map.of(
            "UserName", NwDataFieldType.TEXT
    );
    /**
     * User settings records; fetchLanguageTag reads one user's USERLOCALE record here to find a
     * personal language tag.
     */
    private static final Map.Entry<String, BdmType> USER_SETTINGS_TABLE_ENTRY = Map.entry("UserSettingsV2", BdmType.CLOUDCOREADMIN);
    private static final Map<String, NwDataFieldType> USER_SETTINGS_FIELD_TYPE_MAP = Map.of(
            "UserSettingObjectType", NwDataFieldType.TEXT,
            "User", NwDataFieldType.TEXT,
            "nwTenantStripe", NwDataFieldType.TEXT,
            "nwNateId", NwDataFieldType.ID
    );

    /**
     * Shareable link records keyed by ShareableNWID; loadLinkData reads the link's zone, lifecycle
     * and link object from here.
     */
    private static final Map.Entry<String, BdmType> SHAREABLE_LINKS_TABLE_ENTRY = Map.entry("ShareableLinksTable", BdmType.CLOUDAUTH);
    private static final Map<String, NwDataFieldType> SHAREABLE_LINKS_FIELD_TYPE_MAP = Map.of(
            "ShareableNWID", NwDataFieldType.TEXT
    );

    /**
     * One row per refresh session: storeRefreshToken inserts it with Status valid, its nwId
     * becomes the refresh token's ID, and checkRefreshToken later requires that row to still be
     * valid.
     */
    private static final Map.Entry<String, BdmType> SECURITY_TOKENS_TABLE_ENTRY = Map.entry("znwSecurityTokens", BdmType.CLOUDAUTH);
    private static final Map<String, NwDataFieldType> SECURITY_TOKENS_FIELD_TYPE_MAP = Map.of(
            "nwId", NwDataFieldType.ID,
            "Status", NwDataFieldType.TEXT
    );

    /**
     * Published public keys, one record per KeyType and ServerIdentifier; updatePublicKeys writes
     * it after a rotation and getPublicKeys reads it on servers that hold no private keys.
     */
    private static final Map.Entry<String, BdmType> securityKeysTableEntry
            = new AbstractMap.SimpleEntry<>("znwSecurityKeys", BdmType.CLOUDAUTH);
    private static final Map<String, NwDataFieldType> securityKeysFieldTypes = Map.of(
            "KeyType", NwDataFieldType.TEXT,
            "ServerIdentifier", NwDataFieldType.TEXT
    );
    /**
     * Shared auth state per auth server: IntKey holds the whole key set and AuthId acts as a
     * version stamp, so saveAuthState only overwrites the record this process last read or wrote.
     */
    private static final Map.Entry<String, BdmType> authStateTableEntry
            = new AbstractMap.SimpleEntry<>("znwAuthState", BdmType.CLOUDAUTH);
    private static final Map<String, NwDataFieldType> authStateFieldTypes = Map.of(
            "ServerIdentifier", NwDataFieldType.TEXT,
            "AuthId", NwDataFieldType.TEXT,
            "ServerOnly", NwDataFieldType.TRUEFALSE
    );

    /**
     * Client switch profiles; retrieveClientSwitches looks one up by profile name and zone, and
     * the public constants let other code reach the same table.
     */
    public static final BdmType SWITCHES_TABLE_TYPE = BdmType.CLOUDTENANTADMIN;
    public static final Map.Entry<String, BdmType> SWITCHES_TABLE_ENTRY
            = Map.entry("ClientSwitches", SWITCHES_TABLE_TYPE);
    private static final Map<String, NwDataFieldType> SWITCHES_TYPE_MAP = Map.of(
            "ClientSwitchProfileName", NwDataFieldType.TEXT,
            "Zone", NwDataFieldType.TEXT
    );

    /**
     * Set when the request carries a non-zero link ID; loadLinkData then takes zone and lifecycle
     * from the link record, and V2 tokens carry the link object.
     */
    private boolean linkSpecific = false;
    /**
     * Selects request key names and the claim layout: SEC_V2 uses short claim names, other
     * versions the V1 layout, and SEC_TBD makes parseClaims read the version from the token
     * itself.
     */
    private JwtVersion version;
    private int linkId = 0;

    /**
     * nwId of the stored refresh-session record, carried as tokenId in V1 or Tkn in V2 and reused
     * across the refreshes of one session.
     */
    private String refreshId;
    /**
     * Holds the incoming bearer token while validating and the newly signed access token after
     * generateToken.
     */
    private String token;
    private String user;
    private String life;
    private String idUser;
    private String nwServer;
    private String clientPath;
    private String notifyServer;
    private String reportingServer;
    private String tenant;
    private String tenantDomain;
    private String zone;
    private String primaryOrgUnit;
    private String overrideOrgUnit;
    private String transactionOrgUnit;
    private String primaryCompany;
    private String overrideCompany;
    private String transactionCompany;
    private String dirNwId;
    private String apizone;
    private String linkObject = null;
    private String tenantDesc;
    private String defaultTheme;
    private String refreshToken;
    /**
     * Claims of the last validated token; parseClaims copies them into the fields and refuses to
     * run while this is null.
     */
    private Claims claims = null;
    /**
     * Refresh token expiry; on refresh it is kept from the incoming refresh token, so a chain of
     * refreshes keeps the first login's session end.
     */
    private Date expirationTime;
    /**
     * Device name from the request, passed to the multi-factor check.
     */
    private String device = null;
    /**
     * Comma-separated role names made from a role list's toString with the brackets cut off, so
     * [a, b] becomes a, b.
     */
    private String userRole = "";
    private String timeZone = null;
    private String nameSpace = null;
    private String languageTag;
    private String lbMasterVersion; //app version in metadata
    /**
     * Set while MFA or a required password change is pending; such tokens last 300 seconds and
     * validateToken accepts them only when withlife is set.
     */
    private boolean limitedToken = false;
    private boolean pwdChangeRequired = false;
    /**
     * Holds the requested lifetime in seconds after request parsing and, once setExpiration runs,
     * the same lifetime in milliseconds.
     */
    private int expire;
    private boolean isSecuredZone = false;
    private String clientURL = null;
    /**
     * Hours a refresh token lives, taken from the tenant at login; generateRefreshToken multiplies
     * it by 3,600,000.
     */
    private int sessionTimeout = 10;
    private boolean isSSO = false;
    /**
     * userRoleList is the role list put into tokens; assignedRoleList is the list the client asked
     * for, later rewritten by processRoles.
     */
    private List<String> userRoleList;
    private List<String> assignedRoleList;
    private boolean allowRoleSelection = false;
    /**
     * Reporting tokens skip the password, IP and MFA checks and receive no refresh token.
     */
    private boolean isReportingToken = false;
    /**
     * Process-wide flag set by setSecServer; only a security server may sign tokens or validate
     * refresh tokens, other servers only verify access tokens.
     */
    private static boolean isSecServer = false;
    /**
     * Set when the zone runs a different release than this server; sent as FrcZne in V2 tokens.
     */
    private boolean forceZonePicker = false;
    private String uiConfigProfile = null;
    /**
     * Client switch profile record fetched during a refresh when the request asks for it.
     */
    private Document clientSwitchesRecord = null;
    /**
     * First entry of the ips array given to a constructor.
     */
    private String ipAddress = null;

    /**
     * Client permission switches, on unless the user record or the refresh token turns them off.
     */
    private boolean lifeChange = true;
    private boolean zoneChange = true;
    private boolean roleChange = true;
    private boolean enableSearch = true;
    private boolean enableAccounts = true;
    /**
     * Flags parsed from the request body; ForceSms, ForceEmail, Retry and ResetMfa steer the
     * multi-factor step, ResetOverrides and FetchClientSwitches steer refreshToken.
     */
    private boolean forceSms = false;
    private boolean forceEmail = false;
    private boolean resetMfa = false;
    private boolean retrySms = false;
    private boolean forceLogging = false;
    private boolean resetOverrides = false;
    private boolean fetchClientSwitches = false;
    private boolean isDebugUser = false;
    private boolean disableLoginHistory = false;
    /**
     * Epoch milliseconds when the current access key and the current refresh key pair became
     * current; the rotation checks compare them against one hour and 24 hours.
     */
    private static long nowStamp = 0L, refreshStamp = 0L;
    /**
     * Epoch milliseconds when the last access token was signed; V2 tokens carry it in seconds as
     * iat.
     */
    private long tokenCreated = 0l;

    // security keys
    private static Key nowPriv = null, nowPub = null, nextPub = null, priorPub = null, nextPriv = null;
    /**
     * AuthId of the auth-state record this process last loaded or saved, used to skip unchanged
     * reloads and as the compare value in saveAuthState.
     */
    private static String lastAuthId = null;
    /**
     * Current and previous refresh signing pairs, plus a pre-generated pair that setPrivPubKeys
     * takes as the next access key.
     */
    private static KeyPair refreshKeys = null, oldRefreshKeys = null, queuedKeys = null;
    /**
     * Set once getAuthState has run; saveAuthState returns false until then.
     */
    private static boolean loadAuth = false;
    /**
     * Default access-token lifetime in minutes, read from the auth-state TokenExpiration field and
     * clamped to 1..24; setExpiration uses it when no lifetime was requested.
     */
    private static AtomicInteger tokenExpiration = new AtomicInteger(10);
    /**
     * Guards the access keys and nowStamp; code that needs both key locks takes this one before
     * keyReadWriteLock2.
     */
    private static ReentrantReadWriteLock keyReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Guards the refresh key pairs and refreshStamp.
     */
    private static ReentrantReadWriteLock keyReadWriteLock2 = new ReentrantReadWriteLock();
    /**
     * Guards loadAuth; getAuthState writes under it and saveAuthState reads under it.
     */
    private static ReentrantReadWriteLock keyReadWriteLock3 = new ReentrantReadWriteLock();
    /**
     * Binary semaphore guarding queuedKeys between queuedUpKey and setPrivPubKeys.
     */
    private static Semaphore queuedKey = new Semaphore(1);

    /**
     * Cached auth server identifier, filled by getAuthServer once a server lookup succeeds.
     */
    private static String authServer = null;

    /**
     * IDs of refresh tokens already rejected, so checkExpiration skips reloading auth state for
     * them; size and lifetime come from the BadTokenCache and BadTokenExpire properties,
     * defaulting to 1000 entries and 12 hours.
     */
    private static Cache<String, String> badTokenCache = new Cache2kBuilder<String, String>() {
    }
            .name("BadTokenCache")
            .entryCapacity(ConfigProperties.getProperty(Integer.class, "BadTokenCache", 1000))
            .storeByReference(true)
            .expireAfterWrite(ConfigProperties.getProperty(Integer.class, "BadTokenExpire", 12), TimeUnit.HOURS)
            .permitNullValues(false)
            .build();

    /**
     * Filter for setUserRolesFromUserDoc: All takes every role, Optional only roles with
     * AllowRoleSelection true, Forced only roles with it explicitly false.
     */
    public enum RoleType {
        All,
        Forced,
        Optional
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public boolean isForceZonePicker() {
        return this.forceZonePicker;
    }

    public String getNwServer() {
        return this.nwServer;
    }

    public String getReportingServer() {
        return this.reportingServer;
    }

    public String getNotifyServer() {
        return this.notifyServer;
    }

    public String getUser() {
        return this.user;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public String getIdUser() {
        return this.idUser;
    }

    public String getLifecycle() {
        return life;
    }

    public String getTenant() {
        return this.tenant;
    }

    public String getTenantDesc() {
        return this.tenantDesc;
    }

    public String getTenantDomain() {
        return this.tenantDomain;
    }

    public String getDefaultTheme() {
        return this.defaultTheme;
    }

    /**
     * Fixed value placed in the RfAc claim of V2 refresh tokens.
     */
    public int getRefreshCounter() {
        return 24;
    }

    public boolean isEnableSearch() {
        return this.enableSearch;
    }

    public boolean isEnableAccounts() {
        return this.enableAccounts;
    }

    public boolean getAllowRoleSelection() {
        return this.allowRoleSelection;
    }

    public boolean isSecuredZone() {
        return isSecuredZone;
    }

    public long getTokenCreated() {
        return tokenCreated;
    }

    public boolean isLifeChange() {
        return this.lifeChange;
    }

    public boolean isZoneChange() {
        return this.zoneChange;
    }

    public boolean isRoleChange() {
        return this.roleChange;
    }

    public String getNameSpace() {
        return this.nameSpace;
    }

    public boolean getLinkSpecific() {
        return this.linkSpecific;
    }

    public String getLinkObject() {
        return this.linkObject;
    }

    /**
     * Marks the token as limited; generateToken then gives it a 300-second lifetime and the claims
     * flag it.
     */
    public void setType(boolean type) {
        this.limitedToken = type;
    }

    public void setPwdChange(final boolean flag) {
        this.pwdChangeRequired = flag;
    }

    public boolean getType() {
        return this.limitedToken;
    }

    public boolean getPwdChange() {
        return this.pwdChangeRequired;
    }

    public String getZone() {
        return this.zone;
    }

    public String getPrimaryOrgUnit() {
        return primaryOrgUnit;
    }

    public String getOverrideOrgUnit() {
        return overrideOrgUnit;
    }

    public String getTransactionOrgUnit() {
        return transactionOrgUnit;
    }

    public String getPrimaryCompany() {
        return primaryCompany;
    }

    public String getOverrideCompany() {
        return overrideCompany;
    }

    public String getTransactionCompany() {
        return transactionCompany;
    }

    public String getDirNwId() {
        return dirNwId;
    }

    public boolean isDebugUser() {
        return isDebugUser;
    }

    public boolean disableLoginHistory() {
        return disableLoginHistory;
    }

    public String getClientPath() {
        return this.clientPath;
    }

    public String getClientURL() {
        return this.clientURL;
    }

    public String getApiZone() {
        return this.apizone;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getRefreshId() {
        return this.refreshId;
    }

    public boolean isSSO() {
        return this.isSSO;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getUiConfigProfile() {
        return uiConfigProfile;
    }

    public Document getClientSwitchesRecord() {
        return clientSwitchesRecord;
    }

    /**
     * Lists the zones of every tenant the user may use as tenant-zone entries in JSON; a failure
     * while building the context or reading zones gives the JSON of an empty list.
     */
    public String getValidZones() {
        try (NwContext nwCtx = new NwUserContextBuilder(this).build()) {
            final List<Document> zones = getAllowedZones(nwCtx);
            return DataUtils.listToJSON(zones);
        } catch (NwException ex) {
            return DataUtils.listToJSON(new ArrayList<>());
        }
    }

    public boolean getForceLogging() {
        return forceLogging;
    }

    /**
     * After a token is generated this value is in milliseconds, not the seconds the client
     * requested.
     */
    public long getExpiration() {
        return this.expire;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public String getLanguageTag() {
        return this.languageTag;
    }

    public boolean isReportingToken() {
        return this.isReportingToken;
    }

    /**
     * Marks this process as a security server and loads the shared key state, taking both key
     * write locks in the order the rotation methods use. A load failure is ignored; generateToken
     * then creates keys through setPrivPubKeys because nowStamp is still older than an hour.
     */
    public static void setSecServer() {
        isSecServer = true;
        try {
            keyReadWriteLock.writeLock().lock();
            keyReadWriteLock2.writeLock().lock();
            getAuthState();
        } catch (Exception ex) {
            return;
        } finally {
            keyReadWriteLock.writeLock().unlock();
            keyReadWriteLock2.writeLock().unlock();
        }
    }

    /**
     * Authenticates from an Authorization header. Basic credentials log in and issue tokens,
     * Bearer with refresh set validates a refresh token, and any other Bearer token is validated
     * as an access token. Errors are rethrown as authentication exceptions with the matching error
     * code, and only the first address in ips is kept as the client address.
     */
    JwtTokenHandler(@NonNull String auth, @NonNull boolean refresh,
            @NonNull boolean withlife, @NonNull String[] ips,
            @NonNull boolean allowExpired, @NonNull String data, @NonNull JwtVersion version) throws NwException {
        this.version = version;
        // Placeholder tenant; each path below replaces it from the user record or the token
        // claims.
        tenant = "System";
        if (ips != null && ips.length > 0) {
            ipAddress = ips[0];
        }

        // Both prefixes are matched case-sensitively with their trailing space, so a header such
        // as bearer x is rejected as an invalid password.
        if (auth == null || !auth.startsWith("Bearer ")) {
            if (auth == null || !auth.startsWith("Basic ")) {
                NwServerLogger.debug(() -> "Basic Auth failed.");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_PASSWORD);
            } else { // Basic Auth - Basic user:password
                try {
                    this.basicAuth(tenant, auth, data, false, ips, allowExpired);
                } catch (NwException ex) {
                    NwServerLogger.debug(() -> "Basic Auth failed: ");
                    // Only the first five characters of the header are traced, so the encoded
                    // credentials are not logged.
                    NwServerLogger.trace(() -> auth.substring(0, 5));
                    throw ex;
                } catch (Exception ex) {
                    NwServerLogger.error("Basic Auth failed: " + ex.getMessage(), ex);
                    throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.INVALID_PASSWORD);
                }
            }
        } else if (refresh) { // refresh token
            // Cuts the Bearer prefix and surrounding spaces to leave the compact JWT.
            this.token = auth.substring("Bearer ".length()).trim();
            try {
                this.validateRefreshToken(true);
            } catch (Exception ex) {
                // A failed refresh is recorded in login history before the error is rethrown.
                LoginHistoryUtils.createOrUpdateLoginHistoryRecord(this, false, LoginHistoryUtils.AuthenticationStatus.FAILURE);
                NwServerLogger.trace(() -> "Refresh token validation failed - most probably invalid or expired: " + ex.getMessage(), ex);
                NwServerLogger.trace(() -> "Auth header: " + StringUtils.left(auth, 12));
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.REFRESH_TOKEN_VALIDATION_FAILED);
            }
            return;
        } else { // access token
            this.token = auth.substring("Bearer ".length()).trim();

            try {
                // withlife lets a limited token, one awaiting MFA or a password change, pass;
                // without it validateToken rejects such tokens.
                this.validateToken(true, withlife);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "Token validation failed - most probably invalid or expired: " + ex.getMessage(), ex);
                NwServerLogger.trace(() -> "Auth header: " + StringUtils.left(auth, 12));
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.TOKEN_VALIDATION_FAILED);
            }
        }
    }

    /**
     * Logs in with Basic credentials and a JSON request body; the tenant passed here is a
     * placeholder that processUserTokenRequest replaces with the user's tenant.
     */
    JwtTokenHandler(String authCredentials, String request, String ips[], JwtVersion jversion) throws NwException {
        this.version = jversion;

        if (ips != null && ips.length > 0) {
            ipAddress = ips[0];
        }

        this.basicAuth("startup", authCredentials, request, false, ips, false);
    }

    /**
     * Builds a reporting token for a user without their password. The version must be SEC_V2 or
     * higher. Because isReportingToken is set before basicAuth, the password, MFA and IP checks
     * are skipped and no refresh token is issued.
     */
    JwtTokenHandler(String user, JwtVersion jversion, String zone, String lifecycle, String tenant) throws NwException {
        if (jversion.value < JwtVersion.SEC_V2.value) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_JWT_VERSION_REPORTING);
        }
        this.version = jversion;
        this.isReportingToken = true;

        Document request = new Document();

        boolean refreshAcrossTenants = false;
        Document userDoc = AuthenticationHandler.getUserRecord(user);
        // A requested tenant other than the user's home tenant is reached in two steps: log into
        // the home tenant with its defaults, then refresh into tenant-zone, the form refreshToken
        // splits. For tenant acme and zone main the second step asks for acme-main.
        if (tenant != null && !userDoc.getString("nwTenantStripe").equals(tenant)) {
            refreshAcrossTenants = true;
        }
        if (!refreshAcrossTenants) {
            request.put("Zone", zone);
            request.put("Lifecycle", lifecycle);
        }

        // Placeholder address list; reporting logins skip IP checks, and a single entry keeps the
        // two-address trace log from running.
        String ips[] = {"none"};
        // The placeholder password is not checked on this path, since basicAuth skips authenticate
        // for reporting tokens.
        String up = user + ":no_password";
        String data = Base64.getEncoder().encodeToString(up.getBytes());

        this.basicAuth("startup", data, request.toJson(), false, ips, false);

        if (refreshAcrossTenants) {
            request.put("Zone", tenant + "-" + zone);
            // The tenant change makes refreshToken reload tenant and user properties and check
            // that the user may use that tenant.
            this.refreshToken(request.toJson(), false);
        }
    }

    /**
     * Logs in with a form-encoded SAML response body.
     */
    JwtTokenHandler(String data, String ips[], JwtVersion jversion) throws NwException {
        this.version = jversion;
        if (ips != null && ips.length > 0) {
            ipAddress = ips[0];
        }
        this.basicAuth(data, ips);
    }

    /**
     * Collects the zones of the user's home tenant, of the tenants listed on the user record and
     * of the home tenant's children, each renamed to tenant-zone. Zones are filtered by the user's
     * ExplicitZones flag, the permission role's zones and the user's own AllowedZones. A tenant
     * whose zones fail to load is skipped without error.
     */
    public static List<Document> getAllowedZones(final NwContext nwCtx) throws NwException {
        final Document userDoc = AuthenticationHandler.getUserRecord(nwCtx.getUser());
        final List<Document> userZones = userDoc.getDocumentList("AllowedZones");

        final List<String> userZoneList = new ArrayList<>();
        if (userZones != null) {
            for (final Document entry : userZones) {
                userZoneList.add(entry.getString("Zone"));
            }
        }
        String userTenant = userDoc.getString("nwTenantStripe");

        CloudTenants userTenantData = CloudTenants.createTenants(userTenant);
        List<Document> allowedTenants = getAllowedTenants(userDoc, userTenantData);
        // Adds the home tenant only when it is not already listed, so its zones are not collected
        // twice.
        addTenant(allowedTenants, userTenant);
        List<Document> tenantZones = new ArrayList<>();
        for (final Document tenantDoc : allowedTenants) {
            final String singleTenant = tenantDoc.getString("TenantID");
            try {
                CloudTenants singleCloudTenants = CloudTenants.createTenants(singleTenant);
                List<Document> singleTenantZones = singleCloudTenants.getValidZones(userDoc.getBoolean("ExplicitZones", false), nwCtx.getPermRole().getAllowedZones(), userZoneList);
                for (final Document entry : singleTenantZones) {
                    // Prefixes each zone with its tenant so refreshToken can later split the
                    // choice back: for tenant acme, zone main becomes acme-main.
                    entry.put("Zone", singleCloudTenants.getTenantName() + "-" + entry.getString("Zone"));
                }
                tenantZones.addAll(singleTenantZones);
            } catch (Exception e) {
            }
        }
        return tenantZones;
    }

    /**
     * Returns a list of the user's allowed tenants.
     *
     * @param userDoc user record
     * @param tenantdata the user's tenant, whose child tenants are added
     * @return List of Documents
     */
    public static List<Document> getAllowedTenants(final Document userDoc, final CloudTenants tenantdata) {
        // Starts from the user record's AllowedTenants, or an empty list when absent, and appends
        // the tenant's child tenants; duplicates are kept.
        List<Document> allowedTenants = DataUtils.getDocList(userDoc, "AllowedTenants", new ArrayList<>());
        allowedTenants.addAll(tenantdata.getChildTenants());
        return allowedTenants;
    }

    /**
     * Appends a TenantID entry for targetTenant unless one exists; the comparison is null-safe.
     */
    private static void addTenant(final List<Document> allowedTenants, final String targetTenant) {
        for (final Document allowedTenant : allowedTenants) {
            final String allowedTenantName = allowedTenant.getString("TenantID");
            if (StringUtils.equals(allowedTenantName, targetTenant)) {
                return;
            }
        }

        final Document targetTenantDoc = new Document("TenantID", targetTenant);
        allowedTenants.add(targetTenantDoc);
    }

    /**
     * Refreshes the current token. The properties passed in the JSON request
     * body (lifecycle, zone, roles, link, device, expiration and others)
     * override the current properties; properties that are not passed keep
     * their current values.
     *
     * <p>
     * A zone of the form {@code tenant-zone} switches to that tenant if the
     * user is allowed to use it.
     *
     * @param requestBody JSON request body.
     * @param passWasJustReset a {@code boolean} forcing the tenant and user
     * token properties to be reloaded, as after a password reset.
     * @return this handler with the new tokens
     * @throws NwException if an error occurs
     */
    JwtTokenHandler refreshToken(@Nullable final String requestBody, @NonNull final boolean passWasJustReset) throws NwException {
        // Stays false until generateRefreshToken records a success, so the finally block records a
        // failed refresh for every other exit.
        boolean loginHistoryLogged = false;
        try {
            boolean change;
            try {
                // Copies the request's lifecycle, zone, roles and flags into the fields, keeping
                // the token's values for keys left out; true means a different zone was requested.
                change = this.getLifeExpireAndRequestArgs(requestBody);

                // The user record is read on every refresh, so deactivating a user stops further
                // refreshes of an open session.
                Document userDoc = AuthenticationHandler.getUserRecord(this.user, null, false);

                // Protect from the admin disabling (Active false) the user while in the middle of a session
                // Need to stop the user from continuing to use the current token or refreshing a new token
                if (!userDoc.getBoolean("Active", false)) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INACTIVE_USER);
                }

                boolean tenantChange = false;
                boolean swappingToDefaultTenant = false;

                // A zone with exactly one hyphen is read as tenant-zone: acme-main switches to
                // tenant acme, zone main. A zone without a hyphen stays in the current tenant, and
                // one like a-b-c splits into three parts and is kept whole as the zone name.
                if (StringUtils.contains(this.zone, "-")) {
                    String[] parts = this.zone.split("-");
                    if (parts.length == 2) {
                        this.tenant = parts[0];
                        this.zone = parts[1];
                        tenantChange = true;

                        String userTenant = userDoc.getString("nwTenantStripe");

                        CloudTenants userTenantData = CloudTenants.createTenants(userTenant);
                        List<Document> allowedTenants = getAllowedTenants(userDoc, userTenantData);

                        // Returning to the user's home tenant needs no allowed-tenant entry; any
                        // other tenant must be in the user's AllowedTenants or among the home
                        // tenant's children.
                        swappingToDefaultTenant = StringUtils.equals(userTenant, this.tenant);
                        if (!swappingToDefaultTenant && !isTenantAllowed(allowedTenants, this.tenant)) {
                            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVALID_TENANT, tenant);
                        }
                    }
                }

                // A link overrides zone and lifecycle, so the properties below must be reloaded.
                if (this.linkSpecific) {
                    this.loadLinkData();
                    change = true;
                }

                // Without requested roles, a zone change, a tenant switch, a password reset or
                // ResetOverrides, the properties parsed from the incoming refresh token are reused
                // as they are.
                if ((this.assignedRoleList != null && !this.assignedRoleList.isEmpty()) || change
                        || tenantChange || passWasJustReset || this.resetOverrides) {
                    validateAndRefreshTenantAndUserTokenProperties(userDoc, tenantChange, swappingToDefaultTenant);
                }

                // Client switches are fetched only when the request asks for them and a UI profile
                // is known from the refresh token's uiProf claim.
                if (fetchClientSwitches && StringUtils.isNotEmpty(this.getUiConfigProfile())) {
                    retrieveClientSwitches();
                }

                this.token = generateToken();
            } catch (Exception ex) {
                // Every failure before signing is reported as TOKEN_REFRESH_FAILED with the cause
                // attached.
                NwServerLogger.info(() -> "Token refresh failed: " + ex.getMessage());
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.TOKEN_REFRESH_FAILED);
            }

            try {
                // Reporting tokens get only an access token here.
                if (!isReportingToken) {
                    // use true keeps the session's stored refresh record and original expiry while
                    // signing a new refresh token.
                    generateRefreshToken(true);
                    loginHistoryLogged = true;
                }
                return this;
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.TOKEN_REFRESH_FAILED);
            }
        } finally {
            if (!loginHistoryLogged) {
                LoginHistoryUtils.createOrUpdateLoginHistoryRecord(this, false, LoginHistoryUtils.AuthenticationStatus.FAILURE);
            }
        }
    }

    /**
     * Reloads the tenant-, zone- and directory-derived properties for the handler's current tenant
     * and zone, then re-applies roles. The user context is built from this handler, so tenant and
     * zone must already hold the new values. An inactive tenant or a zone the tenant lacks is
     * rejected only after the context work.
     */
    void validateAndRefreshTenantAndUserTokenProperties(@NonNull final Document userDoc, @NonNull final boolean tenantChange, @NonNull final boolean swappingToDefaultTenant) throws NwException {
        CloudTenants tenantdata = CloudTenants.createTenants(this.tenant);
        this.tenantDesc = tenantdata.getTenantDesc();
        this.nameSpace = tenantdata.getNameSpace();
        this.allowRoleSelection = tenantdata.getAllowRoleSelection();
        this.enableAccounts = tenantdata.isEnableAccounts();
        this.enableSearch = tenantdata.isEnableSearch();
        try (NwContext nwCtx = new NwUserContextBuilder(this).build()) {
            // Release of the zone's application metadata, sent as the crel claim.
            this.lbMasterVersion = nwCtx.getZoneData().getRelease();

            TenantConfig config = new TenantConfig(nwCtx, tenantdata, this.zone);
            this.defaultTheme = config.getDefaultTheme();
            this.timeZone = config.getDefaultTimeZone();

            // A language tag from the request's LngTg or from the incoming token is kept; only an
            // empty one is looked up again.
            if (StringUtils.isEmpty(languageTag)) {
                languageTag = fetchLanguageTag(nwCtx.getUser(), tenantdata);
            }

            // Directory lookups use idUser, the user's nwId taken from the token.
            DirectoryUtils dirUtils = new DirectoryUtils(nwCtx, idUser);
            dirNwId = dirUtils.getDirectoryId();
            primaryOrgUnit = dirUtils.getPrimaryOrgUnit();
            transactionOrgUnit = dirUtils.getTransactionOrgUnit();
            overrideOrgUnit = dirUtils.getOverrideOrgUnit();
            primaryCompany = dirUtils.getPrimaryCompany();
            transactionCompany = dirUtils.getTransactionCompany();
            overrideCompany = dirUtils.getOverrideCompany();

            // Rejects a restricted zone the user cannot reach through a role or AllowedZones.
            validateTokenZoneForUser(nwCtx, userDoc);
        }

        if (!tenantdata.getActive()) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INACTIVE_TENANT, tenantdata.getTenantDesc());
        }

        CloudZones zoneData = tenantdata.getZoneData(this.zone);
        if (zoneData == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVALID_TENANT_FOR_ZONE, this.zone);
        }

        // A zone without a reporting server keeps whatever reporting path the handler already had.
        CloudServers reportingServerInstance = CloudServers.createSvrDetails(zoneData.getReportingServer());
        if (reportingServerInstance != null) {
            this.reportingServer = reportingServerInstance.getPath();
        }
        this.apizone = zoneData.getServerZonePath();
        this.nwServer = zoneData.getZoneProxyHost();
        this.notifyServer = zoneData.getNotifyConnect();
        this.clientPath = zoneData.getClientPath();
        this.clientURL = zoneData.getClientURL();

        // Applies requested roles or rebuilds the full role list for the new zone.
        processRoles(tenantdata, userDoc);
    }

    /**
     * Loads the client switch profile named by the user's UI profile for the current zone, falling
     * back to the record found with an $empty criterion on Zone. Database errors are logged and
     * leave clientSwitchesRecord as it was.
     */
    private void retrieveClientSwitches() throws NwSysAuthenticationException {
        Document filterCriteria = new Document("ClientSwitchProfileName", getUiConfigProfile());
        filterCriteria.put("Zone", zone);
        try (NwContext nwCtx = new NwUserContextBuilder(this).build();
                NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, SWITCHES_TABLE_TYPE)) {
            try (NwDbQueryResultSet resultSetWithZone = new NwDbQueryStatementLowLevelBuilder(nwCtx, SWITCHES_TABLE_ENTRY)
                    .setFilterCriteria(filterCriteria)
                    .setFieldTypeMap(SWITCHES_TYPE_MAP)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .execute(connection);) {
                if (resultSetWithZone.hasNext()) {
                    this.clientSwitchesRecord = resultSetWithZone.next();
                } else {
                    NwServerLogger.trace(() -> "Client switches not found for ui profile: " + getUiConfigProfile() + "and zone: " + zone);
                    // Reuses the same filter with only the Zone criterion swapped, so the second
                    // query differs from the first in that field alone.
                    filterCriteria.put("Zone", new Document("$empty", ""));
                    try (NwDbQueryResultSet resultSetWithoutZone = new NwDbQueryStatementLowLevelBuilder(nwCtx, SWITCHES_TABLE_ENTRY)
                            .setFilterCriteria(filterCriteria)
                            .setFieldTypeMap(SWITCHES_TYPE_MAP)
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                            .build()
                            .execute(connection);) {
                        if (resultSetWithoutZone.hasNext()) {
                            this.clientSwitchesRecord = resultSetWithoutZone.next();
                        }
                    }
                }
            }
            if (clientSwitchesRecord == null) {
                NwServerLogger.info(() -> "Client switches not found for ui profile: " + getUiConfigProfile());
            } else {
                // The record passes through DataUtils.stripNwFields before getClientSwitchesRecord
                // hands it out.
                DataUtils.stripNwFields(clientSwitchesRecord);
            }
        } catch (NwException e) {
            NwServerLogger.error(() -> "Error fetching ClientSwitches.", e);
        }
    }

    /**
     * Verifies the entered lifecycle exists for this tenant.
     *
     * @param nwCtx NwContext
     * @param lifeIn String life to verify
     * @throws NwException
     */
    private static void checkLifecycle(final NwContext nwCtx, final String lifeIn) throws NwException {
        // Returns normally only when a Lifecycles row with this name is found; a missing row and
        // any database error both end in INVALID_LIFECYCLE.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {

            Document queryMap = new Document("Lifecycle", lifeIn);

            NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(nwCtx, LIFECYCLES_TABLE_ENTRY)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .setFieldTypeMap(LIFECYCLES_FIELD_TYPE_MAP)
                    .setFilterCriteria(queryMap)
                    .build();
            try (NwDbQueryResultSet resultSet = query.execute(conn);) {
                if (resultSet.hasNext()) {
                    return;
                }
            }
        } catch (Exception ex) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_LIFECYCLE);
        }
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_LIFECYCLE);
    }

    /**
     * SAML login: extracts the SAMLResponse value from the URL-decoded form body, has
     * SingleSignOnSetup validate it, loads the named user in the asserted tenant and continues
     * through the shared login path with isSSO set.
     */
    private void basicAuth(String data, String ips[]) throws NwException {
        String saml;

        try {

            // The body is decoded as a whole before the parameter is searched.
            data = URLDecoder.decode(data, StandardCharsets.UTF_8);
            int startIndex = data.indexOf("SAMLResponse=");
            if (startIndex == -1) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_SAML_RESPONSE);
            }
            // 13 is the length of SAMLResponse=, so the index lands on the value.
            startIndex += 13;
            // The value ends at the next & or at the end of the body. For
            // RelayState=x&SAMLResponse=abc=&y=1 this gives abc=, and the cut at the first = below
            // leaves abc.
            int endIndex = data.substring(startIndex).indexOf('&');
            if (endIndex == -1) {
                data = data.substring(startIndex);
            } else {
                data = data.substring(startIndex, endIndex + startIndex);
            }
            endIndex = data.indexOf('=');
            if (endIndex != -1) {
                data = data.substring(0, endIndex);
            }
            saml = data;
            if (StringUtils.isEmpty(saml)) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_SAML_RESPONSE);
            }
        } catch (Exception ex) {
            // Every failure above, including the explicit MISSING_SAML_RESPONSE errors, is
            // reported as MISSING_AUTH_HDR_OR_SAML_RESPONSE.
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_AUTH_HDR_OR_SAML_RESPONSE);
        }

        SingleSignOnSetup sso = new SingleSignOnSetup();

        Document ssoDoc = sso.validateResponse(saml);

        this.tenant = ssoDoc.getString("nwTenantStripe");
        // User names are handled in lower case, as in the Basic login.
        this.user = ssoDoc.getString("username").toLowerCase();
        this.isSSO = true;

        Document userDoc = AuthenticationHandler.getUserRecordSso(this.user, this.tenant);

        // An inactive user is recorded as a failed login before being rejected.
        if (!userDoc.getBoolean("Active", false)) {
            LoginHistoryUtils.createOrUpdateLoginHistoryRecord(this, true, LoginHistoryUtils.AuthenticationStatus.FAILURE, userDoc);

            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INACTIVE_USER);
        }

        // data now holds the SAML value rather than JSON, so request parsing falls back to
        // defaults; ignorechange true and isSSO mean no MFA step and no forced password change.
        this.processUserTokenRequest(data, userDoc, null, true, ips);
    }

    /**
     * Basic login: decodes user:password[:code] from the header, authenticates the user unless
     * this is a reporting token, checks verbose-logging rights when requested and hands over to
     * processUserTokenRequest. A failure after the user record was found is written to login
     * history here; once processUserTokenRequest is reached, that method records the outcome.
     */
    private void basicAuth(String tenanton, String authHdr, @NonNull String data, boolean ignorechange,
            String ips[], boolean allowExpired) throws NwException {
        boolean loginHistoryLogged = false;
        String user, pswd = "";
        Document userDoc = null;
        try {

            // Removes the first Basic prefix, leaving the Base64 credentials.
            String up = authHdr.replaceFirst("Basic ", "");

            this.tenant = tenanton;
            byte[] decoded;
            try {
                // A malformed Base64 string becomes BASIC_AUTH_DECODE_FAILED.
                decoded = Base64.getDecoder().decode(up);
            } catch (AssertionError ex) {
                NwServerLogger.error("Base64 decode failed.");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BASIC_AUTH_DECODE_FAILED);
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BASIC_AUTH_DECODE_FAILED);
            }

            String up2;
            try {
                up2 = new String(decoded, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BASIC_AUTH_DECODE_USER_PW_FAILED);
            }

            // StringTokenizer merges consecutive colons and drops empty tokens, so bob::123456
            // gives password 123456 and no code, and a colon inside a password splits it.
            StringTokenizer st = new StringTokenizer(up2, ":");
            String mfacode = "";
            if (st.hasMoreElements()) {
                user = st.nextToken().trim();
            } else {
                user = "";
            }
            if (st.hasMoreElements()) {
                pswd = st.nextToken().trim();
            }
            if (st.hasMoreElements()) {
                mfacode = st.nextToken().trim();
            }

            // The marker may sit anywhere in the name and is matched without case, but only the
            // first exact lower-case $log$ is removed: $log$bob becomes bob with verbose logging
            // on.
            if (StringUtils.containsIgnoreCase(user, "$log$")) { // verbose logging requested
                user = StringUtils.replaceOnce(user, "$log$", "");
                this.forceLogging = true;
            }

            // A missing part, as in bob or :secret, is rejected before any lookup.
            if (StringUtils.isAnyEmpty(user, pswd)) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVALID_USERNAME_OR_PASSWORD);
            }

            user = user.toLowerCase();

            // The record is loaded first so a failed authentication can still be logged against it
            // in the finally block.
            userDoc = AuthenticationHandler.getUserRecord(user);

            if (!this.isReportingToken) {
                // authenticate checks the password, receiving allowExpired, and returns the record
                // used from here on.
                userDoc = AuthenticationHandler.authenticate(userDoc, user, pswd, allowExpired);
            }

            if (this.forceLogging) {
                this.validateForceLogging(userDoc);
            }

            this.user = user;
            // Set before the hand-over because processUserTokenRequest writes its own login
            // history in its finally block.
            loginHistoryLogged = true;

            this.processUserTokenRequest(data, userDoc, mfacode, ignorechange, ips);

        } finally {
            if (!loginHistoryLogged) {
                if (userDoc != null) {
                    // Nothing is written for an unknown user or a decode failure, since there is
                    // no user record yet.
                    LoginHistoryUtils.createOrUpdateLoginHistoryRecord(this, true, LoginHistoryUtils.AuthenticationStatus.FAILURE, userDoc);
                }
            }
        }
    }

    /**
     * Allows verbose logging for any user of the system context's base tenant; other users need
     * their UserName in AuthorizedVerboseUsers, otherwise INVALID_REQUEST_FOR_LOGGING is thrown.
     */
    public void validateForceLogging(Document userDoc) throws NwException {
        NwContext sysCtx = NwSystemContext.getSysCtx();
        if (StringUtils.equals(userDoc.getString("nwTenantStripe"), sysCtx.getBaseTenant())) {
            return;
        }

        try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.CLOUDNATE)) {
            NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(sysCtx, AUTH_VERBOSE_USERS_TABLE_ENTRY)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .setFilterCriteria(new Document("UserName", userDoc.getString("UserName")))
                    .setFieldTypeMap(AUTH_VERBOSE_USERS_FIELD_TYPE_MAP)
                    .build();

            try (NwDbQueryResultSet resultSet = query.execute(conn);) {
                if (!resultSet.hasNext()) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_REQUEST_FOR_LOGGING);
                }
            }
        }
    }

    /**
     * Decides whether the token must stay limited while multi-factor authentication is pending.
     * Reporting tokens skip it, and a user with TrustIPMFA passes when checkIPs returns true for
     * the request addresses. Otherwise checkMultiFactor's result becomes limitedToken, using the
     * device and the SMS and email flags parsed from the request.
     */
    public void checkMFA(final Document userDoc, final CloudTenants tenantdata, final String[] ips, final String mfacode) throws NwException {
        if (isReportingToken) {
            return;
        }
        if (userDoc.getBoolean("TrustIPMFA", false)
                && AuthenticationHandler.checkIPs(user, tenantdata.getAllowedIPs(), ips, true)) {
            NwServerLogger.trace(() -> "Trusted IP can proceed.");
        } else {
            limitedToken = AuthenticationHandler.checkMultiFactor(tenantdata.getRequireTwoFactor(),
                    userDoc, this.user,
                    mfacode, this.device,
                    forceSms, forceEmail, retrySms);
        }
    }

    /**
     * Shared login path for Basic and SAML logins: resolves tenant, zone, lifecycle, roles and
     * server paths from the request, user record and tenant data, runs the IP, MFA and zone
     * checks, loads directory and settings data, then signs an access token and, except for
     * reporting tokens, a refresh token. An exit that recorded no result writes a failed login to
     * history.
     */
    private void processUserTokenRequest(@NonNull String data, Document userDoc, String mfacode, boolean ignorechange,
            final String ips[]) throws NwException {
        boolean loginHistoryLogged = false;
        try {

            NwServerLogger.trace(() -> "Starting login for user: " + user);
            // Request values come first; the defaults below fill only what the request left empty.
            this.getLifeExpireAndRequestArgs(data);
            this.tenant = userDoc.getString("nwTenantStripe");
            // A true LifecycleChange, RoleChange or ZoneChange on the user record turns the
            // matching client switch off; an absent flag leaves it on.
            this.lifeChange = !userDoc.getBoolean("LifecycleChange", false);
            this.roleChange = !userDoc.getBoolean("RoleChange", false);
            this.zoneChange = !userDoc.getBoolean("ZoneChange", false);
            this.uiConfigProfile = userDoc.getString("ClientSwitchesUIConfigProfile", null);

            // Without a tenant on the user record nothing below can be resolved.
            if (StringUtils.isEmpty(this.tenant)) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_UNKNOWN_TENANT_ID, this.user);
            }

            CloudTenants tenantdata = CloudTenants.createTenants(this.tenant);
            boolean mustValidateLifecycle = false;

            // protected from a crash with this
            NwServerLogger.verbose(() -> "Null check for TenantData before assigning languageTag (tenantData == null): " + (tenantdata == null));
            // With no tenant data the zone and server setup is skipped, nwServer stays unset, and
            // the INVALID_SERVER check below rejects the login.
            if (tenantdata != null) {
                // Logs the first two addresses when more than one is given.
                if (ips.length > 1) {
                    NwServerLogger.trace(() -> "Tokens IP: " + ips[0] + " / " + ips[1]);
                }

                if (!tenantdata.getActive()) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INACTIVE_TENANT, tenantdata.getTenantDesc());
                }

                // IP restrictions apply when the user has RestrictIP or the tenant keeps a white
                // list.
                if (!isReportingToken && (userDoc.getBoolean("RestrictIP", false) || tenantdata.getWhiteList())) {
                    AuthenticationHandler.checkIPs(user, tenantdata.getAllowedIPs(), ips, false);
                }

                // SSO and reporting logins skip the multi-factor step and the required password
                // change.
                if (!isSSO && !isReportingToken) {
                    checkMFA(userDoc, tenantdata, ips, mfacode);

                    // a required password change limits the token when multi-factor did not already
                    if (!limitedToken && DataUtils.getDocBool(userDoc, "RequiredPasswordChange", false) && !ignorechange) {
                        // ignorechange, true for SAML logins, suppresses this limit.
                        this.limitedToken = true;
                        this.pwdChangeRequired = true;
                    }
                }

                // A requested MFA reset runs only on an unlimited token, that is after MFA passed
                // or was not required; the record is re-read so later steps see the new secret.
                if (resetMfa && !limitedToken) {
                    AuthenticationHandler.resetMfaSecret(userDoc, true);
                    userDoc = AuthenticationHandler.getUserRecord(user);
                }

                // When the record names a user to debug as, the login continues as that user and
                // isDebugUser marks the token; a failure here is logged and the login continues as
                // the original user.
                try {
                    String debugAsUserId = AuthDebugHandler.getDebugAsUser(userDoc);
                    if (!StringUtils.isEmpty(debugAsUserId)) {
                        this.isDebugUser = true;
                        userDoc = AuthenticationHandler.getUserRecordById(debugAsUserId);
                        this.user = userDoc.getString("UserName").toLowerCase();
                    }
                } catch (NwException ex) {
                    NwServerLogger.error("Failed to process debug as user request: " + ex.getMessage(), ex);
                }

                // Link zone and lifecycle are loaded before the defaults below, which then leave
                // them in place.
                if (this.linkSpecific) {
                    this.loadLinkData();
                }

                this.nameSpace = tenantdata.getNameSpace();
                this.sessionTimeout = tenantdata.getSessionTimeout();
                this.allowRoleSelection = tenantdata.getAllowRoleSelection();
                this.enableAccounts = tenantdata.isEnableAccounts();
                this.enableSearch = tenantdata.isEnableSearch();
                // Only SSO logins carry the tenant's single sign-on domain; other logins get an
                // empty one.
                if (this.isSSO) {
                    this.tenantDomain = tenantdata.getTenantSingleSignOnDomain();
                } else {
                    this.tenantDomain = "";
                }
                this.tenantDesc = tenantdata.getTenantDesc();

                // The zone falls back from the request to the user's DefaultZone and then to the
                // tenant default.
                if (StringUtils.isEmpty(this.zone)) {
                    this.zone = userDoc.getString("DefaultZone");
                    if (StringUtils.isEmpty(this.zone)) {
                        this.zone = tenantdata.getDefaultZone();
                    }
                }

                CloudZones zoneData = tenantdata.getZoneData(this.zone);

                // When this server has a configured release and the zone runs a different one, the
                // client is told to show the zone picker; an unknown zone or no configured release
                // leaves the flag off.
                if (!StringUtils.isEmpty(ConfigProperties.getRelease()) && zoneData != null) {
                    if (!StringUtils.equals(zoneData.getRelease(), ConfigProperties.getRelease())) {
                        this.forceZonePicker = true;
                    }
                }

                // Secured comes from the user record, not from the zone.
                this.isSecuredZone = userDoc.getBoolean("Secured", false);

                // Roles valid in this zone plus the tenant's assigned roles;
                // setUserRolesFromUserDoc throws when the user has no AssignedRoles, before the
                // zone checks below.
                List<String> roleList = setUserRolesFromUserDoc(userDoc, this.zone);
                roleList.addAll(tenantdata.getAssignedRoles());
                userRoleList = roleList;

                this.userRole = userRoleList.toString();
                // Strips the brackets from List.toString, so [admin, user] becomes admin, user.
                this.userRole = userRole.substring(1, userRole.length() - 1);

                // An unknown zone is rejected here, after roles were already computed for its
                // name.
                if (zoneData == null) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVALID_TENANT_FOR_ZONE, this.zone);
                }

                if (!zoneData.getActive()) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVACTIVE_ZONE_FOR_TENANT);
                }

                this.apizone = zoneData.getServerZonePath();
                this.nwServer = zoneData.getZoneProxyHost();
                this.notifyServer = zoneData.getNotifyConnect();

                CloudServers reportingServerInstance = CloudServers.createSvrDetails(zoneData.getReportingServer());
                if (reportingServerInstance != null) {
                    this.reportingServer = reportingServerInstance.getPath();
                }
                this.clientPath = zoneData.getClientPath();
                this.clientURL = zoneData.getClientURL();

                // The lifecycle falls back from the request to the user's DefaultLifecycle and
                // then to the tenant default; only a lifecycle taken from the request is later
                // checked against the Lifecycles table.
                boolean forcetenant = false;
                if (this.life == null || this.life.isEmpty()) {
                    this.life = userDoc.getString("DefaultLifecycle");
                    if (this.life == null || this.life.isEmpty() || forcetenant) {
                        this.life = tenantdata.getDefaultLifecycle();
                    }
                } else {
                    mustValidateLifecycle = true;
                }
            } // end tenantData null check

            // idUser comes from the final record, which is the debug-as user when one applied.
            idUser = userDoc.getString("nwId");

            // An empty proxy host means the zone has no server; nwServer is set to INVALID before
            // the login is rejected.
            if (this.nwServer == null || this.nwServer.equals("")) {
                this.nwServer = "INVALID";
                NwServerLogger.error("Zone has invalid server: " + this.zone);
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVALID_SERVER, this.zone);
            }

            boolean isTestUser = userDoc.getBoolean("TestUser", false);
            boolean isTestTenant = false;
            if (tenantdata != null) {
                isTestTenant = tenantdata.isTestTenant();
            }

            // Test users and test tenants turn login history off, carried in V2 tokens as DisLH.
            if (isTestUser || isTestTenant) {
                this.disableLoginHistory = true;
            }

            try {
                // The user context is built from this handler's fields, so tenant, zone, lifecycle
                // and user must be settled before this point.
                try (NwContext nwCtx = new NwUserContextBuilder(this).build()) {

                    if (mustValidateLifecycle) {
                        checkLifecycle(nwCtx, this.life);
                    }

                    // Passes the record already loaded, so no second lookup is made.
                    validateTokenZoneForUser(nwCtx, userDoc);

                    if (tenantdata != null) {// protected from a crash with if check
                        TenantConfig config = new TenantConfig(nwCtx, tenantdata, this.zone);

                        defaultTheme = config.getDefaultTheme();

                        if (StringUtils.isEmpty(languageTag)) {
                            languageTag = fetchLanguageTag(nwCtx.getUser(), tenantdata);
                        }

                        timeZone = config.getDefaultTimeZone();
                    }

                    this.lbMasterVersion = nwCtx.getZoneData().getRelease();

                    DirectoryUtils dirUtils = new DirectoryUtils(nwCtx, userDoc.getString("nwId"));
                    dirNwId = dirUtils.getDirectoryId();
                    primaryOrgUnit = dirUtils.getPrimaryOrgUnit();
                    transactionOrgUnit = dirUtils.getTransactionOrgUnit();
                    overrideOrgUnit = dirUtils.getOverrideOrgUnit();
                    primaryCompany = dirUtils.getPrimaryCompany();
                    transactionCompany = dirUtils.getTransactionCompany();
                    overrideCompany = dirUtils.getOverrideCompany();
                }

                // A request containing the text SkipToken anywhere records a successful login
                // without signing tokens.
                if (data != null && !data.contains("SkipToken")) {
                    this.token = generateToken();
                    if (!isReportingToken) {
                        // false makes generateRefreshToken store a new refresh-session record and
                        // start a new login history entry.
                        this.generateRefreshToken(false);
                        loginHistoryLogged = true;
                    }
                } else {
                    LoginHistoryUtils.createOrUpdateLoginHistoryRecord(this, true, LoginHistoryUtils.AuthenticationStatus.SUCCESS);
                    loginHistoryLogged = true;
                }

                // The user's last login time is updated whether or not tokens were signed.
                LoginHistoryUtils.updateUserRecordWithLoginTime(user);
            } catch (Exception ex) {
                // Every failure from the context work onward, including zone and lifecycle
                // rejections, becomes TOKEN_GENERATION_FAILED with the cause attached.
                NwServerLogger.error("Token generation failed - Message: " + ex.getMessage(), ex);
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.TOKEN_GENERATION_FAILED);
            }
        } finally {
            if (!loginHistoryLogged) {
                LoginHistoryUtils.createOrUpdateLoginHistoryRecord(this, true, LoginHistoryUtils.AuthenticationStatus.FAILURE);
            }
        }
    }

    /**
     * Uses user's allowed zones or assigned role's allowed zones to validate the
     * zone being accessed.
     *
     * @param nwCtx NwContext containing user being authorized
     * @param userRecord user document. A userRecord may optionally be passed in,
     * but if it is not passed in, then this method will fetch it.
     * @throws NwException if an error occurs
     */
    void validateTokenZoneForUser(@NonNull final NwContext nwCtx, @Nullable final Document userRecord) throws NwException {
        if (nwCtx == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.NULL_CONTEXT);
        }

        Document userRec = userRecord;

        if (userRec == null) {
            userRec = AuthenticationHandler.getUserRecord(user);
        }

        final List<String> userZoneList = getAllowedZonesFromUserRecord(userRec);
        // The check applies only to zones marked restricted or to users with ExplicitZones set;
        // any other zone is open to the user.
        if (nwCtx.getZoneData().isRestricted() || userRec.getBoolean("ExplicitZones", false)) {
            if (!userIsAuthorizedViaRolesOrAllowedZones(nwCtx, userZoneList)) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_ZONE_ACCESS_DENIED, nwCtx.getZone());
            }
        }
    }

    /**
     * Return true if user can access the zone in the specified nw user context
     * via a role or an allowed zone.
     *
     * @param nwCtx NwContext containing user
     * @param userZoneList List of zones user is allowed to access
     * @return true if user can access zone
     */
    boolean userIsAuthorizedViaRolesOrAllowedZones(@NonNull final NwContext nwCtx, @NonNull final List<String> userZoneList) {
        // Allowed when the permission role's zone list or the user's own list contains the
        // context's zone.
        return nwCtx.getPermRole().getAllowedZones().contains(nwCtx.getZone())
                || userZoneList.contains(nwCtx.getZone());
    }

    /**
     * Returns the user's allowed zones as a {@code List<@NonNull String>}.
     *
     * @param userRec user record containing the allowed zones.
     * @return an unmodifiable list of the allowed zone names
     * @throws net.sysaza.authentication.NwSysAuthenticationException if the
     * user record is null
     */
    public @NonNull List<String> getAllowedZonesFromUserRecord(@NonNull final Document userRec) throws NwSysAuthenticationException {
        if (userRec == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.USER_DOC_NULL);
        }

        // Entries without a Zone add a null name; an absent list gives an empty result.
        final List<Document> userZones = userRec.getDocumentList("AllowedZones");

        final List<String> userZoneList = new ArrayList<>();
        if (userZones != null) {
            for (final Document entry : userZones) {
                userZoneList.add(entry.getString("Zone"));
            }
        }

        return Collections.unmodifiableList(userZoneList);
    }

    /**
     * Returns the user specific language tag, defaulting to the tenant default
     * language tag.
     *
     * @param userName Must be non-empty
     * @param tenantData Must be non-null
     * @return String The user specific language tag or the tenant default
     * language tag
     * @throws NwSysAuthenticationException If userName is empty.
     */
    public static @NonNull
    String fetchLanguageTag(final @NonNull String userName, final @Nonnull CloudTenants tenantData)
            throws NwSysAuthenticationException {
        if (StringUtils.isEmpty(userName)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.USER_NAME_EMPTY);
        }
        Objects.requireNonNull(tenantData, "tenantData is null in fetchLanguageTag");
        // The query runs in the system context with tenancy and nate processing switched off, so
        // the tenant and live-record conditions are spelled out in this filter.
        Document filterCriteria = new Document(
                "nwTenantStripe", tenantData.getTenantName());
        filterCriteria.put("nwNateId", NateRecordType.LIVE_NATE_ID);
        filterCriteria.put("User", userName);
        filterCriteria.put("UserSettingObjectType", "USERLOCALE");

        String result = null;

        try (NwContext nwCtx = NwSystemContext.getSysCtx();
                NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN)) {
            final NwDbQueryResultSet resultSet
                    = new NwDbQueryStatementLowLevelBuilder(nwCtx, USER_SETTINGS_TABLE_ENTRY)
                            .setFilterCriteria(filterCriteria)
                            .setSkipTenancy(true)
                            .setSkipNateProcessing(true)
                            .setFieldTypeMap(USER_SETTINGS_FIELD_TYPE_MAP)
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                            .build()
                            .execute(conn);

            if (resultSet.hasNext()) {
                final Document userSettingsRecord = resultSet.next();
                // The tag sits at UserSettingObject.locale.languageTag; a missing level leaves the
                // result empty.
                final Document userSettingsObject = userSettingsRecord.getDocument("UserSettingObject");
                if (userSettingsObject != null) {
                    final Document locale = userSettingsObject.getDocument("locale");
                    if (locale != null) {
                        result = locale.getString("languageTag");
                    } // end if locale is not null
                } // end if userSettingsObject is not null
            } // end if has next
        } catch (Exception ex) {
            // Lookup errors are only logged, so they too end in the tenant default.
            NwServerLogger.error(() -> String.format("Error when fetching user settings record for user %s. Error: %s", userName, ex.getMessage()), ex);
        }

        if (StringUtils.isEmpty(result)) {
            result = tenantData.getDefaultLanguageTag();
        }

        return result;
    }

    private void loadLinkData() throws NwException {

        // Link ID 0 means no link was requested.
        if (this.linkId == 0) {
            return;
        }

        Document queryMap = new Document();
        queryMap.put("ShareableNWID", this.linkId);

        try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), BdmType.CLOUDAUTH)) {
            NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(NwSystemContext.getSysCtx(), SHAREABLE_LINKS_TABLE_ENTRY)
                    .setFilterCriteria(queryMap)
                    .setFieldTypeMap(SHAREABLE_LINKS_FIELD_TYPE_MAP)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build();
            try (NwDbQueryResultSet resultSet = query.execute(conn);) {
                // No matching link leaves zone, lifecycle and link object unchanged.
                if (resultSet.hasNext()) {
                    Document doc = resultSet.next();
                    this.zone = doc.getString("Zone");
                    this.life = doc.getString("Lifecycle");
                    // zone and lifecycle are already overwritten when this check fails.
                    if (StringUtils.isAnyEmpty(this.zone, this.life)) {
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_LINK_MISSING_VALUES);
                    }

                    Object linkData = doc.get("ShareableLinkObject");
                    // The link object must be exactly a Document; a subclass or any other value is
                    // rejected.
                    if (linkData == null || linkData.getClass() != Document.class) {
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_LINK_INVALID_OBJECT);
                    }
                    Document temp = (Document) linkData;
                    // Kept as JSON text for the Lnk claim.
                    this.linkObject = temp.toJson();
                }
            }
        } catch (Exception ex) {
            // Every failure, including the two link checks above, is rethrown as
            // FAILED_TO_LOAD_LINK with its cause.
            NwServerLogger.error("Failed to load link: " + ex.getMessage());
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.FAILED_TO_LOAD_LINK);
        }
    }

    /**
     * Processes the request args from the client and stores the values in the
     * handler.
     * <p>
     * The lifecycle, link id, zone, the multi-factor flags (ForceSms, Retry,
     * ForceEmail, ResetMfa), the language tag, ResetOverrides,
     * FetchClientSwitches, the expiration, the roles and the device are read in
     * turn; a value that cannot be read falls back to its default. A lifecycle
     * or zone that is not passed keeps its previous value.
     *
     * @param requestBody is the JSON request body sent by the client
     *
     * @return true if a zone different from the current one was requested
     */
    private boolean getLifeExpireAndRequestArgs(String requestBody) {
        // Previous lifecycle and zone, restored when the request leaves them out.
        String oldLife = this.life;
        String zoneLife = this.zone;
        Document doc = null;
        String lifeString, zoneString, roleString, deviceString, expirationString, timeoutString, linkString;

        // SEC_V2 clients send capitalised keys and earlier versions lower-case ones; Device is
        // spelled the same in both.
        if (this.version == JwtVersion.SEC_V2) {
            lifeString = "Lifecycle";
            zoneString = "Zone";
            roleString = "Roles";
            deviceString = "Device";
            expirationString = "Expiration";
            timeoutString = "Timeout";
            linkString = "LinkID";
        } else {
            lifeString = "lifecycle";
            zoneString = "zone";
            roleString = "roles";
            deviceString = "Device";
            expirationString = "expiration";
            timeoutString = "timeout";
            linkString = "linkid";
        }

        // Each value is parsed in its own try, so a bad or missing value loses only that setting.
        // When the body is not valid JSON, lifecycle and zone become empty and are restored below,
        // linkSpecific is cleared and the flags keep their earlier values.
        try {
            doc = Document.parse(requestBody);
            life = doc.getString(lifeString);
            if (!StringUtils.isEmpty(life)) {
                NwServerLogger.trace(() -> "Tokens requested lifecycle: " + life);
            }
        } catch (Exception ex) {
            life = "";
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for life.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            // A non-zero LinkID turns link mode on; an absent key leaves linkSpecific as it was
            // and a non-integer value clears it.
            int link = doc.getInteger(linkString, 0);
            if (link != 0) {
                NwServerLogger.trace(() -> "Tokens requested link: " + link);
                linkSpecific = true;
                linkId = link;
            }
        } catch (Exception ex) {
            linkSpecific = false;
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for linkSpecific.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            zone = doc.getString(zoneString);
            if (!StringUtils.isEmpty(zone)) {
                NwServerLogger.trace(() -> "Tokens requested zone: " + zone);
            }
        } catch (Exception ex) {
            zone = "";
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for Zone.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            // Absent flags read as false.
            forceSms = doc.getBoolean("ForceSms", false);
        } catch (Exception ex) {
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for forceSMS.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            retrySms = doc.getBoolean("Retry", false);
        } catch (Exception ex) {
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for retrySMS.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            forceEmail = doc.getBoolean("ForceEmail", false);
        } catch (Exception ex) {
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for forceEmail.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            resetMfa = doc.getBoolean("ResetMfa", false);
        } catch (Exception ex) {
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for resetMFA.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            // An empty LngTg keeps the current language tag.
            final String languageTagTemp = doc.getString("LngTg");
            if (!StringUtils.isEmpty(languageTagTemp)) {
                languageTag = languageTagTemp;
            }
        } catch (final Exception ex) {
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for language tag.", ex);
        }

        try {
            doc = Document.parse(requestBody);
            // ResetOverrides makes refreshToken reload tenant and user properties.
            resetOverrides = doc.getBoolean("ResetOverrides", false);
        } catch (Exception ex) {
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for resetOverrides.", ex);
        }
        
        try{
            doc = Document.parse(requestBody);
            // FetchClientSwitches asks refreshToken to load the user's client switch profile.
            fetchClientSwitches = doc.getBoolean("FetchClientSwitches", false);
        } catch (Exception ex) {    
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for fetchClientSwitches.", ex);
        }

        try {
            // Uses the last parsed document; a missing key gives null, whose unboxing throws, so
            // the lifetime becomes 0, which setExpiration turns into the default. Values are in
            // seconds.
            this.expire = doc.getInteger(expirationString);
            NwServerLogger.trace(() -> "Tokens requested expiration: " + this.expire);
        } catch (Exception ex) {
            this.expire = 0;
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for expire.", ex);
        }

        try {
            // The raw list is used as given, with empty names removed; an absent key leaves null,
            // which refreshToken treats as no role request.
            this.assignedRoleList = (List) doc.get(roleString);
            if (this.assignedRoleList != null && !this.assignedRoleList.isEmpty()) {
                NwServerLogger.trace(() -> "Tokens requested roles: " + this.assignedRoleList);
                this.assignedRoleList.removeIf(StringUtils::isEmpty);
            }
        } catch (Exception ex) {
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for roles.", ex);
        }

        try {
            // A missing Device leaves device null.
            this.device = doc.getString(deviceString);
            if (!StringUtils.isEmpty(device)) {
                NwServerLogger.trace(() -> "Tokens requested device: " + device);
            }
        } catch (Exception ex) {
            device = null;
            NwServerLogger.verbose(() -> "Exception thrown while parsing request body for device.", ex);
        }

        // A user name containing timeout, or Timeout for SEC_V2, gets a 120-second token; the
        // match is case-sensitive.
        if (user.contains(timeoutString)) { // for testing expiration, user passes Timeout
            this.expire = 120;
        }

        if ((this.life == null) || (this.life.isEmpty())) {
            this.life = oldLife;
        }
        if ((this.zone == null) || (this.zone.isEmpty())) {
            this.zone = zoneLife;
        } else {
            // Only a non-empty zone different from the previous one counts as a change: with main
            // current, main gives false and acme-main gives true.
            if (!StringUtils.equals(this.zone, zoneLife)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs a new access token with the current private key, rotating the access keys first when
     * the current one is over an hour old. V2 tokens carry a standard exp claim; V1 tokens carry
     * the lifetime as the expires claim and the creation time in the timestamp header, which
     * validateToken combines.
     */
    private String generateToken() throws NwException {
        // Only a process marked by setSecServer holds the private keys.
        if (!isSecServer) {
            NwServerLogger.error("Invalid attempt to update / get token from non security server.");
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.TOKEN_GEN_INVALID_SERVER);
        }

        long dateComp;
        try {
            keyReadWriteLock.readLock().lock();
            dateComp = nowStamp;
        } finally {
            keyReadWriteLock.readLock().unlock();
        }

        // 3,600,000 ms is one hour; setPrivPubKeys rechecks the stamp under the write locks, so
        // concurrent callers rotate once.
        if (dateComp + 3600000 < System.currentTimeMillis()) { // 1000 * 60 * 60 1hour
            setPrivPubKeys();
        }

        Key temPkey;
        try {
            keyReadWriteLock.readLock().lock();
            // The key is read under the read lock so a rotation cannot swap it mid-read; signing
            // happens outside the lock.
            temPkey = nowPriv;
        } finally {
            keyReadWriteLock.readLock().unlock();
        }

        if (limitedToken) {
            // Limited tokens get 300 seconds whatever the request asked.
            this.expire = 300; // 5 minutes for limited token
        }
        tokenCreated = System.currentTimeMillis();
        // For V1 the claim builder calls setExpiration; for V2 it is called just below, so each
        // path converts the lifetime once.
        TreeMap<String, Object> newClaims = getCommonClaims(false);

        if (version == JwtVersion.SEC_V2) {
            // Converts expire to milliseconds: a request of 0 with the initial default of 10
            // minutes gives 600,000, so exp is tokenCreated plus ten minutes; a limited token
            // gives 300,000.
            setExpiration(this.expire);
            // The iat header is in seconds while tokenCreated is in milliseconds, and of the two
            // issuer calls the later value nw is kept, matching the iss claim.
            return Jwts.builder()
                    .setHeaderParam("tpe", "JWT")
                    .setHeaderParam("iat", tokenCreated / 1000) // epoch
                    .setIssuer("JWT")
                    .setExpiration(new Date(tokenCreated + this.expire))
                    .setIssuer("nw")
                    .addClaims(newClaims)
                    .signWith(temPkey, SignatureAlgorithm.RS256)
                    .compact();
        }
        // V1 layout: expiry is checked in validateToken from the expires claim and the timestamp
        // header rather than from an exp claim.
        return Jwts.builder()
                .setHeaderParam("timestamp", tokenCreated) // epoch
                .setSubject(this.user)
                .setIssuer("nextworld")
                .setAudience("nw_client")
                .setClaims(newClaims)
                .signWith(temPkey, SignatureAlgorithm.RS256)
                .compact();
    }

    /**
     * V1 embeds these settings as a JSON string in the UserSettings claim.
     */
    public Document getUserSettings() {
        return new Document()
                .append("TimeZone", getTimeZone());
    }

    /**
     * Short-key form embedded as a nested object in the V2 UsSt claim.
     */
    private Document getUserSettingsV2() {
        return new Document()
                .append("TmZn", getTimeZone());
    }

    /**
     * Any version other than SEC_V2 uses the V1 layout.
     */
    private TreeMap<String, Object> getCommonClaims(boolean isRefresh) throws NwException {
        if (version == JwtVersion.SEC_V2) {
            return getCommonClaimsV2(isRefresh);
        }
        return getCommonClaimsV1(isRefresh);
    }

    /**
     * Builds the V1 claim set with long names. Access tokens carry an empty tokenId, the lifetime
     * in milliseconds as expires and the limited flag as type; refresh tokens carry the session ID
     * and expiration date and are not limited.
     */
    private TreeMap<String, Object> getCommonClaimsV1(boolean isRefresh) {
        TreeMap<String, Object> newClaims = new TreeMap<String, Object>();

        newClaims.put("NwJwt", JwtVersion.SEC_V1.value);
        newClaims.put("tenant", this.tenant);
        newClaims.put("tenantdesc", this.tenantDesc);
        newClaims.put("zone", this.zone);
        newClaims.put("apizone", this.apizone);
        newClaims.put("username", this.user);
        newClaims.put("forcelog", this.forceLogging);
        newClaims.put("lifecycle", this.life);
        newClaims.put("client", this.clientPath);
        newClaims.put("clientURL", this.clientURL);
        newClaims.put("server", this.nwServer);
        newClaims.put("notifyserver", this.notifyServer);
        newClaims.put("ReportingServer", this.reportingServer);
        newClaims.put("id", this.idUser);
        newClaims.put("SecZone", this.isSecuredZone);
        newClaims.put("DebugUser", this.isDebugUser);

        newClaims.put("TenantDomain", this.tenantDomain);
        newClaims.put("TenantTimeZone", getTimeZone());
        newClaims.put("NameSpace", this.nameSpace);
        newClaims.put("UserSettings", getUserSettings().toJson());

        newClaims.put("roles", this.userRole);
        newClaims.put("DefaultTheme", this.defaultTheme);
        newClaims.put("OrgUnitNwId", this.primaryOrgUnit);
        newClaims.put("TxnOrgUnitNwId", this.transactionOrgUnit);
        newClaims.put("OverrideOrgUnitNwId", this.overrideOrgUnit);
        newClaims.put("CompanyNwId", this.primaryCompany);
        newClaims.put("TxnCompanyNwId", this.transactionCompany);
        newClaims.put("OverrideCompanyNwId", this.overrideCompany);
        newClaims.put("DirectoryNwId", this.dirNwId);
        newClaims.put("AllowRoleSelection", this.allowRoleSelection);
        newClaims.put("LifeChange", this.lifeChange);
        newClaims.put("RoleChange", this.roleChange);
        newClaims.put("ZoneChange", this.zoneChange);
        newClaims.put("EnableSearch", this.enableSearch);
        newClaims.put("EnableAccounts", this.enableAccounts);
        newClaims.put("LanguageTag", this.languageTag);
        newClaims.put("crel", this.lbMasterVersion);
        if (isRefresh) {
            newClaims.put("tokenId", this.refreshId);
            newClaims.put("expiration", this.expirationTime);
            newClaims.put("type", false);
        } else {
            newClaims.put("tokenId", "");
            // setExpiration also rewrites this.expire to the milliseconds value.
            newClaims.put("expires", setExpiration(this.expire));
            newClaims.put("type", this.limitedToken);
        }
        return newClaims;
    }

    /**
     * Builds the V2 claim set with short names. Access tokens carry identity, zone, roles and
     * directory IDs; refresh tokens add tenant description, server paths, theme and client
     * switches. Reporting tokens, which get no refresh token, carry server, client URL and user
     * settings in the access token.
     */
    private TreeMap<String, Object> getCommonClaimsV2(boolean isRefresh) throws NwException {
        TreeMap<String, Object> newClaims = new TreeMap<String, Object>();

        newClaims.put("iss", "nw");
        newClaims.put("NwJwt", JwtVersion.SEC_V2.value);
        newClaims.put("Tnt", this.tenant);
        newClaims.put("Zn", this.zone);
        newClaims.put("ApZn", this.apizone);

        newClaims.put("Usr", this.user);
        newClaims.put("Log", this.forceLogging);
        newClaims.put("Lfe", this.life);
        newClaims.put("DbgUsr", this.isDebugUser);
        newClaims.put("ScZn", this.isSecuredZone);
        newClaims.put("NmSp", this.nameSpace);

        // Roles go as a list here, unlike the comma-separated string of V1.
        newClaims.put("Rls", this.userRoleList);
        newClaims.put("Org", this.primaryOrgUnit);
        newClaims.put("TOrg", this.transactionOrgUnit);
        newClaims.put("OOrg", this.overrideOrgUnit);
        newClaims.put("Co", this.primaryCompany);
        newClaims.put("TCo", this.transactionCompany);
        newClaims.put("OCo", this.overrideCompany);
        newClaims.put("Dir", this.dirNwId);

        newClaims.put("NwId", this.idUser);
        newClaims.put("iat", tokenCreated / 1000); // epoch
        newClaims.put("IsRpt", this.isReportingToken);

        newClaims.put("crel", lbMasterVersion);
        newClaims.put("FrcZne", isForceZonePicker());
        newClaims.put("LngTg", this.languageTag);
        newClaims.put("sso", this.isSSO);
        newClaims.put("uiProf", this.uiConfigProfile);
        newClaims.put("DisLH", disableLoginHistory);

        // The link object is carried only for link-specific sessions.
        if (this.linkSpecific) {
            newClaims.put("Lnk", this.linkObject);
        }

        // A limited token states why: PwCh for a pending password change, otherwise MfFr plus the
        // MFA secret value read from a fresh user record.
        if (this.limitedToken) {
            if (pwdChangeRequired) {
                newClaims.put("PwCh", true);
            } else {
                newClaims.put("MfFr", true);
                Document userDoc = AuthenticationHandler.getUserRecord(user); // get again with mfa settings, because they may have been reset
                newClaims.put("Mfa", AuthenticationHandler.getMFASecretValue(userDoc.get("TwoFactorSecret")));
            }
        }

        if (this.isReportingToken) {
            newClaims.put("Svr", this.nwServer);
            newClaims.put("ClUr", this.clientURL);
            newClaims.put("UsSt", getUserSettingsV2());
        }

        if (isRefresh) {
            newClaims.put("TnDs", this.tenantDesc);
            newClaims.put("UsSt", getUserSettingsV2());
            newClaims.put("TnDm", this.tenantDomain);
            newClaims.put("RfAc", getRefreshCounter());
            newClaims.put("RlSl", this.allowRoleSelection);
            newClaims.put("Svr", this.nwServer);
            newClaims.put("NSvr", this.notifyServer);
            newClaims.put("RSvr", this.reportingServer);
            newClaims.put("Thm", this.defaultTheme);
            newClaims.put("ClPt", this.clientPath);
            newClaims.put("ClUr", this.clientURL);

            // Only switches that are off are written, and parseClaimsV2 treats a missing key as
            // on: with zone changes disabled and the rest allowed, Clt is {ZnPk: false}.
            Document clientOptions = new Document();
            if (!zoneChange) {
                clientOptions.put("ZnPk", zoneChange);
            }
            if (!roleChange) {
                clientOptions.put("RlPk", roleChange);
            }
            if (!lifeChange) {
                clientOptions.put("LfPk", lifeChange);
            }
            if (!enableSearch) {
                clientOptions.put("EnSrc", enableSearch);
            }
            if (!enableAccounts) {
                clientOptions.put("ExAc", enableAccounts);
            }
            newClaims.put("Clt", clientOptions);

            newClaims.put("Tkn", this.refreshId);
            // Refresh tokens are not limited.
            newClaims.put("lim", false);
        } else {
            newClaims.put("lim", this.limitedToken);
        }

        return newClaims;
    }

    /**
     * Signs a refresh token with the current refresh key pair using RS512, rotating the pair first
     * when it is over 24 hours old. With use true and a session ID present, the existing session
     * record and expiry are reused and its login history updated. Otherwise a new session record
     * is stored, a new login history entry created and the expiry set sessionTimeout hours from
     * now.
     */
    private void generateRefreshToken(boolean use) throws NwException {
        if (!isSecServer) {
            NwServerLogger.error("Invalid attempt to update / get token from non security server.");
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.GET_TOKEN_INVALID_SERVER);
        }

        long dateComp;
        try {
            keyReadWriteLock2.readLock().lock();
            dateComp = refreshStamp;
        } finally {
            keyReadWriteLock2.readLock().unlock();
        }
        // 86,400,000 ms is 24 hours; checkRefreshKeys rechecks the stamp under the write locks.
        if (dateComp + 86400000 < System.currentTimeMillis()) { // 1000 * 60 * 60 * 24 24hours
            checkRefreshKeys();
        }

        Key temPkey;
        try {
            keyReadWriteLock2.readLock().lock();
            temPkey = refreshKeys.getPrivate();
        } finally {
            keyReadWriteLock2.readLock().unlock();
        }

        if (use && !StringUtils.isEmpty(this.refreshId)) {
            // Refresh within an existing session updates its login history instead of creating
            // one.
            LoginHistoryUtils.createOrUpdateLoginHistoryRecord(this, false, LoginHistoryUtils.AuthenticationStatus.SUCCESS);
        } else {
            this.refreshId = storeRefreshToken();
            LoginHistoryUtils.createLoginHistoryRecord(this, false, LoginHistoryUtils.AuthenticationStatus.SUCCESS);
        }

        if (!use || this.expirationTime == null) {
            // With the default sessionTimeout of 10 this adds 36,000,000 ms, ten hours from now.
            this.expirationTime = new Date(System.currentTimeMillis() + (3600000 * sessionTimeout)); // * hours
        }

        TreeMap<String, Object> newClaims = getCommonClaims(true);

        if (version == JwtVersion.SEC_V2) {
            this.refreshToken = Jwts.builder()
                    .setHeaderParam("tpe", "JWT")
                    .setIssuer("nw")
                    .setExpiration(this.expirationTime)
                    .addClaims(newClaims)
                    .signWith(temPkey, SignatureAlgorithm.RS512)
                    .compact();
        } else {
            this.refreshToken = Jwts.builder()
                    .setHeaderParam("tpe", "JWT")
                    .setIssuer("nw")
                    .setExpiration(this.expirationTime)
                    .setClaims(newClaims)
                    .signWith(temPkey, SignatureAlgorithm.RS512)
                    .compact();
        }

        // Only the first 20 characters are logged.
        NwServerLogger.trace(() -> "Generated refresh token: " + this.refreshToken.substring(0, 20) + " Stamp: " + refreshStamp);
    }

    /**
     * Verifies a refresh token against the current and then the previous refresh public key and
     * checks that its session record is still valid. A signature failure on both keys may mean
     * another security server rotated keys, so when reloading is allowed and checkExpiration
     * returns true, the auth state is reloaded and validation retried once without reloading;
     * otherwise the token ID is cached as bad.
     */
    private void validateRefreshToken(boolean allowReload) throws NwException {
        // Empty input or input under 50 characters is rejected before any key work.
        if (StringUtils.isEmpty(this.token) || this.token.length() < 50) {
            NwServerLogger.trace(() -> "Invalid token - empty or length: " + StringUtils.length(this.token));
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_TOKEN_SIZE);
        }

        // Refresh keys exist only on a security server.
        if (!isSecServer) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.GET_TOKEN_INVALID_SERVER);
        }

        long dateComp;
        try {
            keyReadWriteLock2.readLock().lock();
            dateComp = refreshStamp;
        } finally {
            keyReadWriteLock2.readLock().unlock();
        }
        if (dateComp + 86400000 < System.currentTimeMillis()) { // 1000 * 60 * 60 * 24 24hours
            checkRefreshKeys();
        }

        KeyPair key1, key2;
        try {
            keyReadWriteLock2.readLock().lock();
            key1 = refreshKeys;
            key2 = oldRefreshKeys;
        } finally {
            keyReadWriteLock2.readLock().unlock();
        }

        try {
            this.claims = (Claims) Jwts.parser().setSigningKey(key1.getPublic()).parseClaimsJws(this.token).getBody();
        } catch (ExpiredJwtException ex) {
            // ExpiredJwtException extends JwtException, so expiry is caught first; expired tokens
            // are logged without being added to the bad-token cache.
            logDetails(this.token, false);
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN);
        } catch (JwtException ex) {
            try {
                this.claims = (Claims) Jwts.parser().setSigningKey(key2.getPublic()).parseClaimsJws(this.token).getBody();
            } catch (ExpiredJwtException ex2) {
                logDetails(this.token, false);
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN);
            } catch (JwtException ex2) {

                // checkExpiration returns false for malformed, expired V1 or already-cached
                // tokens, which skips the reload.
                if (allowReload && checkExpiration(this.token)) {
                    NwServerLogger.trace(() -> "Invalid refresh token: " + ex.getMessage() + " Refresh Stamp: " + refreshStamp + " Token: " + StringUtils.left(this.token, 5));
                    NwServerLogger.info(() -> "Reloading AUTHSTATE");
                    try {
                        try {
                            // Same lock order as the rotation methods: access-key lock, then
                            // refresh-key lock.
                            keyReadWriteLock.writeLock().lock();
                            keyReadWriteLock2.writeLock().lock();
                            getAuthState();
                        } catch (Exception ex6) {
                            // do nothing - can handle failure
                        } finally {
                            keyReadWriteLock.writeLock().unlock();
                            keyReadWriteLock2.writeLock().unlock();
                        }
                        // allowReload false stops a second reload.
                        validateRefreshToken(false);
                        return;
                    } catch (JwtException ex4) {
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_TOKEN);
                    }
                }

                // add true puts the token ID in the bad-token cache.
                logDetails(this.token, true);
                NwServerLogger.trace(() -> "Invalid refresh token: " + ex.getMessage() + " Refresh Stamp: " + refreshStamp + " Token: " + StringUtils.left(this.token, 5));
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_REFRESH_TOKEN);
            }
        } catch (Exception ex) {
            // Catches failures of the first parse that are not JWT errors; exceptions thrown
            // inside the catch blocks above are not caught here.
            NwServerLogger.error("Unknown error validating token: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_REFRESH_TOKEN);
        }

        try {
            String tid;
            // SEC_V2 tokens are recognised by NwJwt; V1 tokens are also checked against their
            // expiration claim, read as epoch milliseconds.
            if (this.claims.containsKey("NwJwt")
                    && this.claims.get("NwJwt", Integer.class) == JwtVersion.SEC_V2.value) {
                tid = this.claims.get("Tkn", String.class);
            } else {
                tid = this.claims.get("tokenId", String.class);
                long exp = this.claims.get("expiration", Long.class);
                if (System.currentTimeMillis() > exp) {
                    logDetails(this.token, true);
                    NwServerLogger.trace(() -> "Expired refresh token. Expiration: " + exp + " Current System Time: " + NwDateUtils.toISODateTime(System.currentTimeMillis()) + " Token: " + StringUtils.left(this.token, 5));
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN_WITH_DETAILS,
                            Long.toString(exp), NwDateUtils.toISODateTime(System.currentTimeMillis()));
                }
            }

            // The session record must still exist with Status valid. The OUT_OF_REFRESHES error
            // raised here is rethrown by the catch below as INVALID_REFRESH_TOKEN.
            if (!checkRefreshToken(tid)) {
                logDetails(this.token, true);
                NwServerLogger.trace(() -> "Invalid refresh token: " + StringUtils.left(this.token, 5));
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.OUT_OF_REFRESHES);
            }
        } catch (NwException ex) {
            NwServerLogger.trace(() -> "Failed to validate refresh token: " + ex.getMessage());
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_REFRESH_TOKEN);
        }

        // Copies the claims into the fields, including the refresh-only ones, and keeps the
        // incoming token as the current refresh token.
        this.parseClaims(true);
        this.refreshToken = token;
    }

    /**
     * Verifies an access token against the current, prior and next public keys in turn. A
     * non-security server reloads the published keys when they are over an hour old and, with
     * rebuild set, once more after all three fail, then retries without rebuilding. V1 expiry
     * comes from the header timestamp plus the expires claim; V2 expiry is enforced by the
     * parser's exp check. Limited tokens pass only with withlife.
     */
    private void validateToken(boolean rebuild, boolean withlife) throws NwException {

        long dateComp;
        try {
            keyReadWriteLock.readLock().lock();
            dateComp = nowStamp;
        } finally {
            keyReadWriteLock.readLock().unlock();
        }

        if (dateComp + 3600000 < System.currentTimeMillis()) { // 1000 * 60 * 60 1hour
            try {
                // A security server already holds the keys in memory.
                if (!isSecServer) {
                    getPublicKeys(false);
                }
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.GET_PUBLIC_KEYS_ERROR);
            }
        }

        // The next key is tried too, so a token signed just after a rotation on the signing server
        // still verifies here before the keys are reloaded.
        Key first, second, third;

        try {
            keyReadWriteLock.readLock().lock();
            first = nowPub;
            second = priorPub;
            third = nextPub;
        } finally {
            keyReadWriteLock.readLock().unlock();
        }

        try {
            this.claims = (Claims) Jwts.parser().setSigningKey(first).parseClaimsJws(this.token).getBody();
        } catch (ExpiredJwtException ex) {
            logDetails(this.token, false);
            NwServerLogger.verbose(() -> "Failed token 1");
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN);
        } catch (JwtException ex) {
            try {
                this.claims = (Claims) Jwts.parser().setSigningKey(second).parseClaimsJws(this.token).getBody();
            } catch (ExpiredJwtException ex2) {
                logDetails(this.token, false);
                NwServerLogger.verbose(() -> "Failed token 2");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN);
            } catch (JwtException ex2) {
                try {
                    this.claims = (Claims) Jwts.parser().setSigningKey(third).parseClaimsJws(this.token).getBody();
                } catch (ExpiredJwtException ex3) {
                    logDetails(this.token, false);
                    NwServerLogger.verbose(() -> "Failed token 3");
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN);
                } catch (JwtException ex3) {
                    NwServerLogger.verbose(() -> "Failed token 4");
                    if (rebuild && !isSecServer) {
                        try {
                            getPublicKeys(true);
                            this.validateToken(false, withlife);
                            return;
                        } catch (JwtException ex4) {
                            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_TOKEN);
                        }
                    }
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_TOKEN);
                }
            }
        } catch (Exception ex) {
            NwServerLogger.error("Unknown error validating access token: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_TOKEN);
        }

        if (!this.claims.containsKey("NwJwt")
                || this.claims.get("NwJwt", Integer.class) != JwtVersion.SEC_V2.value) {
            int exp = this.claims.get("expires", Integer.class);
            // Reads the creation time from the token header, treating a missing timestamp as 0.
            String h = new String(Base64.getDecoder().decode(this.token.substring(0, token.indexOf('.'))));
            Document head = Document.parse(h);
            Long created = head.getLong("timestamp", 0L);
            // Example: created 1,000,000 and expires 600,000 make the token invalid after
            // 1,600,000 ms, and the message reports a lifetime of 10 minutes.
            if (System.currentTimeMillis() > (exp + created)) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN_WITH_MINUTES,
                        NwDateUtils.toISODateTime(created),
                        Integer.toString(exp / 60000),
                        NwDateUtils.toISODateTime(System.currentTimeMillis()));
            }
        }

        parseClaims(false);

        // Limited tokens may only be used where withlife is set.
        if (this.limitedToken && !withlife) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_LIMITED_TOKEN);
        }
    }

    /**
     * Chooses the claim reader by the handler's version; SEC_TBD reads NwJwt from the token and
     * treats its absence as V1.
     */
    private void parseClaims(boolean getRefresh) throws NwException {
        if (this.claims == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_TOKEN_NO_CLAIMS);
        }
        int version = this.version.value;
        if (version == JwtVersion.SEC_TBD.value) { // unknown version, parse to figure out which version it is
            version = getClaim("NwJwt", Integer.class, JwtVersion.SEC_V1.value);
        }
        if (version == JwtVersion.SEC_V2.value) {
            this.parseClaimsV2(getRefresh);
        } else {
            this.parseClaimsV1(getRefresh);
        }
    }

    /**
     * Reads the V1 long-named claims into the fields; the expiration date is read only for refresh
     * tokens.
     */
    private void parseClaimsV1(boolean getRefresh) {
        this.life = this.claims.get("lifecycle", String.class);
        this.user = this.claims.get("username", String.class);
        this.tenant = this.claims.get("tenant", String.class);
        if (getRefresh) {
            this.expirationTime = this.claims.get("expiration", Date.class);
        }
        this.tenantDesc = this.claims.get("tenantdesc", String.class);
        this.zone = this.claims.get("zone", String.class);
        this.apizone = this.claims.get("apizone", String.class);
        this.nwServer = this.claims.get("server", String.class);
        this.clientPath = this.claims.get("client", String.class);
        this.clientURL = this.claims.get("clientURL", String.class);
        this.notifyServer = this.claims.get("notifyserver", String.class);
        this.reportingServer = this.claims.get("ReportingServer", String.class);
        this.defaultTheme = this.claims.get("DefaultTheme", String.class);
        this.primaryOrgUnit = this.claims.get("OrgUnitNwId", String.class);
        this.transactionOrgUnit = this.claims.get("TxnOrgUnitNwId", String.class);
        this.overrideOrgUnit = this.claims.get("OverrideOrgUnitNwId", String.class);
        this.primaryCompany = this.claims.get("CompanyNwId", String.class);
        this.transactionCompany = this.claims.get("TxnCompanyNwId", String.class);
        this.overrideCompany = this.claims.get("OverrideCompanyNwId", String.class);
        this.dirNwId = this.claims.get("DirectoryNwId", String.class);
        this.userRole = this.claims.get("roles", String.class);
        this.limitedToken = this.claims.get("type", Boolean.class);
        this.idUser = this.claims.get("id", String.class);
        this.refreshId = this.claims.get("tokenId", String.class);
        this.tenantDomain = this.claims.get("TenantDomain", String.class);
        this.nameSpace = this.claims.get("NameSpace", String.class);
        // Missing switches default to allowed, except EnableSearch and EnableAccounts, which
        // default to false in this layout.
        this.allowRoleSelection = getClaim("AllowRoleSelection", Boolean.class, true);
        this.isDebugUser = getClaim("DebugUser", Boolean.class, false);

        this.lifeChange = getClaim("LifeChange", Boolean.class, true);
        this.zoneChange = getClaim("ZoneChange", Boolean.class, true);
        this.forceLogging = getClaim("forcelog", Boolean.class, false);
        this.roleChange = getClaim("RoleChange", Boolean.class, true);
        this.enableSearch = getClaim("EnableSearch", Boolean.class, false);
        this.enableAccounts = getClaim("EnableAccounts", Boolean.class, false);
        this.languageTag = this.claims.get("LanguageTag", String.class);
        this.timeZone = this.claims.get("TenantTimeZone", String.class);
        this.lbMasterVersion = this.claims.get("crel", String.class);
        try {
            // A missing SecZone unboxes null and throws, which is caught to give false.
            this.isSecuredZone = this.claims.get("SecZone", Boolean.class);
        } catch (Exception ex) {
            this.isSecuredZone = false;
        }
    }

    /**
     * Reads the V2 short-named claims. Access tokens provide identity, zone, roles and directory
     * IDs; server paths, tenant details and client switches are read only from refresh tokens, and
     * server, client URL and time zone also from reporting tokens.
     */
    private void parseClaimsV2(boolean getRefresh) {
        this.life = this.claims.get("Lfe", String.class);
        this.user = this.claims.get("Usr", String.class);
        this.isDebugUser = getClaim("DbgUsr", Boolean.class, false);
        this.forceLogging = getClaim("Log", Boolean.class, false);
        this.tenant = this.claims.get("Tnt", String.class);
        this.lbMasterVersion = this.claims.get("crel", String.class);
        this.uiConfigProfile = this.claims.get("uiProf", String.class);
        this.disableLoginHistory = getClaim("DisLH", Boolean.class, false);

        this.zone = this.claims.get("Zn", String.class);
        this.apizone = this.claims.get("ApZn", String.class);
        this.primaryOrgUnit = this.claims.get("Org", String.class);
        this.overrideOrgUnit = this.claims.get("OOrg", String.class);
        this.transactionOrgUnit = this.claims.get("TOrg", String.class);
        this.primaryCompany = this.claims.get("Co", String.class);
        this.overrideCompany = this.claims.get("OCo", String.class);
        this.transactionCompany = this.claims.get("TCo", String.class);
        this.dirNwId = this.claims.get("Dir", String.class);
        this.idUser = this.claims.get("NwId", String.class);
        this.languageTag = this.claims.get("LngTg", String.class);

        // Taken from the standard exp claim.
        this.expirationTime = this.claims.getExpiration();
        if (this.isReportingToken) {
            this.nwServer = this.claims.get("Svr", String.class);
            this.clientURL = this.claims.get("ClUr", String.class);
            if (this.claims.get("UsSt") != null) {
                @SuppressWarnings("unchecked")
                Map<String, String> userSettings = this.claims.get("UsSt", Map.class);
                this.timeZone = userSettings.get("TmZn");
            }
        }
        if (getRefresh) {
            this.tenantDesc = this.claims.get("TnDs", String.class);
            this.tenantDomain = this.claims.get("TnDm", String.class);
            this.allowRoleSelection = getClaim("RlSl", Boolean.class, true);
            this.nwServer = this.claims.get("Svr", String.class);
            this.reportingServer = this.claims.get("RSvr", String.class);
            this.notifyServer = this.claims.get("NSvr", String.class);
            this.clientPath = this.claims.get("ClPt", String.class);
            this.clientURL = this.claims.get("ClUr", String.class);
            this.defaultTheme = this.claims.get("Thm", String.class);
            this.refreshId = this.claims.get("Tkn", String.class);

            @SuppressWarnings("unchecked")
            Map<String, Boolean> clientSwitches = this.claims.get("Clt", Map.class);
            if (clientSwitches != null) {
                this.lifeChange = clientSwitches.getOrDefault("LfPk", true);
                this.zoneChange = clientSwitches.getOrDefault("ZnPk", true);
                this.roleChange = clientSwitches.getOrDefault("RlPk", true);
                this.enableSearch = clientSwitches.getOrDefault("EnSrc", true);
                this.enableAccounts = clientSwitches.getOrDefault("ExAc", true);
            }
            if (this.claims.get("UsSt") != null) {
                @SuppressWarnings("unchecked")
                Map<String, String> userSettings = this.claims.get("UsSt", Map.class);
                this.timeZone = userSettings.get("TmZn");
            }
        }
        // Rebuilds the comma-separated role string from the list; a token without Rls gets an
        // empty string.
        this.userRoleList = this.claims.get("Rls", List.class);
        if (this.userRoleList != null) {
            this.userRole = this.userRoleList.toString();
            this.userRole = userRole.substring(1, userRole.length() - 1);
        } else {
            this.userRole = "";
        }
        this.pwdChangeRequired = getClaim("PwCh", Boolean.class, false);
        this.limitedToken = this.claims.get("lim", Boolean.class);
        this.isReportingToken = getClaim("IsRpt", Boolean.class, false);
        this.nameSpace = this.claims.get("NmSp", String.class);
        try {
            // A missing ScZn is caught and read as false.
            this.isSecuredZone = this.claims.get("ScZn", Boolean.class);
        } catch (Exception ex) {
            this.isSecuredZone = false;
        }
        this.isSSO = getClaim("sso", Boolean.class, false);
    }

    /**
     * Returns the claim with the given name.
     * <p>
     * If the claim is {@code null}, the
     * {@code defaultValue} is returned.
     *
     * @param <T> a type representing the return type
     * @param claimName is the name of the claim to return
     * @param requiredType defines the type to be returned
     * @param defaultValue returned if the claim is {@code null}
     * @return the claim
     */
    private <T> T getClaim(final String claimName, Class<T> requiredType, T defaultValue) {
        T value = this.claims.get(claimName, requiredType);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Turns a lifetime in seconds into milliseconds, stores it in expire and returns it. 0 means
     * the default of tokenExpiration minutes; under 2 becomes 2 seconds and over 2000 becomes 600.
     * Examples: 1 gives 2,000, 120 gives 120,000, 3000 gives 600,000, and 0 with a 24-minute
     * default gives 1,440,000.
     */
    private int setExpiration(int expiration) {
        int ex, max = 2000;

        if (expiration != 0) {
            if (expiration < 2) { // 2 sec min
                expiration = 2;
            }
            if (expiration > max) {
                expiration = 600; // 10 minutes
            }
            ex = expiration * 1000;
        } else {
            ex = tokenExpiration.get() * 60000;
        }
        this.expire = ex;
        return ex;
    }

    /**
     * True when some entry's TenantID equals tenant; a null list allows no tenant.
     */
    public static boolean isTenantAllowed(final List<Document> allowedTenants, final String tenant) {
        boolean valid = false;
        if (allowedTenants != null) {
            for (final Document entry : allowedTenants) {
                if (StringUtils.equals(entry.getString("TenantID"), tenant)) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Applies roles requested in a refresh. Requested roles need tenant role selection and must
     * each be a selectable role for the zone, unless the request lists exactly all the user's
     * roles; forced and tenant roles are then added. With no request, all zone roles plus tenant
     * roles are used. On failure the role string reverts and the role list stays as it was.
     */
    private void processRoles(CloudTenants tenantdata, Document userDoc) throws NwException {
        String userSaveRole = this.userRole;
        try {
            // Loads the user record when the caller passes none.
            if (userDoc == null) {
                userDoc = AuthenticationHandler.getUserRecord(this.user);
            }

            // if role was changed in UI, then ensure role is in valid roles otherwise, ignore it
            if (this.assignedRoleList != null && !this.assignedRoleList.isEmpty()) {
                if (!this.allowRoleSelection) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.ROLE_SELECTION_NOT_ALLOWED);
                }
                // A set, so a role requested twice is checked once.
                Set<String> keyset = new HashSet<>(this.assignedRoleList);
                // Ensure roles are valid for role selection and compare
                List<String> validRoles = setUserRolesFromUserDoc(userDoc, RoleType.Optional, this.zone);
                List<String> invalid = keyset.stream().filter(key -> !validRoles.contains(key)).collect(Collectors.toList());

                if (!invalid.isEmpty()) {
                    List<String> allRoles = setUserRolesFromUserDoc(userDoc, RoleType.All, this.zone);
                    // if invalid role was from role selection, check if it was user passing all roles
                    Collections.sort(this.assignedRoleList);
                    Collections.sort(allRoles);
                    if (!this.assignedRoleList.equals(allRoles)) {
                        NwServerLogger.debug(() -> "Invalid role(s) requested: " + invalid.toString());
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_ROLE_REQUESTED, invalid.toString()); // jump to catch, so reset to current roles
                    } else {
                        this.assignedRoleList = allRoles; // use all allowed roles for user settings
                    }
                } else {
                    // Forced roles, those with selection turned off, are added to a valid
                    // selection; duplicates are not removed.
                    this.assignedRoleList.addAll(setUserRolesFromUserDoc(userDoc, RoleType.Forced, this.zone));
                }
                // Tenant-wide roles are added in both cases.
                this.assignedRoleList.addAll(tenantdata.getAssignedRoles());
            } else {
                List<String> validRoles = setUserRolesFromUserDoc(userDoc, RoleType.All, this.zone);
                validRoles.addAll(tenantdata.getAssignedRoles());
                this.assignedRoleList = validRoles;
            }

            this.userRoleList = assignedRoleList;
            this.userRole = assignedRoleList.toString();
            this.userRole = userRole.substring(1, userRole.length() - 1);
        } catch (Exception ex) {
            // Rethrows only when the class is exactly NwException and the message mentions an
            // invalid role or role selection; other failures are logged and the previous role
            // string restored.
            if (ex.getClass() == NwException.class
                    && StringUtils.containsAny(ex.getMessage(), "Invalid role", "Role selection")) {
                throw new NwException(ex, true);
            }
            NwServerLogger.error("Failed to switch roles: " + ex.getMessage() + " Invalid role or role selection not allowed.", ex);
            this.userRole = userSaveRole;
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * Creates an RSA key pair of the given bit length; only a missing RSA algorithm is turned into
     * KEY_PAIR_GENERATION_ERROR.
     */
    private static KeyPair generateKeys(final int len) throws NwException {
        KeyPairGenerator kpg = null;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
        } catch (Exception ex) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.KEY_PAIR_GENERATION_ERROR);
        }
        kpg.initialize(len);
        return kpg.genKeyPair();
    }

    /**
     * Pre-generates the next access key pair outside the key locks, so setPrivPubKeys can rotate
     * without generating one, and creates the first refresh pair when none exists. Each step does
     * nothing when its pair is already present.
     */
    public static void queuedUpKey() throws NwException {
        try {
            queuedKey.acquire();
        } catch (InterruptedException ex) {
            NwServerLogger.fatal("Failed to acquire lock.", ex);
            Thread.currentThread().interrupt();
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.CANNOT_ACQUIRE_LOCK);
        }
        try {
            if (queuedKeys == null) {
                queuedKeys = generateKeys(2048);
            }
        } finally {
            queuedKey.release();
        }
        try {
            keyReadWriteLock2.writeLock().lock();
            if (refreshKeys == null) {
                refreshKeys = generateKeys(2048);
            }
        } finally {
            keyReadWriteLock2.writeLock().unlock();
        }
    }

    /**
     * Loads the published current, prior and next public keys for this auth server, skipping the
     * query when the keys are under an hour old unless refresh is set. An empty prior or next key
     * clears that key; with no record the keys and stamp stay as they were, so the next call
     * queries again.
     */
    public static void getPublicKeys(boolean refresh) throws NwException {
        try {
            keyReadWriteLock.writeLock().lock();
            if ((nowStamp + 3600000) > System.currentTimeMillis() && !refresh) {
                return;
            }

            Document queryMap = new Document();
            queryMap.put("KeyType", "TokenPublicKey");

            // Test runs use the cached auth server, other runs the auth server named in this
            // server's details.
            if (ConfigProperties.getIsTest()) {
                queryMap.put("ServerIdentifier", getAuthServer());
            } else {
                queryMap.put("ServerIdentifier", CloudServers.createSvrDetails(ConfigProperties.getServerId()).getAuthServer());
            }

            try (MetadataQuery nwquery = new MetadataQuery()) {
                nwquery.loadSingleData(NwSystemContext.getSysCtx(), null, "znwSecurityKeys", queryMap, null, BdmType.CLOUDAUTH, null, securityKeysFieldTypes);

                if (nwquery.hasNext()) {
                    Document doc = nwquery.getNextDocument();
                    String key1 = doc.getString("CurrentKey");
                    String key2 = doc.getString("PriorKey");
                    String key3 = doc.getString("NextKey");
                    String timestamp = doc.getString("TimeStamp");

                    X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(key1));
                    KeyFactory kf = KeyFactory.getInstance("RSA");

                    nowPub = kf.generatePublic(spec);

                    if (key2 != null && !key2.isEmpty()) {
                        X509EncodedKeySpec spec2 = new X509EncodedKeySpec(Base64.getDecoder().decode(key2));
                        KeyFactory kf2 = KeyFactory.getInstance("RSA");
                        priorPub = kf2.generatePublic(spec2);
                    } else {
                        priorPub = null;
                    }

                    if (key3 != null && !key3.isEmpty()) {
                        X509EncodedKeySpec spec3 = new X509EncodedKeySpec(Base64.getDecoder().decode(key3));
                        KeyFactory kf3 = KeyFactory.getInstance("RSA");
                        nextPub = kf3.generatePublic(spec3);
                    } else {
                        nextPub = null;
                    }
                    // The record's TimeStamp, not the load time, becomes nowStamp, so the hour
                    // counts from the signing server's rotation.
                    nowStamp = Long.parseLong(timestamp);
                }
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(ex, NwSysAuthenticationErrorCode.RETRIEVE_PUBLIC_KEY_ERROR);
            }
        } finally {
            keyReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Publishes the current access public keys for this auth server: patches the existing record
     * and inserts one when no row was updated. Database errors are logged, not thrown, and test
     * runs reload the keys afterwards.
     */
    private static void updatePublicKeys() throws NwException {

        try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
            Document doc = new Document();
            doc.put("KeyType", "TokenPublicKey");
            doc.put("ServerIdentifier", getAuthServer());
            try {
                keyReadWriteLock.readLock().lock();
                doc.put("CurrentKey", Base64.getEncoder().encodeToString(nowPub.getEncoded()));
                String priorKey;
                if (priorPub != null) {
                    priorKey = Base64.getEncoder().encodeToString(priorPub.getEncoded());
                } else {
                    // Empty strings stand for absent keys; getPublicKeys reads them back as null.
                    priorKey = "";
                }
                doc.put("PriorKey", priorKey);
                String nextKey;
                if (nextPub != null) {
                    nextKey = Base64.getEncoder().encodeToString(nextPub.getEncoded());
                } else {
                    nextKey = "";
                }
                doc.put("NextKey", nextKey);
            } finally {
                keyReadWriteLock.readLock().unlock();
            }
            doc.put("TimeStamp", Long.toString(nowStamp));

            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH)) {
                Document query = new Document();
                query.put("KeyType", "TokenPublicKey");
                query.put("ServerIdentifier", getAuthServer());

                final NwDbUpdateResult update
                        = new NwDbUpdateStatementLowLevelBuilder(conn.getCtx(), securityKeysTableEntry, doc)
                                .setFilterCriteriaAndFieldMap(query, securityKeysFieldTypes)
                                .setPatchMode(true)
                                .build().execute(conn);

                if (update.getNumberOfRecordsUpdated() == 0) {
                    new NwDbInsertStatementLowLevelBuilder(conn.getCtx(), securityKeysTableEntry, doc)
                            .build().execute(conn);
                }

                conn.commit();
            } catch (Exception ex) {
                NwServerLogger.error("Failed to update public keys: " + ex.getMessage(), ex);
            }
        }

        if (ConfigProperties.getIsTest()) {
            try {
                getPublicKeys(true);
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.GET_PUBLIC_KEYS_ERROR);
            }
        }
        NwServerLogger.trace(() -> "---- Auth keys updated successfully.");
    }

    /**
     * True when a session record with this ID and Status valid exists; the row is read for update.
     * Database failures are logged and rethrown as INVALID_REFRESH_TOKEN_WITH_CAUSE.
     */
    private boolean checkRefreshToken(String id) throws NwSysAuthenticationException {

        Document queryMap = new Document();
        queryMap.put("nwId", id);
        queryMap.put("Status", "valid");

        try (NwContext nwCtx = NwSystemContext.getSysCtx();
                NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);) {
            NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(nwCtx, SECURITY_TOKENS_TABLE_ENTRY)
                    .setFilterCriteria(queryMap)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .setFieldTypeMap(SECURITY_TOKENS_FIELD_TYPE_MAP)
                    .setForUpdate(true)
                    .build();
            try (NwDbQueryResultSet resultSet = query.execute(conn);) {
                return resultSet.hasNext();
            }
        } catch (Exception ex) {
            logDetails(this.token, false);
            NwServerLogger.error("Failed to validate refresh token: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.INVALID_REFRESH_TOKEN_WITH_CAUSE);
        }
    }

    /**
     * Inserts a new valid session record and returns its nwId, which becomes the refresh token ID.
     * The insert is committed before the count is checked, and any failure becomes
     * STORE_REFRESH_TOKEN_ERROR_WITH_DETAILS.
     */
    private String storeRefreshToken() throws NwException {

        try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH)) {

                Document doc = new Document();

                doc.put("UserName", this.user);
                // Stores the tenant description, not the tenant ID.
                doc.put("TenantName", this.tenantDesc);
                doc.put("Status", "valid");
                // 86,400,000 ms, that is 24 hours.
                doc.put("LifeSpan", 1000 * 60 * 60 * 24);
                doc.put("ServerIdentifier", getAuthServer());

                NwDbInsertResult insert
                        = new NwDbInsertStatementLowLevelBuilder(conn.getCtx(), SECURITY_TOKENS_TABLE_ENTRY, doc).build().execute(conn);

                conn.commit();

                if (insert.getNumberOfRecordsInserted() <= 0) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.STORE_REFRESH_TOKEN_ERROR);
                }

                return insert.getNwId();
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.STORE_REFRESH_TOKEN_ERROR_WITH_DETAILS);
            }
        }
    }

    /**
     * Shorthand for every role type in the given zone.
     */
    public static List<String> setUserRolesFromUserDoc(final Document userDoc, String useZone) throws NwException {
        return setUserRolesFromUserDoc(userDoc, RoleType.All, useZone);
    }

    /**
     * Lists the active role names the user holds in useZone, sorted. Zone-exclusive roles are
     * collected first whatever the type; other roles are filtered by type, zone and expiry. The
     * user must have at least one AssignedRoles entry.
     */
    public static List<String> setUserRolesFromUserDoc(final Document userDoc, RoleType type, String useZone) throws NwException {
        if (userDoc == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.USER_DOC_NULL);
        }

        List<String> roleList = new ArrayList<>();
        List<Document> userRoles = userDoc.getDocumentList("AssignedRoles");
        if (userRoles == null || userRoles.isEmpty()) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_NO_ASSIGNED_ROLE);
        }

        // Expiry dates use the yy-MM-dd pattern; a role whose date is not after now, or cannot be
        // parsed, is left out.
        DateFormat formatter = new SimpleDateFormat("yy-MM-dd");
        Map<String, HashSet<String>> exclusiveZones = new HashMap<>();
        for (final Document entry : userRoles) {
            // Groups unexpired zone-exclusive entries by role, collecting the zones each is bound
            // to.
            if (entry.getBoolean("ZoneExclusive", false)) {
                Date expDate = null;
                try {
                    if (!StringUtils.isEmpty(entry.getString("ExpirationDate"))) {
                        expDate = formatter.parse(entry.getString("ExpirationDate"));
                    }
                    if (!StringUtils.isEmpty(entry.getString("Role"))
                            && (expDate == null || expDate.after(new Date()))) {
                        HashSet<String> zones = exclusiveZones.computeIfAbsent(entry.getString("Role"), k -> new HashSet<>());
                        zones.add(entry.getString("Zone"));
                    }
                } catch (Exception ex) {
                    NwServerLogger.trace(() -> "Invalid role - expiration date: " + entry.getString("Role") + " Error: " + ex.getMessage(), ex);
                }
            }
        }

        // zone exclusive roles apply in every zone except the ones they are bound to
        for (Map.Entry<String, HashSet<String>> entry : exclusiveZones.entrySet()) {
            // An exclusive role applies everywhere except its bound zones: role R bound to zone A
            // is added in zone B but not in zone A, and two entries for R with zones A and C
            // exclude both.
            if (!entry.getValue().contains(useZone)) {
                roleList.add(entry.getKey());
            }
        }

        // An entry without AllowRoleSelection appears only for All, since Optional requires the
        // flag true and Forced requires it explicitly false.
        for (final Document entry : userRoles) {
            // type  all - all roles
            // type  optional - allow role selection
            // type  forced = allow role selection false
            if (!(type == RoleType.Optional && !entry.getBoolean("AllowRoleSelection", false))
                    && !(type == RoleType.Forced && entry.getBoolean("AllowRoleSelection", true))) {
                // allow roles for specified zone or exclusive roles
                if (!StringUtils.isEmpty(entry.getString("Zone"))
                        && !StringUtils.equalsIgnoreCase(entry.getString("Zone"), useZone)
                        && !entry.getBoolean("ZoneExclusive", false)) {
                    // role is for another zone
                    continue;
                }

                // Zone-exclusive entries were handled in the first pass; the test above skips
                // entries bound to a different zone, compared without case, while entries without
                // a zone apply in every zone.
                if (entry.getBoolean("ZoneExclusive", false)) {
                    continue;
                }

                try {
                    Date expDate = null;
                    if (!StringUtils.isEmpty(entry.getString("ExpirationDate"))) {
                        expDate = formatter.parse(entry.getString("ExpirationDate"));
                    }
                    if (!StringUtils.isEmpty(entry.getString("Role"))
                            && (expDate == null || expDate.after(new Date()))) {
                        roleList.add(entry.getString("Role"));
                    }
                } catch (Exception ex) {
                    NwServerLogger.trace(() -> "Invalid role - expiration date: " + entry.getString("Role") + " Error: " + ex.getMessage(), ex);
                }
            }
        }

        // Duplicates from several entries for one role are kept.
        if (roleList != null && !roleList.isEmpty()) {
            Collections.sort(roleList);
        }

        return roleList;
    }

    /**
     * Returns the auth server this server reports to, falling back to its own server ID when none
     * is configured. The answer is cached once a lookup succeeds; a lookup error returns the
     * server ID uncached, so the next call retries.
     */
    protected static synchronized String getAuthServer() {
        if (authServer != null) {
            return authServer;
        }

        try {
            CloudServers svr = CloudServers.createSvrDetails(ConfigProperties.getServerId());
            if (!StringUtils.isEmpty(svr.getAuthServer())) {
                authServer = svr.getAuthServer();
            } else {
                authServer = ConfigProperties.getServerId();
            }
            NwServerLogger.info(() -> "Using AuthServer ID: " + authServer);
            return authServer;
        } catch (NwException ex) {
            NwServerLogger.error("Failed to get auth server for svr: " + ConfigProperties.getServerId());
        }
        return ConfigProperties.getServerId();
    }

    /**
     * Get internal state for authentication.
     *
     * This must get the state record and parse the keys and other data.
     *
     * @return true if the keys were loaded
     * @throws NwException if the state record is missing or invalid
     */
    private static synchronized boolean getAuthState() throws NwException {
        try {
            NwServerLogger.info(() -> "Reloading AUTHSTATE now!");
            keyReadWriteLock3.writeLock().lock();

            Document queryMap = new Document();
            queryMap.put("ServerIdentifier", getAuthServer());

            try (MetadataQuery nwquery = new MetadataQuery()) {
                nwquery.loadSingleData(NwSystemContext.getSysCtx(), null, "znwAuthState", queryMap, null, BdmType.CLOUDAUTH, null, authStateFieldTypes);

                // A missing record is a configuration error; this and the other errors raised
                // inside are rethrown by the outer catch as MISSING_AUTHID_CONFIG_ERROR.
                if (!nwquery.hasNext()) {
                    NwServerLogger.error("Invalid configuration missing AuthId config: " + queryMap.toJson());
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_AUTHID_CONFIG_ERROR);
                }

                Document doc = nwquery.getNextDocument();
                String currentAuthId = doc.getString("AuthId");

                try {
                    // Lifetime in minutes, clamped to 1..24, with 24 as the fallback for absent,
                    // out-of-range or unreadable values.
                    int exp = doc.getInteger("TokenExpiration", 24);
                    if (exp < 1 || exp > 24) {
                        exp = 24;
                    }
                    tokenExpiration.set(exp);
                } catch (Exception ex) {
                    tokenExpiration.set(24);
                }

                // Test runs may work without an AuthId.
                if (StringUtils.isEmpty(currentAuthId) && !ConfigProperties.getIsTest()) {
                    NwServerLogger.error("---- Missing AuthId - invalid configuration: ");
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_AUTHID_ERROR);
                }

                // An unchanged AuthId means the record was not saved since this process last
                // loaded or saved it, so parsing is skipped.
                if (StringUtils.equals(lastAuthId, currentAuthId)) {
                    NwServerLogger.info(() -> "---- Unchanged AuthId - skipping load.");
                    return false;
                } else {
                    // Recorded before parsing, so a malformed state is not parsed again until the
                    // AuthId changes.
                    lastAuthId = currentAuthId;
                }

                String state = doc.getString("IntKey");
                if (StringUtils.isEmpty(state)) {
                    NwServerLogger.error("---- State empty - skipping Auth load.");
                    return false;
                }

                try {
                    // Part order: prior public, current public and private, next public and
                    // private access keys, current and old refresh pairs as serialized objects,
                    // then nowStamp and refreshStamp.
                    String[] values = state.split(":NW2017:");
                    if (values.length != 9) {
                        NwServerLogger.error("---- Insufficient keys saved - skipping Auth load.");
                        return false;
                    }
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(values[0]));
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    priorPub = kf.generatePublic(spec);

                    X509EncodedKeySpec spec2 = new X509EncodedKeySpec(Base64.getDecoder().decode(values[1]));
                    KeyFactory kf2 = KeyFactory.getInstance("RSA");
                    nowPub = kf2.generatePublic(spec2);

                    PKCS8EncodedKeySpec spec3 = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(values[2]));
                    KeyFactory kf3 = KeyFactory.getInstance("RSA");
                    nowPriv = kf3.generatePrivate(spec3);

                    X509EncodedKeySpec spec4 = new X509EncodedKeySpec(Base64.getDecoder().decode(values[3]));
                    KeyFactory kf4 = KeyFactory.getInstance("RSA");
                    nextPub = kf4.generatePublic(spec4);

                    PKCS8EncodedKeySpec spec5 = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(values[4]));
                    KeyFactory kf5 = KeyFactory.getInstance("RSA");
                    nextPriv = kf5.generatePrivate(spec5);

                    try (ByteArrayInputStream bi = new ByteArrayInputStream(Base64.getDecoder().decode(values[5]));
                            ObjectInputStream oi = new ObjectInputStream(bi);) {
                        refreshKeys = (KeyPair) oi.readObject();
                    }

                    try (ByteArrayInputStream bi2 = new ByteArrayInputStream(Base64.getDecoder().decode(values[6]));
                            ObjectInputStream oi2 = new ObjectInputStream(bi2);) {
                        oldRefreshKeys = (KeyPair) oi2.readObject();
                    }

                    nowStamp = Long.parseLong(values[7]);
                    refreshStamp = Long.parseLong(values[8]);
                } catch (Exception ex) {
                    NwServerLogger.error("---- Unknown exception - skipping Auth load: " + ex.getMessage());
                    return false;
                }
            } catch (Exception ex) {
                NwServerLogger.error("Invalid configuration missing AuthId config.");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_AUTHID_CONFIG_ERROR);
            }
        } finally {
            // Set even when loading failed, which lets saveAuthState write from then on.
            loadAuth = true;
            keyReadWriteLock3.writeLock().unlock();
        }
        NwServerLogger.trace(() -> "---- Auth keys loaded successfully.");
        return true;
    }

    /**
     * Writes the whole key set to the auth-state record under a new random AuthId, but only if the
     * record still carries the AuthId this process last saw or the seed value 0. Returns false
     * when nothing was written, so callers discard their new keys and reload. Callers hold both
     * key write locks.
     */
    private static boolean saveAuthState() {

        try {
            keyReadWriteLock3.readLock().lock();
            if (!loadAuth) {
                return false;
            }
        } finally {
            keyReadWriteLock3.readLock().unlock();
        }

        Document doc = new Document();
        doc.put("ServerIdentifier", getAuthServer());

        String id;

        try {
            // All five access keys are needed; the refresh pairs are serialized as they are.
            if (priorPub == null || nowPub == null || nowPriv == null || nextPub == null || nextPriv == null) {
                NwServerLogger.error("Incomplete authstate - cannot save");
                return false;
            }
            byte[] val1;
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ObjectOutputStream o = new ObjectOutputStream(b);
                o.writeObject(refreshKeys);
                val1 = b.toByteArray();
                o.close();
                b.close();
            } catch (Exception ex) {
                NwServerLogger.error("Failed to encode: " + ex.getMessage());
                return false;
            }

            byte[] val2;
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ObjectOutputStream o = new ObjectOutputStream(b);
                o.writeObject(oldRefreshKeys);
                val2 = b.toByteArray();
                o.close();
                b.close();
            } catch (Exception ex) {
                NwServerLogger.error("Failed to encode: " + ex.getMessage());
                return false;
            }

            String key1 = Base64.getEncoder().encodeToString(priorPub.getEncoded());
            String key2 = Base64.getEncoder().encodeToString(nowPub.getEncoded());
            String key3 = Base64.getEncoder().encodeToString(nowPriv.getEncoded());
            String key4 = Base64.getEncoder().encodeToString(nextPub.getEncoded());
            String key5 = Base64.getEncoder().encodeToString(nextPriv.getEncoded());
            String key6 = Base64.getEncoder().encodeToString(val1);
            String key7 = Base64.getEncoder().encodeToString(val2);
            String key8 = Long.toString(nowStamp);
            String key9 = Long.toString(refreshStamp);
            if (StringUtils.isAnyEmpty(key1, key2, key3, key4, key5, key6, key7, key8, key9)) {
                NwServerLogger.error("---- Insufficient keys to saved - skipping Auth save.");
                return false;
            }

            // Separator between the nine parts; getAuthState splits on the same text.
            String part = ":NW2017:";

            String saveData = key1 + part + key2 + part + key3 + part + key4 + part + key5 + part + key6 + part + key7 + part + key8 + part + key9;

            doc.put("IntKey", saveData);

            id = UUID.randomUUID().toString();
            doc.put("AuthId", id);
        } catch (Exception ex) {
            NwServerLogger.error("---- Unknown exception - skipping Auth save: " + ex.getMessage());
            return false;
        }

        try {
            Document query = new Document();
            query.put("ServerIdentifier", getAuthServer());

            if (lastAuthId == null) {
                NwServerLogger.error("---- Invalid configuration - missing AuthId seeded record.");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_AUTHID_SEEDED_ERROR);
            } else {
                // Optimistic check: only a record still carrying lastAuthId, or the seed value 0,
                // is overwritten.
                query.put("$or", Arrays.asList(new Document("AuthId", lastAuthId), new Document("AuthId", "0")));
            }

            // Outside AWS, and in tests, only records with ServerOnly false are written.
            if (!ConfigProperties.getIsAWS() || ConfigProperties.getIsTest()) {
                query.put("ServerOnly", false);
            }

            NwContext nwCtx = NwSystemContext.getSysCtx();
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH)) {

                final NwDbUpdateResult update
                        = new NwDbUpdateStatementLowLevelBuilder(conn.getCtx(), authStateTableEntry, doc)
                                .setPatchMode(true)
                                .setFilterCriteriaAndFieldMap(query, authStateFieldTypes)
                                .build().execute(conn);

                conn.commit();

                // No updated row means another server saved first; in test runs that still counts
                // as saved.
                if (update.getNumberOfRecordsUpdated() == 0 && !ConfigProperties.getIsTest()) {
                    NwServerLogger.trace(() -> "---- AuthId under change - did not save - must have been modified by other processor");
                    return false;
                } else {
                    NwServerLogger.info(() -> "Update znwAuthState, refreshStamp: " + new Date(refreshStamp) + " / " + refreshStamp);
                }
            }
        } catch (Exception ex) {
            NwServerLogger.error("---- Unknown exception - AuthId save failed: " + ex.getMessage(), ex);
            return false;
        }

        // The new AuthId becomes the compare value for this process's next save.
        lastAuthId = id;
        NwServerLogger.trace(() -> "---- Auth keys shared successfully.");
        return true;
    }

    /**
     * Rotates the refresh key pair once it is over 24 hours old, under both key write locks: the
     * current pair becomes the old one, a new pair is generated and the set is saved. A failed
     * save resets the stamp and reloads the shared state; if that brings a fresh stamp the loop
     * ends with the other server's keys, otherwise it tries again and gives up after ten rounds.
     */
    private static void checkRefreshKeys() throws NwException {
        try {
            keyReadWriteLock.writeLock().lock();
            keyReadWriteLock2.writeLock().lock();

            int limit = 0;
            while (refreshStamp + 86400000 < System.currentTimeMillis()) { // 1000 * 60 * 60 * 24 24hours

                if (limit == 10) {
                    NwServerLogger.error("---- Excessive retries - unable to save or obtain new Keys.");
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXCESSIVE_RETRIES_ERROR);
                }

                // The stamp is set before saving, so the loop ends once a save succeeds.
                refreshStamp = System.currentTimeMillis();
                oldRefreshKeys = refreshKeys;

                try {
                    refreshKeys = generateKeys(2048);
                } catch (Exception ex) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.REFRESH_KEY_GEN_ERROR);
                }

                if (!saveAuthState()) { // throw it away and load the current authstate
                    // Zero forces another round unless getAuthState loads a newer stamp.
                    refreshStamp = 0l;
                    getAuthState();
                }
                limit++;
            }
        } finally {
            keyReadWriteLock.writeLock().unlock();
            keyReadWriteLock2.writeLock().unlock();
        }
    }

    /**
     * Rotates the access keys when the current one is over an hour old: prior takes current,
     * current takes next, and next takes the queued pair or a newly generated one. The set is then
     * saved, and a failed save reloads the shared state as in checkRefreshKeys. After a successful
     * save the public keys are published, outside the locks.
     */
    private static void setPrivPubKeys() throws NwException {
        boolean saved = false;
        try {
            keyReadWriteLock.writeLock().lock();
            keyReadWriteLock2.writeLock().lock();

            int limit = 0;
            while (nowStamp + 3600000 < System.currentTimeMillis()) { // 1000 * 60 * 60 1hour

                if (limit == 10) {
                    NwServerLogger.error("---- Excessive retries - unable to save or obtain new Keys.");
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXCESSIVE_RETRIES_ERROR);
                }

                nowStamp = System.currentTimeMillis();
                priorPub = nowPub;

                // New tokens are signed with the key already published as next, so servers holding
                // the previously published set can still verify them.
                nowPub = nextPub;
                nowPriv = nextPriv;

                // Takes the pair queuedUpKey pre-generated, if any, under the same semaphore.
                try {
                    queuedKey.acquire();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new NwSysAuthenticationException(ie, NwSysAuthenticationErrorCode.QUEUED_KEY_LOCK_ERROR);
                } catch (Exception ex) {
                    throw new NwSysAuthenticationException(ex, NwSysAuthenticationErrorCode.QUEUED_KEY_LOCK_ERROR);
                }

                try {
                    if (queuedKeys != null) {
                        nextPub = queuedKeys.getPublic();
                        nextPriv = queuedKeys.getPrivate();
                        queuedKeys = null;
                    } else {
                        nextPub = null;
                        nextPriv = null;
                    }
                } finally {
                    queuedKey.release();
                }
                if (nextPub == null) {
                    KeyPair kp = generateKeys(2048);
                    nextPub = kp.getPublic();
                    nextPriv = kp.getPrivate();
                }

                // On the first run there is no current or next key yet, so the new pair becomes
                // current and, below, prior as well.
                if (nowPub == null) {
                    nowPub = nextPub;
                    nowPriv = nextPriv;
                }

                if (priorPub == null) { // running for first time
                    priorPub = nowPub;
                }
                if (!saveAuthState()) { // throw it away and load the current authstate
                    nowStamp = 0l;
                    getAuthState();
                } else {
                    saved = true;
                }
                limit++;
            }
        } finally {
            keyReadWriteLock.writeLock().unlock();
            keyReadWriteLock2.writeLock().unlock();
        }

        // Published only after a successful save, so discarded keys are not published.
        if (saved) {
            // the keys changed, so need to update KeyStore
            NwServerLogger.trace(() -> "---- Updating authentication keys.");
            updatePublicKeys();
        }
    }

    /**
     * Decides whether a refresh token that failed the signature checks is worth an auth-state
     * reload, reading its payload without verification. It returns false for malformed tokens,
     * unparseable payloads, expired V1 tokens and IDs in the bad-token cache, and throws for an
     * undecodable payload or a missing token ID.
     */
    private static boolean checkExpiration(final String tokenIn) throws NwException {
        if (tokenIn == null) {
            return false;
        }
        String[] values = tokenIn.split("\\.");
        if (values == null || values.length < 3) {
            return false;
        } else {
            String middle = values[1];
            if (StringUtils.isEmpty(middle)) {
                return false;
            }
            String decodedBytes;
            try {
                decodedBytes = new String(Base64.getDecoder().decode(middle));
            } catch (AssertionError ex) {
                NwServerLogger.error("Base64 decode failed.");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_MIDDLE);
            } catch (Exception ex) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_MIDDLE);
            }

            Document doc;
            try {
                doc = Document.parse(decodedBytes);
                if (!doc.containsKey("NwJwt") || doc.getInteger("NwJwt") != JwtVersion.SEC_V2.value) {
                    String userName = doc.getString("username");
                    long time = doc.getLong("expiration", 0l);

                    if (time < System.currentTimeMillis()) {
                        NwServerLogger.trace(() -> "Expired refresh token: " + String.valueOf(time) + " Username: " + userName + " System time: " + System.currentTimeMillis() + " token: " + tokenIn.substring(0, 5));
                        // This exception is caught by the surrounding catch, so an expired V1
                        // payload ends in false.
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_TOKEN_WITH_DETAILS,
                                Long.toString(time),
                                Long.toString(System.currentTimeMillis()));
                    }
                }
            } catch (Exception ex) {
                NwServerLogger.info(() -> "Failed to check token: " + ex.getMessage(), ex);
                return false;
            }

            String tokenId;
            // The token ID claim is Tkn for SEC_V2 and tokenId otherwise.
            if (doc.containsKey("NwJwt") && doc.getInteger("NwJwt") == JwtVersion.SEC_V2.value) {
                tokenId = doc.getString("Tkn", "");
            } else {
                tokenId = doc.getString("tokenId", "");
            }
            if (StringUtils.isEmpty(tokenId)) {
                NwServerLogger.info(() -> "No token ID, token: " + tokenIn.substring(0, 5));
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.NO_TOKEN_ID_ERROR, tokenIn.substring(0, 5));
            } else if (badTokenCache.containsKey(tokenId)) {
                NwServerLogger.debug(() -> "Previously bad token - skipping reprocessing, token: " + tokenIn.substring(0, 5));
                return false;
            }
            return true;
        }
    }

    /**
     * Logs the server and user named in a rejected token's payload and, when add is true, caches
     * its token ID as bad. Errors are logged only.
     */
    private static void logDetails(final String tokenIn, boolean add) {
        if (tokenIn == null) {
            return;
        }
        String[] values = tokenIn.split("\\.");
        if (values == null || values.length < 3) {
            return;
        } else {
            String middle = values[1];
            if (StringUtils.isEmpty(middle)) {
                return;
            }
            try {
                String decodedBytes = new String(Base64.getDecoder().decode(middle));
                Document doc = Document.parse(decodedBytes);
                String tokenID;
                // The ID claim is chosen by which key is present rather than by version.
                if (doc.containsKey("Tkn")) {
                    tokenID = doc.getString("Tkn", "");
                } else {
                    tokenID = doc.getString("tokenId", "");
                }

                String server;
                String user;
                if (doc.containsKey("NwJwt") && doc.getInteger("NwJwt") == JwtVersion.SEC_V2.value) {
                    server = doc.getString("Svr");
                    user = doc.getString("Usr");
                } else {
                    server = doc.getString("server");
                    user = doc.getString("username");
                }
                NwServerLogger.trace(() -> "Bad refresh token server: " + server + " username: " + user);
                if (!StringUtils.isEmpty(tokenID) && add) {
                    badTokenCache.put(tokenID, tokenID);
                }
            } catch (Exception ex) {
                NwServerLogger.error("Failed to check token: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Builder-made handlers carry only the user name; every other field keeps its default.
     */
    private JwtTokenHandler(@NonNull final JwtTokenBuilder builder) {
        user = builder.user;
    }

    /**
     * {@code JwtTokenBuilder} is used to create an instance of the
     * {@code JwtTokenHandler} class.
     *
     * @see JwtTokenHandler
     */
    public static class JwtTokenBuilder {

        private String user;

        /**
         * Specifies the user of the handler.
         * <p>
         * @param user is the user name.
         * @return the builder object for reference to subsequently process or
         * reference
         */
        public JwtTokenBuilder user(@NonNull final String user) {
            this.user = user;
            return this;
        }

        /**
         * Returns an instance of the JwtTokenHandler.
         *
         * @return the instance
         */
        public JwtTokenHandler build() {
            return new JwtTokenHandler(this);
        }
    }
}
