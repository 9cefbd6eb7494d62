package net.sysaza.globalization;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * System exception for globalization failures; each ErrorCode maps to a resource bundle key.
 */
public class NwSysGlobalizationException extends NwSysException
{
	/**
	 * Not read by ErrorCode, whose own errorLogSeverity field is separate.
	 */
	protected final static ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Internal enum to relate validation codes to application property keys.
	 */
	public enum ErrorCode implements ErrorCodeBase
	{
		// Exception for missing families passed to reload family
		RELOAD_FAMILY_EMPTY("GLOB-00000"),
		/**
		 * Keys are used verbatim as resource bundle keys, so each must exist in the bundle and
		 * stay unique.
		 */
		DB_QUERY_FAIL("GLOB-00001"),
		TRANSLATION_DEF_MISSING_VALUE("GLOB-00002"),
		// Exception when translation service is FAIL;
		TRANSLATION_SERVICE_FAIL("GLOB-00004"),
		// Exception for unable to make database connection
		DB_CONNECT_FAIL("GLOB-00005"),
		// metadataquery to fetch the data item record failed
		METADATA_QUERY_FAIL("GLOB-00006"),
		// no record exist in The TenantConfig Table
		MISSING_TEN_CONFIG_RECORD("GLOB-00007"),
		// language code is missing for the Main Master Key from Supported language array
		MISSING_SUPPORTED_LANGUAGES_TEN_CONFIG("GLOB-00008"),
		// Supported languages list is missing/ mismatch with languages in DB v We are processing(Reload Application option)
		MISSING_SUPPORTED_LANGUAGES_RELOAD_APP("GLOB-00009"),

		// For PostLoad Translation
		// Appgen is expired - GLOB-00010
		EXPIRED_APPGEN("GLOB-00010"),
		// during post load can't validate app because there is no record in AppDeploys --> Reason //GLOB-00011
		MISSING_APP_WITH_INFO("GLOB-00011"),
		// Exception in code flow if detailpack fails GLOB-00012
		DETAIL_PACK_FAILED("GLOB-00012"),
		/**
		 * GLOB-00003 and GLOB-00019 are not used by any code here.
		 */
		EXPIRED_APP_GEN_WITH_REASON("GLOB-00013"),
		MISSING_APP("GLOB-00014"),
		SYSTEM("GLOB-00015"),

		MISSING_LANG_FROM_TENANT_CONFIG("GLOB-00016"),

		MISSING_TRANSLATION_ON_UPDATE("GLOB-00017"),

		CANNOT_FETCH_MISSING_NWID("GLOB-00018"),

		CACHE_LOAD_FAILURE("GLOB-00020"),

		DATA_ITEMS_QUERY_EXCEPTION("GLOB-00021"),

		DATA_ITEM_TRANSLATION_MISSING_VALUE("GLOB-00022"),

		MISSING_LOOKUP("GLOB-00023"),

		INVALID_TENANT("GLOB-00024"),

		INVALID_LANGUAGE_CODE("GLOB-00025"),

		NO_SOURCE_OR_TARG_AWS_LANG("GLOB-00026"),

		UNABLE_LAUNCH_TRANS_ENG("GLOB-00027"),

		LOOKUP_KEYS_NOT_LIST("GLOB-00028"),

		SYSTEM_GROUP_EMPTY("GLOB-00029"),
		ERROR_TRANSLATING_RECORD("GLOB-00030"),
		ERROR_TRANSLATING_LISTLOOKUP("GLOB-00031"),
		ERROR_TRANSLATING_DATAITEM("GLOB-00032"),
		ERROR_TRANSLATING_APP("GLOB-00033"),
		/**
		 * From here on keys are descriptive names rather than numbers; any new code must likewise
		 * match a bundle entry exactly.
		 */
		TENANT_CANNOT_AUTOTRANSLATE("GLOB-TenantCannotAutoTranslate"),
		MISSING_LANGUAGE_TAG("GLOB-MissingLanguageTag"),
		MISSING_FAMILIES_DELETE_OBSOLETE("GLOB-MissingFamiliesDeleteObsolete"),
		MISSING_LANGUAGES_DELETE_OBSOLETE("GLOB-MissingLanguagesDeleteObsolete"),
		MISSING_TIMESTAMP_DELETE_OBSOLETE("GLOB-MissingTimestampDeleteObsolete"),
		INVALID_ACTION_TYPE("GLOB-InvalidActionType"),
		LANGUAGE_TAG_NOT_FOUND("GLOB-LanguageTagNotFound"),
		INVALID_LANGUAGE_ACTION("GLOB-InvalidLanguageAction"),
		INVALID_LANGUAGE_STATE_TRANSITION("GLOB-InvalidLanguageStateTransition"),
		UNSUPPORTED_LANGUAGE("GLOB-UnsupportedLanguage"),
		SUPPORTED_LANAGUAGE_SLIMER_ERROR("GLOB-SupportedLanguageSlimerError")
		;

		private String value;
		/**
		 * Never assigned, so getErrorLogSeverity returns null rather than the class-level INFO
		 * value.
		 */
		private ErrorLogSeverity errorLogSeverity;

		ErrorCode(@NonNull String value)
		{
			this.value = value;
		}

		public @NonNull String getResourceBundleKey()
		{
			return value;
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity()
		{
			return errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType()
		{
			// Resolves to the outer class name in lower case, "nwsysglobalizationexception".
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	public NwSysGlobalizationException(ErrorCode errorCode)
	{
		super(errorCode);
	}

	public NwSysGlobalizationException(ErrorCode errorCode, @Nullable String... args)
	{
		super(errorCode, args);
	}

	public NwSysGlobalizationException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args)
	{
		super(cause, errorCode, args);
	}

	public NwSysGlobalizationException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args)
	{
		super(cause, displayCausedBy, errorCode, args);
	}
}
