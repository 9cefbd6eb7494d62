/*
 * Holds a table schema's archiving settings, which GroupArchiveValidator fills from a TableSchemas
 * document. ArchiveConfigValidator checks a request against it: same group, archiving allowed,
 * matching workflow state and type when set here, and filters matched by position.
 */
package net.sysaza.dataaccess.archiving.nwdataenabled;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class TableArchiveConfigRecord {
    @NwDataField(key = "AllowArchiving")
    private boolean allowArchiving;
    @NwDataField(key = "AllowAdditionalFilters")
    private boolean allowAdditionalFilters;
    @NwDataField(key = "ArchiveWorkflowState")
    private String workflowState;
    @NwDataField(key = "ArchiveWorkflowStateType")
    private String workflowStateType;

    @NwDataField(key = "ArchiveGroup")
    private String archiveGroup;

    // This is an array of records of type TableFilterCriteriaEntry
    @NwDataField(key = "ArchiveFilterCriteria")
    private List<TableFilterCriteriaEntry> filterCriteria = new ArrayList<TableFilterCriteriaEntry>();

    public TableArchiveConfigRecord()
    {
        
    }
    
    public boolean isAllowArchiving() {
        return allowArchiving;
    }

    public boolean isAllowAdditionalFilters() {
        return allowAdditionalFilters;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public String getWorkflowStateType() {
        return workflowStateType;
    }

    public List<TableFilterCriteriaEntry> getFilterCriteria() {
        return filterCriteria;
    }

    public String getArchiveGroup() {
        return archiveGroup;
    }
    
}
