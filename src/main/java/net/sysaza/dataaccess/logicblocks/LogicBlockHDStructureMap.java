/*
 * Keeps logic block HD structures keyed by structure name and looks them up either by that name or
 * by the HD table schema name each structure reports. Lookup by name throws when nothing is found,
 * while lookup by table scans every entry and returns null when nothing matches.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockHDStructureMap {

  protected Map<String, LogicBlockHDStructure> hdStructures = new HashMap<>();

  public Map<String, LogicBlockHDStructure> getHdStructures() {
    return hdStructures;
  }

  public void setHdStructures(Map<String, LogicBlockHDStructure> hdStructures) {
    this.hdStructures = hdStructures;
  }

  public void addHdStructure(String hdStructName, LogicBlockHDStructure value) {
    hdStructures.put(hdStructName, value);
  }

  /**
   * Throws NULL_HD_STRUCTURE both when the name is absent and when it maps to null, so
   * containsHdStructure can be true for a name this method rejects.
   */
  public @NonNull LogicBlockHDStructure getHdStructure(String hdStructName)
      throws NwSysLBRunTimeException {
    final LogicBlockHDStructure temp = hdStructures.get(hdStructName);

    if (temp == null) {
      throw new NwSysLBRunTimeException(
          NwSysLBRunTimeException.ErrorCode.NULL_HD_STRUCTURE,
          hdStructName);
    } else {
      return temp;
    }
  }

  public boolean containsHdStructure(String hdStructName) {
    return hdStructures.containsKey(hdStructName);
  }

  /**
   * Matches the table name case-insensitively and returns the first match in HashMap iteration
   * order, which is unspecified if several structures share a table. Every stored value must be
   * non-null here, since each one is dereferenced during the scan.
   */
  public LogicBlockHDStructure getHdStructureByHDTable(String hdTableName) throws NwSysLBRunTimeException {

    final Iterator<Map.Entry<String, LogicBlockHDStructure>> it
        = hdStructures.entrySet().iterator();

    LogicBlockHDStructure hdStruct;

    while (it.hasNext()) {
      Map.Entry<String, LogicBlockHDStructure> pair = it.next();
      hdStruct = pair.getValue();

      if (hdStruct.getHdTableSchemaName().equalsIgnoreCase(hdTableName)) {
        return getHdStructure(pair.getKey());
      }
    }

    return null;
  }

  public boolean containsHdStructureByHDTable(String hdTableName) {

    final Iterator<Map.Entry<String, LogicBlockHDStructure>> it
        = hdStructures.entrySet().iterator();

    LogicBlockHDStructure hdStruct;

    while (it.hasNext()) {
      Map.Entry<String, LogicBlockHDStructure> pair = it.next();
      hdStruct = pair.getValue();

      if (hdStruct.getHdTableSchemaName().equalsIgnoreCase(hdTableName)) {
        return true;
      }
    }

    return false;
  }

}
