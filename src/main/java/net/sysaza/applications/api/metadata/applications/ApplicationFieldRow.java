package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the field rows of an application (detail view, list view, card layout). A row taken from an
 * ApplicationDefinition writes its changes through to the application's document.
 */
@NwDataEnabled
abstract class ApplicationFieldRow {

    /** The key of the field of a multi-segment field's segment that names the multi-segment field. */
    static final String MULTI_SEG_AUTO_FIELDS_KEY = "MultiSegAutoFields";

    @NwDataField(key = "Field", type = NwDataFieldType.TEXT)
    private String field;

    @NwDataField(key = MULTI_SEG_AUTO_FIELDS_KEY, type = NwDataFieldType.TEXT)
    private String multiSegAutoFields;

    /**
     * The row's document in the application's subtable. It is null when the row was not taken from
     * an ApplicationDefinition.
     */
    private transient Document row;

    public String getField() {
        return field;
    }

    /**
     * Package-private: only ApplicationDefinition attaches rows.
     */
    void attach(@Nullable Document row) {
        this.row = row;
    }

    /**
     * Links this row, a segment of a multi-segment field, to the row of the multi-segment field.
     */
    void linkToMultiSegment(ApplicationFieldRow multiSegment) {
        multiSegAutoFields = multiSegment.getField();
        // A detached row only changes this object. An attached one also writes the key into its
        // document.
        if (row != null) {
            row.put(MULTI_SEG_AUTO_FIELDS_KEY, multiSegAutoFields);
        }
    }
}
