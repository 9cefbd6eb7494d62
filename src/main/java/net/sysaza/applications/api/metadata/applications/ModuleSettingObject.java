package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * The module setting that a data mapping takes its value from: a Global setting, or the setting of the org unit named by a field (the type value).
 */
@NwDataEnabled
public class ModuleSettingObject {

    /**
     * The value of type decides which fields apply: a Global setting needs no org unit, while
     * otherwise typeValue names the field giving the org unit.
     */
    @NwDataField(key = "type", type = NwDataFieldType.TEXT)
    private String type;

    @NwDataField(key = "table", type = NwDataFieldType.TEXT)
    private String table;

    @NwDataField(key = "field", type = NwDataFieldType.TEXT)
    private String field;

    @NwDataField(key = "fieldRelated", type = NwDataFieldType.TEXT)
    private String fieldRelated;

    @NwDataField(key = "typeValue", type = NwDataFieldType.TEXT)
    private String typeValue;

    @NwDataField(key = "typeValueRelated", type = NwDataFieldType.TEXT)
    private String typeValueRelated;

    /**
     * There are no setters; the values come only through the NwDataField keys above.
     */
    public String getType() {
        return type;
    }

    public String getTable() {
        return table;
    }

    public String getField() {
        return field;
    }

    public String getFieldRelated() {
        return fieldRelated;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public String getTypeValueRelated() {
        return typeValueRelated;
    }
}
