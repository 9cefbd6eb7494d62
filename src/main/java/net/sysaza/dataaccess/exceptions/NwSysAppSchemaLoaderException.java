/*
 * Defines the system exception raised while loading application schemas, with an ASL-coded
 * ErrorCode enum whose codes double as resource bundle keys. Each code logs at INFO and reports
 * the lowercased enclosing class name as its error type. The two constructors forward the code, an
 * optional cause with its display flag, and the message arguments to NwSysException.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility class for holding Data Access specific Exceptions for System Application Loader
 */
public class NwSysAppSchemaLoaderException extends NwSysException
{

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase
    {
        MISSING_RELATED_TABLE("ASL-00000"), DATA_ITEM_ERROR("ASL-00001"), 
        MISSING_DATA_ITEM("ASL-00002"), ERROR_LOADING_APP_TABLE("ASL-00003"),
        NESTED_LOOKUP_LIMIT_EXCEEDED("ASL-00004"),
        APP_TABLE_NOT_FOUND_WITH_CAUSE("ASL-00005"),
        INVALID_TABLE_TYPE("ASL-00006"), INVALID_JOIN_APP_TYPE("ASL-00007"),
        NO_SEARCH_FIELD_DEFINED("ASL-00008"), INVALID_BACKGROUND_LOGIC_BLOCK("ASL-00009"),
        MISSING_COLUMN("ASL-00010"), TABLE_LOOKUP_NOT_ALLOWED("ASL-00011"),
        INVALID_TABLE_LOOKUP_DEF("ASL-00012"), INVALID_APP_DATA_ITEM_TYPE_DOES_NOT_MATCH("ASL-00013");

        private String value;
        /**
         * Never assigned, because the enum has only the one-argument constructor. It stays null,
         * so getErrorLogSeverity always falls back to INFO.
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
            return this.errorLogSeverity == null ? NwSysAppSchemaLoaderException.errorLogSeverity : this.errorLogSeverity;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            // Resolves the enum and then its enclosing class, so every code reports
            // "nwsysappschemaloaderexception" as its type.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
    
    /**
     * The only overload taking a cause also requires the displayCausedBy flag, which is passed
     * unchanged to NwSysException.
     */
    public NwSysAppSchemaLoaderException(Throwable cause, boolean displayCausedBy, NwSysAppSchemaLoaderException.ErrorCode errorCode, @Nullable String... args)
    {
        super(cause, displayCausedBy, errorCode, args);
    }
}
