/*
 * Defines the attachment system exception with two ATTA-coded errors whose strings act as resource
 * bundle keys. Both codes log at INFO, since the per-code severity is never set, and both report
 * "nwsysattachmentexceptions" as their error type. The two constructors forward the code, an
 * optional cause and the message arguments to NwSysException.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysAttachmentExceptions extends NwSysException
{

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase
    {
        NO_ZONES_SPECIFIED_TO_DELETE_FROM("ATTA-00001"),
        CANNOT_RUN_FROM_TENANT("ATTA-00002");

        private String value;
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
            // The qualified name is required because the enum's own errorLogSeverity field hides
            // the outer static one.
            return this.errorLogSeverity == null ? NwSysAttachmentExceptions.errorLogSeverity : this.errorLogSeverity;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Both constructors accept only this class's ErrorCode, so codes from other enums cannot be
     * raised through it.
     */
    public NwSysAttachmentExceptions(NwSysAttachmentExceptions.ErrorCode errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
    
    public NwSysAttachmentExceptions(@NonNull Throwable cause, NwSysAttachmentExceptions.ErrorCode errorCode, @Nullable String... args)
    {
        super(cause, errorCode, args);
    }
}
