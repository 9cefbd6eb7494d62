package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the fetch of the messages of the logic block (those logged by the calls it made
 * included), each in turn under its doc source name.
 */
@NwDataEnabled
public class QueryMessages extends LBActionContractBase {

    /**
     * The visitor overload is picked by the static type of this, so a subclass without its own
     * accept is visited as QueryMessages.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
