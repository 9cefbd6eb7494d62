/*
 * Checked exception for notification failures, carrying one of the ErrorCodeNotification codes,
 * whose string is also the resource bundle key.
 */
package net.sysaza.notifications;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This exception is thrown for Notification related Exceptions
 */
public class NotificationException extends NwException {
	public enum ErrorCodeNotification implements ErrorCodeBase {
		NULL_USERNAME("NNW-0000"),
		NULL_NOTIFICATION_PREFERENCE("NNW-1000"),
		NULL_NWID_LINK("NNW-1001"),
		NULL_APP_NAME_LINK("NNW-1002"),
		NULL_SHAREABLE_LINK("NNW-1003"),
		NOTIFICATION_SEND_ERROR("NNW-2000");

		private String value;
		/**
		 * Never assigned after this initializer, so every constant reports a null log severity.
		 */
		private ErrorLogSeverity errorLogSeverity = null;

		private ErrorCodeNotification(String value) {
			this.value = value;
		}

		public @NonNull String getResourceBundleKey() {
			return value;
		}

		@Override
		public @NonNull String getErrorType() {
			// The enum's declaring class is NotificationException, so the type comes out as
			// notificationexception.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return this.errorLogSeverity;
		}
	}

	/**
	 * Both constructors hand their arguments unchanged to the matching NwException constructor.
	 */
	public NotificationException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public NotificationException(Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}
