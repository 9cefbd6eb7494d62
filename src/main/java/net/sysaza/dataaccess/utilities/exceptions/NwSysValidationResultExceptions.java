/*
 * Declares the exception and the two error codes used in the basic validation flow: a
 * single-message code and a double-message code. Both codes fall back to the class-wide INFO
 * severity because the enum never sets its own. Only one constructor exists, so this exception
 * never carries an underlying cause.
 */
package net.sysaza.dataaccess.utilities.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exceptions used to handle the basic validation flow.
 */
public class NwSysValidationResultExceptions extends NwSysException {

    /**
     * Fallback severity that both codes end up reporting.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * The key is the constant's only stored value; its severity stays null.
         */
        DOUBLE_MESSAGE("VALIDATE-00001"),
        SINGLE_MESSAGE("VALIDATE-00002");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Both DOUBLE_MESSAGE and SINGLE_MESSAGE take the fallback branch and yield INFO.
            return (errorLogSeverity == null) ? NwSysValidationResultExceptions.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // ErrorCode's enclosing class name, lowercased: "nwsysvalidationresultexceptions".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Takes no cause; the code and args go to NwSysException unchanged.
     */
    public NwSysValidationResultExceptions(final ErrorCode errorCode,
                                           @Nullable final String... args) {
        super(errorCode, args);
    }

}
