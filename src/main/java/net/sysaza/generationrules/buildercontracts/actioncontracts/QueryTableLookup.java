package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the fetch through a table lookup (schema lookup) field: the record of its table whose
 * id is its input is held under its doc source name while its true actions run (its false actions
 * when there is none).
 */
@NwDataEnabled
public class QueryTableLookup extends LBActionContractBase {

    /**
     * The true and false actions are not held here but come from the base. This call picks the
     * visitor's QueryTableLookup overload.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
