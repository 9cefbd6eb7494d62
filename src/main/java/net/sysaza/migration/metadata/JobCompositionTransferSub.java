package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "JobCompositionTransfer")
public class JobCompositionTransferSub {
    public static final String PERSISTED_TABLE_NAME = "JobCompositionTransfer";
    public static final String JOB_COMPOSITION_NAME = "JobCompositionName";
    public static final String CHANGE_ZONE = "ChangeZone";
    public static final String CHANGE_LIFECYCLE = "ChangeLifecycle";
    public static final String ENABLE_ONCE_TRANSFERRED = "EnableOnceTransferred";

    @NwDataField(key = JobCompositionTransferSub.JOB_COMPOSITION_NAME, type = NwDataFieldType.TEXT)
    private String jobCompositionName;

    /**
     * Each flag is a boxed Boolean set to false, so an instance built with no setter calls reports
     * all three flags as false, and only the name starts null.
     */
    @NwDataField(key = JobCompositionTransferSub.CHANGE_ZONE, type = NwDataFieldType.TRUEFALSE)
    private Boolean changeZone = false;

    @NwDataField(key = JobCompositionTransferSub.CHANGE_LIFECYCLE, type = NwDataFieldType.TRUEFALSE)
    private Boolean changeLifecycle = false;

    @NwDataField(key = JobCompositionTransferSub.ENABLE_ONCE_TRANSFERRED, type = NwDataFieldType.TRUEFALSE)
    private Boolean enableOnceTransferred = false;

    public String getJobCompositionName() {
        return jobCompositionName;
    }

    /**
     * Returns this; for example, new
     * JobCompositionTransferSub().setJobCompositionName(name).setChangeZone(true) leaves the other
     * two flags at false.
     */
    public JobCompositionTransferSub setJobCompositionName(String value) {
        this.jobCompositionName = value;
        return this;
    }

    public Boolean getChangeZone() {
        return changeZone;
    }

    public JobCompositionTransferSub setChangeZone(Boolean value) {
        this.changeZone = value;
        return this;
    }

    public Boolean getChangeLifecycle() {
        return changeLifecycle;
    }

    public JobCompositionTransferSub setChangeLifecycle(Boolean value) {
        this.changeLifecycle = value;
        return this;
    }

    public Boolean getEnableOnceTransferred() {
        return enableOnceTransferred;
    }

    public JobCompositionTransferSub setEnableOnceTransferred(Boolean value) {
        this.enableOnceTransferred = value;
        return this;
    }

    /**
     * Hands the whole mapping to NwDataUtils.objectToDocument, and any NwException it throws
     * passes straight to the caller.
     */
    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static JobCompositionTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(JobCompositionTransferSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(JobCompositionTransferSub.class);
    }
}
