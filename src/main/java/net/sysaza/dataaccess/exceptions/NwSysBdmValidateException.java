/*
 * Defines the system-level BDM validation exception, which mirrors NwAppBdmValidateException but
 * extends NwSysException, with SBV-coded errors used as resource bundle keys. A code's severity
 * comes from its own field when set and otherwise from the INFO class default. Its error type is
 * the enclosing class name in its original case. The public constructors take only this ErrorCode,
 * while the protected ones accept any ErrorCodeBase for subclasses.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extension of NwSysException specific to BDM validation
 *
 */
public class NwSysBdmValidateException extends NwSysException
{

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase
    {
        /**
         * The explicit null leaves the per-code severity unset, so DEFAULT resolves to INFO like
         * the other three codes.
         */
        DEFAULT("SBV-00000", null),
        
        VALIDATIONS_ON_TOP_LEVEL_MAIN_ONLY("SBV-00001"),
        RECURSIVE_TABLE_LIMIT("SBV-00002"),
        FETCH_ERROR_CHECK_VALUE_CHANGED("SBV-00003");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value)
        {
            this.value = value;
        }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity)
        {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey()
        {
            return this.value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity()
        {
            return this.errorLogSeverity == null ? NwSysBdmValidateException.errorLogSeverity : this.errorLogSeverity;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            // Unlike most exceptions in this package the name is not lowercased, so the type reads
            // "NwSysBdmValidateException".
            return getDeclaringClass().getDeclaringClass().getSimpleName();
        }
    }

    public NwSysBdmValidateException(NwSysBdmValidateException.ErrorCode errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
    
    public NwSysBdmValidateException(@NonNull Throwable cause, NwSysBdmValidateException.ErrorCode errorCode,
            @Nullable String... args)
    {
        super(cause, errorCode, args);
    }

    protected NwSysBdmValidateException(@NonNull Throwable cause, ErrorCodeBase errorCode,
            @Nullable String... args)
    {
        super(cause, errorCode, args);
    }
    
    /**
     * Protected so that only subclasses can pair this exception with a code enum of their own.
     */
    protected NwSysBdmValidateException(ErrorCodeBase errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
}
