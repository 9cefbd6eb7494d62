/*
 * Exception that carries the formatted error messages from a logic block that finished with
 * errors. Every message accessor returns the same stored list, and the error code and text are
 * taken from its first entry.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.List;
import java.util.Locale;

import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LBFinishedWithErrorsException extends LogicBlockServiceException {

    private final List<FormattedErrorMessage> messages;

    public LBFinishedWithErrorsException(final @NonNull List<FormattedErrorMessage> messages) {
        // The fixed code goes to the superclass, but getErrorCode is overridden below, so that
        // method reports the first message's code instead of this constant.
        super(ErrorCode.LB_EXECUTION_ERRORS);
        // The caller's list is kept by reference, so later changes to it show through every
        // getter.
        this.messages = messages;
    }

    public @NonNull List<FormattedErrorMessage> getMessageList() {
        return this.messages;
    }

    @Override
    public @NonNull List<FormattedErrorMessage> getMessageList(final Locale locale) {
        return this.messages;
    }

    public @NonNull List<FormattedErrorMessage> getPropagatedMessageList(
            final Locale locale) {
        return this.messages;
    }

    @Override
    public @NonNull List<FormattedErrorMessage> getErrorMessages() {
        return this.messages;
    }

    @Override
    public @Nullable ErrorCodeBase getErrorCode() {
        // Null when the list is null or empty or its first entry is null; otherwise only the first
        // message's code is used and later messages are ignored.
        return !CollectionUtils.isEmpty(messages) && messages.get(0) != null ? messages.get(0).getErrorCodeBase() : null;
    }

    @Override
    public String getTranslatedMessage(Locale locale) {
        // The locale is not consulted: the first message's text is returned as stored, or null in
        // the same cases as getErrorCode.
        return !CollectionUtils.isEmpty(messages) && messages.get(0) != null ? messages.get(0).getErrorMessage() : null;
    }

    @Override
    @Deprecated(forRemoval = false)
    public @Nullable String getMessage() {
        return getTranslatedMessage(NwConstants.DEFAULT_LOCALE);
    }
}
