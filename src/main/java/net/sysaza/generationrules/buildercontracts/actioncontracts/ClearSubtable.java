package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that removes all records of a subtable.
 */
@NwDataEnabled
public class ClearSubtable extends SubtableActionContractBase {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // Dispatches as ClearSubtable, which keeps it apart from AddSubtableRecord on the same
        // base.
        return visitor.visit(this);
    }
}
