/*
 * Names one field of a report query together with the id of the data shape it belongs to;
 * validateShapeAndParent matches join keys only against getFieldName and does not consult the
 * stored shape id.
 */
package net.sysaza.reporting.query;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class NwReportQueryFieldObject {

    @NwDataField(key = "fieldName", required = true, type = NwDataFieldType.TEXT)
    private String fieldName;

    @NwDataField(key = "dataShapeId", required = true, type = NwDataFieldType.TEXT)
    private String dataShapeId;

    public NwReportQueryFieldObject() {
        // Allows the object to be (de)serialized
    }

    public NwReportQueryFieldObject(@NonNull String fieldName, @NonNull String dataShapeId) {
        this.fieldName = fieldName;
        this.dataShapeId = dataShapeId;
    }

    public @NonNull String getFieldName() {
        return fieldName;
    }

    public @NonNull String getDataShapeId() {
        return dataShapeId;
    }
}
