/*
 * Maps an AppSettings table row, identified by its AppSettingName, onto an object holding the
 * name, the data mapper list and the full source document.
 */
package net.sysaza.dataaccess.applications;

import java.util.List;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "AppSettings", uniqueKey = "AppSettingName")
public class AppSettings extends MetadataObjectBase {

    @NwDataField(key = "AppSettingName", type = NwDataFieldType.TEXT, required = true)
    private String appSettingName;

    @NwDataField(key = "DataMapperObject", type = NwDataFieldType.OBJECT)
    private List<DataMapperObject> dataMapperObject;

    /**
     * Not a mapped field; set only by postDeserialize, so it stays null until that runs.
     */
    private Document appSettingsDoc;

    public @NonNull String getName() {
        return this.appSettingName;
    }

    public List<DataMapperObject> getDataMapperObject() {
        return dataMapperObject;
    }

    public @NonNull Document getAppSettingsDoc() {
        return appSettingsDoc;
    }

    /**
     * Called through the post-deserialization annotation with the document the object was read
     * from, keeping the whole row alongside the mapped fields.
     */
    @NwDataPostDeserialization
    @SuppressWarnings("java:S1144")
    private void postDeserialize(Document doc) {
        this.appSettingsDoc = doc;
    }
}
