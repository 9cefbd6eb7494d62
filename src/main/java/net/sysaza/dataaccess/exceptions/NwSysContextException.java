/*
 * Defines the context system exception. Its CTX-prefixed codes cover language, user, tenant
 * stripe, schema name, zone release, role and token problems, and they double as resource bundle
 * keys. Every code logs at INFO, because the per-code severity is never assigned, and reports the
 * lowercased class name as its error type. Three constructors forward the code with an optional
 * cause, an optional displayCausedBy flag and the message arguments to NwSysException.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility class for holding Data Access specific Exceptions for Context
 */
public class NwSysContextException extends NwSysException
{

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase
    {
        LANGUAGE_NULL("CTX-00001"), INVALID_ZONE_RELEASE("CTX-00002"), EMPTY_USER("CTX-00003"),
        /**
         * From here on the keys carry descriptive suffixes instead of the numeric series used by
         * the first three codes.
         */
        INVALID_MULTI_CONNECTION("CTX-INVALID_MULTI_CONNECTION"),
        EMPTY_TENANT_STRIPE("CTX-EMPTY_TENANT_STRIPE"),
        SCHEMA_NAME_TOO_LONG("CTX-SCHEMA_NAME_TOO_LONG"),
        ZONE_AND_SERVER_RELEASE_OUT_OF_SYNC("CTX-ZONE_AND_SERVER_RELEASE_SYNC"),
        INVALID_CONTEXT_USER("CTX-InvalidContextUser"),
        INVALID_USER_EMPTY_TENANT_STRIPE("CTX-InvalidUserEmptyTenantStripe"),
        UNABLE_TO_RETRIEVE_TENANT("CTX-UnableToRetrieveTenant"),
        ROLE_INITIALIZATION_FAILED("CTX-RoleInitializationFailed"),
        DIFFERENT_ZONE_RELEASE("CTX-DifferentZoneRelease"),
        INVALID_USER("CTX-INVALID_USER"),
        INVALID_TOKEN("CTX-InvalidToken"),
        SCHEMA_LENGTH_TOO_LONG("CTX-SchemaLengthTooLong");

        private String value;
        /**
         * Never set by the single-argument constructor, so getErrorLogSeverity always returns the
         * class-level INFO.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value)
        {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey()
        {
            return this.value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity()
        {
            return this.errorLogSeverity == null ? NwSysContextException.errorLogSeverity : this.errorLogSeverity;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            // Every code reports "nwsyscontextexception" as its type.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwSysContextException(NwSysContextException.ErrorCode errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
    
    public NwSysContextException(@NonNull Throwable cause, NwSysContextException.ErrorCode errorCode,
            @Nullable String... args)
    {
        super(cause, errorCode, args);
    }
    
    /**
     * Adds a displayCausedBy flag to the cause overload and passes it unchanged to NwSysException.
     */
    public NwSysContextException(@NonNull Throwable cause, boolean displayCausedBy,
            NwSysContextException.ErrorCode errorCode, @Nullable String... args)
    {
        super(cause, displayCausedBy, errorCode, args);
    }
}
