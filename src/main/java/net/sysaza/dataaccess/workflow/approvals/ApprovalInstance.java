/*
 * Holds the state of one approval instance as an NwDataEnabled record that ties an approval name
 * to a workflow instance and a transaction by their IDs. Annotated fields map to stored keys,
 * including nwId and nwTenantStripe. Those two have getters but no setters, so code using this
 * class cannot assign them directly. The counters for approvals, rejections, requests sent and
 * remaining reminders are ints, so they read 0 until set. The reminder interval is a boxed Long
 * and can be null. The getters and setters copy values without any checks.
 */
package net.sysaza.dataaccess.workflow.approvals;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Unlike ApprovalDefinition, this annotation names no table and no unique key, and the class
 * extends no base type.
 */
@NwDataEnabled
public class ApprovalInstance {

    //data
    @NwDataField(key = "nwId", type = NwDataFieldType.ID)
    private String approvalNwID;
    /**
     * Only a getter exposes this value; the class has no way to change it after it is filled.
     */
    @NwDataField(key = "nwTenantStripe", type = NwDataFieldType.TEXT)
    private String nwTenantStripe;
    @NwDataField(key = "ApprovalName", type = NwDataFieldType.TEXT)
    private String approvalName;
    @NwDataField(key = "ApprovalFriendlyName", type = NwDataFieldType.TEXT)
    private String approvalFriendlyName;
    @NwDataField(key = "WorkflowApprovalType", type = NwDataFieldType.TEXT)
    private String workflowApprovalType;
    @NwDataField(key = "WorkflowApprovalState", type = NwDataFieldType.TEXT)
    private String workflowApprovalState;
    @NwDataField(key = "WorkflowName", type = NwDataFieldType.TEXT)
    private String workflowName;
    /**
     * WorkflowInstanceId and WorkflowTransactionId are mapped with the ID type but held as plain
     * Strings, like nwId above.
     */
    @NwDataField(key = "WorkflowInstanceId", type = NwDataFieldType.ID)
    private String workflowInstanceId;
    @NwDataField(key = "WorkflowTransactionId", type = NwDataFieldType.ID)
    private String workflowTransactionId;
    /**
     * Primitive counters: any that is never assigned reads 0, so a fresh instance shows no
     * approvals, rejections or requests sent.
     */
    @NwDataField(key = "ApprovalCount", type = NwDataFieldType.NUMBER)
    private int approvalCount;
    @NwDataField(key = "RejectCount", type = NwDataFieldType.NUMBER)
    private int rejectCount;
    @NwDataField(key = "TotalApprovalRequestsSent", type = NwDataFieldType.NUMBER)
    private int totalApprovalRequestsSent;
    /**
     * Text, not the ApprovalAmount enum, which matches how ApprovalDefinition stores the same key.
     */
    @NwDataField(key = "ApprovalAmount", type = NwDataFieldType.TEXT)
    private String approvalAmount;
    /**
     * Primitive boolean, so it reads false until set. Its accessors are named
     * getIsAutomaticApproval and setIsAutomaticApproval.
     */
    @NwDataField(key = "IsAutomaticApproval", type = NwDataFieldType.TRUEFALSE)
    private boolean isAutomaticApproval;
    @NwDataField(key = "ApprovalInstanceState", type = NwDataFieldType.TEXT)
    private String approvalInstanceState;
    @NwDataField(key = "LocalRunId", type = NwDataFieldType.TEXT)
    private String localRunId;
    /**
     * The only TEXTAREA field in this class; every other text field uses TEXT.
     */
    @NwDataField(key = "WorkflowError", type = NwDataFieldType.TEXTAREA)
    private String workflowError;
    @NwDataField(key = "WorkflowTable", type = NwDataFieldType.TEXT)
    private String workflowTable;
    @NwDataField(key = "RequestingApproval", type = NwDataFieldType.TEXT)
    private String requestingApproval;

    /**
     * A DATETIME field kept as a String, so this class does no parsing or time-zone handling of
     * it.
     */
    @NwDataField(key = "ApprovalReminderNextSentDateTime", type = NwDataFieldType.DATETIME)
    private String approvalReminderNextSentDateTime;
    /**
     * Primitive int, so a missing value and zero look the same: both read 0.
     */
    @NwDataField(key = "ApprovalRemainingReminders", type = NwDataFieldType.NUMBER)
    private int approvalRemainingReminders;
    /**
     * Declared the same way as the same-named field in ApprovalDefinition: key
     * ApprovalTimeUntilReminder, TIME type, ATTEMPT_CONVERSION mismatch mode, and a boxed Long
     * that may be null.
     */
    @NwDataField(key = "ApprovalTimeUntilReminder", type = NwDataFieldType.TIME, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long approvalTimeUntilReminder;

    /**
     * getter methods
     */

    public String getNwTenantStripe() {return this.nwTenantStripe;}

    /**
     * The Java name spells NwID while the stored key is nwId, mapped with the ID type.
     */
    public String getApprovalNwID() {return this.approvalNwID;}

    public String getApprovalName() {return this.approvalName;}

    public String getApprovalFriendlyName() {return this.approvalFriendlyName;}

    public String getWorkflowApprovalType() {return this.workflowApprovalType;}

    public String getWorkflowApprovalState() {return this.workflowApprovalState;}

    public String getWorkflowName() {return this.workflowName;}

    public String getWorkflowInstanceId() {return this.workflowInstanceId;}

    public String getWorkflowTransactionId() {return this.workflowTransactionId;}

    public int getApprovalCount() {return this.approvalCount;}

    public int getRejectCount() {return this.rejectCount;}

    public int getTotalApprovalRequestsSent() {return this.totalApprovalRequestsSent;}

    public String getApprovalAmount() {return this.approvalAmount;}

    public boolean getIsAutomaticApproval() {return this.isAutomaticApproval;}

    public String getApprovalInstanceState() {return this.approvalInstanceState;}

    public String getLocalRunId(){return this.localRunId;}

    public String getWorkflowError(){return this.workflowError;}

    public String getWorkflowTable(){return this.workflowTable;}

    public String getRequestingApproval(){return this.requestingApproval;}

    public String getApprovalReminderNextSentDateTime() {
        return approvalReminderNextSentDateTime;
    }

    public int getApprovalRemainingReminders() {
        return approvalRemainingReminders;
    }

    public Long getApprovalTimeUntilReminder() {
        return approvalTimeUntilReminder;
    }

    /**
     * setter methods
     */

    public void setApprovalName(String approvalName) {this.approvalName = approvalName;}

    public void setApprovalFriendlyName(String approvalFriendlyName) {this.approvalFriendlyName = approvalFriendlyName;}

    public void setWorkflowApprovalType(String workflowApprovalType) {this.workflowApprovalType = workflowApprovalType;}

    public void setWorkflowApprovalState(String workflowApprovalState) {this.workflowApprovalState = workflowApprovalState;}

    public void setWorkflowName(String workflowName) {this.workflowName = workflowName;}

    public void setWorkflowInstanceId(String workflowInstanceId) {this.workflowInstanceId = workflowInstanceId;}

    public void setWorkflowTransactionId(String workflowTransactionId) {this.workflowTransactionId = workflowTransactionId;}

    /**
     * No bounds check is made here, so a negative count is stored as given.
     */
    public void setApprovalCount(int approvalCount) {this.approvalCount = approvalCount;}

    public void setRejectCount(int rejectCount) {this.rejectCount = rejectCount;}

    public void setTotalApprovalRequestsSent(int totalApprovalRequestsSent) {this.totalApprovalRequestsSent = totalApprovalRequestsSent;}

    public void setApprovalAmount(String approvalAmount) {this.approvalAmount = approvalAmount;}

    public void setIsAutomaticApproval(boolean isAutomaticApproval) {this.isAutomaticApproval = isAutomaticApproval;}

    public void setApprovalInstanceState(String approvalInstanceState) {this.approvalInstanceState = approvalInstanceState;}

    public void setLocalRunId(String localRunId){this.localRunId = localRunId;}

    public void setWorkflowError(String workflowError){this.workflowError = workflowError;}

    public void setWorkflowTable(String workflowTable){this.workflowTable = workflowTable;}

    public void setRequestingApproval(String requestingApproval){this.requestingApproval = requestingApproval;}

    public void setApprovalReminderNextSentDateTime(String approvalReminderNextSentDateTime) {
        this.approvalReminderNextSentDateTime = approvalReminderNextSentDateTime;
    }

    /**
     * Accepts any int, including negatives. Nothing in this class decrements the count, so callers
     * must set each new value.
     */
    public void setApprovalRemainingReminders(int approvalRemainingReminders) {
        this.approvalRemainingReminders = approvalRemainingReminders;
    }

    public void setApprovalTimeUntilReminder(Long approvalTimeUntilReminder) {
        this.approvalTimeUntilReminder = approvalTimeUntilReminder;
    }
}
