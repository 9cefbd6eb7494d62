package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that runs its true actions for each value of its input, a multiselect,
 * held under its doc source name (its false actions when there is none).
 */
@NwDataEnabled
public class LoopMultiselect extends LBActionContractBase {

    /**
     * Adds no fields; the multiselect is its input, and each value goes under the doc source name.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
