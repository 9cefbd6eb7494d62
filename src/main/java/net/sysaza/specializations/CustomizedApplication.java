/*
 * Holds an application's name and generation status as two text fields, each tagged with the data
 * key (ApplicationName, GenerationStatus) that the data utilities use to map it, with plain
 * getters and setters and no checks on the values.
 */
package net.sysaza.specializations;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class CustomizedApplication implements Serializable {

    @NwDataField(key = "ApplicationName", type = NwDataFieldType.TEXT)
    private String applicationName;

    @NwDataField(key = "GenerationStatus", type = NwDataFieldType.TEXT)
    private String generationStatus;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getGenerationStatus() {
        return generationStatus;
    }

    public void setGenerationStatus(String generationStatus) {
        this.generationStatus = generationStatus;
    }

}
