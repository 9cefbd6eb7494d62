package net.sysaza.generationrules.actiontype.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Unchecked error met while reading or building the actions of a logic block.
 */
public class LBGenerationRuntimeException extends NwRuntimeException {

    /**
     * Resource bundle keys of these errors.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** A stored LogicActionId names no action type. */
        UNKNOWN_ACTION_ID("LBGR-00000");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * The key looks up the message in the resource bundle, with the constructor's arguments
         * filled in.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * ERROR, unlike the INFO of the app exceptions, since these are not caused by a definition
         * the user can change.
         */
        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }

        @Override
        public @NonNull String getErrorType() {
            // The constant's class is ErrorCode, and its declaring class is this exception. For
            // example, this gives "lbgenerationruntimeexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public LBGenerationRuntimeException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
