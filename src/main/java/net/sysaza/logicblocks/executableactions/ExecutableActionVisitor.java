/*
 * Turns an action contract into the runtime code that carries it out: there is one visit overload
 * per contract type, and each returns the ExecutableAction that is later run with the logic block
 * and that same contract. No visit method reads its argument, so the choice rests only on the
 * contract's type, and the contract's data reaches the executable only through run. Most overloads
 * hand back either a shared singleton executable or a method reference into a static helper class
 * grouped by area, such as records, math, queries, calendars, temp tables, text or call-outs. The
 * visitor holds no fields, so one instance serves every lookup.
 */
package net.sysaza.logicblocks.executableactions;

import net.sysaza.generationrules.buildercontracts.LogicBlockActionContractSupplier;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AddAllMessages;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AddNotifyUser;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AddSubtableRecord;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AutoNumber;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BuildDateEventCriteria;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BuildDynamicExpression;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BuildDynamicSort;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BulkUpdate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CallExternalEndpoint;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ClearContextTable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ClearMessages;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ClearSubtable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ClearTempTable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ConcatenateText;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Conditional;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ConvertCurrency;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ConvertToText;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CopyAttachments;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CreateHDStructure;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CreateTempTable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CustomizeLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.DateTimeComposition;
import net.sysaza.generationrules.buildercontracts.actioncontracts.DateTimeDecomposition;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Delete;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Divide;
import net.sysaza.generationrules.buildercontracts.actioncontracts.FetchOriginalRecord;
import net.sysaza.generationrules.buildercontracts.actioncontracts.FindBusySlots;
import net.sysaza.generationrules.buildercontracts.actioncontracts.FindDate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.FindFreeSlot;
import net.sysaza.generationrules.buildercontracts.actioncontracts.HideShowEnableDisableFields;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Insert;
import net.sysaza.generationrules.buildercontracts.actioncontracts.InsertToContextTable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LogMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Loop;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LoopMessageList;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LoopMultiselect;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LoopTempList;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Minus;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Multiply;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryContextTable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryDataTable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryEntityTable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryHeaderDetail;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryMessages;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QuerySubtable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryTableLookup;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueueBackgroundLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueueCompensatingTransaction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueueWorkflowStateChange;
import net.sysaza.generationrules.buildercontracts.actioncontracts.RandomNumber;
import net.sysaza.generationrules.buildercontracts.actioncontracts.RemoveCompensatingTransaction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.RethrowError;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Round;
import net.sysaza.generationrules.buildercontracts.actioncontracts.SaveHD;
import net.sysaza.generationrules.buildercontracts.actioncontracts.SetMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Sum;
import net.sysaza.generationrules.buildercontracts.actioncontracts.SystemLibraryCall;
import net.sysaza.generationrules.buildercontracts.actioncontracts.TraverseTree;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Update;
import net.sysaza.generationrules.buildercontracts.actioncontracts.UpdateReturnValue;
import net.sysaza.generationrules.buildercontracts.actioncontracts.UpdateScore;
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
import net.sysaza.logicblocks.executableactions.calllogicblock.CallLogicBlockExecutable;

/**
 * Maps each action contract type to the ExecutableAction that runs it at runtime. A type whose work
 * the runtime does not hold has no executable: visit returns null, so callers have to handle a null
 * result.
 */
public class ExecutableActionVisitor implements ActionVisitor<ExecutableAction> {

    /**
     * Private, so INSTANCE below is the only object; with no fields it can be shared by every
     * caller and thread.
     */
    private ExecutableActionVisitor() {
    }

    private static final ExecutableActionVisitor INSTANCE = new ExecutableActionVisitor();
    /**
     * Package-private, so only code in this package can reach the visitor.
     */
    static ExecutableActionVisitor getInstance() {
        return INSTANCE;
    }

    @Override
    public ExecutableAction visit(AddAllMessages contract) {
        // Returns the shared singleton instead of a new object; because the contract arrives later
        // through run, one instance serves every AddAllMessages contract.
        return AddAllMessagesExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(AddNotifyUser contract) {
        // No executable for AddNotifyUser, so the caller receives null and has to check for it
        // before running anything.
        return null;
    }

    @Override
    public ExecutableAction visit(AddSubtableRecord contract) {
        // The method reference becomes the ExecutableAction: RecordExecutables.addSubtableRecord
        // has to accept the logic block and the contract base like run, and it is called with both
        // each time the action runs.
        return RecordExecutables::addSubtableRecord;
    }

    @Override
    public ExecutableAction visit(AssignValues contract) {
        return AssignValuesExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(AutoNumber contract) {
        // The target method is bound at compile time, so renaming MathExecutables.autoNumber or
        // changing its parameters breaks this line at build time rather than at runtime.
        return MathExecutables::autoNumber;
    }

    @Override
    public ExecutableAction visit(BuildDateEventCriteria contract) {
        return CalendarExecutables::buildDateEventCriteria;
    }

    @Override
    public ExecutableAction visit(BuildDynamicExpression contract) {
        // Dynamic expressions are built by a static query helper, while dynamic sorts below get
        // their own singleton class.
        return QueryExecutables::buildDynamicExpression;
    }

    @Override
    public ExecutableAction visit(BuildDynamicSort contract) {
        return BuildDynamicSortExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(BulkUpdate contract) {
        return RecordExecutables::bulkUpdate;
    }

    @Override
    public ExecutableAction visit(CallExternalEndpoint contract) {
        // External endpoint calls live in QueryExecutables, not in CallOutExecutables with the
        // other call-outs.
        return QueryExecutables::callExternalEndpoint;
    }

    @Override
    public ExecutableAction visit(CallLogicBlockBaseOldLame contract) {
        // The old call-logic-block contract has no executable; only the v2 CallLogicBlock below
        // can run here.
        return null;
    }

    @Override
    public ExecutableAction visit(CallLogicBlock contract) {
        // The executable comes from the calllogicblock subpackage, so its getInstance has to stay
        // visible to this class.
        return CallLogicBlockExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(ClearContextTable contract) {
        // None of the context-table contracts has an executable: clear, insert and query all
        // return null.
        return null;
    }

    @Override
    public ExecutableAction visit(ClearMessages contract) {
        return ClearMessagesExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(ClearSubtable contract) {
        return RecordExecutables::clearSubtable;
    }

    @Override
    public ExecutableAction visit(ClearTempTable contract) {
        // Temp-table work, including CreateHDStructure and SaveHD, goes through
        // TempTableExecutables.
        return TempTableExecutables::clearTempTable;
    }

    @Override
    public ExecutableAction visit(ConcatenateText contract) {
        // ConcatenateText returns null; the text actions that do run are ConvertToText and
        // StringOperationsAction through TextExecutables.
        return null;
    }

    @Override
    public ExecutableAction visit(Conditional contract) {
        // Conditional and Loop share the ConditionalExecutables helper.
        return ConditionalExecutables::conditional;
    }

    @Override
    public ExecutableAction visit(ConvertCurrency contract) {
        return MathExecutables::convertCurrency;
    }

    @Override
    public ExecutableAction visit(ConvertToText contract) {
        return TextExecutables::convertToText;
    }

    @Override
    public ExecutableAction visit(CopyAttachments contract) {
        return RecordExecutables::copyAttachments;
    }

    @Override
    public ExecutableAction visit(CreateHDStructure contract) {
        return TempTableExecutables::createHDStructure;
    }

    @Override
    public ExecutableAction visit(CreateInterpolatedMessage contract) {
        // Interpolated and plain messages have separate singletons; the two interrupt executables
        // reuse their createNew methods.
        return CreateInterpolatedMessageExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(CreateMessage contract) {
        return CreateMessageExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(CreateTempTable contract) {
        return TempTableExecutables::createTempTable;
    }

    @Override
    public ExecutableAction visit(CustomizeLogicBlock contract) {
        // CustomizeLogicBlock returns null.
        return null;
    }

    @Override
    public ExecutableAction visit(DateMath contract) {
        // All date and date-time arithmetic, composition and decomposition go through
        // MathExecutables, next to the numeric operations.
        return MathExecutables::dateMath;
    }

    @Override
    public ExecutableAction visit(DateTimeComposition contract) {
        return MathExecutables::dateTimeComposition;
    }

    @Override
    public ExecutableAction visit(DateTimeDecomposition contract) {
        return MathExecutables::dateTimeDecomposition;
    }

    @Override
    public ExecutableAction visit(DateTimeMath contract) {
        return MathExecutables::dateTimeMath;
    }

    @Override
    public ExecutableAction visit(Delete contract) {
        return RecordExecutables::delete;
    }

    @Override
    public ExecutableAction visit(Divide contract) {
        return MathExecutables::divide;
    }

    @Override
    public ExecutableAction visit(ExecuteReport contract) {
        // Reports run through CallOutExecutables, as do field visibility, background logic blocks,
        // business events and system library calls.
        return CallOutExecutables::executeReport;
    }

    @Override
    public ExecutableAction visit(FetchCube contract) {
        // FetchCube, Query and QueryDistinct all map to the same QueryExecutables.query, so any
        // difference in how they run has to come from the contract passed into that one method,
        // and a change there affects all three.
        return QueryExecutables::query;
    }

    @Override
    public ExecutableAction visit(FetchOriginalRecord contract) {
        return RecordExecutables::fetchOriginalRecord;
    }

    @Override
    public ExecutableAction visit(FindBusySlots contract) {
        // Busy slots, dates, free slots and date event criteria are all handled by
        // CalendarExecutables.
        return CalendarExecutables::findBusySlots;
    }

    @Override
    public ExecutableAction visit(FindDate contract) {
        return CalendarExecutables::findDate;
    }

    @Override
    public ExecutableAction visit(FindFreeSlot contract) {
        return CalendarExecutables::findFreeSlot;
    }

    @Override
    public ExecutableAction visit(HideShowEnableDisableFields contract) {
        return CallOutExecutables::hideShowEnableDisableFields;
    }

    @Override
    public ExecutableAction visit(Insert contract) {
        return RecordExecutables::insert;
    }

    @Override
    public ExecutableAction visit(InsertToContextTable contract) {
        // Returns null, like the other context-table contracts.
        return null;
    }

    @Override
    public ExecutableAction visit(InterruptWithError contract) {
        // The executable always ends the logic block by throwing, whichever branch its input
        // message selects.
        return InterruptWithErrorExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(InterruptWithInterpolatedError contract) {
        return InterruptWithInterpolatedErrorExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(LogMessage contract) {
        return LogMessageExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(LogicBlockActionContractSupplier.EmptyAction contract) {
        // EmptyAction gets a lambda that ignores both arguments, so running it succeeds and
        // changes nothing; unlike the null cases, a caller can run it without a check.
        return (lb, c) -> {
            // do nothing
        };
    }

    @Override
    public ExecutableAction visit(Loop contract) {
        return ConditionalExecutables::loop;
    }

    @Override
    public ExecutableAction visit(LoopMessageList contract) {
        // Message-list loops have their own singleton, while multiselect and temp-list loops below
        // are static methods in QueryExecutables.
        return LoopMessageListExecutable.getInstance();
    }

    @Override
    public ExecutableAction visit(LoopMultiselect contract) {
        return QueryExecutables::loopMultiselect;
    }

    @Override
    public ExecutableAction visit(LoopTempList contract) {
        return QueryExecutables::loopTempList;
    }

    @Override
    public ExecutableAction visit(MathExpression contract) {
        return MathExecutables::mathExpression;
    }

    @Override
    public ExecutableAction visit(Minus contract) {
        return MathExecutables::minus;
    }

    @Override
    public ExecutableAction visit(Multiply contract) {
        return MathExecutables::multiply;
    }

    @Override
    public ExecutableAction visit(Query contract) {
        // Same target as FetchCube and QueryDistinct.
        return QueryExecutables::query;
    }

    @Override
    public ExecutableAction visit(QueryContextTable contract) {
        return null;
    }

    @Override
    public ExecutableAction visit(QueryDataTable contract) {
        // QueryDataTable and QueryEntityTable both return null.
        return null;
    }

    @Override
    public ExecutableAction visit(QueryDistinct contract) {
        return QueryExecutables::query;
    }

    @Override
    public ExecutableAction visit(QueryEntityTable contract) {
        return null;
    }

    @Override
    public ExecutableAction visit(QueryHeaderDetail contract) {
        return QueryExecutables::queryHeaderDetail;
    }

    @Override
    public ExecutableAction visit(QueryMessages contract) {
        return QueryExecutables::queryMessages;
    }

    @Override
    public ExecutableAction visit(QuerySubtable contract) {
        return QueryExecutables::querySubtable;
    }

    @Override
    public ExecutableAction visit(QueryTableLookup contract) {
        return QueryExecutables::queryTableLookup;
    }

    @Override
    public ExecutableAction visit(QueueBackgroundLogicBlock contract) {
        return CallOutExecutables::queueBackgroundLogicBlock;
    }

    @Override
    public ExecutableAction visit(QueueBusinessEvent contract) {
        return CallOutExecutables::queueBusinessEvent;
    }

    @Override
    public ExecutableAction visit(QueueCompensatingTransaction contract) {
        // Queueing and removing compensating transactions both live in RecordExecutables, next to
        // workflow state changes.
        return RecordExecutables::queueCompensatingTransaction;
    }

    @Override
    public ExecutableAction visit(QueueWorkflowStateChange contract) {
        return RecordExecutables::queueWorkflowStateChange;
    }

    @Override
    public ExecutableAction visit(RandomNumber contract) {
        return MathExecutables::randomNumber;
    }

    @Override
    public ExecutableAction visit(RemoveCompensatingTransaction contract) {
        return RecordExecutables::removeCompensatingTransaction;
    }

    @Override
    public ExecutableAction visit(RethrowError contract) {
        // A constructor reference: each run invokes the RethrowErrorsException constructor that
        // takes the logic block and the contract base, matching run's parameters.
        return RethrowErrorsException::new;
    }

    @Override
    public ExecutableAction visit(RetrieveModuleSettings contract) {
        return RecordExecutables::retrieveModuleSettings;
    }

    @Override
    public ExecutableAction visit(Round contract) {
        return MathExecutables::round;
    }

    @Override
    public ExecutableAction visit(SaveHD contract) {
        return TempTableExecutables::saveHD;
    }

    @Override
    public ExecutableAction visit(SetMessage contract) {
        // SetMessage returns null; among the message contracts, only CreateMessage and
        // CreateInterpolatedMessage build messages here.
        return null;
    }

    @Override
    public ExecutableAction visit(StringOperationsAction contract) {
        return TextExecutables::stringOperations;
    }

    @Override
    public ExecutableAction visit(Sum contract) {
        return MathExecutables::sum;
    }

    @Override
    public ExecutableAction visit(SystemLibraryCall contract) {
        return CallOutExecutables::systemLibraryCall;
    }

    @Override
    public ExecutableAction visit(TraverseTree contract) {
        // TraverseTree, UpdateReturnValue and UpdateScore all return null.
        return null;
    }

    @Override
    public ExecutableAction visit(Update contract) {
        return RecordExecutables::update;
    }

    @Override
    public ExecutableAction visit(UpdateReturnValue contract) {
        return null;
    }

    @Override
    public ExecutableAction visit(UpdateScore contract) {
        return null;
    }
}
