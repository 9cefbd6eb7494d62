package net.sysaza.lbscan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * Scans one retrieved logic block at a time; an instance is reused across blocks, so per-block
 * state is reset at the start of processing and cleared at the end.
 */
public class ScanSingleLogicBlock {

  protected final static String LOGIC_ACTION_SEARCH_TYPE = "LogicAction";
  protected final static String LOGIC_BLOCK_SEARCH_TYPE = "LogicBlock";
  protected final static String LOGIC_INSTANCE = "logicInstance";
  protected Map<String, List<LogicBlockScanVariable>> variableMap;
  protected String currentLifecycle;
  protected String currentLogicBlock;
  protected String currentFamily;
  protected String currentModule;
  protected int actionNo;
  protected Document actionJSONlogicInst;
  protected IndividualLogicActionSearchResult lbScanSingleActionResult;
  protected CrossLogicActionSameLbSearchResult lbScanCrossActionResult;
  /**
   * These two flags carry state between sequence numbers in one block; they are reset in
   * searchLogicBlockActionsIndividually before each block.
   */
  protected boolean isLastSeqNoCondition = false;
  protected boolean lastSeqNoConditionsFulfilled = false;
  protected int currentSeqNo = 0;
  protected Map<String, Integer> captureDocIdIncrementMap;
  protected IdentifyLBs identifyLBsContext;

  public ScanSingleLogicBlock(IdentifyLBs identifyLbContext) throws NwSysLbScanException {
    identifyLBsContext = identifyLbContext;
    variableMap = new HashMap<>();
    currentFamily = "";
    currentLifecycle = "";
    currentLogicBlock = "";
    actionNo = 0;
    actionJSONlogicInst = null;
    captureDocIdIncrementMap = new HashMap<>();

    // Only one of the two result holders is created, matching the search type; the other stays
    // null, so code for the other type must not run.
    switch (identifyLBsContext.searchType) {
      case LOGIC_ACTION_SEARCH_TYPE:
        lbScanSingleActionResult = new IndividualLogicActionSearchResult();
        break;
      case LOGIC_BLOCK_SEARCH_TYPE:
        lbScanCrossActionResult = new CrossLogicActionSameLbSearchResult();
        break;
      default:
        throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.SEARCH_RESULT_TYPE_NOT_SUPPORTED);
    }
  }

  /**
   * This is the entry point for the execution of the search algorithm on a retrieved logic block. The retrieved logic block
   * resides in variable logicBlockDoc and the object is searched by logic actions and logicInstances
   */
  public void processRetrievedLogicBlockDocument() throws NwSysLbScanException {
    currentLifecycle = identifyLBsContext.logicBlockDoc.getString("Lifecycle");
    currentLogicBlock = identifyLBsContext.logicBlockDoc.getString("LogicBlock");
    currentFamily = identifyLBsContext.logicBlockDoc.getString("SystemGroup");
    currentModule = identifyLBsContext.logicBlockDoc.getString("ProductModule");

    // A family with no entry in the filter map is processed in every zone.
    String zoneFilterForFamily = identifyLBsContext.familyZoneFilter.get(currentFamily);
    //validate that the zone filter for a family, if any, matches the current zone
    //otherwise skip processing that particular family
    if (zoneFilterForFamily != null && !zoneFilterForFamily.equals(identifyLBsContext.currentZone)) {
      return;
    }

    // actionNo restarts at zero for each block and again for each sequence number.
    actionNo = 0;
    switch (identifyLBsContext.searchType) {
      case LOGIC_ACTION_SEARCH_TYPE:
        // Per-block results are cleared only for LogicAction searches; LogicBlock results
        // accumulate in returnEntries keyed by block.
        lbScanSingleActionResult.clearLogicBlockTopLevelResults();
        break;
      case LOGIC_BLOCK_SEARCH_TYPE:
        break;
      default:
        throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.SEARCH_RESULT_TYPE_NOT_SUPPORTED);
    }
    searchLogicBlockActionsIndividually();
  }

  /**
   * Search each of the individual sequence numbers in a logic block specified sequentially by the user input
   */
  private void searchLogicBlockActionsIndividually() throws NwSysLbScanException {
    //get the list of logic actions to test for sequence numbers specified by user input
    Document logicBlockData = identifyLBsContext.logicBlockDoc.getDocument("LogicBlockData");
    // A block without LogicBlockData is skipped entirely, including the cleanup step.
    if (logicBlockData != null) {
      List<Document> logicBlockActions = logicBlockData.getDocumentList("LogicBlockActions");
      lastSeqNoConditionsFulfilled = false;
      isLastSeqNoCondition = false;
      // The iterator is passed down so the callee can tell whether the current sequence number is
      // the last one.
      Iterator<Integer> seqIterator = identifyLBsContext.seqNumbersToExecuteList.listIterator();

      //for each individual sequence number get the logic actions for the applicable sequence number
      while (seqIterator.hasNext()) {
        final int seqNo = seqIterator.next();
        executeSequenceSearchOnLogicBlock(seqNo, seqIterator, logicBlockActions);
      }
      // Runs after every sequence number, so counting and clearing see the whole block.
      cleanupPostProcessingSingleLogicBlock();
    }
  }

  /**
   * Execute logic action searching for a given sequence number
   *
   * @param seqNo             - The sequence number of the current search
   * @param seqIterator       - An iterator over sequence numbers being searched
   * @param logicBlockActions - The logic actions to test for a given sequence number
   * @throws NwSysLbScanException
   */
  private void executeSequenceSearchOnLogicBlock(int seqNo, Iterator<Integer> seqIterator, List<Document> logicBlockActions)
      throws NwSysLbScanException {
    currentSeqNo = seqNo;
    boolean sequenceIsIndependent = false;
    //Determine if the current sequence number is independent; a sequence number missing from the map is treated as dependent
    final Boolean sequenceIndependenceFromMap = identifyLBsContext.sequenceIndependenceMap.get(currentSeqNo);
    if (sequenceIndependenceFromMap != null) {
      sequenceIsIndependent = sequenceIndependenceFromMap;
    }
    //if the sequence is deemed independent, reset the dependency of the next context sequence condition to false
    if (sequenceIsIndependent) {
      // An independent sequence does not rely on earlier sequences having matched, so the carried
      // result is dropped before scanning.
      lastSeqNoConditionsFulfilled = false;
    }
    actionNo = 0;
    if (!seqIterator.hasNext()) {
      // Once set, this stays true for the rest of the block because nothing in this loop resets
      // it.
      isLastSeqNoCondition = true;
    }
    //for each action in the searchAction list for a logic block
    for (Document actionJSON : logicBlockActions) {
      // Each action's logicInstance is stored on this object so the ScanSingleLogicAction created
      // next can read it through the back reference.
      actionJSONlogicInst = actionJSON.getDocument(LOGIC_INSTANCE);
      ScanSingleLogicAction logicActionScan = new ScanSingleLogicAction(this);
      logicActionScan.searchActionAndItsLeafActions(); //search current action and its contained leaf actions
    }
    // Results are recorded only when the sequence's conditions were fulfilled after scanning every
    // action.
    if (identifyLBsContext.searchType.equals(LOGIC_BLOCK_SEARCH_TYPE) && lastSeqNoConditionsFulfilled) {
      addSequenceConditionsFulfilledToLbResult();
    }
  }

  /**
   * Cleanup of all resources for the current logic block
   */
  private void cleanupPostProcessingSingleLogicBlock() throws NwSysLbScanException {
    //For a LogicBlock search, count the current logic block if it was added to the returnEntries
    if (identifyLBsContext.searchType.equals(LOGIC_BLOCK_SEARCH_TYPE)) {
      // Must run before the maps below are cleared, since it reads returnEntries for this block.
      addLogicBlockInstanceToResults();
      lbScanCrossActionResult.clearLogicActionsOfInterestMap();
    }
    variableMap.clear();
    identifyLBsContext.jsonBlockVariableMap.clear();
    captureDocIdIncrementMap.clear();
  }

  /**
   * if searchType is LogicBlock, store the sequence number conditions that were met after they are confirmed as fulfilled
   * in the returnEntries of the current logic block
   */
  private void addSequenceConditionsFulfilledToLbResult() throws NwSysLbScanException {
    if (identifyLBsContext.searchType.equals(LOGIC_BLOCK_SEARCH_TYPE)) {
      // Key is zone$lifecycle$block, e.g. "Z1$Dev$MyLB"; the same format is rebuilt in
      // addLogicBlockInstanceToResults and the two must stay identical.
      String lbResultUniqueId = identifyLBsContext.currentZone + "$" + currentLifecycle + '$' + currentLogicBlock;
      //Retrieve the existing string accumulator based on the unique key
      String resultSoFar = identifyLBsContext.returnEntries.get(lbResultUniqueId);
      String fullPrintString;
      if (resultSoFar == null) {
        // The header line family/module/zone/lifecycle: block is written only for the first
        // fulfilled sequence; later sequences append to the existing text.
        fullPrintString =
            currentFamily + '/' + currentModule + '/' + identifyLBsContext.currentZone + '/' + currentLifecycle + ": " +
                currentLogicBlock + '\n';
      } else {
        fullPrintString = resultSoFar;
      }
      fullPrintString = lbScanCrossActionResult.formLbScanResult(fullPrintString);
      identifyLBsContext.returnEntries.put(lbResultUniqueId, fullPrintString);
    }
  }

  /**
   * Counts the current logic block as a result row if it has an entry in the returnEntries
   */
  private void addLogicBlockInstanceToResults() throws NwSysLbScanException {
    if (identifyLBsContext.searchType.equals(LOGIC_BLOCK_SEARCH_TYPE)) {
      String lbResultUniqueId = identifyLBsContext.currentZone + "$" + currentLifecycle + '$' + currentLogicBlock;
      String lbResult = identifyLBsContext.returnEntries.get(lbResultUniqueId);
      if (lbResult != null) {
        // A block counts once however many sequences it matched, because there is one entry per
        // key.
        identifyLBsContext.totalNumberOfRows++;
      }
    } else {
      throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.SEARCH_RESULT_TYPE_NOT_SUPPORTED);
    }
  }

}
