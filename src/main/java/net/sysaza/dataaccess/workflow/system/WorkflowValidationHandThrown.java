/*
 * Validates a workflow definition header as a workflow-validation logic block. It first checks the
 * header against its table: family, extension flag and schema category. It then loads the
 * workflow's detail records, validates them as a graph, and checks each detail's effective-date
 * setup. Each failed check throws WorkflowValidationException, so the first failure stops the
 * checks after it. On success an empty default output is returned. The static checks share no
 * state and take everything from their arguments, so they can also be called on their own.
 */
package net.sysaza.dataaccess.workflow.system;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphValidator;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Validates the workflow and its workflow items like effective date.
 */
public class WorkflowValidationHandThrown extends LogicBlockBase {

  /**
   * Field map handed, with the table-name key, to the table-schema metadata lookup in
   * validateTableType.
   */
  private static final Map<String, NwDataFieldType> FIELD_MAP = Map.of("TableSchema", NwDataFieldType.TEXT,
      "Lifecycle", NwDataFieldType.TEXT);

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document workflowDefHeader = logicBlockInput.getInputRecordData();
    NwContext nwCtx = getNwContext();

    // The three table checks run before any details are fetched, so a definition on an unsuitable
    // table fails without loading details.
    validateFamilyType(nwCtx, workflowDefHeader);
    validateExtensionTable(nwCtx, workflowDefHeader);
    validateTableType(nwCtx, workflowDefHeader);

    // Details are fetched by the header's nwId, and the same list feeds both the graph and the
    // effective-date loop.
    List<Document> workflowDetails = WorkflowUtilities.fetchDetailsIncludingNate(nwCtx,
        workflowDefHeader.getString("nwId"));

    // Validate the workflow graph
    WorkflowGraph graph = new WorkflowGraph(workflowDetails);
    WorkflowGraphValidator validator = new WorkflowGraphValidator(nwCtx, workflowDefHeader, graph);
    // Graph validation runs before any effective-date check, so a graph error is reported ahead of
    // a date error.
    validator.execute(nwCtx);


    // Validate effective dates
    for (Document detail : workflowDetails) {
      // Each detail is checked on its own; the first invalid one throws and later details are not
      // checked.
      effectiveDateValidation(nwCtx, detail, workflowDefHeader);
    }

    return new LogicBlockOutputDefault.Builder().build();
  }

  /**
   * Registers this block under the workflow-validation method type only.
   */
  public Collection<SystemLibraryMethod.MethodType> getTypes() {
    return List.of(SystemLibraryMethod.MethodType.WORKFLOW_VALIDATION);
  }

  /**
   * Validates if the SystemGroup in the workflow definition matches the family of its table.
   */
  public static void validateFamilyType(NwContext nwCtx, Document workflowDefHeader) throws NwException {
    String table = workflowDefHeader.getString("TableSchema");
    String workflowFamilyType = workflowDefHeader.getString("SystemGroup");
    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

    // StringUtils.equals is null-safe, so a missing SystemGroup passes only when the table's
    // family is also null; otherwise it throws.
    if (!StringUtils.equals(workflowFamilyType, bdm.getFamily())) {
      throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.FAMILY_MISMATCH);
    }
  }

  /**
   * Validates that extensions are not used with workflows
   * 
   * @param nwCtx
   * @param workflowDefHeader
   * @throws NwException
   */
  public static void validateExtensionTable(@NonNull NwContext nwCtx, @NonNull Document workflowDefHeader)
      throws NwException {
    String tableSchema = workflowDefHeader.getString("TableSchema");
    Document baseTableDoc = TableSchemaUtils.readTable(nwCtx, tableSchema);
    // getBoolean with a default of false treats a missing IsExtensionV3 flag as a non-extension
    // table.
    if (baseTableDoc.getBoolean("IsExtensionV3", false)) {
      throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.EXT_TABLE);
    }
  }

  /**
   * Validates that the table type of the workflow table is tenant
   *
   * @throws NwException
   */
  private static void validateTableType(NwContext nwCtx, Document workflowDefHeader) throws NwException {

    try (MetadataQuery query = new MetadataQuery()) {
      String tableName = workflowDefHeader.getString("TableSchema");
      query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", "TableSchema", tableName, BdmType.TENANTCORE,
          FIELD_MAP);
      // If no schema record is found for the table, the check passes without error.
      if (query.hasNext()) {
        Document table = query.getNextDocument();
        String tableType = table.getString("SchemaCategory");
        // SchemaCategory is compared case-insensitively with BdmType.TENANT's string form, so a
        // value differing only in capitalization still passes.
        if (!tableType.equalsIgnoreCase(BdmType.TENANT.toString())) {
          throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.WORKFLOW_TABLE_NOT_TENANT,
              tableName, tableName, tableType);
        }
      }
    }
  }

  /**
   * Validates the effective date for the workflow.
   *
   * @param nwCtx
   * @param detail
   * @param workflowDefHeader
   * @throws NwException
   */
  public static void effectiveDateValidation(NwContext nwCtx, Document detail, Document workflowDefHeader)
      throws NwException {
    // Only details whose trigger type equals EFFECTIVE are checked; every other detail passes
    // unchanged.
    if (StringUtils.equals(detail.getString("WorkflowTriggerType"), WorkflowTriggerType.EFFECTIVE.toString())) {
      if (StringUtils.isEmpty(detail.getString("DateToPost"))) {
        throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.MISSING_EFFECTIVE_DATE_DI);
      }

      // If the trigger type is Effective
      // then the DI populated on the 'datetopost' field on the details
      // must be a Date or DateTime DI of the table
      String tableSchema = workflowDefHeader.getString("TableSchema");
      BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableSchema);

      // DateToPost must name a data item in the table's dictionary; checking the key first keeps
      // the later get from returning null.
      if (!tableBdm.getDictItems().containsKey(detail.getString("DateToPost"))) {
        throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.MISSING_EFFECTIVE_TABLE_LOOKUP,
            detail.getString("DateToPost"), tableSchema);
      }
      String dataItemType = tableBdm.getDictItems().get(detail.getString("DateToPost")).getType();
      // Anything other than Datetime and Date must throw an error
      if (!dataItemType.equals(DataItemType.DateTime.toString())
          && !dataItemType.equals(DataItemType.Date.toString())) {
        // Only Date and DateTime types pass; for example, a DateToPost naming a text data item
        // throws here.
        throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.MISSING_EFFECTIVE_TYPE_DI);
      }
    }
  }
}
