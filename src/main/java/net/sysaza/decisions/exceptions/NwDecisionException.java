/*
 * Declares the exception for failures in the decision module, with an enum of error codes that
 * each pair a resource bundle key of the form NWDE-nnn with a log severity. The constructors hand
 * the code, optional message arguments and an optional cause to NwException.
 */
package net.sysaza.decisions.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwDecisionException extends NwException {
    /**
     * Class-wide severity reported by codes that have no severity of their own. The enum reads it
     * qualified by class name because its own field has the same name.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public enum ErrorCode implements ErrorCodeBase {
        DECISION_UTILS_INSTANTIATION ( "NWDE-100" ),
        FAILED_TO_LOAD_DECISION_FROM_DB ( "NWDE-101" ),
        FAILED_TO_LOAD_TABLE_INFORMATION ( "NWDE-102" ),
        UNSUPPORTED_DATA_ITEM_TYPE ( "NWDE-103" ),
        CYCLICAL_RECURSIVE_DECISION_SETUP_DETECTED ( "NWDE-104" ),
        BAD_CURRENCY_FORMAT ( "NWDE-105" ),
        QUEUE_LOGIC_BLOCK_FAILED ( "NWDE-106" ),
        LB_DOESNT_EXIST ( "NWDE-107" ),
        NO_TABLE_SCHEMA ( "NWDE-108" ),
        WORKFLOW_FIELD_DETECTED_TOP_LEVEL ( "NWDE-109" ),
        INVALID_DECISION_TYPE_DETECTED ( "NWDE-110" ),
        DECISION_NAME_EMPTY_WHEN_EXECUTING ( "NWDE-111" ),
        SYSTEM_VALUE_RESOLVE_FAILURE ( "NWDE-112" ),

        DEFAULT ( "NWDE-000", ErrorLogSeverity.ERROR );


        private String value;
        /**
         * The one-argument constructor leaves this null, so only DEFAULT sets it, and DEFAULT sets
         * it to the same ERROR value as the class-wide default.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode ( @NonNull String value ) { this.value = value; }
        ErrorCode ( @NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity ) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        /**
         * Walks from the enum class to its enclosing exception class, so every code reports the
         * type nwdecisionexception.
         */
        @Override
        public @NonNull String getErrorType() { return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase(); }

        // Falls back to the exception-wide severity when none was given for the code
        public @Nullable ErrorLogSeverity getErrorLogSeverity( ) {
            return this.errorLogSeverity == null ? NwDecisionException.errorLogSeverity : this.errorLogSeverity;
        }
    }
    public NwDecisionException(ErrorCode errorCode, @Nullable String ... args) {
        super(errorCode, args);
    }
    public NwDecisionException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String ... args) {
        super(cause, errorCode, args);
    }
}
