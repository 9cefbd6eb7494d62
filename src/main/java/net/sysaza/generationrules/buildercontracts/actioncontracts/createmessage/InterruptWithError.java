package net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that stops the logic block with an error message.
 */
@NwDataEnabled
public class InterruptWithError extends MessageCreationActionBase {

    /**
     * The message fields come from MessageCreationActionBase.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Builds the action in code.
     */
    public static class Builder extends MessageCreationActionBase.Builder<InterruptWithError, Builder> {
        /**
         * A new contract and the action id are passed up. The builder fills that same instance and
         * does not copy it.
         */
        public Builder() {
            super(new InterruptWithError(), LogicActionID.InterruptWithError);
        }
    }
}
