package net.sysaza.metadata;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An exception class representing any exception that occurs during metadata loading.
 */
public class NwSysMetadataLoaderException extends NwSysException
{
    /**
     * The default error logging severity of the NwSysMetadataLoaderExceptions.
     * Individual ErrorCodes can override this value.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Error codes which represent error scenarios related to metadata loading. The default logging level of these codes
     * can be overridden and the keys below need to exist in the ErrorMessages_XX_YY.properties resource bundle, whereby the
     * actual user-visible error message is contained.
     */
    public enum ErrorCode implements ErrorCodeBase
    {
        /**
         * Each code's text is a resource bundle key, so the matching entry must exist in the error
         * message properties.
         */
        INVALID_METADATA_KEY_LIST("MDE_00000"), // Invalid name or combination of system names.
        EXCEEDED_MAX_FETCH("MDE_00001"), // Cannot fetch more than max number of metadata.
        INVALID_METADATA_TYPE("MDE_00002"), // The metadata type provided is invalid in the metadata loader
        INVALID_JSON_INPUT_METATYPE("MDE_00003"), // The metadata type provided in JSON is invalid
        INVALID_JSON_INPUT_METAKEYS("MDE_00004"), // The metadata keys provided in JSON are invalid
        TABLE_SCHEMA_CACHE_LOAD_FAILED("MDE_00005"); // The table schema cache failed to load

        private String value;
        /**
         * No constructor sets this field, so every code currently falls back to the class default
         * of INFO.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value)
        {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey()
        {
            return value;
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity()
        {
            // A per-code severity, when set, takes priority over the class-wide default.
            return errorLogSeverity == null ? NwSysMetadataLoaderException.errorLogSeverity
                : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType()
        {
            // This resolves the enclosing exception class name in lower case, giving
            // "nwsysmetadataloaderexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * This constructor is used to pass a specific error code and any variables to populate in an error message.
     *
     * @param errorCode
     *        the specific error code representing which key in the ErrorMessages_XX_YY.properties to use for the error
     *        text
     * @param messageVariables
     *        a varargs parameter representing any variables that need to be added to the error message
     *        associated with the passed ErrorCode, such as the command that failed, etc.
     */
    public NwSysMetadataLoaderException(final ErrorCode errorCode,
        @Nullable final String... messageVariables)
    {
        super(errorCode, messageVariables);
    }

    /**
     * This constructor is used to pass an underlying exception to wrap and a specific error
     * code and any variables to populate in an error message.
     *
     * @param cause
     *        the exception that will be wrapped by this exception
     * @param errorCode
     *        the specific error code representing which key in the ErrorMessages_XX_YY.properties to use for the error
     *        text
     * @param messageVariables
     *        a varargs parameter representing any variables that need to be added to the error message
     *        associated with the passed ErrorCode, such as the command that failed, etc.
     */
    public NwSysMetadataLoaderException(@NonNull final Throwable cause, final ErrorCode errorCode,
        @Nullable final String... messageVariables)
    {
        super(cause, errorCode, messageVariables);
    }

}
