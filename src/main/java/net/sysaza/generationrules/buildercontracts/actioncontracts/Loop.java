package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the loop action: its true actions run while its expressions hold.
 */
@NwDataEnabled
public class Loop extends LBActionContractBase {

    /**
     * Adds no fields; the expressions, their combination and the body are all held by the base.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
