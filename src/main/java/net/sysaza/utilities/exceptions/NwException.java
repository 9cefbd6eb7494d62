package net.sysaza.utilities.exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.logicblocks.LogicBlockCallStackEntry;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The checked exception of the server. It carries an error code and the arguments of its message,
 * which is translated on demand into the caller's locale, and a list of messages for the user
 * (FormattedErrorMessage) that the endpoints return. When displayCausedBy is set, the message of
 * the cause is appended to the own message.
 */
public class NwException extends Exception {

    private static final long serialVersionUID = 1L;

    protected @Nullable ErrorCodeBase errorCode;

    /** Messages added for the user; when none were added, the message list holds the own message. */
    protected final List<FormattedErrorMessage> formattedErrorMessages = new ArrayList<>();

    private final String @Nullable [] originalArgs;
    private final boolean displayCausedBy;
    /**
     * Null until addLBStackTraceToError; messages added afterwards get these details.
     */
    private @Nullable NwErrorDetails lbStackTrace;
    /**
     * Set by clearMessageList so that getMessageList no longer falls back to the own message once
     * the list was handed on.
     */
    private boolean messageListCleared;

    public NwException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        this(null, false, errorCode, args);
    }

    public NwException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        this(cause, false, errorCode, args);
    }

    public NwException(@Nullable Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode,
            @Nullable String... args) {
        super(cause);
        this.errorCode = errorCode;
        this.originalArgs = args;
        this.displayCausedBy = displayCausedBy;
    }

    /** Wraps a failure that has no code; with displayCausedBy its message is the cause's message. */
    public NwException(@NonNull Throwable cause, boolean displayCausedBy) {
        // DEFAULT with no arguments gives an empty own text. With displayCausedBy,
        // getTranslatedMessage then returns only the cause's message.
        this(cause, displayCausedBy, NwExceptionErrorCode.DEFAULT);
    }

    public NwException(@NonNull String message) {
        // The text becomes the single argument of DEFAULT, whose message is its arguments joined.
        this(null, false, NwExceptionErrorCode.DEFAULT, message);
    }

    public NwException(@NonNull String message, @NonNull Throwable cause) {
        this(cause, false, NwExceptionErrorCode.DEFAULT, message);
    }

    /**
     * @return the given exception if it is an NwException, the NwException carried by an
     *         NwRuntimeException, or else a new NwException whose message is that of the given one
     */
    public static @NonNull NwException checkException(@NonNull Throwable ex) {
        if (ex instanceof NwException) {
            return (NwException) ex;
        }
        if (ex instanceof NwRuntimeException) {
            // Returns the carried instance, not a copy, so messages added to it are seen through
            // the runtime exception too.
            return ((NwRuntimeException) ex).toNwException();
        }
        // displayCausedBy is true, so the message of the new exception is that of ex.
        return new NwException(ex, true);
    }

    /**
     * @return a new NwException of the given code and arguments, caused by the given exception
     */
    public static @NonNull NwException checkException(@NonNull Throwable ex, @NonNull ErrorCodeBase errorCode,
            @Nullable String... args) {
        return new NwException(ex, errorCode, args);
    }

    /**
     * Lets the exception pass (returns) when it or one of its causes carries one of the given codes,
     * and throws it otherwise.
     */
    public static void filterException(@NonNull NwException ex, @NonNull Collection<? extends ErrorCodeBase> passingCodes)
            throws NwException {
        // Walks the whole chain, starting with the exception itself. Causes of other types are
        // stepped over, not where the walk stops.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            final ErrorCodeBase code = cause instanceof NwException ? ((NwException) cause).getErrorCode()
                    : cause instanceof NwRuntimeException ? ((NwRuntimeException) cause).getErrorCode() : null;
            if (code != null && passingCodes.contains(code)) {
                return;
            }
        }
        // Rethrows the very instance passed in, with its messages and stack trace.
        throw ex;
    }

    /**
     * Logs the message and the exception at the severity of its error code, or at ERROR.
     */
    public static void logError(@NonNull Throwable ex, @NonNull String message) {
        // A plain Throwable is wrapped with code DEFAULT, whose severity is ERROR. An
        // NwRuntimeException yields the code of its carried exception.
        final ErrorCodeBase code = checkException(ex).getErrorCode();
        final ErrorLogSeverity severity = code == null ? null : code.getErrorLogSeverity();
        (severity == null ? ErrorLogSeverity.ERROR : severity).log(() -> message, ex);
    }

    /**
     * Logs this exception at the severity of its error code (ERROR when it has none).
     *
     * @return this exception, so that it can be thrown in the same statement
     */
    public @NonNull NwException writeToLog() {
        logError(this, getMessage());
        return this;
    }

    public @Nullable ErrorCodeBase getErrorCode() {
        return errorCode;
    }

    public String @Nullable [] getOriginalArgs() {
        return originalArgs;
    }

    /**
     * @return the message of the error code in the given locale, followed by the cause's message
     *         when displayCausedBy is set
     */
    public String getTranslatedMessage(@Nullable Locale locale) {
        // A null code gives an empty own text.
        final String message = errorCode == null ? "" : errorCode.getErrorMessage(locale, originalArgs);
        if (!displayCausedBy || getCause() == null) {
            return message;
        }
        final String causeMessage = messageOf(getCause(), locale);
        // Example: own text "Save failed" and cause text "disk full" give "Save failed Caused by:
        // disk full". An empty own text gives only "disk full".
        return message.isEmpty() ? causeMessage : message + " Caused by: " + causeMessage;
    }

    private static String messageOf(@NonNull Throwable ex, @Nullable Locale locale) {
        if (ex instanceof NwException) {
            return ((NwException) ex).getTranslatedMessage(locale);
        }
        if (ex instanceof NwRuntimeException) {
            return ((NwRuntimeException) ex).getTranslatedMessage(locale);
        }
        // A plain exception without a message falls back to toString, which gives at least its
        // class name.
        return ex.getMessage() == null ? ex.toString() : ex.getMessage();
    }

    @Override
    public String getMessage() {
        // Always the default locale; getTranslatedMessage gives the caller's locale.
        return getTranslatedMessage(NwConstants.DEFAULT_LOCALE);
    }

    /**
     * @return the messages of this exception and of all its causes, one per line
     */
    public @NonNull String getPropagatedMessages() {
        // With displayCausedBy the first line already contains the cause's message, so that text
        // appears again on the next line.
        final StringBuilder messages = new StringBuilder(getMessage());
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            messages.append(System.lineSeparator()).append(messageOf(cause, NwConstants.DEFAULT_LOCALE));
        }
        return messages.toString();
    }

    /**
     * Adds a message for the user, already translated.
     */
    public void addFormattedErrorMessage(@Nullable String errorType, @NonNull ErrorCodeBase errorCode,
            @Nullable String message) {
        // Attaches the call stack known now, possibly null. Messages added before
        // addLBStackTraceToError receive it in that call.
        formattedErrorMessages.add(new FormattedErrorMessage(errorType, errorCode, message, lbStackTrace));
    }

    /**
     * Adds an error message for the user, translated when the message list is asked for.
     */
    public void addFormattedErrorMessage(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        final FormattedErrorMessage message = new FormattedErrorMessage(ErrorType.ERROR.toString(), errorCode, args);
        message.setErrorDetails(lbStackTrace);
        formattedErrorMessages.add(message);
    }

    /**
     * Attaches the logic block call stack at the failure to the messages that have no details.
     */
    public void addLBStackTraceToError(@Nullable List<? extends LogicBlockCallStackEntry> callStack) {
        lbStackTrace = new NwErrorDetails.Builder().setLbStackTrace(callStack).build();
        // Only messages without details get the stack, so details set earlier are kept. Messages
        // added later take it from the field.
        formattedErrorMessages.stream().filter(message -> message.getErrorDetails() == null)
                .forEach(message -> message.setErrorDetails(lbStackTrace));
    }

    /**
     * @return the added messages, translated into the given locale
     */
    public @NonNull List<FormattedErrorMessage> getFormattedErrorMessagesList(@Nullable Locale locale) {
        // Translates in the locale of the first call. Later calls do not change messages that
        // already have a text.
        formattedErrorMessages.forEach(message -> message.translate(locale));
        // A copy of the list, so callers cannot change the exception's own list; the message
        // objects themselves are shared.
        return new ArrayList<>(formattedErrorMessages);
    }

    /**
     * @return the added messages, or when none were added (and the list was not cleared) the own
     *         message of this exception as an error message
     */
    public @NonNull List<FormattedErrorMessage> getMessageList(@Nullable Locale locale) {
        // The own message is built anew on each call and never stored in the list.
        if (formattedErrorMessages.isEmpty() && !messageListCleared && errorCode != null) {
            final FormattedErrorMessage own = new FormattedErrorMessage(ErrorType.ERROR.toString(), errorCode,
                    getTranslatedMessage(locale), lbStackTrace);
            own.setMessageSource(MessageSource.SYSTEM_EXCEPTION);
            // The returned list is immutable.
            return List.of(own);
        }
        return getFormattedErrorMessagesList(locale);
    }

    /** @return the message list in the default locale */
    public @NonNull List<FormattedErrorMessage> getErrorMessages() {
        return getMessageList(NwConstants.DEFAULT_LOCALE);
    }

    /** @return the message list as a JSON array of endpoint message documents */
    public @NonNull String getJsonMessages(@Nullable Locale locale) {
        // Example: two messages give "[{...},{...}]"; an empty list gives "[]".
        return getMessageList(locale).stream().map(message -> message.toEndpointContractDocument().toJson())
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Empties the message list once its messages were handed on, so that they are not reported again.
     */
    public void clearMessageList() {
        // Setting the flag makes getMessageList return an empty list instead of the own message,
        // until new messages are added.
        formattedErrorMessages.clear();
        messageListCleared = true;
    }
}
