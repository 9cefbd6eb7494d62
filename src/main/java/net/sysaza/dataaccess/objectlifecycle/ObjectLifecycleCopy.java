package net.sysaza.dataaccess.objectlifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.customization.utils.CustomizationWorkflowStatus;
import net.sysaza.customization.utils.CustomizationWorkflowUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.ReleaseManagement.ReleaseManagementCopy;
import net.sysaza.dataaccess.copyservice.CopyService;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod.MethodType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.objectlifecycle.triggers.CopyTriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.triggers.TriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.unconforming.ObjectLifecycleCopyRoleRelationships;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.dataaccess.schemavalidate.BaseTypeHandler;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.globalization.TablePostInsert;
import net.sysaza.migration.HDMigration;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException.ErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ObjectLifecycle Copy
 * 
 */
public class ObjectLifecycleCopy extends ObjectLifecycle {

  /** Application that requested the copy */
  private final String copyApplication;


  protected ObjectLifecycleCopy(NwContext nwCtx, String schema, Document doc) throws NwSysObjectLifecycleException {

    super(nwCtx, schema, doc);
    copyApplication = doc.getString("CopyApplication");

  }

  @Override
  public void execute() throws NwException {
    LanguageValidation.validateLanguage(nwCtx);


    // Handle a Role Relationship copy
    if (StringUtils.equals(tableSchema, "RoleRelationships")) {
      ObjectLifecycleCopyRoleRelationships copyRoleRelation = new ObjectLifecycleCopyRoleRelationships(nwCtx,
          tableSchema, doc);
      copyRoleRelation.copyActionRoleRelationships();
    } else {
      copyActionGeneral();
    }

    if (!StringUtils.equals(tableSchema, "TableSchemas")) {
      TriggerHandler copyTriggerHandler = new CopyTriggerHandler();
      copyTriggerHandler.callPostActionMetadataTriggers(nwCtx, doc, tableSchema);
    } else {
      TablePostInsert.executeTableTriggers(nwCtx, doc);
    }
  }


  private void copyActionGeneral() throws NwException {

    prepDocumentForCopy();

    // Only the first key field is used as the name field. This assumes keyValueMap keeps its key
    // order and is not empty; an empty map throws here.
    String key = (String) keyValueMap.keySet().toArray()[0];
    // copyCheck replaces doc with the stored source record. Every later step therefore works on
    // the source's fields with the new name, tenant and owner applied.
    boolean diffName = copyCheck(key);

    // Retrieve other main key fields for the object that will be created
    Map<String, String> keyValueMapToCheck = new LinkedHashMap<>();
    // The values come from doc after the reload, so the first key already holds CopyName. The
    // other key fields keep the source's values.
    for (String keyPart : keyValueMap.keySet()) {
      keyValueMapToCheck.put(keyPart, doc.getString(keyPart));
    }
    // Check if the object to be created does not exist
    ObjectLifecycleCopyCustomizeUtils.checkIfExists(this, keyValueMapToCheck, false, true);

    // Remove fields that are not copied
    ReleaseManagementCopy.removeFieldsFromCopy(doc, tableSchema);
    // Remove the object delta
    doc.remove("nwObjectDelta");

    // Lifecycle tables get an explicit lifecycle and name clash check before the insert. Other
    // tables go straight to NwInsert.
    if (ObjectLifecycleConstants.lifeTables.contains(tableSchema)) {
      copyLifecycleObject(key, diffName);
    } else {
      copyNonLifecycleObject(doc, diffName);
    }
  }


  /**
   * Returns true when CopyName differs from the source's key value. That flag later decides how
   * the lifecycle query and the sub-record owner are built.
   */
  private boolean copyCheck(String key) throws NwException {

    // User must have read access on the source table in context

    if (!nwCtx.getPermRole().hasAnyReadAccess(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, tableSchema))) {
      // Not authorized to ACT on source record
      throw new NwSysObjectLifecycleException(ErrorCode.NOT_AUTHORIZED);
    }

    // User must have insert access at least on the source table in context
    if (!nwCtx.getPermRole().hasAnyInsertAccess(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, tableSchema))) {
      // Not authorized to INSERT
      throw new NwSysObjectLifecycleException(ErrorCode.NOT_AUTHORIZED);
    }

    // LogicBlocks in DraftMode cannot be copied in the base lifecycle
    if (tableSchema.equals("LogicBlocks")
        && doc.getBoolean("DraftMode", false)
        && StringUtils.equals(nwCtx.getLifecycle(), nwCtx.getZoneData().getBaseLife())) {
      throw new NwSysObjectLifecycleException(ErrorCode.CANNOT_COPY_DRAFT_MODE_LB);
    }

    // Read before doc is replaced, because the stored source record has no CopyName.
    String newName = doc.getString("CopyName");
    boolean diffName = false;

    try (
        NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tableCategory);
        NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
            .setNwIdFilterCriteria(doc.getString("CopyId", ""))
            .setStreamMode(true)
            .build().execute(conn)) {

      // A missing or empty CopyId matches no record and ends here.
      if (!resultSet.hasNext()) {
        // The source id to copy was not found
        throw new NwSysObjectLifecycleException(ErrorCode.MISSING_COPY_RECORD);
      }

      // The request document is dropped from here on. Only CopyName and CopyApplication survive
      // from it, the latter read earlier in the constructor.
      doc = resultSet.next();

      diffName = !StringUtils.equals(newName, doc.getString(key));

      // On non-lifecycle tables, copying a record you already own under the same name would only
      // produce a duplicate.
      if (!ObjectLifecycleConstants.lifeTables.contains(tableSchema) &&
          StringUtils.equals(doc.getString("nwTenantStripe"), nwCtx.getTenant()) &&
          !diffName) {
        throw new NwSysObjectLifecycleException(ErrorCode.OBJECT_ALREADY_OWNED);
      }

      // Perform key validation for both lifecycle and non-lifecycle objects
      keyFieldCheck(key, newName);

      // Validate the key before writing it, so a rejected name never reaches doc.
      doc.put(key, newName);

      doc.put("znwSparseOwner", nwCtx.getTenant());
      doc.put("nwTenantStripe", nwCtx.getTenant());
      // The copy is always a plain object, even if the source was a customization.
      doc.put("IsCustomization", false);

      // Remove translation data from original
      BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableSchema);
      // Translations belong to the source record and are not carried over to the copy.
      for (String translatableFieldName : bdm.getTranslatableFieldNames()) {
        doc.remove(translatableFieldName);
      }

      ObjectLifecycleUtils.validateNameSpace(this);
    }

    return diffName;
  }


  /**
   * Fails when the schema has no dictionary entry for the key field. Fields without a validator
   * accept any name.
   */
  private void keyFieldCheck(String key, String newName) throws NwException {
    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableSchema);
    DataDictBuilder keyField = bdm.getDictItems().get(key);

    if (keyField == null) {
      // Could not find the key field
      throw new NwSysObjectLifecycleException(ErrorCode.CANNOT_FIND_UNIQUE_IDENTIFIER, key, tableSchema);
    }

    BaseTypeHandler keyFieldValidator = keyField.getValidator();

    if (keyFieldValidator != null) {
      keyFieldValidator.validate(nwCtx, keyField, newName, doc);
    }

  }


  private void copyLifecycleObject(String objectName, boolean differentName) throws NwException {

    // Copying with the same name is only allowed into a different lifecycle or from another
    // tenant's record.
    if (doc.getString("Lifecycle").equals(nwCtx.getLifecycle())
        && StringUtils.equals(doc.getString("nwTenantStripe"), nwCtx.getTenant())
        && !differentName) {
      // Cannot copy from the same lifecycle
      throw new NwSysObjectLifecycleException(ErrorCode.CANT_COPY_FROM_SAME_LIFECYCLE);
    }

    // The field types are passed explicitly because the query skips tenancy and is built at the
    // low level.
    Map<String, NwDataFieldType> queryFieldTypes = Map.of(
        "nwTenantStripe", NwDataFieldType.TEXT,
        "Lifecycle", NwDataFieldType.TEXT,
        objectName, NwDataFieldType.TEXT,
        "nwNateId", NwDataFieldType.ID);

    Document query = new Document("nwTenantStripe", nwCtx.getTenant());
    query.put("Lifecycle", nwCtx.getLifecycle());
    query.put("nwNateId", NateRecordType.LIVE_NATE_ID);

    // With the same name, the first value of keyValueMap is used. That map was filled from the
    // request before the reload.
    if (differentName) {
      query.put(objectName, doc.getString(objectName));
    } else {
      String value = (String) keyValueMap.values().toArray()[0];
      query.put(objectName, value);
    }

    try (
        NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
        NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
            .setSkipTenancy(true)
            .setStreamMode(true)
            .setFilterCriteria(query)
            .setFieldTypeMap(queryFieldTypes)
            .build().execute(conn)) {

      // Any live record with this name in the user's lifecycle and tenant blocks the copy.
      if (resultSet.hasNext()) {
        throw new NwSysObjectLifecycleException(ErrorCode.OBJECT_ALREADY_IN_LIFECYCLE);
      }
    }

    // This runs before the fields below are set, so the copy service cannot overwrite them.
    if (StringUtils.isNotEmpty(copyApplication)) {
      // Let the copy service clear fields for the requesting application
      CopyService.getService().clearOnCopy(nwCtx, tableEntry.getKey(), copyApplication, doc.getString("nwId"), doc);
    }

    doc.put("Lifecycle", nwCtx.getLifecycle());
    doc.put("ObjectStatus", "OPEN");
    doc.put("UserLock", "");
    doc.put("ObjectOwner", nwCtx.getUser());
    if (!StringUtils.isEmpty(parentField)) {
      // Clear the parent field.
      doc.put(parentField, "");
    }
    // The source's stamp is recorded as the base, which links the copy to the version it came
    // from.
    doc.put("BaseObjectStamp", doc.getString("ObjectStamp"));
    doc.put("nwTenantStripe", nwCtx.getTenant());


    // Records with no sparse owner are treated as belonging to the base tenant.
    if (StringUtils.isEmpty(doc.getString("znwSparseOwner"))) {
      doc.put("znwSparseOwner", nwCtx.getBaseTenant());
    }

    if (StringUtils.equals(tableSchema, "Reports")) {
      ReportUtilities.updateRelativeUri(doc);
    }


    // Pre-action triggers run after all field defaults are set and before the insert.
    TriggerHandler copyTriggerHandler = new CopyTriggerHandler();
    copyTriggerHandler.callPreActionMetadataTriggers(nwCtx, doc, tableSchema);

    if (StringUtils.equals(tableSchema, "WorkflowHeader")) {
      copyWorkflowObject(doc, differentName);
    } else {
      // Workflow instance links are not carried onto a non-workflow copy.
      doc.remove("znwWorkflowInstance");
      insertCopiedLifecycleNonWorkflowObject();
    }

  }


  /**
   * Header and details are copied together by HDMigration, matched on WorkflowName. recordToCopy
   * is the same object as doc here.
   */
  private void copyWorkflowObject(Document recordToCopy, boolean differentName) throws NwException {

    // Prep sub-tables before migration
    prepSubTableMains(nwCtx, tableSchema, doc, differentName);

    // Get a connection for the header/detail migration that inserts the object
    try (NwDbConnection conn1 = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {

    // If we are trying to copy a customization, check if the base version is the same as the copy.
    if (CustomizationUtils.isCustomize(recordToCopy) &&
        CustomizationWorkflowUtils.inSyncWithBase(nwCtx, recordToCopy)) {
      // Mark the customization as up to date
      CustomizationWorkflowStatus.setSpecificStatus(CustomizationWorkflowStatus.CustomWorkflowStatusEnum.UPTODATE, recordToCopy);
    }

    // The copy is not a production workflow
    recordToCopy.put("WorkflowProduction", false);

    // The same connection is used for source and target. Nothing is deleted first, and the details
    // take the new header's sparse owner.
    HDMigration hdMig = new HDMigration.Builder(conn1, conn1, tableCategory,
        "WorkflowHeader",
        "WorkflowDetail",
        new Document("WorkflowName", recordToCopy.get("WorkflowName")),
        Map.of("WorkflowName", NwDataFieldType.TEXT))
            .setDeleteFirst(false)
            .setNewHeader(recordToCopy)
            .setCommonFields(Collections.singletonList("WorkflowName"))
            .setReplaceSparseOwnerOnDetails(true)
            .build();

    hdMig.copy();

    // Update the doc with the newly generated id.
    doc.put("nwId", hdMig.getCopiedHeaderId());

    // Tracked only after the copy, so the new header id is known.
    new WorkbenchHandler(nwCtx, MethodType.OBJECT_LIFECYCLE_COPY, null, hdMig.getCopiedHeaderId(), doc,
        tableSchema).trackObjectChange();
    }
  }


  private void insertCopiedLifecycleNonWorkflowObject() throws NwException {

    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {

    // NATE processing is skipped. The lifecycle fields set above already place the record.
    NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx, tableEntry, doc)
        .setSkipNateProcessing(true)
        .build().execute(conn);

    // Update the doc with the newly generated id.
    doc.put("nwId", insertResult.getNwId());

    // Copied table schemas must reach the object cache, or cached schema lookups would miss the
    // new table.
    if (tableSchema.equalsIgnoreCase("TableSchemas")) {
      ObjectCacheService.getService().notifyTableOperation(nwCtx, ObjectCacheService.TableOperationType.INSERT,
          BdmType.TENANTCORE, "TableSchemas", Collections.singletonList("TableSchema"), doc);
    }

    new WorkbenchHandler(nwCtx, MethodType.OBJECT_LIFECYCLE_COPY, null, doc.getString("nwId"), doc,
        tableSchema).trackObjectChange();
    }
  }

  /**
   * Perform copyNonLifecycleObject
   * 
   * @param recordToCopy the copy
   * @param differentName true /false
   * @throws NwException
   */
  public void copyNonLifecycleObject(Document recordToCopy, boolean differentName) throws NwException {

    if (StringUtils.isNotEmpty(copyApplication)) {
      // Let the copy service clear fields for the requesting application
      CopyService.getService().clearOnCopy(nwCtx, tableEntry.getKey(), copyApplication, doc.getString("nwId"), doc);
    }

    // Unlike lifecycle objects, no status, lock or ObjectOwner fields are reset here.
    recordToCopy.put("nwTenantStripe", nwCtx.getTenant());


    if (StringUtils.isEmpty(recordToCopy.getString("znwSparseOwner"))) {
      recordToCopy.put("znwSparseOwner", nwCtx.getBaseTenant());
    }

    prepSubTableMains(nwCtx, tableSchema, recordToCopy, differentName);

    TriggerHandler copyTriggerHandler = new CopyTriggerHandler();
    // Triggers receive doc rather than recordToCopy. The two are the same object when called from
    // copyActionGeneral.
    copyTriggerHandler.callPreActionMetadataTriggers(nwCtx, doc, tableSchema);


    NwInsert insert = new NwInsert(nwCtx, tableSchema, recordToCopy);

    // Skip NATE processing
    insert.setSkipNateProcessing(true);

    // The triggers are not executed on copy objects
    insert.setExecuteTriggers(false);

    // Only the metadata triggers run, not the table's insert triggers.
    insert.insert();
    // Update the doc with the newly generated id.
    doc.put("nwId", insert.getInsertedId());

    new WorkbenchHandler(nwCtx, MethodType.OBJECT_LIFECYCLE_COPY, null, doc.getString("nwId"), doc,
        tableSchema).trackObjectChange();

  }

  /**
   * Clears the ids of the sub table records of a copied document and sets their sparse owner
   *
   * @param nwCtx
   * @param tableName
   * @param record
   * @param diffName
   * @throws NwException
   */
  private static void prepSubTableMains(NwContext nwCtx, String tableName, Document record, boolean diffName)
      throws NwException {

    var bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);

    // Prep the sub table mains
    // First, get a set of these from the bdm
    for (var subTableName : bdm.getMainList()) {
      // Then, get a sub doc list based upon sub table name from the original document
      List<Document> subRecords = DataUtils.getDocList(record, subTableName, new ArrayList<Document>());
      // Without their ids and header link, sub-records are inserted as new rows tied to the new
      // header.
      for (var subRec : subRecords) {
        // Finally, we can modify
        subRec.remove("nwHeaderId");
        subRec.remove("nwId");
        // A renamed copy is fully owned by the current tenant. A same-name copy stays owned by the
        // base tenant, matching the parent's default.
        if (diffName) {
          subRec.put("znwSparseOwner", nwCtx.getTenant());
        } else {
          subRec.put("znwSparseOwner", nwCtx.getBaseTenant());
        }
      }
    }

  }


}
