/*
 * Holds the names of the two message lists that an add all messages action works on, as read from
 * a stored action definition. It hands itself to an ActionVisitor under its own type.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that adds all messages of one message list to another.
 */
@NwDataEnabled
public class AddAllMessages extends LBActionContractBase {

    @NwDataField(key = "inputMessageList")
    private String inputMessageList;

    @NwDataField(key = "outputMessageList")
    private String outputMessageList;

    public String getInputMessageList() {
        return inputMessageList;
    }

    public String getOutputMessageList() {
        return outputMessageList;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // The static type of this here is AddAllMessages, so the call resolves to
        // visit(AddAllMessages) rather than to any other overload.
        return visitor.visit(this);
    }
}
