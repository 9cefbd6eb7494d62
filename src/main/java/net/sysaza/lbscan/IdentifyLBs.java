/*
 * Runs a logic-block scan as a system library method. It reads the scan settings and search
 * expressions from the input document and resolves the expressions into an order where each one
 * follows the expressions it refers to through a `$` variable. It then streams logic-block
 * documents zone by zone and hands each one to ScanSingleLogicBlock, which receives this object
 * and its shared fields. The collected result entries are stored as rows of at most 500 entries,
 * and the input document itself is inserted or updated with the result count and a run id. All run
 * state lives in instance fields, and execute resets them at the start of each call.
 */
package net.sysaza.lbscan;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Each call to execute reuses the same fields. Every helper reads or fills them in the order
 * execute calls them.
 */
public class IdentifyLBs implements SystemLibraryMethod {
    
	/**
	 * Marks a search block whose input is another expression's result. Block types are compared
	 * with it case-insensitively, but initJsonBlockVarMap compares blocks with it exactly, which
	 * works because formSearchConditions writes this constant as the block.
	 */
	protected static final String VARIABLE = "$variable";
	protected static final String SYSTEM_GROUP = "SystemGroup";
	protected static final String PRODUCT_MODULE = "ProductModule";
	protected static final String LIFECYCLE = "Lifecycle";
	protected static final String LOGIC_BLOCK = "LogicBlock";
	private static final String LB_SCAN_NAME = "LbScanName";
	/**
	 * When the block type equals this, ignoring case, the block is overwritten with this constant,
	 * whatever block the input named.
	 */
	protected static final String TOP_LEVEL  = "Top Level";
	protected String searchType;
	/**
	 * A set, so a repeated action from the input is kept once.
	 */
	protected Set<String> logicActions;
	private List<String> zones;
	private List<String> systemGroupsUsed;
	/**
	 * Holds only family entries that name a zone, mapped from family to zone. A repeated family
	 * keeps the last zone read.
	 */
	protected Map<String,String> familyZoneFilter;
        private List<String> lifecyclesUsed;
	/**
	 * Maps sequence number to its independence flag. A sequence number listed twice keeps the
	 * later flag.
	 */
	protected Map<Integer, Boolean> sequenceIndependenceMap;
	/**
	 * Insertion-ordered, so the stored result entries keep the order in which they were added.
	 * Only the values are written out.
	 */
	protected Map<String, String> returnEntries;
	/**
	 * Checked after every zone has been scanned. Above 5000, execute throws before anything is
	 * deleted or written.
	 */
	protected int totalNumberOfRows;
	
	/**
	 * Holds the resolved expressions, keyed by andId plus orId (for example "A1"). Insertion order
	 * puts a referenced expression before the expressions that refer to it.
	 */
	protected Map<String, JsonScanDynamicSearchExpression> searchConditionTopologicalMap;
	
	
	/**
	 * Holds expressions still waiting, keyed by the id of the expression they need. It is created
	 * only when the input has search expressions.
	 */
	private Map<String, List<JsonScanDynamicSearchExpression>> topologicallyPendingSearchExpressions;
	/**
	 * Has one entry per capture-parent condition, keyed by its andOrId.
	 */
	protected Map<String,LogicBlockScanDocumentVariableList> jsonBlockVariableMap;
	
	/**
	 * Set for each zone and each retrieved document before ScanSingleLogicBlock is built, so the
	 * scanner sees the current pair.
	 */
	protected String currentZone;
	protected Document logicBlockDoc;
	/**
	 * Keeps each sequence number once, in first-seen order. execute copies it into the list below
	 * and sorts it.
	 */
	private Set<Integer> seqNumbersToExecuteSet;
	protected List<Integer> seqNumbersToExecuteList;
	
	/**
	 * Names the table and data-model type used both for scan definitions and for their result
	 * rows.
	 */
	public static final Map.Entry<String, BdmType> LB_SCAN_TBL_ENTRY = new AbstractMap.SimpleEntry<>("LbScanDefinition", BdmType.TENANT);
	/**
	 * Field type map for the LbScanName filter used when previous results are deleted.
	 */
	public static final Map LB_SCAN_FIELD_TYPE_MAP = Map.of(LB_SCAN_NAME, NwDataFieldType.TEXT);

	/**
	 * Registers this method for the LB_SCAN type only.
	 */
	@Override
	public Collection<MethodType> getTypes() {
		List<MethodType> result = new ArrayList<MethodType>(1);
		result.add(MethodType.LB_SCAN);
		return result;
	}

	/**
	 * Reset, read settings, resolve expressions, scan, then store: each step depends on the fields
	 * filled by the one before. The method returns the same inDoc, updated in place.
	 */
	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
		
		// Must run first, or collections left over from an earlier call would be merged into this
		// run.
		initializeObjectLevelVars();
		getSearchConfigParamsFromDoc(inDoc);
		
		// Build the search conditions from the search expressions in the input document
		formSearchConditions(inDoc);
		
		// Turns the de-duplicated sequence numbers into a sorted list, for example {3, 1, 2}
		// becomes [1, 2, 3].
		for(Integer uniqueNo: seqNumbersToExecuteSet)
		{
			seqNumbersToExecuteList.add(uniqueNo);
		}
		
		Collections.sort(seqNumbersToExecuteList);
		// Must follow formSearchConditions, because it walks the resolved map.
		initJsonBlockVarMap();
		startProcessing(nwCtx);
		// This limit applies to the whole run across all zones. Throwing here leaves the stored
		// data untouched, since nothing has been written yet.
		if (totalNumberOfRows > 5000) {
			throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.TOO_MANY_ROWS);		
		}
		inDoc.put("LbScanNumResults", totalNumberOfRows);
		

		// Wraps each result entry in its own subdocument so the entries can be cut into chunks.
		List<Document> resultsSubtable = new ArrayList<Document>();

		// repopulate subtable
		for (String entry: returnEntries.values()) {
			resultsSubtable.add(new Document("LbScanResultEntryTextArea", entry));
		}


		// One id is shared by every chunk row and by the definition document, which ties them to
		// this run.
		UUID randomID = UUID.randomUUID();
						
		// The writes go through a new context built from the caller's user, tenant, lifecycle and
		// zone. The deletes and inserts below share it until the single commit.
		try (NwContext updateCtx = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant())
			.setLifecycle(nwCtx.getLifecycle()).setZone(nwCtx.getZone()).build();
			NwDbConnection updateConn = NwDbConnection.getConnection(updateCtx, BdmType.TENANT)) {

			// Defaults to false when the flag is absent.
			if (inDoc.getBoolean("LbScanClearPreviousResults", false)) {

				// Removes rows whose name matches the scan name as a `$like` pattern, except the
				// row whose name equals it exactly. This clears earlier result rows while the
				// definition row stays.
				NwDbDeleteStatement deletePreviousResults = new NwDbDeleteStatementLowLevelBuilder(updateCtx, LB_SCAN_TBL_ENTRY)
					.setFilterCriteriaAndFieldTypeMap(
					new Document("$and", Arrays.asList(
					new Document(LB_SCAN_NAME, new Document("$like",
						inDoc.getString(LB_SCAN_NAME))),
					new Document(LB_SCAN_NAME, new Document("$ne",
						inDoc.getString(LB_SCAN_NAME))))),
					LB_SCAN_FIELD_TYPE_MAP)
					.build();

				deletePreviousResults.execute(updateConn);

			}

			int cursor = 0;
			// A single document is reused for every chunk. Each pass overwrites its entries, name
			// and run id before the insert.
			Document newDoc = new Document();
			
			
			// Copy all top-level values from the input document; the result entries are set per chunk below
			for (Map.Entry<String, Object>  docTopLevelElements : inDoc.getDocumentAsMap().entrySet()) {
				newDoc.put(docTopLevelElements.getKey(), docTopLevelElements.getValue());
			}
			int iterator = 1;

		

			// Writes chunks of up to 500 entries. For example, 1203 entries become ranges 0–499,
			// 500–999 and 1000–1202, with names ending "_1_", "_2_" and "_3_" plus the run id.
			// With no entries, no chunk row is written.
			while (cursor < resultsSubtable.size()) {
			
				if (resultsSubtable.size() - cursor > 500) {
					// subList is a view into resultsSubtable and holds no separate list.
					newDoc.put("LbScanResultEntries", resultsSubtable.subList(cursor, cursor + 500));
				}
				else {
					newDoc.put("LbScanResultEntries",
					resultsSubtable.subList(cursor, resultsSubtable.size()));
				}

				// Suffixing the chunk number and run id keeps the row names distinct from one
				// another and from the definition's own name.
				newDoc.put(LB_SCAN_NAME,
				inDoc.getString(LB_SCAN_NAME) + "_" + iterator + "_" + randomID);
				newDoc.put("LbScanMostRecentResultId", randomID.toString());

				new NwDbInsertStatementLowLevelBuilder(updateCtx, LB_SCAN_TBL_ENTRY, newDoc).build().execute(updateConn);
				cursor += 500;
				iterator += 1;
			}

		inDoc.put("LbScanMostRecentResultId", randomID.toString());
		
		String nwId;
		nwId = inDoc.getString("nwId");
		// A missing or empty nwId means the definition is new and is inserted. Otherwise the
		// existing row with that id is updated.
		if (StringUtils.isEmpty(nwId)) {
			new NwDbInsertStatementLowLevelBuilder(updateCtx, LB_SCAN_TBL_ENTRY, inDoc).build().execute(updateConn);
		}
		else {
			new NwDbUpdateStatementLowLevelBuilder(updateCtx, LB_SCAN_TBL_ENTRY, inDoc).setNwIdFilterCriteria(nwId).build().execute(updateConn);
		}
			// A single commit covers the delete, the chunk inserts and the definition write.
			updateCtx.commit();
		}
		return inDoc;
	}

	/**
	 * Resets every piece of run state except searchType, which getSearchConfigParamsFromDoc sets,
	 * and the pending map, which formSearchConditions creates.
	 */
	private void initializeObjectLevelVars() {
		// putting our state variables right back to their initally set state.
		logicActions = new HashSet<String>();
		zones = new ArrayList<String>();
		systemGroupsUsed = new ArrayList<String>();
		familyZoneFilter = new HashMap<String,String>();
		lifecyclesUsed = new ArrayList<String>();
		sequenceIndependenceMap = new HashMap<Integer, Boolean>();
		returnEntries = new LinkedHashMap<String, String>();
		totalNumberOfRows = 0;
		
		searchConditionTopologicalMap =  new LinkedHashMap<String, JsonScanDynamicSearchExpression>();
		jsonBlockVariableMap =  new HashMap<String,LogicBlockScanDocumentVariableList>();
		seqNumbersToExecuteSet =  new LinkedHashSet<Integer>();
		seqNumbersToExecuteList =  new ArrayList<Integer>();
		
		currentZone = "";
		logicBlockDoc = null;
	}

	/**
	 * A missing list is skipped, which leaves its collection empty.
	 */
	private void getSearchConfigParamsFromDoc(Document inDoc) throws NwSysLbScanException {
		searchType = inDoc.getString("LbScanSearchType");
		
		getLogicActionsFromDoc(inDoc);
		getZonesFromDoc(inDoc);
		getFamiliesFromDoc(inDoc);
                getLifecyclesFromDoc(inDoc);
		List<Document> scanSequenceExecution = inDoc.getDocumentList("LbScanSequenceExecution");
		
		
		if (scanSequenceExecution != null) {
			for (Document sequenceInfo : scanSequenceExecution) {
				if (sequenceInfo != null) {
					// Each entry must carry both fields, because the Integer and Boolean that are
					// read are unboxed.
					int seqNo = sequenceInfo.getInteger("LbScanCrossActionSequenceNumber");
					boolean isIndependent = sequenceInfo.getBoolean("LbScanSequenceNumberIsIndependentResult");
					sequenceIndependenceMap.put(seqNo, isIndependent);
				}
			}
		}
	}

	/**
	 * Null entries and empty action strings are skipped.
	 */
	private void getLogicActionsFromDoc(Document inDoc) {
		List<Document> logicActionsList = inDoc.getDocumentList("LbScanLogicActionsList");
		if (logicActionsList != null) {
			for (Document logicActionDoc : logicActionsList) {
				if (logicActionDoc != null) {
					String logicActionString = logicActionDoc.getString("LbScanLogicAction");
					if (StringUtils.isNotEmpty(logicActionString)) {
						logicActions.add(logicActionString);
					}
				}
			}
		}
	}
	

	/**
	 * Null entries and empty zone strings are skipped. Only these zones are scanned later.
	 */
	private void getZonesFromDoc(Document inDoc) {
		List<Document> zonesList = inDoc.getDocumentList("LbScanZonesList");
		if (zonesList != null) {
			for (Document zoneDoc : zonesList) {
				if (zoneDoc != null) {
					String zoneString = zoneDoc.getString("LbScanZone");
					if (StringUtils.isNotEmpty(zoneString)) {
						zones.add(zoneString);
					}
				}
			}
		}
	}
	
	/**
	 * Splits family entries by whether they name a zone.
	 */
	private void getFamiliesFromDoc(Document inDoc) {
		List<Document> familiesList = inDoc.getDocumentList("LbScanFamiliesList");
		if (familiesList != null) {
			for (Document familyDoc : familiesList) {
				if (familyDoc != null) {
					String familyString = familyDoc.getString("LbScanFamily");
					String zoneString = familyDoc.getString("LbScanZone");

					// For example, {family "X"} goes to systemGroupsUsed and filters the query,
					// while {family "X", zone "Z"} goes to familyZoneFilter as X→Z. An entry with
					// neither a family nor a zone is dropped.
					if (StringUtils.isNotEmpty(familyString) && StringUtils.isEmpty(zoneString)) {
						systemGroupsUsed.add(familyString);
					} else if (!StringUtils.isEmpty(zoneString)) {
						familyZoneFilter.put(familyString, zoneString);
					}
				}
			}
		}
	}
        
	/**
	 * Null entries and empty lifecycle strings are skipped. A non-empty result filters the query
	 * by lifecycle.
	 */
	private void getLifecyclesFromDoc(Document inDoc) {
		List<Document> lifecyclesList = inDoc.getDocumentList("LbScanLifecyclesList");
		if (lifecyclesList != null) {
			for (Document lifecycleDoc : lifecyclesList) {
				if (lifecycleDoc != null) {
					String lifecycleString = lifecycleDoc.getString("LbScanLifecycle");
					if (StringUtils.isNotEmpty(lifecycleString)) {
						lifecyclesUsed.add(lifecycleString);
					}
				}
			}
		}
	}
	
	/**
	 * Validates each search expression, builds its id, and either resolves it at once or defers it
	 * until the expressions it names have been resolved.
	 */
	private void formSearchConditions(Document inDoc) throws NwSysLbScanException {
		List<Document> searchExpressions = inDoc.getDocumentList("LbScanSearchExpressions");

		if (searchExpressions != null) {
			topologicallyPendingSearchExpressions = new HashMap<String, List<JsonScanDynamicSearchExpression>>();

			for (Document searchExpression : searchExpressions) {
				String jsonSearchBlockType = searchExpression.getString("LbScanJsonSearchBlockType");
				Object value = searchExpression.get("LbScanValue");
				// The sequence number must be present, since it is unboxed. It is recorded before
				// validation.
				int seqNo = searchExpression.getInteger("LbScanCrossActionSequenceNumber");
				seqNumbersToExecuteSet.add(seqNo);

				// A missing value is treated as the empty string, so it never counts as a variable
				// reference.
				if (value == null) {
					value = "";
				}

				if (jsonSearchBlockType == null) {
					throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.SEARCH_BLOCK_TYPE_NULL);
				}

				String jsonSearchBlock = searchExpression.getString("LbScanJsonSearchBlock");

				// Top Level and `$variable` types replace whatever block the input named.
				if (jsonSearchBlockType.equalsIgnoreCase(TOP_LEVEL)) {
					jsonSearchBlock = TOP_LEVEL;
				} else if (jsonSearchBlockType.equalsIgnoreCase(VARIABLE)) {
					jsonSearchBlock = VARIABLE;
				}

				String andId = searchExpression.getString("LbScanAndId");
				int orId = searchExpression.getInteger("LbScanOrId");
				String condition = searchExpression.getString("LbScanCondition");
				String attribute = searchExpression.getString("LbScanAttribute");

				// andId must be exactly one letter and orId at least 1. For example, "A" with 2
				// passes, while "AB", "1" or an orId of 0 throw.
				if (StringUtils.isAnyEmpty(jsonSearchBlock, andId, condition, attribute) || orId < 1 || !StringUtils.isAlpha(andId)
					|| andId.length() != 1) {
					throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.INVALID_SEARCH_EXPRESSION);
				}

				// For example, "B" with 3 gives "B3". A later expression with the same ids
				// replaces the earlier one in the resolved map.
				String uniqueID = "" + andId + orId;
				String jsonBlockVar = searchExpression.getString("LbScanJsonSearchBlockVariable");

				PreprocessedSearchExpression ppSearchExpr = new PreprocessedSearchExpression.Builder()
					.setUniqueId(uniqueID)
					.setJsonBlockVar(jsonBlockVar)
					.setJsonSearchBlockType(jsonSearchBlockType)
					.setJsonSearchBlock(jsonSearchBlock)
					.setValue(value)
					.setSeqNo(seqNo)
					.setAttribute(attribute)
					.setCondition(condition)
					.build();

				formValidSearchConditionFromSearchExpression(ppSearchExpr);
			}
		
			// Runs only after every expression has been read, because an expression may refer to
			// one that appears later in the input.
			recursivelyPutPendingSearchConditionsInMap();
		}
	}
	
	
	/**
	 * Each pass releases the pending lists filed under ids that were resolved when the pass began.
	 * Six passes are allowed (depths 0 to 5), and needing a seventh throws. Pending ids that never
	 * resolve also end in that exception.
	 */
	private void recursivelyPutPendingSearchConditionsInMap() throws NwSysLbScanException {
		
		int recursionDepth = 0;
				
		while (!topologicallyPendingSearchExpressions.isEmpty()) {
			
			if (recursionDepth > 5) {
				throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.TOO_MUCH_RECURSION_IN_VAR_DEPENDENCIES);
			}
			
			// Only keys resolved at the start of a pass can release pending lists. A released
			// expression joins the resolved map once its block variable is resolved, so it advances
			// one dependency per pass.
			Iterator<String> alreadyInsertedSearchConditionIterator = new ArrayList<String>(searchConditionTopologicalMap.keySet()).iterator();
			// The snapshot copy lets the map gain entries during the pass without breaking this
			// iterator.
			while (alreadyInsertedSearchConditionIterator.hasNext()) {
				iterateExistingMapElements(alreadyInsertedSearchConditionIterator);
			}
			
			recursionDepth++;
		}
			
		// The final pass revisits the resolved expressions. When their block variable is empty or
		// already resolved, it copies that variable's block type and block onto them.
		Iterator<JsonScanDynamicSearchExpression> scanSearchConditionIterator = searchConditionTopologicalMap.values().iterator();
		while (scanSearchConditionIterator.hasNext()) {
			iterateScanSearchConditionForVarDependencies(scanSearchConditionIterator);
		}
	}
	
	/**
	 * Handles one resolved id: it removes that id's pending list and either resolves or re-files
	 * each waiting expression.
	 */
	private void iterateExistingMapElements(Iterator<String> alreadyInsertedSearchConditionIterator) {
		String searchExprDependencyId  = alreadyInsertedSearchConditionIterator.next();
		
		List<JsonScanDynamicSearchExpression> dependentSearchConditions = topologicallyPendingSearchExpressions.get(searchExprDependencyId);
		
		if ( (dependentSearchConditions != null ) && !dependentSearchConditions.isEmpty()) {
			// The list is removed before its entries are re-filed, so each released expression is
			// filed again only under the key it still needs.
			topologicallyPendingSearchExpressions.remove(searchExprDependencyId);
			
			if (!dependentSearchConditions.isEmpty()) {
				Iterator<JsonScanDynamicSearchExpression> scanSearchConditionIterator =  dependentSearchConditions.iterator();

				while (scanSearchConditionIterator.hasNext()) {
				 
				 JsonScanDynamicSearchExpression stillDependentSearchCondition= scanSearchConditionIterator.next();	
				 String jsonBlockVarDependency = stillDependentSearchCondition.getJsonBlockVar() ;	 
				 
				 // A released expression whose block variable is empty or already resolved joins
				 // the resolved map. Otherwise it is re-filed under the block variable it still needs.
				 if (jsonBlockVarDependency.isEmpty() || searchConditionTopologicalMap.containsKey(jsonBlockVarDependency)) {
					searchConditionTopologicalMap.put(stillDependentSearchCondition.getAndOrId(), stillDependentSearchCondition);
				 } else if (topologicallyPendingSearchExpressions.containsKey(jsonBlockVarDependency)) {
					topologicallyPendingSearchExpressions.get(jsonBlockVarDependency).add(stillDependentSearchCondition);
				 } else {
					 List<JsonScanDynamicSearchExpression> dependencyList = new ArrayList<JsonScanDynamicSearchExpression>();
					 dependencyList.add(stillDependentSearchCondition);
					 topologicallyPendingSearchExpressions.put(jsonBlockVarDependency, dependencyList);
				 }
				}
			}
		}
	}

	/**
	 * When the expression's block variable is resolved, this copies that expression's block type
	 * and block onto it. Putting it back under its existing key only replaces the value, so the
	 * values iterator in the caller stays valid.
	 */
	private void iterateScanSearchConditionForVarDependencies(Iterator<JsonScanDynamicSearchExpression> scanSearchConditionIterator) {
				JsonScanDynamicSearchExpression dependentSearchCondition= scanSearchConditionIterator.next();
				boolean jsonBlockVarKeyInMap  = false;
				String jsonBlockVarId = dependentSearchCondition.getJsonBlockVar();
				
				JsonScanDynamicSearchExpression jsonVarDependencySearchConditon = null;
				if (searchConditionTopologicalMap.containsKey(jsonBlockVarId)) {
					jsonVarDependencySearchConditon = searchConditionTopologicalMap.get(jsonBlockVarId);
					jsonBlockVarKeyInMap = true;
				}
				if (dependentSearchCondition.getJsonBlockVar().isEmpty() || jsonBlockVarKeyInMap) {

					if(jsonVarDependencySearchConditon != null) {
						dependentSearchCondition.setJsonBlockVarBlock(jsonVarDependencySearchConditon.getJsonBlockType(), jsonVarDependencySearchConditon.getJsonBlock());
					}
					searchConditionTopologicalMap.put(dependentSearchCondition.getAndOrId(), dependentSearchCondition);
				}
	}
	
	
	/**
	 * A null block variable becomes "" so that the isEmpty checks downstream work.
	 */
	private void formValidSearchConditionFromSearchExpression(PreprocessedSearchExpression ppSearchExpr) throws NwSysLbScanException {

		if (ppSearchExpr.jsonBlockVar == null) {
			ppSearchExpr.jsonBlockVar = "";
		}

		String jsonVarId = "";
		
		if (!ppSearchExpr.jsonBlockVar.isEmpty() ){
            // For example, "$A1" becomes "A1", the key of the referenced expression.
            jsonVarId = ppSearchExpr.jsonBlockVar.substring(1); //the variable id starts after the leading '$'
        }

		// A block counts as a variable only when its block is `$variable` and it also names a
		// block variable.
		boolean isVarDoc = ppSearchExpr.jsonSearchBlock.equalsIgnoreCase(VARIABLE) && !ppSearchExpr.jsonBlockVar.isEmpty();

		// A `$` value, or a variable block, goes through dependency checks. Any other expression
		// is resolved immediately.
		if ( (ppSearchExpr.value instanceof String && ((String) ppSearchExpr.value).startsWith("$")) || isVarDoc) {
			// Doing something with Variable
			formVariableSearchCondition(ppSearchExpr, jsonVarId);
			
		} else {
			// Not doing anything with Variable
			searchConditionTopologicalMap.put(ppSearchExpr.uniqueID,new JsonScanDynamicSearchExpression.Builder()
                                .setSeqNo(ppSearchExpr.seqNo)
                                .setAndOrId(ppSearchExpr.uniqueID)
                                .setJsonBlockType(ppSearchExpr.jsonSearchBlockType)
				.setJsonBlock(ppSearchExpr.jsonSearchBlock)
				.setAttr(ppSearchExpr.attribute)
				.setCondition(ppSearchExpr.condition)
				.setValue(ppSearchExpr.value)
				.setJsonBlockVar(jsonVarId)
				.build());
		}
	}
	

	/**
	 * For example, a value of "$B2" refers to B2. The expression is deferred if B2, or its block
	 * variable, has not been resolved yet. Otherwise it enters the resolved map right away.
	 */
	private void formVariableSearchCondition(PreprocessedSearchExpression ppSearchExpr, String jsonVarId) throws NwSysLbScanException {
		
		String valueVarId =  null;

		if (ppSearchExpr.value instanceof String && ((String) ppSearchExpr.value).startsWith("$")) {
			valueVarId = ((String) ppSearchExpr.value).substring(1);
		}

		// Only references to ids resolved earlier count, so whether an expression is deferred
		// depends on input order.
		if ((valueVarId != null && !searchConditionTopologicalMap.containsKey(valueVarId))
				|| ( !jsonVarId.isEmpty() && !searchConditionTopologicalMap.containsKey(jsonVarId))) {
			
			putSearchConditionInTopologicallyPendingMap(ppSearchExpr, jsonVarId, valueVarId);
			
		} else {

			searchConditionTopologicalMap.put(ppSearchExpr.uniqueID,new JsonScanDynamicSearchExpression.Builder()
                                .setSeqNo(ppSearchExpr.seqNo)
                                .setAndOrId(ppSearchExpr.uniqueID)
                                .setJsonBlockType(ppSearchExpr.jsonSearchBlockType)
				.setJsonBlock(ppSearchExpr.jsonSearchBlock)
				.setAttr(ppSearchExpr.attribute)
				.setCondition(ppSearchExpr.condition)
				.setValue(ppSearchExpr.value)
				.setJsonBlockVar(jsonVarId)
				.build());
		}
	}

	
	/**
	 * An expression that needs both a value variable and a block variable is filed under both
	 * keys, as two separate objects.
	 */
	private void putSearchConditionInTopologicallyPendingMap(PreprocessedSearchExpression ppSearchExpr, String jsonVarId, String valueVarId)  throws NwSysLbScanException {
		
		// This files the condition under the value-variable id. When the value holds no variable,
		// that key is null, and the condition is filed under its block variable alone.
		if (topologicallyPendingSearchExpressions.containsKey(valueVarId)) {
			topologicallyPendingSearchExpressions.get(valueVarId).add(new JsonScanDynamicSearchExpression.Builder()
                                .setSeqNo(ppSearchExpr.seqNo)
                                .setAndOrId(ppSearchExpr.uniqueID)
                                .setJsonBlockType(ppSearchExpr.jsonSearchBlockType)
				.setJsonBlock(ppSearchExpr.jsonSearchBlock)
				.setAttr(ppSearchExpr.attribute)
				.setCondition(ppSearchExpr.condition)
				.setValue(ppSearchExpr.value)
				.setJsonBlockVar(jsonVarId)
				.build());
		} else if (valueVarId != null) {
			List<JsonScanDynamicSearchExpression> searchList = new ArrayList<JsonScanDynamicSearchExpression>();
			searchList.add(new JsonScanDynamicSearchExpression.Builder()
                                .setSeqNo(ppSearchExpr.seqNo)
                                .setAndOrId(ppSearchExpr.uniqueID)
                                .setJsonBlockType(ppSearchExpr.jsonSearchBlockType)
				.setJsonBlock(ppSearchExpr.jsonSearchBlock)
				.setAttr(ppSearchExpr.attribute)
				 .setCondition(ppSearchExpr.condition)
				 .setValue(ppSearchExpr.value)
				 .setJsonBlockVar(jsonVarId)
				.build());
			topologicallyPendingSearchExpressions.put(valueVarId, searchList);
		}
		
		if (!jsonVarId.isEmpty()) {
			if (topologicallyPendingSearchExpressions.containsKey(jsonVarId)) {
				// Appends to the list already waiting on this block variable.
				topologicallyPendingSearchExpressions.get(jsonVarId).add(new JsonScanDynamicSearchExpression.Builder()
				.setSeqNo(ppSearchExpr.seqNo)
                                .setAndOrId(ppSearchExpr.uniqueID)
                                .setJsonBlockType(ppSearchExpr.jsonSearchBlockType)
				.setJsonBlock(ppSearchExpr.jsonSearchBlock)
				.setAttr(ppSearchExpr.attribute)
				.setCondition(ppSearchExpr.condition)
				.setValue(ppSearchExpr.value)
				.setJsonBlockVar(jsonVarId).build());
			} else {
				List<JsonScanDynamicSearchExpression> searchList = new ArrayList<JsonScanDynamicSearchExpression>();
				searchList.add(new JsonScanDynamicSearchExpression.Builder()
				.setSeqNo(ppSearchExpr.seqNo)
                                .setAndOrId(ppSearchExpr.uniqueID)
                                .setJsonBlockType(ppSearchExpr.jsonSearchBlockType)
				.setJsonBlock(ppSearchExpr.jsonSearchBlock)
				.setAttr(ppSearchExpr.attribute)
				.setCondition(ppSearchExpr.condition)
				.setValue(ppSearchExpr.value)
				.setJsonBlockVar(jsonVarId)
				.build());
				topologicallyPendingSearchExpressions.put(jsonVarId, searchList);	
			}
		}
	}

	/**
	 * For each capture-parent condition, follows the chain of block variables down to a real block
	 * and creates a variable list for that block. For example, A1 with `$variable` referring to
	 * B1, where B1's block is "Rules", gets a list for "Rules".
	 */
	private void initJsonBlockVarMap() {
		
		for (Map.Entry<String, JsonScanDynamicSearchExpression> searchCondition : searchConditionTopologicalMap.entrySet()) {
			
			JsonScanDynamicSearchExpression searchConVal = searchCondition.getValue();
			
			if ( StringUtils.equalsAnyIgnoreCase(searchConVal.getCondition(), "equalscaptureparentdoc", "notequalscaptureparentdoc"))
			{
				String jsonBlock = searchConVal.getJsonBlock(); 

				JsonScanDynamicSearchExpression varSearchCon = searchConVal;
				while (StringUtils.equalsAny(jsonBlock, VARIABLE)	) {
					// Each id in the chain is expected to be in the resolved map. A missing link
					// makes the lookup return null, and reading its block then throws.
					varSearchCon = searchConditionTopologicalMap.get(varSearchCon.getJsonBlockVar());
					jsonBlock = varSearchCon.getJsonBlock();
				}
				
				String andOrId = searchConVal.getAndOrId();
				
				LogicBlockScanDocumentVariableList docVarList = new LogicBlockScanDocumentVariableList(jsonBlock);
				
				jsonBlockVariableMap.put(andOrId, docVarList);
			}
		}

	}
	
	
	/**
	 * Scans each requested zone in turn, using a context built on that zone and the base lifecycle
	 * of the caller's zone data. With no zones nothing is scanned and the row count stays 0.
	 */
	private void startProcessing(NwContext nwCtx) throws NwException{
		for(String  zoneIt : zones) 
		{	
			currentZone = zoneIt;
			try (NwContext nwUserCtx = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant()).setZone(currentZone).setLifecycle(nwCtx.getZoneData().getBaseLife()).build();
				NwDbConnection connection = NwDbConnection.getConnection(nwUserCtx,BdmType.TENANTCOREADMIN)) {
				 // An empty filter, meaning no families and no lifecycles, selects every logic
				 // block in the zone.
				 Document filter = new Document();
				 if(!systemGroupsUsed.isEmpty()) {
					 filter.put(SYSTEM_GROUP, new Document("$in",systemGroupsUsed));
				 }
				 if(!lifecyclesUsed.isEmpty()) {
					 filter.put(LIFECYCLE, new Document("$in",lifecyclesUsed));
				 }
				 
				 // Stream mode returns documents one at a time through hasNext and next, and the
				 // try closes the result set.
				 try (NwDbQueryResultSet myDbQuery =  new NwDbQueryStatementLowLevelBuilder(nwUserCtx, new AbstractMap.SimpleEntry("logicblocks",BdmType.TENANTCORE))
					 .setStreamMode(true).setFilterCriteria(filter)
					 .setFieldTypeMap(Map.of(LOGIC_BLOCK,NwDataFieldType.TEXT,SYSTEM_GROUP,NwDataFieldType.TEXT
					 ,LIFECYCLE, NwDataFieldType.TEXT))
					 .build()
					 .execute(connection)){
							 
									
					while (myDbQuery.hasNext()) {
						// The field is set before the scanner is built, because the scanner
						// receives this object and not the document.
						logicBlockDoc= myDbQuery.next();
						
						ScanSingleLogicBlock singleLbScan = new ScanSingleLogicBlock(this);
						singleLbScan.processRetrievedLogicBlockDocument();

						}
					}
				 	catch (Exception ex) {
					    // Any failure while querying or scanning, including this class's own
					    // exceptions, is rewrapped with the stack frames joined without
					    // separators. Failures that occur while building the context or connection
					    // are not caught here.
					    String stackTrace = "";
						StackTraceElement[] steArray = ex.getStackTrace();
						for (StackTraceElement ste: steArray) {
									stackTrace = stackTrace + ste.toString();
						}
						throw new NwSysLbScanException(ex,true, NwSysLbScanException.ErrorCode.DEFAULT, stackTrace)	;
					}
				}
		}
	}
	
}
