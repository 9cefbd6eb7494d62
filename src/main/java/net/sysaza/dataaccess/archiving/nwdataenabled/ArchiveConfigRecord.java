/*
 * Describes one archive request for a table: the schema name, optional workflow state and type,
 * ordered filter conditions and an archive group. GroupArchiveValidator looks up the table by
 * getTable(), and ArchiveConfigValidator checks the rest against it.
 */
package net.sysaza.dataaccess.archiving.nwdataenabled;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class ArchiveConfigRecord {
    @NwDataField(key = "TableSchema", required = true)
    private String table;
    @NwDataField(key = "ArchiveWorkflowState")
    private String workflowState;
    @NwDataField(key = "ArchiveWorkflowStateType")
    private String workflowStateType;
    @NwDataField(key = "ArchiveConfigFilterCriteria")
    private List<ArchiveConfigFilterCriteriaEntry> filterCriteria = new ArrayList<ArchiveConfigFilterCriteriaEntry>();
    /**
     * Has no data key and is set through setArchiveGroup; the validator requires it to equal the
     * table's group, with two nulls counting as equal.
     */
    private String archiveGroup;
    
    public ArchiveConfigRecord(){
        
    }
    
    public String getTable() {
        return table;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public String getWorkflowStateType() {
        return workflowStateType;
    }

    public List<ArchiveConfigFilterCriteriaEntry> getFilterCriteria() {
        return filterCriteria;
    }

    public String getArchiveGroup() {
        return archiveGroup;
    }
    
    public void setArchiveGroup(String archiveGroup) {
        this.archiveGroup = archiveGroup;
    }
}
