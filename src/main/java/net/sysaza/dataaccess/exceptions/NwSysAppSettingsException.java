/*
 * Defines the app settings exception, built on NwException rather than NwSysException, with two
 * AEX-coded errors whose strings serve as resource bundle keys. Every code logs at INFO and
 * reports "nwsysappsettingsexception" as its error type. The constructors forward the code, an
 * optional cause and the message arguments to the superclass.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility class for holding Data Access specific Exceptions for App Settings
 */
public class NwSysAppSettingsException extends NwException
{

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase
    {
        INVALID_APP_SETTING_NAME("AEX-00000"),
        ERROR_FETCHING_LANGUAGE("AEX-00001");

        private String value;
        /**
         * Left null by the only enum constructor, so getErrorLogSeverity resolves each code to the
         * class-level INFO.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(String value)
        {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey()
        {
            return this.value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity()
        {
            return this.errorLogSeverity == null ? NwSysAppSettingsException.errorLogSeverity : this.errorLogSeverity;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwSysAppSettingsException(ErrorCode errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
    
    /**
     * Overload that keeps the underlying failure as the cause alongside the code.
     */
    public NwSysAppSettingsException(@NonNull Throwable cause, ErrorCode errorCode,
            @Nullable String... args)
    {
        super(cause, errorCode, args);
    }
}
