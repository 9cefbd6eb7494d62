package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that saves a header detail structure: the header with its details, a new
 * header inserted with them.
 */
@NwDataEnabled
public class SaveHD extends LBActionContractBase {

    /**
     * This is null when the stored definition names no structure. Nothing here checks that the
     * name exists.
     */
    @NwDataField(key = "hdStructureName")
    private String hdStructureName;

    public @Nullable String getHdStructureName() {
        return hdStructureName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
