package net.sysaza.generationrules.actionvalidation.validatableactions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A message action of a logic block that is defined in a way it cannot handle.
 */
public class LogicBlockMessageHandlingException extends NwAppException {

    /**
     * Resource bundle keys of these errors.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** An interrupt with error action names an existing message instead of building one. */
        INTERRUPT_WITH_ERROR_INPUT_MESSAGE("LBMH-00000");

        /**
         * The resource bundle key, such as "LBMH-00000".
         */
        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            // Every code of this enum logs at INFO severity.
            return ErrorLogSeverity.INFO;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is this exception, so the type reads
            // "logicblockmessagehandlingexception" for every code.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public LogicBlockMessageHandlingException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
