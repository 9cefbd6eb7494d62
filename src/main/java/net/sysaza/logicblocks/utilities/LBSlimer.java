package net.sysaza.logicblocks.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockValidation;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.versioning.LogicBlockVersions;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.generationrules.buildercontracts.LogicBlockDataContract;
import net.sysaza.generationrules.buildercontracts.NestedLogicAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame.CallLogicBlockBaseOldLame;
import net.sysaza.generationrules.buildercontracts.interfaces.ContainsNestedActions;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.exceptions.LBSlimerException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LBSlimer extends LogicBlockBase {

  private static final Map.Entry<String, BdmType> logicBlocksTableEntry = Map
      .entry("LogicBlocks", BdmType.TENANTCORE);
  private static final Map<String, NwDataFieldType> logicBlocksFieldMap = Map
      .of("nwId", NwDataFieldType.ID, "nwTenantStripe", NwDataFieldType.TEXT, "nwNateId",
          NwDataFieldType.ID);

  /**
   * Execute the logic block
   *
   * @param lbInput the logic block inputs
   * @return an output carrying the input record data
   */
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput lbInput) throws NwException {
    var nwContext = this.getNwContext();
    var filterCriteria = new Document("nwTenantStripe", nwContext.getTenant());
    var transformRunId = LogicBlockRunTimeHelpers
        .getSystemDateTimeBasedOnToday(nwContext, "Now");

    var transformRunIDMessage = new DataTransformExecutionDetailMessage();
    transformRunIDMessage.setSeverity(DataTransformConstants.INFO_SEVERITY);
    transformRunIDMessage
        .setDescription("The transform run ID for this transform run is " + transformRunId);
    transformRunIDMessage.insertToActiveTransform(nwContext);

    var lbValidation = new LogicBlockValidation(nwContext);
    List<String> alteredLogicBlocks = new ArrayList<>();
    try (var conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE);
        var resultSet = new NwDbQueryStatementLowLevelBuilder(nwContext, logicBlocksTableEntry)
            .setFieldTypeMap(logicBlocksFieldMap).setFilterCriteria(filterCriteria)
            .setStreamMode(true).setSkipTenancy(true).setSkipNateProcessing(true).build()
            .execute(conn)) {
      // Stops early when the batch job is terminated. Blocks already saved stay saved.
      while (resultSet.hasNext() && !AsyncLogicBlockBatchService
          .isBatchJobTerminated(nwContext)) {
        var lb = resultSet.next();
        var nwId = lb.getString("nwId");
        AsyncLogicBlockBatchService
            .updateBatchProgressFromContext(nwContext, "Transforming logic block " + lb.getString("LogicBlock"));
        try {
          // A Pre snapshot is saved for live records before any change is made. Non-live records
          // get no snapshot.
          if (NateRecordType.LIVE_NATE_ID.equals(lb.getString("nwNateId"))) {
            LogicBlockVersions.persistTransformVersion(nwContext, lb, transformRunId, "Pre");
          }

          if (lb.getDocument("LogicBlockData") == null) {
            continue;
          }
          var lbData = lb.getDocument("LogicBlockData");
          var lbActions = lbData.getDocumentList("LogicBlockActions");

          // Action documents are changed in place inside lb, so the later update writes the whole
          // modified document.
          boolean modified = crawlActionsListUpdateByReference(lbActions, 1, "LogicBlocks");

          // The |= operator is used so that repairLineCount always runs, even when the crawl has
          // already reported a change.
          modified |= repairLineCount(nwContext, lb);

          if(modified) {
            lbValidation.validateLogicBlock(nwContext, lb);
            if (NateRecordType.LIVE_NATE_ID.equals(lb.getString("nwNateId"))) {
              LogicBlockVersions.persistTransformVersion(nwContext, lb, transformRunId, "Post");
            }
            // Adding nwNateId to the filter limits the overwrite to this exact version of the
            // record. Patch mode off means the full document replaces the stored one.
            var filterCriteria2 = new Document(filterCriteria).append("nwId", nwId)
                .append("nwNateId", lb.getString("nwNateId"));
            new NwDbUpdateStatementLowLevelBuilder(nwContext, logicBlocksTableEntry, lb)
                .setFilterCriteriaAndFieldMap(filterCriteria2, logicBlocksFieldMap).setPatchMode(false)
                .setSkipTenancy(true).setSkipNateProcessing(true).build().execute(conn);
            alteredLogicBlocks.add(lb.getString("LogicBlock"));
          }
        } catch (Exception t) {
          var message = new DataTransformExecutionDetailMessage();
          message.setSeverity(DataTransformConstants.INFO_SEVERITY);
          message.setTableName("LogicBlocks");
          message.setTransformedRecordNwId(nwId);
          message.setDescription("Update Transform Action Failed: " + t.getMessage());
          message.insertToActiveTransform(nwContext);
        }
      }
    }
    new DataTransformExecutionDetailMessage.Builder().setSeverity(DataTransformConstants.SUCCESS_SEVERITY)
            .setDescription("Altered logic blocks: " + alteredLogicBlocks).setTableName("LogicBlocks").build().insertToActiveTransform(nwContext);
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(lbInput.getInputRecordData())
        .build();
  }

  /**
   * Crawls all nodes in the given tree and executes slime by reference on each, updating the
   * contract documents 'by reference.' Accepts a recursion depth parameter in order to limit how
   * deep the recursion may go.
   *
   * @param actionsList a list of logic instance nodes
   * @param recursionDepth the number of layers deep that this method is in the recursion
   * @return whether any document was modified
   */
  static boolean crawlActionsListUpdateByReference(List<Document> actionsList, int recursionDepth,
      @NonNull String tableSchemaName) throws NwException {
    // The depth starts at 1, so nesting is capped at 1000 levels before the slimer throws.
    if (recursionDepth > 1000) {
      throw new LBSlimerException(LBSlimerException.ErrorCode.SLIME_TOO_DEEP);
    }
    if (actionsList == null) {
      return false;
    }

    boolean modified = false;
    for (var i = 0; i < actionsList.size(); i++) {
      var actionWrapper = actionsList.get(i);
      if (actionWrapper == null || actionWrapper.getDocument("logicInstance") == null) {
        continue;
      }
      var action = actionWrapper.getDocument("logicInstance");
      // The containing list is passed along because a transform may insert sibling actions into
      // it. The loop reads size() on every pass, so inserted actions are visited too.
      modified |= slimeActionDocumentByReference(action, actionsList, tableSchemaName);
      // Crawl into the nested true and false branches.
      var trueLogicInstances = action.getDocumentList("logicInstanceTrue");
      modified |= crawlActionsListUpdateByReference(trueLogicInstances, recursionDepth + 1,
          tableSchemaName);
      var falseLogicInstances = action.getDocumentList("logicInstanceFalse");
      modified |= crawlActionsListUpdateByReference(falseLogicInstances, recursionDepth + 1,
          tableSchemaName);
    }
    return modified;
  }

  /**
   * Transform the action document based on its action ID.
   *
   * @param action the action to crawl
   * @param containingActionList the list this action is found in
   * @param tableSchemaName the schema name of the Nate record module the logic block document comes from
   */
  static boolean slimeActionDocumentByReference(@NonNull Document action,
      @NonNull List<Document> containingActionList, @NonNull String tableSchemaName) throws NwException {
    Objects.requireNonNull(action);
    Objects.requireNonNull(tableSchemaName);
    var logicActionID = action.getString("LogicActionId");
    boolean modified = false;
    // Only Call Logic Block style actions are transformed
    if (LogicActionID.CallLogicBlock.getActionID().equals(logicActionID)
        || LogicActionID.CallLogicBlockDynamic.getActionID().equals(logicActionID)
        || LogicActionID.TestLogicBlock.getActionID().equals(logicActionID)) {
      modified = transformCallLB(action, containingActionList);
    }
    return modified;
  }

  /**
   * Check if contract is an instance of the Call Logic Block V1 contract. If yes, then convert the
   * contract to Call Logic Block V2.
   *
   * @param action the action
   * @param containingActionList the list this action is found in
   * @throws NwException if a json processing or contract exception occurs
   */
  static boolean transformCallLB(@NonNull Document action,
      @NonNull List<Document> containingActionList) throws NwException {
    var oldContract = NwDataUtils
        .documentToObject(CallLogicBlockBaseOldLame.class, action);
    boolean modified = false;
    List<NestedLogicAction> newContracts;
    newContracts = oldContract.convertToV2();
    // Returns false when the conversion produces nothing, and the action is left unchanged.
    if (!CollectionUtils.isEmpty(newContracts)) {
      modified = true;
      var insertInputs = action.getDocumentList("logicInsertInputs");
      var newActionDoc = NwDataUtils
          .objectToDocument(newContracts.get(0).getAction());
      // The action document is replaced in place so references held by the parent list remain
      // valid. logicInsertInputs is carried over from the old content.
      action.clear();
      action.putAll(newActionDoc);
      action.put("logicInsertInputs", insertInputs);

      // Find the position of the transformed action within the containing list.
      var indexOfCallLB = containingActionList.stream().filter(Objects::nonNull)
          .map(actionWrapper -> actionWrapper.getDocument("logicInstance"))
          .collect(Collectors.toList()).indexOf(action);

      // Insert all new actions added in sequence to where the call LB lives.
      var additionalNewActions = newContracts.subList(1, newContracts.size())
          .toArray(new NestedLogicAction[0]);
      // Each insert goes directly after the call, so adding in reverse order keeps the original
      // sequence. For example, extras B, C are added as C, then B, which leaves them as call, B,
      // C.
      CollectionUtils.reverseArray(additionalNewActions);
      NwStream.of(Arrays.asList(additionalNewActions))
          .map(nestedAction -> NwDataUtils.objectToDocument(nestedAction))
          .forEach(comment -> containingActionList.add(indexOfCallLB + 1, comment));
    }
    return modified;
  }

  /**
   * Recomputes the line count of the logic block, ignoring disabled and comment actions.
   * Returns whether the line count on the document was updated.
   */
  protected static boolean repairLineCount(NwContext nwContext, Document lb) throws NwException {
    LogicBlockDataContract deserializedLogicBlockData = NwDataUtils
        .documentToObject(LogicBlockDataContract.class, lb.getDocument("LogicBlockData"));
    var actions = ContainsNestedActions.flattenActionHierarchy(deserializedLogicBlockData
        .calledActions());
    // Only actions that are enabled and are not comments are counted, across every nesting level.
    long count = actions.stream().filter(
        action -> !action.isDisabled()
            && action.getLogicActionID() != LogicActionID.Comment
    ).count();

    // The line count is stored as a double. A Double value is rewritten only when it differs from
    // the new count. A null or Integer value is always converted and counts as a change. Any other
    // type is reported, and the document is left as it is.
    if (lb.get("LineCount") instanceof Double) {
      if (Double.compare(lb.getDouble("LineCount"), count) != 0) {
        lb.put("LineCount", (double) count);
        return true;
      }
    } else if (lb.get("LineCount") == null || lb.get("LineCount") instanceof Integer) {
      lb.put("LineCount", (double)count);
      return true;
    } else {
      var message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.INFO_SEVERITY);
      message.setTableName("LogicBlocks");
      message.setTransformedRecordNwId(lb.getString("nwId"));
      message.setDescription("Invalid line count encountered: " + lb.get("LineCount"));
      message.insertToActiveTransform(nwContext);
    }
    return false;
  }
}
