package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A field of an application's detail view ("FieldSelection").
 */
@NwDataEnabled
public class DetailViewField extends ApplicationFieldRow {

    /**
     * A primitive, so a missing value reads as false. clearOnCopy keeps null for "not set".
     */
    @NwDataField(key = "MultiSegment", type = NwDataFieldType.TRUEFALSE)
    private boolean multiSeg;

    @NwDataField(key = "ClearOnCopy", type = NwDataFieldType.TRUEFALSE)
    private Boolean clearOnCopy;

    /**
     * @return whether the field is a multi-segment field.
     */
    public boolean getMultiSeg() {
        return multiSeg;
    }

    /**
     * @return whether a copy of the record leaves the field empty; null if the application does not say.
     */
    public @Nullable Boolean isClearOnCopy() {
        return clearOnCopy;
    }

    /**
     * Takes only a detail view row, so a segment links to a field of the same subtable.
     */
    public void setMultiSegAutoFields(DetailViewField multiSegment) {
        linkToMultiSegment(multiSegment);
    }
}
