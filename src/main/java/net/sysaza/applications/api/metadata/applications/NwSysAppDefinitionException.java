package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when an application definition cannot be loaded as asked.
 */
public class NwSysAppDefinitionException extends NwSysException {

    /**
     * The key strings are resource bundle keys.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** Args: the application. An extension application was loaded as a regular one. */
        INVALID_LOADING_OF_EXT_APP("SAD-00001");

        /**
         * The code doubles as the resource bundle key of the message.
         */
        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // "nwsysappdefinitionexception", the name of the declaring exception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every code of this exception is logged at INFO, not as an error.
            return ErrorLogSeverity.INFO;
        }
    }

    /**
     * The args fill the message of the code's key; for INVALID_LOADING_OF_EXT_APP that is the
     * application.
     */
    public NwSysAppDefinitionException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
