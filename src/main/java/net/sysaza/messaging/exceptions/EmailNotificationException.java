/*
 * Runtime exception for email notification failures, built on NwRuntimeException with its own
 * ErrorCode enum. Each code logs at WARNING severity, uses its constant name as resource bundle
 * key, and uses the lowercased outer class name as error type.
 */
package net.sysaza.messaging.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EmailNotificationException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {
        MESSAGE_RECORD_FETCH_INFORMATION_MISSING,
        MESSAGE_RECORD_NOT_FOUND,
        UNKNOWN_EMAIL_NOTIFICATION_TYPE,
        EMAIL_NOTIFICATION_REGISTRATION_FAILED;

        @Override
        public String getResourceBundleKey() {
            // The enum does not override toString, so this is the constant name, e.g.
            // "MESSAGE_RECORD_NOT_FOUND".
            return toString();
        }

        @Override
        public String getErrorType() {
            // The first getDeclaringClass gives ErrorCode and the second gives
            // EmailNotificationException, so every code yields "emailnotificationexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.WARNING;
        }
    }


    public EmailNotificationException(@NonNull final ErrorCodeBase errorCode, @Nullable final String... args) {
        super(errorCode, args);
    }

    public EmailNotificationException(@NonNull final Throwable cause, @NonNull final ErrorCodeBase errorCode, @Nullable final String... args) {
        super(cause, true, errorCode, args);
    }
}
