package net.sysaza.dataaccess.logicblocks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class provides access to the temporarily generated DSNs
 */
public class LogicBlockDSNProvider {

  // ****************************************************************************************************
  // *
  // * Attributes
  // *

  private final Map<String, LogicBlockDSN> logicBlockDSNs;

  // ****************************************************************************************************
  // *
  // * Public Interfaces
  // *

  /**
   *
   * This method add an DSN to the provider
   *
   * @param dsnName DSN name
   * @param logicBlockDSN - DSN
   * @throws NwSysLBRunTimeException - If the method is called with a missing DSN name
   */
  public void putDSN(final String dsnName, final LogicBlockDSN logicBlockDSN)
      throws NwSysLBRunTimeException {
    // A null DSN is accepted and stored, and an existing name is silently replaced.
    if (dsnName != null) {
      this.logicBlockDSNs.put(dsnName, logicBlockDSN);
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_PUT);
    }
  }

  /**
   *
   * This method returns a DSN object for the given DSN name. If the DSN name is not found in the
   * Map or null, an exception will be thrown.
   * 
   * @param dsnName - DSN Name
   * @return - The present DSN object. !!! Note, the object is NOT a copy, each change will impact
   *         the content of the DSN!!!
   * @throws NwSysLBRunTimeException - If the DSN name is missing, an exception will be thrown.
   */
  @LogicBlocks
  public @NonNull LogicBlockDSN getDSN(@Nullable final String dsnName)
      throws NwSysLBRunTimeException {
    // Both a null name and a name with no entry throw, so callers never see null; use
    // getNullableDSN to probe instead.
    if (dsnName != null) {
      final LogicBlockDSN dsn = this.logicBlockDSNs.get(dsnName);
      if (dsn != null) {
        return dsn;
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN, dsnName);
      }
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_GET);
    }
  }

  /**
   * Null tolerant version of {@link #getDSN(String)}.
   * 
   * @param dsnName - The name of the DSN
   * @return null if there is no DSN for the given name.
   */
  @Nullable LogicBlockDSN getNullableDSN(@Nullable final String dsnName) {
    final LogicBlockDSN result;

    if (dsnName != null) {
      result = this.logicBlockDSNs.get(dsnName);
    } else {
      result = null;
    }
    return result;
  }

  /**
   * 
   * This method returns a LogicBlockDSNPlanner. Null is never returned. If the DSN name is wrong,
   * or the DSN does not fit an exception will be thrown.
   *
   * @param dsnName - The name of the DSN
   * @return - LogicBlockDSNPlanner object, Null is never returned
   * @throws NwSysLBRunTimeException- If no DSN is found for the given DSN name, or the wrong type
   *         of DSN an Exception will be thrown.
   */
  public @NonNull LogicBlockDSNPlanner getPlannerDSN(final String dsnName)
      throws NwSysLBRunTimeException {
    if (dsnName != null) {
      // getDSN throws MISSING_DSN for unknown names, so the wrong-type error below is raised only
      // for DSNs that exist. The lookup runs twice, and both runs see the same map entry.
      if (getDSN(dsnName) instanceof LogicBlockDSNPlanner) {
        return (LogicBlockDSNPlanner) getDSN(dsnName);
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_WRONG_TYPE, "Planner",
            dsnName);
      }
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_GET);
    }
  }

  /**
   * 
   * This method returns a LogicBlockDSNDocument. Null is never returned. If the DSN name is wrong,
   * or the DSN does not fit an exception will be thrown.
   *
   * @param dsnName - The name of the DSN
   * @return - LogicBlockDSNDocument object, Null is never returned
   * @throws NwSysLBRunTimeException- If no DSN is found for the given DSN name, or the wrong type
   *         of DSN an Exception will be thrown.
   */
  public @NonNull LogicBlockDSNDocument getDocumentDSN(final String dsnName)
      throws NwSysLBRunTimeException {
    if (dsnName != null) {
      // Subtable and temp table DSNs extend the document DSN, so they also pass this check.
      if (getDSN(dsnName) instanceof LogicBlockDSNDocument) {
        return (LogicBlockDSNDocument) getDSN(dsnName);
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_WRONG_TYPE, "Document",
            dsnName);
      }
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_GET);
    }
  }

  /**
   * 
   * This method returns a LogicBlockDSNTempTable. Null is never returned. If the DSN name is wrong,
   * or the DSN does not fit an exception will be thrown.
   *
   * @param dsnName - The name of the DSN
   * @return - LogicBlockDSNTempTable object, Null is never returned
   * @throws NwSysLBRunTimeException- If no DSN is found for the given DSN name, or the wrong type
   *         of DSN an Exception will be thrown.
   */
  public @NonNull LogicBlockDSNTempTable getTempTableDSN(final String dsnName)
      throws NwSysLBRunTimeException {
    if (dsnName != null) {
      if (getDSN(dsnName) instanceof LogicBlockDSNTempTable) {
        return (LogicBlockDSNTempTable) getDSN(dsnName);
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_WRONG_TYPE, "Temp Table",
            dsnName);
      }
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_GET);
    }
  }

  /**
   * 
   * This method returns a LogicBlockDSNMultiSelect. Null is never returned. If the DSN name is
   * wrong, or the DSN does not fit an exception will be thrown.
   *
   * @param dsnName - The name of the DSN
   * @return - LogicBlockDSNMultiSelect object, Null is never returned
   * @throws NwSysLBRunTimeException- If no DSN is found for the given DSN name, or the wrong type
   *         of DSN an Exception will be thrown.
   */
  public @NonNull LogicBlockDSNMultiSelect getMultiSelectDSN(final String dsnName)
      throws NwSysLBRunTimeException {
    if (dsnName != null) {
      if (getDSN(dsnName) instanceof LogicBlockDSNMultiSelect) {
        return (LogicBlockDSNMultiSelect) getDSN(dsnName);
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_WRONG_TYPE, "Multi Select",
            dsnName);
      }
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_GET);
    }
  }

  /**
   * 
   * This method returns a LogicBlockDSNSubtable. Null is never returned. If the DSN name is wrong,
   * or the DSN does not fit an exception will be thrown.
   *
   * @param dsnName - The name of the DSN
   * @return - LogicBlockDSNSubtable object, Null is never returned
   * @throws NwSysLBRunTimeException- If no DSN is found for the given DSN name, or the wrong type
   *         of DSN an Exception will be thrown.
   */
  public @NonNull LogicBlockDSNSubtable getSubtableDSN(final String dsnName)
      throws NwSysLBRunTimeException {
    if (dsnName != null) {
      if (getDSN(dsnName) instanceof LogicBlockDSNSubtable) {
        return (LogicBlockDSNSubtable) getDSN(dsnName);
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_WRONG_TYPE, "Sub Table",
            dsnName);
      }
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_GET);
    }
  }

  /**
   *
   * This method returns the names of all DSNs. The return is a Set of Strings and this set can also
   * be empty.
   *
   * @return Set of Strings
   */
  public @NonNull Set<String> getDSNs() {
    // This is a live view of the map's keys: removing from it removes DSNs, and it reflects later
    // puts.
    return this.logicBlockDSNs.keySet();
  }

  /**
   * This method returns TRUE if the DSN exist, otherwise it returns FALSE
   *
   * @param dsnName - The name of the DSN
   * @return Boolean, TRUE - DSN exist, FALSE - DSN does not exist
   */
  @LogicBlocks
  public boolean containsDSN(final String dsnName) {
    // Unlike the other lookups, a null name returns false here instead of throwing.
    return this.logicBlockDSNs.containsKey(dsnName);
  }

  /**
   * Returns true iff the identified DSN is a planner DSN.
   * 
   * @param dsnName - The name of the DSN
   * @return Boolean, true - DSN is a planner DSN, false - DSN is not a planner DSN.
   */
  @LogicBlocks
  public boolean isPlannerDSN(final String dsnName) throws NwSysLBRunTimeException {
    // Throws for a missing or null name rather than returning false, so check containsDSN first
    // when the name may be absent.
    final LogicBlockDSN dsn = getDSN(dsnName);
    return dsn instanceof LogicBlockDSNPlanner;
  }

  /**
   * Returns true iff the identified DSN is a document DSN.
   * 
   * @param dsnName - The name of the DSN
   * @return Boolean, true - DSN is a document DSN, false - DSN is not a document DSN.
   */
  @LogicBlocks
  public boolean isDocumentDSN(final String dsnName) throws NwSysLBRunTimeException {
    // Also true for subtable and temp table DSNs, because both are document subclasses.
    final LogicBlockDSN dsn = getDSN(dsnName);
    return dsn instanceof LogicBlockDSNDocument;
  }

  /**
   * Returns true iff the identified DSN is a temp table DSN.
   * 
   * @param dsnName - The name of the DSN
   * @return Boolean, true - DSN is a temp table DSN, false - DSN is not a temp table DSN.
   */
  @LogicBlocks
  public boolean isTempTableDSN(final String dsnName) throws NwSysLBRunTimeException {
    final LogicBlockDSN dsn = getDSN(dsnName);
    return dsn instanceof LogicBlockDSNTempTable;
  }

  /**
   * Returns true iff the identified DSN is a multiselect DSN.
   * 
   * @param dsnName - The name of the DSN
   * @return Boolean, true - DSN is a multiselect DSN, false - DSN is not a multiselect DSN.
   */
  @LogicBlocks
  public boolean isMultiSelectDSN(final String dsnName) throws NwSysLBRunTimeException {
    final LogicBlockDSN dsn = getDSN(dsnName);
    return dsn instanceof LogicBlockDSNMultiSelect;
  }

  /**
   * Returns true iff the identified DSN is a subtable DSN.
   * 
   * @param dsnName - The name of the DSN
   * @return Boolean, true - DSN is a subtable DSN, false - DSN is not a subtable DSN.
   */
  @LogicBlocks
  public boolean isSubtableDSN(final String dsnName) throws NwSysLBRunTimeException {
    final LogicBlockDSN dsn = getDSN(dsnName);
    return dsn instanceof LogicBlockDSNSubtable;
  }

  // ****************************************************************************************************
  // *
  // * Constructors
  // *

  @LogicBlocks
  public LogicBlockDSNProvider() {
    // HashMap is not synchronized, so the provider is meant for use by one thread at a time.
    this.logicBlockDSNs = new HashMap<String, LogicBlockDSN>();
  }

  // ****************************************************************************************************
  // *
  // * Public Interfaces
  // *

  @LogicBlocks
  public void removeDSN(@Nullable final String dsnName) throws NwSysLBRunTimeException {
    if (dsnName != null) {
      // Removing an unknown name is a no-op; only a null name throws.
      this.logicBlockDSNs.remove(dsnName);
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_NAME_IN_REMOVE);
    }
  }

  /**
   * Returns the table schema for the given DSN, including TempTable DSNs.
   * 
   * @param dsn is the identifier for a DSN.
   * @return the shape of the DSN.
   */
  @LogicBlocks
  public String getDSNTableShape(final String dsn) throws NwException {
    // A temp table DSN takes its shape from the DSN named by its tempTableName. For example, temp
    // DSN "t1" with tempTableName "base" returns the schema of DSN "base", which must itself be
    // registered or getDSN throws.
    final String tableShapeDSN = isTempTableDSN(dsn) ? getTempTableDSN(dsn).getTempTableName() : dsn;
    return getDSN(tableShapeDSN).getTableSchema();
  }
}
