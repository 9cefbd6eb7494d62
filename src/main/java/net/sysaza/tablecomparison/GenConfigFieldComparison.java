/*
 * Holds one changed general-configuration setting of a table as a data-enabled record, so that it
 * can be stored as a row in a comparison result's subtable. The row holds the setting's label and
 * its prior and current values. The nested enum fixes which settings can be named and the label
 * stored for each.
 */
package net.sysaza.tablecomparison;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class GenConfigFieldComparison extends NwGenericObject {

    /**
     * Stores the enum's label text, not the enum constant, so the saved row reads as plain text.
     */
    @NwDataField(key = "DataItem", type = NwDataFieldType.TEXT)
    private String field;

    @NwDataField(key = "PriorValue", type = NwDataFieldType.OBJECT)
    private String priorVersionValue;
    
    @NwDataField(key = "CurrentValue", type = NwDataFieldType.OBJECT)
    private String currentVersionValue;

    public GenConfigFieldComparison() {
    }

    public GenConfigFieldComparison(
        GeneralConfigField field, 
        String priorVersionValue, 
        String currentVersionValue
    ) {
        // A null field argument throws NullPointerException here, because the label is read at
        // construction.
        this.field = field.getValue();
        this.priorVersionValue = priorVersionValue;
        this.currentVersionValue = currentVersionValue;
    }

    public String getField() {
        return field;
    }

    public String getPriorVersionValue() {
        return priorVersionValue;
    }

    public String getCurrentVersionValue() {
        return currentVersionValue;
    }

    /**
     * Only SECURITY_GROUP exists. A new general setting needs a constant here before a comparison
     * can name it.
     */
    public enum GeneralConfigField {
        SECURITY_GROUP("SecurityGroup");

        private String value;

        public String getValue() {
            return value;
        }

        GeneralConfigField(String value) {
            this.value = value;
        }
    }

}
