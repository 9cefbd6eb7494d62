package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that removes the compensating transaction queued for the record of its doc
 * source.
 */
@NwDataEnabled
public class RemoveCompensatingTransaction extends LBActionContractBase {

    /**
     * No field names the transaction. It is found through the record of the doc source.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
