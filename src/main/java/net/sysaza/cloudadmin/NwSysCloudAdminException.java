/*
 * Defines the exception thrown by the cloud admin code, for example by CloudZones, together with
 * the error codes it carries. Each code holds a resource bundle key and reports the lowercased
 * name of the outer class as its error type. The constructors pass the code, optional message
 * arguments and an optional cause unchanged to NwSysException.
 */
package net.sysaza.cloudadmin;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysCloudAdminException extends NwSysException {

	public enum ErrorCode implements ErrorCodeBase {

		/**
		 * The CLD-000xx codes are thrown by CloudZones while loading or comparing zones.
		 * INVALID_ZONE_FOR_TENANT receives the zone and tenant names as arguments, and
		 * INCOMPATIBLE_ZONES receives the source and target zone names.
		 */
		INVALID_ZONE_FOR_TENANT("CLD-00000"),
		INCOMPATIBLE_ZONES("CLD-00001"),
		SECRET_NAME_EMPTY("CLD-00002"),
		TENANT_DB_EMPTY("CLD-00003"),

		INVALID_ZONE("CLD-00100"),
		NULL_TENANT("CLD-00101"),
		INVALID_CONFIG_MISSING_BOOTSTRAP("CLD-00102"),
		TENANT_FETCH_FAILED("CLD-00103"),
		MISSING_TENANT_INFO("CLD-00104"),
		INACTIVE_TENANT("CLD-00105"),
		TENANT_MISSING_ZONE_DATA("CLD-00106"),
		TENANT_MISSING_ZONES("CLD-00107"),
		TENANT_MISSING_DEFAULT_ZONE("CLD-00108"),
		TENANT_MISSING_CONFIG_DATA("CLD-00109"),
		LANGUAGE_TAG_EMPTY("CLD-00110"),
		COUNTRY_CODE_EMPTY("CLD-00111"),

		UNABLE_TO_DECRYPT_DB_PW("CLD-00200"),
		INVALID_DB_RECORD("CLD-00201"),

		/**
		 * From here on the bundle key is a plain name rather than a CLD number;
		 * getResourceBundleKey returns this key string, not the constant's own name.
		 */
		SERVER_NULL("SERVER_NULL"),
		UNABLE_TO_CREATE_SVR_DETAILS("UnableToCreateSvrDetails"),
		INVALID_SERVER("InvalidServer"),
		UNABLE_TO_LOAD_SERVER("UnableToLoadServer"),
		BLANK_AUTH_DATA_GIT("BlankAuthDataGIT"),
		BLANK_AUTH_DATA_MAIL("BlankAuthDataMail"),
		BLANK_AUTH_DATA_S3("BlankAuthDataS3"),
		BLANK_AUTH_DATA_SMS("BlankAuthDataSMS"),
		BLANK_PATH_SOLR("BlankPathSOLR"),
		SYSTEM_USER_BLANK("SystemUserBlank"),
		AUTH_SERVER_BLANK("AuthenticationServerBlank"),
		INTERNAL_PORT_BLANK("InternalPortBlank"),
		INVALID_SERVER_WITH_EX_MSG("InvalidServerWithExMsg"),
		INVALID_SERVER_FAILED_TO_CREATE("InvalidServerFailedToCreate"),

		INVALID_DATABASE("CLD_INVALID_DATABASE"),

		UNABLE_TO_UPDATE_RECORD("UNABLE_TO_UPDATE_RECORD"),
		UNABLE_TO_DELETE_RECORD("UNABLE_TO_DELETE_RECORD"),

		RECORD_WAS_NOT_UPDATED("RECORD_WAS_NOT_UPDATED"),
		RECORD_WAS_NOT_DELETED("RECORD_WAS_NOT_DELETED"),

		UNABLE_TO_FETCH_RECORDS("UNABLE_TO_FETCH_RECORDS"),

		CLD_UNABLE_TO_REFRESH_ZONES_AND_USERS("CLD_UNABLE_TO_REFRESH_ZONES_AND_USERS"),
		CLD_NULL_USER("CLD_NULL_USER");

		private String value;
		private ErrorLogSeverity errorLogSeverity;

		ErrorCode(@NonNull final String value) {
			this.value = value;
		}

		public @NonNull String getResourceBundleKey() {
			return this.value;
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			// Calling getDeclaringClass on a constant yields ErrorCode, and that class's declaring
			// class is NwSysCloudAdminException, so every code reports nwsyscloudadminexception.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	public NwSysCloudAdminException(final ErrorCode errorCode, @Nullable final String... args) {
		super(errorCode, args);
	}

	public NwSysCloudAdminException(final @NonNull Throwable cause, final ErrorCode errorCode, @Nullable final String... args) {
		super(cause, errorCode, args);
	}

	public NwSysCloudAdminException(final @NonNull Throwable cause, final boolean displayCausedBy, final ErrorCode errorCode, @Nullable final String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}

}
