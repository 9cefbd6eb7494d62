package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the delete action (also delete from subtable) on the record of its doc source.
 */
@NwDataEnabled
public class Delete extends LBActionContractBase {

    /**
     * Adds no fields; the record deleted is the one held under the doc source name.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
