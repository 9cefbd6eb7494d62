package net.sysaza.customization.mergeutility.object;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Merge definition stored in the merge table; its nested lists are kept twice, as raw documents
 * for storage and as typed objects for callers.
 */
@NwDataEnabled
public class MergerObject {

    @NwDataField(key = Constants.NAME)
    private String name;
    @NwDataField(key = Constants.DESCRIPTION)
    private String description;
    @NwDataField(key = Constants.FAMILY)
    private String family;
    /**
     * Draft, verbose and allow failures default to true and the other modes to false, so a stored
     * definition without these keys gets these values.
     */
    @NwDataField(key = Constants.DRAFT_MODE)
    private boolean draftMode = true;
    @NwDataField(key = Constants.VERBOSE_MODE)
    private boolean verbose = true;
    @NwDataField(key = Constants.ALLOW_FAILURES)
    private boolean allowFailures = true;
    @NwDataField(key = Constants.OBJECT_MODE)
    private boolean objectMode = false;
    @NwDataField(key = Constants.UPDATE_DELTA_MODE)
    private boolean updateDeltaMode = false;
    @NwDataField(key = Constants.ALL_TABLES_MODE)
    private boolean allTablesMode = false;
    /**
     * Only the raw lists are serialized; the typed lists have no key and are rebuilt from the raw
     * ones after loading.
     */
    @NwDataField(key = Constants.MERGE_TABLES)
    private List<Document> mergeTablesRaw = new ArrayList<>();
    private List<MergeTablesObject> mergeTables = new ArrayList<>();
    @NwDataField(key = Constants.MERGE_TENANTS)
    private List<Document> mergeTenantsRaw = new ArrayList<>();
    private List<MergeTenantsObject> mergeTenants = new ArrayList<>();
    @NwDataField(key = Constants.MERGE_OBJECTS)
    private List<Document> mergeObjectsRaw = new ArrayList<>();
    private List<MergeObjectsObject> mergeObjects = new ArrayList<>();

    /**
     * Appends to the typed lists without clearing them, so running this twice on one instance
     * would double each entry.
     */
    @NwDataPostDeserialization
    private void postDeserialization() throws NwException {
        // A failed conversion throws NwException and leaves the typed lists partly filled.
        for (final Document mergeTablesDoc : this.mergeTablesRaw) {
            this.mergeTables.add(NwDataUtils.documentToObject(MergeTablesObject.class, mergeTablesDoc));
        }

        for (final Document mergeTenantDoc : this.mergeTenantsRaw) {
            this.mergeTenants.add(NwDataUtils.documentToObject(MergeTenantsObject.class, mergeTenantDoc));
        }

        for (final Document mergeObjectDoc : this.mergeObjectsRaw) {
            this.mergeObjects.add(NwDataUtils.documentToObject(MergeObjectsObject.class, mergeObjectDoc));
        }
    }

    /**
     * Fresh raw lists replace the old ones before refilling, so entries removed from the typed
     * lists do not survive into the stored document.
     */
    @NwDataPreSerialization
    private void preSerialization() throws NwException {
        this.mergeTablesRaw = new ArrayList<>();
        for (final MergeTablesObject mergeTablesObject : this.mergeTables) {
            this.mergeTablesRaw.add(NwDataUtils.objectToDocument(mergeTablesObject));
        }

        this.mergeTenantsRaw = new ArrayList<>();
        for (final MergeTenantsObject mergeTenantObj : this.mergeTenants) {
            this.mergeTenantsRaw.add(NwDataUtils.objectToDocument(mergeTenantObj));
        }

        this.mergeObjectsRaw = new ArrayList<>();
        for (final MergeObjectsObject mergeObjectObj : this.mergeObjects) {
            this.mergeObjectsRaw.add(NwDataUtils.objectToDocument(mergeObjectObj));
        }
    }

    /**
     * Fetches name.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Fetches description.
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Fetches family.
     *
     * @return family
     */
    public String getFamily() {
        return family;
    }

    /**
     * Fetches draftMode.
     *
     * @return draftMode
     */
    public boolean isDraftMode() {
        return draftMode;
    }

    /**
     * Fetches allTablesMode.
     *
     * @return allTablesMode
     */
    public boolean isAllTablesMode() {
        return allTablesMode;
    }

    /**
     * Fetches allowFailures.
     *
     * @return allowFailures
     */
    public boolean isAllowFailures() {
        return allowFailures;
    }

    /**
     * Fetches verbose.
     *
     * @return verbose
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Fetches object mode.
     *
     * @return object mode
     */
    public boolean isObjectMode() {
        return objectMode;
    }

    /**
     * Fetches if update delta mode is on.
     *
     * @return true if update delta mode will be used.
     */
    public boolean isUpdateDeltaMode() {
        return updateDeltaMode;
    }

    /**
     * Fetches list of tables to be merged.
     *
     * @return list of tables
     */
    public List<MergeTablesObject> getMergeTables() {
        // Returns the live list, so changes by callers show up in the next serialization.
        return this.mergeTables;
    }

    /**
     * Fetches list of zone tenant pairs to be merged.
     *
     * @return list of zone tenant pairs
     */
    public List<MergeTenantsObject> getMergeTenants() {
        return this.mergeTenants;
    }

    /**
     * Fetches list of objects to be merged.
     *
     * @return list of objects
     */
    public List<MergeObjectsObject> getMergeObjects() {
        return this.mergeObjects;
    }

    /**
     * Sets merge definition name.
     *
     * @param name name to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setName(final String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets merge definition description.
     *
     * @param description description to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setDescription(final String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets merge definition family.
     *
     * @param family family to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setFamily(final String family) {
        this.family = family;
        return this;
    }

    /**
     * Sets draft mode flag.
     *
     * @param draftMode draft mode setting to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setDraftMode(final boolean draftMode) {
        this.draftMode = draftMode;
        return this;
    }

    /**
     * Sets all tables mode flag.
     *
     * @param allTablesMode all tables mode setting to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setAllTablesMode(final boolean allTablesMode) {
        this.allTablesMode = allTablesMode;
        return this;
    }

    /**
     * Sets allow failures flag.
     *
     * @param allowFailures allow failures mode setting to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setAllowFailures(final boolean allowFailures) {
        this.allowFailures = allowFailures;
        return this;
    }

    /**
     * Sets verbose mode flag.
     *
     * @param verbose verbose mode setting to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setVerbose(final boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Sets update delta mode flag.
     *
     * @param updateDeltaMode update delta mode setting to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setUpdateDeltaMode(final boolean updateDeltaMode) {
        this.updateDeltaMode = updateDeltaMode;
        return this;
    }

    /**
     * Sets object mode flag.
     *
     * @param objectMode object mode setting to be set
     * @return This so API users can chain calls.
     */
    public MergerObject setObjectMode(final boolean objectMode) {
        this.objectMode = objectMode;
        return this;
    }

    /**
     * Adds another table to be merged.
     *
     * @param tablesObject table to be added to list.
     * @return This so API users can chain calls.
     */
    public MergerObject addMergeTable(final MergeTablesObject tablesObject) {
        // Null and duplicate entries are accepted as given.
        this.mergeTables.add(tablesObject);
        return this;
    }

    /**
     * Adds another zone tenant pair to the merge.
     *
     * @param tenantsObject zone/tenant pair to be added to list.
     * @return This so API users can chain calls.
     */
    public MergerObject addMergeTenant(final MergeTenantsObject tenantsObject) {
        this.mergeTenants.add(tenantsObject);
        return this;
    }

    /**
     * Adds an object to the merge.
     *
     * @param objectObject object to be added to list.
     * @return This so API users can chain calls.
     */
    public MergerObject addMergeObject(final MergeObjectsObject objectObject) {
        this.mergeObjects.add(objectObject);
        return this;
    }
}
