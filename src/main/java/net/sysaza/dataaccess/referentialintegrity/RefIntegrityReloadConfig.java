package net.sysaza.dataaccess.referentialintegrity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsRuntimeException;

import org.bson.Document;

/**
 * Configuration used by the Referential Integrity process
 *
 */
@NwDataEnabled
public class RefIntegrityReloadConfig {

    public static final String RELOAD_DATA_ITEMS = "ReloadDataItems";
    @NwDataField(key = RELOAD_DATA_ITEMS)
    private List<String> reloadDataItems = new ArrayList<>();

    /**
     * Data items passed to the cache load for the current execution; a null value is ignored
     *
     * @param reloadDataItems Set&lt;String&gt;
     * @return RefIntegrityReloadConfig
     */
    public RefIntegrityReloadConfig setReloadDataItems(Set<String> reloadDataItems) {
        // Null keeps the current list. The set is copied, so later changes to the caller's set do
        // not reach this config, and order follows the set's iteration.
        if (reloadDataItems != null) {
            this.reloadDataItems = new ArrayList<>(reloadDataItems);
        }
        return this;
    }

    /**
     * Get the data items to reload
     *
     * @return List&lt;String&gt;
     */
    public List<String> getReloadDataItems() {
        return this.reloadDataItems;
    }

    public static final String DRAFT_MODE = "DraftMode";
    /**
     * Defaults to false, so a new config deletes and inserts records.
     */
    @NwDataField(key = DRAFT_MODE)
    private Boolean draftMode = false;

    /**
     * In draft mode the reload runs without deleting or saving referential integrity records
     *
     * @param value boolean
     * @return RefIntegrityReloadConfig
     */
    public RefIntegrityReloadConfig setDraftMode(boolean value) {
        draftMode = value;
        return this;
    }

    /**
     * Check if draft mode is set
     *
     * @return Boolean
     */
    public Boolean isDraftMode() {
        return draftMode;
    }

    public static final String CALLING_BATCH_JOB = "CallingBatchJob";
    /**
     * Null unless set. The one-argument reload constructor sets it to the context user.
     */
    @NwDataField(key = CALLING_BATCH_JOB)
    private String caller;

    /**
     * If called from a batch job, the batch job name
     *
     * @param caller String
     * @return RefIntegrityReloadConfig
     */
    public RefIntegrityReloadConfig setCaller(String caller) {
        this.caller = caller;

        return this;
    }

    /**
     * Caller can differ based on context. For example, a batch job name, user, process, etc
     *
     * @return String
     */
    public String getCaller() {
        return this.caller;
    }

    /**
     *
     * @return Document
     */
    public Document toDoc() {
        try {
            // Serialization uses the NwDataField keys declared above.
            return NwDataUtils.objectToDocument(this);
        } catch (NwSysDataUtilsException e) {
            // Not expected, as the class is marked for data utils usage
            throw new NwSysDataUtilsRuntimeException(e);
        }
    }

    /**
     *
     * @param doc Document
     * @return RefIntegrityReloadConfig
     */
    public static RefIntegrityReloadConfig fromDoc(Document doc) {
        try {
            // Fields missing from the document keep the defaults set in their declarations only as
            // far as NwDataUtils leaves them untouched.
            return NwDataUtils.documentToObject(RefIntegrityReloadConfig.class, doc);
        } catch (NwSysDataUtilsException e) {
            // Not expected, as the class is marked for data utils usage
            throw new NwSysDataUtilsRuntimeException(e);
        }
    }
}
