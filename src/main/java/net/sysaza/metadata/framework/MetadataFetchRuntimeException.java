package net.sysaza.metadata.framework;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown by the MetadataFetchingService when a fetch fails or a required object does not exist.
 */
public class MetadataFetchRuntimeException extends NwRuntimeException {

    /**
     * The key strings are resource bundle keys.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** Args: the table. */
        FETCH_FAILED("MFR-100", ErrorLogSeverity.ERROR),
        /** Args: the table, the name. */
        OBJECT_NOT_FOUND("MFR-101", ErrorLogSeverity.INFO);

        private final String value;
        private final ErrorLogSeverity errorLogSeverity;

        /**
         * The value is the resource bundle key of the message.
         */
        ErrorCode(String value, ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * The constant's declaring class is ErrorCode, and that is nested in the exception, so
         * ErrorCode must stay nested here for this name. toLowerCase uses the default locale.
         */
        @Override
        public @NonNull String getErrorType() {
            // "metadatafetchruntimeexception", the name of the declaring exception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }
    }

    /**
     * The args fill the code's message in the order listed on each code, e.g. the table and then
     * the name.
     */
    public MetadataFetchRuntimeException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * The cause is passed on with the code and args.
     */
    public MetadataFetchRuntimeException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
