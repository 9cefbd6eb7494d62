/*
 * Defines an unchecked exception for generation errors with one error code whose message comes
 * from a resource bundle key. The constructor always takes a cause and hands the cause, the
 * display flag, the code and the message arguments to the base exception.
 */
package net.sysaza.generationhandler.exception;

import java.util.Locale;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class GenerationRuntimeException extends NwRuntimeException {
    public enum ErrorCode implements ErrorCodeBase {
        ERROR_FETCHING_HELP_TEXT("ErrorFetchingHelpText");
        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        @Override
        public String getErrorMessage(Locale locale, String... args) {
            return ErrorCodeBase.super.getErrorMessage(locale, args);
        }

        @Override
        public @NonNull String getErrorType() {
            // The constant's declaring class is ErrorCode, and that class's declaring class is the
            // outer exception, so the type is "generationruntimeexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public ErrorLogSeverity getErrorLogSeverity() {
            return null;
        }
    }

    public GenerationRuntimeException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
