package net.sysaza.authorization;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authentication.UserBlacklistHandler;
import net.sysaza.authorization.NwSysAuthorizationException.ErrorCode;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.emaildomainmanagement.MailHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.PasswordHash;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Handles inserts, updates, deletes and deactivation of znwUsers records.
 *
 */
public class UserHandler implements SystemLibraryMethod{
	public static final String	EXPLICIT_ZONES_KEY	= "ExplicitZones";
	public static final String ALLOWED_ZONES_KEY = "AllowedZones";
	public static final String ACTIVE_KEY = "Active";
	public static final String LAST_LOGIN = "LastLoginDateTime";
	public static final String	USER_NAME	= "UserName";
	
	private static final Pattern EMAIL_ONLY_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);		
	private static final String LOWERCASE_AND_NO_SPECIAL_CHARS_REGEX = "[a-z0-9._\\-&&[^A-Z]\\S]";	
	private static final String USERS_TABLE = "znwUsers";
	
	private static final BdmType USERS_TABLE_TYPE = BdmType.CLOUDAUTH;
	private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(USERS_TABLE, USERS_TABLE_TYPE);
	private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
			UserHandler.USER_NAME, NwDataFieldType.TEXT,
			"nwTenantStripe", NwDataFieldType.TEXT,
			"nwId", NwDataFieldType.ID,
			UserHandler.ACTIVE_KEY, NwDataFieldType.TRUEFALSE,
			UserHandler.LAST_LOGIN, NwDataFieldType.DATETIME);
	private static final String SSO_LOGIN_ONLY = "SsoLoginOnly";

	// source of randomness for temporary passwords
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	

	public UserHandler() { 
	}
	
	@Override
	public Collection<MethodType> getTypes() {
		final List<MethodType> result  = new ArrayList<>(4);
		result.add(MethodType.ZNWUSERS_INSERT);
		result.add(MethodType.ZNWUSERS_UPDATE);
		result.add(MethodType.ZNWUSERS_DELETE);
		result.add(MethodType.DEACTIVATE_USER);
		return result;
	}


	@Override
	public Document execute(final MethodType type, final NwContext nwCtxIn, final Document inDoc) throws NwException {
		// The copied context is built from the caller's user, lifecycle, zone and tenant, so these
		// writes commit on their own and the try block closes it.
		try (NwContext nwCtx = new NwUserContextBuilder(nwCtxIn.getUser())
				.setLifecycle(nwCtxIn.getLifecycle())
				.setZone(nwCtxIn.getZone())
				.setTenant(nwCtxIn.getTenant()).build()) {
			// Read before any branch runs, because the update path may overwrite IsActivation in
			// the document when no roles are present.
			final boolean isActivation = inDoc.getBoolean("IsActivation", false);
			if (type == MethodType.ZNWUSERS_INSERT) {
				//Validate and create new userRecord to be inserted to db.
				znwInsertUser(nwCtx, inDoc);	
			} else if (type == MethodType.ZNWUSERS_UPDATE) {			
				// Records carrying a historical user name are read-only, so any update to them is
				// refused before anything is fetched.
				if(!StringUtils.isEmpty(inDoc.getString("HistoricalUserName"))) {
					throw new NwSysAuthorizationException(ErrorCode.INVALID_ACTION_HIST_USER, "modify");
				}	
				
				//This enforces a user needs a role to be active.
				if (!inDoc.containsKey("AssignedRoles") || inDoc.getDocumentList("AssignedRoles").isEmpty()) {
					//If no roles found, set active to false.
					inDoc.put(ACTIVE_KEY, false);
					inDoc.put("IsActivation", false);
					throw new NwSysAuthorizationException(ErrorCode.USER_NO_ROLES);
				}
					
				final Document originalDoc = getRecordBeforeUpdate(nwCtx, inDoc); //fetch user record prior to updating.
				// A stored record without a tenant stripe falls back to the current tenant, so it
				// passes the check below.
				final String userTenant = originalDoc.getString("nwTenantStripe", nwCtx.getTenant());
				if(!StringUtils.equals(userTenant, nwCtx.getTenant())) {
					throw new NwSysAuthorizationException(ErrorCode.TENANT_MISMATCH, nwCtx.getTenant(), userTenant);
				}
				
				//Check if username is allowed and validate userName changes.
				try {
					usernameEnforcementCheck(nwCtx, inDoc);	
				} catch (NwSysAuthorizationException e) {
					if (!StringUtils.equalsIgnoreCase(originalDoc.getString(UserHandler.USER_NAME), inDoc.getString(UserHandler.USER_NAME)))
						throw e;
				}
				blockManualPasswordReset(inDoc); //check if user is trying to change password. 
				checkChangedEmail(inDoc, originalDoc);  //check if the email is being changed by the user and notify old email.
				checkChangedSsoLoginFlag(inDoc, originalDoc);
				
				// PasswordReset may have been set just above by checkChangedSsoLoginFlag, so this
				// read has to come after that call.
				final boolean isReset = inDoc.getBoolean("PasswordReset", false); //check if this is a password reset.
				if (!isReset) {
					NwServerLogger.info(() -> "Updating user record - not a reset");
					updateUserRecord(nwCtx, inDoc, isActivation);
				} else {
					// The clear password is kept only in memory for the email; the document
					// carries only its salted hash.
					String pwd = createCredentials(inDoc); //create new credentials, requiring change of password.
					NwServerLogger.info(() -> "Updating user record - is reset");
					updateUserRecord(nwCtx, inDoc, isActivation);
					// The email goes out only after the update succeeds, so no credentials are
					// sent for a record that was never saved.
					sendCredentials(inDoc, pwd, isActivation); //send credentials via email to user.
				}				
			} else if (type == MethodType.ZNWUSERS_DELETE) {
				deleteHistoricalUsers(nwCtx, inDoc);
			} else if (type == MethodType.DEACTIVATE_USER) {
				deactivateUserRecord(nwCtx, inDoc);
			}
			nwCtx.commit();
			return inDoc;
		}		
	}	
	/**
	 * Will handle insertion of new users to db. Recalls the methods needed to create a new user.
	 * @param nwCtx context.
	 * @param inDoc info to be inserted under znwUsers.
	 * @throws NwException can be thrown if any failure occurs.
	 */
	public static void znwInsertUser(final NwContext nwCtx, final Document inDoc) throws NwException {
		// New users always start inactive, whatever the caller supplied.
		inDoc.put(ACTIVE_KEY, false);
		usernameEnforcementCheck(nwCtx, inDoc);
		blockManualPasswordReset(inDoc);
		createCredentials(inDoc);
		insertUserRecord(nwCtx, inDoc);
	}
	
	public static void deleteHistoricalUsers(final NwContext nwCtx, final Document inDoc) throws NwException {
		final List<Document> childrenRecords = inDoc.getDocumentList("HistoricalUsersList");

		// nothing to delete when no historical users list is given
		if (childrenRecords == null) {
			return;
		}
		
		// Commits on this connection directly rather than through the caller's context commit.
		final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, USERS_TABLE_TYPE);
		final List<String> childrenList = new ArrayList<>();

		for (Document child : childrenRecords) {
			childrenList.add(child.getString(UserHandler.USER_NAME));
		}
		new NwDbDeleteStatementHighLevelBuilder(nwCtx, USERS_TABLE)
			.setFilterCriteria(new Document(UserHandler.USER_NAME, new Document("$in", childrenList)))
			.build()
			.execute(connect);

		connect.commit();
	}

	/**
	 * Will return the table and type of znwUsers
	 * @return table and type.
	 */
	public static Map.Entry<String, BdmType> getTableEntry() {
		return TABLE_ENTRY;
	}
	
	public static String getTableName() {
		return USERS_TABLE;
	}
	
	public static BdmType getUsersTableType() {
		return USERS_TABLE_TYPE;
	}
	
	public static Map<String, NwDataFieldType> getFieldTypeMap() {
		return FIELD_TYPE_MAP;
	}
	
	/**
	 * Validate that if the username must be the email of the user, then it is
	 * in fact the email of the user. If  the username is not required to be the
	 * email of the user then check if: (1) username is equal to email and (2) 
	 * if username is only lowercase and no spec. characters. 
	 * @param nwCtx needed for checking if email is required as username.
	 */
	private static void usernameEnforcementCheck(final NwContext nwCtx, Document inDoc) throws NwSysAuthorizationException {
		// The name is lowercased before any check, so the rules below only ever see lowercase
		// input.
		if (inDoc.getString("UserName") != null)
			inDoc.put("UserName", inDoc.getString("UserName").toLowerCase());
		
		boolean onlyEmail = nwCtx.getTenantData().getRequireEmailUsername();
		String username = inDoc.getString("UserName");

		// When the tenant requires email usernames, an empty username is let through without a
		// format check.
		if (onlyEmail) {// only email allowed as username
			if (!StringUtils.isEmpty(username)) {
				Matcher matcher = EMAIL_ONLY_REGEX.matcher(username);
				if (!matcher.find()) { //onlyEmail && not a validemailmatch)
					throw new NwSysAuthorizationException(ErrorCode.USERNAME_ERROR, username);
				}
			}
		} else {//check the username has: (1) no uppercase letters 
			   //(2) and allow email.
			Matcher matcher = EMAIL_ONLY_REGEX.matcher(username);
			// Anything left after removing the allowed characters means the name holds other
			// characters. It is still accepted if it is a full email address.
			if(!StringUtils.isEmpty(username.replaceAll(LOWERCASE_AND_NO_SPECIAL_CHARS_REGEX, "")) && !matcher.find()) {
				throw new NwSysAuthorizationException(ErrorCode.USERNAME_ERROR_LC, username);
			}
		}
	}
	
	/**
	 * Check that the user is not trying to manually modify the password.
	 * @throws NwSysAuthorizationException if a password other than the mask is supplied.
	 */
	private static void blockManualPasswordReset(final Document inDoc) throws NwSysAuthorizationException {
		final String passwordCheck = inDoc.getString("Password");
		// The mask sent back by the UI, six asterisks, counts as "unchanged". An empty value is
		// also accepted.
		if (!StringUtils.isEmpty(passwordCheck) && !StringUtils.equals("******", passwordCheck)) {
			throw new NwSysAuthorizationException(ErrorCode.PASSWORD_RESET);
		}
	}
	 
	/**
	 * If the user is required to reset password, then create a temporary password for first login.
	 * @param inDoc contains info on passwordReset and ssoLogin for user.
	 * @throws NwSysAuthorizationException if hashing algo fails.
	 */
	private static String createCredentials(final Document inDoc) throws NwSysAuthorizationException{	
		final boolean ssoLogin = inDoc.getBoolean("SsoLoginOnly", false);
		// SSO-only users get no password, so the returned empty string is what sendCredentials
		// expects for them.
		if (ssoLogin) {
			inDoc.put("RequiredPasswordChange", false);
			inDoc.put("PasswordReset", false);
			return "";
		} else{
			
			// The range '1' to 'z' filtered to letters and digits leaves out '0', which matches
			// the note in the emails. The upper-casing below then removes lowercase letters.
			final RandomStringGenerator generator = new RandomStringGenerator.Builder()
					.withinRange('1', 'z')
					.filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
					.usingRandom(SECURE_RANDOM::nextInt)
					.build();
			// The result is seven characters, for example "A7K2QZ9".
			final String pwd = generator.generate(7).toUpperCase();
		
			try {
				inDoc.put("Password", PasswordHash.getSaltedHash(pwd));
			} catch (Exception ex) {
				NwServerLogger.error("Failed to hash password: " + ex.getMessage());
				throw new NwSysAuthorizationException(ErrorCode.SEC_HASH_ERROR);
			}
			inDoc.put("RequiredPasswordChange", true);		
			return pwd;
		}
	}
	
	/**
	 * Inserts a new user into the DB.
	 * @param nwCtx The context in which we work.
	 * @param inDoc The info that need to be inserted.
	 * @throws NwException Thrown if we fail to talk to db.
	 */
	private static void insertUserRecord(final NwContext nwCtx, final Document inDoc) throws NwException {
		// A 2FA secret is never accepted on insert.
		inDoc.remove("TwoFactorSecret");
		inDoc.put("IsConverted", true);
		final NwInsert insert = new NwInsert(nwCtx, USERS_TABLE, null, inDoc, null);
		insert.insert();
	}
	
	/**
	 * Send the credentials or the activation notice to the user by email.
	 * @param inDoc contains info on user.
	 * @param password dummy password created for first time login
	 * @param isActivation whether the user was deactivated and is now getting reactivated.
	 * @throws NwException if email failed to send.
	 */
	private static void sendCredentials(final Document inDoc, final String password, final boolean isActivation) throws NwException {
		final boolean ssoLogin = inDoc.getBoolean("SsoLoginOnly", false);
		final String username = inDoc.getString(UserHandler.USER_NAME);
		final String email = inDoc.getString("EmailAddress");

		if (isActivation && !ssoLogin) {
			final String body = "Your Nextworld user account has been activated. Below are your login credentials. You will be required to change your password when logging in for the first time.\n"
					+ " \n  \nYour username is: " + username + "  \nYour password is: " + password
					+ "\n \n NOTE: This password will not contain the number zero, as to not confuse it with the letter 'O' ";
			MailHandler.sendAuthEmail(email, "Welcome!", body);
			
		} else if (ssoLogin) {
			if (!StringUtils.isEmpty(password))
				throw new NwSysAuthorizationException(ErrorCode.SSO_LOGIN_PASSWORD_SHOULD_BE_EMPTY);
			
			final String body = "Your Nextworld user account has been activated. You may now login to Nextworld using your organization's authentication provider.\n"
					+ " \n   \nYour username is: " + username;
			MailHandler.sendAuthEmail(email, "Welcome!", body);
			
		} else {
			final String body = "A password change has been requested on your behalf. Navigate to Nextworld in your browser"
					+ " and use the temporary password below to login. Upon logging in you will be asked"
					+ " to enter a new password of your choice.\n \n" + "Temporary password: " + password
					+ "\n \n NOTE: This password will not contain the number zero, as to not confuse it with the letter 'O' ";
			MailHandler.sendAuthEmail(email, "Nextworld Password Reset", body);
		}
	}
	
	/**
	 * Get the current user record stored in db before update.
	 * @param nwCtx in which we work.
	 * @param updatedDoc user record that will be updated in db.
	 * @return queried user record.
	 * @throws NwException if the user could not be fetched.
	 */
	private static Document getRecordBeforeUpdate(NwContext nwCtx, final Document updatedDoc) throws NwException {				
		try (NwFetch fetch = new NwFetch(nwCtx, USERS_TABLE)) {
			final MultivaluedMap<String, String> map = new MultivaluedHashMap<>();
			map.add("nwId", updatedDoc.getString("nwId"));
			final QueryGenerator query = new QueryGenerator(nwCtx, map, true, USERS_TABLE);
			fetch.setQuery(query);
			fetch.fetch();
			final List<Document> data = fetch.getjsonDataList();
			if (data.isEmpty())
				throw new NwSysAuthorizationException(
						NwSysAuthorizationException.ErrorCode.USER_REC_FETCH_FAIL);
			return data.get(0);
		}		
	}
	
	/**
	 * Checks if the user changed their email on their user record, if so dispatch email
	 * to old email informing them, that a change was made.
	 * @param updatedDoc user record to be updated.
	 * @param originalDoc current user record in db.
	 * @throws NwException can be thrown if the email fails to send.
	 */
	private static void checkChangedEmail(Document updatedDoc, Document originalDoc) throws NwException {		
		final String newEmail = updatedDoc.getString("EmailAddress");
		final String firstName = updatedDoc.getString("FirstName");
		final String priorEmail = originalDoc.getString("EmailAddress");
		if (!StringUtils.equals(newEmail, priorEmail)) {
			final String body = "Hello " + firstName + ", your email has been changed and we wanted to make sure this wasn't a "
					+ "mistake. \n\nThe new email we were given is: " + newEmail
					+ ". \n\nIf this change is not what you were expecting, please contact your administrator "
					+ "right away.";
			MailHandler.sendAuthEmail(priorEmail, "Nextworld Email Change",
					body);
		}
	}
	
	/**
	 * If SsoLoginOnly was turned off for an active user, request a password reset;
	 * if it was turned on, clear the password.
	 */
	private static void checkChangedSsoLoginFlag(Document updatedDoc, Document originalDoc) {
		final boolean newSsoSetting = updatedDoc.getBoolean(SSO_LOGIN_ONLY, false);
		final boolean priorSsoSetting = originalDoc.getBoolean(SSO_LOGIN_ONLY, false);
		// getBoolean without a default throws if the stored record has no Active value.
		boolean active = originalDoc.getBoolean(ACTIVE_KEY);
		if (newSsoSetting != priorSsoSetting) {
			if (!newSsoSetting && active) { 
				updatedDoc.put("PasswordReset", true);
			} else if (newSsoSetting) {
				// Turning SSO on clears the stored password.
				updatedDoc.put("Password", ""); //set password to empty string when changing credentials
			}
		}
	}
	
	/**
	 * Updates the user record in the DB. A supplied 2FA secret is dropped from the
	 * update unless it is the mask or empty. If this is an activation, the user is
	 * removed from the blacklist.
	 * 
	 * @param nwCtx 		The context in which we work.
	 * @param updatedDoc 	The info that must be updated.
	 * @param isActivation  Reflects if the user was deactivated and reactivated.
	 * @throws NwException 	Thrown if we fail to talk to the DB.
	 */
	private static void updateUserRecord(final NwContext nwCtx, final Document updatedDoc, final boolean isActivation)
			throws NwException {
		
		final List<Document> roles = updatedDoc.getDocumentList("AssignedRoles");
		if (roles != null) {
			for (Document entry : roles) {
				if (!StringUtils.isEmpty(entry.getString("nwId"))
						&& StringUtils.equals(entry.getString("nwNateDisposition"), "INSERTED")) {
					// New role rows must not keep a client-supplied nwId, or the insert would
					// clash with an existing row.
					entry.remove("nwId"); // remove nwId so it does not become a duplicate
				}
			}
		}
		
		final MultivaluedMap<String, String> map = new MultivaluedHashMap<>();
		final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, USERS_TABLE);
		map.add("nwId", updatedDoc.getString("nwId"));
		final QueryGenerator query = new QueryGenerator(nwCtx, map, true, bdm);
		final Object secret = updatedDoc.get("TwoFactorSecret");
		if (secret != null) {
			// Only the mask or an empty string may pass through. Any other value, including a
			// value that is not a string, is dropped so a secret cannot be set through this path.
			if (secret.getClass() != String.class
					|| (!StringUtils.equals((String) secret, "******") && !StringUtils.isEmpty((String) secret))) {
				updatedDoc.remove("TwoFactorSecret");
			}
		}

		final NwUpdate update = new NwUpdate(nwCtx, USERS_TABLE, query, updatedDoc);
		update.update();
		// Runs only after the update succeeds, so a failed update leaves the user blacklisted.
		if (isActivation) {
			UserBlacklistHandler.removeUserFromBlacklist(nwCtx, updatedDoc.getString(UserHandler.USER_NAME));
		}
	}

	private static void deactivateUserRecord(final NwContext nwCtx, final Document userRecord) throws NwException {
		final Document updateDoc = new Document(ACTIVE_KEY, false).append("nwId", userRecord.getString("nwId"));
		final NwUpdate update = new NwUpdate(nwCtx, USERS_TABLE, updateDoc);
		// Triggers are skipped so this bare Active=false write does not re-enter the user update
		// logic.
		update.setExecuteTriggers(false);
		update.update();
		UserBlacklistHandler.addUserToBlacklist(userRecord.getString(UserHandler.USER_NAME));
		sendUserLockoutMessage(nwCtx.getTenant(), userRecord);
	}

	/**
	 * One lockout message is published per tenant the user may access, so sessions in every tenant
	 * are notified.
	 */
	protected static void sendUserLockoutMessage(@NonNull final String tenant, @NonNull final Document userRecord)
			throws NwException {
		final List<Document> allowedTenants = getTenantList(tenant, userRecord);
		final String deactivatedUserName = userRecord.getString(UserHandler.USER_NAME);
		for (Document allowedTenantDoc : allowedTenants) {
			final UserLockoutSocketMessage payload = new UserLockoutSocketMessage();
			payload.setUserName(deactivatedUserName);
			payload.setTenantID(allowedTenantDoc.getString("TenantID"));
			final Document webSocketMessage = NwDataUtils.objectToDocument(payload);
			CacheManagement.publishMessageToCache("nw_notify", webSocketMessage.toJson());
		}
	}

	protected static List<Document> getTenantList(@NonNull final String tenant, @NonNull final Document userRecord) 
			throws NwException {

		final CloudTenants tenantData = CloudTenants.createTenants(tenant);
		final List<Document> tenants = new ArrayList<>(JwtTokenHandler.getAllowedTenants(userRecord, tenantData));
		// The allowed tenants leave out the user's own tenant (JwtTokenHandler.getAllowedZones adds it too).
		if (tenants.stream().noneMatch(allowed -> tenant.equals(allowed.getString("TenantID")))) {
			tenants.add(new Document("TenantID", tenant));
		}
		return tenants;
	}
}
