package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * An action offered on a field of an application.
 * It is read as a document (NwDataUtils.objectToDocument), e.g. to build its translation key.
 */
@NwDataEnabled
public class FieldAction {

    /**
     * There are no getters, so only these keys matter when the object is turned into a document;
     * renaming a key changes what is read.
     */
    @NwDataField(key = "LogicBlock", type = NwDataFieldType.TEXT)
    private String logicBlock;

    @NwDataField(key = "ActionName", type = NwDataFieldType.TEXT)
    private String actionName;

    @NwDataField(key = "FieldSchemaList", type = NwDataFieldType.TEXT)
    private String fieldSchemaList;

    @NwDataField(key = "FieldText", type = NwDataFieldType.TEXT)
    private String fieldText;
}
