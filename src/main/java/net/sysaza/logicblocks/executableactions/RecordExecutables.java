package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.ModuleSettingsHandler;
import net.sysaza.dataaccess.logicblocks.LogicBlockBasicQueryExecutionWrapper;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNTempTable;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AddSubtableRecord;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BulkUpdate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ClearSubtable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CopyAttachments;
import net.sysaza.generationrules.buildercontracts.actioncontracts.FetchOriginalRecord;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Insert;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueueCompensatingTransaction;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The actions on records held under doc source names: insert, update, delete and bulk update
 * through LogicBlockBasicQueryExecutionWrapper, rows of temporary tables, subtable rows,
 * attachments, module settings, and what the runtime queues for a record (workflow state changes,
 * compensating transactions).
 */
public final class RecordExecutables {

    private RecordExecutables() {
    }

    /**
     * Inserts a record of its table: a copy of its source doc source's record, if any, given its
     * insert inputs; the record inserted is held under its doc source name. A table that is a
     * temporary table of the block gets it as a new row.
     */
    static void insert(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        // The cast's result carries the Insert fields read below: source doc source, table schema
        // and doc source name.
        final Insert contract = ExecutableAction.safeContractCast(Insert.class, contractBase);
        // With no source doc source the record starts empty. Otherwise it starts from the source's
        // data document, and an insert input replaces a source field of the same name, since
        // Document.put overwrites.
        final Document record = contract.getSourceDocSourceName() == null ? new Document()
                : LogicBlockRunTimeHelpers.copyDocuments(lb.getDsnProvider().getDocumentDSN(contract.getSourceDocSourceName()).getDataDocument());
        putInsertInputs(lb, contract, record);
        // A table the block holds as a temporary table gets the row in memory only, and the method
        // returns before any database insert.
        if (lb.getTempTableProvider().containsTempTable(contract.getTableSchema())) {
            lb.getTempTableProvider().getTempTable(contract.getTableSchema()).add(LogicBlockRunTimeHelpers.setLinePositionOnInsertTempTable(record));
            // The row's doc source is a LogicBlockDSNTempTable, which is how delete later finds
            // the temporary table to remove the row from.
            final LogicBlockDSNTempTable row = new LogicBlockDSNTempTable(lb.getDsnProvider().getDSNTableShape(contract.getTableSchema()),
                    contract.getDocSourceName(), contract.getTableSchema());
            row.setDataDoc(record);
            lb.getDsnProvider().putDSN(contract.getDocSourceName(), row);
            return;
        }
        // Only this database path stores a NateRecord for the doc source. A temporary table row
        // has none, so update changes it in memory but never saves it.
        final NateRecord inserted = new LogicBlockBasicQueryExecutionWrapper(lb.getNwContext(), contract.getTableSchema()).insertRecord(record);
        lb.getDsnProvider().putDSN(contract.getDocSourceName(),
                new LogicBlockDSNDocument(contract.getTableSchema(), contract.getDocSourceName(), inserted.getDataDocument()));
        // Update and delete look up the stored record under this doc source name.
        lb.getDsnToNateRecord().put(contract.getDocSourceName(), inserted);
    }

    /**
     * Gives the record of its doc source its insert inputs and saves it, when the block read or
     * wrote it; the driver record goes back to the block's caller.
     */
    static void update(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        final LogicBlockDSNDocument dsn = lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName());
        // Inputs are assigned into the doc source first, so the document saved below already
        // carries them.
        for (final LogicInsertInputs input : contract.getLogicInsertInputs()) {
            LogicBlockRuntimeInputHelpers.inputAssignment(lb, dsn.getTableSchema(), contract.getDocSourceName(), input,
                    LogicBlockRuntimeInputHelpers.processSingleInput(lb, input));
        }
        // Without a NateRecord, the changes stay in the doc source and nothing is saved. Temporary
        // table rows and doc sources never inserted or fetched fall here.
        final NateRecord record = lb.getDsnToNateRecord().get(contract.getDocSourceName());
        if (record != null) {
            final NateRecord updated = new LogicBlockBasicQueryExecutionWrapper(lb.getNwContext(), dsn.getTableSchema())
                    .updateRecord(record, dsn.getDataDocument());
            // The doc source and the map both take what the save returned, so later actions see
            // the saved values.
            lb.getDsnToNateRecord().put(contract.getDocSourceName(), updated);
            dsn.setDataDoc(updated.getDataDocument());
        }
    }

    /**
     * Deletes the record of its doc source; DeleteFromSubtable removes the subtable row instead, and
     * a row of a temporary table is deleted from it.
     */
    static void delete(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        // DeleteFromSubtable shares this executable but only removes the subtable row; it makes no
        // database call.
        if (contract.getLogicActionID() == LogicActionID.DeleteFromSubtable) {
            LogicBlockRunTimeHelpers.removeFromSubTable(lb.getDsnProvider(), contract.getDocSourceName());
            return;
        }
        final LogicBlockDSN dsn = lb.getDsnProvider().getDSN(contract.getDocSourceName());
        // A temporary table row is removed from its temporary table in memory, with no database
        // call.
        if (dsn instanceof LogicBlockDSNTempTable row) {
            lb.getTempTableProvider().getTempTable(row.getTempTableName()).remove(row.getDataDocument());
            return;
        }
        // The stored record is deleted, but neither the doc source nor its NateRecord entry is
        // removed here.
        new LogicBlockBasicQueryExecutionWrapper(lb.getNwContext(), dsn.getTableSchema())
                .deleteRecord(lb.getDsnToNateRecord().get(contract.getDocSourceName()));
    }

    /**
     * Gives every record of its table that its expressions select the values of its insert inputs.
     */
    static void bulkUpdate(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final BulkUpdate contract = ExecutableAction.safeContractCast(BulkUpdate.class, contractBase);
        // Only the insert input fields are in this document, so the bulk update sets just those
        // fields.
        final Document values = new Document();
        putInsertInputs(lb, contract, values);
        final LogicBlockBasicQueryExecutionWrapper wrapper = new LogicBlockBasicQueryExecutionWrapper(lb.getNwContext(), contract.getTable());
        // The filter must be set before the transform runs, since it selects the records to
        // update.
        wrapper.setQueryFilter(QueryExecutables.complexFilter(lb, contract.getTable(), contract).getFilter());
        // The doc source name is built from the contract's guid and is never put in the DSN
        // provider.
        wrapper.bulkUpdateTransform(new LogicBlockDSNDocument(contract.getTable(), "NW_BulkUpdate_" + contract.getGuid(), values));
    }

    /**
     * Adds a row of its insert inputs, held under its doc source name, to the subtable field of its
     * parent doc source.
     */
    static void addSubtableRecord(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final AddSubtableRecord contract = ExecutableAction.safeContractCast(AddSubtableRecord.class, contractBase);
        final Document row = new Document();
        putInsertInputs(lb, contract, row);
        // The row's doc source is put first, because addToSubTable reaches the row through its doc
        // source name.
        lb.getDsnProvider().putDSN(contract.getDocSourceName(), new LogicBlockDSNDocument(contract.getLogicSchema(), contract.getDocSourceName(), row));
        LogicBlockRunTimeHelpers.addToSubTable(lb.getDsnProvider(), contract.getParentDocSourceName(), contract.getParentFieldName(),
                contract.getDocSourceName());
    }

    /**
     * Holds the stored version of the record of its source doc source.
     */
    static void fetchOriginalRecord(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final FetchOriginalRecord contract = ExecutableAction.safeContractCast(FetchOriginalRecord.class, contractBase);
        final LogicBlockDSNDocument source = lb.getDsnProvider().getDocumentDSN(contract.getSourceDocSourceName());
        // The stored record is looked up by the source's nwId. Original can be null.
        final NateRecord original = new LogicBlockBasicQueryExecutionWrapper(lb.getNwContext(), source.getTableSchema())
                .getLiveIdentityRecord(source.getNwId());
        // A null original leaves this doc source with a null data document. The null NateRecord is
        // stored too, so an update of it saves nothing.
        lb.getDsnProvider().putDSN(contract.getDocSourceName(), new LogicBlockDSNDocument(source.getTableSchema(),
                contract.getDocSourceName(), original == null ? null : original.getDataDocument()));
        lb.getDsnToNateRecord().put(contract.getDocSourceName(), original);
    }

    /**
     * Holds the module settings of its table: of the organizational unit its input names, if any,
     * over the global ones.
     */
    static void retrieveModuleSettings(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        // With no instance inputs the global settings are fetched. Otherwise the first input's
        // value names the unit.
        final boolean global = contract.getLogicInstanceInputs().isEmpty();
        final Document settings = new ModuleSettingsHandler().fetchSettings(lb.getNwContext(), contract.getLogicSchema(), global,
                global ? "" : ExecutableAction.getComponent(lb, contract.getLogicInstanceInputs().get(0)).getValue());
        lb.getDsnProvider().putDSN(contract.getDocSourceName(),
                new LogicBlockDSNDocument(contract.getLogicSchema(), contract.getDocSourceName(), settings));
    }

    static void clearSubtable(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final ClearSubtable contract = ExecutableAction.safeContractCast(ClearSubtable.class, contractBase);
        LogicBlockRunTimeHelpers.clearSubTable(lb.getDsnProvider(), contract.getParentDocSourceName(), contract.getParentFieldName());
    }

    static void copyAttachments(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final CopyAttachments contract = ExecutableAction.safeContractCast(CopyAttachments.class, contractBase);
        LogicBlockRunTimeHelpers.copyAttachments(lb.getNwContext(), lb.getDsnProvider(), contract.getSourceDocSourceName(),
                contract.getDocSourceName());
    }

    static void queueWorkflowStateChange(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        LogicBlockRunTimeHelpers.updateWorkflowStateTransition(lb.getNwContext(), lb.getDsnProvider().getDSN(contract.getDocSourceName()));
    }

    static void queueCompensatingTransaction(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase)
            throws NwException {
        final QueueCompensatingTransaction contract = ExecutableAction.safeContractCast(QueueCompensatingTransaction.class, contractBase);
        // The first instance input is the timeout; its data type travels with its value.
        final LogicBlockActionVariableContract timeout = contract.getLogicInstanceInputs().get(0);
        LogicBlockRunTimeHelpers.queueCompensatingTransaction(lb.getNwContext(), contract.getLogicBlockName(),
                lb.getDsnProvider().getDSN(contract.getDocSourceName()), ExecutableAction.getComponent(lb, timeout).getValue(),
                timeout.getDataType().enumValueFrom());
    }

    static void removeCompensatingTransaction(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract)
            throws NwException {
        LogicBlockRunTimeHelpers.removeCompensatingTransaction(lb.getNwContext(), lb.getDsnProvider().getDSN(contract.getDocSourceName()));
    }

    /**
     * Puts the value of each insert input into its field of the record.
     */
    static void putInsertInputs(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull LBActionContractBase contract,
                                final @NonNull Document record) throws NwException {
        for (final LogicInsertInputs input : contract.getLogicInsertInputs()) {
            record.put(input.getFieldName(), ExecutableAction.getComponent(lb, input.logicInsertInputToLBAVC()).getValue());
        }
    }
}
