package net.sysaza.reporting.inputs;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * How the output of a report execution is published once it succeeds: under a name, with a
 * description, for an organizational unit (the keys of a publish request).
 */
@NwDataEnabled
public class ReportOutputConfig {

    /**
     * All three keys are nullable, so a document may leave any of them out and that field stays
     * null. The key for reportPublishedName is ReportPublishName, not the field name.
     */
    @NwDataField(key = "ReportPublishName", type = NwDataFieldType.TEXT, nullable = true)
    private String reportPublishedName;

    @NwDataField(key = "ReportPublishDescription", type = NwDataFieldType.TEXT, nullable = true)
    private String reportPublishDescription;

    @NwDataField(key = "ReportPublishOrgUnit", type = NwDataFieldType.ID, nullable = true)
    private String organizationalUnit;

    /**
     * Required constructor by NwDataUtils.
     */
    public ReportOutputConfig() {
    }
}
