/*
 * Maps one row of the UserOutOfOfficeState table, kept unique by WorkflowUser, to fields recording
 * whether the user is out of office, whether delegate reassignment is allowed, and who the default
 * delegate is. The field type map and the table entry are static constants shared by every
 * instance.
 */
package net.sysaza.dataaccess.workflow;

import java.util.AbstractMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableTenantCoreObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

@NwDataEnabled(table = "UserOutOfOfficeState", uniqueKey = "WorkflowUser")
public class UserOutOfOfficeState extends NwLoadableTenantCoreObject<UserOutOfOfficeState>{

    /**
     * Computed once, when the class loads, from this class by NwDataUtils.
     */
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
            NwDataUtils.getFieldsTypeMap(UserOutOfOfficeState.class);

    /**
     * Pairs the table name with the TENANTCORE database type, in the Map.Entry shape that
     * NwComparisonUtilities takes as its tableEntry.
     */
    protected static final Map.Entry<String, BdmType> TABLE_ENTRY =
        new AbstractMap.SimpleEntry<>("UserOutOfOfficeState", BdmType.TENANTCORE);

    @NwDataField(key = "WorkflowUser", type = NwDataFieldType.TEXT)
    private String workflowUser;
    /**
     * The two TrueFalse fields are primitive booleans, so they read false until set.
     */
    @NwDataField(key = "OutOfOffice", type = NwDataFieldType.TRUEFALSE)
    private boolean outOfOffice;
    @NwDataField(key = "AllowDelegateReassignment", type = NwDataFieldType.TRUEFALSE)
    private boolean allowDelegateReassignment;
    @NwDataField(key = "DefaultDelegate", type = NwDataFieldType.TEXT)
    private String defaultDelegate;

    public String getWorkflowUser() {
        return workflowUser;
    }

    /**
     * Returns outOfOffice despite the shorter method name; setOutOffice is its matching setter.
     */
    public boolean getOutOffice() {
        return outOfOffice;
    }

    public boolean getAllowDelegateReassignment() {
        return allowDelegateReassignment;
    }

    public String getDefaultDelegate() {
        return defaultDelegate;
    }

    public void setWorkflowUser(String workflowUser) {
        this.workflowUser = workflowUser;
    }

    public void setOutOffice(boolean outOfOffice) {
        this.outOfOffice = outOfOffice;
    }

    public void setAllowDelegateReassignment(boolean allowDelegateReassignment) {
        this.allowDelegateReassignment = allowDelegateReassignment;
    }

    public void setDefaultDelegate(String defaultDelegate) {
        this.defaultDelegate = defaultDelegate;
    }
}
