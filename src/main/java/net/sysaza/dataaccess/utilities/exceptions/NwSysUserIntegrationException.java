/*
 * Declares the exception and error codes for user integration failures, with keys "USER-INT-0001"
 * to "USER-INT-0006". All codes use the one-argument constructor, so each one falls back to the
 * class-wide TRACE severity. The constructors pass the code, the arguments and an optional cause
 * unchanged to NwSysException.
 */
package net.sysaza.dataaccess.utilities.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysUserIntegrationException extends NwSysException {

    /**
     * Fallback severity; since the enum never sets a per-code value, every code here reports
     * TRACE.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.TRACE;

    public enum ErrorCode implements ErrorCodeBase {
   	 /**
   	  * Keys use four digits after the prefix, unlike the five-digit keys of the export codes.
   	  */
   	 RUN_NUMBER_MISSING("USER-INT-0001"),
    		 USER_NAME_EXISTS("USER-INT-0002"),
    		 USER_OVERRIDE("USER-INT-0003"),
    		 USER_ACTIVATE("USER-INT-0004"),
    		 
    		 NO_USER_FOUND("USER-INT-0005"),
    		 INCORRECT_INTEGRATION_STATUS("USER-INT-0006");   	
       
        private final String value;
        /**
         * Has no assignment in this enum, so it stays null for every constant.
         */
        private ErrorLogSeverity errorLogSeverity;
        
        ErrorCode(@NonNull final String value) 
        {
            this.value = value;
        }
        
        
        public @NonNull String getResourceBundleKey() 
        {
            // String.format with no arguments returns the key unchanged here, because no key
            // contains a format specifier.
            return String.format(value);
        }
   
        public @Nullable ErrorLogSeverity getErrorLogSeverity() 
        {
            // For example, NO_USER_FOUND yields TRACE.
            return (errorLogSeverity == null) ? NwSysUserIntegrationException.errorLogSeverity : errorLogSeverity;
        }
        
        
        @Override
        public @NonNull String getErrorType() 
        {
            // ErrorCode's enclosing class name, lowercased: "nwsysuserintegrationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }
    
    /**
     * Wraps an underlying throwable together with the code and args.
     */
    public NwSysUserIntegrationException(@NonNull final Throwable cause,
                                                     final ErrorCode errorCode,
                                                     @Nullable final String... args)
    {
        super(cause, errorCode, args);
    }
    
    /**
     * For failures with no underlying throwable; the code and args are passed on.
     */
    public NwSysUserIntegrationException(final ErrorCode errorCode,
                                                     final String... args) 
    {
        super(errorCode, args);
    }
}
