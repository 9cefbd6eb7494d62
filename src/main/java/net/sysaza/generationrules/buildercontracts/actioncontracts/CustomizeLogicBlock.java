package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the customize statement: a named block of actions that a customization may replace.
 */
@NwDataEnabled
public class CustomizeLogicBlock extends LBActionContractBase {

    /**
     * Adds no fields; the base holds everything this block needs.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
