/*
 * Defines a checked exception for snippet loading failures, with a nested set of codes mapped to
 * resource bundle keys. A code can carry its own severity; if it has none, it uses the class-wide
 * default of INFO. The constructors differ only in whether a cause and a display flag are passed
 * to the base exception.
 */
package net.sysaza.generationhandler.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysRulesSnippetLoaderException extends NwSysException {
    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Passing null explicitly behaves the same as the one-argument constructor, so DEFAULT
         * also ends up with the INFO fallback.
         */
        DEFAULT("SLE-00000", null),
        INVALID_SNIPPET_FILE("SLE-00001"),
        BYTE_ERROR("SLE-00002"),
        ERROR_COMPUTING_CHECKSUM("SLE-00003"),
        SNIPPETS_FAILURE("SLE-00004"),
        INVALID_SNIPPETS_LOADED("SLE-00005"),
        LOCK_FAILURE_SNIPPETS("SLE-00006"),
        NO_SNIPPETS_LOADED("SLE-00007"),
        INVALID_LOCAL_GEN("SLE-00008"),
        MISSING_CONTEXT("SLE-00009"),
        INVALID_REPO("SLE-00010"),
        NULL_SNIPPET_CONTENT("SLE-00011");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        public ErrorLogSeverity getErrorLogSeverity() {
            // A null per-code severity resolves to the outer class's static default, which is why
            // that static field must stay visible to the nested enum.
            return this.errorLogSeverity == null ? NwSysRulesSnippetLoaderException.errorLogSeverity : this.errorLogSeverity;
        }

        @Override
        @NonNull
        public String getErrorType() {
            // This goes two declaring classes up to reach the outer exception and keeps its case,
            // giving "NwSysRulesSnippetLoaderException".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName();
        }
    }

    /**
     * This is the shared fallback severity for every code that was built without its own.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public NwSysRulesSnippetLoaderException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysRulesSnippetLoaderException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    public NwSysRulesSnippetLoaderException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
