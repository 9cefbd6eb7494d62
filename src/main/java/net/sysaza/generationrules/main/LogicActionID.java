/*
 * Lists the logic action types a stored action can name and ties each to the contract class its
 * definition is read through. A constant's name is the stored ID itself, so lookups must match it
 * exactly, case included. Several IDs share one contract class, so code that branches on
 * getContractClass treats those IDs alike, as does code that takes the class's simple name as the
 * action's sub type, which LogicBlockBuilderMain does. getActionName throws for an unknown ID,
 * while the builder looks IDs up with EnumUtils directly and keeps going with a null type.
 */
package net.sysaza.generationrules.main;

import net.sysaza.generationrules.actiontype.exception.LBGenerationRuntimeException;
import net.sysaza.generationrules.buildercontracts.LogicBlockActionContractSupplier.EmptyAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.*;
import net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues.AssignValues;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame.CallLogicBlockBaseOldLame;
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

import org.apache.commons.lang3.EnumUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The logic action types. A stored action names its type by the action ID (its LogicActionId,
 * also the key of the action in the LogicActions table), and each type is read through one
 * contract class; several IDs may share a contract.
 */
public enum LogicActionID {
    AddAllMessages(AddAllMessages.class),
    AddNotifyUser(AddNotifyUser.class),
    AddSubtableRecord(AddSubtableRecord.class),
    /**
     * AssertMessage, AssertRecord and Comment all read through EmptyAction, so the builder gives
     * each of them the sub type "EmptyAction".
     */
    AssertMessage(EmptyAction.class),
    AssertRecord(EmptyAction.class),
    AssignValue(AssignValues.class),
    AutoNumber(AutoNumber.class),
    BuildDateEventCriteria(BuildDateEventCriteria.class),
    BuildDynamicExpression(BuildDynamicExpression.class),
    BuildDynamicSort(BuildDynamicSort.class),
    BulkUpdate(BulkUpdate.class),
    CallExternalEndpoint(CallExternalEndpoint.class),
    /**
     * CallLogicBlock, CallLogicBlockDynamic and TestLogicBlock share the older contract and get
     * the sub type "CallLogicBlockBaseOldLame". The V2 IDs name the calllogicblockv2 class in full
     * and get the sub type "CallLogicBlock", the same text as this constant's name.
     */
    CallLogicBlock(CallLogicBlockBaseOldLame.class),
    CallLogicBlockDynamic(CallLogicBlockBaseOldLame.class),
    CallLogicBlockDynamicV2(net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock.class),
    CallLogicBlockV2(net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock.class),
    /**
     * ClearContextTable and six other constants here make up the builder's planner set. Any of
     * them in a block makes isPlannerLB true, so a rename here must also be made in that set.
     */
    ClearContextTable(ClearContextTable.class),
    ClearMessages(ClearMessages.class),
    ClearSubtable(ClearSubtable.class),
    ClearTempTable(ClearTempTable.class),
    Comment(EmptyAction.class),
    ConcatenateText(ConcatenateText.class),
    /**
     * Only this constant and Loop map to Conditional.class and Loop.class. The builder therefore
     * reads the logicExpression entries of only these two IDs as conditions with two operands, and
     * the expressions of every other ID as query expressions.
     */
    Conditional(Conditional.class),
    ConvertCurrency(ConvertCurrency.class),
    ConvertToText(ConvertToText.class),
    CopyAttachments(CopyAttachments.class),
    CreateHDStructure(CreateHDStructure.class),
    CreateInterpolatedMessage(CreateInterpolatedMessage.class),
    CreateMessage(CreateMessage.class),
    CreateTempTable(CreateTempTable.class),
    /**
     * The stored ID is "CustomizeLB", while the sub type is "CustomizeLogicBlock". The builder
     * checks for this constant to read customizeId and customizeInputs.
     */
    CustomizeLB(CustomizeLogicBlock.class),
    DateMath(DateMath.class),
    DateTimeComposition(DateTimeComposition.class),
    DateTimeDecomposition(DateTimeDecomposition.class),
    DateTimeMath(DateTimeMath.class),
    Delete(Delete.class),
    /**
     * Deleting from a subtable shares Delete's contract, so both IDs report the sub type "Delete".
     */
    DeleteFromSubtable(Delete.class),
    Divide(Divide.class),
    ExecuteReport(ExecuteReport.class),
    FetchCube(FetchCube.class),
    FetchDistinct(QueryDistinct.class),
    FetchOriginalRecord(FetchOriginalRecord.class),
    /**
     * FetchWithLock shares the Query contract, so only the ID, not the contract class, tells it
     * apart from a plain Query. FetchDistinct likewise reports the sub type "QueryDistinct".
     */
    FetchWithLock(Query.class),
    FindBusySlots(FindBusySlots.class),
    FindDate(FindDate.class),
    FindFreeSlot(FindFreeSlot.class),
    HideShowEnableDisableFields(HideShowEnableDisableFields.class),
    Insert(Insert.class),
    InsertToContextTable(InsertToContextTable.class),
    InterruptWithError(InterruptWithError.class),
    InterruptWithInterpolatedError(InterruptWithInterpolatedError.class),
    LogMessage(LogMessage.class),
    Loop(Loop.class),
    LoopMessageList(LoopMessageList.class),
    LoopMultiselect(LoopMultiselect.class),
    LoopTempList(LoopTempList.class),
    MathExpression(MathExpression.class),
    Minus(Minus.class),
    Multiply(Multiply.class),
    Query(Query.class),
    QueryContextTable(QueryContextTable.class),
    QueryDataTable(QueryDataTable.class),
    QueryEntityTable(QueryEntityTable.class),
    QueryHeaderDetail(QueryHeaderDetail.class),
    QueryMessages(QueryMessages.class),
    QuerySubtable(QuerySubtable.class),
    QueryTableLookup(QueryTableLookup.class),
    QueueBackgroundLogicBlock(QueueBackgroundLogicBlock.class),
    QueueBusinessEvent(QueueBusinessEvent.class),
    QueueCompensatingTransaction(QueueCompensatingTransaction.class),
    QueueWorkflowStateChange(QueueWorkflowStateChange.class),
    RandomNumber(RandomNumber.class),
    RemoveCompensatingTransaction(RemoveCompensatingTransaction.class),
    RethrowError(RethrowError.class),
    RetrieveModuleSettings(RetrieveModuleSettings.class),
    Round(Round.class),
    SaveHD(SaveHD.class),
    SetMessage(SetMessage.class),
    StringOperations(StringOperationsAction.class),
    Sum(Sum.class),
    SystemLibraryCall(SystemLibraryCall.class),
    TestLogicBlock(CallLogicBlockBaseOldLame.class),
    TestLogicBlockV2(net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock.class),
    TraverseTree(TraverseTree.class),
    Update(Update.class),
    UpdateReturnValue(UpdateReturnValue.class),
    UpdateScore(UpdateScore.class);

    /**
     * Set once per constant from a class literal, so it is never null.
     */
    private final Class<? extends LBActionContractBase> contractClass;

    LogicActionID(Class<? extends LBActionContractBase> contractClass) {
        this.contractClass = contractClass;
    }

    /**
     * @return the ID stored as LogicActionId in the action's definition
     */
    public @NonNull String getActionID() {
        // The constant name is the stored ID, so renaming a constant leaves every stored action
        // that uses the old ID unresolvable.
        return name();
    }

    /**
     * @return the contract class the action's definition is read through
     */
    public @NonNull Class<? extends LBActionContractBase> getContractClass() {
        return contractClass;
    }

    /**
     * Finds the action type of a stored action ID.
     *
     * @throws LBGenerationRuntimeException when the ID names no action type
     */
    public static @NonNull LogicActionID getActionName(String actionID) {
        // EnumUtils.getEnum returns null instead of throwing when the ID is null or matches no
        // name exactly. For example, "insert" finds nothing, even though Insert exists.
        final LogicActionID id = EnumUtils.getEnum(LogicActionID.class, actionID);
        if (id == null) {
            // Both a null ID and an unmatched ID end up here, and the ID is passed along with the
            // error code.
            throw new LBGenerationRuntimeException(LBGenerationRuntimeException.ErrorCode.UNKNOWN_ACTION_ID, actionID);
        }
        return id;
    }
}
