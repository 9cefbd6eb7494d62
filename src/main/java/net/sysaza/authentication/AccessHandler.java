/*
 * Issues JwtTokenHandler tokens from several credential forms and checks them against zone
 * lockouts. Each path builds or refreshes the token first, then throws NwSysZoneStatusException
 * with the token's zone when ZoneStatusCacheManager reports a current or imminent lockout. Only
 * the header-based hasAccess also rejects blacklisted users, and it does so before the lockout
 * check. The refresh methods return nothing; they refresh the passed token and then check that
 * same object.
 */
package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.zonestatus.cache.NwSysZoneStatusException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AccessHandler
{
   /**
    * Shared instance; the class has no other fields.
    */
   public static final AccessHandler instance = new AccessHandler();

   private static void checkForCurrentOrImminentLockout(final JwtTokenHandler token) throws NwException
   {
      if (ZoneStatusCacheManager.isCurrentOrImminentLockout(token))
      {
         throw new NwSysZoneStatusException(NwSysZoneStatusException.ErrorCode.LOGIN_NOT_PERMITTED_DURING_LOCKOUT, token.getZone());
      }
   }

   public JwtTokenHandler hasAccess(final String authorizationHeader, boolean refresh, boolean allowlimited, String[] ips, boolean allowExpired
     , String request, JwtVersion versionIn )
     throws NwException
   {
      final JwtTokenHandler token = new JwtTokenHandler( authorizationHeader, refresh, allowlimited, ips, allowExpired,request ,versionIn);
      // Runs after construction, so token errors surface first; a blacklisted user fails with
      // INACTIVE_USER.
      checkUserBlacklist(token.getUser());
      checkForCurrentOrImminentLockout(token);
      return token;
   }

   private static void checkUserBlacklist( @NonNull final String user) throws NwException
   {
      if (UserBlacklistHandler.isUserBlackListed(user))
      {
         throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INACTIVE_USER);
      }
   }

   /**
    * Unlike the header-based overload, this one makes no blacklist check.
    */
   public JwtTokenHandler hasAccess(final String authCredentials, String request,String[] ips, JwtVersion versionIn )throws NwException {
      final JwtTokenHandler token = new JwtTokenHandler(authCredentials, request, ips, versionIn);
      checkForCurrentOrImminentLockout(token);
      return token;
   }

   public JwtTokenHandler hasAccess(final String userName, JwtVersion versionIn, String zone, String lifecycle, String tenant) throws NwException
   {
      final JwtTokenHandler token = new JwtTokenHandler(userName, versionIn, zone, lifecycle, tenant);
      checkForCurrentOrImminentLockout(token);
      return token;
   }

   public JwtTokenHandler hasAccess(final String request, String[] ips, JwtVersion versionIn )throws NwException {
      final JwtTokenHandler token = new JwtTokenHandler(request, ips, versionIn);
      checkForCurrentOrImminentLockout(token);
      return token;
   }

   public void refreshTokenPassReset(final JwtTokenHandler token, final String requestBody) throws NwException
   {
      // Passing true is the only difference from refreshToken, which passes false.
      token.refreshToken(requestBody, true);
      checkForCurrentOrImminentLockout(token);
   }

   public void refreshToken(@NonNull final JwtTokenHandler token, @NonNull final String requestBody) throws NwException
   {
      token.refreshToken(requestBody, false);
      checkForCurrentOrImminentLockout(token);
   }

   public void refreshTokenNoRequest(@NonNull final JwtTokenHandler token) throws NwException
   {
      // Same as refreshToken, but with a null request body.
      token.refreshToken(null, false);
      checkForCurrentOrImminentLockout(token);
   }
}
