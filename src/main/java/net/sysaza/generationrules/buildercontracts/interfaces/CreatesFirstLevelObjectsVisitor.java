/*
 * Maps each action contract to a lazily evaluated list of (object info, table) pairs through
 * double dispatch: a caller passes the shared instance to an action's accept and then calls get on
 * the returned supplier. Every overriding visit delegates to created with a type. Header detail
 * structures get HD, temporary tables get TEMP_TABLE, cube fetches get CUBE, and every other
 * overriding visit gets DSN. visitDefault is the only method that does not go through created. The
 * visitor holds no fields, so one instance is reused everywhere.
 */
package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.List;
import java.util.function.Supplier;

import net.sysaza.generationrules.buildercontracts.actioncontracts.*;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame.CallLogicBlockBaseOldLame;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.FetchCube;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.Query;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.QueryDistinct;
import net.sysaza.generationrules.buildercontracts.interfaces.FirstLevelObjectInfo.FirstLevelObjectType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Gives the first level objects an action creates, each paired with its table: the doc source of
 * a fetch, insert, loop or call, a temporary table, a header detail structure or a cube. Actions
 * that create none give an empty list.
 */
public final class CreatesFirstLevelObjectsVisitor
        implements ActionVisitor<Supplier<List<Pair<FirstLevelObjectInfo, String>>>> {

    /**
     * The visitor is stateless, so a single eagerly built instance serves every caller, and the
     * private constructor below keeps others from constructing more.
     */
    private static final CreatesFirstLevelObjectsVisitor INSTANCE = new CreatesFirstLevelObjectsVisitor();

    private CreatesFirstLevelObjectsVisitor() {
    }

    public static CreatesFirstLevelObjectsVisitor getInstance() {
        return INSTANCE;
    }

    /**
     * The object the action creates under its doc source name, on its table; none without a name.
     */
    private static Supplier<List<Pair<FirstLevelObjectInfo, String>>> created(@NonNull FirstLevelObjectType type,
                                                                           @NonNull LBActionContractBase action) {
        // The lambda keeps the action and reads its doc source name and logic schema only when get
        // is called, so it reflects the contract at that moment, not at visit time.
        // StringUtils.isEmpty treats null and "" alike, and either gives an empty list. Example:
        // doc source name orders, logic schema Sales and type DSN give one pair, DSN:orders with
        // Sales. The schema is passed into the pair without a check.
        return () -> StringUtils.isEmpty(action.getDocSourceName()) ? List.of()
                : List.of(Pair.of(new FirstLevelObjectInfo(type, action.getDocSourceName()), action.getLogicSchema()));
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visitDefault(LBActionContractBase contract) {
        // List::of as a supplier yields the immutable empty list, and nothing on the contract is
        // read.
        return List::of;
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(AddSubtableRecord contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(CallLogicBlock contract) {
        // Calls also create a doc source; a call with no doc source name contributes nothing.
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(CallLogicBlockBaseOldLame contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(CreateHDStructure contract) {
        // Header detail structures are tagged HD rather than DSN, so FirstLevelObjectInfo
        // equality, which compares type and name, keeps them apart from a doc source with the same
        // name.
        return created(FirstLevelObjectType.HD, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(CreateTempTable contract) {
        // TEMP_TABLE works the same way, and its pair still carries the action's logic schema as
        // the table.
        return created(FirstLevelObjectType.TEMP_TABLE, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(FetchCube contract) {
        // FetchCube is an AbstractQuery like Query, but it is tagged CUBE, which makes isCube true
        // on the resulting info.
        return created(FirstLevelObjectType.CUBE, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(FetchOriginalRecord contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(Insert contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(LoopMessageList contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(LoopMultiselect contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(LoopTempList contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(Query contract) {
        // For fetches the paired table equals getTable(), because AbstractQuery returns
        // getLogicSchema() from it.
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QueryContextTable contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QueryDataTable contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QueryDistinct contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QueryEntityTable contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QueryHeaderDetail contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QueryMessages contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QuerySubtable contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }

    @Override
    public Supplier<List<Pair<FirstLevelObjectInfo, String>>> visit(QueryTableLookup contract) {
        return created(FirstLevelObjectType.DSN, contract);
    }
}
