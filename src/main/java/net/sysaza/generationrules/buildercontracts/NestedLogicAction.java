package net.sysaza.generationrules.buildercontracts;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One entry of a list of actions (of a logic block, or of the true or false path of an action):
 * the action definition sits under its logicInstance key.
 */
@NwDataEnabled
public class NestedLogicAction {

    /**
     * Stored under logicInstance, not under the field name.
     */
    @NwDataField(key = "logicInstance")
    private LBActionContractBase action;

    /**
     * Required constructor by NwDataUtils.
     */
    public NestedLogicAction() {
        // filled from the stored document
    }

    /**
     * Builds an entry in code; the action may be null, and getAction then returns null.
     */
    public NestedLogicAction(LBActionContractBase action) {
        this.action = action;
    }

    /**
     * @return the action; null for an entry without one
     */
    public @Nullable LBActionContractBase getAction() {
        return action;
    }
}
