/*
 * Holds the workflow-instance state that subclasses share, with every field bound to a stored key
 * through NwDataField and only the current state and its type marked required. Instances come from
 * three paths: the public no-arg constructor used by the data library, the protected builder
 * constructor that copies a subclass's AbstractBuilder, and the protected copy constructor. The
 * builder and copy constructors both run requireNonEmpty on the two state values before copying
 * anything. After construction the plain setters change fields without any checks. The triggering
 * user is kept both as an id and as a deprecated username, and the two getters that take an
 * NwContext prefer the id, converting between the two through WorkflowUserUtils when only the
 * username can be used.
 */
package net.sysaza.dataaccess.workflow.models;

import net.sysaza.dataaccess.workflow.WorkflowUserUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract, so it is only created through a subclass; the protected constructors taking a builder
 * or another instance are meant to be reached from a subclass constructor through super.
 */
@NwDataEnabled
public abstract class AbstractWorkflowInstance
{
    /**
     * Both key strings are constants because annotation element values must be compile-time
     * constants; they serve as the NwDataField keys of the two triggering-user fields below and
     * are public so other code can address the same stored keys.
     */
    public static final String DEPRECATED_WF_TRIGGERING_USERNAME_KEY = "WorkflowTriggeringUser";
    public static final String WF_TRIGGERING_USER_ID_KEY = "WorkflowTriggeringUserId";

    /**
     * The current state in the Workflow Specification that this Workflow Instance is in.
     */
    @NwDataField(key = "WorkflowCurrentState", required = true)
    private String currentState;

    /**
     * The type of the current state that this Workflow Instance is in.
     */
    @NwDataField(key = "WorkflowCurrentStateType", required = true)
    private String currentStateType;

    /**
     * Name of the Workflow as in the Workflow Specification.
     */
    @NwDataField(key = "WorkflowName", nullable = true)
    private String workflowName;

    /**
     * The lookup that contains valid states for that Workflow Specification.
     */
    @NwDataField(key = "WorkflowStateLookup", nullable = true)
    private String workflowStateLookup;

    /**
     * The table where the Workflow is executing.
     */
    @NwDataField(key = "WorkflowTable", nullable = true)
    private String workflowTable;

    /**
     * The Approval ID used to identify an approval with the associated workflow.
     */
    @NwDataField(key = "WorkflowApprovalId", nullable = true)
    private String approvalId;

    /**
     * This value denotes the Workflow type.
     */
    @NwDataField(key = "WorkflowType", nullable = true)
    private String workflowType;

    /**
     * When/Time frame when a workflow is triggered.
     */
    @NwDataField(key = "WorkflowTriggerTime", nullable = true)
    private String workflowTriggerTime;

    /**
     * The lookup containing the valid state type values.
     */
    @NwDataField(key = "WorkflowStateTypeLookup", nullable = true)
    private String stateTypeLookup;

    /**
     * Whether workflow approval exists for the associated workflow.
     */
    @NwDataField(key = "WorkflowApprovalExists", nullable = true)
    private Boolean workflowApprovalExists = false;

    /**
     * Denotes the username of the person that triggered an Workflow Instance to run.
     *
     * @deprecated As of release 22.1, replaced by {@link #workflowTriggeringUserId}
     */
    @Deprecated(since = "22.1", forRemoval = true)
    @NwDataField(key = DEPRECATED_WF_TRIGGERING_USERNAME_KEY, nullable = true)
    private String workflowTriggeringUsername;

    /**
     * Denotes the 'id' of the user that triggered an Workflow Instance to run.
     */
    @NwDataField(key = WF_TRIGGERING_USER_ID_KEY, nullable = true)
    private String workflowTriggeringUserId;

    /**
     * Denotes the 'activity' causing the triggering of an Workflow Instance to run.
     */
    @NwDataField(key = "WorkflowTriggeringLifecycle", nullable = true)
    private String workflowTriggeringLifecycle;

    /**
     * Specifies the data item that represents the effective date to post the data.
     */
    @NwDataField(key = "DateToPost", nullable = true)
    private String effectiveDateDataItem;

    /**
     * Specifies the offset with which the workflow will adjust the effective date.
     */
    @NwDataField(key = "EffectiveDateOffset", nullable = true)
    private String effectiveDateOffset;


    /******** CONSTRUCTORS ********/

    abstract static class AbstractBuilder<T extends AbstractBuilder<T>>
    {
        /**
         * Mirrors the instance fields that the builder constructor copies; the setters below only
         * store values, so the sole checks on this data are the two requireNonEmpty calls in
         * AbstractWorkflowInstance(AbstractBuilder).
         */
        private String currentState;
        private String currentStateType;
        private String workflowName;
        private String workflowStateLookup;
        private String workflowTable;
        private String approvalId;
        private String workflowType;
        private String workflowTriggerTime;
        private String stateTypeLookup;
        /**
         * Boxed and left null unless its setter is called; the builder constructor assigns it as
         * is, so a built instance holds null here rather than the false that the instance field
         * starts with.
         */
        private Boolean workflowApprovalExists;
        private String workflowTriggeringUsername;
        private String workflowTriggeringUserId;
        private String workflowTriggeringLifecycle;

        /**
         * Each setter returns me() instead of this so the chain keeps the concrete builder type:
         * on WorkflowInstanceRecord.Builder, setCurrentState("A") returns Builder, so
         * setError("x") can follow it and build() can end the chain.
         */
        protected abstract T me();

        public AbstractBuilder()
        {
        }

        public T setCurrentState(String currentState)
        {
            this.currentState = currentState;
            return me();
        }

        public T setCurrentStateType(String currentStateType)
        {
            this.currentStateType = currentStateType;
            return me();
        }

        public T setWorkflowName(String workflowName)
        {
            this.workflowName = workflowName;
            return me();
        }

        public T setWorkflowStateLookup(String workflowStateLookup)
        {
            this.workflowStateLookup = workflowStateLookup;
            return me();
        }

        public T setWorkflowTable(String workflowTable)
        {
            this.workflowTable = workflowTable;
            return me();
        }

        public T setApprovalId(String approvalId)
        {
            this.approvalId = approvalId;
            return me();
        }

        public T setWorkflowType(String workflowType)
        {
            this.workflowType = workflowType;
            return me();
        }

        public T setWorkflowTriggerTime(String workflowTriggerTime)
        {
            this.workflowTriggerTime = workflowTriggerTime;
            return me();
        }

        public T setStateTypeLookup(String stateTypeLookup)
        {
            this.stateTypeLookup = stateTypeLookup;
            return me();
        }

        public T setWorkflowApprovalExists(Boolean workflowApprovalExists)
        {
            this.workflowApprovalExists = workflowApprovalExists;
            return me();
        }

        /**
         * Fills the deprecated username independently of the user id, so both can be set at once;
         * in that case the instance getters use the id and ignore the username.
         */
        public T setWorkflowTriggeringUsername(String workflowTriggeringUsername)
        {
            this.workflowTriggeringUsername = workflowTriggeringUsername;
            return me();
        }

        public T setWorkflowTriggeringUserId(String workflowTriggeringUserId)
        {
            this.workflowTriggeringUserId = workflowTriggeringUserId;
            return me();
        }

        public T setWorkflowTriggeringLifecycle(String workflowTriggeringLifecycle)
        {
            this.workflowTriggeringLifecycle = workflowTriggeringLifecycle;
            return me();
        }
    }

    /**
     * Noarg constructor needed for database library
     */
    public AbstractWorkflowInstance()
    {
        // Constructor required for the database library transformation
    }

    /**
     * The two requireNonEmpty checks match the required = true flags on currentState and
     * currentStateType and run before any value is taken from the builder.
     */
    protected AbstractWorkflowInstance(AbstractBuilder<?> builder)
    {
        NwDebugUtils.requireNonEmpty(builder.currentState, "The current Workflow State of the Workflow Instance must be provided.");
        NwDebugUtils.requireNonEmpty(builder.currentStateType, "The current Workflow State Type of the Workflow Instance must be provided.");

        // Values are taken by reference, but every builder field is a String or Boolean, both
        // immutable, so later calls on the builder do not reach this instance.
        currentState = builder.currentState;
        currentStateType = builder.currentStateType;
        workflowName = builder.workflowName;
        workflowStateLookup = builder.workflowStateLookup;
        workflowTable = builder.workflowTable;
        approvalId = builder.approvalId;
        workflowType = builder.workflowType;
        workflowTriggerTime = builder.workflowTriggerTime;
        stateTypeLookup = builder.stateTypeLookup;
        workflowApprovalExists = builder.workflowApprovalExists;
        workflowTriggeringUsername = builder.workflowTriggeringUsername;
        workflowTriggeringUserId = builder.workflowTriggeringUserId;
        workflowTriggeringLifecycle = builder.workflowTriggeringLifecycle;
    }

    /**
     * Copy constructor for subclasses: applies the same two checks to the source instance, then
     * takes its values field by field.
     */
    protected AbstractWorkflowInstance(AbstractWorkflowInstance instance)
    {
        NwDebugUtils.requireNonEmpty(instance.currentState, "The current Workflow State of the Workflow Instance must be provided.");
        NwDebugUtils.requireNonEmpty(instance.currentStateType, "The current Workflow State Type of the Workflow Instance must be provided.");

        currentState = instance.currentState;
        currentStateType = instance.currentStateType;
        workflowName = instance.workflowName;
        workflowStateLookup = instance.workflowStateLookup;
        workflowTable = instance.workflowTable;
        approvalId = instance.approvalId;
        workflowType = instance.workflowType;
        workflowTriggerTime = instance.workflowTriggerTime;
        stateTypeLookup = instance.stateTypeLookup;
        workflowApprovalExists = instance.workflowApprovalExists;
        workflowTriggeringUsername = instance.workflowTriggeringUsername;
        workflowTriggeringUserId = instance.workflowTriggeringUserId;
        workflowTriggeringLifecycle = instance.workflowTriggeringLifecycle;
    }


    /******** NORMAL METHODS ********/

    public String getCurrentState()
    {
        return currentState;
    }

    public void setCurrentState(String currentState)
    {
        // Unlike the constructors, this setter does no check, so currentState can become null or
        // empty after construction; the same holds for setCurrentStateType.
        this.currentState = currentState;
    }

    public String getCurrentStateType()
    {
        return currentStateType;
    }

    public void setCurrentStateType(String currentStateType)
    {
        this.currentStateType = currentStateType;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    public String getWorkflowStateLookup()
    {
        return workflowStateLookup;
    }

    public void setWorkflowStateLookup(String workflowStateLookup)
    {
        this.workflowStateLookup = workflowStateLookup;
    }

    public String getWorkflowTable()
    {
        return workflowTable;
    }

    public void setWorkflowTable(String workflowTable)
    {
        this.workflowTable = workflowTable;
    }

    public String getApprovalId()
    {
        return approvalId;
    }

    public void setApprovalId(String approvalId)
    {
        this.approvalId = approvalId;
    }

    public String getWorkflowType()
    {
        return workflowType;
    }

    public void setWorkflowType(String workflowType)
    {
        this.workflowType = workflowType;
    }

    public String getWorkflowTriggerTime()
    {
        return workflowTriggerTime;
    }

    public String getEffectiveDateDataItem()
    {
        return effectiveDateDataItem;
    }

    public void setWorkflowTriggerTime(String workflowTriggerTime)
    {
        this.workflowTriggerTime = workflowTriggerTime;
    }

    public void setEffectiveDateDataItem(String effectiveDateDataItem)
    {
        this.effectiveDateDataItem = effectiveDateDataItem;
    }

    public String getStateTypeLookup()
    {
        return stateTypeLookup;
    }

    public void setStateTypeLookup(String stateTypeLookup)
    {
        this.stateTypeLookup = stateTypeLookup;
    }

    /**
     * Named without a get prefix and returns the boxed Boolean, which can be null on the builder
     * path, so callers that unbox it to a primitive must handle null.
     */
    public Boolean workflowApprovalExists()
    {
        return workflowApprovalExists;
    }

    public void setWorkflowApprovalExists(Boolean workflowApprovalExists)
    {
        this.workflowApprovalExists = workflowApprovalExists;
    }

    /**
     * Resolves the username from the triggering user id when present, otherwise returns the stored username.
     *
     * @see #getWorkflowTriggeringUserId(NwContext)
     */
    public String getWorkflowTriggeringUsername(NwContext nwCtx) throws NwException
    {
        // StringUtils.isNotEmpty is false for both null and "", so an id such as "u1" is looked up
        // through WorkflowUserUtils.getUsernameFromId with nwCtx, while a null or empty id returns
        // the stored deprecated username unchanged, which may itself be null.
        return StringUtils.isNotEmpty(workflowTriggeringUserId) ? WorkflowUserUtils.getUsernameFromId(nwCtx, workflowTriggeringUserId)
                                                                : workflowTriggeringUsername;
    }

    /**
     * Utility method use to clear the "deprecated" field value.
     */
    public void clearWorkflowTriggeringUsername()
    {
        // Only the username is cleared and the id is untouched, so afterwards
        // getWorkflowTriggeringUsername still resolves a name when an id is set, and
        // getWorkflowTriggeringUserId hands null to getIdFromUserName when no id is set.
        workflowTriggeringUsername = null;
    }

    /**
     * Counterpart of getWorkflowTriggeringUsername: a non-empty stored id is returned with no
     * lookup, and only a null or empty id makes it convert the deprecated username through
     * WorkflowUserUtils.getIdFromUserName, the lookup for which the method declares NwException.
     */
    public String getWorkflowTriggeringUserId(NwContext nwCtx) throws NwException
    {
        return StringUtils.isNotEmpty(workflowTriggeringUserId) ? workflowTriggeringUserId
                                                                : WorkflowUserUtils.getIdFromUserName(nwCtx, workflowTriggeringUsername);
    }

    /**
     * Only the id has a plain setter here; the deprecated username has no matching setter outside
     * the builder, only clearWorkflowTriggeringUsername.
     */
    public void setWorkflowTriggeringUserId(String workflowTriggeringUserId)
    {
        this.workflowTriggeringUserId = workflowTriggeringUserId;
    }

    public String getWorkflowTriggeringLifecycle()
    {
        return workflowTriggeringLifecycle;
    }

    public void setWorkflowTriggeringLifecycle(String workflowTriggeringLifecycle)
    {
        this.workflowTriggeringLifecycle = workflowTriggeringLifecycle;
    }

    /**
     * Gets the effective date offset used by the workflow
     */
    public String getEffectiveDateOffset()
    {
        return effectiveDateOffset;
    }

    /**
     * Sets the effective date offset used by the workflow
     */
    public void setEffectiveDateOffset(String effectiveDateOffset)
    {
        // Stores the offset string as given, without parsing or validation.
        this.effectiveDateOffset = effectiveDateOffset;
    }
}
