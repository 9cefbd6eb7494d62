package net.sysaza.utilities.exceptions;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.ErrorType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A message for the user: its type (severity, e.g. "Error" or "Warning"), its code and text, and
 * what the logic blocks attach to it. A message made from an error code and arguments gets its text
 * when it is first translated.
 */
public class FormattedErrorMessage {

    private final @Nullable String errorType;
    private final @Nullable ErrorCodeBase errorCodeBase;
    private final @Nullable String errorCode;
    /**
     * Not final: translate fills it in once, and setErrorMessage may replace it.
     */
    private @Nullable String errorMessage;
    private final String @Nullable [] args;
    private @Nullable NwErrorDetails errorDetails;
    private @Nullable String errorStyle;
    private @Nullable List<Document> errorPayload;
    private @Nullable MessageSource messageSource;
    private @Nullable NwGenericObject associatedRecord;

    public FormattedErrorMessage(@Nullable String errorType, @Nullable ErrorCodeBase errorCode,
            @Nullable String errorMessage, @Nullable NwErrorDetails errorDetails) {
        // The code text is the toString of the error code, which for an enum is its constant name.
        // A null code gives a null code text.
        this(errorType, errorCode, errorCode == null ? null : errorCode.toString(), errorMessage, null);
        // Set here because the delegated constructor takes no details.
        this.errorDetails = errorDetails;
    }

    /** An untranslated message: the text comes from the code and arguments in translate. */
    FormattedErrorMessage(@NonNull String errorType, @NonNull ErrorCodeBase errorCode, String @Nullable [] args) {
        // The text stays null here, which is what tells translate to fill it in.
        this(errorType, errorCode, errorCode.toString(), null, args);
    }

    /**
     * The code object and the code text may differ. A translated message can carry a code text
     * with no ErrorCodeBase behind it.
     */
    FormattedErrorMessage(@Nullable String errorType, @Nullable ErrorCodeBase errorCodeBase, @Nullable String errorCode,
            @Nullable String errorMessage, String @Nullable [] args) {
        this.errorType = errorType;
        this.errorCodeBase = errorCodeBase;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.args = args;
    }

    /** Fills in the text of a message made from a code and arguments, in the given locale. */
    void translate(@Nullable Locale locale) {
        // Only the first call fills the text, and a later call in another locale leaves it as it
        // was. A message that already has a text, or has no code object, is never changed.
        if (errorMessage == null && errorCodeBase != null) {
            errorMessage = errorCodeBase.getErrorMessage(locale, args);
        }
    }

    public @Nullable String getErrorType() {
        return errorType;
    }

    public boolean isError() {
        // The comparison ignores case, so "ERROR" and "Error" both count; a null type is not an
        // error.
        return ErrorType.ERROR.toString().equalsIgnoreCase(errorType);
    }

    /** @return the code: the name of the error code, or the code text the message was built with */
    public @Nullable String getErrorCode() {
        return errorCode;
    }

    public @Nullable ErrorCodeBase getErrorCodeBase() {
        return errorCodeBase;
    }

    public @Nullable String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public @Nullable NwErrorDetails getErrorDetails() {
        return errorDetails;
    }

    void setErrorDetails(@Nullable NwErrorDetails errorDetails) {
        this.errorDetails = errorDetails;
    }

    /** @return the message style (the logic block message type), or null */
    public @Nullable String getErrorStyle() {
        return errorStyle;
    }

    void setErrorStyle(@Nullable String errorStyle) {
        this.errorStyle = errorStyle;
    }

    /** @return the input values of the message as key/value documents, or null */
    public @Nullable List<Document> getErrorPayload() {
        return errorPayload;
    }

    void setErrorPayload(@Nullable List<Document> errorPayload) {
        this.errorPayload = errorPayload;
    }

    public @Nullable MessageSource getMessageSource() {
        return messageSource;
    }

    void setMessageSource(@Nullable MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public @Nullable NwGenericObject getAssociatedRecord() {
        return associatedRecord;
    }

    public void setAssociatedRecord(@Nullable NwGenericObject associatedRecord) {
        this.associatedRecord = associatedRecord;
    }

    /** @return the logic block that raised the message: the newest entry of the call stack */
    public @Nullable String getLogicBlockName() {
        final Document top = topOfStack();
        return top == null ? null : top.getString(NwErrorDetails.LOGIC_BLOCK);
    }

    /** @return the action of that logic block that raised the message */
    public @Nullable Integer getFunctionNumber() {
        final Document top = topOfStack();
        return top == null ? null : top.getInteger(NwErrorDetails.ACTION_NUMBER);
    }

    private @Nullable Document topOfStack() {
        final List<Document> stack = errorDetails == null ? null : errorDetails.getLbStackTrace();
        // Entry 0 is the newest call, since the stack is stored newest first. An empty or missing
        // stack gives null.
        return stack == null || stack.isEmpty() ? null : stack.get(0);
    }

    /**
     * @return the message as the endpoints return it: ErrorType, ErrorCode, ErrorMessage and, when
     *         set, MessageType
     */
    public @NonNull Document toEndpointContractDocument() {
        // ErrorType, ErrorCode and ErrorMessage are always present, with null values when unset.
        // MessageType is left out entirely when there is no style.
        final Document doc = new Document("ErrorType", errorType).append("ErrorCode", errorCode)
                .append("ErrorMessage", errorMessage);
        if (errorStyle != null) {
            doc.append("MessageType", errorStyle);
        }
        return doc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final FormattedErrorMessage other = (FormattedErrorMessage) o;
        // Details, payload, arguments, associated record and code object are left out. Two
        // messages with the same texts compare equal even when raised from different call stacks.
        return Objects.equals(errorType, other.errorType) && Objects.equals(errorCode, other.errorCode)
                && Objects.equals(errorMessage, other.errorMessage) && Objects.equals(errorStyle, other.errorStyle)
                && messageSource == other.messageSource;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        return Objects.hash(errorType, errorCode, errorMessage, errorStyle, messageSource);
    }

    @Override
    public String toString() {
        // Null parts print as "null".
        return errorType + " " + errorCode + ": " + errorMessage;
    }
}
