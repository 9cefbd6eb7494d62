/*
 * Holds one tenant's intrusion-detection configuration as filled from keyed record fields by the
 * data framework, plus two plain string lists built from its subtables. After the fields are
 * loaded, postDeserialize flattens the skipped-user and enabled-zone subtables into those lists.
 * The training logic block reads everything through the getters. getEnabledEnvironments falls back
 * to the tenant's non-disabled zones when no zone list was configured. RiskLevelNumOutliers
 * carries medium- and high-risk outlier counts for one user type.
 */
package net.sysaza.ml.intrusiondetection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.ml.models.OneClassSVMModel;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled
public final class IntrusionDetectionTenantSettings extends NwGenericObject {

    @NwDataField(key = "MLIDEnableDisable", type = NwDataFieldType.TRUEFALSE)
    private boolean isEnabled;

    @NwDataField(key = "MLIDUsersToSkip", type = NwDataFieldType.SUBTABLE)
    private List<Document> usersToSkip;

    /**
     * Not a data field; it is filled only by postDeserialize and starts empty, so getUsersToSkip
     * returns an empty list rather than null when the subtable is absent.
     */
    private List<String> userIdsToSkip = new ArrayList<>();

    @NwDataField(key = "MLIDEnabledEnvironments", type = NwDataFieldType.SUBTABLE)
    private List<Document> enabledEnvironmentsDocs;

    /**
     * An empty list means no zones were configured, and getEnabledEnvironments then fills this
     * same list from the tenant's zones.
     */
    private List<String> enabledEnvironments = new ArrayList<>();

    @NwDataField(key = "MLIDModelSensitivity", type = NwDataFieldType.TEXT)
    private OneClassSVMModel.Sensitivity sensitivity;

    @NwDataField(key = "MLIDNewUserThreshold", type = NwDataFieldType.NUMBER)
    private Integer newUserThreshold;

    @NwDataField(key = "MLModelNuValue", type = NwDataFieldType.NUMBER)
    private Double nuValue;

    /**
     * One row per user type, each with the outlier counts that mark medium and high risk.
     */
    @NwDataField(key = "MLIDRiskLevelOutlierCount", type = NwDataFieldType.SUBTABLE)
    private List<RiskLevelNumOutliers> riskLevelNumOutliers;

    @NwDataField(key = "MLModelShouldNormalize", type = NwDataFieldType.TRUEFALSE)
    private boolean shouldNormalize;

    @NwDataField(key = "MLModelSVMKernelType", type = NwDataFieldType.TEXT)
    private OneClassSVMModel.KernelType kernelType;

    @NwDataPostDeserialization
    private void postDeserialize() {
        // Create list of user ids to skip
        if (usersToSkip != null) {
            // Each row adds its "MLIDUser" string; a row without that key adds null, because
            // Document.getString returns null for a missing key.
            for (Document user : usersToSkip) {
                userIdsToSkip.add(user.getString("MLIDUser"));
            }
        }

        if (enabledEnvironmentsDocs != null) {
            for (Document environment : enabledEnvironmentsDocs) {
                // Only the "Zone" value of each row is kept; other columns in the subtable are
                // ignored.
                enabledEnvironments.add(environment.getString("Zone"));
            }
        }
    }

    //*********************************************************************************************
    // Constructors
    //*********************************************************************************************
    IntrusionDetectionTenantSettings() {

    }

    //*********************************************************************************************
    // Methods
    //*********************************************************************************************
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Returns the internal list itself, not a copy, so callers share and could change it; the
     * training block puts it in a $nin filter.
     */
    public List<String> getUsersToSkip() {
        return userIdsToSkip;
    }

    public OneClassSVMModel.Sensitivity getSensitivity() {
        return sensitivity;
    }

    /**
     * When nothing was configured, adds each key of the tenant's zone map whose zone is not
     * disabled and caches the result in the field, so later calls skip the lookup. If the tenant
     * has no enabled zones, the list stays empty and every call queries the tenant again.
     */
    public List<String> getEnabledEnvironments() throws NwException {
        if (enabledEnvironments.isEmpty()) {
            CloudTenants tenant = CloudTenants.createTenants(getTenantStripe());
            Map<String, CloudZones> zonesMap = tenant.getZoneMap();
            for (Map.Entry<String, CloudZones> zoneEntry : zonesMap.entrySet()) {
                CloudZones cloudZone = zoneEntry.getValue();
                if (!cloudZone.isDisabled()) {
                    enabledEnvironments.add(zoneEntry.getKey());
                }
            }
        }
        return enabledEnvironments;
    }

    public Double getNuValue() {
        return nuValue;
    }

    public List<RiskLevelNumOutliers> getRiskLevelNumOutliers() {
        return riskLevelNumOutliers;
    }

    public boolean shouldNormalize() {
        return shouldNormalize;
    }

    public OneClassSVMModel.KernelType getKernelType() {
        return kernelType;
    }

    public Integer getNewUserThreshold() {
        return newUserThreshold;
    }

    //*********************************************************************************************
    // Sub-classes
    //*********************************************************************************************
    @NwDataEnabled
    public static class RiskLevelNumOutliers extends NwGenericObject {
        @NwDataField(key = "MLIDUserType", type = NwDataFieldType.TEXT)
        private IntrusionDetectionUtils.UserType userType;

        @NwDataField(key = "MLIDMedRiskNumOutliers", type = NwDataFieldType.NUMBER)
        private int medRiskOutlierCount;

        @NwDataField(key = "MLIDHighRiskNumOutliers", type = NwDataFieldType.NUMBER)
        private int highRiskOutlierCount;

        /**
         * Package-private no-argument constructor, like the outer class, so only code in this
         * package or the data framework creates rows.
         */
        RiskLevelNumOutliers() {

        }

        public IntrusionDetectionUtils.UserType getUserType() {
            return userType;
        }

        public int getMedRiskOutlierCount() {
            return medRiskOutlierCount;
        }

        public int getHighRiskOutlierCount() {
            return highRiskOutlierCount;
        }
    }
}
