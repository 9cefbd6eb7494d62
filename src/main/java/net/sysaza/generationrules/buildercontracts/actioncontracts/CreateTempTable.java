package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that creates a temporary table, shaped like its table, under its doc source name:
 * an Insert whose table is that name adds a row to it, a LoopTempList reads its rows, an Update or
 * Delete of a row held from it changes it.
 */
@NwDataEnabled
public class CreateTempTable extends LBActionContractBase {

    /**
     * Adds no fields. The table shape comes from the base's logic schema, and the name from its
     * doc source name.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
