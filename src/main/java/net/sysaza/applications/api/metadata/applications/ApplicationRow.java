/*
 * A read-only view of one row of the Rows subtable, built by ApplicationDefinition.getRows; like
 * ApplicationPage, it takes its title from the FormComponentTitle key.
 */
package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A row of an application's layout.
 */
@NwDataEnabled
public class ApplicationRow {

    @NwDataField(key = "Row", type = NwDataFieldType.TEXT)
    private String rowName;

    @NwDataField(key = "FormComponentTitle", type = NwDataFieldType.TEXT)
    private String formComponentTitle;

    public String getRowName() {
        return rowName;
    }

    public String getFormComponentTitle() {
        return formComponentTitle;
    }
}
