/*
 * Defines the base exception for customization errors and the catalogue of general customization
 * error codes. Each code holds a key string and an optional severity; a code without its own
 * severity falls back to a shared INFO default. Every code derives its error type from the
 * enclosing exception class's name, so the type changes if the class is renamed. Both constructors
 * take the NwCustomizationErrorCode interface rather than this enum, which lets subclasses such as
 * CustomizationMergeException send their own codes down the same path to NwSysException.
 */
package net.sysaza.customization.exceptions;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Adds no instance state: both constructors forward unchanged to NwSysException, and the only
 * extra member is the shared severity default below.
 */
public class NwSysCustomizationException extends NwSysException {

	/**
	 * Fallback severity for any ErrorCode constant built without its own severity, read in
	 * getErrorLogSeverity; it is static and final, so all such codes share this single value;
	 * subclasses can read it because it is protected, but CustomizationMergeException's codes
	 * return INFO directly instead.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Each constant is identified outside the enum by the key string from getResourceBundleKey,
	 * and no two constants here share a key; a new constant needs an unused SCE key, plus a
	 * severity only if it must differ from the INFO default.
	 */
	public static enum ErrorCode implements NwCustomizationErrorCode {

		/**
		 * Ten constants pass a second argument and log at ERROR: CUSTOM_PATTERN_NOT_FOUND,
		 * CUSTOMIZATION_HANDLER_ERROR, INVALID_DOC, INVALID_UPDATE_DOC, INVALID_NWID,
		 * NO_BASE_VERSION, both FETCH_BY_ID codes, CUSTOM_DELTA_INVALID_DOC and
		 * CUSTOM_DELTA_CANNOT_COMPARE_VALUES; all others pass only a key and log at INFO. Keys are
		 * not contiguous: DEFAULT has ordinal 0 and key SCE-00000, but INVALID_DOC has ordinal 3
		 * and key SCE-00004, so from INVALID_DOC onwards a constant's position no longer matches
		 * its key number.
		 */
		DEFAULT("SCE-00000"), CUSTOM_PATTERN_NOT_FOUND("SCE-00001",
				ErrorLogSeverity.ERROR), CUSTOMIZATION_HANDLER_ERROR("SCE-00002",
						ErrorLogSeverity.ERROR), INVALID_DOC("SCE-00004",
								ErrorLogSeverity.ERROR), INVALID_UPDATE_DOC("SCE-00005",
										ErrorLogSeverity.ERROR), INVALID_NWID("SCE-00006",
												ErrorLogSeverity.ERROR), ZONE_FROZEN("SCE-00007"), OBJECT_LOCKED(
														"SCE-00008"), INVALID_NAME("SCE-00009"), INVALID_CUSTOMIZABLE_OBJECT(
																"SCE-00011"), CUSTOMIZATION_LOAD_FAILED(
																		"SCE-00012"), TABLE_MISSING(
																				"SCE-00013"), BASE_VERSION_CHANGED(
																						"SCE-00014"), LOOKUP_VALIDATION_NO_NAMESPACE(
																								"SCE-00016"), TABLE_VALIDATION_DATA_ITEM_NOT_OWNED(
																										"SCE-00017"), TABLE_VALIDATION_GROUP_DATA_ITEM_NOT_OWNED(
																												"SCE-00018"), TABLE_VALIDATION_DATA_ITEM_NOT_FOUND(
																														"SCE-00019"), TABLE_VALIDATION_REQUIRED_FIELD(
																																"SCE-00020"), CUSTOM_PATTERN_VALIDATION_LOCKED_FIELD(
																																		"SCE-00021"), CUSTOM_PATTERN_VALIDATION_LOCKED_SUBTABLE(
																																				"SCE-00022"), CUSTOM_PATTERN_VALIDATION_NO_ADDITIONS(
																																						"SCE-00023"), CUSTOM_PATTERN_VALIDATION_DELETE_BASE_RECORD(
																																								"SCE-00024"), CUSTOM_PATTERN_VALIDATION_LOCKED_SUBTABLE_FIELD(
																																										"SCE-00025"), CUSTOM_PATTERN_VALIDATION_LOCKED_SUBTABLE_ROW(
																																												"SCE-00026"), COULD_NOT_LOAD_IGNORE_FIELDS(
																																														"SCE-00027"), NO_BASE_VERSION(
																																																"SCE-00028",
																																																ErrorLogSeverity.ERROR), FETCH_BY_ID_NOT_FOUND(
																																																		"SCE-00030",
																																																		ErrorLogSeverity.ERROR), FETCH_BY_ID_NOT_FOUND_NO_NAME(
																																																				"SCE-00031",
																																																				ErrorLogSeverity.ERROR), CUSTOM_DELTA_NULL_RECORDS(
																																																						"SCE-00032"), CUSTOM_DELTA_INVALID_DOC(
																																																								"SCE-00033",
																																																								ErrorLogSeverity.ERROR), CUSTOM_DELTA_CANNOT_COMPARE_VALUES(
																																																										"SCE-00034",
																																																										ErrorLogSeverity.ERROR), COULD_NOT_COMPARE_OBJECTS(
																																																												"SCE-00048"), INVALID_CAST_TYPES(
																																																														"SCE-00049"), INVALID_CASTS_COULD_NOT_COMPARE_OBJECTS(
																																																																"SCE-00050"), ARRAYS_HAVE_DIFFERENT_CASTS(
																																																																		"SCE-00051"), ARRAYS_HAVE_INVALID_CASTS(
																																																																				"SCE-00052"), ROLE_RELATIONSHIP_NO_PREFIX(
																																																																						"SCE-00053"), ROLE_RELATIONSHIP_ROLE_NOT_FOUND(
																																																																								"SCE-00054"), ROLE_RELATIONSHIP_ROLE_ALREADY_EXISTS(
																																																																										"SCE-00055"), ROLE_RELATIONSHIP_ROLE_NOT_OWNED(
																																																																												"SCE-00056"), CANNOT_ADD_OR_REMOVE_LOGIC_ACTIONS(
																																																																														"SCE-00057"), CANNOT_CHANGE_ORDER_OF_LOGIC_ACTIONS(
																																																																																"SCE-00058"), CANNOT_CHANGE_BASE_ACTIONS(
																																																																																		"SCE-00059"), CUSTOM_LOGIC_BLOCK_CALL_BUILT_OVER_DIFFERENT_TABLE(
																																																																																				"SCE-00060"), CUSTOM_LOGIC_BLOCK_CALL_NOT_FOUND(
																																																																																						"SCE-00061"), CANNOT_FETCH_CUSTOM_LOGIC_BLOCK_CALL(
																																																																																								"SCE-00062"), CANNOT_NEST_CUSTOM_BLOCKS(
																																																																																										"SCE-00063"), CANNOT_ASSIGN_TO_READ_ONLY_VARIABLE(
																																																																																												"SCE-00064"), CANNOT_CHANGE_CUSTOM_BLOCK_READ_WRITE_SETTINGS(
																																																																																														"SCE-00065"), CANNOT_FIND_CUSTOM_BLOCK_IN_CUSTOMIZED_LB(
																																																																																																"SCE-00066"), DUPLICATE_CUSTOM_BLOCK_NAMES(
																																																																																																		"SCE-00067"), MISSING_CUSTOMIZE_ID(
																																																																																																				"SCE-00068"), RESERVED_CUSTOMIZE_ID(
																																																																																																						"SCE-00069"), INVALID_CUSTOM_BLOCK(
																																																																																																								"SCE-00070"), CANNOT_ASSIGN_TO_READ_ONLY_DSN_FIELD(
																																																																																																										"SCE-00071"), CANNOT_USE_NON_DRIVER_DOC(
																																																																																																												"SCE-00072"), CANNOT_DELETE_CUSTOM_WF_DETAILS(
																																																																																																														"SCE-00090"), CUSTOM_WF_OUT_OF_SYNC_WITH_BASE(
																																																																																																																"SCE-00091"), CANNOT_UPDATE_NONCUSTOMIZED_WF(
																																																																																																																		"SCE-00092"), CANNOT_FIND_BASE_WORKFLOW(
																																																																																																																				"SCE-00093"), DUPLICATE_SUBTABLE_RECORDS(
																																																																																																																						"SCE-00503"), CUSTOM_PAGES_NOT_NAME_SPACED(
																																																																																																																								"SCE-00600"), NO_PLACEMENT_SPECIFIED(
																																																																																																																										"SCE-00601"), MULTIPLE_PLACEMENTS_FOR_ROW(
																																																																																																																												"SCE-00602"), NO_GROUP_PLACEMENT_FOR_MISSING_BASE_ROW(
																																																																																																																														"SCE-00603"), NO_SEPARATE_BETWEEN_GROUPED(
																																																																																																																																"SCE-00604"), ROWS_ON_OWNED_PAGES_MUST_BE_SEPARATE(
																																																																																																																																		"SCE-00605"), INVALID_APPLICATION_ROW(
																																																																																																																																				"SCE-00606"), INVALID_BASE_ROW(
																																																																																																																																						"SCE-00607"), INVALID_CUSTOM_ROW(
																																																																																																																																								"SCE-00608"), NO_VALID_PARAMETERS(
																																																																																																																																										"SCE-00609"), INVALID_CUSTOM_ROW_LAYOUT(
																																																																																																																																												"SCE-00610"), FAILED_TO_UPDATE_NAMESPACE(
																																																																																																																																														"SCE-00700"), DATA_ITEM_NOT_FOUND_IN_BASE(
																																																																																																																																																"SCE-00701"), ERROR_GETTING_BDM(
																																																																																																																																																		"SCE-00721"), ROLE_RELATIONSHIP_TABLE_SETUP_ISSUE(
																																																																																																																																																				"SCE-00999");

		/**
		 * Key string returned unchanged by getResourceBundleKey; each constructor sets it once.
		 */
		private String value;
		/**
		 * Stays null for constants built with the one-argument constructor, or when null is passed
		 * to the two-argument one; getErrorLogSeverity turns null into the shared INFO default.
		 */
		private ErrorLogSeverity errorLogSeverity;

		/**
		 * Leaves errorLogSeverity null, which makes the constant use the shared default severity.
		 */
		ErrorCode(@NonNull String value) {
			this.value = value;
		}

		/**
		 * Passing null as the severity has the same effect as the one-argument constructor.
		 */
		ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}

		/**
		 * Returns the stored key as given, for example SCE-00001 for CUSTOM_PATTERN_NOT_FOUND.
		 */
		public @NonNull String getResourceBundleKey() {
			return value;
		}

		@Override
		public @NonNull String getErrorType() {
			// The first getDeclaringClass gives the enum type ErrorCode, and the second gives its
			// enclosing class; lowercasing that simple name means every constant reports
			// nwsyscustomizationexception.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// Example: CUSTOM_PATTERN_NOT_FOUND returns ERROR from its own field, while
			// ZONE_FROZEN has a null field and returns the class-wide INFO.
			return errorLogSeverity == null ? NwSysCustomizationException.errorLogSeverity : errorLogSeverity;
		}
	}

	/**
	 * Exception Constructor that takes in an error enum and parameters
	 * 
	 * @param errorCode
	 *            Error code enum
	 * @param args
	 *            Arguments
	 */
	public NwSysCustomizationException(NwCustomizationErrorCode errorCode, @Nullable String... args) {
		// The code and args go to NwSysException unchanged; callers may omit args, which gives an
		// empty array, and each element may be null.
		super(errorCode, args);
	}

	/**
	 * Exception Constructor that takes in an error enum and parameters as well as
	 * inner cause exception
	 * 
	 * @param cause
	 *            Inner exception
	 * @param displayCausedBy
	 *            Should display cause
	 * @param errorCode
	 *            Error code enum
	 * @param args
	 *            Arguments
	 */
	public NwSysCustomizationException(Throwable cause, boolean displayCausedBy, NwCustomizationErrorCode errorCode,
			@Nullable String... args) {
		// Works like the first constructor but also forwards the inner cause and the
		// displayCausedBy flag to NwSysException unchanged.
		super(cause, displayCausedBy, errorCode, args);
	}

}
