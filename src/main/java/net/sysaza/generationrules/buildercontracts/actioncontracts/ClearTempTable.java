package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that empties the temporary table named by its doc source name.
 */
@NwDataEnabled
public class ClearTempTable extends LBActionContractBase {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // The temporary table emptied is named by the doc source name.
        return visitor.visit(this);
    }
}
