/*
 * Defines the authorization error type: an exception built from one ErrorCode plus optional string
 * arguments, and optionally a cause, all handed straight to NwSysException. Each ErrorCode carries
 * a resource bundle key and, for a few codes, its own log severity; codes without one report the
 * class-wide INFO default through getErrorLogSeverity. getErrorType derives a lowercase type name
 * from the class that encloses the enum, so the enum's nesting matters. The constructors add no
 * logic of their own; PermissionsFieldRules, for example, picks a code and passes the profile name
 * that goes with it.
 */
package net.sysaza.authorization;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Adds nothing over NwSysException but the ErrorCode enum, a default severity and constructors
 * typed to that enum, so only these codes can be passed through them.
 */
public class NwSysAuthorizationException extends NwSysException {

	/**
	 * Default severity for every code built with the one-argument enum constructor. The enum reads
	 * this field each time getErrorLogSeverity runs rather than copying it into the constants, so
	 * a change here reaches every code that has no severity of its own.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Each constant pairs a key string with an optional severity. The keys are all distinct. Most
	 * use the AUTH- prefix with a five-digit number, though the numbers skip values (there is no
	 * 10008, 10009 or 10013 to 10024, for instance). One key is AUTH-TenantMismatch, and the last
	 * six are plain camel-case names without the prefix. A new code needs a key not already used,
	 * since getResourceBundleKey hands it back unchanged.
	 */
	public enum ErrorCode implements ErrorCodeBase {
		/**
		 * Only four constants pass a severity: INVALID_PARAMS, ZNW_WF_NULL and
		 * ERROR_GETTING_QUERY_INFO use WARNING, and DB_CONNECT_FAIL uses FATAL. Every other
		 * constant goes through the single-argument constructor and falls back to the class
		 * default. The list must end with the semicolon after TABLE_RECORD_NOT_FOUND, because
		 * fields and constructors follow it in the enum body.
		 */
		ERROR_GETTING_QUERY("AUTH-10000"), TABLE_QUERY_ERROR("AUTH-10001"), TABLE_QUERY_ERROR_INFO("AUTH-10002"), INVALID_PARAMS(
				"AUTH-10003", ErrorLogSeverity.WARNING), INVALID_PERM("AUTH-10004"), ZNW_WF_NULL("AUTH-10005",
						ErrorLogSeverity.WARNING), ERROR_GETTING_QUERY_INFO(
								"AUTH-10006", ErrorLogSeverity.WARNING), DB_CONNECT_FAIL("AUTH-10007",
										ErrorLogSeverity.FATAL), INHERITED_ROLES("AUTH-10010"), INVALID_ROLE(
												"AUTH-10011"), DIRECTORY_TABLE_QUERY("AUTH-10012"), RF_PROF_NOT_FOUND(
														"AUTH-10025"), INVALID_WF("AUTH-10031"), INVALID_WF_TABLE(
																"AUTH-10032"), INVALID_WF_RF("AUTH-10033"), SG_NAME_EMPTY(
																		"AUTH-10034"), SG_NOT_SUPPORTED(
																				"AUTH-10035"), NO_ROW_SEC_RULE(
																						"AUTH-10036"), INVALID_FF(
																								"AUTH-10041"), MISSING_RF_TABLE(
																										"AUTH-10045"), INVALID_RULE_TYPE(
																												"AUTH-10046"), NO_RF_PROFILE_NAME(
																														"AUTH-10047"), ERROR_SETTING_ROLE(
																																"AUTH-10048"), NOT_AUTHORIZED(
																																		"AUTH-10049"), BDM_NULL(
																																				"AUTH-10050"), ATTACHMENTS(
																																						"AUTH-10051"), INVALID_AUTH_OBJECT(
																																								"AUTH-10052"), UNSUPPORTED_OPS(
																																										"AUTH-10054"), INVALID_HDR_RECORD(
																																												"AUTH-10055"), MISSING_USER(
																																														"AUTH-10060"), MISSING_ROLE(
																																																"AUTH-10061"), MISSING_APP(
																																																		"AUTH-10062"), NOT_FOUND_IN_LIFECYCLE(
																																																				"AUTH-10063"), INVALID_LB_CATEGORY(
																																																						"AUTH-10064"), AND_RULES(
																																																								"AUTH-10070"), INVALID_ACCESS_RULE_TABLE(
																																																										"AUTH-10071"), INVALID_ACCESS_RULE_CAUSE(
																																																												"AUTH-10072"), STANDARD_RULE(
																																																														"AUTH-10073"), INVALID_ACCESS_RULE(
																																																																"AUTH-10074"), NULL_VAL(
																																																																		"AUTH-10075"), INVALID_VAL(
																																																																				"AUTH-10076"), NULL_FILTER_VAL(
																																																																						"AUTH-10077"), NO_RECORDS(
																																																																								"AUTH-10078"), INVALID_PERMISSION(
																																																																										"AUTH-10079"), WF_DEF_MISSING_TABLE(
																																																																												"AUTH-10090"), INVALID_ACTION_HIST_USER(
																																																																														"AUTH-10100"), USER_NO_ROLES(
																																																																																"AUTH-10101"), USERNAME_ERROR(
																																																																																		"AUTH-10102"), TENANT_MISMATCH(
																																																																																				"AUTH-TenantMismatch"), USERNAME_ERROR_LC(
																																																																																						"AUTH-10104"), PASSWORD_RESET(
																																																																																								"AUTH-10105"), SEC_HASH_ERROR(
																																																																																										"AUTH-10106"), USER_REC_FETCH_FAIL(
																																																																																												"AUTH-10107"), INVALID_FILTER_FIELD(
																																																																																														"AUTH-10120"), SECURITY_UTIL_OBJ(
																																																																																																"AUTH-10121"), INVALID_ROW_PERM(
																																																																																																		"AUTH-10140"), INVALID_FIELD_PERM(
																																																																																																				"AUTH-10141"), INVALID_ACTION_PERM(
																																																																																																						"AUTH-10142"), INVALID_APP_PERM(
																																																																																																								"AUTH-10143"), INVALID_WF_DATA_PERM(
																																																																																																										"AUTH-10144"), INVALID_WF_TRANS_PERM(
																																																																																																												"AUTH-10145"), INVALID_ORG_PERM(
																																																																																																														"AUTH-10146"), VALIDATE_ROLE_FAMILY(
																																																																																																																"AUTH-10160"), FAILED_TO_FETCH_RECORD(
																																																																																																																		"AUTH-10180"), RULE_FILTER_FIELD_VALIDATION_FAILED(
																																																																																																																				"AUTH-10181"), UNABLE_TO_EVALUATE_TLU_NON_INSERT(
																																																																																																																						"AUTH-10182"), INVALID_TABLE_LOOKUP_RULE(
																																																																																																																								"AUTH-10183"), NOT_AUTHORIZED_TO_UPDATE_RECORD(
																																																																																																																										"AUTH-10200"), NOT_AUTHORIZED_TO_DELETE_RECORD(
																																																																																																																												"AUTH-10201"), NO_LONGER_HAVE_ACCESS(
																																																																																																																														"AUTH-10202"), DIFFERENT_NWIDS(
																																																																																																																																"AUTH-10203"), DIFFERENT_TABLES(
																																																																																																																																		"AUTH-10204"), INVALID_BDM_PASSED_IN(
																																																																																																																																				"AUTH-10205"), NULL_RECORD(
																																																																																																																																						"AUTH-10206"), NOT_AUTHORIZED_NEED_STANDARD_ACCESS(
																																																																																																																																								"AUTH-10207"), NOT_AUTHORIZED_NEED_WORKFLOW_ACCESS(
																																																																																																																																										"AUTH-10208"), NOT_AUTHORIZED_NEED_ORG_ACCESS(
																																																																																																																																												"AUTH-10209"), WF_NULL_UPDATE_PROFILE(
																																																																																																																																														"AUTH-10210"), NOT_AUTHORIZED_TO_DELETE(
																																																																																																																																																"AUTH-10211"), NOT_AUTHORIZED_TO_INSERT(
																																																																																																																																																		"AUTH-10212"), NOT_AUTHORIZED_TO_UPDATE(
																																																																																																																																																				"AUTH-10214"), NOT_AUTHORIZED_TO_READ(
																																																																																																																																																						"AUTH-10216"), NWIDS_DO_NOT_MATCH(
																																																																																																																																																								"AUTH-10218"), SSO_LOGIN_PASSWORD_SHOULD_BE_EMPTY(
																																																																																																																																																										"AUTH-10219"), EMPTY_SECURITY_GROUP(
																																																																																																																																																												"AUTH-10220"), NON_MATCHING_LIFECYLE(
																																																																																																																																																														"AUTH-10221"), ERROR_BUILDING_INSERT_RESTRICTED_FIELDS(
																																																																																																																																																																"AUTH-10222"), ROLE_ACCESS_TOOL_EMPTY_FAMILY(
																																																																																																																																																																		"AUTH-10223"), INVALID_OPERATION_TYPE(
																																																																																																																																																																				"AUTH-10224"), NOT_AUTHORIZED_TO_DELETE_DATA(
																																																																																																																																																																						"AUTH-10225"), RESTRICTED_FIELD_UPDATED(
																																																																																																																																																																								"AUTH-10226"), RESTRICTED_FIELD_INSERTED(
																																																																																																																																																																										"AUTH-10227"), UNSUPPORTED_FIELD_TYPE(
																																																																																																																																																																												"AUTH-10228"), INVALID_MULTI_SELECT(
																																																																																																																																																																														"AUTH-10229"), INVALID_WORKFLOW_INSTANCE(
																																																																																																																																																																																"AUTH-10230"), INVALID_WORKFLOW_INSTANCE_NO_WF_NAME(
																																																																																																																																																																																		"AUTH-10231"), PENDING_INSERT_SEC_PROFILE_NOT_FOUND(
																																																																																																																																																																																				"AUTH-10232"), MAX_RECURSION_LEVEL_REACHED(
																																																																																																																																																																																						"AUTH-10233"), NO_HEADER_FOR_TABLE("NoHeaderForTable"), NO_PROD_WF_FOR_TABLE(
																																																																																																																																																																																								"NoProdWFForTable"), INVALID_EXPIRATION_DATE(
																																																																																																																																																																																										"InvalidExpirationDate"), USERNAME_NOT_FOUND(
																																																																																																																																																																																												"UsernameNotFound"), ASSIGNED_ROLE_RECORD_NOT_FOUND(
																																																																																																																																																																																														"UserRoleRecordNotFound"), TABLE_RECORD_NOT_FOUND(
																																																																																																																																																																																																"TableRecordNotFound");

		/**
		 * Set once by whichever constructor runs and never reassigned afterwards in this enum. It
		 * is the only source for getResourceBundleKey.
		 */
		private String value;
		/**
		 * Null marks a code with no severity of its own. The initializer runs before either
		 * constructor body, so the two-argument constructor overwrites it while the one-argument
		 * constructor leaves it null.
		 */
		private ErrorLogSeverity errorLogSeverity = null;

		/**
		 * Used by every constant except the four with an explicit severity. It leaves
		 * errorLogSeverity at null so the class default applies.
		 */
		private ErrorCode(@NonNull String value) {
			this.value = value;
		}

		/**
		 * Passing null as the severity here behaves exactly like the one-argument constructor,
		 * because getErrorLogSeverity treats null as absent.
		 */
		private ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}

		/**
		 * Returns the key exactly as declared, for example AUTH-10025 for RF_PROF_NOT_FOUND or
		 * TableRecordNotFound for TABLE_RECORD_NOT_FOUND.
		 */
		public @NonNull String getResourceBundleKey() {
			return value;
		}

		// Falls back to the exception-wide default severity when the code has none of its own
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// For example, INVALID_PARAMS returns WARNING from its own field, while INVALID_PERM
			// has null there and returns the INFO default. The result can be null only if that
			// shared default is itself set to null.
			return this.errorLogSeverity == null ? NwSysAuthorizationException.errorLogSeverity : this.errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			// The first getDeclaringClass call on a constant gives the ErrorCode enum class, and
			// the second gives its enclosing class, so every code here yields
			// nwsysauthorizationexception. This depends on ErrorCode staying nested. As a
			// top-level enum the second call would return null, and toLowerCase would then throw a
			// NullPointerException.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

	}

	/**
	 * Forwards the code and any detail strings to NwSysException unchanged. PermissionsFieldRules
	 * uses this form with RF_PROF_NOT_FOUND and the profile name it could not find.
	 */
	public NwSysAuthorizationException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	/**
	 * Same as the constructor above, but also hands the underlying Throwable on as the cause,
	 * which is declared non-null.
	 */
	public NwSysAuthorizationException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}

	/**
	 * Passes displayCausedBy on untouched together with the cause, code and arguments; how the
	 * flag is used is decided inside NwSysException.
	 */
	public NwSysAuthorizationException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
			@Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}

}
