package net.sysaza.generationrules.main;

import java.util.Locale;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One problem found while validating a logic block, located by action and part of the action, as
 * shown to the user.
 */
public final class LogicBlockValidationError {

    /**
     * Kinds of problems; the message of each takes the action name, the action number, the
     * property and the failing value.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** A name that nothing earlier in the block defines. */
        MISSING("LBVE-00000"),
        /** A name defined a second time. */
        DUPLICATE("LBVE-00001"),
        /** A doc source that nothing earlier in the block creates. */
        INVALID_DSN("LBVE-00002");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            // Every code logs at INFO, whatever the problem.
            return ErrorLogSeverity.INFO;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum constant's declaring class is ErrorCode, and its declaring class is
            // LogicBlockValidationError, so every code reports the type
            // "logicblockvalidationerror".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    private final ErrorCode errorCode;
    private final String logicActionName;
    private final int actionNumber;
    private final String propertyName;
    private final String failedPropertyName;
    private final String additionalErrorMessage;
    private final String actionSection;
    private final int actionSectionIndex;
    private final String validationErrorText;

    private LogicBlockValidationError(Builder builder) {
        errorCode = builder.errorCode;
        logicActionName = builder.logicActionName;
        actionNumber = builder.actionNumber;
        propertyName = builder.propertyName;
        failedPropertyName = builder.failedPropertyName;
        additionalErrorMessage = builder.additionalErrorMessage;
        actionSection = builder.actionSection;
        actionSectionIndex = builder.actionSectionIndex;
        // The argument order fixes the message placeholders: {0} action name, {1} action number as
        // text (3 gives "3"), {2} property, {3} failed property, which is null unless set.
        final String message = errorCode.getErrorMessage(builder.locale,
                new String[] {logicActionName, String.valueOf(actionNumber), propertyName, failedPropertyName});
        // The text is translated once, in the builder's locale. The locale is not kept, so later
        // reads never retranslate. An extra message follows after one space.
        validationErrorText = additionalErrorMessage == null ? message : message + " " + additionalErrorMessage;
    }

    /**
     * @return the translated text of the error
     */
    public @NonNull String getValidationErrorText() {
        return validationErrorText;
    }

    /**
     * @return the error as a user interface hint of the logic block
     */
    public @NonNull Document getLogicBlockValidationErrorDoc() {
        // Stores the constant name, such as "MISSING", and not the resource key, such as
        // "LBVE-00000".
        return new Document("ErrorCode", errorCode.name())
                .append("LogicActionName", logicActionName)
                .append("ActionNumber", actionNumber)
                .append("PropertyName", propertyName)
                .append("FailedPropertyName", failedPropertyName)
                .append("ActionSection", actionSection)
                .append("ActionSectionIndex", actionSectionIndex)
                .append("Message", validationErrorText);
    }

    /**
     * Builds an error; the section is empty and its index -1 unless set.
     */
    public static final class Builder {
        private final ErrorCode errorCode;
        private final String logicActionName;
        private final int actionNumber;
        private final String propertyName;
        private final Locale locale;
        private String failedPropertyName;
        private String additionalErrorMessage;
        /**
         * The defaults "" and -1 mean the error is not tied to a section of the action.
         */
        private String actionSection = "";
        private int actionSectionIndex = -1;

        /**
         * The locale is used only to translate the message when build is called.
         */
        public Builder(@NonNull ErrorCode errorCode, @Nullable String logicActionName, int actionNumber,
                       @Nullable String propertyName, @NonNull Locale locale) {
            this.errorCode = errorCode;
            this.logicActionName = logicActionName;
            this.actionNumber = actionNumber;
            this.propertyName = propertyName;
            this.locale = locale;
        }

        public Builder failedPropertyName(@Nullable String failedPropertyName) {
            this.failedPropertyName = failedPropertyName;
            return this;
        }

        public Builder additionalErrorMessage(@Nullable String additionalErrorMessage) {
            this.additionalErrorMessage = additionalErrorMessage;
            return this;
        }

        public Builder actionSection(@NonNull String actionSection) {
            this.actionSection = actionSection;
            return this;
        }

        public Builder actionSectionIndex(int actionSectionIndex) {
            this.actionSectionIndex = actionSectionIndex;
            return this;
        }

        public @NonNull LogicBlockValidationError build() {
            return new LogicBlockValidationError(this);
        }
    }
}
