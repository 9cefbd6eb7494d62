package net.sysaza.dataaccess.nate;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Persisted through NwDataField keys; the raw string fields carry the dates across serialization
 * while the ZonedDateTime fields are only the in-memory form.
 */
@NwDataEnabled
public class CompensatingTransaction {

    public enum State {

        /** Item is enqueued and waiting for execution. */
        QUEUED,
        /** Item was successfully processed. */
        COMPLETED,
        /** Item was canceled. */
        CANCELED,
        /** Item failed. */
        FAILED

    }

    /**
     * Internal ID.
     */
    @NwDataField(key = "nwId")
    private String nwId;

    /**
     * Container that has generated this transaction.
     */
    @NwDataField(key = "CTNateContainerId", required = true)
    private String containerId;

    /**
     * Application key that requested the transaction.
     */
    @NwDataField(key = "CTAppKey", required = true)
    private String appKey;

    /**
     * Tenant of the application submitting the transaction.
     */
    @NwDataField(key = "nwTenantStripe")
    private String tenant;

    /**
     * User ID of the transaction submitter.
     */
    @NwDataField(key = "CTUserId", required = true)
    private String user;

    /**
     * Zone of the calling app key.
     */
    @NwDataField(key = "CTZone", required = true)
    private String zone;

    /**
     * Data entity receiving the record.
     */
    @NwDataField(key = "CTTable", required = true)
    private String table;

    /**
     * Logic block the transaction will execute.
     */
    @NwDataField(key = "CTLogicBlock")
    private String logicBlock;

    /**
     * Complete driver record as it was at the time of the transaction creation.
     */
    @NwDataField(key = "CTDriverRecord", required = true)
    private Document driverRecord;

    /**
     * Timeout interval to give up waiting on the transaction execution.
     */
    @NwDataField(key = "CTTimeoutInterval", required = true,
            mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long timeoutInterval;

    /**
     * Date and time the transaction was enqueued at. Stored as an ISO date-time string with
     * microseconds.
     */
    @NwDataField(key = "CTQueuedTime", required = true)
    private String queuedTimeRaw;
    /**
     * Not serialized itself; filled from queuedTimeRaw after deserialization and copied back
     * before serialization.
     */
    private ZonedDateTime queuedTime;

    /**
     * Date and time the transaction is/was scheduled to be executed at. Stored as an ISO
     * date-time string with microseconds.
     */
    @NwDataField(key = "CTTargetExecuteTime", required = true)
    private String targetExecuteTimeRaw;
    private ZonedDateTime targetExecuteTime;

    /**
     * State of the transaction.
     */
    @NwDataField(key = "CTState", required = true)
    private State state;

    /**
     * Errors from a failure, kept in the "errors" list of this document.
     */
    @NwDataField(key = "CTErrors")
    private Document errors;

    /**
     * Local run ID of the transaction.
     */
    @NwDataField(key = "CTLocalRunId")
    private String localRunId;

    /**
     * Leaves every field null; deserialization fills them in and the post-deserialization hook
     * then parses the dates.
     */
    public CompensatingTransaction() {
        /* Needed for deserialization of the Java object. */
    }

    /**
     * Creates a transaction object with mandatory fields.
     *
     * @param builder Builder holding the field values
     */
    private CompensatingTransaction(Builder builder) {
        // Only the builder's five fields are copied; container, user, zone, tenant, state and both
        // times stay null until set separately.
        appKey = builder.appKey;
        table = builder.table;
        logicBlock = builder.logicBlock;
        driverRecord = builder.driverRecord;
        timeoutInterval = builder.timeoutInterval;
    }

    /* Deserialization hook. */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @NwDataPostDeserialization
    private void postEventDeserialization() {
        // Runs after the raw strings are loaded, so the ZonedDateTime getters are only meaningful
        // once this hook has fired.
        queuedTime = NwDateUtils.toZonedDateTime(queuedTimeRaw);
        targetExecuteTime = NwDateUtils.toZonedDateTime(targetExecuteTimeRaw);
    }

    /* Serialization hook. */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @NwDataPreSerialization
    private void preEventSerialization() {
        // Overwrites the raw strings from the ZonedDateTime fields, so a time changed through a
        // setter is what gets stored, not the previously loaded string.
        queuedTimeRaw = NwDateUtils.toISODateTimeMicro(queuedTime);
        targetExecuteTimeRaw = NwDateUtils.toISODateTimeMicro(targetExecuteTime);
    }

    public String getNwId() {
        return nwId;
    }

    /**
     * Package-private so only code in this package assigns the internal ID.
     */
    void setNwId(String getNwId) {
        this.nwId = getNwId;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTenant() {
        return tenant;
    }

    void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getTable() {
        return table;
    }

    @SuppressWarnings("WeakerAccess")
    public String getLogicBlock() {
        return logicBlock;
    }

    public void setLogicBlock(String logicBlock) {
        this.logicBlock = logicBlock;
    }

    public Document getDriverRecord() {
        return driverRecord;
    }

    public void setDriverRecord(Document record) {
        this.driverRecord = record;
    }

    public Long getTimeoutInterval() {
        return timeoutInterval;
    }

    public ZonedDateTime getQueuedTime() {
        return queuedTime;
    }

    @SuppressWarnings("WeakerAccess")
    void setQueuedTime(ZonedDateTime queuedTime) {
        this.queuedTime = queuedTime;
    }

    public ZonedDateTime getTargetExecuteTime() {
        return targetExecuteTime;
    }

    void setTargetExecuteTime(ZonedDateTime targetExecuteTime) {
        this.targetExecuteTime = targetExecuteTime;
    }

    public State getState() {
        return state;
    }

    /**
     * Package-private, so state changes go through code in this package rather than outside
     * callers.
     */
    void setState(State state) {
        this.state = state;
    }

    public Document getErrors() {
        return errors;
    }

    public void addErrors(List<FormattedErrorMessage> errors) {
        // Created lazily; an empty call still leaves an "errors" document with an empty list, so
        // getErrors is non-null after any addErrors.
        if(this.errors == null) {
            this.errors = new Document("errors",new ArrayList<Document>());
        }
        // Null or empty input adds nothing; each message is converted to its endpoint-contract
        // document and appended to existing entries.
        if(errors != null && !errors.isEmpty()) {
            this.errors.getDocumentList("errors").addAll(
                    errors.stream()
                            .map(FormattedErrorMessage::toEndpointContractDocument)
                            .collect(Collectors.toUnmodifiableList())
            );
        }
    }

    public String getLocalRunId() {
        return localRunId;
    }

    public void setLocalRunId(String id) {
        this.localRunId = id;
    }

    /**
     * Collects the fields that build() checks; the other fields are set on the built object
     * afterwards.
     */
    public static class Builder {

        private String appKey;
        private String table;
        private String logicBlock;
        private Document driverRecord;
        private Long timeoutInterval;

        /**
         * Sets the application key that identifies the submitting app.
         * @param key Application key
         * @return The builder
         */
        public @NonNull Builder setAppKey(String key) {
            this.appKey = key;
            return this;
        }

        /**
         * Sets the table/data entity that will receive the executing record.
         * @param table Table
         * @return The builder
         */
        public @NonNull Builder setTable(String table) {
            this.table = table;
            return this;
        }

        /**
         * Sets the logic block that will be executed.
         * @param logicBlock Logic block to execute
         * @return The builder
         */
        public @NonNull Builder setLogicBlock(String logicBlock) {
            this.logicBlock = logicBlock;
            return this;
        }

        /**
         * Sets the driver record that will be used for server-side logic block execution.
         * @param driver Driver record
         * @return The builder
         */
        public @NonNull Builder setDriverRecord(Document driver) {
            this.driverRecord = driver;
            return this;
        }

        /**
         * Sets the timeout interval on the execution.
         * @param interval Time interval
         * @return The builder
         */
        public @NonNull Builder setTimeoutInterval(long interval) {
            // Takes a primitive, so once called the value is never null; build() still rejects it
            // if never called.
            this.timeoutInterval = interval;
            return this;
        }

        /**
         * Creates a transaction object with the builder settings. In order for the object to be
         * considered valid, the following fields must be specified:
         *     - AppKey
         *     - Table
         *     - Logic block name
         *     - Driver record
         *     - Timeout interval (greater than zero)
         *
         * @return A transaction object
         * @throws NwException The object is invalid
         */
        public @NonNull CompensatingTransaction build() throws NwException {
            // Missing values raise NullPointerException with these messages, not NwException; only
            // a non-positive timeout raises NwException.
            Objects.requireNonNull(appKey,"Application key value must be specified");
            Objects.requireNonNull(table,"Table must be specified");
            Objects.requireNonNull(logicBlock,"Logic block must be specified");
            Objects.requireNonNull(driverRecord,"Driver record must be specified");
            Objects.requireNonNull(timeoutInterval,"Timeout interval must be specified");
            // Zero counts as invalid, so an interval of 0 fails here as well as negative ones.
            if(timeoutInterval <= 0L) {
                throw new NwSysNateException(
                        NwSysNateException.ErrorCode.TRANSACTION_TIMEOUT_INTERVAL);
            }
            return new CompensatingTransaction(this);
        }

    }
}
