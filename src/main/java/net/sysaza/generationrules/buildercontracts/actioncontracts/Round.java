package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that rounds its inputs, numbers, by its round attribute.
 */
@NwDataEnabled
public class Round extends LBActionContractBase {

    /** The rounding (a text operand), as for Sum. */
    @NwDataField(key = "roundAttribute")
    private LogicBlockActionVariableContract roundAttribute;

    /**
     * This is held as an operand, not as a plain string like Sum's. It is null when the stored
     * definition has no round attribute. It is returned as stored.
     */
    public @Nullable LogicBlockActionVariableContract getRoundAttribute() {
        return roundAttribute;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
