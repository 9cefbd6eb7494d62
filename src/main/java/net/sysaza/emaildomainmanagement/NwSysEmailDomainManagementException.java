/*
 * Defines the exception raised by email domain management code and its numbered error codes. Each
 * code maps to a resource bundle key made by zero-padding its number, and to a log severity. When
 * a code sets no severity of its own, it falls back to the class-wide default.
 */
package net.sysaza.emaildomainmanagement;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysEmailDomainManagementException extends NwSysException {

	/**
	 * This is the fallback severity for any code whose own severity is null. That covers every
	 * code here, including DEFAULT, which passes null explicitly.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	public enum ErrorCode implements ErrorCodeBase {

		DEFAULT(0, null),

		CUSTOMER_DOMAIN_FIELD_EMPTY(24),

		DOMAIN_VERIFICATION_STATUS_FIELD_EMPTY(25),

		DOMAIN_DOESNT_EXIST_FOR_TENANT(27),
		
		INVALID_DOMAIN_FOR_TENANT(28),
		
		TENANT_RECORD_DOESNT_EXIST(29),

		MORE_THAN_ONE_PRIMARY_DOMAIN_FOR_TENANT(32),

		UNKNOWN_SERVER_ID(33),
		
		MISSING_AWS_USERNAME(34),
		
		MISSING_AWS_PWD(35),
		
		UNAUTHORIZED_TENANT_FOR_RECORD(36), 
		
		EDM_RECORD_MISSING_TENANT_STRIPE(37), 
		
		EDM_RECORD_MISSING_NWID(38),
		
		MISSING_AWS_REGION(39),
		
		CANNOT_DELETE_EMAIL_DOMAIN_MGMT_RECORD(61),
		
		NO_TEST_EMAIL_SPECIFIED(71),

		UNABLE_TO_GENERATE_NEXTWORLD_DOMAIN_STATUS(101);
		
		private int value;
		private ErrorLogSeverity errorLogSeverity;
		
		/**
		 * This constructor leaves the severity null, so the code uses the class-wide INFO
		 * severity.
		 */
		ErrorCode(@NonNull int value) {
			this.value = value;
		}

		ErrorCode(@NonNull int value, @Nullable ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}

		@Override
		public @NonNull String getResourceBundleKey() { return String.format("%05d", value); }

		@Override
		public @Nullable
		ErrorLogSeverity getErrorLogSeverity() { return 
				(this.errorLogSeverity == null ? NwSysEmailDomainManagementException.errorLogSeverity : this.errorLogSeverity); }

		@Override
		public @NonNull String getErrorType() { 
			// The enum's declaring class is this exception class, so the result is its simple name
			// in lower case.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();	
		}

	}


	public NwSysEmailDomainManagementException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public NwSysEmailDomainManagementException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}

}
