package net.sysaza.generationrules.buildercontracts.actioncontracts.retrievemodulesettings;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that holds the module settings of its table under its doc source name:
 * those of the organizational unit its input names, else the global ones.
 */
@NwDataEnabled
public class RetrieveModuleSettings extends LBActionContractBase {

    /**
     * The class has no fields of its own, so the table, input and doc source name it uses all come
     * from the inherited contract.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
