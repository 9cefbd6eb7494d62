package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that creates a header detail structure of its table (a header detail
 * table) under its doc source name: its header the record of the header source doc source; its
 * details the rows of the temporary table named by the detail source doc source, or, when it names
 * none, the stored details of the header.
 */
@NwDataEnabled
public class CreateHDStructure extends LBActionContractBase {

    /**
     * The stored key differs from the Java name. Renaming the field is harmless, but changing the
     * key stops stored definitions from being read.
     */
    @NwDataField(key = "HDHeaderTableSchema")
    private String headerTable;

    @NwDataField(key = "HDDetailTableSchema")
    private String detailTable;

    @NwDataField(key = "headerSourceDocSourceName")
    private String headerSourceDocSourceName;

    /**
     * Decides where the details come from: a named temporary table's rows, or the header's stored
     * details when none is named.
     */
    @NwDataField(key = "detailSourceDocSourceName")
    private String detailSourceDocSourceName;

    public @Nullable String getHeaderTable() {
        return headerTable;
    }

    public @Nullable String getDetailTable() {
        return detailTable;
    }

    public @Nullable String getHeaderSourceDocSourceName() {
        return headerSourceDocSourceName;
    }

    /**
     * May be null or empty; both mean the header's stored details are used.
     */
    public @Nullable String getDetailSourceDocSourceName() {
        return detailSourceDocSourceName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
