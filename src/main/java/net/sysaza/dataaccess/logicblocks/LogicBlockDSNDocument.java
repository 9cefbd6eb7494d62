package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBDSNException;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The Class LogicBlockDSNDocument represents a single document. In its most simplest form it is generic catch all
 * for any document instance.
 *
 */
public class LogicBlockDSNDocument extends LogicBlockDSN {

  /**
   * Null until data is set. The field readers throw DSN_NO_DATA while it is null, and isEmpty
   * reports true.
   */
  private Document data;

  /**
   * Holds the Nate record for this document. DsnToNateRecord reads and writes it directly, and
   * updateLineDisposition uses it.
   */
  private NateRecord record = null;

  /**
   * Instantiates a new logic block DSN document.
   *
   * @param tableSchema  The table name that this document belongs to
   * @param docSourceName The name of the document source
   *
   * @throws NwException exception thrown
   */
  public LogicBlockDSNDocument(String tableSchema, String docSourceName)
      throws NwException {
    super(tableSchema, docSourceName, DSNType.DOCUMENT);
  }

  public LogicBlockDSNDocument(String tableSchema, String docSourceName, Document dataDoc)
      throws NwException {
    super(tableSchema, docSourceName, DSNType.DOCUMENT);
    this.data = dataDoc;
  }

  protected LogicBlockDSNDocument(@NonNull String tableSchema, @NonNull String docSourceName, @NonNull DSNType dsnType)
      throws NwException {
    super(tableSchema, docSourceName, dsnType);
  }

  public void setDataDoc(Document dataDoc) {
    this.data = dataDoc;
  }

  /**
   * Assumes the field value to be a String string.
   *
   * @param fieldName the field name
   *
   * @return the string
   */
  @Override
  public String getString(String fieldName) throws NwSysLBRunTimeException {
    checkIfDataIsNull();
    // A field that is missing or holds null returns null. Any value that is not a String throws
    // NO_STRING instead of being converted.
    if (getDataDocument().get(fieldName) == null) {
      return null;
    } else if (getDataDocument().get(fieldName) instanceof String) {
      return getDataDocument().getString(fieldName);
    } else {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.NO_STRING, this.getDocSourceName(), fieldName);
    }
  }

  /**
   * Get document field, or the workflow value for workflow fields.
   */
  @Override
  public Object get(String fieldName) throws NwException {
    checkIfDataIsNull();
    // The names znwWorkflowState and znwWorkflowStateType, including any "table$" prefixed form,
    // are read from the workflow instance and never from a plain field.
    if (isWorkflow(fieldName)) {
      return getWorkflowElement(fieldName);
    }
    return getDataDocument().get(fieldName);
  }

  /**
   * Puts a value in the doc.
   *
   * @param fieldName the field name
   * @param value     Object to add to document.
   */
  @Override
  public void put(String fieldName, Object value) throws NwSysLBRunTimeException {
    checkIfDataIsNull();
    getDataDocument().put(fieldName, value);
  }

  /**
   * Works the same as {@link #put(String, Object)} but adds the field to the document even if the data document is null (empty).
   **/
  public void putWithNull(String fieldName, Object value) {
    // Unlike put, this never throws on missing data. It creates a one-field document when none
    // exists.
    Document insertedData = getDataDocument();
    if (insertedData == null) {
      insertedData = new Document(fieldName, value);
      setDataDoc(insertedData);
    } else {
      insertedData.put(fieldName, value);
    }
  }

  /**
   * Assumes the field to be a boolean; a missing field reads as false.
   *
   * @throws NwException exception thrown
   */
  @Override
  public boolean getBoolean(String fieldName) throws NwException {
    checkIfDataIsNull();
    // Missing or null reads as false; a value that is not a Boolean throws NO_BOOLEAN.
    if (getDataDocument().get(fieldName) == null) {
      return false;
    } else if (getDataDocument().get(fieldName) instanceof Boolean) {
      return getDataDocument().getBoolean(fieldName);
    } else {
      throw new NwSysLBDSNException(NwSysLBDSNException.ErrorCode.NO_BOOLEAN, this.getDocSourceName(), fieldName);
    }
  }

  /**
   * Gets a list of embedded documents.
   *
   * @return the list of documents
   * @throws NwException exception thrown
   */
  @Override
  public List<Document> getListOfDocuments(String fieldName) throws NwException {
    checkIfDataIsNull();
    return getDataDocument().getDocumentList(fieldName);
  }

  /**
   * Checks the internal DataDocument to see if it is null.
   *
   * @return true if this Document is empty
   */
  @Override
  public boolean isEmpty() {
    // Only a null document counts as empty. A document with no fields is not empty.
    return data == null;
  }

  @Override
  public Document getDataDocument() {
    return data;
  }

  /**
   * Retrieves the value from a top-level workflow object.
   *
   * @param element The workflow element name
   * @return the value of the workflow element
   */
  public @Nullable Object getWorkflowElement(String element) {
    if (isEmpty() || element == null) {
      return null;
    }
    Document workflow = data.getDocument("znwWorkflowInstance");
    String field = element;
    // A "sec$znwWorkflowState" element reads the sub-document "sec$znwWorkflowInstance" and then
    // looks up the suffix "znwWorkflowState".
    if (element.contains("$")) {
      String secondaryTablePlusDollar = element.substring(0, element.indexOf('$') + 1);
      workflow = data.getDocument(secondaryTablePlusDollar + "znwWorkflowInstance");
      field = element.substring(element.indexOf('$') + 1); // second half of element
    }
    if (workflow == null || workflow.isEmpty()) {
      return null;
    }
    // Any name other than the two workflow fields yields null.
    return switch (field) {
      case "znwWorkflowStateType" -> workflow.getString("WorkflowCurrentStateType");
      case "znwWorkflowState" -> workflow.getString("WorkflowCurrentState");
      default -> null;
    };
  }

  /**
   * @param potentialWorkflow the field value, which could either be a regular field or a workflow object
   * @return True or false based on whether the object resembles a workflow expression
   */
  private static boolean isWorkflow(String potentialWorkflow) {
    // && binds before ||, so a name is workflow if it equals one of the two names, or if it
    // contains "$" and ends with one. A null name throws NullPointerException at contains.
    return StringUtils.equalsAny(potentialWorkflow, new CharSequence[]{"znwWorkflowStateType", "znwWorkflowState"})
        || potentialWorkflow.contains("$")
        && (potentialWorkflow.endsWith("znwWorkflowStateType") || potentialWorkflow.endsWith(
        "znwWorkflowState"));
  }

  protected void checkIfDataIsNull() throws NwSysLBRunTimeException {
    if (getDataDocument() == null) {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_NO_DATA, getDocSourceName());
    }
  }

  @Override
  @LogicBlocks
  public @Nullable String getNwId() {
    if (data == null) {
      return null;
    }
    return data.getString("nwId");
  }

  @Override
  public void setDirty(boolean dirty) throws NwSysLBRunTimeException {
    super.setDirty(dirty);
    if(dirty) {
      // Only marking dirty changes the disposition. Clearing the flag leaves nwLineDisposition as
      // it is.
      updateLineDisposition();
    }
  }

  private void updateLineDisposition() throws NwSysLBRunTimeException {
    if (getDataDocument() == null) {
      return; // no data document to mark
    }
    if (getDataDocument().getString("nwLineDisposition") != null
        || (record != null && record.getDisposition() != null)) {
      // Existing disposition: recompute it from the document and its nate record
      String nwLineDisposition = LogicBlockRunTimeHelpers.getEntryModeForConditionalsWithNateRecord(this.getDocSourceName(), this.getDataDocument(), record);
      //If the documents disposition is pristine update the disposition to be update
      if(nwLineDisposition.equalsIgnoreCase("PRISTINE")){
        // A PRISTINE record that gets edited becomes UPDATE.
        put("nwLineDisposition", "UPDATE");
      }
      else if(nwLineDisposition.equalsIgnoreCase("DELETE")){
        //Throw exception to disallow updates to a record with its disposition set to be deleted
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DELETED_DISPOSITION_RECORD_READ_ONLY, getDocSourceName());
      }
      else {
        // Any other computed disposition, such as an insert, is written back unchanged.
        put("nwLineDisposition", nwLineDisposition);
      }
    } else {
      // No disposition yet
      put("nwLineDisposition", "UPDATE");
    }
  }

  /**
   * A map view from data source names (DSNs) to the Nate records held by the matching document DSNs of the
   * given provider. Only get, put and containsKey are supported; the other map operations throw
   * {@link UnsupportedOperationException}.
   */
  public static class DsnToNateRecord extends HashMap<String, NateRecord> {
    /**
     * Reads and writes go through to the DSN objects, so the HashMap's own storage stays empty;
     * equals and hashCode compare only that empty storage.
     */
    private final transient LogicBlockDSNProvider dsnProvider;

    public DsnToNateRecord(LogicBlockDSNProvider dsnProvider) {
      this.dsnProvider = dsnProvider;
    }

    @Override
    public boolean containsKey(Object key) {
      if (key instanceof String keys) {
        LogicBlockDSN dsn = dsnProvider.getNullableDSN(keys);
        if (dsn instanceof LogicBlockDSNDocument dsnD) {
          // True only when the DSN is a document DSN and its record is set. An unknown key or a
          // DSN of another kind gives false.
          return dsnD.record != null;
        }
      }
      return false;
    }

    @Override
    public @Nullable NateRecord get(Object key) {
      if (key instanceof String keys) {
        LogicBlockDSN dsn = dsnProvider.getNullableDSN(keys);
        if (dsn instanceof LogicBlockDSNDocument dsnD) {
          return dsnD.record;
        }
      }
      return null;
    }

    @Override
    public @Nullable NateRecord put(String key, NateRecord value) {
      LogicBlockDSN dsn = dsnProvider.getNullableDSN(key);
      if (dsn instanceof LogicBlockDSNDocument dsnD) {
        // Stores the record on the DSN itself. For an unknown or non-document key the value is
        // dropped and null is returned.
        dsnD.record = value;
        return value;
      }
      return null;
    }

    @Override
    public boolean equals(Object o) {
      return super.equals(o);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    @Override
    public int size() {
      throw new UnsupportedOperationException("Size method not supported for DSN to Nate Record map.");
    }

    @Override
    public boolean isEmpty() {
      throw new UnsupportedOperationException("isEmpty method not supported for DSN to Nate Record map.");
    }

    @Override
    public boolean containsValue(Object value) {
      throw new UnsupportedOperationException("containsValue method not supported for DSN to Nate Record map.");
    }

    @Override
    public NateRecord remove(Object key) {
      throw new UnsupportedOperationException("remove method not supported for DSN to Nate Record map.");
    }

    @Override
    public void putAll(Map<? extends String, ? extends NateRecord> m) {
      throw new UnsupportedOperationException("putAll method not supported for DSN to Nate Record map.");
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException("clear method not supported for DSN to Nate Record map.");
    }

    @Override
    public Set<String> keySet() {
      throw new UnsupportedOperationException("keySet method not supported for DSN to Nate Record map.");
    }

    @Override
    public Collection<NateRecord> values() {
      throw new UnsupportedOperationException("values method not supported for DSN to Nate Record map.");
    }

    @Override
    public Set<Map.Entry<String, NateRecord>> entrySet() {
      throw new UnsupportedOperationException("entrySet method not supported for DSN to Nate Record map.");
    }

  }
}
