/*
 * Defines the general business data management system exception. Its ErrorCode enum groups codes
 * by numeric series: BDM-00xxx for generic read and schema errors, BDM-01xxx for header/detail
 * setup, BDM-02xxx for build problems and BDM-03xxx for data item, recursion and table name
 * errors, followed by codes keyed by descriptive strings. Each key is returned as the resource
 * bundle key, every code logs at INFO, and the error type is the lowercased class name. The
 * constructors forward the code, an optional cause, an optional displayCausedBy flag and the
 * message arguments to NwSysException.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility class for holding BusinessDataMgmt specific Exceptions
 */
public class NwSysBdmException extends NwSysException
{

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase
    {
        // Generic BDM errors
        UNABLE_TO_READ_TABLE("BDM-00000"), UNABLE_TO_READ_SCHEMA("BDM-00001"), 
        INVALID_SCHEMA_TYPE("BDM-00002"), INVALID_TABLE_SCHEMA("BDM-00003"),
        NO_BASE_TABLE_SPECIFIED("BDM-00004"),
        
        // Header Detail Specific
        SPECIFY_HEADER_DETAIL_TYPE("BDM-01000"), MISSING_HD_TABLE("BDM-01001"), 
        CANNOT_FIND_TABLE_NAME("BDM-01002"), UNSPECIFIED_DETAILS("BDM-01003"),
        UNSPECIFIED_HEADER_TABLE("BDM-01004"),
        
        // Build Errors
        UNABLE_TO_LOAD_TABLE_LOOKUP("BDM-02001"), UNKNOWN_DATA_ITEM_TYPE("BDM-02002"), UNSUPPORTED_INLINE("BDM-02003"),
        MISSING_LOOKUP_FIELD("BDM-02004"), EXTRA_CONTROLLING_FIELDS("BDM-02005"), DEPENDENT_AND_CONTROLLING("BDM-02006"),
        
        DATA_ITEM_NOT_FOUND("BDM-03000"), EXCESSIVE_RECURSION("BDM-03001"), INVALID_TABLE_NAME("BDM-03002"), 
        
        INVALID_DATA_ITEM("BDM-InvalidDataItem"), BDM_BUILD_FAILED("BDM-BDMBuildFailed"), BDM_MISSING_INFO_FOR_VIEWS(
            "BDM-MissingViewInfo"), BDM_VIEW_FIELD_FORMATTING_ERROR("BDM-ViewFieldFormat"), BDM_VIEW_SORT_FORMATTING_ERROR(
            "BDM-ViewSortFormat"),
        /**
         * These two use the constant's own name as the key instead of a BDM-prefixed code.
         */
        TRANSLATIONS_NOT_SUPPORTED_FOR_TABLE("TRANSLATIONS_NOT_SUPPORTED_FOR_TABLE"),
        TEMP_BDM_IS_NULL("TEMP_BDM_IS_NULL");
        

        private String value;
        /**
         * Only the one-argument constructor exists, so this stays null and every code falls back
         * to INFO.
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
            return this.errorLogSeverity == null ? NwSysBdmException.errorLogSeverity : this.errorLogSeverity;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            // Every code reports "nwsysbdmexception", the enclosing class name lowercased.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwSysBdmException(NwSysBdmException.ErrorCode errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }

    public NwSysBdmException(@NonNull Throwable cause, NwSysBdmException.ErrorCode errorCode, @Nullable String... args)
    {
        super(cause, errorCode, args);
    }

    /**
     * Extends the cause overload with a displayCausedBy flag passed unchanged to NwSysException.
     */
    public NwSysBdmException(@NonNull Throwable cause, boolean displayCausedBy,
            NwSysBdmException.ErrorCode errorCode, @Nullable String... args)
    {
        super(cause, displayCausedBy, errorCode, args);
    }
}
