/*
 * Follows the same pattern as the query exception, but its error code holds an int that is
 * zero-padded into the key, and it has no constructor that takes displayCausedBy. The one
 * constant's severity falls back to the INFO default declared here.
 */
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysStatementParserException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public NwSysStatementParserException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysStatementParserException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    public enum ErrorCode implements ErrorCodeBase {

        /**
         * The leading zeros make this an octal literal. The value is zero either way, and
         * getResourceBundleKey turns it into "00000".
         */
        OPERAND_TYPE_MUST_BE_FIELD(00000);

        private int value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull int value) {this.value = value;}

        @Override
        public @NonNull String getResourceBundleKey() {
            //Pad with zeros to make it 5 characters
            return String.format("%05d", value);
        }


        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return (errorLogSeverity == null) ? NwSysStatementParserException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            Class<? extends ErrorCodeBase> enrolledIn = this.getDeclaringClass();
            Class<?> enclosedIn = enrolledIn.getDeclaringClass();
            // For this enum, the result is "nwsysstatementparserexception".
            return enclosedIn.getSimpleName().toLowerCase();
        }
    }
}
