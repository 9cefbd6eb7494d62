package net.sysaza.authentication;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.plivo.api.Plivo;
import com.plivo.api.models.message.Message;
import com.plivo.api.models.message.MessageCreateResponse;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.authorization.UserHandler;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.emaildomainmanagement.MailHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.MultiFactorHandler;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.PasswordHash;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Static helpers for password login, failure counting, source-IP checks, password reset and rules,
 * SMS delivery of codes, and multi-factor secret and device handling. All user lookups and updates
 * go through the CLOUDAUTH database with tenancy skipped, so user names are matched across every
 * tenant.
 */
public class AuthenticationHandler {

    /**
     * A remembered device lets a user skip MFA only while it is younger than this many days,
     * counted as whole days since DeviceAddedDate.
     */
    private static final int MAX_DAYS_TO_REMEMBER_DEVICE = 30; // max days to allow for skip MFA

    /**
     * Prefix match on the first IP of the list; an entry starting with either prefix counts as a
     * local connection and needs no MFA.
     */
    private static final String localIp = "0:0:0:0";
    private static final String localIp2 = "0.0.0.0";
    /**
     * Limit above which RecentFailures or MfaFailures block login (more than 10, so the 11th
     * failure locks). The same value also caps the length of the PriorPasswords and
     * MultiFactorDevices lists.
     */
    private static final int MAX_FAILED = 10;               // number of failed logins allowed
    /**
     * Field name of the MFA secret in the user document, also used as the key name when the secret
     * is encrypted and decrypted.
     */
    public static final String MFA_SECRET = "TwoFactorSecret";

    private static final String SSO_LOGIN_ONLY = "SsoLoginOnly";

    /**
     * The only non-letter, non-digit characters a new password may contain; any other such
     * character fails the rule check. Also passed into the error message so the user sees the
     * allowed set.
     */
    public static final String NW_ALLOWED_SPECIAL_CHARACTERS = "~!@#$%^&*()_+=-{}][|;<>?.,";

    private static Map.Entry<String, BdmType> userTableEntry = Map.entry("znwUsers", BdmType.CLOUDAUTH);
    private static final Map<String, NwDataFieldType> userFieldTypeMap = Map.of("UserName", NwDataFieldType.TEXT);

    // source of randomness for generated passwords and MFA secrets
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();


    /**
     * Only static members; not meant to be instantiated.
     */
    private AuthenticationHandler() {
    }

    /**
     * getUserRecord is used to get the Document for a login user
     *
     * @param userName      - the user name
     * @return User document
     * @throws NwException when there is a database error or invalid user
     */
    @NonNull
    public static Document getUserRecord(@NonNull String userName) throws NwException {

        // Rejects null and "" here, because the three-argument lookup would otherwise fall back to
        // filtering by a null nwId.
        if (StringUtils.isEmpty(userName)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.USER_NAME_EMPTY);
        }
        return getUserRecord(userName, null, true);
    }

    /**
     * getUserRecord is used to get the Document for a login user
     *
     * @param nwId          - the userkey
     * @return User document
     * @throws NwException when there is a database error or invalid user
     */
    public static @NonNull Document getUserRecordById(@NonNull String nwId) throws NwException {

        // Looks up by nwId and only returns an active user.
        return getUserRecord(null, nwId, true);
    }

    /**
     * SSO lookup also finds inactive users, but only returns one whose tenant stripe equals the
     * requested one; any other tenant is rejected.
     */
    public static Document getUserRecordSso(@NonNull String userName, @NonNull String tenantStripe) throws NwException {

        // Returns the first matching user. A non-empty user name takes priority and id is ignored;
        // otherwise the lookup filters by id. No match throws BAD_USER_CREDENTIALS, and any
        // database error is wrapped as ERROR_GETTING_USER_FROM_DB, so this never returns null.
        Document userDoc = getUserRecord(userName, null, false);
        if (StringUtils.equals(tenantStripe, userDoc.getString("nwTenantStripe"))) {
            return userDoc;
        }
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.REQUESTED_USER_WRONG_TENANT);
    }

    /**
     * getUserRecord is used to get the Document for a login user
     *
     * @param userName      - search for userName.
     * @param onlyActiveUser - boolean indicating that onlyActiveUser should be returned
     * @param id - the userKey
     * @return user document
     * @throws NwException if an invalid user, or if db error
     */
    public static @NonNull Document getUserRecord(@Nullable String userName, @Nullable String id, boolean onlyActiveUser)
        throws NwException {

        try (NwContext nwSysCtx = NwSystemContext.getBootStrapCtx();
             NwDbConnection nwDbConn = NwDbConnection.getConnection(nwSysCtx, BdmType.CLOUDAUTH, nwSysCtx.getZoneData())) {

            Document filterCriteria = new Document();

            if (!StringUtils.isEmpty(userName)) {
                // Case-insensitive match on the lower-cased name, so "Bob" and "bob" find the same
                // record.
                filterCriteria.put("UserName", new Document("$nocase", userName.toLowerCase()));
            } else {
                filterCriteria.put("nwId", id);
            }

            if (onlyActiveUser) {
                filterCriteria.put("Active", true);
            }

            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwSysCtx, UserHandler.getTableEntry())
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setFieldTypeMap(UserHandler.getFieldTypeMap()).setSkipTenancy(true)
                .setFilterCriteria(filterCriteria).build().execute(nwDbConn)) {

                if (resultSet.hasNext()) {
                    Document doc = resultSet.next();
                    // A user not yet marked IsConverted has its roles reshaped by the sub-table
                    // handler before the document is returned.
                    if (!doc.getBoolean("IsConverted", false)) {
                        UserSubTableHandler.slimeUserRoles(nwSysCtx, doc, 0);
                    }
                    return doc;
                }
            }

        } catch (Exception ex) {
            NwServerLogger.error(() -> "Error getting user from database:" + ex);
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.ERROR_GETTING_USER_FROM_DB);
        }

        // Reached only when the query succeeded but found no row; reported as bad credentials so a
        // caller cannot tell an unknown user from a wrong password.
        NwServerLogger.trace(() -> "User does not exist: " + userName);
        throw new NwSysAuthenticationException( NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);
    }

    /**
     * insertUserRecord inserts a data record into the database.  This is a low level method that's
     * called with an open connection.  THIS CALL SHOULD NOT BE USED
     * OUTSIDE THIS CLASS!!
     *
     * @param connection - database connection.
     * @param doc        - document to be placed in the database.
     * @throws NwException on db error.
     */
    public static void insertUserRecord(NwDbConnection connection, Document doc, String tenantID) throws NwException {

        if (connection == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INSERT_USER_NULL_CONNECTION);
        }
        if (doc == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INSERT_USER_NULL_DOC);
        }
        if (StringUtils.isEmpty(tenantID)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INSERT_USER_NULL_TENANT_ID);
        }

        try {
            // Stamps the tenant stripe on the insert, then writes the stripe and the generated
            // nwId back into the caller's doc, because the roles insert that follows reads them
            // from there.
            NwDbInsertResult insert = new NwDbInsertStatementLowLevelBuilder(connection.getCtx(), userTableEntry, doc)
                .setTenantStripe(tenantID).build().execute(connection);

            doc.put("nwTenantStripe", tenantID);  // add tenent
            doc.put("nwId", insert.getNwId());   // user id.

            UserSubTableHandler.insertRolesTable(connection, doc);

            // The check comes after the roles insert, so a zero-row user insert may already have
            // written roles before failing. Every failure, including this one, is rethrown wrapped
            // as INSERT_USER_EXCEPTION.
            if (insert.getNumberOfRecordsInserted() != 1) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INSERT_USER_ERROR);
            }

        } catch (Exception ex) {
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.INSERT_USER_EXCEPTION);
        }
    }

    /**
     * updateUserRecord update (patch) a new document. This call overrides the generic immutable fields
     * so that things like password can be updated
     *
     * @param user - user name. Used for lookup.
     * @param doc  - doc to update with
     * @throws NwException on db exception.
     */
    public static void updateUserRecord(String user, Document doc) throws NwException {

        // Patches by case-insensitive user name across all tenants. The commit happens before the
        // row count is checked, so a zero-row update commits and is then rolled back and reported
        // as UPDATING_USER_RECORD_FAILED. A null user throws before the query runs.
        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), BdmType.CLOUDAUTH,
            NwSystemContext.getSysCtx().getZoneData())) {

            try {
                NwDbUpdateResult nwDbUpdate;
                try {
                    Document query = new Document();
                    query.put("UserName", new Document("$nocase", user.toLowerCase()));
                    // Only the fields present in doc are changed. A field put with a null value is
                    // written as null, which is how callers clear devices, secrets and accounts.
                    nwDbUpdate = new NwDbUpdateStatementLowLevelBuilder(nwDbConn.getCtx(), userTableEntry, doc)
                        .setSkipTenancy(true).setPatchMode(true).setFilterCriteriaAndFieldMap(query, userFieldTypeMap).build()
                        .execute(nwDbConn);
                } catch (NwException ex) {
                    NwServerLogger.trace(() -> "GET Users Cannot connect to Database: " +
                        ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
                    ex.addFormattedErrorMessage(NwSysAuthenticationErrorCode.DB_CONNECTION_ERROR);
                    throw ex;
                }

                // Only NwException triggers the rollback; other runtime exceptions propagate with
                // the connection closed by try-with-resources.
                nwDbConn.commit();

                if (nwDbUpdate == null || nwDbUpdate.getNumberOfRecordsUpdated() == 0) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.UPDATING_USER_RECORD_FAILED);
                }
            } catch (NwException ex) {
                nwDbConn.rollback();
                throw ex;
            }
        }
    }

    /**
     * setFailures sets failure counts for an account. Success resets recentFailures count to 0.
     * More than 10 password resets cause the user to be disabled.
     *
     * @param user              - name of the user, used for lookup
     * @param success           - true = a successful login.
     * @param reset             - true if password was reset for this login attempt.
     * @param isMfa             - true if mfa failure, false if normal.
     */
    public static void setFailures(String user, Document fullDoc, boolean success, boolean reset, boolean isMfa) {

        // Test users and a missing document never have their counters changed or get disabling
        // emails.
        if (fullDoc == null || fullDoc.getBoolean("TestUser", false)) {
            return;
        }

        // get current counts - all are integer
        int recentFailure = fullDoc.getInteger("RecentFailures", 0);
        int resetCount = fullDoc.getInteger("ResetCount", 0);
        int mfaCount = fullDoc.getInteger("MfaFailures", 0);

        // if all are zero and no reset and presumably success - fast exit to save an update.
        if ((recentFailure == 0) && (mfaCount == 0) && (!reset) && (success)) {
            return;
        }

        // now determine what we need to do and do it
        if (!success) {
            // recent failure is incremented by 1
            if (!isMfa) {
                // A failure only counts against its own kind: a password failure never touches
                // MfaFailures, and an MFA failure never touches RecentFailures.
                recentFailure++;
            } else {
                mfaCount++;
            }
        } else {
            // else success. Set counters to zero.
            if (!isMfa) {
                recentFailure = 0;
            } else {
                mfaCount = 0;
            }

            // A reset login clears both failure counters and adds one to ResetCount. A normal
            // success zeroes ResetCount, so only consecutive resets add up.
            if (reset) {
                // if reset: increase reset count.
                resetCount++;
                mfaCount = 0;
                recentFailure = 0;

            } else {
                // this was a success, not a password reset, so we reset.
                resetCount = 0;
            }
        }

        // make update document
        Document newDoc = new Document();
        newDoc.put("RecentFailures", recentFailure);
        newDoc.put("ResetCount", resetCount);
        newDoc.put("MfaFailures", mfaCount);

        // The 11th reset in a row deactivates the account (resetCount > 10).
        if (resetCount > 10) {
            newDoc.put("Active", false); // too many resets - mark the account as inactive.
        }

        // Prior values come from fullDoc, the state before this call, so the thresholds below fire
        // only on a crossing. Example: RecentFailures going 10 to 11 sends the email once; 11 to
        // 12 does not.
        int priorFailures = fullDoc.getInteger("RecentFailures", 0);
        int priorMfaFailures = fullDoc.getInteger("MfaFailures", 0);

        // send email logins if needed.  (One time only triggered for 10 password or mfa failures)
        try {

            // if counts above the limit were just cleared, or the account was just deactivated,
            // clear the stored device.
            if ((priorFailures > MAX_FAILED && newDoc.getInteger("RecentFailures", 0) == 0)
                || (priorMfaFailures > MAX_FAILED && newDoc.getInteger("MfaFailures", 0) == 0)
                || !newDoc.getBoolean("Active", true) && fullDoc.getBoolean("Active", false)) {

                newDoc.put("MultiFactorDevice", null);
            }

            // Written before any email is sent, so a failed send is only logged and the counters
            // still persist. A failed update is logged and swallowed; this method never throws.
            updateUserRecord(user, newDoc);
            if ((priorFailures <= MAX_FAILED && newDoc.getInteger("RecentFailures", 0) > MAX_FAILED)
                || (priorMfaFailures <= MAX_FAILED && newDoc.getInteger("MfaFailures", 0) > MAX_FAILED)) {

                String body = "Your account has been disabled due to excessive login failures - please reset your password.";

                try {
                    // The address is the user's (newDoc holds only the counters).
                    MailHandler.sendAuthEmail(fullDoc.getString("EmailAddress"), "Nextworld Account Disabled", body);
                } catch (NwException ex) {
                    NwServerLogger.error(() -> "Failed to send email: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                }
            }

            // Fires only on the transition from active to inactive in this call.
            if (!newDoc.getBoolean("Active", true) && fullDoc.getBoolean("Active", false)) {
                String body = "Your account has been disabled due to excessive password resets - please contact your administrator.";

                try {
                    MailHandler.sendAuthEmail(fullDoc.getString("EmailAddress"), "Nextworld Account Disabled", body);
                } catch (NwException ex) {
                    NwServerLogger.error(() -> "Failed to send email: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                }

            }
        } catch (NwException ex) {
            NwServerLogger.error(() -> "Failed to update recentFailures - Users.", ex);
        }
    }

    /**
     * setExternalAccount sets the external account config for a user
     *
     * @param newAccount   - new account info to set (or null to clear it)
     * @param username     - name of the user, used for lookup
     * @throws NwException when there is a database error or invalid user
     */
    public static void setExternalAccount(String username, Document newAccount) throws NwException {

        // A null account clears ExternalAccounts entirely. Otherwise only service and refreshToken
        // are copied over, and any other fields in newAccount are dropped.
        Document updateDoc = new Document();
        if (newAccount == null) {
            updateDoc.put("ExternalAccounts", null);
            updateUserRecord(username, updateDoc);
            return;
        }

        try {
            Document exAccount = new Document();
            exAccount.put("service", newAccount.getString("service"));
            exAccount.put("refreshToken", newAccount.getString("refreshToken"));
            updateDoc.put("ExternalAccounts", exAccount);
            updateUserRecord(username, updateDoc);

        } catch (NwException ex) {
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.INVALID_EXTERNAL_ACCOUNT);
        }
    }

    /**
     * Accepts a plain IPv4 or IPv6 address, or one written with a /24 or /96 suffix. Other prefix
     * lengths fail validation.
     */
    public static boolean isValidIP (String ip) {

        ip = StringUtils.replaceOnce(ip, "/24", "");
        ip = StringUtils.replaceOnce(ip, "/96", "");
        return isValidIPv4(ip) || isValidIPv6(ip);
    }

    /**
     * Any exception from the validator counts as invalid.
     */
    private static boolean isValidIPv4 (String ip) {
        try {
            return InetAddressValidator.getInstance().isValidInet4Address(ip);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isValidIPv6 (String ip) {
        try {
            return InetAddressValidator.getInstance().isValidInet6Address(ip);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * checkIPs does a IP check for an account. The trustMode is for allowing IP addresses that match
     * the white list to be valid for all login purposes.
     *
     * @param user        - name of the user, used for logging
     * @param whiteListIps - list of white listed IP addresses for tenant
     * @param ips         - IP address as list [ip, forwards, interface]
     * @param trustmode   - if true, a white list match returns immediately
     * @return - true if user does NOT require MFA, false if MFA required.
     * @throws NwException if a failed IP check.
     */
    public static boolean checkIPs(String user, List<String> whiteListIps, String[] ips, boolean trustmode) throws NwException {

        // establish for log what we have and then we need to check the IP's. This opts out
        // "0.0.0.0" addresses and local address of the direct connection.

        NwServerLogger.verbose(() -> "Incoming IP's: " + ips);

        if (ips == null || whiteListIps == null) {
            return false;
        } else {
            boolean found = false;
            for (int i = 0; i < ips.length; i++) {
                String entry = ips[i];
                if ((i == 0) && ((StringUtils.startsWith(entry, localIp)) || (StringUtils.startsWith(entry, localIp2)))) {
                    return true;
                }   // no mfa for local

                // found stays true once any entry has matched, so outside trust mode a match on
                // any entry satisfies the check below.
                found = checkSingleIP(whiteListIps, entry) || found;
                if ((found) && (trustmode)) {
                    return true; // we have a match, we're done.
                }
            }

            // if there ARE tenant IPs defined, and there was no match, and trust mode is off
            // throw a bad user error - nothing else is needed.

            if ((whiteListIps.stream().anyMatch(AuthenticationHandler::isValidIP)) && (!found) && (!trustmode)) {
                NwServerLogger.trace(() -> "Invalid source IP for user.  IP address: " + ips[0] + "/" + ips[1] +
                    " is not allowed. User: " + user);
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVALID_IP_SOURCE);
            }

            return false;
        }
    }

    /**
     * Compares the first six of eight colon-separated groups as text, which is a /96 match.
     * Compressed forms with "::" do not split into 8 groups and always fail, and "0db8" does not
     * equal "db8".
     */
    private static boolean isIpV6InRange(String ipRange, String ipToCheck) {

        String[] valuesRange = ipRange.split(":");
        String[] valuesCheck = ipToCheck.split(":");

        if (valuesRange.length != 8 || valuesCheck.length != 8) {
            return false;
        } else {
            for (int x = 0; x < 6; x++) {
                if (!StringUtils.equals(valuesRange[x], valuesCheck[x])) {
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean checkSingleIP(List<String> ipList, String ipIn) {

        if (StringUtils.isEmpty(ipIn)) {
            return false;
        }

        for (String listEntry : ipList) {
            NwServerLogger.verbose(() -> "Tenant IP: " + listEntry);
            String entry = listEntry;

            if (StringUtils.endsWith(entry, "/24")) {
                entry = StringUtils.replaceOnce(entry, "/24", "");

                if (isValidIPv4(entry)) {
                    try {
                        SubnetUtils utils = new SubnetUtils(entry, "255.255.255.0");
                        utils.setInclusiveHostCount(true);
                        SubnetUtils.SubnetInfo info = utils.getInfo();

                        if (info.isInRange(ipIn)) {
                            return true;
                        }
                    } catch (Exception e) {
                        NwServerLogger.error(() -> "Failed to check CIDR24 address: ", e);
                    }
                }
            }

            // A /96 entry that is valid IPv6 returns true on a range match; after a miss, later
            // whitelist entries are still checked. Entries with no suffix need an exact string
            // match.
            if (StringUtils.endsWith(entry, "/96")) {
                entry = StringUtils.replaceOnce(entry, "/96", "");

                if (isValidIPv6(entry) && isIpV6InRange(entry, ipIn)) {
                    return true;
                }
            } else if (StringUtils.equals(entry, ipIn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * resetPassword is used to generate a new 8 character string password.
     *
     * @param loginUsername - the user name to reset
     * @param newPwd - new password to set. If null, use the generator.
     * @return - newPwd if set or new password. (May not return NULL)
     * @throws NwException - on a db error or invalid user
     */
    public static String resetPassword(String loginUsername, String newPwd) throws NwException {

        // Throws for an unknown or inactive user; the null branch below cannot be reached.
        Document userDoc = getUserRecord(loginUsername);

        String pwd;
        String encPwd;

        if (userDoc == null) {
            NwServerLogger.trace(() -> "Invalid user for password reset.");
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_FOR_PASSWORD_RESET);
        }

        // reset is true only for a generated password, which is also what marks
        // RequiredPasswordChange and counts as a reset. A password supplied by the caller skips
        // both.
        boolean reset = false;
        // if call included a new password we only hash it
        if (newPwd == null) {
            reset = true;

            // Draws from code points 48 to 122 filtered to letters and digits, then upper-cases
            // the result. Example: 8 characters from A–Z and 0–9.
            RandomStringGenerator generator = new RandomStringGenerator.Builder()
                .withinRange(48, 122)
                .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
                .usingRandom(SECURE_RANDOM::nextInt).build();

            pwd = generator.generate(8).toUpperCase(); // string of characters.

            try {
                encPwd = PasswordHash.getSaltedHash(pwd);
            } catch (Exception ex) {
                NwServerLogger.error(() -> "Unable to reset / hash pwd: " + ex.getMessage(), ex);
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESET_PASSWORD_ERROR);
            }

        } else {
            try {
                pwd = newPwd;
                encPwd = PasswordHash.getSaltedHash(pwd);

            } catch (Exception ex) {
                NwServerLogger.error(() -> "Unable to reset / hash pwd: " + ex.getMessage(), ex);
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESET_PASSWORD_ERROR);
            }

            // If we made it to this point, check password against allowed rules for tenant
            checkPassword(userDoc, newPwd, encPwd, true);
        }

        if (StringUtils.isAnyEmpty(pwd, encPwd)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESET_TO_BLANK_PASSWORD);
        }

        // initialize document to update db with
        Document updateDoc = new Document();

        // build document to update this password
        List<Document> pwdList = userDoc.getDocumentList("PriorPasswords");

        if (pwdList == null) {
            pwdList = new ArrayList<>();
        }
        pwdList.add(new Document("Password", encPwd)); // include the new password.

        // Keeps the newest 10 hashes, with the new one appended last, regardless of the tenant's
        // PriorMemory.
        while (pwdList.size() > AuthenticationHandler.MAX_FAILED) {
            pwdList.remove(0);
        }

        // reset the remembered devices along with the password
        updateDoc.put("MultiFactorDevices", null);
        updateDoc.put("RequiredPasswordChange", reset);
        updateDoc.put("Password", encPwd);
        updateDoc.put("PwdLastChanged", NwDateUtils.toISODateTime(new Date()));
        updateDoc.put("PriorPasswords", pwdList);

        updateUserRecord(loginUsername, updateDoc);

        return pwd;
    }

    /**
     * Maps the tenant's required character classes to the error code listing them. Lower case is
     * always required, but no code names it.
     */
    static NwSysAuthenticationErrorCode getPasswordErrorCode(boolean special, boolean upper, boolean number) {

        NwSysAuthenticationErrorCode errorCode;
        if (special && upper && number) {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_MISSING_SPECIAL_CHARACTER_AND_NUMBER_AND_UPPER_CASE;

        } else if (special && upper) {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_MISSING_SPECIAL_CHARACTER_AND_UPPER_CASE;

        } else if (special && number) {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_MISSING_SPECIAL_CHARACTER_AND_NUMBER;

        } else if (special) {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_MISSING_SPECIAL_CHARACTER;

        } else if (upper && number) {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_MISSING_NUMBER_AND_UPPER_CASE;

        } else if (upper) {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_MISSING_UPPER_CASE;

        } else if (number) {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_MISSING_NUMBER;

        } else {
            errorCode = NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK;
        }

        return errorCode;
    }

    private static void ensurePasswordFollowsTenantRules(String password, CloudTenants tenant) throws NwException {

        int minlen = tenant.getMinLenPwd();
        boolean special = tenant.getRequireSpecial();
        boolean upper = tenant.getRequireUpper();
        boolean number = tenant.getRequireNumber();

        // A tenant minimum outside 4–15 falls back to 4, not to the nearest bound. Example: 20
        // becomes 4.
        if ((minlen < 4) || (minlen > 15))
            minlen = 4;

        NwSysAuthenticationErrorCode password_err_code = getPasswordErrorCode(special, upper, number);

        if (password.length() < minlen) {
            throw new NwSysAuthenticationException(password_err_code, String.valueOf(minlen), NW_ALLOWED_SPECIAL_CHARACTERS);
        }

        boolean hasSpecial = false;
        boolean hasUpper = false;
        boolean hasLower = false;
        boolean hasNumber = false;

        if (password.length() >= minlen) {
            for (int i = 0; i < password.length(); i++) {
                // Special characters are tested first, then digit, upper and lower. A character in
                // none of these, such as a space or a non-listed symbol, rejects the password
                // outright.
                if (NW_ALLOWED_SPECIAL_CHARACTERS.indexOf(password.charAt(i)) != -1) {
                    hasSpecial = true;
                } else if (Character.isDigit(password.charAt(i))) {
                    hasNumber = true;
                } else if (Character.isUpperCase(password.charAt(i))) {
                    hasUpper = true;
                } else if (Character.isLowerCase(password.charAt(i))) {
                    hasLower = true;
                } else {
                    throw new NwSysAuthenticationException(password_err_code, String.valueOf(minlen), NW_ALLOWED_SPECIAL_CHARACTERS);
                }
            }

            // Passes when every required class is present and at least one lower-case letter
            // exists, whatever the tenant settings.
            if (!((special && !hasSpecial) || (upper && !hasUpper) || (number && !hasNumber) || (!(hasLower)))) {
                return;
            }

            throw new NwSysAuthenticationException(password_err_code, String.valueOf(minlen), NW_ALLOWED_SPECIAL_CHARACTERS);
        }
    }

    /**
     * checkPassword checks password validity.
     *
     * @param userDoc - portion of user doc for checking
     * @param password - password from client
     * @param encrypted - hashed new password, or null to skip the rule and reuse checks
     * @param allowExpired - boolean - if false, expiration matters
     * @throws NwException is password is bad or other error.
     */
    protected static void checkPassword(Document userDoc, String password, String encrypted, boolean allowExpired)
        throws NwException {

        if (userDoc == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.CHECK_PWD_NULL_DOC);
        }

        // single sign on users may not use passwords
        boolean ssoLogin = userDoc.getBoolean(SSO_LOGIN_ONLY, false);
        if (ssoLogin) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_ONLY_USER_ATTEMPTED_PASSWORD_CHANGE);
        }

        // A missing stripe loads the tenant for "".
        String tenantStripe = userDoc.getString("nwTenantStripe", "");
        CloudTenants tenant = CloudTenants.createTenants(tenantStripe);

        // check for password expiration if needed.  (change frequency > 0)
        int changeFreq = tenant.getChangeFrequency();
        if (changeFreq > 0) {

            Date lastChanged = NwDateUtils.toDateTime(userDoc.getString("PwdLastChanged"));

            if ((lastChanged != null) && (!userDoc.getBoolean("TestUser", false))) {
                // should be last changed + change frequency. Expire it if frequency < today
                int daysApart = (int) ((new Date().getTime() - lastChanged.getTime()) / (1000 * 60 * 60 * 24));

                // skip reset for test users and users flagged to skip password reset.
                if ((Math.abs(daysApart) > changeFreq) && (!allowExpired) &&
                    (!userDoc.getBoolean("SkipPasswordReset", false))) {

                    NwServerLogger.trace(() -> "PasswordChangeRequired - expired");
                    // Expiry only flags the caller's userDoc and is not written to the database
                    // here. A missing or unparsable PwdLastChanged never expires.
                    userDoc.put("RequiredPasswordChange", true);
                }
            }
        }

        // A null hash means a login check; tenant rules and reuse are only enforced for a new
        // password.
        if (encrypted == null) return;

        ensurePasswordFollowsTenantRules(password, tenant);

        // check prior password memory, prevent reuse.
        int numOldPasswordsToRemember = tenant.getPriorMemory();
        boolean preventReuse = tenant.getPreventReuse();

        // old passwords memory.
        List<Document> pwdList = userDoc.getDocumentList("PriorPasswords");
        if ((pwdList != null) && preventReuse) {

            // remove items if necessary.
            while (!pwdList.isEmpty() && (pwdList.size() > numOldPasswordsToRemember)) {
                pwdList.remove(0);
            }

            // don't use encrypted value it will never be right
            for (Document entry : pwdList) {
                // Compares plain text to each stored salted hash; comparing two salted hashes
                // would never match.
                if (!StringUtils.isEmpty(DataUtils.getDocString(entry, "Password", ""))) {
                    if (PasswordHash.check(password, DataUtils.getDocString(entry, "Password", ""))) {
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.PASSWORD_TOO_WEAK_RECENTLY_USED);
                    }
                }
            }
        }
    }

    /**
     * sendOneTimeSMSCodeToUser sends the current Multi Factor code to the user's mobile device
     *
     * @param doc  - portion of user doc for the user logging in
     * @param code - the code generated for the login call
     * @param mobile - the mobile phone number we are sending to
     * @throws NwException for a db error or invalid user
     */
    static void sendOneTimeSMSCodeToUser(Document doc, String code, String mobile) throws NwException {
        sendOneTimeSMSCodeToUser(doc, code, mobile, false);
    }

    /**
     * With retrySms, picks SMS2 or SMS3 at random, falling back to the primary SMS server when the
     * chosen one is not configured. The server name decides the provider by substring, and any
     * other name goes through AWS SNS. Every failure, including a missing server, is wrapped as
     * FAILED_TO_SEND_SMS.
     */
    static void sendOneTimeSMSCodeToUser(Document doc, String code, String mobile, boolean retrySms) throws NwException {

        if (doc == null) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SMS_NULL_DOC);
        }

        // A server with no system user configured cannot send codes at all.
        String systemUser = CloudServers.createSvrDetails(ConfigProperties.getServerId()).getSystemUser();
        if (StringUtils.isEmpty(systemUser)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SYSTEM_USER_EMPTY, ConfigProperties.getServerId());
        }

        try {

            try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
                String smsServerName = nwCtx.getZoneData().getServerByType("SMS");
                if (retrySms) {
                    String smsServer2;

                    if(Math.random() < 0.5) {
                        smsServer2 = nwCtx.getZoneData().getServerByType("SMS2");
                    } else {
                        smsServer2 = nwCtx.getZoneData().getServerByType("SMS3");
                    }

                    if (!StringUtils.isEmpty(smsServer2)) {
                        smsServerName = smsServer2;
                    }
                }

                if (StringUtils.isEmpty(smsServerName)) {
                    NwServerLogger.error(() -> "No SMS server configured for zone: " + nwCtx.getZone());
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.UNABLE_TO_SEND_CODE, nwCtx.getZone());
                }

                CloudServers smsServer = CloudServers.createSvrDetails(smsServerName);

                // An empty mobile argument falls back to the stored MobileNumber.
                if (StringUtils.isEmpty(mobile)) {
                    mobile = DataUtils.getDocString(doc, "MobileNumber", "");
                }

                NwServerLogger.trace(() -> "Sending SMS code to user: " + doc.getString("UserName"));

                if (StringUtils.containsIgnoreCase(smsServerName, "plivo")) {
                    sendPlivoSms(smsServer, mobile, code);
                } else if (StringUtils.containsIgnoreCase(smsServerName, "twilio")) {
                    sendTwilioSms(smsServer, mobile, code);
                } else if (StringUtils.containsIgnoreCase(smsServerName, "bandwidth")) {
                    sendBandwidthSms(smsServer, mobile, code);
                } else {
                    sendAwsSms(smsServer, mobile, code);
                }
            }

        } catch (Exception ex) {
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.FAILED_TO_SEND_SMS);
        }
    }

    private static void sendAwsSms(CloudServers server, String phoneNumber, String code) throws NwException {
        try {
            if (StringUtils.isEmpty(phoneNumber)) {
                return;
            }
            // Strips every non-digit and prefixes "+", so the stored number must already include
            // the country code. Example: "1 (555) 010-0199" becomes "+15550100199".
            phoneNumber = "+" + phoneNumber.replaceAll("\\D", "");

            // create credentials using basic AWS credentials
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(server.getAuthKey(), server.getAuthSecret());

            // create an SNS client
            AmazonSNS snsClient = AmazonSNSClient.builder()
                .withRegion(server.getS3Region())
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();

            // publish the code message
            Map<String, MessageAttributeValue> smsAttributes = new HashMap<>();

            PublishResult result = snsClient.publish(new PublishRequest()
                .withMessage(code + " is your Nextworld verification code.")
                .withPhoneNumber(phoneNumber)
                .withMessageAttributes(smsAttributes));

            String mobile = phoneNumber;
            NwServerLogger.trace(() -> "SMS AWS message sent - ID: " + result.getMessageId() + " Mobile: " + mobile);

        } catch (Exception ex) {
            NwServerLogger.error(() -> "code send failed: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.CODE_SEND_FAILED);
        }
    }

    /**
     * Posts JSON to path + authKey + "/messages". getAuthSecret is sent as the Basic credential as
     * is, so it must already be encoded. Only HTTP 201 counts as sent, and the number is not
     * normalized.
     */
    private static void sendBandwidthSms (CloudServers server, String phoneNumber, String code) throws NwException {

        try {
            // start up rest client - make a request to post a new message.
            String id = server.getAuthKey();
            String url = server.getPath();
            String fullurl = url + id + "/messages";

            try {
                Client client = ClientBuilder.newClient();
                WebTarget target = client.target(fullurl);

                Document docbody = new Document();
                docbody.put("text", code + " is your Nextworld verification code.");
                docbody.put("to", phoneNumber);
                docbody.put("from", "5555550100"); // there's an address for this, verify it's needed.

                String body = docbody.toJson();
                String header = "Basic " + server.getAuthSecret();

                try (Response response = target.request(MediaType.APPLICATION_JSON).header("Authorization", header)
                    .post(Entity.entity(body, MediaType.APPLICATION_JSON), Response.class)) {

                    String toNumber = phoneNumber;
                    NwServerLogger.trace(() -> "SMS bandwidth message sent - ID: " + response.toString() + " Mobile: " + toNumber);

                    // The status exception is caught and wrapped again by the enclosing handlers,
                    // so it surfaces as CODE_SEND_FAILED either way.
                    if (response.getStatus() != 201) {
                        NwServerLogger.error(() -> "code send failed: " + response.toString());
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.CODE_SEND_FAILED, response.toString());
                    }
                }

            } catch (Exception ex) {
                NwServerLogger.error(() -> "code send failed: " + ex.getMessage(), ex);
                throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.CODE_SEND_FAILED);
            }

        } catch (Exception ex) {
            NwServerLogger.error(() -> "code send failed: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.CODE_SEND_FAILED);
        }
    }

    /**
     * A null phone number fails with an exception here, unlike the AWS and Plivo paths, which
     * return silently when it is empty.
     */
    private static void sendTwilioSms(CloudServers server, String phoneNumber, String code) throws NwException {

        try {
            phoneNumber = "+" + phoneNumber.replaceAll("\\D", "");

            // start up rest client - make a request to post a new message.

            // verify JSON versu MULTIPART. That's there desired body content type.
            // can be JSON also.
            String key = server.getAuthKey();
            String secret = server.getAuthSecret();
            String url = server.getPath();
            // The sender number is stored in the server record's S3 region field.
            String fromNumber = server.getS3Region();  // get from number from ??
            String fullurl = url + key + "/Messages";

            Client client = ClientBuilder.newClient();
            WebTarget target = client.target(fullurl);

            MultivaluedMap<String, String> docbody = new MultivaluedHashMap<>();
            docbody.add("Body", code + " is your Nextworld verification code.");
            docbody.add("To", phoneNumber);
            docbody.add("From", fromNumber);

            // we use the base-64 encoded version of this.
            String header = "Basic " + NwUtilities.encodeVersion(key + ":" + secret);

            try (Response response = target.request()
                .accept(MediaType.APPLICATION_JSON)
                .header("Content-Type", "application/x-www-form-url-encoded")
                .header("Authorization", header)
                .post(Entity.form(docbody), Response.class)) {

                String toNumber = phoneNumber;
                NwServerLogger.trace(() -> "SMS twilio message sent - ID: " + response.toString() + " Mobile: " + toNumber);

                // Anything other than HTTP 201 Created counts as a failed send.
                if (response.getStatus() != 201) {
                    NwServerLogger.error(() -> "code send failed: " + response.toString());
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.CODE_SEND_FAILED, response.toString());
                }
            }

        } catch (Exception ex) {
            NwServerLogger.error(() -> "code send failed: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.CODE_SEND_FAILED);
        }
    }

    private static void sendPlivoSms(CloudServers server, String phoneNumber, String code) throws NwException {
        try {
            if (StringUtils.isEmpty(phoneNumber)) {
                return;
            }
            String message = code + " is your Nextworld verification code.";
            phoneNumber = "+" + phoneNumber.replaceAll("\\D", "");

            String key = server.getAuthKey();
            String secret = server.getAuthSecret();
            // Plivo.init sets process-wide credentials, so concurrent sends through different
            // servers can use each other's keys.
            Plivo.init(key, secret);

            String fromNumber = server.getS3Region();  // get from numnber from ??

            MessageCreateResponse response = Message.creator(
                fromNumber,
                Collections.singletonList(phoneNumber),
                message
            ).create();

            String mobile = phoneNumber;
            NwServerLogger.trace(() -> "SMS plivo message sent - ID: " + response + " Mobile: " + mobile);

        } catch (Exception ex) {
            NwServerLogger.error(() -> "code send failed: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.CODE_SEND_FAILED);
        }
    }

    /**
     * setupNewPhone is used when a user needs to setup multi factor auth
     *
     * @param jwt         - user for whom to setup MFA
     * @param mobile      - new mobile phone
     * @param code        - multi factor auth code (if following initial check)
     * @param device      - device signature to lock to.
     * @param appOnly     - boolean - if true, this is an app-only setup
     * @param forceEmail  - boolean - if true, no SMS is sent and registration is reported as required
     * @throws NwException - for a db error or invalid user
     */
    public static void setupNewPhone(JwtTokenHandler jwt, String mobile, String code, String device, boolean appOnly, boolean forceEmail)
        throws NwException {

        // Without a code, creates a secret if needed and sends the current code, unless forceEmail
        // is set, which throws REGISTRATION_REQUIRED before any SMS. The code goes to the new
        // mobile, not the stored one. With a code, verifies it against the stored secret before
        // saving the number.
        Document doc = getUserRecord(jwt.getUser());
        if (StringUtils.isEmpty(code)) {
            Object useSecret;
            if (secretIsEmpty(doc.get(MFA_SECRET))) {
                useSecret = resetMfaSecret(doc, false);
            } else {
                useSecret = doc.get(MFA_SECRET);
            }

            List<String> codes = getOneTimeSMSCode(useSecret, false);
            if (forceEmail) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_MFA_CODE_REGISTRATION_REQUIRED);
            }

            sendOneTimeSMSCodeToUser(doc, codes.get(0), mobile);

        } else {
            // check secret and set it.
            List<String> codes = getOneTimeSMSCode(doc.get(MFA_SECRET), true);
            if (!codes.contains(code)) {
                NwServerLogger.trace(() -> "Invalid Multi Factor code.");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_MFA_CODE_INVALID_MULTI_FACTOR_CODE);
            }

            // update user record with new phone number and MFA type
            Document newDoc = new Document();
            newDoc.put("TwoFactorAuth", true);
            newDoc.put("MobileNumber", mobile);

            if (appOnly) {
                newDoc.put("MfaType", "APP");
            } else {
                newDoc.put("MfaType", "SMS");
            }

            updateUserRecord(jwt.getUser(), newDoc);

            if (!StringUtils.isEmpty(device)) {
                // addDevice gets the document read before the update; it only reads
                // MultiFactorDevices from it.
                addDevice(jwt.getUser(), device, doc);
            }

            // resend a token with new device now attached.
            Document userDoc = getUserRecord(jwt.getUser()); // need to re-read the database
            if (!userDoc.getBoolean("RequiredPasswordChange", false)) {
                jwt.setType(false);
                jwt.setPwdChange(false);

            } else {
                jwt.setType(true);
                jwt.setPwdChange(true);
            }

            AccessHandler.instance.refreshTokenNoRequest(jwt);
        }
    }

    // *****************************************************************************************
    // * Below here are multi-factor authentication related operations                         *
    // *****************************************************************************************

    /**
     * getOneTimeSMSCode returns current, previous or future code for MFA processing
     *
     * @param secretIn - String with current key
     * @param prior - boolean, if true, get prior key as well - else current and following.
     * @return - code
     * @throws NwException  if unable to calculate code, or error
     */
    static List<String> getOneTimeSMSCode(Object secretIn, boolean prior) throws NwException {

        // An empty secret throws when asking for current codes but returns an empty list when
        // prior is true, so verification simply fails. All errors, including the two thrown here,
        // are rewrapped as ERROR_GENERATING_MFA_CODE.
        String secret;
        try {
            if (secretIsEmpty(secretIn)) {
                if (!prior) {
                    NwServerLogger.error(() -> "Invalid code request for non-prior - blank secret");
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_CODE_REQUEST_SECRET_EMPTY);
                } else {
                    return new ArrayList<>();
                }
            }

            secret = getMFASecretValue(secretIn);
            if (StringUtils.isEmpty(secret)) {
                NwServerLogger.error(() -> "Invalid secret not a string: " + secret);
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_CODE_REQUEST_SECRET_INVALID);
            }

            return MultiFactorHandler.generateCurrentNumber(secret, prior);

        } catch (Exception ex) {
            NwServerLogger.error(() -> "Invalid secret not a string: " + ex.getMessage(), ex);
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.ERROR_GENERATING_MFA_CODE);
        }
    }

    /**
     * A plain String is returned as is; any other stored form is decrypted under the MFA_SECRET
     * key. A null input throws NullPointerException.
     */
    public static String getMFASecretValue(Object secretIn) throws NwException {
        String secret;

        if (secretIn.getClass() == String.class) {
            secret = (String) secretIn;
        } else {
            secret = EncryptData.getDecryptedValue(MFA_SECRET, secretIn, null);
        }

        return secret;
    }

    /**
     * addDevice adds a device to the devices collection for the user.
     *
     * @param deviceSig - device signature
     * @param userDoc - user document
     * @param loginUsername - string
     * @throws NwException for db errors
     */
    static void addDevice(String loginUsername, String deviceSig, Document userDoc) throws NwException {

        // A known device only has its date refreshed, so the 30-day window restarts. A new device
        // is appended, and the oldest are dropped beyond 10. The whole list is written back.
        List<Document> mfadev = userDoc.getDocumentList("MultiFactorDevices");

        boolean skip = false;
        if (mfadev != null) {
            for (Document entry : mfadev) {
                if (StringUtils.equals(entry.getString("MultiFactorDevice"), deviceSig)) {
                    entry.put("DeviceAddedDate", NwDateUtils.toISOSimpleDate(new Date()));
                    skip = true;
                }
            }
        }

        if (!skip) {
            Document deviceDoc = new Document();
            deviceDoc.put("MultiFactorDevice", deviceSig);
            deviceDoc.put("DeviceAddedDate", NwDateUtils.toISOSimpleDate(new Date()));

            if (mfadev == null) {
                mfadev = new ArrayList<>();
            }

            mfadev.add(deviceDoc);

            while (mfadev.size() > MAX_FAILED) {
                mfadev.remove(0);
            }
        }

        updateUserRecord(loginUsername, new Document("MultiFactorDevices", mfadev));
    }

    /**
     * userMaySkipMultiFactorOnThisDevice checks if current device was added for the user within the
     * last MAX_DAYS_TO_REMEMBER_DEVICE days
     *
     * @param device - device signature
     * @param doc - user document
     * @return true if MFA may be skipped on this device
     */
    static boolean userMaySkipMultiFactorOnThisDevice(Document doc, String device) {

        // if the device is in the list for this user and was added recently enough, skip mfa.

        long MILLISECONDS_IN_DAY = 86400000L;
        List<Document> mfadev = doc.getDocumentList("MultiFactorDevices");

        try {

            if (mfadev != null) {
                for (Document entry : mfadev) {
                    if (StringUtils.equals(entry.getString("MultiFactorDevice"), device)) {
                        // An unparsable or missing date throws inside the try, so the device
                        // simply is not trusted.
                        Date deviceage = NwDateUtils.toDateTime(entry.getString("DeviceAddedDate")); // take it as a date and see how old it is.

                        long daysApart = (new Date().getTime() - deviceage.getTime()) / MILLISECONDS_IN_DAY;
                        // abs lets a date in the future still count as recent.
                        if (Math.abs(daysApart) < MAX_DAYS_TO_REMEMBER_DEVICE) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return false;
            }

        } catch (Exception ex) {
            NwServerLogger.error(() -> "Failed to check device age: " + ex.getMessage(), ex);
            return false;
        }
    }


    /**
     * checkMultiFactor is used to generate and send Multi Factor code to a user's mobile device,
     * or to verify a received code.
     *
     * @param mfacode - if this is the response to MFA, this string is non-null and correct.
     * @param tenantRequiresMultiFactor - boolean, true if multi factor is required for this tenant.
     * @param userDoc - portion of user doc for the user logging in
     * @param device - code received from user - if present - user device is logged.
     * @param loginUsername - user name.
     * @throws NwException if unable to generate code, or invalid code, or a code was sent and is now required.
     *
     * @return true if multi factor must be set up for the user, otherwise false.
     *
     */
    static boolean checkMultiFactor(boolean tenantRequiresMultiFactor, Document userDoc, String loginUsername,
                                           String mfacode, String device, boolean smsRequest, boolean emailRequest)
        throws NwException {

        return checkMultiFactor(tenantRequiresMultiFactor, userDoc, loginUsername, mfacode, device, smsRequest, emailRequest, false);
    }

    /**
     * Returns true only when MFA must be set up. Returns false for a skipped device, a verified
     * code, or no MFA needed. Throws MULTI_FACTOR_REQUIRED after sending a code, or
     * BAD_MFA_CODE_INCORRECT_CODE on a bad code.
     */
    static boolean checkMultiFactor(boolean tenantRequiresMultiFactor, Document userDoc, String loginUsername,
        String mfacode, String device, boolean smsRequest, boolean emailRequest, boolean retrySms) throws NwException {

        if ((userDoc.getBoolean("TwoFactorAuth", false)) &&
            (!StringUtils.isEmpty(DataUtils.getDocString(userDoc, "MobileNumber", "")))) {

            // mfa used at all?
            if (StringUtils.isEmpty(mfacode)) {
                Object secret;

                if (secretIsEmpty(userDoc.get(AuthenticationHandler.MFA_SECRET))) {
                    secret = resetMfaSecret(userDoc, false);
                } else {
                    secret = userDoc.get(AuthenticationHandler.MFA_SECRET);
                }

                // The code is generated even when the device will skip MFA, because generating
                // first ensures the secret is valid.
                List<String> codes = getOneTimeSMSCode(secret, false);
                boolean skipMultiFactor = false;

                if (device != null) {
                    skipMultiFactor = userMaySkipMultiFactorOnThisDevice(userDoc, device);
                }

                if (skipMultiFactor) {
                    return false;
                }

                NwServerLogger.trace(() -> "MFA Code required - sending code");
                // SMS is sent unless only email was requested. An explicit SMS request, MfaType
                // SMS, or an unset MfaType sends it; APP users get no SMS.
                if ((!emailRequest || smsRequest) &&
                    (StringUtils.equals(userDoc.getString("MfaType"), "SMS") ||
                        smsRequest || StringUtils.isEmpty(userDoc.getString("MfaType")))) {

                    sendOneTimeSMSCodeToUser(userDoc, codes.get(0), null, retrySms);
                }

                if (emailRequest) {
                    MailHandler.sendAuthEmail(userDoc.getString("EmailAddress"), "Nextworld MultiFactor Code",
                        "Your code is: " + codes.get(0));
                }

                NwServerLogger.trace(() -> "MFA Code required - code sent");
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MULTI_FACTOR_REQUIRED);

            } else {
                // got a MFA code - verify it. If code is bad we will advance the failed login count.
                List<String> codes = getOneTimeSMSCode(userDoc.get(MFA_SECRET), true);
                if (!codes.contains(mfacode)) {

                    // Records an MFA failure; a later login with more than 10 MfaFailures is
                    // refused by authenticate.
                    setFailures(loginUsername, userDoc, false, false, true);

                    NwServerLogger.trace(() -> "---- Login failure: " + loginUsername);
                    NwServerLogger.trace(() -> "MFA failure - Received Code: " + mfacode);
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_MFA_CODE_INCORRECT_CODE);

                } else {
                    // code OK - save device ID if present
                    setFailures(loginUsername, userDoc, true, false, true);

                    if (device != null) {
                        addDevice(loginUsername, device, userDoc);
                    }
                }

                return false; // return success
            }

        } else {
            // mobile is not defined, but needed.

            if ((tenantRequiresMultiFactor || userDoc.getBoolean("RequireTwoFactor", false)) ||
                ((userDoc.getBoolean("TwoFactorAuth", false)) &&
                    (StringUtils.isEmpty(DataUtils.getDocString(userDoc, "MobileNumber", "")) ||
                        secretIsEmpty(userDoc.get(AuthenticationHandler.MFA_SECRET))))) {

                // No MFA setup - make it happen. Migration of user.
                resetMfaSecret(userDoc, true);

                // MFA required, but not set up - we return true, so calling code will force setup.
                return true;
            }
        }

        return false;
    }

    /**
     * A String is empty when it is ""; an encrypted Document is empty when it lacks the inner
     * TwoFactorSecret key. Null or any other type counts as empty.
     */
    public static boolean secretIsEmpty (Object secretIn) {
        if (secretIn instanceof String) {
            return StringUtils.isEmpty((String) secretIn);
        } else if (secretIn instanceof Document secretDoc) {
            return !secretDoc.containsKey(MFA_SECRET);
        }

        return true;
    }

    /**
     * resetMfaSecret is used to generate a new master secret (mfaSecret) for a user that needs MFA codes generated.
     * On a full reset the mobile number and the devices associated with the user are cleared as well.
     *
     * @param userDoc - portion of user doc for the user logging in (note this field is upserted)
     * @param fullReset - (boolean) if true, resets users devices and clears the mobile number
     * @return - String secret code
     * @throws NwException - for a db error or invalid user
     */
    public static String resetMfaSecret(Document userDoc, boolean fullReset) throws NwException {

        // there is a single secret for each user.

        RandomStringGenerator generator = new RandomStringGenerator.Builder()
            .withinRange(48, 122)
            .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
            .usingRandom(SECURE_RANDOM::nextInt).build();

        // 10 letters or digits, Base32-encoded to a 16-character secret. Example: 10 bytes are 80
        // bits, which is 16 five-bit characters with no padding.
        String mfaSecret = generator.generate(10); // shorter secret.

        Base32 codec = new Base32();
        String finalSecret = new String(codec.encode(mfaSecret.getBytes()));

        // The secret is stored encrypted, but the plain Base32 value is returned so the caller can
        // generate a code straight away.
        Document newDoc = new Document("TwoFactorSecret", EncryptData.genEncryptedValue("TwoFactorSecret", finalSecret));
        if (fullReset) {
            newDoc.put("MultiFactorDevices", null);
            newDoc.put("MobileNumber", null);
        }

        updateUserRecord(userDoc.getString("UserName"), newDoc);
        return finalSecret;
    }

    /**
     * authenticate is used to verify a user if user does not have a saved device. This is a low level
     * function.  If there is a good tokens and device signature, this function is usually not called.
     *
     * @param loginUsername - user name
     * @param pwd - password
     * @param allowExpired - boolean - if true, allow expired password.
     * @param userDoc - user document.
     * @return - document.
     * @throws NwException if unable to generate code, or other error.
     */
    static Document authenticate(Document userDoc, String loginUsername, String pwd, boolean allowExpired)
        throws NwException {

        // we ensure user is OK
        if (userDoc == null) {
            // A null document is looked up again, which throws for an unknown or inactive user
            // instead of returning null.
            userDoc = getUserRecord(loginUsername);
        }

        boolean failed = false;
        if (userDoc != null) {

            // single sign on users may not log in with a password
            boolean ssoLogin = userDoc.getBoolean(SSO_LOGIN_ONLY, false);
            if (ssoLogin) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_ONLY_USER_ATTEMPTED_PASSWORD_LOGIN);
            }

            if (StringUtils.isEmpty(userDoc.getString("Password"))) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.AUTHENTICATE_ATTEMPTED_WITH_BLANK_PASSWORD);
            }

            try {
                // failed marks the checks' own exceptions so they pass through unchanged. Any
                // other exception, such as from PasswordHash, is turned into BAD_USER_CREDENTIALS.
                if (!userDoc.getBoolean("Active", false)) {
                    failed = true;
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INACTIVE_USER);

                } else {
                    // The lockout is checked before the password, so a locked account is refused
                    // even with the right password, and its failure count does not rise further.
                    if (userDoc.getInteger("RecentFailures", 0) > MAX_FAILED ||
                        userDoc.getInteger("MfaFailures", 0) > MAX_FAILED) {
                        failed = true;
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.TOO_MANY_FAILURES);
                    }

                    String stored = userDoc.getString("Password");

                    // check hashed pwd
                    if (!PasswordHash.check(pwd, stored)) {
                        setFailures(loginUsername, userDoc, false, false, false);
                        NwServerLogger.trace(() -> "---- Login failure - invalid password: " + loginUsername);
                        failed = true;
                        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);

                    } else {
                        // A correct password clears RecentFailures and ResetCount, but leaves
                        // MfaFailures alone.
                        setFailures(loginUsername, userDoc, true, false, false);
                    }
                }

            } catch (Exception ex) {
                if (!failed) {
                    throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);
                } else {
                    throw ex;
                }
            }

            // user and password OK, check expiration unless allowExpired is true; does not check
            // password rules or prior password memory.
            checkPassword(userDoc, pwd, null, allowExpired);
            return userDoc;

        } else {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);
        }
    }

}
