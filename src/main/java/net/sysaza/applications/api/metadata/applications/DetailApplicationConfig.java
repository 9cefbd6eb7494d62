package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A detail application of a header/detail application, with the name it is shown under.
 */
@NwDataEnabled
public class DetailApplicationConfig {

    /**
     * The name of the detail application.
     */
    @NwDataField(key = "DetailApplication", type = NwDataFieldType.TEXT)
    private String detailAppName;

    /**
     * The name shown for it. The same "DisplayName" key that CompositeAppStep reads.
     */
    @NwDataField(key = "DisplayName", type = NwDataFieldType.TEXT)
    private String displayName;

    public String getDetailAppName() {
        return detailAppName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
