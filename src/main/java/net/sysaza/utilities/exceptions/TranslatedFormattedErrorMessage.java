/*
 * Builds user messages that carry text already in hand, so translate adds nothing to them. The
 * Builder path passes no code object, which lets a plain code text stand in place of an error code
 * name. Builder setters call the package-private setters of FormattedErrorMessage, reachable here
 * because both classes share this package.
 */
package net.sysaza.utilities.exceptions;

import java.util.List;

import net.sysaza.metadata.tables.NwGenericObject;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A message whose text is already translated, e.g. written by a logic block or read back from a
 * logic block fetch; its code may be a plain text such as a data item name.
 */
public class TranslatedFormattedErrorMessage extends FormattedErrorMessage {

    public TranslatedFormattedErrorMessage(@Nullable String errorType, @Nullable ErrorCodeBase errorCode,
            @Nullable String errorMessage, @Nullable NwErrorDetails errorDetails) {
        super(errorType, errorCode, errorMessage, errorDetails);
    }

    /**
     * Passing null as the code object means translate never fills in text, even when errorMessage
     * is null; getErrorCode returns the given code text unchanged.
     */
    private TranslatedFormattedErrorMessage(@Nullable String errorType, @Nullable String errorCode,
            @Nullable String errorMessage) {
        super(errorType, null, errorCode, errorMessage, null);
    }

    public static class Builder {
        /**
         * Created once in the Builder constructor; every setter changes this same instance.
         */
        private final TranslatedFormattedErrorMessage message;

        public Builder(@Nullable String errorType, @Nullable String errorCode, @Nullable String errorMessage) {
            message = new TranslatedFormattedErrorMessage(errorType, errorCode, errorMessage);
        }

        public @NonNull Builder setErrorDetails(@Nullable NwErrorDetails errorDetails) {
            message.setErrorDetails(errorDetails);
            return this;
        }

        public @NonNull Builder setErrorStyle(@Nullable String errorStyle) {
            message.setErrorStyle(errorStyle);
            return this;
        }

        public @NonNull Builder setErrorPayload(@Nullable List<Document> errorPayload) {
            message.setErrorPayload(errorPayload);
            return this;
        }

        public @NonNull Builder setMessageSource(@Nullable MessageSource messageSource) {
            message.setMessageSource(messageSource);
            return this;
        }

        public @NonNull Builder setAssociatedRecord(@Nullable NwGenericObject associatedRecord) {
            message.setAssociatedRecord(associatedRecord);
            return this;
        }

        /**
         * Returns the same instance on each call, so a setter called after build also changes
         * messages already built.
         */
        public @NonNull TranslatedFormattedErrorMessage build() {
            return message;
        }
    }
}
