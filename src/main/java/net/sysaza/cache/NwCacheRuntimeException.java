package net.sysaza.cache;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A cached object could not be loaded: its record could not be read, or the object could not be
 * built from it.
 */
public class NwCacheRuntimeException extends NwRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The args fill the placeholders in order: {0} is the cache and {1} is the key.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** Reading the record of {1} for cache {0} failed. */
        LOAD_FAILED("CACHE-00001"),
        /** Building the object of {1} for cache {0} failed. */
        BUILD_FAILED("CACHE-00002");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is NwCacheRuntimeException, so the type is its simple
            // name, lower-cased. Moving the enum out of this class would change the type.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    public NwCacheRuntimeException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
