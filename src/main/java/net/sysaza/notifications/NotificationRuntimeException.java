/*
 * Unchecked exception for notification errors, tied to ErrorCode values whose code string is the
 * resource bundle key and whose log severity falls back to the class-wide INFO.
 */
package net.sysaza.notifications;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This exception is thrown for Notification related Exceptions
 */
public class NotificationRuntimeException extends NwRuntimeException {
	public enum ErrorCode implements ErrorCodeBase {
		NOT_USER_CTX("NRE-1001"),
		REQUIRED_FIELD_NULL("NRE-1002"),
		SUMMARY_NOT_ALLOWED("NRE-1003"),
		DUPLICATE_CHANNELS_EXIST("NRE-1004"),
		CHANNEL_DOESNT_EXIST("NRE-1005"),
		CONTENT_MISSING_TRANSPORT("NRE-1006");

		private String value;

		/**
		 * No constant assigns this field, so it stays null and getErrorLogSeverity falls back.
		 */
		private ErrorLogSeverity errorLogSeverity;

		private ErrorCode(@NonNull String value) {
			this.value = value;
		}

		public @NonNull String getResourceBundleKey() {
			return value;
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// Falls back to the static INFO when the constant has no severity of its own, so every
			// code here reports INFO.
			return this.errorLogSeverity == null ? NotificationRuntimeException.errorLogSeverity : this.errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			// Two getDeclaringClass steps go from the constant to ErrorCode and then to the outer
			// class, giving notificationruntimeexception.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	protected final static ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Constructors accept only this class's ErrorCode, not any ErrorCodeBase as
	 * NotificationException does.
	 */
	public NotificationRuntimeException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}


	public NotificationRuntimeException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}

	public NotificationRuntimeException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}
