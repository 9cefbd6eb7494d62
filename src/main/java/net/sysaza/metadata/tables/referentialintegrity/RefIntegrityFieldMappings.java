package net.sysaza.metadata.tables.referentialintegrity;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A row of a referential integrity record's "RefIntegrityFieldMappings": a base table field and the
 * foreign table field it must match.
 */
@NwDataEnabled
public class RefIntegrityFieldMappings {

    /**
     * Field names are stored under the UserDefined keys, because only user-defined records map
     * fields explicitly.
     */
    @NwDataField(key = "UserDefinedBaseFields", type = NwDataFieldType.TEXT)
    private String baseField;

    @NwDataField(key = "UserDefinedForeignFields", type = NwDataFieldType.TEXT)
    private String foreignField;

    public String getBaseField() {
        return baseField;
    }

    /**
     * Setters return this, so a row can be built in one chained expression.
     */
    public RefIntegrityFieldMappings setBaseField(String baseField) {
        this.baseField = baseField;
        return this;
    }

    public String getForeignField() {
        return foreignField;
    }

    public RefIntegrityFieldMappings setForeignField(String foreignField) {
        this.foreignField = foreignField;
        return this;
    }
}
