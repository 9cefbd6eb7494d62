package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * An action offered on an application's list or form.
 * It is read as a document (NwDataUtils.objectToDocument), e.g. to build its translation key.
 */
@NwDataEnabled
public class ListFormActions {

    /**
     * There are no getters, so only these keys are read when the object is turned into a document,
     * e.g. for its translation key.
     */
    @NwDataField(key = "AppLinkName", type = NwDataFieldType.TEXT)
    private String appLinkName;

    @NwDataField(key = "LogicBlockLookup", type = NwDataFieldType.TEXT)
    private String logicBlockLookup;

    @NwDataField(key = "ActionName", type = NwDataFieldType.TEXT)
    private String actionName;
}
