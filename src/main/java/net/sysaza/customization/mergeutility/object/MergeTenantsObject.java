package net.sysaza.customization.mergeutility.object;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Object specifying merging of tenants.
 */
@NwDataEnabled
public class MergeTenantsObject {

    /**
     * Zone and tenant form one pair, and neither is checked for null here, so a stored entry may
     * lack either half.
     */
    @NwDataField(key = Constants.MergeTenants.MERGE_ZONE)
    private String mergeZone;
    @NwDataField(key = Constants.MergeTenants.MERGE_TENANT)
    private String mergeTenant;

    /**
     * Fetches mergeZone.
     *
     * @return mergeZone
     */
    public String getMergeZone() {
        return mergeZone;
    }

    /**
     * Fetches mergeTenant.
     *
     * @return mergeTenant
     */
    public String getMergeTenant() {
        return mergeTenant;
    }

    /**
     * Sets mergeZone.
     *
     * @param mergeZone mergeZone to be set
     * @return This so API users can chain calls.
     */
    public MergeTenantsObject setMergeZone(final String mergeZone) {
        this.mergeZone = mergeZone;
        return this;
    }

    /**
     * Sets mergeTenant.
     *
     * @param mergeTenant mergeTenant to be set
     * @return This so API users can chain calls.
     */
    public MergeTenantsObject setMergeTenant(final String mergeTenant) {
        this.mergeTenant = mergeTenant;
        return this;
    }
}
