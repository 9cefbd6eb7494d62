/*
 * Wraps a single theme name, kept under the "ThemeName" key as TEXT, with a chaining setter,
 * NwDataUtils-based conversion to and from a BSON Document, and a lookup of the table bound to the
 * class.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "ThemeList")
public class ThemeListSub {

    public static final String PERSISTED_TABLE_NAME   = "ThemeList";

    public static final String THEME_NAME         = "ThemeName";

    @NwDataField(key=THEME_NAME, type= NwDataFieldType.TEXT)
    private String themeName;

    public String getThemeName() {
        return themeName;
    }

    /**
     * Returns this for chaining and stores the value as given, null included.
     */
    public ThemeListSub setThemeName(String value) {
        this.themeName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static ThemeListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(ThemeListSub.class, doc);
    }

    /**
     * Depends only on ThemeListSub.class, not on the field value.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(ThemeListSub.class);
    }

}
