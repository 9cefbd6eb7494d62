package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that gives the record of its doc source its next automatic number.
 */
@NwDataEnabled
public class AutoNumber extends LBActionContractBase {

    /** The automatically numbered field. */
    @NwDataField(key = "dataItemName")
    private String dataItemName;

    /** Whether the field takes the number formatted by its definition. */
    @NwDataField(key = "formatAutoNumber")
    private boolean formatAutoNumber;

    /**
     * Null when the definition names no field.
     */
    public @Nullable String getDataItemName() {
        return dataItemName;
    }

    /**
     * False unless the stored definition sets it.
     */
    public boolean isFormatAutoNumber() {
        return formatAutoNumber;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
