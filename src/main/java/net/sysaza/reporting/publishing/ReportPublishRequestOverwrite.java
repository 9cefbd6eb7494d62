/*
 * Carries the inputs for publishing a report PDF over an existing record: a required
 * ReportPublishNameTL of ID type, the required report execution id, and an optional description
 * and org unit, each paired with a Boolean flag named for using the existing value. Fields are
 * bound to storage keys by NwDataField and read only through getters.
 */
package net.sysaza.reporting.publishing;

import java.util.List;

import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Transfer object indicating that the requester wants a report PDF to be published over an existing record.
 */
@NwDataEnabled(table="ReportPublishRequestOverwrite", uniqueKey="ReportPublishRequestOverwrite")
public class ReportPublishRequestOverwrite extends NwLoadableTenantObject<ReportPublishRequestOverwrite> {
    static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(ReportPublishRequestOverwrite.class);

    /**
     * Holds the six data keys of the annotated fields, one per field, including both UseExisting
     * flags.
     */
    public static final List<String> RELEVANT_KEYS = List.of("ReportPublishNameTL", "ReportExecutionId",
            "ReportPublishDescription", "ReportPublishUseExistingDescription",
            "ReportPublishOrgUnit", "ReportPublishUseExistingOrgUnit");

    /**
     * Unlike the new-record request, the publish name here has the ID type, not TEXT, and uses the
     * key ReportPublishNameTL.
     */
    @NwDataField(key="ReportPublishNameTL", type=NwDataFieldType.ID,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION, required=true)
    private String reportPublishNameTL;

    @NwDataField(key="ReportExecutionId", type=NwDataFieldType.TEXT,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION, required=true)
    private String reportExecutionId;

    @NwDataField(key="ReportPublishDescription", type=NwDataFieldType.TEXT,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportPublishDescription;

    /**
     * A Boolean wrapper rather than boolean, so the getter returns null when no value was set, and
     * readers must handle null as well as true and false.
     */
    @NwDataField(key="ReportPublishUseExistingDescription", type=NwDataFieldType.TRUEFALSE,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Boolean reportPublishUseExistingDescription;

    @NwDataField(key="ReportPublishOrgUnit", type=NwDataFieldType.ID,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String organizationalUnit;

    /**
     * Same three-state Boolean as the description flag, null when no value was set.
     */
    @NwDataField(key="ReportPublishUseExistingOrgUnit", type=NwDataFieldType.TRUEFALSE,
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Boolean reportPublishUseExistingOrgUnit;

    public String getReportPublishNameTL() {
        return reportPublishNameTL;
    }

    public String getReportExecutionId() {
        return reportExecutionId;
    }

    public String getReportPublishDescription() {
        return reportPublishDescription;
    }

    public Boolean getReportPublishUseExistingDescription() {
        return reportPublishUseExistingDescription;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public Boolean getReportPublishUseExistingOrgUnit() {
        return reportPublishUseExistingOrgUnit;
    }


}
