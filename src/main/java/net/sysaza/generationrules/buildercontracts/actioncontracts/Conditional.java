package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the condition action: its true or false actions run by its expressions.
 */
@NwDataEnabled
public class Conditional extends LBActionContractBase {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // No fields of its own; visit(Conditional) is where a visitor tells a condition from other
        // actions.
        return visitor.visit(this);
    }
}
