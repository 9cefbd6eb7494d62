package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that rethrows the errors being handled, after stamping the record of its doc source on them.
 */
@NwDataEnabled
public class RethrowError extends LBActionContractBase {

    /**
     * The visitor overload is chosen by this class's static type.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
