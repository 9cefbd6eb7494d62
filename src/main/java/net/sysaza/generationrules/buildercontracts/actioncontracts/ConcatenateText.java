package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that joins texts into its output.
 */
@NwDataEnabled
public class ConcatenateText extends LBActionContractBase {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // Carries no fields of its own; a visitor tells it apart through visit(ConcatenateText).
        return visitor.visit(this);
    }
}
