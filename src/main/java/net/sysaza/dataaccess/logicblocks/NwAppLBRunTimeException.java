/*
 * Defines the run-time exception raised by logic blocks, together with its error codes, each of
 * which carries a resource bundle key, a log severity and a flag for the main message.
 * getMessageList builds the localized messages: depending on the code and that flag, it may first
 * add the main translated message, then it fills in any untranslated entry that still has no text.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwAppLBRunTimeException extends NwAppException {

    /**
     * Fallback severity for any code whose own severity is null, which is every code built with
     * the one-argument enum constructor.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public NwAppLBRunTimeException(ErrorCode errorCode, @Nullable String... originalArgs) {

        super(errorCode, originalArgs);
    }

    public NwAppLBRunTimeException(@NonNull Throwable cause, ErrorCode errorCode,
                                   @Nullable String... originalArgs) {

        super(cause, errorCode, originalArgs);
    }

    public @NonNull List<FormattedErrorMessage> getMessageList(Locale locale) {

        // For this class's own codes, the flag alone decides whether the main message is added, so
        // the TRACE codes never contribute one.
        if (this.errorCode != null && this.errorCode instanceof ErrorCode) {
            ErrorCode errorCode = (ErrorCode) this.errorCode;
            if (errorCode.getIncludeMainErrorMessageInMessageList()) {
                addFormattedErrorMessage(errorCode.getErrorType(), errorCode, getTranslatedMessage(locale));
            }
        } else if (this.errorCode != null && formattedErrorMessages.isEmpty()) {
            // For a code of another type, the main message is added only while no formatted
            // messages exist yet, which keeps it from being added twice.
            addFormattedErrorMessage(this.errorCode.getErrorType(), this.errorCode, getTranslatedMessage(locale));
        }

        // The messages are collected into a new list, and untranslated entries are completed along
        // the way.
        List<FormattedErrorMessage> errorMessages = new ArrayList<>();
        for (FormattedErrorMessage msg : getFormattedErrorMessagesList(locale)) {
            // Messages without a translation take the text of their own code and arguments; only
            // one left without text gets this exception's code and original arguments.
            if (!(msg instanceof TranslatedFormattedErrorMessage) && this.errorCode != null && msg.getErrorMessage() == null) {
                // Such an entry gets this exception's code text, formatted with the original
                // arguments, in the requested locale.
                String translatedMessage = this.errorCode.getErrorMessage(locale, getOriginalArgs());
                msg.setErrorMessage(translatedMessage);
            }

            errorMessages.add(msg);
        }

        return errorMessages;
    }

    /*
     * Error codes should be kept in ascending order.
     */
    public enum ErrorCode implements ErrorCodeBase {
        DEFAULT("RTE-00000"),

        /**
         * These three codes pass TRACE and false, so their main message is left out of
         * getMessageList; the other codes keep INFO and true.
         */
        LB_SET_MESSAGE_ERROR("RTE-00001", ErrorLogSeverity.TRACE, false),

        NOTIFY_USER_CONSTANT("RTE-00002", ErrorLogSeverity.TRACE, false),
        NOTIFY_USER_VARIABLE("RTE-00003", ErrorLogSeverity.TRACE, false),

        MULT_LOOKUP_DATATYPE("RTE-00020"),

        EXPECTED_SHARED_HD("RTE-00021"),

        EXPECTED_TEMP_TABLE("RTE-00080"),

        CANNOT_QUERY_MULTI_SELECT("RTE-00110"),

        TYPE_CURRENCY("RTE-00140"),

        CANNOT_FIND_NATE_UPDATE("RTE-00170"),

        CANNOT_FIND_NATE_DELETE("RTE-00200"),

        INVALID_SUBTABLE_TYPE("RTE-00230"),

        INSERT_INTO_MISSING_HD_STRUCT("RTE-00260"),

        CREATE_MESSAGE_NULL_DATA_ITEM("RTE-00300"),
        CREATE_MESSAGE_NULL_MERGE_TEXT("RTE-00301"),

        INVALID_DYNAMIC_LOGIC_BLOCK_NAME("RTE-00400"),
        INVALID_SINGLE_LOOKUP_TYPE("RTE-00500"),
        INVALID_TABLE_LABEL_FOR_MUTATION("RTE-00501")
        ;

        private final @NonNull  String                         value;

        private                 ErrorLogSeverity               errorLogSeverity;
        private                 boolean                        includeMainErrorMessageInMessageList = true;

        /**
         * Leaves errorLogSeverity null, so getErrorLogSeverity falls back to the exception's INFO
         * default.
         */
        ErrorCode(@NonNull String value) {

            this.value = value;
        }

        ErrorCode(@NonNull String value,
                  @Nullable ErrorLogSeverity errorLogSeverity,
                  boolean includeMainErrorMessageInMessageList) {

            this.value                               = value;
            this.errorLogSeverity                    = errorLogSeverity;
            this.includeMainErrorMessageInMessageList = includeMainErrorMessageInMessageList;
        }

        public @NonNull String getResourceBundleKey() {

            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {

            // A null severity maps to the class default, so callers never receive null.
            return errorLogSeverity == null
                   ? NwAppLBRunTimeException.errorLogSeverity
                   : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {

            // The enum's declaring class is ErrorCode, and its declaring class is the outer
            // exception, so this returns "NwAppLBRunTimeException".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName();
        }

        public boolean getIncludeMainErrorMessageInMessageList() {

            return includeMainErrorMessageInMessageList;
        }
    }
}
