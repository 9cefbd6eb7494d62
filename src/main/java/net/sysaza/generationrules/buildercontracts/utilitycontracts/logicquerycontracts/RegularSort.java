package net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Sort on one field, ascending or descending by its query type.
 */
@NwDataEnabled
public class RegularSort extends LogicQuery<RegularSort> {

    /**
     * Holds no direction; the query type gives it.
     */
    @NwDataField(key = "FieldName")
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }
}
