/*
 * A read-only view of one row of the Pages subtable, built by ApplicationDefinition.getPages from
 * the row's Page and FormComponentTitle keys.
 */
package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A page of an application's layout.
 */
@NwDataEnabled
public class ApplicationPage {

    @NwDataField(key = "Page", type = NwDataFieldType.TEXT)
    private String pageName;

    /**
     * The same FormComponentTitle key that ApplicationRow reads.
     */
    @NwDataField(key = "FormComponentTitle", type = NwDataFieldType.TEXT)
    private String title;

    public String getPageName() {
        return pageName;
    }

    public String getTitle() {
        return title;
    }
}
