package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "MenuTransfer")
public class MenuTransferSub {
    public static final String PERSISTED_TABLE_NAME = "MenuTransfer";

    /**
     * The constants are declared in a different order from the fields below, where the
     * MENU_UNIQUE_KEY field comes before INCLUDE_APP_SETTINGS; each field names its key through a
     * constant, so this order does not change which key a field uses.
     */
    public static final String MENU_FAMILY = "MenuFamily";
    public static final String MENU_MODULE = "MenuModule";
    public static final String MENU_CATEGORY2 = "MenuCategory2";
    public static final String INCLUDE_APP_SETTINGS = "IncludeAppSettings";
    public static final String MENU_UNIQUE_KEY = "MenuUniqueKey";

    @NwDataField(key = MenuTransferSub.MENU_FAMILY, type = NwDataFieldType.TEXT)
    private String menuFamily;

    @NwDataField(key = MenuTransferSub.MENU_MODULE, type = NwDataFieldType.TEXT)
    private String menuModule;

    @NwDataField(key = MenuTransferSub.MENU_CATEGORY2, type = NwDataFieldType.TEXT)
    private String menuCategory2;

    @NwDataField(key = MenuTransferSub.MENU_UNIQUE_KEY, type = NwDataFieldType.TEXT)
    private String menuUniqueKey;

    /**
     * This is the only flag, a boxed Boolean that starts at false, while the four text fields
     * start null.
     */
    @NwDataField(key = MenuTransferSub.INCLUDE_APP_SETTINGS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeAppSettings = false;

    public String getMenuFamily() {
        return menuFamily;
    }

    public MenuTransferSub setMenuFamily(String value) {
        this.menuFamily = value;
        return this;
    }

    public String getMenuModule() {
        return menuModule;
    }

    public MenuTransferSub setMenuModule(String value) {
        this.menuModule = value;
        return this;
    }

    public String getMenuCategory2() {
        return menuCategory2;
    }

    public MenuTransferSub setMenuCategory2(String value) {
        this.menuCategory2 = value;
        return this;
    }

    public String getMenuUniqueKey() {
        return menuUniqueKey;
    }

    /**
     * Returns this; for example, new MenuTransferSub().setMenuFamily(f).setMenuUniqueKey(k) leaves
     * module and category2 null and the flag false.
     */
    public MenuTransferSub setMenuUniqueKey(String value) {
        this.menuUniqueKey = value;
        return this;
    }

    public Boolean getIncludeAppSettings() {
        return includeAppSettings;
    }

    public MenuTransferSub setIncludeAppSettings(Boolean value) {
        this.includeAppSettings = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static MenuTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(MenuTransferSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(MenuTransferSub.class);
    }
}
