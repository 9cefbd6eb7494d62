package net.sysaza.applications.api.metadata.applications;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An extension application: an application over an extension table that extends a base application.
 */
@NwDataEnabled(table = "Applications", uniqueKey = "ApplicationName")
public class ExtensionApplicationDefinition extends ApplicationDefinition {

    /**
     * The actions an extension application may not define: those of its base application apply.
     */
    private static final List<String> UNSUPPORTED_ACTIONS = List.of("RowActions", "FormActions", "ControlActions",
        "SearchActions", "CompositeAppSteps");

    /**
     * The name of the application this one extends. Its actions apply in place of the unsupported
     * ones.
     */
    @NwDataField(key = "BaseApplication", type = NwDataFieldType.TEXT)
    private String baseApplication;

    public String getBaseApplication() {
        return baseApplication;
    }

    /**
     * @return the keys of the action subtables that an extension application may not have.
     */
    public static @NonNull List<String> getUnsupportedActions() {
        // The list is immutable. Its entries are ApplicationDefinition's subtable keys, so
        // renaming one of those keys means changing this list too.
        return UNSUPPORTED_ACTIONS;
    }
}
