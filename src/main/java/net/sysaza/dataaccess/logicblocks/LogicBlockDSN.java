package net.sysaza.dataaccess.logicblocks;

import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBDSNException;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The Class LogicBlockDSN is the base data structure for any document in the Logic Block
 * framework. Here in DSN, the base class, we have the essential information
 * that any document needs to support such as the name of the object, name of
 * the table and the object's index. Additional data structure associated with a
 * document beyond these can be defined by subclasses of this class.
 */
public abstract class LogicBlockDSN implements LogicBlockDSNInterface {

  /**
   * Abstract base for every DSN: it holds the table schema, source name, kind, optional
   * header/detail structure, current row index and dirty state.
   */
  private final String tableSchema;

  private final String docSourceName;

  private final DSNType dsnType;

  private boolean isHDStructure;

  private String hdStructureName;

  private String hdStructureHeaderOrDetail;
  private boolean isFirstRecord;
  private boolean isLastRecord;

  /**
   * Row cursor with no bounds check: increment and decrement can move it below zero or past the
   * data.
   */
  private int currentIndex;

  private boolean fieldsNarrowed = false;

  private boolean isDirty = false;

  private boolean isAltered = false;


  @LogicBlocks
  public int getCurrentIndex() {
    return currentIndex;
  }

  @LogicBlocks
  public void incrementCurrentIndex() {
    currentIndex++;
  }

  @LogicBlocks
  public void decrementCurrentIndex() {
    currentIndex--;
  }

  @LogicBlocks
  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public DSNType getDsnType() {
    return dsnType;
  }

  /**
   * Gets the docSourceName.
   *
   * @return the docSourceName
   */
  public String getDocSourceName() {
    return docSourceName;
  }

  /**
   * Gets the tableSchema.
   *
   * @return the tableSchema
   */
  public @NonNull String getTableSchema() {
    // Throws NullPointerException naming the source when tableSchema is null. The constructors
    // already reject an empty schema, so this check should not fire.
    Objects.requireNonNull(tableSchema,String.format("Internal Logic Block Server Error. %s's tableSchema is null.", this.docSourceName));
    return tableSchema;
  }

  public boolean isHDStructure() {
    return isHDStructure;
  }

  public @Nullable String getHdStructureName() {
    return hdStructureName;
  }

  public @Nullable String getHdStructureHeaderOrDetail() {
    return hdStructureHeaderOrDetail;
  }

  public void setHdStructureInfo(@NonNull String hdStructureName,
      @NonNull String hdStructureHeaderOrDetail) {

    // Turns on the header/detail flag even for a DSN that was built without it. Null or empty
    // names are not checked here, unlike in the constructor.
    this.isHDStructure = true;
    this.hdStructureName = hdStructureName;
    this.hdStructureHeaderOrDetail = hdStructureHeaderOrDetail;
  }

  @LogicBlocks
  public boolean isFirstRecord() {
    return isFirstRecord;
  }

  @LogicBlocks
  public void setIsFirstRecord(boolean isFirstRecord) {
    this.isFirstRecord = isFirstRecord;
  }

  @LogicBlocks
  public boolean isLastRecord() {
    return isLastRecord;
  }

  @LogicBlocks
  public void setIsLastRecord(boolean isLastRecord) {
    this.isLastRecord = isLastRecord;
  }

  public boolean isDirty() {
    return isDirty;
  }

  public boolean isAltered() {
    return isAltered;
  }

  @LogicBlocks
  public void setDirty(boolean dirty) throws NwSysLBRunTimeException {
    this.isDirty = dirty;
    // isAltered is sticky. Once any setDirty(true) happens it stays true, even after a later
    // setDirty(false).
    this.isAltered |= dirty;
  }

  /**
   * Returns true if this DSN's fields were marked as narrowed.
   */
  public boolean areFieldsNarrowed() {
    return fieldsNarrowed;
  }

  /**
   * Marks this DSN's fields as narrowed. To be used in conjunction with {@link #areFieldsNarrowed()}.
   */
  @LogicBlocks
  public void setFieldsNarrowed() {
    this.fieldsNarrowed = true;
  }

  /**
   * The Constructor.
   *
   * @param tableSchema   The table name that this document belongs to
   * @param docSourceName The name of the document source
   * @throws NwException exception thrown
   */
  protected LogicBlockDSN(@NonNull String tableSchema, @NonNull String docSourceName, @NonNull DSNType dsnType) throws NwException {

    // The checks run in this order: empty schema, empty source name, then null type. So the first
    // missing value decides which exception is thrown.
    if(StringUtils.isEmpty(tableSchema)) throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_TABLESCHEMA_DSN, docSourceName);
    if(StringUtils.isEmpty(docSourceName)) throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_DOCSOURCE_NAME);
    Objects.requireNonNull(dsnType,NwSysLBDSNException.ErrorCode.MISSING_DSNTYPE.getErrorMessage(NwConstants.DEFAULT_LOCALE));

    this.tableSchema = tableSchema;
    this.docSourceName = docSourceName;
    this.dsnType = dsnType;
    this.isHDStructure = false;
  }

  /**
   * Header/detail form: it also rejects an empty structure name or header/detail marker, and sets
   * isHDStructure from the start.
   */
  protected LogicBlockDSN(@NonNull String tableSchema, @NonNull String docSourceName, @NonNull DSNType dsnType,
      @NonNull String hdStructureName, @NonNull String hdStructureHeaderOrDetail) throws NwException {
    if(StringUtils.isEmpty(tableSchema)) throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_TABLESCHEMA_DSN, docSourceName);
    if(StringUtils.isEmpty(docSourceName)) throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_DOCSOURCE_NAME);
    Objects.requireNonNull(dsnType,NwSysLBDSNException.ErrorCode.MISSING_DSNTYPE.getErrorMessage(NwConstants.DEFAULT_LOCALE));
    if(StringUtils.isEmpty(hdStructureName)) throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_HDSTRUCTURENAME);
    if(StringUtils.isEmpty(hdStructureHeaderOrDetail)) throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.MISSING_HEADER_DETAIL_DSN);

    this.tableSchema = tableSchema;
    this.docSourceName = docSourceName;
    this.dsnType = dsnType;
    this.isHDStructure = true;
    this.hdStructureName = hdStructureName;
    this.hdStructureHeaderOrDetail = hdStructureHeaderOrDetail;

  }
}
