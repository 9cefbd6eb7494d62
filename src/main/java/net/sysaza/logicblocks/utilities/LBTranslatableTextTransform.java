/*
 * Scans every logic block stored for the caller's tenant and rewrites the actions that use the
 * given data item names so they carry the TranslatableText data type. Each block's action tree is
 * walked recursively through its true and false branches. Assign-value, message and call/insert
 * actions go to their own handlers, and any other action is only searched for the item names. When
 * a block changes, a version of its unmodified state is saved, a new commit id is set and the
 * whole record is written back on the same connection. Uses that cannot be converted, and failures
 * on a record, become warnings in the active transform log and in the caller's message list.
 */
package net.sysaza.logicblocks.utilities;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.versioning.LogicBlockVersions;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.exceptions.LBSlimerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LBTranslatableTextTransform {

  private static final String LOGIC_ACTION_ID = "LogicActionId";
  /**
   * Nested input that reads the System value TenantLanguage as Text; transformSetValuesAction
   * attaches it when only one side of an assignment is a data item.
   */
  static final Document NESTED_INPUT_TENANT_LANGUAGE = new Document();
  /**
   * Same descriptor as NESTED_INPUT_TENANT_LANGUAGE with RHS-prefixed keys.
   */
  static final Document RHS_NESTED_INPUT_TENANT_LANGUAGE;
  /**
   * Same descriptor as NESTED_INPUT_TENANT_LANGUAGE with LHS-prefixed keys.
   */
  static final Document LHS_NESTED_INPUT_TENANT_LANGUAGE;
  /**
   * Table and database type shared by the streaming query and by the write-back update, so both
   * address the same collection.
   */
  private static final Map.Entry<String, BdmType> logicBlocksTableEntry =
      Map.entry("LogicBlocks", BdmType.TENANTCORE);
  /**
   * Field types for the filter keys, so nwId and nwNateId are compared as ids and the tenant
   * stripe as text in both the query and the update.
   */
  private static final Map<String, NwDataFieldType> logicBlocksFieldMap =
      Map.of("nwId", NwDataFieldType.ID, "nwTenantStripe", NwDataFieldType.TEXT, "nwNateId",
          NwDataFieldType.ID);

  static {
    NESTED_INPUT_TENANT_LANGUAGE.put("DocSourceName", "");
    NESTED_INPUT_TENANT_LANGUAGE.put("ValueType", "System");
    NESTED_INPUT_TENANT_LANGUAGE.put("Value", "TenantLanguage");
    NESTED_INPUT_TENANT_LANGUAGE.put("DataType", "Text");
    RHS_NESTED_INPUT_TENANT_LANGUAGE = new Document();
    RHS_NESTED_INPUT_TENANT_LANGUAGE.put("RHSDocSourceName", "");
    RHS_NESTED_INPUT_TENANT_LANGUAGE.put("RHSValueType", "System");
    RHS_NESTED_INPUT_TENANT_LANGUAGE.put("RHSValue", "TenantLanguage");
    RHS_NESTED_INPUT_TENANT_LANGUAGE.put("RHSDataType", "Text");
    LHS_NESTED_INPUT_TENANT_LANGUAGE = new Document();
    LHS_NESTED_INPUT_TENANT_LANGUAGE.put("LHSDocSourceName", "");
    LHS_NESTED_INPUT_TENANT_LANGUAGE.put("LHSValueType", "System");
    LHS_NESTED_INPUT_TENANT_LANGUAGE.put("LHSValue", "TenantLanguage");
    LHS_NESTED_INPUT_TENANT_LANGUAGE.put("LHSDataType", "Text");
  }

  /**
   * Holds only static members, so it is never instantiated.
   */
  private LBTranslatableTextTransform() {}

  public static void transformTranslatableTextDataItems(@NonNull final NwContext nwCtx,
      @NonNull final List<String> dataItems,
      final List<FormattedErrorMessage> userMessageList)
      throws NwException {
    Objects.requireNonNull(nwCtx, "Received a null nwCtx when trying to execute.");
    Objects.requireNonNull(dataItems, "Received a null list of data items when trying to execute.");
    // An empty item list returns before a connection is opened, so nothing is read or written.
    if (dataItems.isEmpty()) {
      return;
    }
    // Tenancy handling is switched off in both builders, so this explicit tenant-stripe filter is
    // what limits the rows to the current tenant.
    final Document filterCriteria = new Document("nwTenantStripe", nwCtx.getTenant());
    // The result set is streamed while the same connection runs the updates, and both are closed
    // when the loop ends or throws.
    try (
        final NwDbConnection conn =
            NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
        final NwDbQueryResultSet resultSet =
            new NwDbQueryStatementLowLevelBuilder(nwCtx, logicBlocksTableEntry)
                .setFieldTypeMap(logicBlocksFieldMap).setFilterCriteria(filterCriteria)
                .setStreamMode(true).setSkipTenancy(true).setSkipNateProcessing(true)
                .build().execute(conn);) {
      while (resultSet.hasNext()) {
        final Document lb = resultSet.next();
        // Read before the try so the catch block can report which record failed.
        final String nwId = lb.getString("nwId");
        try {
          // Records without LogicBlockData have no actions to transform and are left untouched.
          if (lb.getDocument("LogicBlockData") == null) {
            continue;
          }
          // The copy only duplicates the top-level map, so the action documents reached through it
          // are the same objects held in lb, and in-place edits during the crawl end up in the
          // record that is saved.
          final Document lbData = new Document(lb.getDocument("LogicBlockData"));
          final List<Document> lbActions = lbData.getDocumentList("LogicBlockActions");
          // A JSON round trip gives a separate deep snapshot taken before any edit, so the version
          // records the pre-transform state.
          final Document lbPreProcessing = Document.parse(lb.toJson());
          // Depth starts at 1, and "LogicBlocks" is the table name reported in any warnings.
          boolean modified = crawlActionsListUpdateByReference(lbActions, 1, lb,
              "LogicBlocks", nwCtx, dataItems, userMessageList);
          if (modified) {
            // The version is created before the record is overwritten, so the old state survives
            // even if the update then fails.
            LogicBlockVersions.createVersion(nwCtx, lbPreProcessing);
            lb.put("CurrentCommitId", DataUtils.getUUID());
            // Narrows the update to this one record by id and nwNateId on top of the tenant
            // stripe.
            final Document filterCriteria2 = new Document(filterCriteria).append("nwId", nwId)
                .append("nwNateId", lb.getString("nwNateId"));
            // Patch mode is off, so the whole lb document, with the rewritten actions and new
            // commit id, is written.
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, logicBlocksTableEntry, lb)
                .setFilterCriteriaAndFieldMap(filterCriteria2, logicBlocksFieldMap)
                .setPatchMode(false).setSkipTenancy(true).setSkipNateProcessing(true).build()
                .execute(conn);
          }
        } catch (Exception exception) {
          // A failure on one block is recorded as a warning naming that block, and the loop goes
          // on with the next record instead of aborting the transform.
          DataTransformExecutionDetailMessage message =
              new DataTransformExecutionDetailMessage();
          message.setSeverity(DataTransformConstants.WARNING_SEVERITY);
          message.setTableName("LogicBlocks");
          message.setTransformedRecordNwId(nwId);
          message
              .setDescription(
                  "Update Transform Action Failed: " + exception.getMessage() + " LB: "
                      + lb.getString("LogicBlock"));
          message.insertToActiveTransform(nwCtx);
          userMessageList.add(LogicBlockBase.createUserMessage(nwCtx, LBMessageSeverity.WARN, LBMessageTypes.ALERT,
              LBSlimerException.ErrorCode.EXCEPTION_WHEN_UPDATING, exception,
              lb.getString("LogicBlock"), exception.getMessage()));
        }
      }
    }
  }

  /**
   * Returns true if any action in this list or in its nested branches was changed; the documents
   * are edited in place.
   */
  static boolean crawlActionsListUpdateByReference(final List<Document> actionsList,
      @NonNull final int recursionDepth, @NonNull final Document lb,
      @NonNull final String tableSchemaName, @NonNull final NwContext nwCtx,
      @NonNull final List<String> dataItems, final List<FormattedErrorMessage> userMessageList)
      throws NwException {
    // The top level is depth 1, so an action nested 1000 branches deep is crawled at 1001 and
    // throws; the caller turns that into a warning for the block.
    if (recursionDepth > 1000) {
      throw new LBSlimerException(LBSlimerException.ErrorCode.SLIME_TOO_DEEP);
    }
    // A missing branch list means there is nothing to crawl and no change.
    if (actionsList == null) {
      return false;
    }
    boolean modified = false;
    for (final Document actionWrapper : actionsList) {
      if (actionWrapper == null || actionWrapper.getDocument("logicInstance") == null) {
        // Skip null actions and actions without a logic instance.
        continue;
      }
      // Obtain the actual action.
      Document action = actionWrapper.getDocument("logicInstance");
      // Read the action id.
      final String actionID = action.getString(LOGIC_ACTION_ID);

      // Transform based on the action ID.
      // NOTE: Other action ids are only scanned for unsupported uses of the data items.
      if (StringUtils.equals(actionID, LogicActionID.AssignValue.getActionID())) {
        // The |= form still calls the handler after an earlier change and keeps an earlier true.
        modified |=
            transformSetValuesAction(action, dataItems, tableSchemaName, lb, nwCtx, userMessageList);
      } else if (StringUtils.equalsAny(actionID, LogicActionID.SetMessage.getActionID(),
          LogicActionID.CreateMessage.getActionID(),
          LogicActionID.InterruptWithError.getActionID())) {
        // Message-type actions only have their field inputs retyped; no warnings come from this
        // path.
        modified |= transformSetMessageAction(action, dataItems);
      } else if (StringUtils.equalsAny(actionID, LogicActionID.CallLogicBlockDynamic.getActionID(),
          LogicActionID.CallLogicBlock.getActionID(), LogicActionID.TestLogicBlock.getActionID(),
          LogicActionID.CallLogicBlockV2.getActionID(),
          LogicActionID.CallLogicBlockDynamicV2.getActionID(),
          LogicActionID.TestLogicBlockV2.getActionID(),
          LogicActionID.Insert.getActionID())) {
        // Call, test and insert actions pass values through, so only matching insert pairs are
        // converted and other uses are warned about.
        modified |= transformPassThroughActions(action, dataItems, tableSchemaName, lb,
            nwCtx, userMessageList);
      } else {
        // Any other action type cannot be converted, so it is only checked for the item names and
        // warned about.
        searchForUnsupportedActions(action, dataItems, tableSchemaName, lb, nwCtx,
            userMessageList);
      }

      // Recursive step -- Does data modeling logic use nested if structure?
      final List<Document> trueLogicInstances = action.getDocumentList("logicInstanceTrue");
      // Both branches are crawled for every action, whichever handler ran above.
      modified |= crawlActionsListUpdateByReference(trueLogicInstances, recursionDepth + 1, lb,
          tableSchemaName, nwCtx, dataItems, userMessageList);

      // Recursive step -- Does data modeling logic use nested if structure?
      final List<Document> falseLogicInstances = action.getDocumentList("logicInstanceFalse");
      modified |= crawlActionsListUpdateByReference(falseLogicInstances, recursionDepth + 1, lb,
          tableSchemaName, nwCtx, dataItems, userMessageList);
    }

    return modified;
  }


  /**
   * The i-th input is assigned to the i-th output. When both sides are data items, both are
   * retyped. When only one side is a data item, the other side must be a text type: it is then
   * retyped and given the tenant-language nested input, and otherwise a warning is logged. For
   * example, input Field "Title" (a data item) into an output of DataType Text becomes
   * TranslatableText, while the same input into a Number output only logs a warning.
   */
  static boolean transformSetValuesAction(Document action, final List<String> dataItems,
      @NonNull final String tableSchemaName, @NonNull final Document lb,
      @NonNull final NwContext nwCtx, final List<FormattedErrorMessage> userMessageList) {

    final List<Document> inputs = action.getDocumentList("logicInstanceInputs");
    final List<Document> outputs = action.getDocumentList("logicInstanceOutputs");
    boolean modified = false;
    for (int i = 0; i < inputs.size(); i++) {
      String inputValueType = inputs.get(i).getString("ValueType");
      String inputDataType = inputs.get(i).getString("DataType");
      String outputValueType = outputs.get(i).getString("ValueType");
      String outputDataType = outputs.get(i).getString("DataType");

      if (StringUtils.equals("Field", inputValueType) && StringUtils.equals("Field", outputValueType)
          && inputs.get(i).getString("Value") != null && dataItems.contains(inputs.get(i).getString("Value"))
          && outputs.get(i).getString("Value") != null && dataItems.contains(outputs.get(i).getString("Value"))) {
        /**
         * Special Case for RHS/LHS type assignments.
         */
        inputs.get(i).put("DataType", "TranslatableText");
        // Both sides are translatable, so no language lookup is attached.
        outputs.get(i).put("DataType", "TranslatableText");
        modified = true;
      } else if (StringUtils.equals("Field", inputValueType) && inputs.get(i).getString("Value") != null
          && dataItems.contains(inputs.get(i).getString("Value"))) {
        if (!DataUtils.checkIfTextType(outputDataType)) {
          logUnsupportedAction(nwCtx, lb, action.getString(LOGIC_ACTION_ID),
              tableSchemaName, inputs.get(i).getString("Value"), userMessageList);
        } else {
          inputs.get(i).put("DataType", "TranslatableText");
          // The same static document instance is placed in every matching input.
          inputs.get(i).put("NestedInput", NESTED_INPUT_TENANT_LANGUAGE);
          modified = true;
        }
      } else if (StringUtils.equals("Field", outputValueType) && outputs.get(i).getString("Value") != null
          && dataItems.contains(outputs.get(i).getString("Value"))) {
        // Mirror of the input case: the value coming in must be text before the output field is
        // retyped.
        if (!DataUtils.checkIfTextType(inputDataType)) {
          logUnsupportedAction(nwCtx, lb, action.getString(LOGIC_ACTION_ID),
              tableSchemaName, outputs.get(i).getString("Value"), userMessageList);
        } else {
          outputs.get(i).put("DataType", "TranslatableText");
          outputs.get(i).put("NestedInput", NESTED_INPUT_TENANT_LANGUAGE);
          modified = true;
        }
      }
    }
    return modified;
  }

  /**
   * Every Field input that names a data item is retyped; there is no type check and no warning
   * path.
   */
  static boolean transformSetMessageAction(Document action, final List<String> dataItems) {

    final List<Document> inputs = action.getDocumentList("logicInstanceInputs");
    // Null or empty inputs mean no change.
    if (CollectionUtils.isEmpty(inputs)) {
      return false;
    }
    boolean modified = false;
    for (Document input : inputs) {
      if (StringUtils.equals("Field", input.getString("ValueType"))) {
        if (dataItems.contains(input.getString("Value"))) {
          modified = true;
          input.put("DataType", "TranslatableText");
        }
      }
    }
    return modified;
  }

  /**
   * Insert inputs use lower-case keys (valueType, value, fieldName, fieldType, dataType), unlike
   * the other actions. An input is converted only when both the value and the target field are
   * data items, and a one-sided use is warned about. A data item used as the block to call is only
   * warned about.
   */
  static boolean transformPassThroughActions(Document action, final List<String> dataItems,
      @NonNull final String tableSchemaName, @NonNull final Document lb,
      @NonNull final NwContext nwCtx, final List<FormattedErrorMessage> userMessageList) {

    boolean modified = false;
    /**
     * Process logicInsertInputs.
     */
    final List<Document> inputs = action.getDocumentList("logicInsertInputs");
    if (CollectionUtils.isNotEmpty(inputs)) {
      for (Document input : inputs) {
        // Inputs that are not Field references cannot name a data item and are skipped.
        if (StringUtils.equals("Field", input.getString("valueType"))) {
          if (dataItems.contains(input.getString("value")) && dataItems.contains(input.getString("fieldName"))) {
            /**
             * Both the value and the target field are translatable text data items.
             */
            input.put("fieldType", "TranslatableText");
            input.put("dataType", "TranslatableText");
            modified = true;
          } else if (dataItems.contains(input.getString("value"))) {
            logUnsupportedAction(nwCtx, lb, action.getString(LOGIC_ACTION_ID),
                tableSchemaName, input.getString("value"), userMessageList);
          } else if (dataItems.contains(input.getString("fieldName"))) {
            logUnsupportedAction(nwCtx, lb, action.getString(LOGIC_ACTION_ID),
                tableSchemaName, input.getString("fieldName"), userMessageList);
          }
        }
      }
    }

    /**
     * Process logicBlockToCall.
     */
    final Document logicBlockToCall = action.getDocument("logicBlockToCall");
    // Actions without a logicBlockToCall, such as inserts, skip this check.
    if (logicBlockToCall != null) {
      if (StringUtils.equals("Field", logicBlockToCall.getString("ValueType"))) {
        if (dataItems.contains(logicBlockToCall.getString("Value"))) {
          logUnsupportedAction(nwCtx, lb, action.getString(LOGIC_ACTION_ID),
              tableSchemaName, logicBlockToCall.getString("Value"), userMessageList);
        }
      }
    }
    return modified;
  }

  /**
   * Serializes the whole action, including its nested branch lists, and looks for each item name
   * as a quoted JSON string, so it matches both keys and string values. Each matching item gives
   * one warning, however many times it occurs.
   */
  static void searchForUnsupportedActions(Document action, final List<String> dataItems,
      @NonNull final String tableSchemaName, @NonNull final Document lb,
      @NonNull final NwContext nwCtx, final List<FormattedErrorMessage> userMessageList) {

    for (String dataItem : dataItems) {
      if (action.toJson().contains("\"" + dataItem + "\"")) {
        logUnsupportedAction(nwCtx, lb, action.getString(LOGIC_ACTION_ID),
            tableSchemaName, dataItem, userMessageList);
      }
    }
  }

  /**
   * Writes the same warning to the active transform log, under the given table name, and to the
   * caller's message list. The action id is turned into a readable name for both.
   */
  private static void logUnsupportedAction(@NonNull final NwContext nwCtx,
      @NonNull final Document lb, final String actionName,
      @NonNull final String tableSchemaName, final String dataItem,
      final List<FormattedErrorMessage> userMessageList) {
    DataTransformExecutionDetailMessage message =
        new DataTransformExecutionDetailMessage();
    message.setSeverity(DataTransformConstants.WARNING_SEVERITY);
    message.setTableName(tableSchemaName);
    message
        .setDescription("Update Transform Action Failed: Translatable Text Data Item used in unsupported action. Logic Block: "
            + lb.getString("LogicBlock") + " Action: " + LogicActionID.getActionName(actionName)
            + " Data Item: " + dataItem);
    message.insertToActiveTransform(nwCtx);
    userMessageList.add(LogicBlockBase.createUserMessage(nwCtx, LBMessageSeverity.WARN, LBMessageTypes.ALERT,
        LBSlimerException.ErrorCode.EXCEPTION_WHEN_UPDATING_UNSUPPORTED, null,
        lb.getString("LogicBlock"), LogicActionID.getActionName(actionName).toString(), dataItem));
  }
}
