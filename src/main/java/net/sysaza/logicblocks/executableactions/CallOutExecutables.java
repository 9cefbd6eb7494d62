package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockSystemLibraryCall;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.HideShowEnableDisableFields;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueueBackgroundLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.SystemLibraryCall;
import net.sysaza.generationrules.buildercontracts.actioncontracts.executereport.ExecuteReport;
import net.sysaza.generationrules.buildercontracts.actioncontracts.queuebusinessevent.QueueBusinessEvent;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The actions that hand work to other parts of the server: system library calls, report
 * executions, background logic blocks, business events and user interface hints.
 */
public final class CallOutExecutables {

    /**
     * Not instantiable; the actions are static methods taking the running logic block and their
     * contract.
     */
    private CallOutExecutables() {
    }

    /**
     * Calls the system library method with the record of its doc source, which takes the result.
     */
    static void systemLibraryCall(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        // The cast fails when the contract is not a SystemLibraryCall.
        final SystemLibraryCall contract = ExecutableAction.safeContractCast(SystemLibraryCall.class, contractBase);
        final LogicBlockDSNDocument dsn = lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName());
        // The library function receives the doc source's current record, and its return value
        // becomes that doc source's record.
        dsn.setDataDoc(LogicBlockSystemLibraryCall.callDocumentLibraryFunction(contract.getSystemLibraryMethod(), lb.getNwContext(),
                dsn.getDataDocument()));
    }

    /**
     * Submits a report execution of the report application with its insert inputs as parameters.
     */
    static void executeReport(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final ExecuteReport contract = ExecutableAction.safeContractCast(ExecuteReport.class, contractBase);
        final Document parameters = new Document();
        // Insert inputs become report parameters. An action with no insert inputs submits an empty
        // parameter document.
        RecordExecutables.putInsertInputs(lb, contract, parameters);
        // Only the report name and parameters come from the action. The other arguments are always
        // null or an empty document.
        LogicBlockRunTimeHelpers.executeReport(lb.getNwContext(), contract.getReportAppName(), parameters, null, null, null,
                new Document(), null);
    }

    /**
     * Queues its logic block on a copy of the record of its doc source.
     */
    static void queueBackgroundLogicBlock(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase)
            throws NwException {
        final QueueBackgroundLogicBlock contract = ExecutableAction.safeContractCast(QueueBackgroundLogicBlock.class, contractBase);
        // Inputs, outputs and the sequential key are resolved to components now, before queuing.
        // Without a sequential execution key, null is passed for it.
        LogicBlockRunTimeHelpers.queueBackgroundLB(lb.getNwContext(), contract.getLogicSchema(), contract.getLogicBlockName(),
                contract.getLogicBlockMode(),
                LogicBlockRunTimeHelpers.copyDocuments(lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName()).getDataDocument()),
                ExecutableAction.getComponents(lb, contract.getLogicInstanceInputs()),
                ExecutableAction.getComponents(lb, contract.getLogicInstanceOutputs()),
                contract.getSequentialExecutionKey() == null ? null : ExecutableAction.getComponent(lb, contract.getSequentialExecutionKey()),
                contract.isSubmitImmediate());
    }

    /**
     * Gives the user interface its hint (HideField, ShowField ...) for each of its fields.
     */
    static void hideShowEnableDisableFields(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) {
        final HideShowEnableDisableFields contract = ExecutableAction.safeContractCast(HideShowEnableDisableFields.class, contractBase);
        // Each field gets its own hint with the same schema and hint type. An empty field list
        // adds no hints.
        for (final String field : contract.getFields()) {
            lb.getUiHints().add(new InterfaceHints.Builder().setSchema(contract.getLogicSchema()).setField(field)
                    .addHintType(contract.getHintType()).build());
        }
    }

    /**
     * Queues the business event with its insert inputs as payload entries.
     */
    static void queueBusinessEvent(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final QueueBusinessEvent contract = ExecutableAction.safeContractCast(QueueBusinessEvent.class, contractBase);
        final Document payload = new Document();
        RecordExecutables.putInsertInputs(lb, contract, payload);
        // The sequential key goes as its component's text value, not as the component that
        // queueBackgroundLogicBlock passes. Without a key, null is passed.
        LogicBlockRunTimeHelpers.queueBusinessEvent(lb.getNwContext(), contract.getEventName(), payload,
                contract.getSequentialExecutionKey() == null ? null
                        : ExecutableAction.getComponent(lb, contract.getSequentialExecutionKey()).getTextValue());
    }
}
