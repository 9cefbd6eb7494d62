package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockHDStructure;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CreateHDStructure;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.SaveHD;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The structures a block builds in memory: temporary tables through the block's
 * LogicBlockTempTableProvider, and header detail structures (LogicBlockHDStructure) over a header
 * record with its stored details or with the rows of a temporary table.
 */
public final class TempTableExecutables {

    private TempTableExecutables() {
    }

    /**
     * Creates the temporary table named by its doc source name, a doc source of its table's shape.
     */
    static void createTempTable(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        // The temporary table and its doc source share the doc source name. The doc source is
        // created without a data document.
        lb.getTempTableProvider().initializeTempTable(contract.getDocSourceName(), false);
        lb.getDsnProvider().putDSN(contract.getDocSourceName(), new LogicBlockDSNDocument(contract.getLogicSchema(), contract.getDocSourceName()));
    }

    /**
     * Only the temporary table's rows are cleared; its doc source stays.
     */
    static void clearTempTable(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        lb.getTempTableProvider().clearTempTable(contract.getDocSourceName());
    }

    /**
     * Creates the header detail structure named by its doc source name.
     */
    static void createHDStructure(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final CreateHDStructure contract = ExecutableAction.safeContractCast(CreateHDStructure.class, contractBase);
        final Document header = lb.getDsnProvider().getDocumentDSN(contract.getHeaderSourceDocSourceName()).getDataDocument();
        // Without a detail source, the structure holds the header alone. With one, its details are
        // the document list of the temporary table named by the detail source, so that table must
        // already exist.
        lb.getHdStructures().addHdStructure(contract.getDocSourceName(), contract.getDetailSourceDocSourceName() == null
                ? new LogicBlockHDStructure(lb.getNwContext(), contract.getDocSourceName(), contract.getLogicSchema(),
                        contract.getHeaderTable(), header)
                : new LogicBlockHDStructure(lb.getNwContext(), contract.getDocSourceName(), contract.getLogicSchema(),
                        contract.getHeaderTable(), contract.getDetailTable(), header,
                        lb.getTempTableProvider().getTempTable(contract.getDetailSourceDocSourceName()).getTempDocumentList()));
    }

    /**
     * Saves the header detail structure; the doc sources of its header get the header saved.
     */
    static void saveHD(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final SaveHD contract = ExecutableAction.safeContractCast(SaveHD.class, contractBase);
        final LogicBlockHDStructure structure = lb.getHdStructures().getHdStructure(contract.getHdStructureName());
        // The commit comes before the header doc sources are updated, so they receive the header
        // as saved.
        structure.commit(lb.getNwContext());
        LogicBlockRunTimeHelpers.updateExistingHeaderDSN(lb.getDsnProvider(), structure);
    }
}
