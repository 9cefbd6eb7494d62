package net.sysaza.customization.mergeutility.object;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Object specifying merging of objects.
 */
@NwDataEnabled
public class MergeObjectsObject {

    /**
     * Table and object keys use the same strings as the tables and tenants entries, so one stored
     * document can be read by more than one of these classes.
     */
    @NwDataField(key = Constants.MergeObjects.MERGE_TABLE)
    private String mergeTable;
    @NwDataField(key = Constants.MergeObjects.MERGE_OBJECT)
    private String mergeObject;
    /**
     * Zone and tenant name where the object is fetched from; none of the four fields is checked
     * here, so any of them may be null after deserialization.
     */
    @NwDataField(key = Constants.MergeObjects.MERGE_ZONE)
    private String mergeZone;
    @NwDataField(key = Constants.MergeObjects.MERGE_TENANT)
    private String mergeTenant;

    /**
     * Fetches mergeTable.
     *
     * @return mergeTable
     */
    public String getMergeTable() {
        return mergeTable;
    }

    /**
     * Fetches mergeObject.
     *
     * @return mergeObject
     */
    public String getMergeObject() {
        return mergeObject;
    }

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
     * Sets mergeTable.
     *
     * @param mergeTable mergeTable to be set
     * @return This so API users can chain calls.
     */
    public MergeObjectsObject setMergeTable(final String mergeTable) {
        this.mergeTable = mergeTable;
        return this;
    }

    /**
     * Sets mergeObject.
     *
     * @param mergeObject mergeObject to be set
     * @return This so API users can chain calls.
     */
    public MergeObjectsObject setMergeObject(final String mergeObject) {
        this.mergeObject = mergeObject;
        return this;
    }

    /**
     * Sets mergeZone.
     *
     * @param mergeZone mergeZone to be set
     * @return This so API users can chain calls.
     */
    public MergeObjectsObject setMergeZone(final String mergeZone) {
        this.mergeZone = mergeZone;
        return this;
    }

    /**
     * Sets mergeTenant.
     *
     * @param mergeTenant mergeTenant to be set
     * @return This so API users can chain calls.
     */
    public MergeObjectsObject setMergeTenant(final String mergeTenant) {
        this.mergeTenant = mergeTenant;
        return this;
    }
}
