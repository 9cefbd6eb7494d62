/*
 * Unchecked exception for menu validation failures. Each ErrorCode constant carries the resource
 * bundle key for its message. A constant reports the class-wide INFO severity unless it has one of
 * its own. The error type string comes from the enclosing exception class's name.
 */
package net.sysaza.dataaccess.menus;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MenusRuntimeException extends NwRuntimeException {

    /**
     * Shared default severity that getErrorLogSeverity falls back to.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        UNIQUE_KEY_VIOLATION("MRE_00000"),
        MENU_OVER_EXT_APP("MRE_00001"),
        APP_NOT_FOUND("MRE_00002"),
        FETCH_MENU_BY_NWID_FAILED("MRE_00003"),
        ;

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * Returns the constant's own severity when set, otherwise the class-level INFO.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return (errorLogSeverity == null) ? MenusRuntimeException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // For a constant such as APP_NOT_FOUND, the first getDeclaringClass gives ErrorCode
            // and the second gives MenusRuntimeException. The result is therefore
            // "menusruntimeexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public MenusRuntimeException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public MenusRuntimeException(@NonNull Throwable cause, ErrorCode errorCode,
                                 @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * displayCausedBy is passed straight to the parent. MenuValidation sets it to true when
     * wrapping a failed application lookup.
     */
    public MenusRuntimeException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
                                 @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
