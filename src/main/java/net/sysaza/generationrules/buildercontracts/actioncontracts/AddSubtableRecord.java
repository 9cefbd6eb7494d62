package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that adds a record to a subtable, held under its doc source name.
 */
@NwDataEnabled
public class AddSubtableRecord extends SubtableActionContractBase {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // Dispatches as AddSubtableRecord, which keeps it apart from ClearSubtable on the same
        // subtable base.
        return visitor.visit(this);
    }
}
