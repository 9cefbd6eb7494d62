package net.sysaza.dataaccess.objectlifecycle;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysBulkMergeRunTimeException;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.dataaccess.objectlifecycle.triggers.DeleteTriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.triggers.TriggerHandler;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.notifications.builder.NotificationBuilder;
import net.sysaza.notifications.builder.NotificationStatement;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.DrillLinkBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An implementation of Workbench Merge Requests that handles validation and merging of branch metadata.
 */
public class WorkbenchMergeRequestImpl implements WorkbenchMergeRequest {
  // Constant String Fields
  private static final String APPLICATION_STYLE = "ApplicationStyle";
  private static final String APPLICATION_NAME = "ApplicationName";
  private static final String HEADER_APPLICATION = "HeaderApplication";
  private static final String DETAIL_APPLICATIONS = "DetailApplications";
  // Helper Classes
  private final WorkbenchMergeRequestManager mergeRequestManager = new WorkbenchMergeRequestManager();
  // Persistent Fields
  private NateRecord nateHeaderRecord;
  private boolean isValidationRequest;

  @Override
  public @NonNull WorkbenchMergeRequestHeader validateMergeRequest(@NonNull NwContext validateCtx, @NonNull String mergeRequestHeaderNwId) throws NwException {
    Objects.requireNonNull(validateCtx, "The validate request context can't be null.");
    Objects.requireNonNull(mergeRequestHeaderNwId, "The merge request header's nwId can't be null.");
    this.isValidationRequest = true;
    WorkbenchMergeRequestHeader mergeRequestHeader = null;
    try {
      mergeRequestHeader = acquireMergeRequestHeader(validateCtx, mergeRequestHeaderNwId);
      this.runRequest(validateCtx, mergeRequestHeader);
      // Rollback all database interactions
      validateCtx.rollbackSavePoint();
    } catch (NwException | NwRuntimeException ex) {
      // Flags the failure before rethrowing so the finally block writes HARD_ERROR and sends a
      // FAILED notification.
      mergeRequestManager.setIsExceptionThrown(true);
      throw ex;
    } finally {
      // Stays null when acquiring the header failed, for example when it was not found. In that
      // case no status can be written and no notification is sent.
      if (mergeRequestHeader != null) {
        // Builds a separate context from the caller's user, tenant, lifecycle and zone, so the
        // outcome is committed even after the request context was rolled back or failed. The new
        // context is closed after its commit.
        try (NwUserContext nwUserCtx = new NwUserContextBuilder(validateCtx.getUser()).setTenant(validateCtx.getTenant()).setLifecycle(validateCtx.getLifecycle()).setZone(validateCtx.getZone()).build()) {
          updateMergeRequestHeaderAndDetails(nwUserCtx, mergeRequestHeader, true);
          this.generateUserNotification(nwUserCtx, mergeRequestHeaderNwId, mergeRequestHeader.getMergeRequestNumber());
          nwUserCtx.commit();
        }
      }
    }
    return mergeRequestHeader;
  }

  @Override
  public @NonNull WorkbenchMergeRequestHeader executeMergeRequest(@NonNull NwContext mergeCtx, @NonNull String mergeRequestHeaderNwId) throws NwException {
    Objects.requireNonNull(mergeCtx, "The merge request context can't be null.");
    Objects.requireNonNull(mergeRequestHeaderNwId, "The merge request header's nwId can't be null.");
    this.isValidationRequest = false;
    WorkbenchMergeRequestHeader mergeRequestHeader = null;
    try {
      mergeRequestHeader = acquireMergeRequestHeader(mergeCtx, mergeRequestHeaderNwId);
      // An execute run refuses a header flagged as unresolved. A validation run does not check
      // this flag.
      if (mergeRequestHeader.isMergeRequestUnresolved()) {
        throw new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.UNRESOLVED_MERGE_REQUEST);
      }
      this.runRequest(mergeCtx, mergeRequestHeader);
      // Detail failures are caught per detail and do not throw, so a single failed detail would
      // otherwise let the rest of the merge commit. Generation is queued only when every detail
      // succeeded.
      if (mergeRequestManager.hasDetailErrors()) {
        // Rollback all database interactions if one or more branch metadata elements could not be validated
        mergeCtx.rollbackSavePoint();
      } else {
        this.generateApplicationsAndLogicBlock(mergeCtx);
      }
    } catch (NwException | NwRuntimeException ex) {
      mergeRequestManager.setIsExceptionThrown(true);
      throw ex;
    } finally {
      if (mergeRequestHeader != null) {
        try (NwUserContext nwUserCtx = new NwUserContextBuilder(mergeCtx.getUser()).setTenant(mergeCtx.getTenant()).setZone(mergeCtx.getZone()).setLifecycle(mergeCtx.getLifecycle()).build()) {
          this.updateMergeRequestHeaderAndDetails(nwUserCtx, mergeRequestHeader, false);
          this.generateUserNotification(nwUserCtx, mergeRequestHeaderNwId, mergeRequestHeader.getMergeRequestNumber());
          nwUserCtx.commit();
        }
      }
    }
    return mergeRequestHeader;
  }

  /**
   * Takes a merge request header record and returns the header record as a populated persistent object.
   *
   * @param queryCtx             the current context of the request
   * @param requestHeaderNwId nwId of the merge request header record
   * @return a populated persistent object of the merge request header
   * @throws NwException such as NwSysBulkMergeRunTimeException if the request is in an invalid state or if unable to fetch the header record
   */
  private @NonNull WorkbenchMergeRequestHeader acquireMergeRequestHeader(@NonNull NwContext queryCtx, @NonNull String requestHeaderNwId) throws NwException {
    NateService queryService = NateService.getService();
    FetchSpecification headerFetchSpec = new FetchSpecification.Builder().setFilterCriteria(new Document("nwId", requestHeaderNwId)).setTable("WorkbenchMergeRequestHeader").build();
    FetchOperation headerFetchOperation = queryService.createFetchOperation(queryCtx, headerFetchSpec);
    // Fetches for update so the header row is locked while its status is checked and changed.
    headerFetchOperation.setForUpdate(true);
    try (ResultSet foundHeaderRecords = headerFetchOperation.execute()) {
      // Throw a NwSysBulkMergeRunTimeException if unable to fetch the merge request header
      if (!foundHeaderRecords.hasNext()) {
        throw new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.UNABLE_TO_FETCH_HEADER_RECORD);
      }
      // Throw a NwSysBulkMergeRunTimeException if the request is in an invalid state
      NateRecord nateHeaderRecordTemp = foundHeaderRecords.next();
      String headerProcessingStatus = nateHeaderRecordTemp.getDataDocument().getString("MergeRequestStateStatus");
      // Only ERROR, READY or a missing status may start a run. PROCESSING, COMPLETED or any other
      // value is refused, which keeps two runs off the same header and stops a finished request
      // from being run again.
      if (StringUtils.equals(headerProcessingStatus, StateStatus.ERROR.toString())
        || StringUtils.equals(headerProcessingStatus, StateStatus.READY.toString())
        || headerProcessingStatus == null
      ) {
        // Set the processing status of the header record to PROCESSING
        nateHeaderRecordTemp.dataDocumentPut("MergeRequestStateStatus", StateStatus.PROCESSING.toString());
        NateService updateService = NateService.getService();
        UpdateOperation headerUpdateOperation = updateService.createUpdateOperation(queryCtx, nateHeaderRecordTemp);
        headerUpdateOperation.execute();
        // Commits the PROCESSING status before any detail work begins. A second request that
        // fetches this header then sees PROCESSING and is rejected as being in an invalid state.
        // The save point set later in runRequest comes after this commit, so a rollback never
        // undoes the status change.
        queryCtx.commit();
      } else {
        // Records this code so that the finally block in the public methods skips writing the
        // header and details. Those records belong to whichever run holds the PROCESSING state, so
        // they must stay as they are.
        mergeRequestManager.setExceptionCodeThrown(NwSysBulkMergeRunTimeException.ErrorCode.CANNOT_RUN_MERGE_REQUEST_IN_INVALID_STATE.toString());
        throw new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.CANNOT_RUN_MERGE_REQUEST_IN_INVALID_STATE);
      }
    }
    // Re-fetches the header after the status commit so the returned object and the later header
    // update work from the stored PROCESSING state. The locked record read above is left behind
    // when the result set closes.
    nateHeaderRecord = queryService.createFetchOperation(queryCtx, headerFetchSpec).findFirst().orElseThrow(() -> new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.UNABLE_TO_FETCH_HEADER_RECORD));
    return NwDataUtils.documentToObject(WorkbenchMergeRequestHeader.class, nateHeaderRecord.getDataDocument());
  }

  /**
   * Calls upon Batch Service to queue jobs for generating Applications and Logic Blocks.
   *
   * @param mergeCtx the current context in which the merge request is being run
   * @throws NwException if the generation jobs could not be queued
   */
  private void generateApplicationsAndLogicBlock(@NonNull NwContext mergeCtx) throws NwException {
    Set<String> applicationsToGenerate = mergeRequestManager.getApplicationsToGenerate();
    Set<String> logicBlocksToGenerate = mergeRequestManager.getLogicBlocksToGenerate();
    if (!applicationsToGenerate.isEmpty()) {
      GenerationBatchService appGen = GenerationBatchService.getService();
      appGen.queueApplicationGenerationAllBatchJob(mergeCtx, mergeCtx.getZoneData().getBaseLife(), null, true, null, applicationsToGenerate);
    }
    if (!logicBlocksToGenerate.isEmpty()) {
      GenerationBatchService lbGen = GenerationBatchService.getService();
      lbGen.queueLogicBlockGenerationAllBatchJob(mergeCtx, mergeCtx.getZoneData().getBaseLife(), null, null, logicBlocksToGenerate);
    }
  }

  /**
   * Updates the merge request header status and the detail records, unless the request was in an invalid state.
   *
   * @param mergeCtx           the current context in which the merge request is being run
   * @param mergeRequestHeader persistent object representation of the merge request header record
   * @param validate           denotes whether the merge request is a validation request
   * @throws NwException if unable to commit updates to merge request header or detail records
   */
  private void updateMergeRequestHeaderAndDetails(@NonNull NwContext mergeCtx, @NonNull WorkbenchMergeRequestHeader mergeRequestHeader, boolean validate) throws NwException {
    // When the run was refused for its state, neither the header nor the details are touched.
    if (StringUtils.equals(mergeRequestManager.getExceptionCodeThrown(), NwSysBulkMergeRunTimeException.ErrorCode.CANNOT_RUN_MERGE_REQUEST_IN_INVALID_STATE.toString())) {
      return;
    }
    this.updateHeaderRecordsWithErrors(mergeCtx, mergeRequestHeader, validate);
    this.updateDetailRecords(mergeCtx);
  }

  /**
   * Updates and commits the merge request header record.
   *
   * @param mergeCtx           the current context in which the merge request is being run
   * @param mergeRequestHeader persistent object representation of the merge request header record
   * @param validate           denotes whether the merge request is a validation request
   * @throws NwException if unable to commit updates to merge request header record
   */
  private void updateHeaderRecordsWithErrors(@NonNull NwContext mergeCtx, @NonNull WorkbenchMergeRequestHeader mergeRequestHeader, boolean validate) throws NwException {
    String stateStatus = "";
    MergeRequestValidationStatus status;
    // Detail errors take precedence over a thrown exception. Both set the state to ERROR, which
    // lets the request be run again. With no errors, a validation ends READY and a merge ends
    // COMPLETED with SUCCESS, and only SUCCESS gets a merged timestamp.
    if (mergeRequestManager.hasDetailErrors()) {
      status = MergeRequestValidationStatus.ERROR;
      stateStatus = StateStatus.ERROR.toString();
    } else if (mergeRequestManager.isExceptionThrown()) {
      status = MergeRequestValidationStatus.HARD_ERROR;
      stateStatus = StateStatus.ERROR.toString();
    } else {
      status = validate ? MergeRequestValidationStatus.READY : MergeRequestValidationStatus.SUCCESS;
      stateStatus = validate ? StateStatus.READY.toString() : StateStatus.COMPLETED.toString();
    }
    mergeRequestHeader.setValidateStatus(status);
    mergeRequestHeader.setMergeRequestStateStatus(stateStatus);
    if (status == MergeRequestValidationStatus.SUCCESS) {
      mergeRequestHeader.setMergedTimestamp(NwDateUtils.toISODateTimeNow());
    }
    // Writes the whole header object back into the record fetched in acquireMergeRequestHeader.
    // That fetch must have run before this point, or nateHeaderRecord is still null.
    nateHeaderRecord.setDataDocument(NwDataUtils.objectToDocument(mergeRequestHeader));
    UpdateOperation updateOperation = NateService.getService().createUpdateOperation(mergeCtx, nateHeaderRecord);
    updateOperation.execute();
  }

  /**
   * Updates the failed and successful detail records processed while performing the merge request.
   *
   * @param mergeCtx the current context in which the merge request is being run
   * @throws NwException if unable to commit updates to merge request detail records
   */
  private void updateDetailRecords(@NonNull NwContext mergeCtx) throws NwException {
    NateService nateService = NateService.getService();
    // The error and success lists hold detail records whose data documents were already rewritten
    // during processing, so these updates only persist them.
    for (NateRecord detailNateRecord : mergeRequestManager.getErrorMergeRequestDetails()) {
      UpdateOperation updateOperation = nateService.createUpdateOperation(mergeCtx, detailNateRecord);
      updateOperation.execute();
    }
    for (NateRecord detailNateRecord : mergeRequestManager.getSuccessMergeRequestDetails()) {
      UpdateOperation updateOperation = nateService.createUpdateOperation(mergeCtx, detailNateRecord);
      updateOperation.execute();
    }
  }

  /**
   * Processes a given Workbench Merge Request.
   *
   * @param requestCtx         the current context in which the merge request is being run
   * @param mergeRequestHeader persistent object representation of the merge request header record
   * @throws NwException if there is a problem with the merge request or there is a bug in the code
   */
  private void runRequest(@NonNull NwContext requestCtx, @NonNull WorkbenchMergeRequestHeader mergeRequestHeader) throws NwException {
    // The request must run in the branch lifecycle named on the header.
    if (!StringUtils.equals(requestCtx.getLifecycle(), mergeRequestHeader.getBranchLifecycle())) {
      // Throw a NwSysBulkMergeRunTimeException if the lifecycles do not match (bug)
      throw new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.MISMATCHED_LIFECYCLE);
    }
    // A header already merged with SUCCESS cannot be run again, whether as a validation or as a
    // merge.
    if (MergeRequestValidationStatus.SUCCESS == mergeRequestHeader.getValidateStatus()) {
      // Throw a NwSysBulkMergeRunTimeException if the merge request was already completed successfully (bug)
      throw new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.ALREADY_COMPLETED_MERGE);
    }
    // Both validation rollback and failed-merge rollback return to this point, so everything done
    // in the detail processing below is undone by them.
    requestCtx.setSavePoint("Beginning Merge Request Execution");
    fetchAndProcessDetails(requestCtx, mergeRequestHeader);
  }

  /**
   * Fetches the detail records related to the Merge Request that's to be processed.
   *
   * @param requestCtx         the current context in which the merge request is being run
   * @param mergeRequestHeader persistent object representation of the merge request header record
   * @throws NwException if unable to fetch a single detail record or insert an error message into the persistent detail record
   */
  private void fetchAndProcessDetails(@NonNull NwContext requestCtx, @NonNull WorkbenchMergeRequestHeader mergeRequestHeader) throws NwException {
    NateService detailFetchService = NateService.getService();
    // Create a fetch op to fetch the metadata objects related to the merge request
    FetchSpecification detailFetchSpecification = new FetchSpecification.Builder()
      .setTable("WorkbenchMergeRequestMetdataObjectsDetail")
      .setApplicationName("WorkbenchMergeRequestMetadataObjectsDetail")
      .setFilterCriteria(new Document("nwHeaderId", mergeRequestHeader.getNwId()))
      .build();
    List<NateRecord> sortedDetailRecords = new LinkedList<>();
    FetchOperation operation = detailFetchService.createFetchOperation(requestCtx, detailFetchSpecification);
    operation.executeForEach(sortedDetailRecords::add);
    // Sort the detail records before processing them
    sortedDetailRecords.sort(new WorkbenchMergeRequestDetailSort());
    for (NateRecord sortedDetailRecord : sortedDetailRecords) {
      this.processDetail(requestCtx, sortedDetailRecord);
    }
  }

  /**
   * Processes an individual detail record.
   *
   * @param requestCtx       the current context in which the merge request is being run
   * @param detailNateRecord persistent object representation of the detail record being processed
   * @throws NwException if unable to fetch metadata record, execute lifecycle actions, add associated Applications to generate list, or insert error message into a persistent detail record
   */
  private void processDetail(@NonNull NwContext requestCtx, @NonNull NateRecord detailNateRecord) throws NwException {
    WorkbenchMergeRequestDetail mergeRequestDetail = NwDataUtils.documentToObject(WorkbenchMergeRequestDetail.class, detailNateRecord.getDataDocument());
    String metadataObjectNwId = mergeRequestDetail.getMetadataObjectNwIdTableLookup();
    String metadataObjectTableName = mergeRequestDetail.getMetadataObjectType();
    // Build a BDM processor that provides information necessary for processing the detail and record types
    BdmProcessor requestTableBDM = BdmProcessor.createBdmProcessor(requestCtx, metadataObjectTableName, true);
    // Details whose table is not tenant core are skipped silently. They are added to neither the
    // success list nor the error list, so they are never updated.
    boolean isTenantCore = (requestTableBDM.getBdmType()) == BdmType.TENANTCORE;
    // Skip the detail for processing if it's not tenant core
    if (isTenantCore) {
      try {
        // Validate there is a proper lifecycle action and that a metadata record should be available to process
        if (validateProperLifecycleActionsAreGiven(mergeRequestDetail)) {
          // Fetch the metadata record associated with the detail
          Document metadataRecord = this.fetchMetadataRecord(requestCtx, metadataObjectNwId, metadataObjectTableName);
          // Execute merge, checkin, or copy depending on what lifecycle action is given
          String updatedMetadataObjectNwId = executeLifecycleAction(requestCtx, metadataRecord, metadataObjectTableName);
          // Add Associated Applications to List to generate if Metadata object being processed is an Application
          this.addAssociatedAppsToGenerationList(requestCtx, metadataRecord, metadataObjectTableName);
          // Add the metadata object to the list of objects to regenerate
          mergeRequestManager.markObjectForGeneration(updatedMetadataObjectNwId, metadataObjectTableName);
          // Update the error flag of the detail
          updateMergeRequestDetail(mergeRequestDetail, detailNateRecord, updatedMetadataObjectNwId, metadataObjectNwId);
          mergeRequestManager.addSuccess(detailNateRecord);
        }
      } catch (NwException ex) { // Handle any NWExceptions that are thrown
        String errorMessage = ex.getTranslatedMessage(requestCtx.getLocale());
        // Update the Error Flag and copy the error to the Error Message field
        mergeRequestDetail.setMergeRequestObjectError(true);
        mergeRequestDetail.setMergeRequestObjectErrorMessage(errorMessage);
        detailNateRecord.setDataDocument(NwDataUtils.objectToDocument(mergeRequestDetail));
        mergeRequestManager.addErrorMessage(detailNateRecord);
      } catch (NwRuntimeException ex) { // Handle any hard exceptions that are thrown
        mergeRequestDetail.setMergeRequestObjectError(true);
        mergeRequestDetail.setMergeRequestObjectErrorMessage(ex.getTranslatedMessage(requestCtx.getLocale()));
        detailNateRecord.setDataDocument(NwDataUtils.objectToDocument(mergeRequestDetail));
        mergeRequestManager.addErrorMessage(detailNateRecord);
      }
    }
  }

  /**
   * Updates Persistent Merge Request Detail to denote that it was successfully processed.
   *
   * @param mergeRequestDetail               persistent object of the detail record
   * @param mergeRequestDetailNateRecord     persistent record of the detail
   * @param updatedMetadataObjectNwId        nwId of the metadata record after merge, copy, or checkin operations
   * @param originalMetadataObjectNwId       nwId of the metadata record before any operations are executed on it
   * @throws NwSysDataUtilsException if unable to parse persistent object back to Document
   */
  private void updateMergeRequestDetail(WorkbenchMergeRequestDetail mergeRequestDetail, NateRecord mergeRequestDetailNateRecord, String updatedMetadataObjectNwId, String originalMetadataObjectNwId) throws NwSysDataUtilsException {
    mergeRequestDetail.setMergeRequestObjectError(false);
    mergeRequestDetail.clearMergeRequestObjectErrorMessage();
    // A validation is rolled back, so the updated nwId would not exist. The detail keeps the
    // original nwId instead.
    if (this.isValidationRequest) {
      mergeRequestDetail.setMetadataObjectNwId(originalMetadataObjectNwId);
    } else {
      mergeRequestDetail.setMetadataObjectNwId(updatedMetadataObjectNwId);
    }
    mergeRequestDetailNateRecord.setDataDocument(NwDataUtils.objectToDocument(mergeRequestDetail));
  }

  /**
   * Adds the applications related to a given metadata object to generate list of the merge process.
   *
   * @param requestCtx               the current context in which the merge request is being run
   * @param metadataRecord           document representation of the metadata record being searched for
   * @param metadataObjectTableName  the name of the table of metadata record being searched for
   * @throws NwException if unable to compile and run query to search for related Applications
   */
  private void addAssociatedAppsToGenerationList(NwContext requestCtx, Document metadataRecord, String metadataObjectTableName) throws NwException {
    String applicationStyle = metadataRecord.getString(APPLICATION_STYLE);
    String applicationName = metadataRecord.getString(APPLICATION_NAME);
    // Only records from the Applications table pull in related applications. A Header style
    // matches applications whose HeaderApplication equals the name. A Detail style matches through
    // DetailApplications. Any other style returns without querying.
    if (StringUtils.equals("Applications", metadataObjectTableName)) {
      // Build a query to find the applications related to this application
      Document queryDocument = new Document();
      if (StringUtils.equals("Header", applicationStyle)) {
        queryDocument.put(HEADER_APPLICATION, applicationName);
      }
      boolean needsAdditionalProcessing = false;
      if (StringUtils.equals("Detail", applicationStyle)) {
        needsAdditionalProcessing = true;
        // The pattern matches any name containing this one, so a search for "Order" also finds
        // "OrderLine". verifyExactMatchingName removes such partial matches.
        queryDocument.put(DETAIL_APPLICATIONS, new Document("$like", "*" + applicationName + "*"));
      }
      if (queryDocument.isEmpty()) {
        return;
      }
      // Limits the query to live records.
      queryDocument.put("nwNateId", NateRecordType.LIVE_NATE_ID);
      try (NwDbConnection applicationConnection = NwDbConnection.getConnection(requestCtx, BdmType.TENANTCORE);
           NwDbQueryResultSet relatedApplications = new NwDbQueryStatementLowLevelBuilder(requestCtx, Map.entry("Applications", BdmType.TENANTCORE))
             .setFilterCriteria(queryDocument)
             .setStreamMode(true)
             .setFieldTypeMap(
               Map.of(
                 HEADER_APPLICATION, NwDataFieldType.TEXT,
                 DETAIL_APPLICATIONS, NwDataFieldType.TEXT,
                 "nwNateId", NwDataFieldType.ID
               ))
             .setSkipNateProcessing(true)
             .build()
             .execute(applicationConnection)) {
        while (relatedApplications.hasNext()) {
          Document relatedApplication = relatedApplications.next();
          if (needsAdditionalProcessing) { // The like query can also match names that only contain this name, so check for an exact match
            verifyExactMatchingName(relatedApplication, applicationName);
          } else {
            mergeRequestManager.markObjectForGeneration(relatedApplication.getString("nwId"), "Applications");
          }
        }
      }
    }
  }

  /**
   * Marks the Application for generation if one of its detail applications has the same name.
   *
   * @param relatedApplication  document of Application that is being generated
   * @param applicationName     name of Application that is being generated
   */
  private void verifyExactMatchingName(Document relatedApplication, String applicationName) {
    List<Document> detailApplications = relatedApplication.getDocumentList(DETAIL_APPLICATIONS);
    // If more than one entry matches, the application is marked more than once. getDocumentList
    // would fail when the field is missing, but the like filter only returns records that have it.
    for (Document detailApplication : detailApplications) {
      if (StringUtils.equals(detailApplication.getString("DetailApplication"), applicationName)) {
        mergeRequestManager.markObjectForGeneration(relatedApplication.getString("nwId"), "Applications");
      }
    }
  }

  /**
   * Executes the lifecycle action for a metadata record based on its object status.
   *
   * @param requestCtx               the current context in which the Merge Request is being run
   * @param metadataObjectRecord     document representation of the metadata record being processed
   * @param metadataObjectTableName  the name of the table of metadata record being processed
   * @return nwId of the metadata record after the needed lifecycle action is executed
   * @throws NwException if the transaction type is invalid or the lifecycle operation could not be completed
   */
  private static String executeLifecycleAction(@NonNull NwContext requestCtx, @NonNull Document metadataObjectRecord, @NonNull String metadataObjectTableName) throws NwException {
    // A missing ObjectStatus defaults to "Error", which falls to the default branch. The null
    // check below applies only when the field is present with a null value.
    String metadataObjectStatus = metadataObjectRecord.getString("ObjectStatus", "Error");
    if (metadataObjectStatus == null) {
      throw new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.INVALID_OPERATION_GIVEN);
    }
    switch (metadataObjectStatus) {
      case "OPEN" -> { return executeCopyAction(requestCtx, metadataObjectTableName, metadataObjectRecord); }
      case "BRANCH" -> {
        OMObject omObject = OMMap.getOMObject(metadataObjectTableName);
        // The parent field is read before the merge runs, and its value is returned as the nwId
        // after the merge. The same is done for checkin.
        String updatedMergedMetadataObjectNwId = metadataObjectRecord.getString(omObject.getParentField());
        ObjectLifecycleMerge objectLifecycleMerge = new ObjectLifecycleMerge(requestCtx, metadataObjectTableName, metadataObjectRecord);
        objectLifecycleMerge.execute();
        return updatedMergedMetadataObjectNwId;
      }
      case "LOCK" -> {
        OMObject omObject = OMMap.getOMObject(metadataObjectTableName);
        String updatedCheckedInMetadataObjectNwId = metadataObjectRecord.getString(omObject.getParentField());
        ObjectLifecycleCheckin objectLifecycleCheckin = new ObjectLifecycleCheckin(requestCtx, metadataObjectTableName, metadataObjectRecord);
        objectLifecycleCheckin.execute();
        return updatedCheckedInMetadataObjectNwId;
      }
      default -> throw new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.INVALID_OPERATION_GIVEN);
    }
  }

  /**
   * Copies a metadata element to the base lifecycle, using a customization copy if it is a customization.
   *
   * @param requestCtx               the current context in which the merge request is being run
   * @param metadataObjectTableName  the name of the table of metadata record being copied
   * @param metadataObjectRecord     document representation of the metadata record being copied
   * @return nwId of the copied metadata element
   * @throws NwException if unable to copy the metadata record, update change registry record, or delete the metadata record
   */
  private static String executeCopyAction(NwContext requestCtx, String metadataObjectTableName, Document metadataObjectRecord) throws NwException {
    final boolean currentCustomizationStatus = metadataObjectRecord.getBoolean("IsCustomization", false); // Used to determine which state the object is in once moved to the parent lifecycle
    String originalLifecycle = requestCtx.getLifecycle();
    String updatedNwId;
    try {
      // Execute copy function
      requestCtx.setLifecycle(requestCtx.getZoneData().getBaseLife());
      metadataObjectRecord.put("CopyId", metadataObjectRecord.getString("nwId"));
      metadataObjectRecord.put("CopyName", getNameFieldValue(metadataObjectRecord));
      // A customization keeps its own nwId and its branch record is not deleted. A plain copy
      // returns the nwId of the new base record, and the branch original is then deleted.
      if (currentCustomizationStatus) {
        updatedNwId = metadataObjectRecord.getString("nwId");
        ObjectLifecycle objectLifecycleCopy = new ObjectLifecycleCustomizeCopy(requestCtx, metadataObjectTableName, metadataObjectRecord);
        objectLifecycleCopy.execute();
      } else {
        ObjectLifecycle objectLifecycleCopy = new ObjectLifecycleCopy(requestCtx, metadataObjectTableName, metadataObjectRecord);
        objectLifecycleCopy.execute();
        updatedNwId = objectLifecycleCopy.getDoc().getString("nwId");
      }
    } finally {
      requestCtx.setLifecycle(originalLifecycle);
    }
    // Update Change Registry record
    updateChangeRecord(requestCtx, metadataObjectRecord.getString("Lifecycle"), getNameFieldValue(metadataObjectRecord), metadataObjectTableName);
    // Delete the metadata object in the branch lifecycle unless it is a customization
    if (!currentCustomizationStatus) {
      deleteMetadataRecord(requestCtx, metadataObjectRecord, metadataObjectTableName);
    }
    // returns the nwId of the copied object
    return updatedNwId;
  }

  /**
   * Generates a notification for the initiating user upon completion of the Merge Request.
   */
  private void generateUserNotification(@NonNull NwUserContext requestCtx, @NonNull String mergeRequestHeaderNwId, @NonNull Integer mergeRequestNumber) throws NwException {
    String messageSummary = determineProperMessageSummary(requestCtx, mergeRequestNumber);
    String drillLink = createDrillLink(requestCtx, mergeRequestHeaderNwId);
    NotificationContent content = new NotificationContent().setContent(NwMessageUtils.getLocalizedMessage(requestCtx.getLocale(), "bulkmergenotifications", "STANDARD_MR_MESSAGE"));
    NotificationStatement notificationStatement = new NotificationBuilder(requestCtx).setSeverity(this.determineBellSeverity()).setContent(Map.of(NotificationTransportType.BELL, content)).setSummary(messageSummary).setChannel("General").setRecipient(requestCtx.getUser()).setLink(drillLink).build();
    notificationStatement.queue();
  }

  private NotificationSeverity determineBellSeverity() {
    if (mergeRequestManager.isExceptionThrown() || mergeRequestManager.hasDetailErrors()) {
      return NotificationSeverity.FAILED;
    } else {
      return NotificationSeverity.SUCCESS;
    }
  }

  /**
   * Creates a drill link for Merge Request header and detail form card.
   *
   * @param requestCtx            the current context in which the Merge Request is being run
   * @param mergeRequestHeaderNwId nwId of Merge Request header record
   * @return string URL to bulk merge results in Branch lifecycle
   */
  private static String createDrillLink(@NonNull NwContext requestCtx, String mergeRequestHeaderNwId) {
    DrillLinkBuilder link = new DrillLinkBuilder("WorkbenchMergeRequestHD", DrillLinkBuilder.DrillLinkFormType.headerdetail, requestCtx.getLifecycle(), requestCtx.getZone());
    link.setParam("nwId", mergeRequestHeaderNwId);
    return link.toLink(requestCtx.getZoneData().getClientURL());
  }

  private String determineProperMessageSummary(@NonNull NwContext requestCtx, @NonNull Integer mergeRequestNumber) {
    final int numOfFailedRecords = mergeRequestManager.getErrorMergeRequestDetails().size();
    // A thrown exception counts as a failure even when no detail failed, so the failure message
    // can report zero failed records.
    final boolean actionFailed = numOfFailedRecords > 0 || mergeRequestManager.isExceptionThrown();
    if (this.isValidationRequest && actionFailed) {
      return NwMessageUtils.getLocalizedMessage(requestCtx.getLocale(), "bulkmergenotifications", "VALIDATION_FAILURE_MESSAGE", new String[]{String.valueOf(mergeRequestNumber), String.valueOf(numOfFailedRecords)});
    } else if (this.isValidationRequest) {
      return NwMessageUtils.getLocalizedMessage(requestCtx.getLocale(), "bulkmergenotifications", "VALIDATION_SUCCESS_MESSAGE", new String[]{String.valueOf(mergeRequestNumber)});
    } else if (actionFailed) {
      return NwMessageUtils.getLocalizedMessage(requestCtx.getLocale(), "bulkmergenotifications", "MERGE_FAILURE_MESSAGE", new String[]{String.valueOf(mergeRequestNumber), String.valueOf(numOfFailedRecords)});
    } else {
      return NwMessageUtils.getLocalizedMessage(requestCtx.getLocale(), "bulkmergenotifications", "MERGE_SUCCESS_MESSAGE", new String[]{String.valueOf(mergeRequestNumber)});
    }
  }

  /**
   * Marks the CopyToBase field on a WorkbenchMetadataChangesDetail record.
   *
   * @param requestCtx               the current context in which the Merge Request is being run
   * @param metadataObjectName       the name field value of the metadata object being copied
   * @param metadataObjectTableName  the name of the table of the metadata object being copied
   * @param branchLifecycle          the Lifecycle in which the Workbench Change Record is located
   * @throws NwException if unable to fetch change record or update it
   */
  private static void updateChangeRecord(@NonNull NwContext requestCtx, @NonNull String branchLifecycle, @NonNull String metadataObjectName, @NonNull String metadataObjectTableName) throws NwException {
    NateService queryService = NateService.getService();
    Document queryDoc = new Document("BranchLifecycle", branchLifecycle);
    queryDoc.put("MetadataObjectName", metadataObjectName);
    queryDoc.put("MetadataObjectType", metadataObjectTableName);
    FetchSpecification headerFetchSpec = new FetchSpecification.Builder().setFilterCriteria(queryDoc).setTable("WorkbenchMetadataChangesDetail").build();
    NateRecord workbenchChangeRecord = queryService.createFetchOperation(requestCtx, headerFetchSpec).findFirst().orElseThrow(() -> new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.UNABLE_TO_FETCH_CHANGE_RECORD, metadataObjectName, metadataObjectTableName, branchLifecycle));
    Document changeRecordUpdate = workbenchChangeRecord.getDataDocument();
    changeRecordUpdate.put("CopyToBase", true);
    // Sets CopyToBase=true on the existing data document before the update.
    workbenchChangeRecord.setDataDocument(changeRecordUpdate);
    UpdateOperation updateOperation = queryService.createUpdateOperation(requestCtx, workbenchChangeRecord);
    updateOperation.execute();
  }

  /**
   * Fetches a metadata object.
   *
   * @param requestCtx               the current context in which the Merge Request is being run
   * @param nwId                     nwId of the metadata object
   * @param metadataObjectTableName  the name of the table of the metadata object being fetched
   * @return document representation of the metadata object that was fetched
   * @throws NwException if unable to fetch metadata record
   */
  private static @NonNull Document fetchMetadataRecord(@NonNull NwContext requestCtx, @NonNull String nwId, @NonNull String metadataObjectTableName) throws NwException {
    Map.Entry<String, BdmType> tableEntry = Map.entry(metadataObjectTableName, BdmType.TENANTCORE);
    return new NwDbQueryStatementLowLevelBuilder(requestCtx, tableEntry)
      .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
      .setStreamMode(true)
      .setFieldTypeMap(Map.of("nwId", NwDataFieldType.ID, "nwNateId", NwDataFieldType.ID))
      .setFilterCriteria(new Document("nwId", nwId).append("nwNateId", NateRecordType.LIVE_NATE_ID))
      .setSkipNateProcessing(true)
      .build()
      .findFirst()
      .orElseThrow(() -> new NwSysBulkMergeRunTimeException(NwSysBulkMergeRunTimeException.ErrorCode.UNABLE_TO_FETCH_METADATA_RECORD, nwId, metadataObjectTableName));
  }

  /**
   * Attempts to delete a metadata record that is given.
   *
   * @param requestCtx               the current context in which the Merge Request is being run
   * @param metadataObject           document representation of the metadata object that is being deleted
   * @param metadataObjectTableName  the name of the table of the metadata object being deleted
   * @throws NwException if unable to delete the metadata object
   */
  private static void deleteMetadataRecord(@NonNull NwContext requestCtx, @NonNull Document metadataObject, @NonNull String metadataObjectTableName) throws NwException {
    // Handle trigger preActions
    TriggerHandler deleteHandler = new DeleteTriggerHandler();
    // The pre-action triggers run before the delete and the post-action triggers run after it, all
    // within the same request context.
    deleteHandler.callPreActionMetadataTriggers(requestCtx, metadataObject, metadataObjectTableName);
    // Delete Metadata
    String metadataNwId = metadataObject.getString("nwId");
    try (NwDbConnection deleteConnection = NwDbConnection.getConnection(requestCtx, BdmType.TENANTCORE)) {
      new NwDbDeleteStatementLowLevelBuilder(requestCtx, Map.entry(metadataObjectTableName, BdmType.TENANTCORE))
        .setSkipNateProcessing(true)
        .setFilterCriteriaAndFieldTypeMap(
          new Document("nwId", metadataNwId).append("nwNateId", NateRecordType.LIVE_NATE_ID),
          Map.of("nwId", NwDataFieldType.ID, "nwNateId", NwDataFieldType.ID)
        )
        .build()
        .execute(deleteConnection);
    }
    // Handle trigger postActions
    deleteHandler.callPostActionMetadataTriggers(requestCtx, metadataObject, metadataObjectTableName);
  }

  /**
   * Gets the value of a metadata object's name field that can be read.
   *
   * @param metadataObject document representation of the metadata object that is being accessed
   * @return string value of metadata object's name field
   * @throws NwException if unable to parse Document to OMMap
   */
  private static @NonNull String getNameFieldValue(@NonNull Document metadataObject) throws NwException {
    String keyFieldName = getKeyFieldName(metadataObject);
    return metadataObject.getString(keyFieldName);
  }

  /**
   * Gets the name of a metadata object's key field from the OMMap object of its schema.
   *
   * @param metadataObject document representation of the metadata object that is being accessed
   * @return string name of metadata object's key field
   * @throws NwException if unable to parse Document to OMMap
   */
  private static @NonNull String getKeyFieldName(@NonNull Document metadataObject) throws NwException {
    String schemaName = OMMap.getSchema(metadataObject);
    OMObject metadataType = OMMap.getOMObject(schemaName);
    return metadataType.getKey();
  }

  /**
   * Checks change record of merge request detail to determine whether the action it desires, as in if it was deleted, can be executed.
   *
   * @param mergeRequestDetail a persistent object representing the detail to being validated
   * @return whether the detail passed the validation test of having a metadata record that can include a lifecycle operation that can be executed
   */
  private static boolean validateProperLifecycleActionsAreGiven(@NonNull WorkbenchMergeRequestDetail mergeRequestDetail) {
    String changeRecordStatus = mergeRequestDetail.getMetadataObjectChangeType();
    return !StringUtils.equals(changeRecordStatus, "Deleted");
  }
}
