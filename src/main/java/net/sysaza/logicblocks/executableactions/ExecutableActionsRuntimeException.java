/*
 * Defines the runtime exception raised when running logic block actions, together with its error
 * codes; each code carries a resource bundle key and a log severity that the NwRuntimeException
 * base reads through ErrorCodeBase.
 */
package net.sysaza.logicblocks.executableactions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception for executing logic block actions at runtime.
 */
public class ExecutableActionsRuntimeException extends NwRuntimeException {

    /**
     * Keys share the LB_EXECUTABLE_ACTIONS prefix and run 00000, 00001, 00002, so a new constant
     * needs a key of its own.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** incompatible action contract subclass while executing actions */
        INCOMPATIBLE_ACTION_CONTRACT("LB_EXECUTABLE_ACTIONS-00000", ErrorLogSeverity.ERROR),

        /** unable to get the component */
        UNABLE_TO_GET_COMPONENT("LB_EXECUTABLE_ACTIONS-00001", ErrorLogSeverity.ERROR),

        /** an action type that has no executable: its work is nowhere in the runtime */
        UNSUPPORTED_ACTION("LB_EXECUTABLE_ACTIONS-00002", ErrorLogSeverity.ERROR)
        ;

        private final String value;
        private final ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value, @NonNull ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // getDeclaringClass on a constant yields the ErrorCode enum even if the constant had a
            // body, and that enum's declaring class is the outer exception, so every code reports
            // ExecutableActionsRuntimeException as its type.
            return getDeclaringClass().getDeclaringClass().getSimpleName();
        }
    }

    /**
     * Protected, so only subclasses or classes in this package create it; the args may be null and
     * go to the base unchanged.
     */
    protected ExecutableActionsRuntimeException(@NonNull ErrorCodeBase errorCode,
                                                @Nullable String ... args) {
        super(errorCode, args);
    }

    protected ExecutableActionsRuntimeException(@NonNull Throwable cause,
                                                @NonNull ErrorCodeBase errorCode,
                                                @Nullable String ... args) {
        super(cause, true, errorCode, args);
    }
}
