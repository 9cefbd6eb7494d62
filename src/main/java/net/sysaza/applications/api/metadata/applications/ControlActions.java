package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A control action (a built-in action of a form, e.g. attach) of an application, and its settings.
 * It is read as a document (NwDataUtils.objectToDocument), e.g. to build its translation key.
 */
@NwDataEnabled
public class ControlActions {

    @NwDataField(key = "LinkedForm", type = NwDataFieldType.TEXT)
    private String linkedForm;

    @NwDataField(key = "RowFormAction", type = NwDataFieldType.TEXT)
    private String rowFormAction;

    /**
     * There are no getters. The fields are reached only through the document conversion, so the
     * keys must stay as they are.
     */
    @NwDataField(key = "ActionName", type = NwDataFieldType.TEXT)
    private String actionName;

    @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
    private String tableSchema;
}
