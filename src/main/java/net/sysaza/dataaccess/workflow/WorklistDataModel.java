/*
 * Maps one row of the tenant-scoped WorkList table to a Java object, pairing each private field
 * through @NwDataField with its stored column key and field type. The class-level @NwDataEnabled
 * names the table and its unique key. The static TABLE_ENTRY and FIELD_TYPE_MAP give query code
 * the table entry and field type map it needs, the same two inputs UserHandler supplies for the
 * user table in the query builder. The class extends NwLoadableTenantObject typed to itself and
 * holds plain getters and setters with no checks, so any value, null included, is stored as given.
 */
package net.sysaza.dataaccess.workflow;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;

@NwDataEnabled(table = "WorkList", uniqueKey = "ApprovalName")
public class WorklistDataModel extends NwLoadableTenantObject<WorklistDataModel> {
    
    public static final String TABLE_NAME = "WorkList";
    public static final BdmType TABLE_TYPE = BdmType.TENANT;
    /**
     * Ready-made (table name, BdmType.TENANT) pair, the form a query builder takes as its table
     * entry.
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleEntry<>(WorklistDataModel.TABLE_NAME, WorklistDataModel.TABLE_TYPE);

    /**
     * These key constants must match the key strings on the workflowApprovalId and approverName
     * fields, or filters built with them would name a different column.
     */
    public static final String WORKFLOW_APPROVAL_ID = "WorkflowApprovalId";
    public static final String APPROVER_NAME_KEY = "ApproverName";

    /**
     * Built once while the class is initialised, by NwDataUtils from WorklistDataModel.class.
     */
    public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(WorklistDataModel.class);

    /**
     * Each key string is the column name in the stored Document, and Document keys are
     * case-sensitive, so a change in case names a different column.
     */
    @NwDataField(key = "ApprovalContent", type = NwDataFieldType.TEXTEDITOR)
    private String approvalContent;

    @NwDataField(key = "SummarySubject", type = NwDataFieldType.TEXT)
    private String summarySubject;

    @NwDataField(key = "WorkflowCurrentState", type = NwDataFieldType.TEXT)
    private String workflowCurrentState;

    @NwDataField(key = "WorkflowCurrentStateType", type = NwDataFieldType.TEXT)
    private String workflowCurrentStateType;

    /**
     * Kept as one TEXT string, so any structure inside it has to be encoded and parsed by callers.
     */
    @NwDataField(key = "EscalationConfig", type = NwDataFieldType.TEXT)
    private String escalationConfig;

    @NwDataField(key = "ApproverDisplayName", type = NwDataFieldType.TEXT)
    private String approverDisplayName;

    /**
     * ApproverName has companion _LastName and _UserName columns, and RequestingApproval below
     * follows the same pattern.
     */
    @NwDataField(key = "ApproverName", type = NwDataFieldType.TEXT)
    private String approverName;
    
    @NwDataField(key = "ApproverName_LastName", type = NwDataFieldType.TEXT)
    private String approverNameLastName;
    
    @NwDataField(key = "ApproverName_UserName", type = NwDataFieldType.TEXT)
    private String approverNameUserName;

    @NwDataField(key = "RequestingApproval", type = NwDataFieldType.TEXT)
    private String requestingApproval;
    
    @NwDataField(key = "RequestingApproval_LastName", type = NwDataFieldType.TEXT)
    private String requestingApprovalLastName;
    
    @NwDataField(key = "RequestingApproval_UserName", type = NwDataFieldType.TEXT)
    private String requestingApprovalUserName;

    @NwDataField(key = "ApprovalEmailAddress", type = NwDataFieldType.EMAIL)
    private String approvalEmailAddress;

    @NwDataField(key = "Reason", type = NwDataFieldType.TEXTAREA)
    private String reason;

    /**
     * ID-typed, like WorkflowTransactionId, and the column that WORKFLOW_APPROVAL_ID names.
     */
    @NwDataField(key = "WorkflowApprovalId", type = NwDataFieldType.ID)
    private String workflowApprovalId;

    @NwDataField(key = "WorklistStatus", type = NwDataFieldType.TEXT)
    private String worklistStatus;

    @NwDataField(key = "WorkflowStateLookup", type = NwDataFieldType.TEXT)
    private String workflowStateLookup;

    @NwDataField(key = "WorkflowTable", type = NwDataFieldType.TEXT)
    private String workflowTable;

    @NwDataField(key = "Application", type = NwDataFieldType.TEXT)
    private String application;

    @NwDataField(key = "WorkflowTransactionId", type = NwDataFieldType.ID)
    private String workflowTransactionId;

    @NwDataField(key = "WorkflowLink", type = NwDataFieldType.LINK)
    private String workflowLink;

    @NwDataField(key = "WorkflowActivityStatus", type = NwDataFieldType.TEXT)
    private String workflowActivityStatus;

    @NwDataField(key = "ApproveReject", type = NwDataFieldType.TEXT)
    private String approveReject;

    @NwDataField(key = "ApproveRejectBulkList", type = NwDataFieldType.TEXT)
    private String approveRejectBulkList;
    
    /**
     * Typed DATE in the store but held as a String here, so its format is whatever the caller or
     * loader supplies.
     */
    @NwDataField(key= "DeletionDate", type = NwDataFieldType.DATE)
    private String deletionDate;
    
    @NwDataField(key = "ApprovalInstance", type = NwDataFieldType.TEXT)
    private String approvalInstance;

    /**
     * Amounts are TEXT and kept as Strings, so no numeric parsing, rounding or range check happens
     * in this class.
     */
    @NwDataField(key = "ApprovalInstanceAmount", type = NwDataFieldType.TEXT)
    private String approvalInstanceAmount;

    /**
     * A primitive boolean, so an unset value reads as false and is never null.
     */
    @NwDataField(key = "ApprovalRecallAllowed", type = NwDataFieldType.TRUEFALSE)
    private boolean approvalRecallAllowed;
    
    @NwDataField(key = "ApprovalAmount", type = NwDataFieldType.TEXT)
    private String approvalAmount;
    
    @NwDataField(key = "LinkedForm", type = NwDataFieldType.TEXT)
    private String linkedForm;
    
    /**
     * OBJECT-typed list of raw BSON Documents, and no shape is enforced on its entries here.
     */
    @NwDataField(key = "WorklistAuditTrail", type = NwDataFieldType.OBJECT)
    private List<Document> worklistAuditTrail;
    
    //-----------------------------------------------------------------------------------------------------
    // getters
    //-----------------------------------------------------------------------------------------------------

    public String getApprovalContent() {
        // Getters return the field as stored, which is null for any String field never set.
        return this.approvalContent;
    }

    public String getSummarySubject() {
        return this.summarySubject;
    }

    public String getWorkflowCurrentState() {
        return this.workflowCurrentState;
    }

    public String getWorkflowCurrentStateType() {
        return this.workflowCurrentStateType;
    }
    
    public String getApproverDisplayName() {
        return this.approverDisplayName;
    }

    public String getApproverName() {
        return this.approverName;
    }

    public String getRequestingApproval() {
        return this.requestingApproval;
    }

    public String getReason() {
        return this.reason;
    }

    public String getEscalationConfig() {
        return this.escalationConfig;
    }

    public String getWorkflowApprovalId() {
        return this.workflowApprovalId;
    }

    public String getWorklistStatus() {
        return this.worklistStatus;
    }

    public String getWorkflowStateLookup() {
        return this.workflowStateLookup;
    }

    public String getWorkflowTable() {
        return this.workflowTable;
    }

    public String getApplication() {
        return this.application;
    }

    public String getWorkflowTransactionId() {
        return this.workflowTransactionId;
    }

    public String getWorkflowLink() {
        return this.workflowLink;
    }

    /**
     * Unlike its neighbours this reads the field without this., which gives the same result since
     * no local shadows it.
     */
    public String getWorkflowActivityStatus() {
        return workflowActivityStatus;
    }

    public String getApproveReject() {
        return this.approveReject;
    }

    public String getApproveRejectBulkList() {
        return this.approveRejectBulkList;
    }

    public String getDeletionDate() {
        return this.deletionDate;
    }
    
    public String getApprovalInstance() {
        return approvalInstance;
    }

    public String getApprovalInstanceAmount() {
        return approvalInstanceAmount;
    }

    /**
     * A boolean getter named with get rather than is; it returns false unless set to true.
     */
    public boolean getApprovalRecallAllowed() {
        return approvalRecallAllowed;
    }
   
    public String getApprovalAmount() {
        return approvalAmount;
    }
    
    public String getLinkedForm() {
        return linkedForm;
    }
    public List<Document> getWorklistAuditTrail(){
    	// Returns the same list object that was stored, so changes made through it change this
    	// model's audit trail.
    	return worklistAuditTrail;
    }
    //-----------------------------------------------------------------------------------------------------
    // setters
    //-----------------------------------------------------------------------------------------------------
    public void setApprovalContent(String approvalContent) {
        // Setters assign directly with no validation, and passing null clears the field.
        this.approvalContent = approvalContent;
    }

    public void setSummarySubject(String subject) {
        // The parameter is named subject, but it sets the SummarySubject column.
        this.summarySubject = subject;
    }

    public void setWorkflowCurrentState(String workflowCurrentState) {
        this.workflowCurrentState = workflowCurrentState;
    }
    
    public void setWorkflowCurrentStateType(String workflowCurrentStateType) {
        this.workflowCurrentStateType = workflowCurrentStateType;
    }

    public void setEscalationConfig(String escalationConfig) {
        this.escalationConfig = escalationConfig;
    }

    /**
     * Sets only ApproverName; ApproverDisplayName and the _LastName and _UserName columns are not
     * derived from it here.
     */
    public void setApproverName(String approverName) {
        this.approverName = approverName;
    }
    
    public void setApproverDisplayName(String approverDisplayName) {
        this.approverDisplayName = approverDisplayName;
    }

    public void setRequestingApproval(String requestingApproval) {
        this.requestingApproval = requestingApproval;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setWorkflowApprovalId(String workflowApprovalId) {
        this.workflowApprovalId = workflowApprovalId;
    }

    public void setWorklistStatus(String worklistStatus) {
        this.worklistStatus = worklistStatus;
    }

    public void setWorkflowStateLookup(String workflowStateLookup) {
        this.workflowStateLookup = workflowStateLookup;
    }

    public void setWorkflowTable(String workflowTable) {
        this.workflowTable = workflowTable;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setWorkflowTransactionId(String workflowTransactionId) {
        this.workflowTransactionId = workflowTransactionId;
    }

    public void setWorkflowLink(String workflowLink) {
        this.workflowLink = workflowLink;
    }

    public void setWorkflowActivityStatus(String workflowActivityStatus) {
        this.workflowActivityStatus = workflowActivityStatus;
    }

    /**
     * Like ApproveRejectBulkList below, this is a free TEXT string, and no allowed values are
     * checked here.
     */
    public void setApproveReject(String approveReject) {
        this.approveReject = approveReject;
    }

    public void setApproveRejectBulkList(String approveRejectBulkList) {
        this.approveRejectBulkList = approveRejectBulkList;
    }
    
    public void setDeletionDate(String deletionDate) {
        this.deletionDate = deletionDate;
    }

    public void setApprovalInstance(String approvalInstance) {
        this.approvalInstance = approvalInstance;
    }

    /**
     * The parameter is named amount, but it sets ApprovalInstanceAmount, not ApprovalAmount.
     */
    public void setApprovalInstanceAmount(String amount) {
        this.approvalInstanceAmount = amount;
    }

    /**
     * Stored as a primitive, so there is no "unset" state distinct from false.
     */
    public void setApprovalRecallAllowed(boolean approvalRecallAllowed) {
        this.approvalRecallAllowed = approvalRecallAllowed;
    }
    
    public void setApprovalAmount(String approvalAmount) {
        this.approvalAmount = approvalAmount;
    }
    
    public void setLinkedForm(String linkedForm) {
        this.linkedForm = linkedForm;
    }

    public void setWorklistAuditTrail(List<Document> worklistAuditTrail) {
        // Keeps the caller's list reference rather than a copy, so later edits to that list show
        // up in this model.
        this.worklistAuditTrail = worklistAuditTrail;
    }
 }
