/*
 * Defines the exception raised for composite-type validation errors. Its ErrorCode enum gives each
 * constant the resource bundle key of its message, resolves log severity through the class-level
 * default, and names the error type after the enclosing exception class. The constructor passes
 * the code and its message arguments straight to NwSysException.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysCompositeHandlerException extends NwSysException {

    /**
     * Fallback severity for every code whose own severity field is null.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_DATA_TYPE_COMPOSITE("COMPHE-00000"),
        MISSING_FORMAT_DEFINITION("COMPHE-00001"),
        INVALID_FORMAT_TYPE("COMPHE-00002"),

        REQUIRED_FIELD_IN_COMPOSITE_MISSING("COMPHE-RequiredFieldInCompositeMissing");

        private String value;
        private ErrorLogSeverity errorLogSeverity = null;

        ErrorCode(String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysCompositeHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Goes from the constant to ErrorCode to the outer class, giving
            // "NwSysCompositeHandlerException". Unlike the other handler exceptions here, the name
            // is not lowercased.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName();
        }
    }

    /**
     * Accepts any ErrorCodeBase, not only this class's own ErrorCode.
     */
    public NwSysCompositeHandlerException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
