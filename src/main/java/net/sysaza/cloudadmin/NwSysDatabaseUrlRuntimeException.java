/*
 * Defines the runtime exception raised for database URL problems. Its ErrorCode enum supplies the
 * resource bundle key, log severity and error type, and each constructor hands a code, its
 * arguments and an optional cause to the NwRuntimeException base.
 */
package net.sysaza.cloudadmin;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDatabaseUrlRuntimeException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {
        MISSING_DATABASE_URL("MissingDataBaseUrl"),
        INVALID_DATABASE_URL("InvalidDatabaseUrl");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * Returns the constant's own severity when one is set, otherwise the class-wide
         * errorLogSeverity, which is INFO.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity==null ? NwSysDatabaseUrlRuntimeException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first call yields the ErrorCode enum and the second its enclosing exception
            // class, so every constant reports the type nwsysdatabaseurlruntimeexception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public NwSysDatabaseUrlRuntimeException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysDatabaseUrlRuntimeException(@NonNull Throwable cause, ErrorCode errorCode,
            @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * The displayCausedBy flag is passed unchanged to the base class along with the cause, code
     * and message arguments.
     */
    public NwSysDatabaseUrlRuntimeException(@NonNull Throwable cause, boolean displayCausedBy,
            ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
