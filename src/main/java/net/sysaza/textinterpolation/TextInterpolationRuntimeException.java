/*
 * Exception raised by TextInterpolation while parsing or filling a template, and whose codes the
 * validation logic block uses for its messages. Codes fall into runtime problems with input
 * values, input maps or template JSON, and validation findings about type hints and syntax.
 * Constructors are protected, so instances come from this package or subclasses.
 */
package net.sysaza.textinterpolation;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a problem related in some way to the processing in a {@link TextInterpolation}.
 */
public class
TextInterpolationRuntimeException extends NwRuntimeException {

    /**
     * The error codes of the class.
     */
    public enum ErrorCode implements ErrorCodeBase {
        // runtime
        INPUT_NOT_STRING("TRE-00001"),
        INPUT_MAP_INVALID("TRE-00002"),
        INVALID_JSON("TRE-00003"),

        // lb
        MISSING_TYPE_HINT("TRE-01001"),
        EXTRA_TYPE_HINT("TRE-01002"),
        SYNTAX_INVALID("TRE-01003");

        private final String value; // String passed into the constructor
        /**
         * Never assigned, so every code reports a null log severity.
         */
        private final ErrorLogSeverity errorLogSeverity = null;

        ErrorCode(String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is this exception, so every code returns
            // "textinterpolationruntimeexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }
    }

    /**
     * args fill the message, such as the offending input name.
     */
    protected TextInterpolationRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    protected TextInterpolationRuntimeException(
        @NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args
    ) {
        super(cause, errorCode, args);
    }

}
