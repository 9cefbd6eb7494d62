/*
 * Holds one filter condition configured on a table. Unlike the request-side entry, its value is
 * optional, and a missing or null inner value lets any request value pass.
 */
package net.sysaza.dataaccess.archiving.nwdataenabled;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class TableFilterCriteriaEntry {
    
    @NwDataField(key = "DataItem", required = true)
    private String dataItem;
    
    @NwDataField(key = "ArchiveComparisonOperator", required = true)
    private ComparisonOperator comparitor;
    
    /**
     * Compared with equals on the inner values only when both this object and its inner value are
     * non-null.
     */
    @NwDataField(key = "ArchiveValue")
    private NwChameleonObject value;

    public TableFilterCriteriaEntry()
    {
        
    }
    
    public String getDataItem() {
        return dataItem;
    }
    
    public ComparisonOperator getComparitor() {
        return comparitor;
    }
    
    public NwChameleonObject getValue() {
        return value;
    }
    
}
