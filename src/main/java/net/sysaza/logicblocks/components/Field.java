/*
 * Describes a value bound to one data item of a named data source, and lets it copy that value to
 * and from the source's DSN obtained from a LogicBlockDSNProvider. getFieldName builds a readable
 * path, for example source "Orders", table "ord" and item "total" give "Orders(ord).total".
 */
package net.sysaza.logicblocks.components;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface which represents a field which is from a data source.
 */
public interface Field {

  String getDocSourceName();

  String getTableName();

  String getDataItemName();

  Object getValue() throws NwSysLBRunTimeException;

  default String getFieldName() {
    return String.join(".", (getDocSourceName() + "(" + getTableName() + ")"), getDataItemName());
  }

  void setValue(Object value) throws NwSysLBRunTimeException;

  default void updateDataSourceFromField(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {

    String dsName = getDocSourceName();
    // Sources whose names begin with either prefix are left as they are: no DSN lookup, write or
    // dirty flag happens for them.
    if (!StringUtils.startsWithAny(dsName,
        new CharSequence[] { "NW_BulkUpdate_", "NW_QueueBGLB_" })) {
      LogicBlockDSN dsn = dsnProvider.getDSN(dsName);
      dsn.put(getDataItemName(), getValue());
      // The DSN is flagged as changed only after the value has been put.
      dsn.setDirty(true);
    }
  }

  default void setFieldValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
    // When the DSN has no data document, setValue is not called and the field keeps its current
    // value. The DSN is looked up twice.
    if (dsnProvider.getDSN(this.getDocSourceName()).getDataDocument() != null) {
      setValue(dsnProvider.getDSN(this.getDocSourceName()).getDataDocument().get(getDataItemName()));
    }
  }
}
