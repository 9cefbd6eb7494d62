/*
 * Holds one approval definition as a tenant core admin record in the Approvals table, with
 * ApprovalName as its unique key. Each private field's NwDataField annotation binds it to a stored
 * document key and a data type. The annotation keys, not the Java field names, decide what is read
 * and written. The public getters and setters only read and write those fields. The static
 * constants give other code the table name, its BdmType and some key strings without repeating the
 * literals. Apart from getDaysBeforeDeletion, no accessor changes or checks a value.
 */
package net.sysaza.dataaccess.workflow.approvals;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.WorkflowNotificationType;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

/**
 * The table and unique key here are literals that must stay equal to TABLE_NAME and NAME_KEY.
 * Renaming one without the other would leave the mapped record and the constants pointing at
 * different names.
 */
@NwDataEnabled(
        table = "Approvals",
        uniqueKey = "ApprovalName"
)
public class ApprovalDefinition extends NwLoadableTenantCoreAdminObject<ApprovalDefinition> {

    public final static String TABLE_NAME = "Approvals";
    public final static BdmType TABLE_TYPE = BdmType.TENANTCOREADMIN;
    /**
     * Pairs the table name with its BdmType so both travel as one value. Map.entry rejects a null
     * key or value and returns an unmodifiable entry.
     */
    public final static Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);
    public final static String NAME_KEY = "ApprovalName";
    /**
     * Same text as the key on approvalUserList's annotation, so a lookup by this constant reaches
     * that stored field.
     */
    public final static String APPROVAL_USERS_LIST = "ApprovalUserList";
    public final static String USER_NAME_FOR_APPROVAL = "UserNameForApproval";

    /**
     * Uses NAME_KEY so the field key and the class annotation's uniqueKey are one string. This
     * value identifies the definition within the table.
     */
    @NwDataField(key = ApprovalDefinition.NAME_KEY, type = NwDataFieldType.TEXT)
    private String approvalName;
    /**
     * Each element is a raw BSON Document, so this class does not check the structure of list
     * entries. Callers read their keys directly.
     */
    @NwDataField(key = "ApprovalUserList", type = NwDataFieldType.OBJECT)
    private List<Document> approvalUserList;
    @NwDataField(key = "ApprovalRoles", type = NwDataFieldType.OBJECT)
    private List<Document> approvalRoles;
    @NwDataField(key = "MigrationAudit", type = NwDataFieldType.OBJECT)
    private List<Document> migrationAudit;
    @NwDataField(key = "ApprovalDescription", type = NwDataFieldType.TEXT)
    private String approvalDescription;
    @NwDataField(key = "ApprovalFriendlyName", type = NwDataFieldType.TEXT)
    private String approvalFriendlyName;
    @NwDataField(key = "ApprovalType", type = NwDataFieldType.TEXT)
    private String approvalType;
    @NwDataField(key = "ApprovalContent", type = NwDataFieldType.TEXTEDITOR)
    private String approvalContent;
    @NwDataField(key = "ApprovalWorkflowName", type = NwDataFieldType.TEXT)
    private String approvalWorkflowName;
    @NwDataField(key = "Application", type = NwDataFieldType.TEXT)
    private String application;
    @NwDataField(key = "AppSettingName", type = NwDataFieldType.TEXT)
    private String appSettingName;
    @NwDataField(key = "SummarySubject", type = NwDataFieldType.TEXT)
    private String summarySubject;
    /**
     * Kept as free text rather than the ApprovalAmount enum, so a stored value that matches none
     * of its constants still loads into this field.
     */
    @NwDataField(key = "ApprovalAmount", type = NwDataFieldType.TEXT)
    private String approvalAmount;
    @NwDataField(key = "LogicBlockLookup", type = NwDataFieldType.TEXT)
    private String logicBlockLookup;
    /**
     * The field is typed as the WorkflowNotificationType enum while the annotation declares TEXT,
     * so the stored text is expected to name one of the enum's constants.
     */
    @NwDataField(key = "WorkflowNotificationType", type = NwDataFieldType.TEXT)
    private WorkflowNotificationType workflowNotificationType;
    @NwDataField(key = "znwSparseOwner", type = NwDataFieldType.TEXT)
    private String znwSparseOwner;
    /**
     * Boxed so an absent value stays null; getDaysBeforeDeletion turns that null into 0.
     */
    @NwDataField(key = "DaysBeforeDeletion", type = NwDataFieldType.NUMBER)
    private Integer daysBeforeDeletion;
    @NwDataField(key = "DisplayedTitle", type = NwDataFieldType.TEXT)
    private String displayedTitle;
    /**
     * This and the other TRUEFALSE fields are primitive booleans, so any of them that is never
     * assigned reads false.
     */
    @NwDataField(key = "Deprecate", type = NwDataFieldType.TRUEFALSE)
    private boolean deprecate;
    @NwDataField(key = "DeprecatedWith", type = NwDataFieldType.TEXT)
    private String deprecatedWith;
    @NwDataField(key = "ReleasedWith", type = NwDataFieldType.TEXT)
    private String releasedWith;
    @NwDataField(key = "ObjectStatus", type = NwDataFieldType.TEXT)
    private String objectStatus;
    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
    private String systemGroup;
    @NwDataField(key = "ObjectStamp", type = NwDataFieldType.TEXT)
    private String objectStamp;
    @NwDataField(key = "PreventSelfApproval", type = NwDataFieldType.TRUEFALSE)
    private boolean preventSelfApproval;
    @NwDataField(key = "PreventCreatedByUser", type = NwDataFieldType.TRUEFALSE)
    private boolean preventCreatedByUser;
    @NwDataField(key = "PreventAllModifiersApproval", type = NwDataFieldType.TRUEFALSE)
    private boolean preventAllModifiersApproval;
    @NwDataField(key = "ApprovalDecision", type = NwDataFieldType.TEXT)
    private String approvalDecision;
    @NwDataField(key = "ReplyToEmailDataItemLookup", type = NwDataFieldType.TEXT)
    private String replyToEmailDataItemLookup;
    @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
    private String productModule;

    @NwDataField(key = "EnableDelegation", type = NwDataFieldType.TRUEFALSE)
    private boolean enableDelegation;
    /**
     * This field and approvalTimeUntilReminder are the only fields in this class that set
     * MismatchMode.ATTEMPT_CONVERSION instead of the annotation's default mismatch mode.
     */
    @NwDataField(key = "ApprovalReminderFrequency", type = NwDataFieldType.TEXT, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String approvalReminderFrequency;
    /**
     * A TIME field held as a boxed Long, so it is null when absent instead of reading 0.
     */
    @NwDataField(key = "ApprovalTimeUntilReminder", type = NwDataFieldType.TIME, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long approvalTimeUntilReminder;
    @NwDataField(key = "ApprovalRequestBusinessEvent", type = NwDataFieldType.TEXT)
    private String approvalRequestBusinessEvent;
    @NwDataField(key = "ApprovalReminderBusinessEvent", type = NwDataFieldType.TEXT)
    private String approvalReminderBusinessEvent;

    /**
     *
     *  Getter Methods
     *
     */

    public String getApprovalName() { return this.approvalName;}

    /**
     * Returns the stored list itself, not a copy, so changes made through it reach this object.
     */
    public List<Document> getApprovalUserList() { return this.approvalUserList;}

    public List<Document> getApprovalRolest() { return this.approvalRoles;}

    public List<Document> getMigrationAudit() { return this.migrationAudit;}

    public String getApprovalDescription() { return this.approvalDescription;}

    public String getApprovalFriendlyName() {return this.approvalFriendlyName;}

    public String getApprovalType() {return this.approvalType;}

    public String getApprovalContent() {return this.approvalContent;}

    public String getApprovalWorkflowName() {return this.approvalWorkflowName;}

    public String getApplication() {return this.application;}

    public String getAppSettingName() {return this.appSettingName;}

    public String getSummarySubject() {return this.summarySubject;}

    public String getApprovalAmount() {return this.approvalAmount;}

    public String getLogicBlockLookup() {return this.logicBlockLookup;}

    public WorkflowNotificationType getWorkflowNotificationType() {return this.workflowNotificationType;}

    /**
     * Maps a missing value to 0. With daysBeforeDeletion null the result is 0, and with 30 it is
     * 30, so callers never receive null.
     */
    public Integer getDaysBeforeDeletion() {return this.daysBeforeDeletion == null ? 0 : this.daysBeforeDeletion;}

    public String getDisplayedTitle(){return this.displayedTitle;}

    public boolean getDeprecate() {return this.deprecate;}

    public String getDeprecatedWith() {return this.deprecatedWith;}

    public String getReleasedWith() {return this.releasedWith;}

    public String getznwSparseOwner() {return this.znwSparseOwner;}

    public String getObjectStatus(){return this.objectStatus;}

    public String getSystemGroup(){return this.systemGroup;}

    public String getObjectStamp(){return this.objectStamp;}

    public boolean getPreventSelfApproval(){return this.preventSelfApproval;}

    public boolean getPreventAllModifiersApproval(){return this.preventAllModifiersApproval;}

    public boolean getPreventCreatedByUser(){return this.preventCreatedByUser;}

    public String getApprovalRequestBusinessEvent() {
        return approvalRequestBusinessEvent;
    }

    public String getApprovalReminderBusinessEvent() {
        return approvalReminderBusinessEvent;
    }

    public String getApprovalDecision(){return this.approvalDecision;}

    public String getReplyToEmailDataItemLookup(){return this.replyToEmailDataItemLookup;}

    public String getProductModule(){return this.productModule;}

    public boolean getEnableDelegation() {return this.enableDelegation;}

    public String getApprovalReminderFrequency() {return this.approvalReminderFrequency;}

    public Long getApprovalTimeUntilReminder() {return this.approvalTimeUntilReminder;}

    /**
     *
     * Setter Methods
     *
     */

    public void setApprovalName(String approvalName){this.approvalName = approvalName;}

    /**
     * Stores the caller's list by reference, so later edits to that list change this definition as
     * well.
     */
    public void setApprovalUserList(List<Document> approvalUserList) {this.approvalUserList = approvalUserList;}

    public void setApprovalRoles(List<Document> approvalRoles) {this.approvalRoles = approvalRoles;}

    public void setMigrationAudit(List<Document> migrationAudit) {this.migrationAudit = migrationAudit;}

    public void setApprovalDescription(String approvalDescription) {this.approvalDescription = approvalDescription;}

    public void setApprovalFriendlyName(String approvalFriendlyName) {this.approvalFriendlyName = approvalFriendlyName;}

    public void setApprovalType(String approvalType) {this.approvalType = approvalType;}

    public void setApprovalContent(String approvalContent) {this.approvalContent = approvalContent;}

    public void setApprovalWorkflowName(String approvalWorkflowName) {this.approvalWorkflowName = approvalWorkflowName;}

    public void setApplication(String application) {this.application = application;}

    public void setAppSettingName(String appSettingName) {this.appSettingName = appSettingName;}

    public void setSummarySubject(String summarySubject) {this.summarySubject = summarySubject;}

    public void setApprovalAmount(String approvalAmount) {this.approvalAmount = approvalAmount;}

    public void setLogicBlockLookup(String logicBlockLookup) {this.logicBlockLookup = logicBlockLookup;}

    public void setWorkflowNotificationType(WorkflowNotificationType workflowNotificationType) {this.workflowNotificationType = workflowNotificationType;}

    /**
     * Accepts null, which getDaysBeforeDeletion then reports as 0.
     */
    public void setDaysBeforeDeletion(Integer daysBeforeDeletion) {this.daysBeforeDeletion = daysBeforeDeletion;}

    public void setDisplayedTitle(String displayedTitle){this.displayedTitle = displayedTitle;}

    public void setDeprecate(boolean deprecate) {this.deprecate = deprecate;}

    public void setDeprecatedWith(String deprecatedWith) {this.deprecatedWith = deprecatedWith;}

    public void setReleasedWith(String releasedWith) {this.releasedWith = releasedWith;}

    public void setznwSparseOwner(String znwSparseOwner) {this.znwSparseOwner = znwSparseOwner;}

    public void setObjectStatus(String objectStatus){this.objectStatus = objectStatus;}

    public void setSystemGroup(String systemGroup){this.systemGroup = systemGroup;}

    public void setObjectStamp(String objectStamp){this.objectStamp = objectStamp;}

    public void setPreventSelfApproval(boolean preventSelfApproval){this.preventSelfApproval = preventSelfApproval;}

    public void setApprovalDecision(String approvalDecision){this.approvalDecision = approvalDecision;}

    public void setReplyToEmailDataItemLookup(String replyToEmailDataItemLookup){this.replyToEmailDataItemLookup = replyToEmailDataItemLookup;}

    public void setProductModule(String productModule){this.productModule = productModule;}

    public void setPreventCreatedByUser(boolean preventCreatedByUser){this.preventCreatedByUser = preventCreatedByUser;}

    public void setEnableDelegation(boolean enableDelegation) {this.enableDelegation = enableDelegation;}

    /**
     * Null is accepted and clears the reminder time; no range check is made.
     */
    public void setApprovalTimeUntilReminder(Long approvalTimeUntilReminder) {this.approvalTimeUntilReminder = approvalTimeUntilReminder;}

    public void setApprovalReminderFrequency(String approvalReminderFrequency) {this.approvalReminderFrequency = approvalReminderFrequency;}
}
