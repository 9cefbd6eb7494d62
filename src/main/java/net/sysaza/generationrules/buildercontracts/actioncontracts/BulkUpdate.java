package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that updates, with its insert inputs, every record of its table that
 * its expressions select.
 */
@NwDataEnabled
public class BulkUpdate extends LBActionContractBase {

    /**
     * @return the table updated
     */
    public String getTable() {
        // The updated table is the logic schema; this contract has no table field of its own.
        return getLogicSchema();
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
