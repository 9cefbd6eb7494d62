package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A temporary list of detail documents governed by a header document
 *
 */
@LogicBlocks
@SuppressWarnings({"squid:S1149","squid:SystemPrintln"})
public class LogicBlockTempDocumentList {

  private static final String NATE_CONTAINER_KEY = "nwNateId";
  private static final String LAST_MODIFIED_KEY = "nwLastModifiedDate";
  private static final String NW_ID_KEY = "nwId";
  private static final String NATE_BASE_VERSION = "nwBaseVersion";

  // Each entry carries a generated nwLBTempId, which remove, update and single fetch use as the
  // key. Deletion is only logical until removeDeletedRecords runs.
  private List<Document> tempDocumentList;
  private LogicBlockSortByField tempSortByField;
  private String tableName;

  public LogicBlockTempDocumentList(){
    this.tempDocumentList = new ArrayList<>();
    this.tempSortByField = new LogicBlockSortByField();
  }

  public LogicBlockTempDocumentList(String tableName){
    this.tempDocumentList = new ArrayList<>();
    this.tempSortByField = new LogicBlockSortByField();
    this.tableName = tableName;
  }



  /**
   * Get the details list, sorted by the sort parameters
   *
   * @return the list of documents (non-copy!)
   */
  @LogicBlocks
  public @NonNull List<Document> getTempDocumentList() throws NwException {
    // Re-sorts on every call, and the returned live list may be a different instance from the one
    // before sorting.
    sortTempDocumentList();
    return tempDocumentList;
  }

  public void sortTempDocumentList() throws NwException {
    tempSortByField.setDocuments(tempDocumentList);
    tempDocumentList = tempSortByField.sort();
  }



  /**
   * Apply a the given limit hint
   *
   * @param records    list of records
   * @param fetchLimit the limit hint
   *
   * @return a list of records with applied limits
   */
  public List<Document> applyLimit(@NonNull Collection<Document> records, @Nullable Document fetchLimit) {
    // The offset is applied before the limit. For example, offset 10 with limit 5 yields records
    // 11 to 15. A negative value makes the stream throw IllegalArgumentException.
    Stream<Document> recordStream;
    recordStream = records.stream();

    if ( fetchLimit != null && ! fetchLimit.isEmpty() ) {
      Integer offset = fetchLimit.getInteger("offset");
      Integer limit = fetchLimit.getInteger("limit");

      if ( offset != null ) {
        recordStream = recordStream.skip(offset);
      }

      if ( limit != null ) {
        recordStream = recordStream.limit(limit);
      }
    }

    return recordStream.collect(Collectors.toList());
  }

  public int getSize(){
    return tempDocumentList.size();
  }

  public void setTempDocumentList(List<Document> tempDocumentList) {
    // The caller's list is kept, not copied, and its documents gain nwLBTempId in place.
    this.tempDocumentList = setLBTempIdAll(tempDocumentList);
  }


  private static List<Document> setLBTempIdAll(List<Document> inDocs) {
    // add config key to each array entry
    for (Document inDoc : inDocs) {
      setLBTempId(inDoc);
    }
    return inDocs;
  }

  private static Document setLBTempId(Document inDoc) {
    // An existing id is kept, so adding a document again does not change its identity.
    inDoc.computeIfAbsent("nwLBTempId", k ->  DataUtils.getUUID());
    return inDoc;
  }

  /**
   * Appends one document to the list
   *
   * @param doc the document to add, usually a new instance
   */
  @LogicBlocks
  public void add(Document doc) throws NwException{

    // Logs at every non-zero multiple of 1000 rows, for example 1000, 2000 and 3000.
    if ( ! tempDocumentList.isEmpty() && tempDocumentList.size() % 1000 == 0 ) {
      NwServerLogger.info(() -> "Warning maximum allowed rows for a temp table: "+ tempDocumentList.size() + " " + this.tableName);
    }

    int maxRows = ConfigProperties.getProperty(Integer.class, "TempTableMaxRows", 15000);
    // The check happens before the add, so the list can reach maxRows + 1 entries; with the
    // default 15000, adding stops at 15001. The limit counts logically deleted rows too.
    if ( tempDocumentList.size() > maxRows) {
      NwServerLogger.error("Exceeded maximum allowed rows for a temp table: " + maxRows + " " + this.tableName);
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EXCEEDED_MAX_ROWS,
          String.valueOf(maxRows), this.tableName);
    }
    tempDocumentList.add(setLBTempId(doc));
  }

  /**
   * Logically delete the document from the list
   *
   * @param docToDelete a documnet, that contains nwLBTempId
   * @exception NwException if document does not exist in the list
   */

  @LogicBlocks
  public void remove(Document docToDelete) throws NwException {

    String lbTempIdToDelete = null;
    // A document without nwLBTempId fails with a different exception type than an id that is not
    // found.
    if(docToDelete!=null && docToDelete.containsKey("nwLBTempId")){
      lbTempIdToDelete = docToDelete.getString("nwLBTempId");
      boolean deletedRecord = false;
      for (Document doc : tempDocumentList) {
        if(doc.get("nwLBTempId") != null && doc.getString("nwLBTempId").equalsIgnoreCase(lbTempIdToDelete)){
          // Only the first match is marked. The row stays in the list until removeDeletedRecords
          // runs.
          doc.put("nwLineDisposition", "DELETE");
          deletedRecord = true;
          break;
        }
      }
      if (!deletedRecord){
        throw new  NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_LBTEMPID, lbTempIdToDelete, this.tableName);
      }
    }
    else  {
      throw new NwSysLBRunTimeTempDocumentListException(NwSysLBRunTimeTempDocumentListException.ErrorCode.MISSING_LB_TEMP_ID, this.tableName);
    }
  }

  /**
   * Clear the temp list, removing all records
   */
  public void clear() {
    // A new list is assigned, so any list earlier returned by getTempDocumentList keeps its
    // contents.
    tempDocumentList = new ArrayList<>();
  }

  /**
   * Remove records with a disposition "DELETE".
   */
  public void removeDeletedRecords() {
    for (Iterator<Document> iterator = tempDocumentList.iterator(); iterator.hasNext(); ) {
      Document doc = iterator.next();
      // Remove the current element from the iterator and the list.
      if ( doc != null ) {
        String disposition = doc.getString("nwLineDisposition");
        if (StringUtils.equalsAnyIgnoreCase(disposition, "DELETE")) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * This function calculates the number of records that are not marked for deletion.
   * @return the size of the tempList where the disposition is not DELETE.
   */
  @SuppressWarnings("squid:S134")
  // ignore sonar "Refactor this code to not nest more than 3 if/for/while/try/switch/conditionals.
  public int sizeOfNonDeletedRecords() {
    int numberOfNonDeletedRecords = 0;
    for (Document doc : tempDocumentList) {
      if ( doc != null )
        if ( doc.get("nwLineDisposition") == null || !doc.getString("nwLineDisposition").equalsIgnoreCase("DELETE"))
          numberOfNonDeletedRecords++;
    }
    return numberOfNonDeletedRecords;
  }

  /**
   * Update the corresponding document in the list, identified by the nwLBTempId
   *
   * @param inDoc the document to be updated, should contain a valid nwLBTempId
   */
  public void update(Document inDoc) {
    // A document without nwLBTempId is silently ignored. A list entry without the id causes a
    // NullPointerException.
    if ( inDoc.containsKey("nwLBTempId")) {
      int idx = 0;
      for (Document doc : tempDocumentList) {

        // The index only advances on a mismatch, so this relies on the ids being unique in the
        // list.
        if (doc.getString("nwLBTempId").equalsIgnoreCase(inDoc.getString("nwLBTempId"))) {
          tempDocumentList.set(idx, inDoc);
        } else {
          idx++;
        }
      }
    }
  }

  /**
   * Do not call directly, only for purpose of model built in function.
   *
   * Add a sort parameter/criteria. All sort parameters of a list will be applied simultaneously,
   * with the most "important" parameter being added first; additional parameters will be used if the previous parameters
   * did not establish a differentiating order.
   *
   * @param field name of the field
   * @param order "sorta" for ascending, "sortd" for descending order
   *
   */
  public void addSortParameter(String field, String order) {
    this.tempSortByField.addSortField(field, order);
  }

  /**
   * Redefine all sort parameters. The given criteria are treated as by {@link #addSortParameter(String, String)}.
   *
   * @param sortCriteria a list of sort criteria, each starting with optional "-", e.g. [ "name", "-age" ]
   */
  @LogicBlocks
  public void setSortParameters(@NonNull Iterable<String> sortCriteria ) {
    // These criteria are appended to any existing ones; they do not clear them first.
    for (String sortField : sortCriteria ) {
      if (sortField.startsWith("-")) {
        this.addSortParameter(sortField.substring(1), "sortd");
      } else {
        this.addSortParameter(sortField, "sorta");
      }

    }
  }

  /**
   * Remove all sort parameters. The order of the list will be undefined.
   */
  @LogicBlocks
  public void clearSortParameters() {
    this.tempSortByField.clearSortFields();
  }

  public ResultSet fetchOperation(List<String> sortParams, Document fetchLimit) throws NwException {

    if ( this.tableName == null ) {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.TEMP_DETAIL_FETCH);
    }

    if ( sortParams == null ) {
      sortParams = new ArrayList<>();
    }

    // Replaces any previous sort criteria and re-sorts the stored list in place before filtering.
    clearSortParameters();
    for ( String sp : sortParams ) {
      if (sp.startsWith("-")) {
        this.addSortParameter(sp.substring(1), "sortd");
      } else {
        this.addSortParameter(sp, "sorta");
      }
    }

    sortTempDocumentList();



    // A snapshot of the rows, so later changes to the temp list do not change the result set's
    // size.
    List<Document> nonDeletedRecords =  new CopyOnWriteArrayList<>();
    
    for (Document doc : tempDocumentList) {

      // Deleted rows are dropped before the limit is applied, so the offset counts only live rows.
      if (doc != null && (!doc.containsKey("nwLineDisposition") || !doc.getString("nwLineDisposition").equalsIgnoreCase("DELETE"))) {
        nonDeletedRecords.add(doc);
      }
    }

    nonDeletedRecords = applyLimit(nonDeletedRecords, fetchLimit);

    return new TempDocumentListResultSetImpl(this.tableName, nonDeletedRecords);

  }

  public ResultSet fetchIdentityOperation(String tempTableId) throws NwException {
    if (this.tableName == null) {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.TEMP_DETAIL_FETCH);
    }

    // Unlike fetchOperation, this keeps logically deleted rows. They are reported downstream with
    // the DELETED disposition.
    List<Document> copiedDocList = new CopyOnWriteArrayList<>(tempDocumentList);
    return new TempDocumentListResultSetImpl(this.tableName, copiedDocList, tempTableId);
  }


  private static class TempDocumentListResultSetImpl implements ResultSet {

    private int rowPos = 0;
    List<Document> documentList;
    String table;
    String singleFetchId;

    public TempDocumentListResultSetImpl(String tableName, List<Document> documentList) {
      this.table = tableName;
      if (documentList == null)
        this.documentList = new ArrayList<>();
      else
        this.documentList = documentList;
    }

    public TempDocumentListResultSetImpl(String tableName, List<Document> documentList, String id) {
      this.table = tableName;
      this.singleFetchId = id;
      this.documentList = new ArrayList<>();
      for (Document td : documentList) {
        // With a null id every row is included; otherwise only the row whose nwLBTempId matches,
        // ignoring case.
        if (singleFetchId != null && (td.getString("nwLBTempId") == null || !td.getString("nwLBTempId").equalsIgnoreCase(singleFetchId)))
          continue;
        this.documentList.add(td);
      }
    }

    @Override
    public boolean hasNext() {

      return rowPos < documentList.size();
    }

    @Override
    public NateRecord next()
    {
      // Called past the end, get throws IndexOutOfBoundsException. A null entry throws
      // NoSuchElementException without advancing the position.
      Document dataDoc = documentList.get(rowPos);
      if (dataDoc != null) {

        // A document without nwId gets a new UUID on every call; it is not stored back.
        String tempNwId = dataDoc.getString(NW_ID_KEY, DataUtils.getUUID());
        String dispositionValue = dataDoc.getString("nwLineDisposition");
        NateDisposition disposition = StringUtils.isEmpty(dispositionValue) ? NateDisposition.PRISTINE : translateEntryModeToNate(dispositionValue) ;
        String baseVersion;
        // If record is unchanged, set base version to the lastmofdified date so it
        // will do nothing in the database and return the records.
        if(disposition == NateDisposition.PRISTINE){
          baseVersion = dataDoc.getString(LAST_MODIFIED_KEY);
         }
        else{

          //NATE server will throw optimistic lock exception if base version is null for a updated or deleted record.
          baseVersion = dataDoc.getString(NATE_BASE_VERSION);
          if(StringUtils.isEmpty(baseVersion)){
            baseVersion = dataDoc.getString(LAST_MODIFIED_KEY);

          }
        }
        // next() mutates the shared document, so these keys are gone from the temp list after the
        // fetch.
        dataDoc.remove(NATE_BASE_VERSION);
        dataDoc.remove(NATE_CONTAINER_KEY);


        rowPos++;

        return new NateRecord.Builder()

                .nwId(tempNwId)
                .table(table)
                .dataDocument(dataDoc)
                .disposition(disposition)
                .baseVersion(baseVersion)
                .build();
      }
      throw new NoSuchElementException();
    }

    @Override
    public long getTotalRecordCount() {
      return documentList.size();
    }

    @Override
    public boolean getExceededMaxRecordCount() {
      return false;
    }

    @Override
    public void close() throws NwException {
      //do nothing
    }

    private static NateDisposition translateEntryModeToNate(String entryMode) {
      NateDisposition nateEntryMode;

      // Matching is case-sensitive, and unknown values become PRISTINE. By contrast, the DELETE
      // checks elsewhere ignore case.
      switch (entryMode) {
        case "UPDATE":
          nateEntryMode = NateDisposition.UPDATED;
          break;
        case "INSERT":
          nateEntryMode = NateDisposition.INSERTED;
          break;
        case "DELETE":
          nateEntryMode = NateDisposition.DELETED;
          break;
        case "PRISTINE":
        default:
          nateEntryMode = NateDisposition.PRISTINE;
          break;
      }

      return nateEntryMode;
    }
  }
}
