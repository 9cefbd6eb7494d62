/*
 * Standard result of a logic block run, built once through the nested Builder. After that it
 * changes only through the two protected overrides, which append error messages and strip
 * read-restricted fields from the record. Success is derived from the error list rather than
 * stored, and getErrorMessages returns a filtered copy.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.authorization.datasecurity.SecurityUtilities;
import net.sysaza.logicblocks.executableactions.RethrowErrorsException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogicBlockOutputDefault extends MutableLogicBlockOutput {

    private final boolean altered;
    private Document outputRecordData;
    private final List<FormattedErrorMessage> errorMessages;
    private final List<InterfaceHints> uiHints;

    @Override
    public boolean isSuccess() {
        // Checks the full list, including entries getErrorMessages hides; a list holding one
        // rethrow entry whose isError is true gives false here and an empty list there, and an
        // empty list gives true.
        return errorMessages.stream().noneMatch(FormattedErrorMessage::isError);
    }

    @Override
    public @NonNull Document getOutputRecordData() {
        return outputRecordData;
    }

    @Override
    public boolean isOutputRecordAltered() {
        return altered;
    }

    @Override
    public @NonNull List<FormattedErrorMessage> getErrorMessages() {
        // Works on a copy so the stored list keeps its rethrow entries and callers cannot change
        // it.
        List<FormattedErrorMessage> messagesCopy = new ArrayList<>(errorMessages);
        messagesCopy.removeIf(RethrowErrorsException::isRethrowMessage);
        return messagesCopy;
    }



    @Override
    public @NonNull List<InterfaceHints> getUiHints() {
        return uiHints;
    }

    private LogicBlockOutputDefault(Builder builder) {
        this.altered = builder.altered;
        this.outputRecordData = builder.outputRecordData;
        // The lists are taken from the builder without copying, so addAllErrorMessages appends to
        // the list the builder holds.
        this.errorMessages = builder.errorMessages;
        this.uiHints = builder.uiHints;
    }

    public static class Builder {

        private boolean altered = false;
        /**
         * These defaults keep a built output non-null when no setter is called: empty record,
         * empty lists, not altered.
         */
        private Document outputRecordData = new Document();
        private List<FormattedErrorMessage> errorMessages = new ArrayList<>();
        private List<InterfaceHints> uiHints = new ArrayList<>();

        @LogicBlocks
        public Builder setOutputRecordData(@Nullable Document outputRecordData) {
            this.outputRecordData = (outputRecordData != null) ? outputRecordData : new Document();
            return this;
        }

        @LogicBlocks
        public Builder setOutputRecordAltered(boolean altered) {
            this.altered = altered;
            return this;
        }

        @LogicBlocks
        public Builder setErrorMessages(@NonNull List<FormattedErrorMessage> errorMessages) {
            // Copies the argument so the output can append to its own list even when the caller
            // passed an unmodifiable one.
            this.errorMessages = new ArrayList<>(errorMessages);
            return this;
        }

        @LogicBlocks
        public Builder setUIHints(@NonNull List<InterfaceHints> uiHints) {
            this.uiHints = new ArrayList<>(uiHints);
            return this;
        }

        @LogicBlocks
        public @NonNull LogicBlockOutputDefault build() {
            return new LogicBlockOutputDefault(this);
        }
    }

    @Override
    protected void addAllErrorMessages(@NonNull Collection<FormattedErrorMessage> messages) {
        errorMessages.addAll(messages);
    }

    @Override
    protected void enforceSecurity(@NonNull NwContext nwContext, @NonNull String tableName) throws NwException {
        // Replaces the record with the document SecurityUtilities returns for the given table; the
        // altered flag stays as built.
        outputRecordData = SecurityUtilities.stripReadRestrictedFields(nwContext, tableName, outputRecordData);
    }

}
