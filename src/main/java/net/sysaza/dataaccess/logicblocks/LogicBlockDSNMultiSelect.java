package net.sysaza.dataaccess.logicblocks;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBDSNException;
import net.sysaza.utilities.exceptions.NwException;

/**
 * DSN for a multi-select child whose parent holds the selection in parentMultiSelectFieldName.
 */
public class LogicBlockDSNMultiSelect extends LogicBlockDSNDocument {

  private String parentMultiSelectFieldName;

  private String parentLookupName;

  /**
   * Instantiates a new logic block DSN Multi Select.
   *
   * @param tableSchema  The table name that this document belongs to
   * @param docSourceName The name of the document source
   *
   * @throws NwException exception thrown
   */
  public LogicBlockDSNMultiSelect(String tableSchema, String docSourceName,
      String parentMultiSelectFieldName, String parentLookupName)
      throws NwException {
    super(tableSchema, docSourceName, DSNType.MULTISELCT);
    // The field name is required, but the lookup name may be null or empty.
    if (parentMultiSelectFieldName == null || parentMultiSelectFieldName.isEmpty()) {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.NO_MULTISELECT_FIELDNAME, tableSchema, docSourceName);
    }
    this.parentMultiSelectFieldName = parentMultiSelectFieldName;
    this.parentLookupName = parentLookupName;
  }

  public String getMultiSelectFieldName() {
    return parentMultiSelectFieldName;
  }

  public String getLookupName() {
    return parentLookupName;
  }

}
