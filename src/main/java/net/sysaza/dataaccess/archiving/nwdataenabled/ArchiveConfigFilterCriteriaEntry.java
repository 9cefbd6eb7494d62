/*
 * Holds one filter condition of an archive request: a data item, a comparison operator and a
 * value. ArchiveConfigValidator compares it by list position with the table's entry.
 */
package net.sysaza.dataaccess.archiving.nwdataenabled;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class ArchiveConfigFilterCriteriaEntry {
   @NwDataField(key = "DataItem", required = true)
   private String dataItem;
   @NwDataField(key = "ArchiveComparisonOperator", required = true)
   private ComparisonOperator comparitor;
   @NwDataField(key = "ArchiveValue", required = true)
   private NwChameleonObject value;
   
   public ArchiveConfigFilterCriteriaEntry()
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
