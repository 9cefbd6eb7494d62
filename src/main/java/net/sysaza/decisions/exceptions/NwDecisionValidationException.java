/*
 * Declares the exception for decision validation failures, whose enum codes map to resource bundle
 * keys DVE-nnn grouped by hundreds, with the 2xx range holding deserialization errors. Every code
 * logs at ERROR because there is no per-code severity. The constructors pass the code, optional
 * arguments and an optional cause to NwException.
 */
package net.sysaza.decisions.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwDecisionValidationException extends NwException {
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public enum ErrorCode implements ErrorCodeBase {
        TABLE_NOT_FOUND ( "DVE-000" ),
        INPUT_FIELD_NOT_ON_TABLE ( "DVE-001" ),
        OUTPUT_FIELD_NOT_ON_TABLE ( "DVE-002" ),
        UNSUPPORTED_TYPE ( "DVE-003" ),
        UNSUPPORTED_HIT_POLICY ( "DVE-004" ),
        UNSUPPORTED_INPUT_DATA_ITEM_TYPE ( "DVE-005" ),
        LOGIC_BLOCK_DOESNT_EXIST ( "DVE-006" ),
        LOGIC_BLOCK_NOT_BACKGROUND ( "DVE-007" ),
        EXCEPTION_MESSAGE ( "DVE-008" ),
        INPUT_FIELD_NOT_ON_TABLE_OR_HD ( "DVE-009" ),
        NO_DECISION_RULES ( "DVE-100" ),
        INFINITE_RECURSION_DETECTED ( "DVE-101" ),
        /**
         * These DESERIALIZATION__ codes mirror the NwSysDataUtilsException codes of the same
         * names. DecisionSystemLibraryMethod chooses among them when a decision document fails to
         * convert.
         */
        DESERIALIZATION__UNKNOWN_ERROR ( "DVE-200" ),
        DESERIALIZATION__UNSUPPORTED_DATA_TYPE ( "DVE-201" ),
        DESERIALIZATION__MISSING_FIELD ( "DVE-202" ),
        DESERIALIZATION__ILLEGALLY_NULL_FIELD ( "DVE-203" );

        private final String value;
        ErrorCode ( @NonNull String value ) { this.value = value; }
        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        /**
         * Resolves to the enclosing class, so each code reports the type
         * nwdecisionvalidationexception.
         */
        @Override
        public @NonNull String getErrorType() { return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase(); }

        public @NonNull ErrorLogSeverity getErrorLogSeverity( ) {
            return NwDecisionValidationException.errorLogSeverity;
        }
    }
    public NwDecisionValidationException( ErrorCode errorCode, @Nullable String ... args ) {
        super( errorCode, args );
    }
    public NwDecisionValidationException( @NonNull Throwable cause, ErrorCode errorCode, @Nullable String ... args ) {
        super( cause, errorCode, args );
    }
}
