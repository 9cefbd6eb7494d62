package net.sysaza.dataaccess.logicblocks;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBDSNException;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subtable rows are always linked to a parent DSN and to the subtable field in that parent that
 * holds them.
 */
public class LogicBlockDSNSubtable extends LogicBlockDSNDocument {

  // ****************************************************************************************************
  // *
  // * Attributes
  // *

  private String parentDSNName;
  private String parentSubtableFieldName;

  // ****************************************************************************************************
  // *
  // * Constructors / LifeCycle
  // *

  /**
   * This method creates Logic Block DSN subtables.
   *
   * @param tableSchema The table schema for the sub table.
   * @param docSourceName The document source name the sub table.
   * @param parentDSNName The DSN name of the parent which contains this sub table.
   * @param parentSubtableFieldName The subtable field in the parent which contains this sub table.
   * @throws NwException If the parent DSN name or the parent subtable field name is empty.
   */
  @LogicBlocks
  public LogicBlockDSNSubtable(final @NonNull String tableSchema, final @NonNull String docSourceName,
      final @NonNull String parentDSNName, final @NonNull String parentSubtableFieldName) throws NwException {

    // The checks run after super, so getDocSourceName is available for the error messages.
    super(tableSchema, docSourceName, DSNType.SUBTABLE);

    if (StringUtils.isEmpty(parentDSNName)) {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_PARENTDSNNAME,
          this.getDocSourceName());
    }
    if (StringUtils.isEmpty(parentSubtableFieldName)) {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_PARENTSUBTABLEFIELDNAME,
          this.getDocSourceName());
    }

    this.parentDSNName = parentDSNName;
    this.parentSubtableFieldName = parentSubtableFieldName;

  }

  // ****************************************************************************************************
  // *
  // * Setter / Getter
  // *

  /**
   * {@inheritDoc}
   * <p>
   * This method adds a "nateDisposition" into the data document with value "UPDATED".
   */

  @Override
  @LogicBlocks
  public void put(final @NonNull String fieldName, final @Nullable Object value)
      throws NwSysLBRunTimeException {

    // Checked before the field name so that a missing data document reports first.
    checkIfDataIsNull();

    if (StringUtils.isEmpty(fieldName)) {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SUBTABLE_ASSIGNMENT_MISSING_FIELD,
          this.getDocSourceName());
    }

    // Writes go straight into the data document that getDataDocument returns, not into a copy.
    this.getDataDocument().put(fieldName, value);

    // adds the nateDisposition
    this.getDataDocument().put("nateDisposition", "UPDATED");

  }

  @LogicBlocks
  public @NonNull String getParentSubtableFieldName() {
    return this.parentSubtableFieldName;
  }

  @LogicBlocks
  public @NonNull String getParentDSNName() {
    return this.parentDSNName;
  }
}
