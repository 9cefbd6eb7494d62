package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.List;
import java.util.Map;

/**
 * The customizable parts of an application's settings (AppSettings): the keys that identify the rows
 * of each subtable.
 */
public final class CustomizableAppSetting extends ObjectDefinition {

    /**
     * One shared instance; the private constructor prevents others.
     */
    private static final CustomizableAppSetting INSTANCE = new CustomizableAppSetting();

    private CustomizableAppSetting() {
        // Each subtable maps to the fields that together identify a row. "AppSettingRowCol" needs
        // both Row and Column. Map.of rejects duplicate keys when the class loads.
        super(Map.of(
            "AppSettingFields", List.of("Field"),
            "AppSettingPages", List.of("Page"),
            "AppSettingRowCol", List.of("Row", "Column"),
            "ControlActions", List.of("LinkedForm", "RowFormAction", "ActionName", "TableSchema")));
    }

    public static CustomizableAppSetting getInstance() {
        return INSTANCE;
    }
}
