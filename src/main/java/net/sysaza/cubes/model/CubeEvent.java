/*
 * Stores a cube event: one change to a row in some table, the full data for that change, and the
 * list of cubes that still have to process it. It also runs as an asynchronous task with a failure
 * count. Events are created through Builder.build, which checks the inputs and then calls init;
 * init is also marked to run after deserialization, and it removes duplicate targets and indexes
 * them by cube name. Processing code flags cubes with markCubeAsProcessed, and calculateStatus
 * then turns the flags and the failure count into PEND, DONE or ERROR. load and save make the
 * context skip all security and restore the caller's setting afterwards.
 */
package net.sysaza.cubes.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.model.lookups.CubeEventStatus;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled(uniqueKey="nwId", table="CubeEvents")
public class CubeEvent extends NwLoadableTenantObject<CubeEvent> implements AsyncTask {
    /**
     * Both values are computed once from CubeEvent.class when the class is initialised.
     */
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(CubeEvent.class);
    public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(CubeEvent.class);
    public static final String TABLE_NAME = "CubeEvents";
    /**
     * Pairs the table name with the TABLE_TYPE inherited from the parent class.
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);
    /**
     * Builder.build checks this limit against the number of names passed to setTargetedCubes,
     * before any duplicates are removed.
     */
    public static final int MAX_TARGETED_CUBES = 10;
    /**
     * Returned by getMaxFailureCount; calculateStatus and isProcessable both compare failureCount
     * against it.
     */
    public static final long MAX_FAILURE_COUNT = 3L;
    public static final String STATUS_KEY = "CubeEventStatus";
    public static final String FAILURE_COUNT_KEY = "CubeEventFailureCount";
    public static final String ZONE_KEY = "CubeEventZone";
    public static final String LOCAL_RUN_ID_KEY = "LocalRunId";
    public static final String TARGETED_CUBES_KEY = "CubeEventTargetedCubes";

    /**
     * New events start as PEND; calculateStatus, or build when processing is disabled, moves the
     * status to ERROR or DONE.
     */
    @NwDataField(key=STATUS_KEY, type=NwDataFieldType.TEXT, required=true)
    private CubeEventStatus status = CubeEventStatus.PEND;

    @NwDataField(key="CubeEventTransactionType", type=NwDataFieldType.TEXT, required=true)
    private CubeEventTransactionType transactionType;

    @NwDataField(key="CubeEventTriggerType", type=NwDataFieldType.TEXT)
    private CubeEventTriggerType triggerType;

    /**
     * Here it changes only through incrementFailureCount and setFailureCount; a count at or above
     * MAX_FAILURE_COUNT pins the status to ERROR.
     */
    @NwDataField(key=FAILURE_COUNT_KEY, type=NwDataFieldType.NUMBER,
            mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long failureCount = 0L;

    @NwDataField(key=ZONE_KEY, type=NwDataFieldType.TEXT)
    private String zone;

    @NwDataField(key=LOCAL_RUN_ID_KEY, type=NwDataFieldType.TEXT)
    private String localRunId;

    @NwDataField(key="KeepForever", type=NwDataFieldType.TRUEFALSE)
    private Boolean keepForever = false;

    @NwDataField(key="CubeEventInsightMessages", type=NwDataFieldType.SUBTABLE)
    private List<CubeEventInsightMessage> insightMessages = new ArrayList<>();

    @NwDataField(key="CubeEventWorkflowFromState", type=NwDataFieldType.TEXT)
    private String workflowFromState;

    @NwDataField(key="CubeEventWorkflowFromStateType", type=NwDataFieldType.TEXT)
    private String workflowFromStateType;

    @NwDataField(key="CubeEventWorkflowToState", type=NwDataFieldType.TEXT)
    private String workflowToState;

    @NwDataField(key="CubeEventWorkflowToStateType", type=NwDataFieldType.TEXT)
    private String workflowToStateType;

    @NwDataField(key="CubeEventWorkflowCurrentState", type=NwDataFieldType.TEXT)
    private String workflowCurrentState;

    @NwDataField(key="CubeEventWorkflowCurrentStateType", type=NwDataFieldType.TEXT)
    private String workflowCurrentStateType;

    @NwDataField(key="CubeEventDataTable", type=NwDataFieldType.TEXT, required=true)
    private String triggeringDataTable;

    @NwDataField(key="CubeEventDataNwId", type=NwDataFieldType.ID, required=true)
    private String triggeringDataNwId;

    /**
     * Holds a nested document under the triggering table's name, which must carry nwId, plus
     * nested documents keyed by cube name that getQualifiedDataForCube merges in.
     */
    @NwDataField(key="CubeEventData", type=NwDataFieldType.OBJECT, required=true)
    private Document data;

    @NwDataField(key="CubeEventType", type=NwDataFieldType.TEXT, required=true)
    private CubeEventType type;

    /**
     * Persisted list; init removes duplicates from it and indexes it into targetedCubesKeyed.
     */
    @NwDataField(key=TARGETED_CUBES_KEY, type=NwDataFieldType.SUBTABLE, required=true)
    private List<CubeEventTargetedCube> targetedCubes;

    /**
     * Has no data annotation, so it is not stored; init rebuilds it. Its values are the same
     * objects as the list entries, so marking an entry through the map also changes what save
     * writes.
     */
    private Map<String, CubeEventTargetedCube> targetedCubesKeyed = new HashMap<>();

    /**
     * Collects the fields; build then checks them and copies them into a new CubeEvent in one
     * step.
     */
    public static class Builder {
        private CubeEventTransactionType transactionType;
        private CubeEventTriggerType triggerType;
        private String zone;
        /**
         * Defaults to the configured local run id when the builder is created; setLocalRunId
         * overrides it.
         */
        private String localRunId = ConfigProperties.getLocalRunId();
        private boolean keepForever = false;
        private String workflowFromState;
        private String workflowFromStateType;
        private String workflowToState;
        private String workflowToStateType;
        private String workflowCurrentState;
        private String workflowCurrentStateType;
        private String triggeringDataTable;
        private Document data;
        private CubeEventType type;
        private List<CubeEventTargetedCube> targetedCubes;

        public Builder setTransactionType(@NonNull final CubeEventTransactionType transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public Builder setTriggerType(@NonNull final CubeEventTriggerType triggerType) {
            this.triggerType = triggerType;
            return this;
        }

        public Builder setZone(@NonNull final String zone) {
            this.zone = zone;
            return this;
        }

        public Builder setLocalRunId(@NonNull final String localRunId) {
            this.localRunId = localRunId;
            return this;
        }

        public Builder setKeepForever(boolean keepForever) {
            this.keepForever = keepForever;
            return this;
        }

        /**
         * The arguments may be null because build asks for the from-state only when the
         * transaction is not an INSERT, and for the to-state only when it is not a DELETE.
         */
        public Builder setWorkflowTransition(@Nullable final String fromState, @Nullable final String fromStateType,
                @Nullable final String toState, @Nullable final String toStateType) {
            this.workflowFromState = fromState;
            this.workflowFromStateType = fromStateType;
            this.workflowToState = toState;
            this.workflowToStateType = toStateType;
            return this;
        }

        public Builder setWorkflowInstance(@NonNull final String currentState, @NonNull final String currentStateType) {
            this.workflowCurrentState = currentState;
            this.workflowCurrentStateType = currentStateType;
            return this;
        }

        public Builder setTriggeringDataTable(@NonNull final String tableName) {
            this.triggeringDataTable = tableName;
            return this;
        }

        /**
         * The record must contain a nested document, under the name given to
         * setTriggeringDataTable, that holds nwId; build reads the id from there.
         */
        public Builder setFullyQualifiedData(@NonNull final Document record) {
            this.data = record;
            return this;
        }

        public Builder setType(@NonNull final CubeEventType type) {
            this.type = type;
            return this;
        }

        /**
         * Each name becomes an entry that is neither processed nor skipped; an empty name makes
         * the CubeEventTargetedCube constructor fail.
         */
        public Builder setTargetedCubes(@NonNull final Collection<String> targetedCubeNames) {
            this.targetedCubes = targetedCubeNames.stream()
                    .map(CubeEventTargetedCube::new)
                    .collect(Collectors.toList());
            return this;
        }

        public CubeEvent build() {
            NwDebugUtils.requireNonEmpty(this.transactionType,
                    "A Transaction type must have been provided.");
            NwDebugUtils.requireNonEmpty(this.zone,
                    "A Zone must have been provided.");
            Objects.requireNonNull(this.localRunId,
                    "A Local Run Id must have been provided (or defaulted in).");

            // A missing trigger type counts as a workflow transition, so by default the workflow
            // checks below run.
            if (this.triggerType == null) {
                this.triggerType = CubeEventTriggerType.WORKFLOW_TRANSITION;
            }

            // Example: an UPDATE needs fromState and fromStateType. It also needs toState and
            // toStateType unless currentState or currentStateType is non-empty. An INSERT skips
            // the from-state pair, a DELETE skips the to-state pair, and a MUTATION trigger skips
            // all of these checks.
            if (this.triggerType == CubeEventTriggerType.WORKFLOW_TRANSITION) {
                if (this.transactionType != CubeEventTransactionType.INSERT) {
                    NwDebugUtils.requireNonEmpty(this.workflowFromState,
                            "A Workflow From State must have been provided.");
                    NwDebugUtils.requireNonEmpty(this.workflowFromStateType,
                            "A Workflow From State Type must have been provided.");
                }

                if (this.transactionType != CubeEventTransactionType.DELETE
                        && StringUtils.isEmpty(this.workflowCurrentState)
                        && StringUtils.isEmpty(this.workflowCurrentStateType)) {
                    NwDebugUtils.requireNonEmpty(this.workflowToState,
                            "A Workflow To State must have been provided.");
                    NwDebugUtils.requireNonEmpty(this.workflowToStateType,
                            "A Workflow To State Type must have been provided.");
                }
            }

            NwDebugUtils.requireNonEmpty(this.triggeringDataTable,
                    "The name of the Table of the triggering data belongs must have been provided.");
            NwDebugUtils.requireNonEmpty(this.data,
                    "The fully-qualified data payload of the Cube Event must have been provided.");
            // Reads nwId from the nested document stored under the triggering table name; the same
            // lookup sets triggeringDataNwId below.
            NwDebugUtils.requireNonEmpty(this.data.getDocument(this.triggeringDataTable).getString("nwId"),
                    "The data record provided must have provided its nwId.");
            NwDebugUtils.requireNonEmpty(this.type,
                    "The type of the Cube Event must have been provided.");
            NwDebugUtils.requireNonEmpty(this.targetedCubes,
                    "A collection of the names of Cubes targeted by the Cube Event must have been"
                            + "provided.");

            // The count includes duplicate names, because duplicates are only dropped later in
            // init: 10 names pass and 11 throw, even when one name repeats.
            if (this.targetedCubes.size() > MAX_TARGETED_CUBES) {
                throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.TOO_MANY_TARGETED_CUBES,
                        Integer.toString(this.targetedCubes.size()),
                        Integer.toString(MAX_TARGETED_CUBES));
            }

            CubeEvent event = new CubeEvent();
            event.transactionType = this.transactionType;
            event.triggerType = this.triggerType;
            event.zone = this.zone;
            event.localRunId = this.localRunId;
            event.keepForever = this.keepForever;
            event.workflowFromState = this.workflowFromState;
            event.workflowFromStateType = this.workflowFromStateType;
            event.workflowToState = this.workflowToState;
            event.workflowToStateType = this.workflowToStateType;
            event.workflowCurrentState = this.workflowCurrentState;
            event.workflowCurrentStateType = this.workflowCurrentStateType;
            event.triggeringDataTable = this.triggeringDataTable;
            event.triggeringDataNwId = this.data.getDocument(this.triggeringDataTable).getString("nwId");
            event.data = this.data;
            event.type = this.type;
            event.targetedCubes = this.targetedCubes;
            // Must follow the assignment of targetedCubes, because it removes duplicates from that
            // list and fills targetedCubesKeyed from it.
            event.init();

            // When the server property CubeEventProcessingEnabled is false (it defaults to true),
            // the event is created already DONE and carries an insight message saying why.
            if (!ConfigProperties.getProperty(Boolean.class, "CubeEventProcessingEnabled",
                    Boolean.TRUE)) {
                event.setStatus(CubeEventStatus.DONE);
                event.appendInsightMessage(new CubeEventInsightMessage(String.format(
                        "This cube event was created in the DONE state because the %s server property is currently set to false.",
                        "CubeEventProcessingEnabled")));
            }

            return event;
        }
    }

    /**
     * Called from build and marked for the data layer's post-deserialization hook, so the name map
     * and the trigger-type default are set up either way.
     */
    @NwDataPostDeserialization
    private void init() {
        // distinct relies on CubeEventTargetedCube.equals, which compares the name and both flags,
        // so only identical entries merge; if a name still appears twice, the map keeps the later
        // entry.
        this.targetedCubes = this.targetedCubes.stream().distinct().collect(Collectors.toList());
        for (CubeEventTargetedCube targetedCube : this.targetedCubes) {
            this.targetedCubesKeyed.put(targetedCube.getCubeName(), targetedCube);
        }

        // A stored event without a trigger type loads as a workflow transition, matching the
        // default in build.
        if (this.triggerType == null) {
            this.triggerType = CubeEventTriggerType.WORKFLOW_TRANSITION;
        }
    }

    /**
     * The caller's skip-security flag is saved first and restored in finally, so the context comes
     * back unchanged even when the load throws.
     */
    public static CubeEvent load(@NonNull final NwContext nwCtx, @NonNull final String nwId) throws NwException {
        // Always runs with all security skipped.
        boolean shouldSkipSecurity = nwCtx.isSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);
            return NwLoadableTenantObject.loadAsUserViaNwId(CubeEvent.class, nwCtx, nwId);
        } finally {
            nwCtx.setSkipAllSecurity(shouldSkipSecurity);
        }
    }

    /**
     * Like load, it restores the caller's own skip-security setting afterwards; it returns
     * whatever saveAsUser returns.
     */
    public String save(@NonNull final NwContext nwCtx) throws NwException {
        // Always runs with all security skipped.
        boolean shouldSkipSecurity = nwCtx.isSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);
            return this.saveAsUser(nwCtx);
        } finally {
            nwCtx.setSkipAllSecurity(shouldSkipSecurity);
        }
    }

    /**
     * Only sets the in-memory flag on the shared entry. The status is not recalculated and nothing
     * is saved, so callers still need calculateStatus and save or persist. An unknown name is
     * logged as a warning instead of throwing.
     */
    public void markCubeAsProcessed(@NonNull final NwContext nwCtx, @NonNull String cubeName) {
        NwDebugUtils.requireNonEmpty(cubeName, "A Cube name must be provided.");

        if (this.targetedCubesKeyed.containsKey(cubeName)) {
            this.targetedCubesKeyed.get(cubeName).markAsProcessed();
        } else {
            NwServerLogger.warning(() -> String.format(
                "The %s Cube could not be marked as processed for the Cube Event as it is not targeted by it.",
                cubeName));
        }
    }

    public CubeEventStatus getStatus() {
        return this.status;
    }

    public void setStatus(CubeEventStatus status) {
        this.status = status;
    }

    public CubeEventTransactionType getTransactionType() {
        return this.transactionType;
    }

    public CubeEventTriggerType getTriggerType() {
        return triggerType;
    }

    @Override
    public long getFailureCount() {
        return this.failureCount;
    }

    public void setFailureCount(long failureCount) {
        this.failureCount = failureCount;
    }

    @Override
    public long getMaxFailureCount() {
        return MAX_FAILURE_COUNT;
    }

    /**
     * Saves the event in a new context for the system user, limited to this event's tenant stripe
     * and zone and closed by try-with-resources, and commits that context itself, apart from the
     * caller's context. Example: a count of 2 becomes 3, calculateStatus sets ERROR, and
     * isProcessable then returns false.
     */
    @Override
    public void incrementFailureCount() {
        NwServerLogger.trace(() -> String.format(
                "Incrementing the failure count and re-calculating the status of a Cube Event (%s) for the"
                + " Async Task Service.",
                this.toString()));

        // The status becomes ERROR once the failure count reaches the max failure count.
        this.setFailureCount(this.getFailureCount() + 1);
        this.calculateStatus();

        try (NwContext sysCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
                .setTenant(this.getTenantStripe())
                .setZone(this.getZone())
                .setIsWorkflowAutoHandler(true)
                .setNateId(null)
                .build()) {
            this.save(sysCtx);
            sysCtx.commit();
        } catch (NwException e) {
            // A save failure reaches the caller as an unchecked CubeRuntimeException that carries
            // the event's description.
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.FAILURE_COUNT_INCREMENT_FAILED,
                    this.toString());
        }
    }

    public String getZone() {
        return this.zone;
    }

    public String getLocalRunId() {
        return this.localRunId;
    }

    public Boolean getKeepForever() {
        return keepForever;
    }

    public void setKeepForever(boolean keepForever) {
        this.keepForever = keepForever;
    }

    public List<CubeEventInsightMessage> getInsightMessages() {
        return this.insightMessages;
    }

    public void appendInsightMessage(@NonNull CubeEventInsightMessage insightMessage) {
        insightMessages.add(insightMessage);
    }

    public String getWorkflowFromState() {
        return this.workflowFromState;
    }

    public String getWorkflowFromStateType() {
        return this.workflowFromStateType;
    }

    public String getWorkflowToState() {
        return this.workflowToState;
    }

    public String getWorkflowToStateType() {
        return this.workflowToStateType;
    }

    public String getWorkflowCurrentState() {
        return workflowCurrentState;
    }

    public String getWorkflowCurrentStateType() {
        return workflowCurrentStateType;
    }

    public String getTriggeringDataTable() {
        return this.triggeringDataTable;
    }

    public String getTriggeringDataNwId() {
        return triggeringDataNwId;
    }

    public Document getFullyQualifiedData() {
        return this.data;
    }

    /**
     * Builds a new Document: first the triggering table's nested record under its table name, then
     * every entry of the cube's nested document copied to the top level, so a cube key equal to
     * the table name would replace the first entry. Example: {Orders:{nwId:x}, SalesCube:{a:1}}
     * gives {Orders:{nwId:x}, a:1}.
     */
    public Document getQualifiedDataForCube(@NonNull final String cubeName) {
        Document qualifiedData = new Document();
        qualifiedData.append(this.triggeringDataTable, this.data.getDocument(this.triggeringDataTable));
        qualifiedData.putAll(this.data.getDocument(cubeName));
        return qualifiedData;
    }

    public CubeEventType getType() {
        return this.type;
    }

    /**
     * The map itself is read-only, but its values are the live targeted-cube objects, so marking
     * one through it still updates this event.
     */
    public Map<String, CubeEventTargetedCube> getTargetedCubesKeyed() {
        return Collections.unmodifiableMap(this.targetedCubesKeyed);
    }

    /**
     * Example: ERROR with failureCount 2 is processable. PEND or ERROR with a count of 3 is not,
     * and neither is any other status.
     */
    public boolean isProcessable() {
        final boolean isInProcessableStatus = this.getStatus() == CubeEventStatus.PEND
                || this.getStatus() == CubeEventStatus.ERROR;
        final boolean isUnderMaxFailureCount = this.getFailureCount() < this.getMaxFailureCount();
        return isInProcessableStatus && isUnderMaxFailureCount;
    }

    /**
     * The failure count comes first: at 3 or more failures the status is ERROR even if every cube
     * is processed. Otherwise any unprocessed cube keeps the status PEND, and only when none is
     * left, including an empty list, does it become DONE. Skipped flags are not consulted.
     */
    public void calculateStatus() {
        if (this.getFailureCount() >= this.getMaxFailureCount()) {
            this.setStatus(CubeEventStatus.ERROR);
        } else if (targetedCubes.stream().anyMatch(targetedCube -> !targetedCube.isProcessed())) {
            this.setStatus(CubeEventStatus.PEND);
        } else {
            this.setStatus(CubeEventStatus.DONE);
        }
    }

    /**
     * Async-task hook that goes through save, so it also runs with security skipped; the
     * NwException is kept as the cause of the runtime exception.
     */
    @Override
    public void persist(@NonNull final NwContext nwCtx) {
        NwServerLogger.trace(() -> String.format("Attempting to persist a Cube Event (%s) for the Async Task Service.",
                this.toString()));
        try {
            this.save(nwCtx);
        } catch (NwException e) {
            throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.PERSISTENCE_FAILED, this.toString());
        }
    }

    /**
     * Used in the log and exception messages here; it prints identifying and workflow fields but
     * not the data payload.
     */
    @Override
    public String toString() {
        return String.format("nwId = %s, zone = %s, tenantStripe = %s, status = %s, failureCount = %d,"
                        + " triggeringTable = %s, triggeringNwId = %s, fromState = %s,"
                        + "fromStateType = %s, toState = %s, toStateType = %s",
                this.getNwId(), this.getZone(), this.getTenantStripe(), this.getStatus(),
                this.getFailureCount(), this.getTriggeringDataTable(), this.getTriggeringDataNwId(),
                this.getWorkflowFromState(), this.getWorkflowFromStateType(), this.getWorkflowToState(),
                this.getWorkflowToStateType());
    }
}
