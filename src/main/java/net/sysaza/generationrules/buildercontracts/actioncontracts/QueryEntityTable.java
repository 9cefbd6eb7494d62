package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the planner fetch of the planning entities.
 */
@NwDataEnabled
public class QueryEntityTable extends LBActionContractBase {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // Adds no fields; the base holds everything this fetch needs.
        return visitor.visit(this);
    }
}
