package net.sysaza.dataaccess;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error type for update failures. The constructors are package-private, so only classes in this
 * package can raise it.
 */
public class NwSysUpdateException extends NwSysException {
	NwSysUpdateException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}//NwSysUpdateException Constructor

	NwSysUpdateException(@NonNull Throwable initialCause, ErrorCode errorCode, @Nullable String... args) {
		super(initialCause, errorCode, args);
	}//NwSysUpdateException Constructor

	/**
	 * This overload accepts the nested conflict codes, which lets NwSysUpdatedByAnotherUser reuse
	 * this base.
	 */
	NwSysUpdateException(NwSysUpdatedByAnotherUser.ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}//NwSysUpdateException Constructor


	public enum ErrorCode implements ErrorCodeBase {
		/**
		 * Thrown when the query is not a document
		 **/
		INVALID_QUERY_0("UPDATE-00000"),
		/**
		 * Thrown when the $Query is currently not supported
		 **/
		INVALID_QUERY_1("UPDATE-00001"),
		/**
		 * Thrown when the Query Document is empty
		 **/
		INVALID_QUERY_EMPTY("UPDATE-00002"),
		/**
		 * Thrown when we are not updating main table
		 **/
		NOT_MAIN_TABLE("UPDATE-00003"),
		/**
		 * Thrown when BusinessDataModel.Table.LogicBlockMode is invalid
		 **/
		LB_TYPE_NOT_ALLOWED("UPDATE-00004"),
		/**
		 * When the update document is a nwId to change a header we still require a nwId
		 **/
		NWID_MISSING_IN_UPDATE_DOC("UPDATE-00005"),
		/**
		 * When we find no workflow but the table has a workflow
		 **/
		MISSING_WORKFLOW("UPDATE-00006"),
		/**
		 * When there is no tenantId on the record being updated
		 **/
		MISSING_TENANT("UPDATE-00007"),
		/**
		 * Key "UPDATE-00008" is not used by any code in this enum. The keys skip from 00007 to
		 * 00009.
		 */
		BAD_TENANT("UPDATE-00009"),
		UPDATE_FAILED_AUTH("UPDATE-00010"),
		DID_NOT_FIND_NWID("UPDATE-00011");

		private final String value;

		ErrorCode(@NonNull String value) {
			this.value = value;
		}

		@Override
		public String getResourceBundleKey() {
			return value;
		}

		@Override
		public String getErrorType() {
			// The error type is "nwsysupdateexception" for every code in this enum.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		@Override
		public ErrorLogSeverity getErrorLogSeverity() {
			return ErrorLogSeverity.INFO;
		}
	}//Error Code Enum


	/**
	 * A subclass for concurrent-modification conflicts, which lets callers catch it separately
	 * from other update errors.
	 */
	public static final class NwSysUpdatedByAnotherUser extends NwSysUpdateException {
		NwSysUpdatedByAnotherUser(ErrorCode errorCode, @Nullable String... args) {
			super(errorCode, args);
		}//NwSysUpdatedByAnotherUser Constructor

		public enum ErrorCode implements ErrorCodeBase {
			/**
			 * This key is the same as INVALID_QUERY_1's, so both codes resolve to the same bundle
			 * message.
			 */
			MODIFIED_BY_ANOTHER_USER("UPDATE-00001");

			private final String value;

			ErrorCode(@NonNull String value) {
				this.value = value;
			}

			@Override
			public String getResourceBundleKey() {
				return value;
			}

			@Override
			public String getErrorType() {
				// The declaring class here is NwSysUpdatedByAnotherUser, so the error type is
				// "nwsysupdatedbyanotheruser" and differs from the parent's.
				return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
			}

			@Override
			public ErrorLogSeverity getErrorLogSeverity() {
				return ErrorLogSeverity.INFO;
			}
		}//Error Code Enum
	}
}//NwSysUpdateException Class
