/*
 * Output for a logic block that did not run. It always reports failure and an unaltered record,
 * and it holds an output Document that starts empty or as a given default. Error messages are
 * collected only through the protected addAllErrorMessages hook. Security enforcement replaces the
 * held Document with the stripped result, so getOutputRecordData shows restricted fields removed
 * only after enforceSecurity has run.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sysaza.authorization.datasecurity.SecurityUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Implementation for a {@link LogicBlockOutput} that essentially returns nothing.
 */
public class LogicBlockDidntRunOutput extends MutableLogicBlockOutput {

    /**
     * Append-only store filled by addAllErrorMessages; it is never exposed directly.
     */
    private final List<FormattedErrorMessage> errorMessages = new ArrayList<>();
    private Document outputData;

    /**
     * Construct a {@link LogicBlockDidntRunOutput}
     */
    public LogicBlockDidntRunOutput() {
        this.outputData = new Document();
    }

    /**
     * Construct a {@link LogicBlockDidntRunOutput} with default out data
     *
     * @param defaultOutputData The default output record data.
     */
    public LogicBlockDidntRunOutput(Document defaultOutputData) {
        // The given Document is stored by reference, so edits to it before enforceSecurity reach
        // this output; a null here would break the NonNull contract of getOutputRecordData.
        this.outputData = defaultOutputData;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public @NonNull Document getOutputRecordData() {
        return this.outputData;
    }

    @Override
    public boolean isOutputRecordAltered() {
        return false;
    }

    @Override
    public @NonNull List<FormattedErrorMessage> getErrorMessages() {
        // A new list on each call, so callers cannot add to or clear the collected messages.
        return new ArrayList<>(errorMessages);
    }

    @Override
    public @NonNull List<InterfaceHints> getUiHints() {
        return Collections.emptyList();
    }

    @Override
    protected void addAllErrorMessages(@NonNull Collection<FormattedErrorMessage> messages) {
        // Duplicates are kept, and order follows the order of calls.
        errorMessages.addAll(messages);
    }

    @Override
    protected void enforceSecurity(final @NonNull NwContext nwContext, final @NonNull String tableName) throws NwException {
        // The field is reassigned with whatever the stripping call returns, so any reference taken
        // earlier from getOutputRecordData may still hold the unstripped fields.
        this.outputData = SecurityUtilities.stripReadRestrictedFields(nwContext, tableName, this.outputData);
    }
}
