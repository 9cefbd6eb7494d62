package net.sysaza.dataaccess.workflow.models;

import java.util.AbstractMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class WorkflowInstanceRecord extends AbstractWorkflowInstance
{
    public static final String TABLE_NAME = "WorkflowInstance";
    public static final BdmType TABLE_TYPE = BdmType.TENANT;
    /**
     * Pairs the table name with its tenant type in one immutable entry, so callers get both
     * together and setValue on it throws UnsupportedOperationException.
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleImmutableEntry<>(TABLE_NAME, TABLE_TYPE);
    /**
     * setLocalRunId replaces any null or empty run id with this constant, and the getLocalRunId
     * javadoc treats this value as a live run.
     */
    public static final String LIVE_LOCAL_RUN_ID = "";
    public static final String WF_INSTANCE_STATE_KEY = "WorkflowInstanceState";

    /**
     * Stored under WF_INSTANCE_STATE_KEY; both the record and its Builder start at NORMAL, so a
     * new or built record is NORMAL unless another state is set.
     */
    public static enum State
    {
        PROCESS, ERROR, NORMAL, UNLOCKED
    }

    @NwDataField(key = "WorkflowError", nullable = true)
    private String error;

    @NwDataField(key = "WorkflowTransactionId", nullable = true)
    private String workflowTransactionId;

    @NwDataField(key = "WorkflowApprovalState", nullable = true)
    private String workflowApprovalState;

    @NwDataField(key = WF_INSTANCE_STATE_KEY)
    private State workflowInstanceState = State.NORMAL;

    @NwDataField(key = "LocalRunId")
    private String localRunId = LIVE_LOCAL_RUN_ID;

    @NwDataField(key = "ApprovalName", nullable = true)
    private String approvalName;

    /** Denotes how the workflow was triggered */
    @NwDataField(key = "WorkflowTriggerType", nullable = true)
    private WorkflowTriggerType workflowTriggerType;

    /** Whether the log level is forced for this workflow instance */
    @NwDataField(key = "WorkflowInstanceForceLogLevel", nullable = true)
    private Boolean forceLogLevel;

    /** The number of times we have failed to process this workflow instance */
    @NwDataField(key = "WorkflowInstanceFailureCount")
    private int failureCount = 0;

    @NwDataField(key = "NwPerformanceTrackingSessionId")
    private String performanceTrackingSessionId;

    /******** BUILDER ********/

    public static class Builder extends AbstractBuilder<Builder>
    {
        private String error;
        private String workflowTransactionId;
        private String workflowApprovalState;
        private State workflowInstanceState = State.NORMAL;
        private String localRunId = LIVE_LOCAL_RUN_ID;
        private String approvalName;
        private WorkflowTriggerType workflowTriggerType;
        private Boolean forceLogLevel;
        private String performanceTrackingSessionId;
        /**
         * Left at the int default of 0 when setFailureCount is not called, matching the record's
         * own initial failureCount.
         */
        private int failureCount;

        /**
         * Closes the self-typed generic of AbstractBuilder: returning this as Builder lets
         * inherited setters such as setWorkflowName chain into setError or build().
         */
        @Override
        protected Builder me()
        {
            return this;
        }

        public Builder setError(String error)
        {
            this.error = error;
            return this;
        }

        public Builder setWorkflowTransactionId(String workflowTransactionId)
        {
            this.workflowTransactionId = workflowTransactionId;
            return this;
        }

        public Builder setWorkflowApprovalState(String workflowApprovalState)
        {
            this.workflowApprovalState = workflowApprovalState;
            return this;
        }

        public Builder setWorkflowInstanceState(State state)
        {
            this.workflowInstanceState = state;
            return this;
        }

        public Builder setLocalRunId(String localRunId)
        {
            this.localRunId = localRunId;
            return this;
        }

        public Builder setApprovalName(String approvalName)
        {
            this.approvalName = approvalName;
            return this;
        }

        public Builder setWorkflowTriggerType(WorkflowTriggerType workflowTriggerType)
        {
            this.workflowTriggerType = workflowTriggerType;
            return this;
        }

        public Builder setForceLogLevel(Boolean forceLogLevel)
        {
            this.forceLogLevel = forceLogLevel;
            return this;
        }

        public Builder setPerformanceTrackingSessionId(String performanceTrackingSessionId)
        {
            this.performanceTrackingSessionId = performanceTrackingSessionId;
            return this;
        }

        public Builder setFailureCount(int failureCount)
        {
            this.failureCount = failureCount;
            return this;
        }

        /**
         * Construction runs the superclass checks on the current state and state type, so both
         * must be set on the builder before build() is called.
         */
        public WorkflowInstanceRecord build()
        {
            return new WorkflowInstanceRecord(this);
        }
    }

    /******** CONSTRUCTORS ********/

    /**
     * Noarg constructor needed for database library
     */
    public WorkflowInstanceRecord()
    {
        // Constructor required for the database library transformation
    }

    public WorkflowInstanceRecord(Builder builder)
    {
        // Java requires super(builder) first, so the shared fields and their checks are handled
        // before the record-specific values are copied.
        super(builder);
        error = builder.error;
        workflowTransactionId = builder.workflowTransactionId;
        workflowApprovalState = builder.workflowApprovalState;
        workflowInstanceState = builder.workflowInstanceState;
        approvalName = builder.approvalName;
        workflowTriggerType = builder.workflowTriggerType;
        forceLogLevel = builder.forceLogLevel;
        performanceTrackingSessionId = builder.performanceTrackingSessionId;
        failureCount = builder.failureCount;
        // Goes through setLocalRunId rather than a direct assignment so a null or empty builder
        // value becomes LIVE_LOCAL_RUN_ID; for example, setLocalRunId(null) on the builder yields
        // the live constant here.
        setLocalRunId(builder.localRunId);
    }

    /******** CONVERTERS ********/

    public static WorkflowInstanceRecord from(@NonNull Document doc) throws NwSysDataUtilsException
    {
        // Both converters delegate to NwDataUtils for the mapping between the NwDataField keys and
        // a BSON Document, and report failures as NwSysDataUtilsException.
        return NwDataUtils.documentToObject(WorkflowInstanceRecord.class, doc);
    }

    public Document toDocument() throws NwSysDataUtilsException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /********** METHODS FOR RUNNING ZNW WORKFLOWS **********/

    public static WorkflowInstanceRecord createWorkflowInstanceRecordFromZnwWorkflowInstance(ZnwWorkflowInstance znwWorkflowInstance) throws NwException
    {
        WorkflowInstanceRecord workflowInstanceRecord = NwDataUtils.documentToObject(WorkflowInstanceRecord.class, NwDataUtils.objectToDocument(znwWorkflowInstance));

        // The error is set after the mapping and replaces whatever it produced: a non-null error
        // object is stored as its JSON text, and a null one leaves error null.
        String errorStr = znwWorkflowInstance.getErrorObject() == null ? null : znwWorkflowInstance.getErrorObject().toJson();
        workflowInstanceRecord.setError(errorStr);

        return workflowInstanceRecord;
    }

    /******** NORMAL METHODS ********/

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public String getWorkflowTransactionId()
    {
        return workflowTransactionId;
    }

    public void setWorkflowTransactionId(String workflowTransactionId)
    {
        this.workflowTransactionId = workflowTransactionId;
    }

    public String getWorkflowApprovalState()
    {
        return workflowApprovalState;
    }

    public void setWorkflowApprovalState(String workflowApprovalState)
    {
        this.workflowApprovalState = workflowApprovalState;
    }

    public State getWorkflowInstanceState()
    {
        return workflowInstanceState;
    }

    public void setWorkflowInstanceState(State state)
    {
        this.workflowInstanceState = state;
    }

    /**
     * Returns the local run ID set for the workflow instance.
     *
     * @return The local run ID value, or an empty string if the workflow instance was executed during a live run.
     */
    public String getLocalRunId()
    {
        return localRunId;
    }

    public void setLocalRunId(String localRunId)
    {
        this.localRunId = localRunId;
        // StringUtils.isEmpty is true for null and "", so both collapse to LIVE_LOCAL_RUN_ID,
        // while any other id, even whitespace such as " ", is kept as given.
        if (StringUtils.isEmpty(this.localRunId))
        {
            this.localRunId = LIVE_LOCAL_RUN_ID;
        }
    }

    public void setLocalRunIdToCurrent()
    {
        // Takes the run id from ConfigProperties and applies the same null-or-empty normalization
        // as setLocalRunId.
        setLocalRunId(ConfigProperties.getLocalRunId());
    }

    public String getApprovalName()
    {
        return approvalName;
    }

    public void setApprovalName(String approvalName)
    {
        this.approvalName = approvalName;
    }

    public WorkflowTriggerType getWorkflowTriggerType()
    {
        return workflowTriggerType;
    }

    public void setWorkflowTriggerType(WorkflowTriggerType workflowTriggerType)
    {
        this.workflowTriggerType = workflowTriggerType;
    }

    public boolean getForceLogLevel()
    {
        // The field is a nullable Boolean but the getter returns a primitive, so null is mapped to
        // false here; returning forceLogLevel directly would throw a NullPointerException on
        // unboxing when it is null.
        return forceLogLevel == null ? false : forceLogLevel;
    }

    public void setForceLogLevel(Boolean forceLogLevel)
    {
        this.forceLogLevel = forceLogLevel;
    }

    public int getFailureCount()
    {
        // Nothing in this class increments the count; callers read it and write the new value back
        // with setFailureCount.
        return failureCount;
    }

    public void setFailureCount(int failureCount)
    {
        this.failureCount = failureCount;
    }

    public String getPerformanceTrackingSessionId()
    {
        return performanceTrackingSessionId;
    }

    public void setPerformanceTrackingSessionId(String performanceTrackingSessionId)
    {
        this.performanceTrackingSessionId = performanceTrackingSessionId;
    }
}
