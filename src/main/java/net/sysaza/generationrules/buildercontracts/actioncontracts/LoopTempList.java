package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that runs its true actions for each row of the temporary table named by its
 * table (those deleted left out), the row held under its doc source name; its false actions when the
 * table has none.
 */
@NwDataEnabled
public class LoopTempList extends LBActionContractBase {

    /**
     * Adds no fields: the base's logic schema names the temporary table, and its doc source name
     * holds the row.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
