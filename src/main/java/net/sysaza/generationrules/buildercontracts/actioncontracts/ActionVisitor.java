/*
 * Declares one visit overload for each action contract type, so that code walking a logic block's
 * actions can branch on the concrete contract. A contract's accept calls visitor.visit(this).
 * Because the argument's static type is the contract's own class, Java picks the matching overload
 * at compile time. Each overload here forwards to visitDefault, so an implementation overrides
 * only the overloads it needs and every other type shares one result.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.generationrules.buildercontracts.LogicBlockActionContractSupplier;
import net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues.AssignValues;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame.CallLogicBlockBaseOldLame;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.CreateMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.InterruptWithError;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessagev2.CreateInterpolatedMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessagev2.InterruptWithInterpolatedError;
import net.sysaza.generationrules.buildercontracts.actioncontracts.datemath.DateMath;
import net.sysaza.generationrules.buildercontracts.actioncontracts.datemath.DateTimeMath;
import net.sysaza.generationrules.buildercontracts.actioncontracts.executereport.ExecuteReport;
import net.sysaza.generationrules.buildercontracts.actioncontracts.mathexpression.MathExpression;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.FetchCube;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.Query;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.QueryDistinct;
import net.sysaza.generationrules.buildercontracts.actioncontracts.queuebusinessevent.QueueBusinessEvent;
import net.sysaza.generationrules.buildercontracts.actioncontracts.retrievemodulesettings.RetrieveModuleSettings;
import net.sysaza.generationrules.buildercontracts.actioncontracts.stringoperations.StringOperationsAction;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Visits action contracts by their type (see {@link LBActionContractBase#accept}). Every visit
 * falls back to {@link #visitDefault}, so a visitor overrides only the types it treats apart.
 *
 * @param <T> what a visit returns
 */
public interface ActionVisitor<T> {

    /**
     * The result for a contract type the visitor does not treat apart; null unless overridden.
     */
    default @Nullable T visitDefault(LBActionContractBase contract) {
        // Because this returns null, a visitor that overrides neither this method nor a type's
        // visit overload gets null for that type. If T is a boxed type such as Boolean, unboxing
        // that result in a caller throws NullPointerException.
        return null;
    }

    /**
     * No overload takes LBActionContractBase itself. A contract's visitor.visit(this) therefore
     * compiles only when an overload exists here for its class or for one of its superclasses. A
     * new contract type needs its own overload here to get its own override point.
     */
    default T visit(AddAllMessages contract) {
        return visitDefault(contract);
    }

    default T visit(AddNotifyUser contract) {
        return visitDefault(contract);
    }

    /**
     * AddSubtableRecord and ClearSubtable both extend SubtableActionContractBase, yet each has its
     * own overload and the base has none. Overriding this method leaves ClearSubtable on
     * visitDefault.
     */
    default T visit(AddSubtableRecord contract) {
        return visitDefault(contract);
    }

    default T visit(AssignValues contract) {
        return visitDefault(contract);
    }

    default T visit(AutoNumber contract) {
        return visitDefault(contract);
    }

    /**
     * A BuildDateEventCriteria only defines named criteria, which a FindDate uses to exclude event
     * dates. This overload sees the definition, and visit(FindDate) sees the search that refers to
     * it by name.
     */
    default T visit(BuildDateEventCriteria contract) {
        return visitDefault(contract);
    }

    /**
     * Operands of later fetches or builds whose value type is "DynamicExpression" refer to the
     * expression built here by its name (getDynamicExpressionName). A visitor that resolves such
     * operands can record that name in this overload.
     */
    default T visit(BuildDynamicExpression contract) {
        return visitDefault(contract);
    }

    default T visit(BuildDynamicSort contract) {
        return visitDefault(contract);
    }

    default T visit(BulkUpdate contract) {
        return visitDefault(contract);
    }

    default T visit(CallExternalEndpoint contract) {
        return visitDefault(contract);
    }

    default T visit(CallLogicBlockBaseOldLame contract) {
        return visitDefault(contract);
    }

    /**
     * getContractClass never returns CallLogicBlock.class for a stored definition. It swaps it for
     * CallHDLogicBlock when LogicBlockArchetype is "HD" (case ignored), and for
     * CallSingleLogicBlock otherwise.
     */
    default T visit(CallLogicBlock contract) {
        return visitDefault(contract);
    }

    default T visit(ClearContextTable contract) {
        return visitDefault(contract);
    }

    default T visit(ClearMessages contract) {
        return visitDefault(contract);
    }

    default T visit(ClearSubtable contract) {
        return visitDefault(contract);
    }

    default T visit(ClearTempTable contract) {
        return visitDefault(contract);
    }

    default T visit(ConcatenateText contract) {
        return visitDefault(contract);
    }

    default T visit(Conditional contract) {
        return visitDefault(contract);
    }

    default T visit(ConvertCurrency contract) {
        return visitDefault(contract);
    }

    default T visit(ConvertToText contract) {
        return visitDefault(contract);
    }

    default T visit(CopyAttachments contract) {
        return visitDefault(contract);
    }

    default T visit(CreateHDStructure contract) {
        return visitDefault(contract);
    }

    /**
     * CreateInterpolatedMessage and CreateMessage are separate types in separate packages, each
     * with its own overload. Overriding one leaves the other on visitDefault; the same holds for
     * InterruptWithError and InterruptWithInterpolatedError.
     */
    default T visit(CreateInterpolatedMessage contract) {
        return visitDefault(contract);
    }

    default T visit(CreateMessage contract) {
        return visitDefault(contract);
    }

    default T visit(CreateTempTable contract) {
        return visitDefault(contract);
    }

    default T visit(CustomizeLogicBlock contract) {
        return visitDefault(contract);
    }

    /**
     * DateMath and DateTimeMath share a package but not an overload. A visitor that handles date
     * arithmetic overrides both.
     */
    default T visit(DateMath contract) {
        return visitDefault(contract);
    }

    default T visit(DateTimeComposition contract) {
        return visitDefault(contract);
    }

    default T visit(DateTimeDecomposition contract) {
        return visitDefault(contract);
    }

    default T visit(DateTimeMath contract) {
        return visitDefault(contract);
    }

    default T visit(Delete contract) {
        return visitDefault(contract);
    }

    default T visit(Divide contract) {
        return visitDefault(contract);
    }

    default T visit(ExecuteReport contract) {
        return visitDefault(contract);
    }

    default T visit(FetchCube contract) {
        return visitDefault(contract);
    }

    default T visit(FetchOriginalRecord contract) {
        return visitDefault(contract);
    }

    default T visit(FindBusySlots contract) {
        return visitDefault(contract);
    }

    default T visit(FindDate contract) {
        return visitDefault(contract);
    }

    default T visit(FindFreeSlot contract) {
        return visitDefault(contract);
    }

    default T visit(HideShowEnableDisableFields contract) {
        return visitDefault(contract);
    }

    default T visit(Insert contract) {
        return visitDefault(contract);
    }

    default T visit(InsertToContextTable contract) {
        return visitDefault(contract);
    }

    /**
     * The error code LBMH-00000 of LogicBlockMessageHandlingException, logged at INFO, describes
     * an interrupt with error that names an existing message instead of building one.
     */
    default T visit(InterruptWithError contract) {
        return visitDefault(contract);
    }

    default T visit(InterruptWithInterpolatedError contract) {
        return visitDefault(contract);
    }

    default T visit(LogMessage contract) {
        return visitDefault(contract);
    }

    /**
     * getContractClass returns EmptyAction for every stored entry that has no LogicActionId.
     * Besides comment actions and harness-only asserts, this overload therefore also receives
     * those entries.
     */
    default T visit(LogicBlockActionContractSupplier.EmptyAction contract) {
        return visitDefault(contract);
    }

    default T visit(Loop contract) {
        return visitDefault(contract);
    }

    default T visit(LoopMessageList contract) {
        return visitDefault(contract);
    }

    default T visit(LoopMultiselect contract) {
        return visitDefault(contract);
    }

    default T visit(LoopTempList contract) {
        return visitDefault(contract);
    }

    default T visit(MathExpression contract) {
        return visitDefault(contract);
    }

    default T visit(Minus contract) {
        return visitDefault(contract);
    }

    default T visit(Multiply contract) {
        return visitDefault(contract);
    }

    /**
     * Query, QueryDistinct, FetchCube and the table-specific queries from QueryContextTable to
     * QueryTableLookup each have their own overload. Overriding one of them does not cover the
     * others.
     */
    default T visit(Query contract) {
        return visitDefault(contract);
    }

    default T visit(QueryContextTable contract) {
        return visitDefault(contract);
    }

    default T visit(QueryDataTable contract) {
        return visitDefault(contract);
    }

    default T visit(QueryDistinct contract) {
        return visitDefault(contract);
    }

    default T visit(QueryEntityTable contract) {
        return visitDefault(contract);
    }

    default T visit(QueryHeaderDetail contract) {
        return visitDefault(contract);
    }

    default T visit(QueryMessages contract) {
        return visitDefault(contract);
    }

    default T visit(QuerySubtable contract) {
        return visitDefault(contract);
    }

    default T visit(QueryTableLookup contract) {
        return visitDefault(contract);
    }

    default T visit(QueueBackgroundLogicBlock contract) {
        return visitDefault(contract);
    }

    default T visit(QueueBusinessEvent contract) {
        return visitDefault(contract);
    }

    default T visit(QueueCompensatingTransaction contract) {
        return visitDefault(contract);
    }

    default T visit(QueueWorkflowStateChange contract) {
        return visitDefault(contract);
    }

    default T visit(RandomNumber contract) {
        return visitDefault(contract);
    }

    default T visit(RemoveCompensatingTransaction contract) {
        return visitDefault(contract);
    }

    default T visit(RethrowError contract) {
        return visitDefault(contract);
    }

    default T visit(RetrieveModuleSettings contract) {
        return visitDefault(contract);
    }

    default T visit(Round contract) {
        return visitDefault(contract);
    }

    default T visit(SaveHD contract) {
        return visitDefault(contract);
    }

    default T visit(SetMessage contract) {
        return visitDefault(contract);
    }

    default T visit(StringOperationsAction contract) {
        return visitDefault(contract);
    }

    default T visit(Sum contract) {
        return visitDefault(contract);
    }

    default T visit(SystemLibraryCall contract) {
        return visitDefault(contract);
    }

    default T visit(TraverseTree contract) {
        return visitDefault(contract);
    }

    /**
     * Update and BulkUpdate are separate overloads. BulkUpdate is the contract that updates every
     * record of its table that its expressions select.
     */
    default T visit(Update contract) {
        return visitDefault(contract);
    }

    default T visit(UpdateReturnValue contract) {
        return visitDefault(contract);
    }

    default T visit(UpdateScore contract) {
        return visitDefault(contract);
    }
}
