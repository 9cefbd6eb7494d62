/*
 * Resolves, by double dispatch, the logic block names that a call, a legacy call or a background
 * queue action refers to, each returned as a supplier of a set. visitDefault supplies an empty
 * set, and the stateless instance is shared by every caller.
 */
package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueueBackgroundLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame.CallLogicBlockBaseOldLame;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives the logic blocks an action calls or queues by name. A call whose block is named at run
 * time (dynamic) names none.
 */
public final class MentionsLogicBlocksVisitor implements ActionVisitor<Supplier<Set<String>>> {

    private static final MentionsLogicBlocksVisitor INSTANCE = new MentionsLogicBlocksVisitor();

    private MentionsLogicBlocksVisitor() {
    }

    public static MentionsLogicBlocksVisitor getInstance() {
        return INSTANCE;
    }

    private static Supplier<Set<String>> named(String logicBlockName) {
        // Unlike MentionsTablesVisitor, the name is read when visit runs and captured here, so get
        // returns that snapshot. Null or "" give an empty set, and a name like Approve gives the
        // one-element immutable set {Approve}.
        return () -> StringUtils.isEmpty(logicBlockName) ? Set.of() : Set.of(logicBlockName);
    }

    @Override
    public Supplier<Set<String>> visitDefault(LBActionContractBase contract) {
        return Set::of;
    }

    @Override
    public Supplier<Set<String>> visit(CallLogicBlock contract) {
        // The new and the legacy call contracts both expose getLogicBlockName, so both feed named
        // in the same way.
        return named(contract.getLogicBlockName());
    }

    @Override
    public Supplier<Set<String>> visit(CallLogicBlockBaseOldLame contract) {
        return named(contract.getLogicBlockName());
    }

    @Override
    public Supplier<Set<String>> visit(QueueBackgroundLogicBlock contract) {
        return named(contract.getLogicBlockName());
    }
}
