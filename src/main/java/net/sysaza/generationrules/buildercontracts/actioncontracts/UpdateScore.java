package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the planner action that updates the score of a plan.
 */
@NwDataEnabled
public class UpdateScore extends LBActionContractBase {

    /**
     * The visitor overload is chosen by this class's static type.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
