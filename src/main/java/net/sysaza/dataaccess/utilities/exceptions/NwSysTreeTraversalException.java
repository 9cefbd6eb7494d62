/*
 * Declares the exception and error codes for tree traversal failures, each code pairing a
 * "TreeTraversal-" key with an optional severity. A code with no severity of its own falls back to
 * the class-wide INFO level, so all five codes shown report INFO. The constructors hand the code,
 * the arguments and an optional cause to NwSysException.
 */
package net.sysaza.dataaccess.utilities.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysTreeTraversalException extends NwSysException {

    /**
     * Fallback severity for any code whose own severity is null.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Passes an explicit null severity, which getErrorLogSeverity treats the same as the
         * one-argument constructor, so DEFAULT still reports INFO.
         */
        DEFAULT("TreeTraversal-00000", null),
        BDM_NOT_RELATION_TBL("TreeTraversal-00001"),
        ORG_UNIT_EMPTY("TreeTraversal-00003"),
        
        MOD_SETTING_REQUEST_MISSING_TYPE("TreeTraversal-00004"),
        
        INVALID_MOD_SETTINGS_REQUEST_TYPE("TreeTraversal-00006");

        private final String value;
        /**
         * Null unless the two-argument constructor received a non-null value; none of the
         * constants does.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        ErrorCode(@NonNull final String value,
        		@Nullable final ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            // Never returns null, unlike the sibling classes whose signatures are marked Nullable,
            // because the class default is non-null.
            return (errorLogSeverity == null) ?
                NwSysTreeTraversalException.errorLogSeverity :
                errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
        	// ErrorCode's enclosing class name, lowercased: "nwsystreetraversalexception".
        	return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Wraps an underlying throwable together with the code and args.
     */
    public NwSysTreeTraversalException(@NonNull final Throwable cause,
                                       final ErrorCode errorCode,
                                       @Nullable final String... args) {
        super(cause, errorCode, args);
    }

    /**
     * For failures with no underlying throwable; only the code and args are passed on.
     */
    public NwSysTreeTraversalException(final ErrorCode errorCode,
                                       final String... args) {
        super(errorCode, args);
    }

}
