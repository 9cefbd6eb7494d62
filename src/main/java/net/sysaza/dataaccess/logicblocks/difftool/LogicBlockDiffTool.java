package net.sysaza.dataaccess.logicblocks.difftool;

import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.DRAFT_MODE;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.INVALID_GUID;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.LIST_MISMATCH;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.MISSING_ACTION_JSON;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.MISSING_GUID;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.MISSING_GUID_FOR_ACTION_NO;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.MISSING_JSON_FIELDS;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.MISSING_LB_DATA;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.MISSING_LB_INFO;
import static net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException.ErrorCode.MISSING_REQUEST_BODY;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.zjsonpatch.JsonDiff;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.generationrules.action.LogicBlockProcessedLogicAction;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This program does a diff check between two logic block versions. The diff data is stored in a
 * map of {@link LogicBlockActionDiff} keyed by action GUID.
 */
public class LogicBlockDiffTool {

  /**
   * Initializes the KEY for the JSON request that corresponds with the Logic Block for LHS.
   */
  private static final String LB1_INFO_KEY = "LB1Info";

  /**
   * Initializes the KEY for the JSON request that corresponds with the Logic Block for RHS.
   */
  private static final String LB2_INFO_KEY = "LB2Info";

  /**
   * Initializes the root action's GUID.
   */
  private static final String ROOT_ACTION_GUID = "root";

  /**
   * Initializes the added operation (diff of the current action in LHS).
   */
  private static final String ADDED_OPERATION = "added";

  /**
   * Initializes the removed operation (diff of the current action in RHS).
   */
  private static final String REMOVED_OPERATION = "removed";

  /**
   * Represents the moved type operation. Compare the two actions that have the same GUID.
   * Determines whether two Actions's parent GUID's differ and if the indexes match.
   * {details} will consist of the index movedTo.
   */
  private static final String TYPE_MOVED = "moved";

  /**
   * Represents the modified type operation.
   * Compares the JSON data per each action found in the LHS.
   * {details} will consist of the {changes} key that holds a list of JsonObjects.
   */
  private static final String TYPE_MODIFIED = "modified";

  /**
   * Represents the moved modified type operation.
   * A combination of both the moved type and the modified type.
   */
  private static final String TYPE_MOVE_MODIFIED = "movedmodified";

  /**
   * Represents the list of keys that wants to be ignored when doing a diff on a LogicAction's
   * JSON data.
   */
  private static final List<String> DIFF_TOOL_KEY_BLACKLIST = List.of(
      "guid", "logicInstanceTrue", "logicInstanceFalse", "logicActionDesc", "DisplayName",
      "logicIcon", "showFieldMappings", "showExpressions", "ShowDispositions",
      "ShowLimitSection", "ShowAttachmentParametersSection",
      "ShowCalendarDefSetupSection", "ShowEventRangeSection", "ShowOptionalSection",
      "showParamSection", "showInputs", "showOutputs",
      "showOperationDetails", "BoundsSection", "OutputSection", "InputLoop",
      "queueBusinessEventOnReportSuccess", "queueBusinessEventOnReportFailure", "optionalOutput",
      "dataToPassBanner", "AddSortParameters", "subTable",
      "inputListLookUp", "ExpressionTokens", "mappedDistinctField", "trimOperator",
      "publishShow");

  /**
   * This holds the NwContext for the thread.
   */
  private final NwContext nwContext;

  /**
   * Holds the {@link LogicBlockDiffRequestInfo} containing the nwId and version for the LHS
   * logic block.
   */
  private final LogicBlockDiffRequestInfo lb1Info;

  /**
   * Holds the {@link LogicBlockDiffRequestInfo} containing the nwId and version for the RHS
   * logic block.
   */
  private final LogicBlockDiffRequestInfo lb2Info;

  /**
   * Initializes this with a {@link NwContext} and the Document
   * extracted from the HTTP request.
   *
   * @param nwContext Holds the nwContext for a worker thread.
   * @param requestBody Holds the Request Object.
   * @throws NwSysLBDiffToolException when the Document does not contain the necessary JSON fields.
   */
  public LogicBlockDiffTool(@NonNull NwContext nwContext, Document requestBody) throws NwSysLBDiffToolException {

    if (requestBody == null) {
      throw new NwSysLBDiffToolException(MISSING_REQUEST_BODY);
    }

    this.nwContext = nwContext;

    Document lb1RequestDoc = requestBody.getDocument(LB1_INFO_KEY);
    if (lb1RequestDoc == null) {
      throw new NwSysLBDiffToolException(MISSING_LB_INFO, LB1_INFO_KEY);
    }
    try {
      this.lb1Info = NwDataUtils
          .documentToObject(LogicBlockDiffRequestInfo.class, lb1RequestDoc);
    } catch (NwSysDataUtilsException ex) {
      throw new NwSysLBDiffToolException(MISSING_JSON_FIELDS, LB1_INFO_KEY,
          ex.getFieldsCausingFailure().toString());
    }

    Document lb2RequestDoc = requestBody.getDocument(LB2_INFO_KEY);
    if (lb2RequestDoc == null) {
      throw new NwSysLBDiffToolException(MISSING_LB_INFO, LB2_INFO_KEY);
    }
    try {
      this.lb2Info = NwDataUtils
          .documentToObject(LogicBlockDiffRequestInfo.class, lb2RequestDoc);
    } catch (NwSysDataUtilsException ex) {
      throw new NwSysLBDiffToolException(MISSING_JSON_FIELDS, LB2_INFO_KEY,
          ex.getFieldsCausingFailure().toString());
    }


  }

  /**
   * Initializes a diff check between the LHS and RHS logic blocks.
   * Merges both diffs into one {@link LogicBlockDiffResponse}.
   * The LHS will correspond with the {added} key and the RHS will correspond with the {removed}
   * key.
   *
   * @return Returns a {@link Document} with LHS and RHS diff data.
   * @throws NwException when the action parameter in the new logic action builder is either null
   *     or the logic action was not found in the NwActionMapping database.
   */
  public @NonNull Document getDiff(Locale locale) throws NwException {
    // Get the LHS and RHS logic block data.
    var lb1Data = getLogicBlockData(this.nwContext, this.lb1Info);
    var lb2Data = getLogicBlockData(this.nwContext, this.lb2Info);

    // TableSchema is filled in before the builder runs, for either side that lacks it.
    addTableSchema(lb1Data);
    addTableSchema(lb2Data);

    // Convert the logic block to a queue of LogicBlockActions.
    Queue<LogicBlockAction> logicBlock1DiffActions = getLogicBlockActions(lb1Data, locale);
    Queue<LogicBlockAction> logicBlock2DiffActions = getLogicBlockActions(lb2Data, locale);

    // Run the diff check for LHS.
    Map<String, LogicBlockActionDiff> lhsDiff = new ConcurrentHashMap<>();
    // Each side is walked from the root with the roles swapped. Actions missing from the other
    // side are tagged added for LHS and removed for RHS.
    evaluateDiff(null, logicBlock1DiffActions,
        logicBlock2DiffActions, ADDED_OPERATION, lhsDiff);

    // Run the diff check for RHS.
    Map<String, LogicBlockActionDiff> rhsDiff = new ConcurrentHashMap<>();
    // The second pass reuses the same queues. findBaseDifferences only removes from the child
    // queues built by getChildren, never from these full lists.
    evaluateDiff(null, logicBlock2DiffActions,
        logicBlock1DiffActions, REMOVED_OPERATION, rhsDiff);

    // Generate the LogicBlockDiffResponse from the LHS and RHS.  Convert the
    // LogicBlockDiffResponse to a Document.
    LogicBlockDiffResponse response = (new LogicBlockDiffResponse.Builder(lhsDiff, rhsDiff)).build();
    return response.toDocument();
  }

  /**
   * Looks up a schema for the block named in LogicBlock only when TableSchema is absent. An
   * existing value is never overwritten.
   */
  private void addTableSchema(Document document) throws NwException {
    if (document.getString("TableSchema") == null) {
      document.put("TableSchema", LogicBlockGetUtilities.getTableSchema(this.nwContext,
          document.getString("LogicBlock")));
    }
  }

  /**
   * This method does a recursive search on the following:
   * 1.) Compare the differences between LHS and RHS actions with the same parentGUID.
   *          - stored under the {added or removed} key.
   * 2.) Compare json data for all the LHS actions. - stored as a {modified} key.
   * 3.) Compare indexes between corresponding actions - stored as a {moved} key.
   *
   * We evaluate the diff by looping through each child action in the {lb1Actions}.
   * We record the differences between the LHS and RHS actions children as
   * added or removed.
   *
   * @param currentAction The current action we are keeping track of; helps us keep track of
   *                      the depth of the tree.
   * @param lb1Actions The LHS actions.
   * @param lb2Actions The RHS actions.
   * @param operation A keyword that allows us to create a {added or removed} key.
   * @param diff A collection of LogicBlockActionDiffs that will be returned once the final
   *             action is reached.
   * @throws NwSysLBDiffToolException when a matching action cannot be found or the recorded
   *             diff is inconsistent.
   */
  private static void evaluateDiff(LogicBlockAction currentAction,
      @NonNull Queue<LogicBlockAction> lb1Actions, @NonNull Queue<LogicBlockAction> lb2Actions,
      @NonNull String operation, @NonNull Map<String, LogicBlockActionDiff> diff)
      throws NwSysLBDiffToolException {

    String currentActionGuid;
    if (currentAction != null) {
      currentActionGuid = currentAction.getGuid();
    } else {
      // Root Action GUID.
      currentActionGuid = ROOT_ACTION_GUID;
    }
    // Store the children of the currentAction in the left-hand side.
    Queue<LogicBlockAction> children = getChildren(currentActionGuid, lb1Actions);

    // Recursively iterate each child.
    for (LogicBlockAction child : children) {
      // Children are processed before their parent (post-order). The parent's sibling comparison
      // in findBaseDifferences can therefore record moves for GUIDs already reached, and
      // putIfAbsent keeps the first entry.
      evaluateDiff(child, lb1Actions, lb2Actions, operation, diff);
    }

    // Start looking for differences between the comparison actions.
    if (containsGuid(currentActionGuid, lb2Actions)) {
      // A GUID found in the other side implies a real action. The root GUID never appears in
      // either queue, so currentAction is non-null here.
      Objects.requireNonNull(currentAction, "The current action should never be null.");

      // We found an action that has the same GUID.
      LogicBlockAction comparingAction = getActionByGuid(currentActionGuid, lb2Actions);

      // Check if the left and right-hand side actions have different parent guids. If so then
      // we know it has been moved to a new location on the right side, or was modified.
      if (currentAction.getParentGuid().equalsIgnoreCase(comparingAction.getParentGuid())) {

        // These actions will contain index values. Index values will determine whether
        // it has moved to a new location. Children at the same index mean its in the same spot it was
        // previously at. Children at different indexes mean that its location has changed.
        Queue<LogicBlockAction> lb1ChildActions = getChildren(currentAction.getParentGuid(), lb1Actions);
        // Both queues come out in function-number order because getLogicBlockActions sorts before
        // building. findBaseDifferences relies on that order.
        Queue<LogicBlockAction> lb2ChildActions = getChildren(currentAction.getParentGuid(), lb2Actions);
        // Siblings under the shared parent are compared for ordering. This runs once per matched
        // child, so the same sibling set is re-examined repeatedly, and putIfAbsent prevents
        // duplicate entries.
        findBaseDifferences(lb1ChildActions, lb2ChildActions, lb2Actions, diff);
      } else {
        // Found matching GUIDs but parent guid's don't match. Therefore, they were moved under a new
        // parent.
        LogicBlockActionDiffDetails details = new LogicBlockActionDiffDetails.Builder()
            .indexMovedTo(comparingAction.getFunctionNumber()).build();
        LogicBlockActionDiff actionDiff = new LogicBlockActionDiff.Builder(TYPE_MOVED)
            .details(details).build();
        // putIfAbsent keeps an entry from an earlier sibling pass. checkIfModified below may
        // upgrade a moved entry to movedmodified.
        diff.putIfAbsent(currentActionGuid, actionDiff);
      }

      // Run the {modified diff} check between matching actions only.
      // Compare json data of the highlighted lhs action with the matching
      // partner action in the rhs.
      checkIfModified(currentAction, comparingAction, diff);
    } else if (!currentActionGuid.equalsIgnoreCase(ROOT_ACTION_GUID)) {
      // Record the added or removed operation for the currentAction. Check that the current GUID
      // is not the root action.
      LogicBlockActionDiff actionDiff = new LogicBlockActionDiff.Builder(operation).build();
      // Only non-root actions are recorded. The synthetic root never appears in either action
      // queue, so it would otherwise always look added or removed.
      diff.putIfAbsent(currentActionGuid, actionDiff);
    }
  }

  /**
   * This method compares the json data stored under the parameter's JSON action field.
   * If a change is found then it will add a record of the change to the list.
   * This method should only be used when you know both actions are considered to be a match.
   *
   * @param currentAction This {@link LogicBlockAction} is considered the left-hand side.
   * @param comparingAction This {@link LogicBlockAction} is considered the right-hand side.
   * @param diff A collection of LogicBlockActionDiffs that will be returned once the final action is reached.
   * @throws NwSysLBDiffToolException when the diff already recorded for the current action is
   *          null or not of the moved type.
   */
  private static void checkIfModified(@NonNull LogicBlockAction currentAction,
      @NonNull LogicBlockAction comparingAction, @NonNull Map<String, LogicBlockActionDiff> diff)
      throws NwSysLBDiffToolException {

    // Copies are taken so removing ignored keys does not alter the action's own JSON data.
    Document currentActionJson = new Document(currentAction.getJsonActionData());
    Document comparingActionJson = new Document(comparingAction.getJsonActionData());

    // Remove unwanted keys from the comparison of the current and comparing action.
    DIFF_TOOL_KEY_BLACKLIST.forEach(k -> {
      currentActionJson.remove(k);
      comparingActionJson.remove(k);
    });

    // Diff the new action and the old action in Object form.
    Document changes = diffChanges(currentActionJson, comparingActionJson);

    // The changes are separated by each object.
    List<Document> listOfChanges = changes.getDocumentList("data");

    // diffChanges returns an empty Document when it fails, so getDocumentList gives null. That
    // case is treated the same as no change.
    if (listOfChanges == null || listOfChanges.isEmpty()) {
      // Actions are a match, no need to record anything.
      return;
    }

    // We found JSON differences. Record changes.
    if (diff.containsKey(currentAction.getGuid())) {
      // This action's index and json data has changed.
      // This means we are going to be updating the list of changes
      // and the operation will also be updated to a type {movedmodified}.
      // This operation will contain the details consisting of the changes and the index moved to.
      LogicBlockActionDiff diffActionDoc = diff.get(currentAction.getGuid());
      // The only earlier entry expected for a GUID is a move from this same pass. Any other type
      // means the GUID was seen twice, which is treated as an invalid GUID.
      if (diffActionDoc == null || !diffActionDoc.getType().equals(TYPE_MOVED)) {
        // The ActionDiff must never be null and must have the {Moved}
        // type to continue.
        throw new NwSysLBDiffToolException(INVALID_GUID);
      }
      // Update the type and update the list of changes.
      diffActionDoc.setType(TYPE_MOVE_MODIFIED);
      // The moved entry already carries indexMovedTo, so only the change list is added. Both facts
      // end up in one movedmodified entry.
      LogicBlockActionDiffDetails details = diffActionDoc.getDetails();
      details.setChanges(listOfChanges);
    } else {
      // The index matches but the json data has changed.
      // Must add the change.
      LogicBlockActionDiffDetails details = new LogicBlockActionDiffDetails
          .Builder().changes(listOfChanges).build();
      LogicBlockActionDiff actionDiff = new LogicBlockActionDiff.Builder(TYPE_MODIFIED)
          .details(details).build();
      // Moved entries are handled in the branch above, so this branch records a plain modified
      // entry for an action that stayed in place.
      diff.putIfAbsent(currentAction.getGuid(), actionDiff);
    }
  }

  /**
   * Loops through the new and old action lists and checks for 2 important factors;
   * 1.) Matching GUIDs
   * 2.) Index positions
   *
   * If a LogicBlockAction from the new actions list doesn't "contain" a GUID then it must be
   * removed. Also run a check in the old actions list to see what it will be moved to if the
   * old actions contains the same GUID.
   *
   * If one list still contains a GUID that the other list doesn't then we can assume that
   * something has been removed.
   *
   * At the end run an index comparison between the new and old lists.
   * Whenever an index mismatch occurs record it as an index moved to.
   *
   * @param newActionsList Stores a list of LogicBlockActions that will be used as the LHS comparison.
   * @param oldActionsList Stores a list of LogicBlockActions that will be used as the RHS comparison.
   * @param allOldActions Stores the entire list of the previous logic block; used to check and log indexes moved to.
   * @param diff A collection of LogicBlockActionDiffs that will be returned once the final action is reached.
   * @throws NwSysLBDiffToolException when {@link #getActionByGuid} finds no matching action or
   * the new and old lists don't match in size.
   */
  private static void findBaseDifferences(@NonNull Queue<LogicBlockAction> newActionsList,
                                   @NonNull Queue<LogicBlockAction> oldActionsList,
                                   @NonNull Queue<LogicBlockAction> allOldActions,
                                   @NonNull Map<String, LogicBlockActionDiff> diff)
      throws NwSysLBDiffToolException {

    for (LogicBlockAction newAction : newActionsList) {

      String currentActionGuid = newAction.getGuid();

      // The check is against this parent's siblings only. An action absent there but present
      // elsewhere in the old block was reparented.
      if (!containsGuid(currentActionGuid, oldActionsList)) {
        // The newActions list contains a GUID that the old action list doesn't contain.
        // That means this Action has been moved somewhere.
        // Remove the action from the actionList to maintain equal sizes.
        newActionsList.remove(newAction);
        // Search the oldActions list for the GUID to see what it will be moved to.
        if (containsGuid(currentActionGuid, allOldActions)) {
          // Record the Index Moved To.
          LogicBlockActionDiffDetails details = new LogicBlockActionDiffDetails.Builder()
              .indexMovedTo(getActionByGuid(currentActionGuid, allOldActions).getFunctionNumber()).build();
          LogicBlockActionDiff actionDiff = new LogicBlockActionDiff.Builder(TYPE_MOVED)
              .details(details).build();
          // Records where the reparented action now sits, using its function number in the old
          // block.
          diff.putIfAbsent(currentActionGuid, actionDiff);
        }
      }
    }

    // This pass drops old siblings absent from the pruned new list, so both lists end up holding
    // only shared GUIDs in their own order.
    for (LogicBlockAction oldAction : oldActionsList) {

      String oldActionGuid = oldAction.getGuid();

      if (!containsGuid(oldActionGuid, newActionsList)) {
        // The old action contains a GUID that the new actions list doesn't contain.
        // This means it was removed.  Remove the action from the old actions list.
        oldActionsList.remove(oldAction);
      }
    }

    // The new and old lists must be identical.
    if (newActionsList.size() != oldActionsList.size()) {
      throw new NwSysLBDiffToolException(LIST_MISMATCH);
    }

    // Check the order in which the children exist.
    Iterator<LogicBlockAction> newActionsIterator = newActionsList.iterator();
    Iterator<LogicBlockAction> oldActionsIterator = oldActionsList.iterator();
    while (newActionsIterator.hasNext()) {
      // The old iterator is advanced without its own hasNext check; the size check above
      // guarantees it has as many elements as the new one.
      LogicBlockAction oldAction = oldActionsIterator.next();
      Objects.requireNonNull(oldAction, "oldAction should never be null.");
      LogicBlockAction newAction = newActionsIterator.next();
      Objects.requireNonNull(newAction, "newAction should never be null.");
      // Pairs are matched by position after both lists are pruned to shared GUIDs, so a differing
      // GUID at the same slot means reordering. A change of true/false branch at the same slot
      // also counts as a move.
      if (!newAction.getGuid().equalsIgnoreCase(oldAction.getGuid())
          || newAction.isTruePath() != oldAction.isTruePath()) {
        // Index mismatch, record moved index.  This could represent some nested
        // children as well.
        LogicBlockActionDiffDetails details = new LogicBlockActionDiffDetails.Builder()
            .indexMovedTo(getActionByGuid(newAction.getGuid(), allOldActions).getFunctionNumber()).build();
        LogicBlockActionDiff actionDiff = new LogicBlockActionDiff.Builder(TYPE_MOVED)
            .details(details).build();
        diff.putIfAbsent(newAction.getGuid(), actionDiff);
      }
    }
  }

  /**
   * Goes through the {lbActions} and grabs actions that have the same parentGUID as the
   * {parentGuid}. This method will be used when grabbing an action's children. If none is
   * found then an empty queue will be returned.
   *
   * @param parentGuid Holds the guid that will be used as the parent GUID in the search.
   * @param lbActions Holds a collection of LogicBlockActions where the children will be pulled from.
   * @return A list of children; can be empty.
   */
  private static @NonNull Queue<LogicBlockAction>
      getChildren(String parentGuid, @NonNull Queue<LogicBlockAction> lbActions) {

    // A concurrent queue is returned so findBaseDifferences can remove from it during iteration.
    Queue<LogicBlockAction> children = new ConcurrentLinkedQueue<>();

    for (LogicBlockAction action : lbActions) {

      // GUIDs compare case-insensitively throughout, so two GUIDs differing only in case count as
      // the same action.
      if (action.getParentGuid().equalsIgnoreCase(parentGuid)) {
        children.add(action);
      }

    }

    return children;
  }

  /**
   * This method will check every single logicaction in the logicactions param
   * to see if a guid match can be found.  If one is found it will return true or
   * else false.
   *
   * @param guid The matching guid.
   * @param logicActions A list of LogicBlockActions to compare with.
   * @return Whether a match is found or not.
   */
  private static boolean containsGuid(String guid, @NonNull Queue<LogicBlockAction> logicActions) {

    for (LogicBlockAction logicAction : logicActions) {
      if (logicAction.getGuid().equalsIgnoreCase(guid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Goes through all the logic actions in {logicActions}.
   * Attempts to find a LogicAction that contains the same guid as {guid}.
   * If found then return the logic action as a {LogicAction}.
   * If none found then throw an exception.
   *
   * @param guid The guid that will be used for the search.
   * @param logicActions The list of logic actions.
   * @return Returns the logic action as a {LogicAction}.
   * @throws NwSysLBDiffToolException when the logic action was not found in the
   *                                  logicActions list.
   */
  private static @NonNull LogicBlockAction getActionByGuid(String guid,
      @NonNull Queue<LogicBlockAction> logicActions) throws NwSysLBDiffToolException {

    for (LogicBlockAction logicAction : logicActions) {
      if (logicAction.getGuid().equalsIgnoreCase(guid)) {
        return logicAction;
      }
    }
    throw new NwSysLBDiffToolException(MISSING_GUID);
  }

  /**
   * Utility method that allows us to convert String Data to a {Document}.
   * This method is only used for when we return the diffTool JSON data to
   * the front-end.
   *
   * @param json Holds the JSON in String Form.
   * @return Returns a converted JSON Document.
   */
  private static @NonNull Document convertStringToDocument(@NonNull String json) {

    // Wraps the zjsonpatch array, for example [{"op":"replace",...}], as {data: [...]} so it
    // parses as a Document. An empty array yields an empty data list.
    String finalData = "{ data: " + json + "}";

    Document jsonDocument = Document.parse(finalData);

    Objects.requireNonNull(jsonDocument, "Parsing a document should never return null.");

    return jsonDocument;
  }

  /**
   * Takes the @{newAction} and @{oldAction} documents and diffs every single key
   * to find differences.
   *
   * For example id 12 != id 20
   *
   * @param newAction Holds the newAction JSON Data.
   * @param oldAction Holds the oldAction JSON Data.
   * @return A document that holds the changes, if none found then an empty document is returned.
   */
  private static @NonNull Document diffChanges(@NonNull Document newAction, @NonNull Document oldAction) {

    // Before is the old (other side) JSON and after is the current side's JSON, so patch
    // operations describe how to get from the other side to this one.
    String oldStr = oldAction.toJson();
    String newStr = newAction.toJson();

    try {
      ObjectMapper jackson = new ObjectMapper();

      // Create the before data
      JsonNode beforeNode = jackson.readTree(oldStr);

      // Create the after data
      JsonNode afterNode = jackson.readTree(newStr);

      // Get the difference between the data
      JsonNode patchNode = JsonDiff.asJson(beforeNode, afterNode);

      // Convert the difference to text to convert to Document Object.
      String diff = patchNode.toString();

      // Format the difference to be converted to a Document.
      return convertStringToDocument(diff);

    } catch (Exception ex) {
      // Any parse or diff failure is swallowed and reported as no changes.
      return new Document();
    }
  }

  /**
   * This method will take the {lbInfo} and {nwContext} parameters and return a Document.
   * This method will be used to load the Logic Blocks within the getDiff()
   * method.
   *
   * @param nwContext Holds the nwContext.
   * @param lbInfo Holds the NwId and LogicBlockVersion for a specific logic blocks.
   * @return Returns a document that holds information about a logic block.
   * @throws NwException when the current logic block data cannot be found for the nwId.
   */
  protected @NonNull Document getLogicBlockData(@NonNull NwContext nwContext,
      @NonNull LogicBlockDiffRequestInfo lbInfo) throws NwException {

    Objects.requireNonNull(nwContext, "The nwContext should never be null.");

    // The literal version "current" reads the live LogicBlocks record. Any other value reads
    // LogicBlockVersions by nwId only; that branch has no null check and does not use the version
    // value in the query.
    if (lbInfo.getVersion().equalsIgnoreCase("current")) {
      try (NwFetch fetch = new NwFetch(nwContext, "LogicBlocks")) {
        fetch.setQuery(new QueryGenerator(nwContext, new Document("nwId", lbInfo.getNwId())));
        fetch.fetch();
        Document logicBlockData = fetch.getjsonData();
        if (logicBlockData == null) {
          throw new NwSysLBDiffToolException(MISSING_LB_DATA, lbInfo.getNwId());
        }
        return logicBlockData;
      }
    } else {
      try (NwFetch fetch = new NwFetch(nwContext, "LogicBlockVersions")) {
        fetch.setQuery(new QueryGenerator(nwContext, new Document("nwId", lbInfo.getNwId())));
        fetch.fetch();
        // A null result here reaches addTableSchema unchecked.
        return fetch.getjsonData();
      }
    }
  }

  /**
   * This method will take the logic block data and store all the logic actions from the
   * {Logic} array in the document.  These Logic Actions will be stored in a queue and converted
   * to their new {LogicAction} form.
   *
   * @param lbData Holds the current or previous logic block data.
   * @return Returns a {Queue} of LogicActions belonging in the current or previous logic
   * block data.
   * @throws NwException when the action parameter in the new logic action builder is either null
   *     or the logic action was not found in the NwActionMapping database.
   */
  private static @NonNull Queue<LogicBlockAction>
      getLogicBlockActions(@NonNull Document lbData, Locale locale) throws NwException {

    // Draft blocks are refused before building. Draft mode is treated as false when the field is
    // missing.
    final boolean draftMode = lbData.getBoolean("draftMode", false);
    if (draftMode) {
      throw new NwSysLBDiffToolException(DRAFT_MODE);
    }

    // LogicBlockBuilderMain is given a null first argument here.
    final LogicBlockBuilderMain lbbMain = new LogicBlockBuilderMain(null, locale);
    lbbMain.buildRuleFromLogicBlock(lbData);
    List<LogicBlockProcessedLogicAction> plas = lbbMain
        .getProcessedAndDisabledLogicActions();
    // Sorting by function number fixes sibling order, which the positional move detection in
    // findBaseDifferences depends on.
    plas.sort(new LogicBlockProcessedLogicAction.SortByFunctionNo());

    Queue<LogicBlockAction> actions = new ConcurrentLinkedQueue<>();
    for (LogicBlockProcessedLogicAction pla : plas) {
      final int parentFunctionNumber = pla.getParentActionNumber();
      // This is a linear scan per action, so building the queue is quadratic in the number of
      // actions.
      final String parentGuid = getGuidByFunctionNumber(parentFunctionNumber, plas);
      final LogicBlockAction action = new LogicBlockAction(pla, parentGuid);
      actions.add(action);
    }
    return actions;
  }

  /**
   * Loops through the list of {@link LogicBlockProcessedLogicAction} and tries to get the guid of a certain LogicAction
   * by mapping the input {@link LogicBlockProcessedLogicAction} action number
   * with the actionNumber from the {LogicBlockProcessedLogicAction}
   * and retrieves the guid found in the LogicActionInstance.
   *
   * NOTE: Only returns "root" when the input functionNumber is "-1".
   * NOTE: LogicActionInstance must not be null because each JSON key will be used to check its
   * differences between diff data sets. The guid of the JSON data must also exist for each individual
   * action.
   *
   * @param functionNumber Holds the Action Number where we will try to get the GUID of certain LogicAction.
   * @param plas Holds the List of the actions.
   * @throws NwSysLBDiffToolException when the GUID is not found in the {LogicActionInstance},
   * when the action number is not found in the {plas}, or when the {LogicActionInstance} is null.
   * @return Returns the guid of a certain LogicAction.  If root action is hit then returns "root".
   */
  private static @NonNull String getGuidByFunctionNumber(int functionNumber,
      @NonNull List<LogicBlockProcessedLogicAction> plas) throws NwSysLBDiffToolException {

    // A parent number of -1 marks a top-level action, which is mapped to the synthetic root GUID
    // so evaluateDiff can start from root.
    if (functionNumber == -1) {
      // Return the Root Action GUID.
      return ROOT_ACTION_GUID;
    }

    for (LogicBlockProcessedLogicAction pla : plas) {
      if (pla.getActionNumber() == functionNumber) {
        // JSON action data must not be null.
        Document actionJSON = pla.getLogicActionInstance();
        if (actionJSON == null) {
          // Logic Action must contain a JSON field.
          throw new NwSysLBDiffToolException(MISSING_ACTION_JSON, String.valueOf(functionNumber));
        }
        // The GUID is read from the instance JSON. The ignore list strips guid, so GUIDs never
        // show up as modifications.
        String guid = actionJSON.getString("guid");
        if (guid != null) {
          return guid;
        }
        // Logic Action must contain a proper guid. The guid is null.
        throw new NwSysLBDiffToolException(MISSING_GUID, String.valueOf(functionNumber));
      }
    }
    // Could not find the Action Guid using the {functionNumber}.
    throw new NwSysLBDiffToolException(MISSING_GUID_FOR_ACTION_NO, String.valueOf(functionNumber));
  }
}
