/*
 * Resolves, by double dispatch, the table that a dynamic sort, bulk update or call contract names
 * through its logic schema, as a supplier of at most one name; visitDefault supplies an empty set.
 * Calls are also handled by MentionsLogicBlocksVisitor, so one call can yield both a block name
 * and a table.
 */
package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BuildDynamicSort;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BulkUpdate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame.CallLogicBlockBaseOldLame;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Gives the tables an action names directly rather than through a doc source it creates: the table
 * of a bulk update or dynamic sort, the table of a called logic block. Other actions give none.
 */
public final class MentionsTablesVisitor implements ActionVisitor<Supplier<Set<String>>> {

    /**
     * The visitor has no fields, so one shared instance serves every caller.
     */
    private static final MentionsTablesVisitor INSTANCE = new MentionsTablesVisitor();

    private MentionsTablesVisitor() {
    }

    public static MentionsTablesVisitor getInstance() {
        return INSTANCE;
    }

    private static Supplier<Set<String>> table(@NonNull LBActionContractBase action) {
        // The schema is read when get is called, not at visit time. Null or "" give an empty set,
        // and a schema Orders gives {Orders}.
        return () -> StringUtils.isEmpty(action.getLogicSchema()) ? Set.of() : Set.of(action.getLogicSchema());
    }

    @Override
    public Supplier<Set<String>> visitDefault(LBActionContractBase contract) {
        return Set::of;
    }

    @Override
    public Supplier<Set<String>> visit(BuildDynamicSort contract) {
        return table(contract);
    }

    @Override
    public Supplier<Set<String>> visit(BulkUpdate contract) {
        return table(contract);
    }

    @Override
    public Supplier<Set<String>> visit(CallLogicBlock contract) {
        // Fetches and inserts have no override here; when they have a doc source name, their
        // tables appear instead as the second element of CreatesFirstLevelObjectsVisitor pairs.
        return table(contract);
    }

    @Override
    public Supplier<Set<String>> visit(CallLogicBlockBaseOldLame contract) {
        return table(contract);
    }
}
