/*
 * Collects the string keys and numeric limits that the authentication code shares: short claim
 * names for version-2 tokens, longer ones for version-1 tokens, request argument names for each
 * version, auth-state keys and token header values. The private constructor prevents instances.
 * Public members are open to other packages; protected ones are reachable only from this package.
 */
package net.sysaza.authentication;

public class AuthConstants
{
   private AuthConstants()
   {
   }

   public static final String JWT_VERSION = "NwJwt";
   /**
    * TYPE_V2 uses the custom key tpe; the next three use the standard JWT registered claim names
    * iss, exp and iat.
    */
   public static final String TYPE_V2 = "tpe";
   public static final String ISSUER_V2 = "iss";
   public static final String EXPIRATION_V2 = "exp";
   public static final String TOKENCREATED_V2 = "iat";
   /**
    * V2 keys are short mixed-case strings compared exactly, while the V1 keys further down use
    * full words, e.g. TOKENID_V2 is "Tkn" but TOKENID_V1 is "tokenId".
    */
   public static final String TOKENID_V2 = "Tkn";
   public static final String FORCELOG_V2 = "Log";
   public static final String MFASECRET_V2 = "Mfa";
   public static final String LIFE_V2 = "Lfe";
   public static final String USERNAME_V2 = "Usr";
   public static final String TENANT_V2 = "Tnt";
   public static final String ZONE_V2 = "Zn";
   public static final String APIZONE_V2 = "ApZn";
   public static final String ORGNWID_V2 = "Org";
   public static final String TRXNORGNWID_V2 = "TOrg";
   public static final String OVERRIDEORGNWID_V2 = "OOrg";
   public static final String COMPANY_V2 = "Co";
   public static final String TRXNCOMPANY_V2 = "TCo";
   public static final String OVERRIDECOMPANY_V2 = "OCo";
   public static final String DIRNWID_V2 = "Dir";
   public static final String TENANTDESC_V2 = "TnDs";
   public static final String TENANTDOMAIN_V2 = "TnDm";
   public static final String NWID_V2 = "NwId";
   public static final String ALLOWROLESELECTION_V2 = "RlSl";

   public static final String NWSERVER_V2         = "Svr";
   public static final String REPORTINGSERVER_V2  = "RSvr";
   public static final String NOTIFICATIONSERVER_V2  = "NSvr";
   public static final String CLIENTPATH_V2 = "ClPt";
   public static final String CLIENTURL_V2  = "ClUr";
   public static final String ISDEBUGUSER_V2 = "DbgUsr";
   public static final String DISABLELOGINHIST_V2 = "DisLH";
   public static final String DEFAULTTHEME_V2 = "Thm";
   public static final String CLIENTSWITCHES_V2 = "Clt";
   public static final String LIFECYCLEPICKER_V2 = "LfPk";
   public static final String ZONEPICKER_V2 = "ZnPk";
   public static final String ROLEPICKER_V2 = "RlPk";
   public static final String ENTERPRISESEARCH_V2 = "EnSrc";
   public static final String EXTERNALACCOUNTS_V2 = "ExAc";
   public static final String USERSETTINGS_V2 = "UsSt";
   public static final String LANGUAGECODE_V2 = "Lng";
   public static final String COUNTRYCODE_V2 = "Ctr";
   public static final String LANGUAGETAG_V2 = "LngTg";
   public static final String TIMEZONE_V2 = "TmZn";

   public static final String  ROLES_V2 = "Rls";
   public static final String  LIMITED_V2 = "lim";
   public static final String  NAMESPACE_V2 = "NmSp";
   public static final String  SECZONE_V2 = "ScZn";
   public static final String  LINKOBJECT_V2 = "Lnk";
   public static final String  FORCEHANGE_V2 = "PwCh";
   public static final String  MULTIFACTORFORCE_V2 = "MfFr";
   public static final String  REFRESHNOACTIVITY_V2 = "RfAc";
   public static final String  ISREPORTING_V2 = "IsRpt";
   public static final String  LB_VERSION_V2 = "crel";
   public static final String  FORCEZONEPICKER_V2 = "FrcZne";
   public static final String  SSO_V2 = "sso";

   public static final String  UICONFIGPROFILE_V2 = "uiProf";

   /**
    * Version-1 claim keys; EXPIRATION_V1 and EXPIRES_V1 are separate keys, and EXPIRATION_V1 has
    * the same string as ARG_EXPIRATION_V1.
    */
   public static final String  TOKENID_V1 = "tokenId";
   public static final String  EXPIRATION_V1 = "expiration";
   public static final String  EXPIRES_V1 = "expires";
   public static final String  TOKENCREATED_V1 = "timestamp";
   public static final String USERNAME_V1 = "username";
   public static final String  SERVER_V1 = "server";
   public static final String  ORGUNIT_V1 = "OrgUnitNwId";
   public static final String  TRXN_ORGUNIT_V1 = "TxnOrgUnitNwId";
   public static final String  OVR_ORGUNIT_V1 = "OverrideOrgUnitNwId";
   public static final String  COMPANY_V1 = "CompanyNwId";
   public static final String  TRXN_COMPANY_V1 = "TxnCompanyNwId";
   public static final String  OVR_COMPANY_V1 = "OverrideCompanyNwId";
   protected static final int KEY_SIZE = 2048;
   /**
    * 60 seconds times 1000 milliseconds.
    */
   protected static final int ONE_MINUTE_IN_MILLIS = 60000;
   /**
    * 60 × ONE_MINUTE_IN_MILLIS. The int holds it, but products grow fast: 24 hours is 86,400,000
    * ms and fits, while 1000 hours would be 3,600,000,000 and overflow int.
    */
   protected static final int ONE_HOUR_IN_MILLIS = 3600000;

   protected static final int REFRESH_COUNTER = 24;
   /**
    * Refresh hours range from 1 to 24; REFRESH_COUNTER has the same value, 24, as
    * MAX_REFRESH_HOURS but is a separate constant.
    */
   protected static final int MIN_REFRESH_HOURS = 1;
   protected static final int MAX_REFRESH_HOURS = 24;

   /**
    * Version-1 argument names are lowercase, e.g. "lifecycle", while their version-2 counterparts
    * below are capitalised, e.g. "Lifecycle".
    */
   protected static final String ARG_LIFECYCLE_V1 = "lifecycle";
   protected static final String ARG_ZONE_V1 = "zone";
   protected static final String ARG_TIMEOUT_V1 = "timeout";
   protected static final String ARG_EXPIRATION_V1 = "expiration";
   protected static final String ARG_DEVICE_V1 = "Device";
   protected static final String ARG_ROLES_V1 = "roles";
   protected static final String ARG_LINKID_V1 = "linkid";
   protected static final String ARG_LIFECYCLE_V2 = "Lifecycle";

   protected static final String ARG_OVERRIDES_V2 = "ResetOverrides";

   protected static final String ARG_ZONE_V2 = "Zone";
   protected static final String ARG_TIMEOUT_V2 = "Timeout";
   protected static final String ARG_EXPIRATION_V2 = "Expiration";
    
   /**
    * Same string as ARG_DEVICE_V1, so the device argument has the same name in both versions; this
    * one is public.
    */
   public  static final String ARG_DEVICE_V2 = "Device";
   protected static final String ARG_ROLES_V2 = "Roles";

   protected static final String ARG_LINKID_V2 = "LinkID";
   public  static final String ARG_FORCEEMAIL_V2 = "ForceEmail";
   public  static final String ARG_FORCESMS_V2 = "ForceSms";
   public  static final String ARG_RETRY_V2 = "Retry";
   public  static final String ARG_APPONLY_V2 = "MfaAppOnly";
   public  static final String ARG_RESETMFA_V2 = "ResetMfa";
   public  static final String ARG_FETCHCLIENTSWITCHES_V2 = "FetchClientSwitches";
   /**
    * Also the data key of BlackListedUser.userName, so changing it changes that stored field's
    * key.
    */
   public  static final String USER_NAME = "UserName";

   /**
    * Auth-state keys, kept protected for use inside this package.
    */
   protected static final String AUTH_STATE_SERVERONLY = "ServerOnly";
   protected static final String AUTH_STATE_AUTHID = "AuthId";
   protected static final String AUTH_STATE_SERVERID = "ServerIdentifier";
   protected static final String AUTH_STATE_STATE = "znwAuthState";
   protected static final String AUTH_STATE_INTKEY = "IntKey";
   protected static final String AUTH_STATE_TOKENEXPIRATION = "TokenExpiration";

   /**
    * The trailing space is part of the value; it is the HTTP Bearer scheme prefix that comes
    * before the token in an Authorization header.
    */
   protected static final String BEARER_AND_SPACE = "Bearer ";
   /**
    * JWT is the standard token type value.
    */
   protected static final String TOKEN_TYPE = "JWT";
   protected static final String ISSUER_TEXT = "nw";
}
