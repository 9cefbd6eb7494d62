package net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Call of a header detail logic block, on a named header detail structure or on one built from a
 * header doc source and a temporary table of details.
 */
@NwDataEnabled
public class CallHDLogicBlock extends CallLogicBlock {

    /** The detail row the called block starts on: a doc source, or "receivedrow" for the caller's own. */
    public @Nullable String getCurrentRow() {
        return currentRow;
    }

    /**
     * This class adds no fields; its values live in CallLogicBlock. A call either names a
     * structure, or gives header and detail tables with their source doc sources. These getters do
     * not check which.
     */
    public @Nullable String getHdStructureName() {
        return hdStructureName;
    }

    public @Nullable String getHeaderTable() {
        return headerTable;
    }

    public @Nullable String getDetailTable() {
        return detailTable;
    }

    public @Nullable String getHeaderSourceDocSourceName() {
        return headerSourceDocSourceName;
    }

    public @Nullable String getDetailSourceDocSourceName() {
        return detailSourceDocSourceName;
    }
}
