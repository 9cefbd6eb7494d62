/*
 * Persistent record of one transform run for one tenant and zone under an execution header, stored
 * in the cloud admin DataTransformExecutionDetail table through NwDataField-mapped fields. Status
 * only moves forward through setStatus, so addMessage, updateFromJob and lockUpdateJobAndStatus
 * can raise it but never lower it. updateFromJob copies batch job progress onto a row and, when a
 * completed job changes the status, asks the header to recompute; lockUpdateJobAndStatus rewrites
 * one row under a row lock and commits. DetailKey identifies a row by transform name, tenant and
 * zone, and load finds the row for such a key within one header.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.Map;
import java.util.Objects;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableCloudAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "DataTransformExecutionDetail", uniqueKey = "nwId")
public class DataTransformExecutionDetail extends NwLoadableCloudAdminObject<DataTransformExecutionDetail> {
    private static final String table = "DataTransformExecutionDetail";
    /**
     * Table name and BDM type entry required by the low-level query builder in load.
     */
    public static final Map.Entry<String, BdmType> tableMap = Map.entry(table, BdmType.CLOUDADMIN);

    /**
     * Field keys shared with queries: load filters on them, and DataTransformExecute sorts by
     * TENANT_FIELD then ZONE_FIELD.
     */
    static final String DT_LOOKUP = "DataTransformLookup";
    static final String TENANT_FIELD = "TenantID";
    static final String ZONE_FIELD = "DataTransformZone";

    /**
     * Field key to type map built from the NwDataField annotations, passed to low-level queries so
     * rows convert with the right types.
     */
    protected final static Map<String, NwDataFieldType> FIELD_TYPE_MAP =
            NwDataUtils.getFieldsTypeMap(DataTransformExecutionDetail.class);

    @NwDataField(key = DT_LOOKUP, type = NwDataFieldType.TEXT)
    private String dataTransformName;

    @NwDataField(key = TENANT_FIELD, type = NwDataFieldType.TEXT)
    private String tenantId;

    @NwDataField(key = ZONE_FIELD, type = NwDataFieldType.TEXT)
    private String zone;

    @NwDataField(key = "DataTransformStatus", type = NwDataFieldType.TEXT)
    private DataTransformStatus status;

    @NwDataField(key = "ExecutionBegan", type = NwDataFieldType.TEXT)
    private String began;

    @NwDataField(key = "ExecutionEnded", type = NwDataFieldType.TEXT)
    private String ended;

    @NwDataField(key = "JobID", type = NwDataFieldType.TEXT)
    private String jobId;

    @NwDataField(key = "JobStatus", type = NwDataFieldType.TEXT)
    private String jobStatus;

    @NwDataField(key = "JobSummary", type = NwDataFieldType.TEXT)
    private String jobSummary;

    @NwDataField(key = "JobProgress", type = NwDataFieldType.TEXT)
    private String jobProgress;

    @NwDataField(key = "IsTest", type = NwDataFieldType.TRUEFALSE)
    private Boolean isTest;

    @NwDataField(key = "DataTransformDisableAudit", type = NwDataFieldType.TRUEFALSE)
    private boolean bulkAudit = false;

    /**
     * Used when converting stored rows; status stays null until populated, and setStatus needs a
     * non-null current status.
     */
    public DataTransformExecutionDetail() {
    }

    /**
     * New details start as NEW, the only status DataTransformExecute submits.
     */
    public DataTransformExecutionDetail(String headerId, String tenantId, String zone, String dataTransformName, boolean bulkAudit) {
        this.setHeaderId(headerId);
        this.setTenantId(tenantId);
        this.setZone(zone);
        this.dataTransformName = dataTransformName;
        this.status = DataTransformStatus.NEW;
        this.bulkAudit = bulkAudit;
    }

    public String getDataTransformName() {
        return dataTransformName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public DataTransformStatus getStatus() {
        return status;
    }

    /**
     * Applies the new status only if it is declared later in DataTransformStatus than the current
     * one, since enum compareTo follows declaration order; passing the current status changes
     * nothing. A null current status or argument makes this throw NullPointerException.
     */
    public void setStatus(DataTransformStatus status) {
        if (status.compareTo(this.status) > 0) {
            this.status = status;
        }
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getJobSummary() {
        return jobSummary;
    }

    public void setJobSummary(String jobSummary) {
        this.jobSummary = jobSummary;
    }

    public String getBegan() {
        return began;
    }

    public void setBegan(String began) {
        this.began = began;
    }

    public String getEnded() {
        return ended;
    }

    public void setEnded(String ended) {
        this.ended = ended;
    }

    public String getJobProgress() {
        return jobProgress;
    }

    public void setJobProgress(String jobProgress) {
        this.jobProgress = jobProgress;
    }

    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    public boolean isBulkAudit() {
        return bulkAudit;
    }

    /**
     * Convenience form passing totalMessages 0, so the message is always saved.
     */
    public void addMessage(NwContext context, String severity, String description) throws NwException {
        DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
        message.setSeverity(severity);
        message.setDescription(description);
        addMessage(context, message, 0);
    }

    /**
     * Saves the message linked to this detail's nwId while totalMessages is within the limit, then
     * raises the in-memory status, Error to FAILURE and Warn to WARNING, compared ignoring case,
     * even when the message itself was dropped. The detail row is not saved here; callers save it.
     */
    public void addMessage(NwContext context, DataTransformExecutionDetailMessage message, int totalMessages) throws NwException {
        // Stop saving messages once the count passes 700.
        if (totalMessages <= 700) {
            message.setHeaderId(this.getNwId());
            message.save(context);
        }
        if (StringUtils.equalsIgnoreCase(message.getSeverity(), "Error")) {
            this.setStatus(DataTransformStatus.FAILURE);
        } else if (StringUtils.equalsIgnoreCase(message.getSeverity(), "Warn")) {
            this.setStatus(DataTransformStatus.WARNING);
        }
    }

    /**
     * Loads the detail by nwId, copies summary, progress, status and begin/end times from the job,
     * and on completion records an Error message (FAILURE) or SUCCESS, both subject to
     * forward-only setStatus. The header is asked to recompute only when the job is complete and
     * the status actually changed, e.g. PROCESSING to SUCCESS; a later completion report that
     * leaves the status unchanged does not touch the header.
     */
    public static void updateFromJob(NwContext context, String detailId, BatchJobDetails jobDetails) throws NwException {
        DataTransformExecutionDetail transformDetail = loadViaNwId(DataTransformExecutionDetail.class, context, detailId);
        // Captured before any change so the check after saving can tell whether completion moved
        // the status.
        DataTransformStatus priorStatus = transformDetail.status;
        transformDetail.setJobSummary(jobDetails.getSummary());
        transformDetail.setJobProgress(jobDetails.getProgress());
        transformDetail.setJobStatus(jobDetails.getStatus());
        transformDetail.setBegan(jobDetails.getJobRunning());
        transformDetail.setEnded(jobDetails.getJobCompleted());
        if (jobDetails.isComplete()) {
            if (jobDetails.isError()) {
                transformDetail.addMessage(context, "Error", jobDetails.getErrorMessage());
            } else {
                transformDetail.setStatus(DataTransformStatus.SUCCESS);
            }
        }
        transformDetail.save(context);
        if (jobDetails.isComplete() && priorStatus != transformDetail.status) {
            DataTransformExecutionHeader.lockAndUpdateStatus(context, transformDetail.getHeaderId());
        }
    }

    /**
     * Returns the row matching header id, transform name, zone and tenant, reading only the first
     * match, or null when there is none.
     */
    public static DataTransformExecutionDetail load(
            @NonNull final NwContext context,
            @NonNull final String nwHeaderId,
            @NonNull final DetailKey key)
            throws NwException {
        DataTransformExecutionDetail detail = null;
        Document filterDoc = new Document()
                .append("nwHeaderId", nwHeaderId)
                .append(DT_LOOKUP, key.dataTransformName)
                .append(ZONE_FIELD, key.zone)
                .append(TENANT_FIELD, key.tenantId);
        // Connection and result set are both closed by try-with-resources; TABLE_TYPE is
        // inherited.
        try (NwDbConnection connection = NwDbConnection.getConnection(context, TABLE_TYPE);) {
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(context, DataTransformExecutionDetail.tableMap)
                    .setStreamMode(true)
                    .setFilterCriteria(filterDoc)
                    .setFieldTypeMap(FIELD_TYPE_MAP)
                    .build().execute(connection)
            ) {
                if (resultSet.hasNext()) {
                    Document dataDocument = resultSet.next();
                    detail = NwDataUtils.documentToObject(DataTransformExecutionDetail.class, dataDocument, context, dataDocument);
                }
            }
        }
        return detail;
    }

    /**
     * Reads the row by nwId with a FOR UPDATE lock on an uncached connection, applies the status
     * (forward only) and job id, writes the whole row back and commits that connection. If no row
     * matches, nothing is written and the commit still runs.
     */
    public static void lockUpdateJobAndStatus(NwContext context, String nwId, String jobId, DataTransformStatus status) throws NwException {
        Document filter = new Document("nwId", nwId);
        try (NwDbConnection connection = NwDbConnection.getUncachedConnection(context, DataTransformExecutionDetail.TABLE_TYPE)) {
            new NwDbQueryStatementHighLevelBuilder(context, DataTransformExecutionDetail.table)
                    .setStreamMode(true)
                    .setFilterCriteria(filter)
                    .setForUpdate(true)
                    .build().executeForFirst(connection, dataDocument -> {
                        DataTransformExecutionDetail transformDetail = NwDataUtils.documentToObject(DataTransformExecutionDetail.class, dataDocument, context, dataDocument);
                        transformDetail.setStatus(status);
                        transformDetail.setJobId(jobId);
                        new NwDbUpdateStatementHighLevelBuilder(context, DataTransformExecutionDetail.table, NwDataUtils.objectToDocument(transformDetail))
                                .setFilterCriteria(filter)
                                .build().execute(connection);
                    });
            connection.commit();
        }
    }

    /**
     * The key leaves out the header id, so keys are only distinct within one header's plan.
     */
    public static DetailKey getKey(DataTransformExecutionDetail detail) {
        return new DetailKey(detail.getDataTransformName(), detail.getTenantId(), detail.getZone());
    }

    /**
     * Value key for hash maps: equals and hashCode compare all three fields with the null-safe
     * Objects helpers, so details with equal name, tenant and zone map to the same entry.
     */
    public static class DetailKey {
        private String dataTransformName;
        private String tenantId;
        private String zone;

        public DetailKey(String dataTransformName, String tenantId, String zone) {
            this.dataTransformName = dataTransformName;
            this.tenantId = tenantId;
            this.zone = zone;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DetailKey detailKey = (DetailKey) o;
            return Objects.equals(dataTransformName, detailKey.dataTransformName) && Objects.equals(tenantId, detailKey.tenantId) && Objects.equals(zone, detailKey.zone);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataTransformName, tenantId, zone);
        }
    }
}
