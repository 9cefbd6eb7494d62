package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that clears the messages logged so far.
 */
@NwDataEnabled
public class ClearMessages extends LBActionContractBase {

    /** Only the messages logged by the current logic block are cleared from the callers' lists. */
    @NwDataField(key = "clearCurrent")
    private boolean clearCurrent;

    /**
     * True clears only the messages logged by the current logic block from the callers' lists.
     * False clears all messages logged so far.
     */
    public boolean isClearCurrent() {
        return clearCurrent;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
