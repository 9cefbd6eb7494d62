package net.sysaza.dataaccess.logicblocks;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import net.sysaza.cubes.model.CubeDimensionField;
import net.sysaza.cubes.utils.CubeFetchHandler;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.BdmValidate;
import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.dataaccess.exceptions.NwSysBdmValidateException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.dataaccess.nate.DeleteOperation;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.dataaccess.schemavalidate.WholeNumberTypeHandler;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.AuditDisableUtilsService;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * generic (and non-generated) logic block for "fetch all records in a table"
 */
@LogicBlocks
public class LogicBlockBasicQueryExecutionWrapper implements LogicBlockQueryExecutionWrapper, AutoCloseable {
  private final NwContext nwCtx;
  private String tableSchemaName = null;
  // fetch inputs
  private final LogicBlockQueryBlueprint lbQueryBP = new LogicBlockQueryBlueprint();

  private boolean hasQueryExecuted = false;
  private boolean isEmptyFetch = false;
  private boolean isLastRecord = false;
  // iterator capabilities
  private boolean hasNext = false;
  private Boolean queryComplete = false;
  private String complexExpression = null;
  private List<String> sort = new ArrayList<>();
  private List<String> distinct;
  private final List<CubeDimensionField> empties = new ArrayList<>();
  private final List<CubeDimensionField> rollups = new ArrayList<>();
  // dispositions determine which records to pull back
  private Set<NateDisposition> dispositions;
  private List<String> selectedFields = new ArrayList<>();
  // number of records audited before a bulk update, passed on to the after audit
  private long auditedCount = 0;


  private final Document recLimit; // used by fetch queries to limit records
  private int currentRecIndex = 0;
  private ResultSet resultSet;
  private NwDbQueryResultSet transformResultSet;
  private NateRecord fetchedNateRecord;
  private Boolean fetchForUpdate = false;
  private Document queryFilter; // used by the update and dml transform actions
  private boolean isTransform;
  private boolean isCube;
  private Document copyFields = null;


  @LogicBlocks
  public LogicBlockBasicQueryExecutionWrapper(NwContext nwCtx, String tableSchemaName) {
    this.nwCtx = nwCtx;
    this.tableSchemaName = tableSchemaName;
    recLimit = null;
  }

  @LogicBlocks
  public LogicBlockBasicQueryExecutionWrapper(NwContext nwCtx, String tableSchemaName, int recLimit,
                                              boolean isTransform, boolean isCube) {
    this.nwCtx = nwCtx;
    this.tableSchemaName = tableSchemaName;
    // A limit of -1 means no paging; any other value becomes a first page of that size starting at
    // offset 0.
    this.recLimit = (recLimit == -1) ? null : new Document("limit", recLimit).append("offset", 0);
    this.isTransform = isTransform;
    this.isCube = isCube;
  }

  @Override
  @LogicBlocks
  public Boolean isQueryComplete() {
    return queryComplete;
  }

  public String getComplexExpression() {
    return complexExpression;
  }

  public void setComplexExpression(String complexExpression) {
    this.complexExpression = complexExpression;
  }

  public List<String> getSort() {
    return sort;
  }

  public void setSort(String sortString) {
    if (sortString != null) {
      if (!sortString.isEmpty()) {
        var fields = sortString.split(",");
        // Fields are appended, not replaced, and are not trimmed, so "a, b" yields "a" and " b".
        for (int i = 0; i < fields.length; i++) {
          sort.add(fields[i]);
        }
      }
    }
  }

  public void setCopyFields(final String copyFieldsJSON) {
    if (!StringUtils.isEmpty(copyFieldsJSON)) {
      // An empty string leaves any earlier copy fields in place; malformed JSON makes
      // Document.parse throw.
      copyFields = Document.parse(copyFieldsJSON);
    }
  }

  public void setSort(List<String> sortString) {
    sort = sortString;
  }

  public void setDistinct(List<String> distinct) {
    this.distinct = distinct;
  }

  public void setEmpties(final Iterable<String> emptiesStrings) {
    // Dimension fields take the table name at the time of the call, so the table name must be set
    // first; a null iterable throws.
    emptiesStrings.forEach(empty -> empties.add(new CubeDimensionField(tableSchemaName, empty)));
  }

  public void setRollups(final Iterable<String> rollupStrings) {
    rollupStrings.forEach(rollup -> rollups.add(new CubeDimensionField(tableSchemaName, rollup)));
  }

  public void setSelectedFields(List<String> selectFields) {
    selectedFields = selectFields;
  }

  @LogicBlocks
  public void setDispositions(@NonNull Collection<String> dispositions) {
    // Names outside Changed, Unchanged, Created and Removed are ignored, so an input with only
    // unknown names leaves an empty set, which means no disposition filter.
    this.dispositions = new HashSet<>();
    if (dispositions.contains("Changed")) {
      this.dispositions.add(NateDisposition.UPDATED);
    }
    if (dispositions.contains("Unchanged")) {
      this.dispositions.add(NateDisposition.PRISTINE);
    }
    if (dispositions.contains("Created")) {
      this.dispositions.add(NateDisposition.INSERTED);
    }
    if (dispositions.contains("Removed")) {
      this.dispositions.add(NateDisposition.DELETED);
    }
  }

  @LogicBlocks
  public void setFetchForUpdate(boolean fetchForUpdate) throws NwException {
    if (fetchForUpdate) {
      var bdm = BdmProcessor.createBdmProcessor(nwCtx, tableSchemaName);
      // Row locks are refused on join tables, and the check runs before the flag is stored, so a
      // failed call leaves the earlier setting in place.
      if (bdm.isJoin()) {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOCK_ON_JOIN, tableSchemaName);
      }
    }
    this.fetchForUpdate = fetchForUpdate;
  }

  // builds a file structure that facilitates filter conjunctions with and/or
  @LogicBlocks
  public void addDocumentQueryFilter(String compareFromFieldName,
                                     Object rawCompareToValue,
                                     String dataType,
                                     String compareToValueType,
                                     String compareToDataType,
                                     String conditionalOperator,
                                     String logicalOperator,
                                     String id,
                                     boolean isOptional) throws NwException {
    // A mandatory filter is always added; an optional one is dropped when its compare-to value
    // counts as empty, so unset optional inputs do not narrow the query.
    if (!isOptional || !LogicBlockRunTimeHelpers.isEmptyCheck(rawCompareToValue)) {
      lbQueryBP.addDocumentQueryFilter(compareFromFieldName, rawCompareToValue, dataType, compareToValueType,
          compareToDataType, conditionalOperator, logicalOperator, id);
    }
  }

  @LogicBlocks
  public void addCompositeControlDocumentQueryFilter(String compareFromFieldName,
                                                     Object rawCompareToValue,
                                                     String dataType,
                                                     String compareToValueType,
                                                     String compareToDataType,
                                                     String conditionalOperator,
                                                     String logicalOperator,
                                                     String id,
                                                     String compareToSubType,
                                                     String compareToDataSubType,
                                                     boolean isOptional) throws NwException {
    // The literal "not used" (any case) and an empty value pass straight through, so an optional
    // filter can still be skipped by the empty check; any other value must be a Document, or the
    // cast throws ClassCastException.
    if (rawCompareToValue != null && !rawCompareToValue.toString().isEmpty() && !rawCompareToValue.toString().equalsIgnoreCase("not used")) {
      // Only the sub field named by compareToSubType is compared, and the data type switches to
      // that sub field's type to match.
      rawCompareToValue = ((Document) rawCompareToValue).getString(compareToSubType);
      compareToDataType = compareToDataSubType;
    }
    addDocumentQueryFilter(compareFromFieldName, rawCompareToValue, dataType, compareToValueType, compareToDataType,
        conditionalOperator, logicalOperator, id, isOptional);
  }

  @LogicBlocks
  public Document getQueryFilter() {
    return queryFilter;
  }

  @LogicBlocks
  public void setQueryFilter(Document queryFilter) {
    this.queryFilter = queryFilter;
  }

  // probably should be an iterator
  @Override
  @LogicBlocks
  public List<Document> fetchNext() throws NwException {
    List<Document> resultList = new ArrayList<>();
    // The query is built and run once, on the first call; later calls only advance the open result
    // set, so filters, sort and paging changed after that have no effect.
    if (!hasQueryExecuted) {
      hasQueryExecuted = true;

      // build query if not injected via code generation.
      if (queryFilter == null) {
        Document query;
        // A non-empty complex expression takes precedence and ignores each filter's own and/or
        // operator.
        if (StringUtils.isNotEmpty(complexExpression)) {
          query = buildComplexQuery();
        } else {
          query = buildQuery();
        }
        // buildQuery can return null, and an empty Document then stands for "match all".
        if (query == null) {
          query = new Document();
        }
        queryFilter = query;
      }

      currentRecIndex = 0;

      // an empty sort list is passed on as null
      if (sort.isEmpty()) {
        sort = null;
      }

      // fetch first batch
      if (isTransform) {
        initialTransformFetch();
      } else {
        initialNateFetch();
      }
      // An empty first fetch marks the query complete at once and returns an empty list; the
      // isEmptyFetch flag tells this case apart from running out of records later.
      if (!hasNext) {
        queryComplete = true;
        isEmptyFetch = true;
      } else {
        isEmptyFetch = false;
      }
    }

    // At most one record is returned per call, so the list holds either zero or one Document.
    if (hasNext) {
      Document fetchedDoc = null;
      if (isTransform) {
        fetchedDoc = transformFetchIterator();
      } else {
        fetchedDoc = nateFetchIterator();
      }
      resultList.add(fetchedDoc);
    }

    // hasNext was refreshed by the iterator, so the flags flip on the call that returns the final
    // record, not on the following call.
    if (!hasNext) {
      isLastRecord = true;
      queryComplete = true;
    }
    return resultList;
  }

  private Document nateFetchIterator() {
    NateRecord nateRecord = resultSet.next();
    // The NateRecord is kept so a later updateRecord or deleteRecord can reuse its nwId, base
    // version and disposition.
    setFetchedNateRecord(nateRecord);

    Document record = nateRecord.getDataDocument();
    currentRecIndex++;

    hasNext = resultSet.hasNext();
    return record;
  }

  private Document transformFetchIterator() {
    Document record = transformResultSet.next();
    currentRecIndex++;

    hasNext = transformResultSet.hasNext();
    return record;
  }

  private void initialNateFetch() throws NwException {
    NateService service = NateService.getService();
    FetchSpecification fetchSpec = getFetchSpecification();

    FetchOperation fetch = service.createFetchOperation(nwCtx, fetchSpec);
    fetch.setForUpdate(fetchForUpdate);
    resultSet = fetch.execute();
    hasNext = resultSet.hasNext();
  }

  /**
   * Get Fetch Specification based on if it is a cube or regular fetch.
   */
  private FetchSpecification getFetchSpecification() {
    FetchSpecification fetchSpec;
    if (isCube) {
      // A cube fetch applies only sort and paging from this wrapper; distinct, selected fields and
      // dispositions are not passed on.
      fetchSpec = new CubeFetchHandler(nwCtx)
          .getCubeFetch(tableSchemaName, new FetchSpecification.Builder()
              .setSortOrder(sort)
              .setPaging(recLimit), queryFilter, rollups, empties);
    } else {
      // An empty disposition set is treated as unset, so no disposition filter is applied instead
      // of one that matches nothing.
      if (dispositions == null || dispositions.isEmpty()) {
        fetchSpec = new FetchSpecification.Builder()
            .setTable(tableSchemaName)
            .setFilterCriteria(queryFilter)
            .setSortOrder(sort)
            .setDistinct(distinct)
            .setFields(selectedFields)
            .setPaging(recLimit)
            .build();
      } else {
        fetchSpec = new FetchSpecification.Builder()
            .setTable(tableSchemaName)
            .setFilterCriteria(queryFilter)
            .setSortOrder(sort)
            .setDistinct(distinct)
            .setDispositions(dispositions)
            .setFields(selectedFields)
            .setPaging(recLimit)
            .build();
      }
    }
    return fetchSpec;
  }

  private void initialTransformFetch() throws NwException {
    BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, tableSchemaName);

    NwDbConnection conn = NwDbConnection.getConnection(nwCtx,
        bdmProcessor.getBdmType(),
        nwCtx.getZoneData());

    NwDbQueryStatementHighLevelBuilder queryBuilder = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableSchemaName)
        .setFilterCriteria(queryFilter)
        .setSortOrder(sort)
        .setDistinct(distinct)
        .setStreamMode(true);

    if (recLimit != null) {
      // Transform queries always start at offset 0; the offset stored in recLimit is not read.
      queryBuilder.setPaging(new Paging(recLimit.getInteger("limit"), 0));
    }

    transformResultSet = queryBuilder
        .build()
        .execute(conn);
    hasNext = transformResultSet.hasNext();
  }

  @Override
  public void close() throws NwException {
    // Only the result set matching the current mode is closed; the other one is never opened by
    // fetchNext.
    if (isTransform) {
      if (transformResultSet != null) {
        transformResultSet.close();
      }
    } else {
      if (resultSet != null) {
        resultSet.close();
      }
    }
  }

  // perform nate operations
  public NateRecord insertRecord(Document dataDoc) throws NwException {
    LogicBlockRunTimeHelpers.validateTableLabelForMutation(nwCtx, tableSchemaName);

    // instantiate nate service to do insert or update logic blocks
    NateService service = NateService.getService();

    // create materialized nate record
    NateRecord insertNate =
        new NateRecord.Builder()
            .table(tableSchemaName)
            .dataDocument(dataDoc)
            .build();
    InsertOperation insert = service.createInsertOperation(nwCtx, insertNate);
    return insert.execute();
  }

  public NateRecord updateRecord(NateRecord nateDoc, Document dataDoc) throws NwException {
    LogicBlockRunTimeHelpers.validateTableLabelForMutation(nwCtx, tableSchemaName);

    // instantiate nate service to do insert or update logic blocks
    NateService service = NateService.getService();

    // derive disposition of the nate record if not already set.
    var disposition = (nateDoc.getDisposition() != null) ? nateDoc.getDisposition() : NateDataUtils.deriveDisposition(dataDoc);

    // create materialized nate record...important to specify base if propagating from fetch and existing
    NateRecord updateNate =
        new NateRecord.Builder()
            .table(tableSchemaName)
            .dataDocument(dataDoc)
            .nwId(nateDoc.getNwId())
            .baseVersion(nateDoc.getBaseVersion())
            .disposition(disposition)
            .build();
    UpdateOperation update = service.createUpdateOperation(nwCtx, updateNate);
    return update.execute();
  }

  public void deleteRecord(NateRecord nateDoc) throws NwException {
    LogicBlockRunTimeHelpers.validateTableLabelForMutation(nwCtx, tableSchemaName);

    // instantiate nate service to do insert or update logic blocks
    NateService service = NateService.getService();

    DeleteOperation delete = service.createDeleteOperation(nwCtx, nateDoc);
    delete.execute();
  }


  /**
   * Inserts 1 transform record into DB. Document needs to be passed as it gets decoded by and
   * passed by the web service.
   *
   * @param dsn - DSN which holds the {@link Document} that we're going to Insert into the table.
   */
  @LogicBlocks
  public void insertTransformRecord(@NonNull LogicBlockDSNDocument dsn) {

    Objects.requireNonNull(dsn, "Insert transform DSN is null and it should not be.");


    var docToInsert = dsn.getDataDocument();
    if (docToInsert == null) {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName(tableSchemaName);
      message.setDescription("No Records were inserted during insert transform action due to a null insert document.");
      message.insertToActiveTransform(nwCtx);
      return;
    }

    try {
      var bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, tableSchemaName);

      try (var conn = NwDbConnection.getConnection(nwCtx,
          bdmProcessor.getBdmType(),
          nwCtx.getZoneData())) {

      // validate that alterations are acceptable for table category and type of tenant
      var isCorrectTenantType = isValidBdmTypeForMutation(nwCtx, bdmProcessor);

      // A refused mutation has already been logged to the active transform by the check, so this
      // returns without inserting.
      if (!isCorrectTenantType) {
        return;
      }

      prepareDoc(bdmProcessor,
          docToInsert,
          false,
          1); // current level = 1 to prevent recursion with nested table

      var insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx, Map.entry(tableSchemaName, bdmProcessor.getBdmType()), docToInsert)
          .build().execute(conn);
      // On success the generated nwId is written back into the caller's document so later steps
      // can refer to the new row.
      if (insertResult.getNumberOfRecordsInserted() != 0) {
        docToInsert.put("nwId", insertResult.getNwId());
      } else {
        var message = new DataTransformExecutionDetailMessage();
        message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
        message.setTableName(tableSchemaName);
        message.setDescription("No Records were inserted during insert transform action. Insert Document: " + docToInsert);
        message.insertToActiveTransform(nwCtx);
      }
      }
    } catch (NwException ex) {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName(tableSchemaName);
      message.setDescription("Insert Transform Action Failed: " + ex.getTranslatedMessage(nwCtx.getLocale()));
      message.insertToActiveTransform(nwCtx);
    }
  }

  /**
   * Updates 1 transform record based on nwId field. Document needs to be passed as it gets decoded
   * by and passed by the web service.
   *
   * @param dsn - DSN which holds the {@link Document} that we're going to Update in the table.
   */
  @LogicBlocks
  public void updateTransformRecord(@NonNull LogicBlockDSNDocument dsn) {

    Objects.requireNonNull(dsn, "Update transform DSN is null and it should not be.");


    var docToUpdate = dsn.getDataDocument();
    if (docToUpdate == null) {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName(tableSchemaName);
      message.setDescription("No Records were updated during update transform action due to a null update document.");
      message.insertToActiveTransform(nwCtx);
      return;
    }

    // The nwId is read before prepareDoc, which may remove fields from the document, and is put
    // back after a successful update.
    var nwIdOfUpdateDoc = docToUpdate.getString("nwId");

    try {
      var bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, tableSchemaName);

      try (var conn = NwDbConnection.getConnection(nwCtx,
          bdmProcessor.getBdmType(),
          nwCtx.getZoneData())) {

      // validate that alterations are acceptable for table category and type of tenant
      var isCorrectTenantBdmType = isValidBdmTypeForMutation(nwCtx, bdmProcessor);

      if (!isCorrectTenantBdmType) {
        return;
      }

      prepareDoc(bdmProcessor,
          docToUpdate,
          true,
          1); // current level = 1 to prevent recursion with nested table

      var nwIdFilter = new Document("nwId", nwIdOfUpdateDoc);
      // The before audit runs against the nwId filter; it returns null when bulk auditing is off,
      // and the after audit is then skipped.
      var beforeFilter = captureBeforeAudit(nwIdFilter, conn);

      var builder = new NwDbUpdateStatementHighLevelBuilder(nwCtx, tableSchemaName, docToUpdate)
          .setFilterCriteria(nwIdFilter);

      var updatedCount = callUpdate(builder, conn);

      if (updatedCount != 0) {
        // The after audit reuses the nwId filter rather than the lastModified filter returned by
        // the before audit.
        captureAfterAudit(beforeFilter == null ? null : nwIdFilter, conn);
        docToUpdate.put("nwId", nwIdOfUpdateDoc);
      } else {
        // Nothing was updated, so the after audit is skipped.
        var message = new DataTransformExecutionDetailMessage();
        message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
        message.setTableName(tableSchemaName);
        message.setTransformedRecordNwId(nwIdOfUpdateDoc);
        message.setDescription("No Records were updated during update transform action. " +
            "Check the nwId on the update document to verify the correct record is being updated. " +
            "Update Document: " + docToUpdate);
        message.insertToActiveTransform(nwCtx);
      }
      }
    } catch (NwException e) {
      // Unlike insert and delete, failures other than a failed update statement are rethrown as
      // runtime errors, not only logged.
      throw new NwLBRuntimeException(e, true, LogicBlockExecutionErrorCode.UPDATE_EXCEPTION);
    }
  }

  /**
   * Delete 1 transform record based on nwId field. Document needs to be passed as it gets decoded
   * by and passed by the web service.
   *
   * @param dsn - DSN which holds the {@link org.bson.Document} that we're going to delete in the
   *            table.
   */
  @LogicBlocks
  public void deleteTransformRecord(@NonNull LogicBlockDSNDocument dsn) {

    Objects.requireNonNull(dsn, "Delete transform DSN is null and it should not be.");


    var docToDelete = dsn.getDataDocument();
    if (docToDelete == null) {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName(tableSchemaName);
      message.setDescription("No Records were deleted during delete transform action due to a null delete document.");
      message.insertToActiveTransform(nwCtx);
      return;
    }

    var nwIdOfDeleteDoc = docToDelete.getString("nwId");
    try {

      var bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, tableSchemaName);

      try (var conn = NwDbConnection.getConnection(nwCtx,
          bdmProcessor.getBdmType(),
          nwCtx.getZoneData())) {


      // validate that alterations are acceptable for table category and type of tenant
      var isCorrectTenantType = isValidBdmTypeForMutation(nwCtx, bdmProcessor);

      // When the tenant check fails, nothing is deleted but the document is still cleared below.
      if (isCorrectTenantType) {
        var deleteResult = new NwDbDeleteStatementLowLevelBuilder(nwCtx, Map.entry(tableSchemaName, bdmProcessor.getBdmType()))
            .setNwIdFilterCriteria(nwIdOfDeleteDoc)
            .build()
            .execute(conn);
        if (deleteResult.getNumberOfRecordsDeleted() == 0) {
          var message = new DataTransformExecutionDetailMessage();
          message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
          message.setTableName(tableSchemaName);
          message.setTransformedRecordNwId(nwIdOfDeleteDoc);
          message.setDescription("No Records were deleted during delete transform action. Delete Document: " + docToDelete);
          message.insertToActiveTransform(nwCtx);
          // When nothing was deleted the document is kept on the DSN; every other path, including
          // a caught failure, clears it.
          return;
        }
      }
      }
    } catch (NwException ex) {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName(tableSchemaName);
      message.setTransformedRecordNwId(nwIdOfDeleteDoc);
      message.setDescription("Delete Transform Action Failed: " + ex.getTranslatedMessage(nwCtx.getLocale()));
      message.insertToActiveTransform(nwCtx);
    }

    // The delete document is cleared once it has been processed.
    dsn.setDataDoc(null);
  }

  /**
   * Bulk updates multiple records based on specified criteria. Update Document needs to be passed
   * as it gets decoded by and passed by the web service.
   *
   * @param dsn - DSN which holds the {@link Document} that we're going to bulk update in the
   *            table.
   */
  @LogicBlocks
  public int bulkUpdateTransform(@NonNull LogicBlockDSNDocument dsn) {

    Objects.requireNonNull(dsn, "Bulk Update transform DSN is null and it should not be.");

    var docToUpdate = dsn.getDataDocument();
    if (docToUpdate == null) {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName(tableSchemaName);
      message.setDescription("No Records were updated during bulk update transform action due to a null update document.");
      message.insertToActiveTransform(nwCtx);
      return 0;
    }

    try {

      var bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, tableSchemaName);

      // The connection is closed when the update and audits are done, as in the single-record
      // transform actions.
      try (var conn = NwDbConnection.getConnection(nwCtx,
          bdmProcessor.getBdmType(),
          nwCtx.getZoneData())) {

        // validate that alterations are acceptable for table category and type of tenant
        var isCorrectTenantType = isValidBdmTypeForMutation(nwCtx, bdmProcessor);

        if (!isCorrectTenantType) {
          return 0;
        }

        prepareDoc(bdmProcessor,
            docToUpdate,
            true,
            1); // current level = 1 to prevent recursion in nested table

        var builder = new NwDbUpdateStatementHighLevelBuilder(nwCtx, tableSchemaName, docToUpdate)
            .setPatchMode(true)
            .setFilterCriteria(queryFilter);

        if (copyFields != null) {
          builder.setCopyFields(copyFields);
        }

        // The before audit must run before the update, since its filter captures the time just
        // before the rows change.
        var auditFilter = captureBeforeAudit(queryFilter, conn);

        var updatedCount = callUpdate(builder, conn);

        // The after audit runs even when callUpdate returned 0 after a logged failure; it is
        // skipped only when auditing is off.
        captureAfterAudit(auditFilter, conn);
        return updatedCount;
      }
    } catch (NwException e) {
      throw new NwLBRuntimeException(e, true, LogicBlockExecutionErrorCode.UPDATE_EXCEPTION);
    }
  }

  /**
   * Encapsulates call to update the DB.
   * <p>
   * If the update doesn't fail, return the count of updated records.
   * If the update fails, capture the error into the active transform table,
   * return 0, specifying that no records were updated.
   *
   * @param builder the update builder
   * @param conn    the db connection
   * @return the update count
   */
  private int callUpdate(NwDbUpdateStatementHighLevelBuilder builder, NwDbConnection conn) {
    try {
      var updateResult = builder.build().execute(conn);
      // Failures are logged, not rethrown, so callers cannot tell a failed update from one that
      // matched no rows.
      return updateResult.getNumberOfRecordsUpdated();
    } catch (NwException ex) {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName(tableSchemaName);
      message.setDescription("Update Transform Action Failed: " + ex.getTranslatedMessage(nwCtx.getLocale()));
      message.insertToActiveTransform(nwCtx);
      return 0;
    }
  }

  // builds the filter document from the and/or query filters
  public Document buildQuery() {
    Document query = null;

    List<Document> orQueries = new ArrayList<>();
    List<Document> andQueries = new ArrayList<>();
    Document regularQuery = new Document();

    // split and/or queries from regular "future only" queries
    for (LogicBlockQueryBlueprintDocumentQueryFilter lbqf : lbQueryBP.getDocumentQueryFilters()) {
      // Filters are split by their own logical operator; a null operator throws
      // NullPointerException.
      if (lbqf.getLogicalOperator().equalsIgnoreCase("or")) {
        orQueries.add(lbqf.getQueryFilterDoc());
      } else if (lbqf.getLogicalOperator().equalsIgnoreCase("and")) {
        andQueries.add(lbqf.getQueryFilterDoc());
      } else { // future logical operator
        // Each filter with any other operator replaces the previous one, so only the last such
        // filter survives, and it is dropped whenever any and/or filter exists.
        regularQuery = lbqf.getQueryFilterDoc();
      }
    }

    // nest and/or queries
    Document nestedOr = new Document();
    Document nestedAnd = new Document();

    if (!orQueries.isEmpty()) {
      nestedOr.put("$or", orQueries);
    }
    if (!andQueries.isEmpty()) {
      nestedAnd.put("$and", andQueries);
    }

    // sequence query document based on possibility of regular, and, or, and+or queries

    if (nestedOr.isEmpty() && nestedAnd.isEmpty()) {
      query = regularQuery;
    } else if (nestedAnd.isEmpty() && (!nestedOr.isEmpty())) {
      query = nestedOr;
    } else if (nestedOr.isEmpty() && (!nestedAnd.isEmpty())) {
      query = nestedAnd;
    } else if ((!nestedOr.isEmpty()) && (!nestedAnd.isEmpty())) {
      // With both kinds present, the or group becomes one more term of the and list, e.g. A and B
      // with C or D gives $and [A, B, {$or [C, D]}].
      andQueries.add(nestedOr);
      nestedAnd.put("$and", andQueries);
      query = nestedAnd;
    }
    return query;
  }

  @LogicBlocks
  public @Nullable
  NateRecord getLiveIdentityRecord(@Nullable String nwId) throws NwException {
    if (nwId == null) {
      return null;
    }
    NateService service = NateService.getService();
    // Only selectedFields are loaded; a null nwId returns null without querying.
    FetchOperation fetchOp = service.createLiveIdentityFetchOperation(nwCtx, tableSchemaName, nwId, selectedFields, null);
    try (ResultSet identityResultSet = fetchOp.execute()) {
      if (identityResultSet.hasNext()) {
        return identityResultSet.next();
      }
    }
    return null;
  }

  // builds the filter document from the complex expression of filter ids
  private Document buildComplexQuery() throws NwSysLBRunTimeException {
    if (StringUtils.isNotEmpty(complexExpression)) {
      // Tokens must be separated by spaces, e.g. "( 1 && 2 ) || 3"; "(1" is one token and is
      // treated as an operator.
      StringTokenizer tokenizer = new StringTokenizer(complexExpression, " ");
      return recurse(tokenizer);
    } else {
      return new Document();
    }
  }

  private Document recurse(StringTokenizer tokenizer) throws NwSysLBRunTimeException {
    List<Document> list = new ArrayList<>();
    Document temp;
    String operator = "";

    while (tokenizer.hasMoreTokens()) {
      String currentToken = tokenizer.nextToken();
      if (currentToken.equalsIgnoreCase("(")) {
        // A nested group that ends up empty is left out instead of adding an empty condition.
        temp = recurse(tokenizer);
        if (!temp.isEmpty()) {
          list.add(temp);
        }
      } else if (currentToken.equalsIgnoreCase(")")) {
        if (list.isEmpty()) {
          return new Document();
        } else if (list.size() == 1) {
          return list.get(0);
        } else {
          Document value = new Document();
          // The last operator seen in a group is used for the whole group, so mixing and/or in one
          // group without parentheses applies only the final one.
          if ((operator.equalsIgnoreCase("&&")) || (operator.equalsIgnoreCase("and"))) {
            value.put("$and", list);
            return value;
          } else if ((operator.equalsIgnoreCase("||")) || (operator.equalsIgnoreCase("or"))) {
            value.put("$or", list);
            return value;
          } else {
            // Two or more terms with no recognised operator are an error rather than a silent
            // default.
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_OPERATOR);
          }
        }
      } else if (StringUtils.isNumeric(currentToken)) {
        for (LogicBlockQueryBlueprintDocumentQueryFilter lbqbdqf : lbQueryBP.getDocumentQueryFilters()) {
          // Every filter with this id is added, so duplicate ids add several terms and an unknown
          // id adds none.
          if (lbqbdqf.getId().equalsIgnoreCase(currentToken)) {
            list.add(lbqbdqf.getQueryFilterDoc());
          }
        }
      } else {
        operator = currentToken;
      }
    }
    // Reached at the end of input or with unbalanced parentheses; a lone term is returned without
    // an $and or $or wrapper.
    if (list.isEmpty()) {
      return new Document();
    } else if (list.size() == 1) {
      return list.get(0);
    } else {
      Document value = new Document();
      if ((operator.equalsIgnoreCase("&&")) || (operator.equalsIgnoreCase("and"))) {
        value.put("$and", list);
        return value;
      } else if ((operator.equalsIgnoreCase("||")) || (operator.equalsIgnoreCase("or"))) {
        value.put("$or", list);
        return value;
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_OPERATOR);
      }
    }
  }

  /**
   * Helper method to perform preparatory actions on the Document before insert or updating.
   *
   * @param bdm          The Bdm that the document is for.
   * @param doc          The document that will be used for the Insert or Update.
   * @param forUpdate    Whether this is for an insert or an update.
   * @param currentLevel Keeps track of what level we are at in the nested table and will be used to thwart attempts at infinite
   *                     recursion.
   * @throws NwException if the nesting or sub table size limit is exceeded
   */
  void prepareDoc(BdmProcessor bdm, Document doc, boolean forUpdate, int currentLevel) throws NwException {
    // Nesting depth is capped at four levels; the top document is level 1, so a sub table four
    // levels below it (level 5) throws RECURSIVE_TABLE_LIMIT before any field of that level is
    // touched.
    if (currentLevel > 4) {
      throw new NwSysBdmValidateException(NwSysBdmValidateException.ErrorCode.RECURSIVE_TABLE_LIMIT, bdm.getbdmName());
    }
    for (var entry : bdm.getDictItems().entrySet()) {
      if (entry.getValue().isBdm()) {
        BdmProcessor bdmField = BdmProcessor.createBdmProcessorFromDdb(nwCtx, entry.getValue());
        var bdmValue = doc.get(entry.getKey());
        if (bdmValue instanceof List<?>) {
          @SuppressWarnings("unchecked") List<Document> subTableList = (List<Document>) bdmValue;
          // A sub table list longer than 700 rows is rejected only when BdmValidate agrees the
          // limit applies to this field; otherwise the rows are still prepared below.
          if (subTableList.size() > BdmValidate.SUBTABLE_MAX_LIST_SIZE && BdmValidate.shouldSubTableRecordMaxBeValidated(doc, entry.getKey())) {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.SUBTABLE_SIZE_LIMIT_EXCEEDED,
                String.valueOf(BdmValidate.SUBTABLE_MAX_LIST_SIZE), bdmField.getbdmName(), entry.getKey());
          } else if (!bdmField.getIsMain()) {
            for (Document subTable : subTableList) {
              prepareDoc(bdmField, subTable, forUpdate, currentLevel + 1); //also recurse this so that any child tables are covered
            }
          }
        }
      } else {
        var fieldName = entry.getKey();
        var value = doc.get(fieldName);
        // Non-mutable fields are removed from the caller's document itself, so after an insert or
        // update the document no longer holds them.
        if (!isMutable(fieldName, forUpdate)){
          doc.remove(fieldName);
        } else {
          // Validate if Whole Number. If so, coerce to type long
          if (value instanceof Double && (entry.getValue().getValidator() instanceof WholeNumberTypeHandler)) {
            doc.put(fieldName, ((Double) value).longValue());
          }
        }
      }
    }
  }

  /**
   * Checks whether a field may be written. Fields of the system info table are discarded, except
   * TransformRelease and nwExternalId, and except nwHeaderId and znwWorkflowInstance on insert.
   *
   * @param fieldName The name of the field
   * @param forUpdate Whether this is for an update
   * @return true if it can be used, false if it needs to be discarded
   */
  boolean isMutable(String fieldName, boolean forUpdate) throws NwException {
    // TransformRelease and nwExternalId are always writable, and on insert so are nwHeaderId and
    // znwWorkflowInstance; every other name is writable only if it is not a field of
    // znwSystemInfo.
    if (!StringUtils.equalsAnyIgnoreCase(fieldName, "TransformRelease", "nwExternalId")
        && (forUpdate || !StringUtils.equalsAnyIgnoreCase(fieldName, "nwHeaderId", "znwWorkflowInstance"))) {
      // The system info table is loaded on each call, and prepareDoc calls this once per plain
      // field, so a wide table loads it many times.
      var systemInfoBdm = BdmProcessor.createBdmProcessor(nwCtx, "znwSystemInfo");

      return !systemInfoBdm.getDictItems().containsKey(fieldName);
    }
    return true;
  }


  /**
   * Validates that this alteration of table data is valid based on the type of tenant doing the alteration and the
   * category of the table.
   * <p>
   * If valid, return true, otherwise, false.
   * <p>
   * If alteration is invalid, insert error to activeTransform
   *
   * @param nwCtx the context
   * @param bdm   the table being altered
   * @return true if the launch tenant is the base tenant or the bdm is a tenant table, otherwise, false
   */
  private static boolean isValidBdmTypeForMutation(NwContext nwCtx, BdmProcessor bdm) {
    String launchTenant = AsyncLogicBlockBatchService.getLaunchTenant(nwCtx);
    // The base tenant may change any table; any other launch tenant may change only TENANT tables,
    // and refusals are logged before false is returned.
    if (!StringUtils.equals(launchTenant, nwCtx.getBaseTenant())) {
      if (!bdm.getBdmType().equals(BdmType.TENANT)) {
        var message = new DataTransformExecutionDetailMessage();
        message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
        message.setTableName(bdm.getbdmName());
        message.setDescription("Data Transform error. Alterations to table categories other than 'Customer - Business Data' is prohibited. No alterations permitted for table :" + bdm.getbdmName());
        message.insertToActiveTransform(nwCtx);
        return false;
      }
    }
    return true;
  }

  /**
   * Perform the bulk audit before of the records that are going to be updated.
   *
   * @param auditFilter filter of the records to audit
   * @param conn        the db connection
   * @return the filter for after bulk audit to capture only those records that were modified by this Batch process.
   * @throws NwException if the audit fails
   */
  private Document captureBeforeAudit(Document auditFilter, NwDbConnection conn) throws NwException {
    Document lastModifiedFilter = null;
    // Bulk auditing is off unless the TransformBulkAudit property is set; the method then returns
    // null and the after audit does nothing.
    if (nwCtx.getProperty(Boolean.class, "TransformBulkAudit", false)) {

      // To capture only those records updated by this process,
      // setup a filter asking for records with a lastModifiedDate
      // newer than right now.
      lastModifiedFilter = new Document("nwLastModifiedDate", new Document("$gt", NwDateUtils.toISODateTime(ZonedDateTime.now())));

      // The count is kept in a field so the after audit can report it; a second bulk update on the
      // same wrapper overwrites it.
      auditedCount = AuditDisableUtilsService.getService().bulkAuditBefore(nwCtx, tableSchemaName, auditFilter, conn);
      NwServerLogger.trace(() -> "Audited " + auditedCount + " records for " + tableSchemaName + " prior to bulk update.");
    }
    return lastModifiedFilter;
  }

  /**
   * Perform the bulk audit after of the records that were updated.
   *
   * @param auditFilter filter of the updated records, or null to skip
   * @param conn        the db connection
   * @throws NwException if the audit fails
   */
  private void captureAfterAudit(Document auditFilter, NwDbConnection conn) throws NwException {
    if (auditFilter != null) {
      AuditDisableUtilsService.getService().bulkAuditAfter(nwCtx, tableSchemaName, auditFilter, auditedCount, conn);
    }
  }

  //Should not be called from LogicBlock
  public NateRecord getFetchedNateRecord() {
    return fetchedNateRecord;
  }

  public void setFetchedNateRecord(NateRecord fetchedNateRecord) {
    this.fetchedNateRecord = fetchedNateRecord;
  }

  @LogicBlocks
  public void addStandardQueryFilter(String filterParam, String filterValue) {
    lbQueryBP.addStandardQueryFilter(filterParam, filterValue);
  }

  //"empty" fetch is considered a fetch when the query returns no results
  @LogicBlocks
  public boolean isEmptyFetch() {
    return isEmptyFetch;
  }

  //each record that is fetched in the ItemIterator will have an indicator
  //as to whether or not it is the last record that will be fetched
  @LogicBlocks
  public boolean isLastRecord() {
    return isLastRecord;
  }

}
