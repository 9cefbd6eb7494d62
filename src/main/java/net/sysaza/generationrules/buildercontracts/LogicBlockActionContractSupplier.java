package net.sysaza.generationrules.buildercontracts;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallHDLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallSingleLogicBlock;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.utilities.data.NwDataEnabled;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Supplies the contract class of a stored action definition from its LogicActionId.
 */
public final class LogicBlockActionContractSupplier {

    private LogicBlockActionContractSupplier() {
    }

    /**
     * Contract of the actions that do nothing when the logic block runs (comments, and the asserts
     * that only a test harness reads), and of an entry without an action ID.
     */
    @NwDataEnabled
    public static class EmptyAction extends LBActionContractBase {

        @Override
        public <T> T accept(@NonNull ActionVisitor<T> visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * The contract class of the definition. A second version call picks the header detail or
     * the single record call by the called block's archetype.
     *
     * @throws net.sysaza.generationrules.actiontype.exception.LBGenerationRuntimeException when
     *         the action ID names no action type
     */
    public static @NonNull Class<? extends LBActionContractBase> getContractClass(@NonNull Document doc) {
        final String actionID = doc.getString("LogicActionId");
        // An entry without LogicActionId reads as EmptyAction instead of failing, so it does
        // nothing when the block runs.
        if (actionID == null) {
            return EmptyAction.class;
        }
        // An unknown action ID fails here, before the archetype is looked at.
        final Class<? extends LBActionContractBase> contractClass = LogicActionID.getActionName(actionID).getContractClass();
        // CallLogicBlock itself is never returned. "HD" in any case, such as "hd", gives
        // CallHDLogicBlock. Any other or missing archetype gives CallSingleLogicBlock, since
        // equalsIgnoreCase of null is false.
        if (contractClass == CallLogicBlock.class) {
            return "HD".equalsIgnoreCase(doc.getString("LogicBlockArchetype")) ? CallHDLogicBlock.class : CallSingleLogicBlock.class;
        }
        return contractClass;
    }
}
