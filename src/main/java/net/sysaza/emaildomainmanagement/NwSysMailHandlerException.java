package net.sysaza.emaildomainmanagement;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * NwSysMailHandlerException is an custom exception class that was created from the base class NwSysException.
 */
public class NwSysMailHandlerException extends NwSysException {

    /*
     * Error log severity settings for this class of exception.
     */
    static protected final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;
    /*
     * Error codes for this class of exception.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /**
         * DEFAULT is the only code with an explicit severity, and since it passes null it still
         * falls back to the class-wide INFO severity.
         */
        DEFAULT("MAIL-00000", null),
        EMPTY_EMAIL_TO_HEADER("MAIL-00001"),
        NO_MAIL_SERVER_FOR_ZONE("MAIL-00002"),
        UNVERIFIED_DOMAIN("MAIL-00003"),
        EMPTY_EMAIL_SUBJECT("MAIL-00004"),
        EMPTY_EMAIL_BODY("MAIL-00005"),
        EMPTY_FROM_EMAIL("MAIL-00006"),
        EMPTY_REPLY_TO("MAIL-00007")
        ;

        /**
         * Set once by the constructor and never changed afterward; it is the key used to look up
         * the message in the resource bundle.
         */
        private String value;
        /**
         * Left null by the one-argument constructor, and getErrorLogSeverity then returns the
         * class default instead.
         */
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
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity()
        {
            // A null per-code severity falls back to this exception class's INFO, so with the
            // codes defined here the result is never null.
            return errorLogSeverity == null ? NwSysMailHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType()
        {
            // Walks from the enum up to its enclosing exception class, so every code here reports
            // "NwSysMailHandlerException" as its error type.
            return getDeclaringClass().getDeclaringClass().getSimpleName();
        }
    }

    /**
     * Standard exception constructor.
     *
     * @param errorCode - The error code for this exception.
     * @param logParams - Optional String parameters used for message replacements in the exception log.
     */
    public NwSysMailHandlerException(ErrorCode errorCode, @Nullable String... logParams)
    {
        super(errorCode, logParams);
    }

    /**
     * Standard exception constructor.
     *
     * @param cause - The cause of this exception.
     * @param errorCode - The error code for this exception.
     * @param logParams - Optional String parameters used for message replacements in the exception log.
     */
    public NwSysMailHandlerException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... logParams)
    {
        super(cause, errorCode, logParams);
    }

    /**
     * Standard exception constructor.
     *
     * @param cause - The cause of this exception.
     * @param displayCausedBy - Determines if the "Caused by:" text should be displayed in the log or not.
     * @param errorCode - The error code for this exception.
     * @param logParams - Optional String parameters used for message replacements in the exception log.
     */
    public NwSysMailHandlerException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... logParams)
    {
        super(cause, displayCausedBy, errorCode, logParams);
    }

    /**
     * Protected constructor used for subclasses. This constructor is necessary because using the ErrorCode enum for
     * the errorCode parameter will prevent the superclass constructor from using subclass-specific error codes.
     *
     * @param errorCode - The error code for this exception.
     * @param logParams - Optional String parameters used for message replacements in the exception log.
     */
    protected NwSysMailHandlerException(ErrorCodeBase errorCode, @Nullable String... logParams)
    {
        // Accepts any ErrorCodeBase so that subclasses can pass their own enum codes.
        super(errorCode, logParams);
    }

    /**
     * Protected constructor used for subclasses. This constructor is necessary because using the ErrorCode enum for
     * the errorCode parameter will prevent the superclass constructor from using subclass-specific error codes.
     *
     * @param cause - The cause of this exception.
     * @param errorCode - The error code for this exception.
     * @param logParams - Optional String parameters used for message replacements in the exception log.
     */
    protected NwSysMailHandlerException(@NonNull Throwable cause, ErrorCodeBase errorCode, @Nullable String... logParams)
    {
        super(cause, errorCode, logParams);
    }

}
