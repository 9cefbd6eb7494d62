/*
 * Record type for one row of the AppSettingTransfer table, holding a single app setting name and
 * converted to and from BSON Documents through NwDataUtils.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "AppSettingTransfer")
public class AppSettingTransferSub {

    public static final String PERSISTED_TABLE_NAME = "AppSettingTransfer";
    public static final String APP_SETTING_NAME = "AppSettingName";

    @NwDataField(key = APP_SETTING_NAME, type = NwDataFieldType.TEXT)
    private String appSettingName;
    public String getAppSettingName() {
        return this.appSettingName;
    }
    public AppSettingTransferSub setAppSettingName(String value) {
        this.appSettingName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static AppSettingTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(AppSettingTransferSub.class, doc);
    }

    /**
     * Read from the class annotation, so every instance returns the same name whatever its field
     * values.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(AppSettingTransferSub.class);
    }
}
