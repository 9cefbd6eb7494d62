/*
 * Exposes a key-value map as a planner-type DSN, and reads and writes fields directly in that map.
 * The map comes from the constructor or from setPlannerData and is kept as the same reference, so
 * a value stored through put is visible to any other holder of that map. Field accessors first
 * call checkIfNull, which throws DSN_NO_DATA while no map is set, whereas isEmpty, getDataDocument
 * and getNwId answer with null or true instead.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBDSNException;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogicBlockDSNPlanner extends LogicBlockDSN {

  // ****************************************************************************************************
  // *
  // * Attributes
  // *

  private Map<String, Object> data;

  // ****************************************************************************************************
  // *
  // * Constructors
  // *

  public LogicBlockDSNPlanner(final String tableSchema, final String docSourceName)
      throws NwException {
    super(tableSchema, docSourceName, DSNType.PLANNER);
  }

  public LogicBlockDSNPlanner(final String tableSchema, final String docSourceName,
      final Map<String, Object> dataMap) throws NwException {
    super(tableSchema, docSourceName, DSNType.PLANNER);
    this.data = dataMap;
  }

  /**
   * Lets subclasses pass their own DSNType; the map stays null until setPlannerData is called.
   */
  protected LogicBlockDSNPlanner(final String tableSchema, final String docSourceName, DSNType dsnType)
      throws NwException {
    super(tableSchema, docSourceName, dsnType);
  }

  // ****************************************************************************************************
  // *
  // * Setter / Getter
  // *

  public void setPlannerData(final Map<String, Object> data) {
    this.data = data;
  }

  public Map<String, Object> getPlannerData() {
    return this.data;
  }

  // ****************************************************************************************************
  // *
  // * Public Interfaces
  // *

  @Override
  public String getString(String fieldName) throws NwSysLBRunTimeException {

    checkIfNull();

    // A missing key and a key mapped to null both give null; a stored Integer 5, for example,
    // throws NO_STRING.
    if (this.data.get(fieldName) == null) {
      return null;
    } else if (this.data.get(fieldName) instanceof String) {
      return (String) this.data.get(fieldName);
    } else {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.NO_STRING, this.getDocSourceName(),
          fieldName);
    }
  }

  @Override
  public void put(String fieldName, Object value) throws NwSysLBRunTimeException {

    checkIfNull();

    this.data.put(fieldName, value);
  }

  private void checkIfNull() throws NwSysLBRunTimeException {

    if (this.data == null) {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_NO_DATA,
          this.getDocSourceName());
    }
  }

  @Override
  public Object get(String fieldName) throws NwException {
    checkIfNull();

    return this.data.get(fieldName);
  }

  @Override
  public boolean getBoolean(String fieldName) throws NwException {
    checkIfNull();

    // An absent or null value reads as false, so a caller cannot tell an unset flag from an
    // explicit false.
    if (this.data.get(fieldName) == null) {
      return false;
    } else if (this.data.get(fieldName) instanceof Boolean) {
      return (Boolean) this.data.get(fieldName);
    } else {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.NO_BOOLEAN, this.getDocSourceName(),
          fieldName);
    }
  }

  @Override
  public List<Document> getListOfDocuments(final String fieldName) throws NwException {

    checkIfNull();

    final Object subTableObject = this.data.get(fieldName);

    if (subTableObject == null) {
      // A new empty list is returned on each call and is not stored, so adding to it leaves the
      // map unchanged.
      return new ArrayList<Document>();
    } else if (subTableObject instanceof List) {
      // Only the List type is checked, not its elements, so a list holding other objects passes
      // here and fails only when an element is used as a Document.
      return (List<Document>) subTableObject;
    } else {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_LIST, fieldName);
    }
  }

  @Override
  public boolean isEmpty() throws NwException {
    // Empty means that no map is set; a map with zero entries still counts as not empty.
    return this.data == null;
  }

  @Override
  public Document getDataDocument() {
    return this.data == null ? null : new Document(this.data);
  }

  @Override
  @LogicBlocks
  public @Nullable String getNwId() {
    final String result;
    if (this.data == null) {
      result = null;
    } else {
      final Object nwId = this.data.get("nwId");
      // A non-String nwId, such as a number, yields null rather than being converted.
      if (nwId instanceof String) {
        result = nwId.toString();
      } else {
        result = null;
      }
    }
    return result;
  }
}
