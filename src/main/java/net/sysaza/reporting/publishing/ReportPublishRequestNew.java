/*
 * Carries the inputs for publishing a report PDF as a new record: a required publish name and
 * report execution id plus an optional description and org unit, bound to storage keys by
 * NwDataField and exposed only through getters.
 */
package net.sysaza.reporting.publishing;

import java.util.List;

import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Transfer object indicating that the requester wants a report PDF to be published as a new record.
 */
@NwDataEnabled(table="ReportPublishRequestNew", uniqueKey="ReportPublishRequestNew")
public class ReportPublishRequestNew extends NwLoadableTenantObject<ReportPublishRequestNew> {
    static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(ReportPublishRequestNew.class);
    /**
     * Lists exactly the four data keys of the annotated fields in this class, including
     * ReportPublishOrgUnit, which maps to organizationalUnit.
     */
    public static final List<String> RELEVANT_KEYS = List.of("ReportPublishName", "ReportExecutionId",
            "ReportPublishDescription", "ReportPublishOrgUnit");

    /**
     * Stored under ReportPublishName as TEXT, the same key ReportPublishContent uses for its
     * publish name, though the field here is called reportPublishedName.
     */
    @NwDataField(key="ReportPublishName", type=NwDataFieldType.TEXT,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION, required=true)
    private String reportPublishedName;

    @NwDataField(key="ReportExecutionId", type=NwDataFieldType.TEXT,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION, required=true)
    private String reportExecutionId;

    @NwDataField(key="ReportPublishDescription", type=NwDataFieldType.TEXT,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportPublishDescription;

    /**
     * Uses the key ReportPublishOrgUnit with ID type, whereas ReportPublishContent stores its org
     * unit under OrganizationalUnit.
     */
    @NwDataField(key="ReportPublishOrgUnit", type=NwDataFieldType.ID,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String organizationalUnit;

    public String getReportPublishedName() {
        return reportPublishedName;
    }

    public String getReportExecutionId() {
        return reportExecutionId;
    }

    public String getReportPublishDescription() {
        return reportPublishDescription;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

}
