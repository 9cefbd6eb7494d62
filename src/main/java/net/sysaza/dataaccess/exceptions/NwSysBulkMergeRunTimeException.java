/*
 * Defines the bulk merge exception on NwRuntimeException, with BULK_MERGE-coded errors whose
 * strings serve as resource bundle keys. Unlike the other exceptions here, the enum has no
 * per-code severity: every code logs at the fixed TRACE level. Its constructors take any
 * ErrorCodeBase, so callers may raise it with codes from other enums as well as its own.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysBulkMergeRunTimeException extends NwRuntimeException
{
    /**
     * Read directly by getErrorLogSeverity, so changing it changes the level for every code at
     * once.
     */
    protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.TRACE;
    
    public NwSysBulkMergeRunTimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
    
    public NwSysBulkMergeRunTimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args)
    {
        super(cause, errorCode, args);
    }
    
    public enum ErrorCode implements ErrorCodeBase
    {
        MISMATCHED_LIFECYCLE("BULK_MERGE-00001"), INVALID_OPERATION_GIVEN("BULK_MERGE-00002"), 
        UNABLE_TO_FETCH_METADATA_RECORD("BULK_MERGE-00003"), 
        UNABLE_TO_FETCH_HEADER_RECORD("BULK_MERGE-00004"), 
        ALREADY_COMPLETED_MERGE("BULK_MERGE-00005"),
        UNABLE_TO_FETCH_CHANGE_RECORD("BULK_MERGE-00006"), 
        UNRESOLVED_MERGE_REQUEST("BULK_MERGE-00007"),
        CANNOT_RUN_MERGE_REQUEST_IN_INVALID_STATE("BULK_MERGE-00008");

        /**
         * Final, since the key is fixed when each constant is created.
         */
        private final String value;

        ErrorCode(@NonNull String value)
        {
            this.value = value;
        }
        
        public @NonNull String getResourceBundleKey()
        {
            return this.value;
        }

        public ErrorLogSeverity getErrorLogSeverity()
        {
            return ERROR_LOG_SEVERITY;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            // Yields "nwsysbulkmergeruntimeexception" for every code.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }
}
