/*
 * Reports failures of the external-account code through the shared NwSysException base, tagging
 * each with a code from the nested ErrorCode enum. The constructors do nothing but pass their
 * arguments up. Each ErrorCode supplies a resource bundle key, a log severity and an error type.
 */
package net.sysaza.externalaccounts;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("unused")
public class NwSysExternalAccountsException extends NwSysException {

    /**
     * Class-wide default severity that ErrorCode falls back to.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public NwSysExternalAccountsException(final ErrorCode errorCode, @Nullable final String... args) {
        super(errorCode, args);
    }

    public NwSysExternalAccountsException(@NonNull final Throwable throwable, final ErrorCode errorCode,
            @Nullable final String... args) {
        super(throwable, errorCode, args);
    }

    /**
     * Takes no code, so the error is reported under NwExceptionErrorCode.DEFAULT.
     */
    public NwSysExternalAccountsException(@NonNull final Throwable throwable, final boolean isCausedBy,
            @Nullable final String... args) {
        super(throwable, isCausedBy, NwExceptionErrorCode.DEFAULT, args);
    }

    public NwSysExternalAccountsException(@NonNull final Throwable throwable, final boolean isCausedBy,
            final ErrorCode errorCode, @Nullable final String... args) {
        super(throwable, isCausedBy, errorCode, args);
    }

    public enum ErrorCode implements ErrorCodeBase {

        /**
         * The first five keys carry an "EAE-" prefix and the rest are the bare constant name, so a
         * key cannot be derived from name() alone.
         */
        FAILED_TO_SYNC_ACCOUNTS("EAE-FAILED_TO_SYNC_ACCOUNTS"),
        NO_ACCOUNT_ON_RECORD("EAE-NO_ACCOUNT_ON_RECORD"),
        SERVICE_MISMATCH_GET_REFRESH("EAE-SERVICE_MISMATCH_GET_REFRESH"),
        SERVICE_MISMATCH_ON_DELETE("EAE-SERVICE_MISMATCH_ON_DELETE"),
        COULD_NOT_DELETE("EAE-COULD_NOT_DELETE"),
        UPSERT_ERROR("EAE-UPSERT_ERROR"),
        INVALID_SERVICE("INVALID_SERVICE"),
        FAILED_TO_EXCHANGE_CODE("FAILED_TO_EXCHANGE_CODE"),
        USER_DOES_NOT_HAVE_ACCOUNT("USER_DOES_NOT_HAVE_ACCOUNT"),
        SERVICE_MISMATCH_ON_REFRESH("SERVICE_MISMATCH_ON_REFRESH"),
        NO_ACCOUNT("NO_ACCOUNT"),
        ERROR_UPSERTING_INTO_TABLE("ERROR_UPSERTING_INTO_TABLE"),
        NO_SUCH_SERVICE("NO_SUCH_SERVICE");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * Returns the code's own severity when one is set, otherwise the class-wide INFO default
         * declared above.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return (errorLogSeverity == null) ? NwSysExternalAccountsException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Walks from the constant to the ErrorCode enum, then to its enclosing class, so every
            // code yields "nwsysexternalaccountsexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }
}
