package net.sysaza.dataaccess.workflow.system;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeValidationException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Static methods to validate chameleon data items in a workflow type
 */
public class WorkflowTypeValidation extends LogicBlockBase {

  /**
   * Used as the field-type map for every metadata query in this class; the name-match lookups
   * filter on WorkflowName and TableSchema, which are listed here as TEXT.
   */
  private static final Map<String, NwDataFieldType> FIELD_MAP =
      Map.of("WorkflowName", NwDataFieldType.TEXT, "TableSchema", NwDataFieldType.TEXT, "Lifecycle",
          NwDataFieldType.TEXT);

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document workflowType = logicBlockInput.getInputRecordData();
    NwContext nwCtx = getNwContext();

    // Runs before the row loop so that the loop below never gets a null or empty sub table list.
    validateSubTableExists(workflowType);
    // Only checked when WorkflowDefinition is set; a type with no definition skips this step.
    validateWorkflowDefinitionTable(nwCtx, workflowType);

    // Built once per record and reused for every row, so each row check does no table lookups of
    // its own.
    HashSet<String> validFields = getValidFieldTypes(nwCtx, workflowType);
    ArrayList<Document> subTableRows = (ArrayList<Document>) workflowType.get("WorkflowTypesSub", ArrayList.class);

    for (Document row : subTableRows) {
      // Row shape is checked before the field lookup, so a row using neither the chameleon nor the
      // deprecated columns fails as ROW_IS_EMPTY rather than FIELD_DOES_NOT_EXIST.
      validateRequiredSetPopulated(row);
      validateFieldExists(row, validFields, workflowType);
    }

    return new LogicBlockOutputDefault.Builder().build();
  }

  public static void validateSubTableExists(Document workflowType) throws NwException {
    ArrayList<Document> workflowTypeSub = workflowType.get("WorkflowTypesSub", ArrayList.class);
    if (workflowTypeSub == null || workflowTypeSub.isEmpty()) {
      throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.EMPTY_SUBTABLE);
    }
  }

  /**
   * Confirms the table value in the Workflow Type record matches the table in the Workflow Definition (if populated)
   *
   * @param nwCtx
   * @param workflowType
   */
  public static void validateWorkflowDefinitionTable(NwContext nwCtx, Document workflowType) throws NwException {
    String workflowDefinitionName = workflowType.getString("WorkflowDefinition");
    if (workflowDefinitionName == null) {
      return;
    }
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
        MetadataQuery query = new MetadataQuery()) {
      // The definition is looked up by name alone; if no header matches, the method returns
      // without error.
      query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "WorkflowHeader",
          new Document("WorkflowName", workflowDefinitionName), null, BdmType.TENANTCORE, null, FIELD_MAP);
      query.setConnection(nwDbConn);
      if (query.hasNext()) {
        Document workflowDef = query.getNextDocument();
        String workflowTypeTable = workflowType.getString("WorkflowTable");
        // The definition's TableSchema must be present once a header is found, since equals is
        // called on it; a null WorkflowTable on the type always counts as a mismatch.
        if (!workflowDef.getString("TableSchema").equals(workflowTypeTable)) {
          throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.MISMATCHED_TABLES,
              workflowType.getString("WorkflowTypeName"), workflowTypeTable, workflowDefinitionName,
              workflowDef.getString("TableSchema"));
          }
      }
    }
  }

  /**
   * Generates a HashSet of all valid data items part of the table and getting the table name from the workflow type,
   * including the fields of its header table
   * @param nwCtx
   * @param workflowType
   * @return the valid field names
   * @throws NwException
   */
  private static HashSet<String> getValidFieldTypes(NwContext nwCtx, Document workflowType) throws NwException {
    // Read the table name from the workflow type
    HashSet<String> validFieldsSet = new HashSet<String>();
    // If the table schema is not found, the returned set stays empty, so every row then fails
    // FIELD_DOES_NOT_EXIST.
    String tableName = workflowType.getString("WorkflowTable");
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
        MetadataQuery query = new MetadataQuery()) {
      query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", new Document("TableSchema", tableName), null,
          BdmType.TENANTCORE, null, FIELD_MAP);
      query.setConnection(nwDbConn);
      if (query.hasNext()) {
        Document workflowTypeTable = query.getNextDocument();
        ArrayList<Document> validFieldsList = workflowTypeTable.get("Fields", ArrayList.class);
        String headerTable = workflowTypeTable.getString("HeaderSchema");
        if (validFieldsList != null) {
          for (Document field : validFieldsList) {
            validFieldsSet.add(field.getString("Field"));
          }
        }
        // Header fields are added once, one level deep; the header table's own HeaderSchema is not
        // followed.
        if (StringUtils.isNotEmpty(headerTable)) {
          validFieldsSet.addAll(getTableFields(nwCtx, headerTable));
        }
      }
    }
    return validFieldsSet;
  }

  /**
   * Returns all the field for the specified tableSchema
   */
  private static HashSet<String> getTableFields(NwContext nwCtx, String tableName) throws NwException {
    HashSet<String> fieldsSet = new HashSet<String>();
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
        MetadataQuery query = new MetadataQuery()) {
      query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", new Document("TableSchema", tableName), null,
          BdmType.TENANTCORE, null, FIELD_MAP);
      query.setConnection(nwDbConn);
      if (query.hasNext()) {
        ArrayList<Document> fieldsList = query.getNextDocument().get("Fields", ArrayList.class);
        if (fieldsList != null) {
          for (Document field : fieldsList) {
            fieldsSet.add(field.getString("Field"));
          }
        }
      }
    }
    return fieldsSet;
  }

  /**
   * Validates the field value set in the WorkflowType
   */
  private static void validateFieldExists(Document row, HashSet<String> validFields, Document workflowType)
      throws NwException {
    // The chameleon value column wins whenever it is non-null, even when empty; only then is the
    // deprecated data item column checked.
    String rowField = row.getString("WorkflowTypeValueChameleon") != null
        ? row.getString("WorkflowTypeValueChameleon")
        : row.getString("WorkflowTypeDataItem");

    // A null rowField is looked up like any other name and fails here unless the set holds null.
    if (!validFields.contains(rowField)) {
      // data item does not exist on this table. Throw errors
      throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.FIELD_DOES_NOT_EXIST,
          rowField, workflowType.getString("WorkflowTable"));
    }
  }

  /**
   * Validates that a sub table row uses either the chameleon or the deprecated fields, and that the required ones
   * are populated.
   *
   * @param subTableRow
   */
  public static void validateRequiredSetPopulated(Document subTableRow) throws NwException {
    // Boolean for handling empty values in chameleon value.
      Document valueChameleonDoc = subTableRow.getDocument("WorkflowTypeDataItemChameleon");
      // A missing chameleon document and a document whose data item value is null are both treated
      // as an empty value.
      boolean chameleonValueIsEmpty = valueChameleonDoc == null;

      if (!chameleonValueIsEmpty) {
        NwChameleonObject chameleonValue = NwDataUtils.documentToObject(NwChameleonObject.class, valueChameleonDoc);
        chameleonValueIsEmpty = chameleonValue.getDataItemValue() == null;
      }

      // The chameleon side counts as empty only when its operator, value column and data item
      // value are all empty.
      boolean chameleonValuesAreEmpty = StringUtils.isEmpty(subTableRow.getString("WorkflowTypeOperatorChameleon"))
          && StringUtils.isEmpty(subTableRow.getString("WorkflowTypeValueChameleon")) && chameleonValueIsEmpty;

    // The deprecated side counts as empty only when its operator, data item and value are all
    // empty.
    boolean deprecatedValuesAreEmpty = StringUtils.isEmpty(subTableRow.getString("WorkflowTypeOperator")) &&
        StringUtils.isEmpty(subTableRow.getString("WorkflowTypeDataItem")) &&
        StringUtils.isEmpty(subTableRow.getString("WorkflowTypeValue"));

    // Exactly one of the two column sets may be in use per row; both empty and both populated are
    // rejected.
    if (chameleonValuesAreEmpty && deprecatedValuesAreEmpty) {
      // Error tables are both empty
      throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.ROW_IS_EMPTY);

    } else if (!chameleonValuesAreEmpty && !deprecatedValuesAreEmpty) {
      // Error both tables are used populated
      throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.CURRENT_AND_DEPRECATED_USED);

    } else if (!chameleonValuesAreEmpty) {
      // check all required fields are here; the value may only be empty for the Is Empty / Is Not Empty operators
      if (StringUtils.isEmpty(subTableRow.getString("WorkflowTypeValueChameleon")) ||
          StringUtils.isEmpty(subTableRow.getString("WorkflowTypeOperatorChameleon"))) {
        // Error Throw required values missing Form chameleon
        throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.REQUIRED_VALUES_MISSING);

      } else if ((!subTableRow.getString("WorkflowTypeOperatorChameleon").equals("Is Empty") &&
          !subTableRow.getString("WorkflowTypeOperatorChameleon").equals("Is Not Empty")) && chameleonValueIsEmpty) {
        // For example, operator "Equals" with no data item value fails, while "Is Empty" or "Is
        // Not Empty" may leave the value unset.
        throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.REQUIRED_VALUES_MISSING);
      }
    } else {
      // check Deprecated Handling.
      String workflowTypeOperator = subTableRow.getString("WorkflowTypeOperator", "Equals");
      // if operator is missing it defaults to equals
      if (StringUtils.isEmpty(subTableRow.getString("WorkflowTypeDataItem")) ||
          (!workflowTypeOperator.equals("Is Empty") && StringUtils.isEmpty(subTableRow.getString("WorkflowTypeValue")))) {
        // required values missing error here
        throw new WorkflowTypeValidationException(
            WorkflowTypeValidationException.ErrorCode.DEPRECATED_REQUIRED_VALUES_MISSING);

      } else if (workflowTypeOperator.equals("Is Empty") && StringUtils.isNotEmpty(subTableRow.getString("WorkflowTypeValue"))) {
        // field that needs to be empty is not empty error
        throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.EMPTY_FIELD_POPULATED);
      }
    }
  }

}
