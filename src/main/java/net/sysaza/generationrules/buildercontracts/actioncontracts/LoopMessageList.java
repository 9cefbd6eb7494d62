package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that runs its true actions for each message of a message list, the
 * message held under its doc source name; its false actions run when the list is empty.
 */
@NwDataEnabled
public class LoopMessageList extends LBActionContractBase {

    @NwDataField(key = "inputMessageList")
    private String inputMessageList;

    /**
     * Names the list looped over, apart from the doc source name that holds each message in turn.
     */
    public String getInputMessageList() {
        return inputMessageList;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
