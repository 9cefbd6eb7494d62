/*
 * Audits a tenant's logic blocks to see whether their query-style actions filter on fields that
 * line up with the leading fields of an index on the table each action reads. Logic block records
 * are streamed from the LogicBlocks table, and each block's actions are walked depth-first,
 * including nested true and false branches. At most one SubTableRecord per analyzed action is
 * collected into the shared subTableInfo list, numbered by the running actionNumber counter. In
 * multi-block mode, prior header rows for the base lifecycle are deleted first, then each block
 * gets a header row with a review flag plus child rows linked by nwHeaderId; in single-block mode
 * the child records are returned inside the caller's document instead. The constructor must run
 * first, because it fills the analyzed action ids and creates both audit tables when they are
 * absent.
 */
package net.sysaza.logicblocks.utilities;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataDefinition;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockIndexScan {
	//Name of the new tables
	private static String NW_TBL_INDEX_AUDIT = "LogicBlocksIndexAudit";
	/**
	 * Name of the child table, and also the key under which child records are nested in the header
	 * document and in the single-block result.
	 */
	private static String NW_SUBTBL_INFO_SUBTABLE = "LogicBlockInformation";
	private static final String LOGIC_BLOCK="LogicBlock";
	private static final String LIFECYCLE="Lifecycle";
	private static final String TENANT_STRIPE="nwTenantStripe";
	/**
	 * Maps a table schema name to its index descriptions; it is filled lazily by
	 * getIndexInformationForTable and never cleared, so each table's index data is read once per
	 * instance.
	 */
	private Map<String,List<IndexInfo>> tablesWithIndices;
	private List<String> actionIDsToBeAnalyzed = new ArrayList<>();
	/**
	 * Working list for the logic block being processed; it is cleared when each block with
	 * LogicBlockData starts, and updateData and populateSubTable read it, so they must run before
	 * the next block is taken.
	 */
	private List<SubTableRecord> subTableInfo = new ArrayList<>();
	/**
	 * Tells the delete builder how to type each filter key; the delete filter uses only lifecycle
	 * and tenant stripe.
	 */
	private static final Map<String,NwDataFieldType> deleteFieldTypesMap =Map.of(LIFECYCLE,NwDataFieldType.TEXT, TENANT_STRIPE, NwDataFieldType.TEXT);
	private static final Map<String,NwDataFieldType> logicBlockFieldTypesMap =Map.of(TENANT_STRIPE,NwDataFieldType.TEXT,LOGIC_BLOCK,NwDataFieldType.TEXT,LIFECYCLE,NwDataFieldType.TEXT);
	/**
	 * Source table of logic block definitions, read with the TENANTCORE storage type.
	 */
	private static final Map.Entry<String,BdmType> logicBlockTableEntry = new AbstractMap.SimpleEntry<>("LogicBlocks",BdmType.TENANTCORE);
	/**
	 * Starts at -1 so the first counted action gets number 0; it is reset to -1 after each block
	 * that finishes without an error.
	 */
	private int actionNumber = -1;
	private String logicBlockName;
	/**
	 * Defaults to single-block mode; only auditMultipleLBs turns it off, and nothing in this class
	 * turns it back on.
	 */
	private boolean singleLB=true;
	
  /**
   * Only actions whose id is in actionIDsToBeAnalyzed get a record, but branches under any action
   * are still walked. Creating the tables here touches storage, so construction can throw
   * NwException.
   */
  public LogicBlockIndexScan(@NonNull NwContext nwCtx) throws NwException
  {
	  Objects.requireNonNull(nwCtx);
	  //actionIDsToBeAnalyzed contains the action ids that should be processed by this class
	  actionIDsToBeAnalyzed.add(LogicActionID.Query.getActionID());
	  actionIDsToBeAnalyzed.add(LogicActionID.FetchWithLock.getActionID());
	  actionIDsToBeAnalyzed.add(LogicActionID.FetchDistinct.getActionID());
	  actionIDsToBeAnalyzed.add(LogicActionID.QueryHeaderDetail.getActionID());
	  this.tablesWithIndices = new HashMap<>();
	  //Create tables if they does not exists
	  LogicBlockIndexScan.createIfRequired(nwCtx);
  }
  
  /**
   * Deletion is committed on its own connection before the scan starts, so a scan that fails
   * part-way leaves the earlier header rows already removed. An error in one block is logged and
   * recorded in the batch error log, and the scan continues with the next record.
   */
  public void auditMultipleLBs(@NonNull NwContext nwCtx) 
		throws NwException {
	  /* 
	   * This function is used to audit multiple logic blocks in a tenant.
	   * Data for all logic blocks in the base lifecycle is read.
	   * */
	  
	  Objects.requireNonNull(nwCtx);
	  this.singleLB = false;
	  
	  //Delete all previous entries which exists in this life
	  LogicBlockIndexScan.deleteExistingRecords(nwCtx);
	  readAndProcessLogicBlockData(nwCtx);
  }
  
  /**
   * Filters on the context's own lifecycle rather than the base lifecycle and persists nothing;
   * any NwException from the block propagates to the caller. A draft, test or deprecated block
   * yields an empty list, because subTableInfo is cleared before those checks.
   */
  public Document auditOneLB(@NonNull NwContext nwCtx, Document inDoc) 
		  throws NwException {
	  /* 
	   * This function is used to audit a single logic block 
	   * Audits the logic block named in inDoc. 
	   * */
	  
	  Objects.requireNonNull(nwCtx);
	  // inDoc must be non-null; a missing LogicBlock key puts a null name into the query filter.
	  this.logicBlockName = inDoc.getString(LOGIC_BLOCK);
	  readAndProcessLogicBlockData(nwCtx);
	  List<Document> subTableData = populateSubTable();
	  inDoc.put(NW_SUBTBL_INFO_SUBTABLE, subTableData);
	  return inDoc;
  }
  
  private void readAndProcessLogicBlockData(@NonNull NwContext nwCtx) 
		  throws NwException {
	  /* 
	   * This function is used to read LogicBlock data from the nw storage.
	   * */
	  Objects.requireNonNull(nwCtx);
	  var connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
	  var query = new Document();
	  query.put(TENANT_STRIPE, nwCtx.getTenant());
	  //When auditing a single logic block, filter query contains lifecycle and logicBlockName
	  if(this.singleLB) {
		  query.put(LOGIC_BLOCK, this.logicBlockName);
		  query.put(LIFECYCLE, nwCtx.getLifecycle());
	  }
	  //When auditing multiple logic blocks, filter query uses the baseLife
	  else query.put(LIFECYCLE,nwCtx.getZoneData().getBaseLife());
	  // Counts every streamed record that has LogicBlockData, including draft, test and deprecated
	  // ones that are skipped.
	  int numLBsProcessed = 0;
	  //Stream the matching logic blocks from nw storage and process each one
	  try (var result = new NwDbQueryStatementLowLevelBuilder(nwCtx, logicBlockTableEntry).setFilterCriteria(query).
			  setFieldTypeMap(logicBlockFieldTypesMap).setStreamMode(true).build().execute(connection))
	  {
		  // Stream mode delivers matching records one at a time; the try-with-resources closes the
		  // result even when an exception is rethrown.
		  while (result.hasNext()) {
			  var logicBlockDoc = result.next();
			  var logicBlockData = logicBlockDoc.getDocument("LogicBlockData");
			  if (logicBlockData != null) {
				  //LB being processed
				  this.logicBlockName = logicBlockDoc.getString(LOGIC_BLOCK);
				  // Without this clear, records from the previous block would be persisted under
				  // this block's header.
				  this.subTableInfo.clear();
				  numLBsProcessed++;
				  final boolean draftMode = logicBlockData.getBoolean("draftMode", false);
				  //Do not consider deprecated, draft and test logicblocks
				  final boolean deprecated = logicBlockDoc.getBoolean("Deprecate",false);
				  // Blocks whose BlockType maps to TEST are skipped like drafts and deprecated
				  // blocks.
				  final boolean isTest = LogicBlockType.getEnum(logicBlockDoc.getString("BlockType")) == LogicBlockType.TEST;
				  if (!draftMode && !isTest && !deprecated) {
					  try {
						  processSingleLogicBlockData(nwCtx, logicBlockData);
						  //Encapsulate into parent and child records
						  if(!this.singleLB) {
							  // Only multi-block mode builds and writes records here; in single
							  // mode they stay in subTableInfo for auditOneLB to return.
							  MainTableRecord mainTableRec = updateData(logicBlockDoc, nwCtx);
							  //Insert into nw storage tables
							  persistData(nwCtx, mainTableRec);
						  }
						  // Restores the counter so the next block's first action is numbered 0
						  // again.
						  this.actionNumber = -1;
					 } catch(NwException e) {
						 //If auditing a single logic block, throw exception
						 if(this.singleLB) {
							 throw e;
						 }
						 //If auditing multiple logic blocks, log error
						 final String errorMessage = "Error while processing logic block " + this.logicBlockName + " " 
								 + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE);
						 // The message is built once and captured by the lambda, so logging and
						 // the batch error entry carry the same text.
						 NwServerLogger.info(() -> errorMessage, e);
						 //Update batch error log		
						 AsyncLogicBlockBatchService.updateBatchErrorFromContext(nwCtx, errorMessage, null, null);
					 }
				  }
			  }
			  
			  //Update batch progress log for every 50 lbs
			  if(numLBsProcessed % 50 == 0) {
				  // Checked for every streamed record, so when the count is 0 or unchanged,
				  // records lacking LogicBlockData repeat the same progress update; for example,
				  // two such records at the start both report 0.
				  AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwCtx, "Number of logic blocks processed so far: " + numLBsProcessed);
		  	  }
		  }
	  }
	  // Single-block runs write no batch summary.
	  if(!this.singleLB) {
		  //Update batch summary
		  AsyncLogicBlockBatchService.updateBatchSummaryFromContext(nwCtx, "Total number of logic blocks processed: " + numLBsProcessed);
	  }
  }
  
  /**
   * Each top-level entry that has a logicInstance gets the next number before it is processed;
   * entries without one are skipped unnumbered. Example: actions [A, B with true branch [C], D]
   * give A=0, B=1, C=2, D=3, because B's branch is numbered before D.
   */
  private void processSingleLogicBlockData(@NonNull NwContext nwUserCtx, Document logicBlockData) 
		  throws	NwException  {
	/* 
	 * This function is used to process logic block data
	 * */
		Objects.requireNonNull(nwUserCtx);
		var logicInstances = logicBlockData.getDocumentList("LogicBlockActions");
		if (logicInstances != null) {
			//Get all logicinstances from the logicinstances list
			for (var logicInstanceSingleMain : logicInstances) {
				var logicInstance = (Document) logicInstanceSingleMain.get("logicInstance");
				if (logicInstance != null) {
					this.actionNumber++;
					processSingleLogicInstance(nwUserCtx, logicInstance);
				}
			}
		}
	}
	

	/**
	 * Each table is checked and created only if missing, so repeated construction leaves existing
	 * tables and their data as they are; both definitions are closed by the try-with-resources.
	 */
	private static void createIfRequired(@NonNull NwContext nwCtx) throws NwException
	/* 
	 * This function is used to create new tables for storing 'Logic Block Index Audit' data
	 * */
	{
		Objects.requireNonNull(nwCtx);
		var connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
		try (var nwDDSubTableInfo = NwDbDataDefinition.getDataDefinition(connect, 
				NW_SUBTBL_INFO_SUBTABLE, BdmType.TENANTCORE); var nwDDIndexAudit = 
				NwDbDataDefinition.getDataDefinition(connect, NW_TBL_INDEX_AUDIT, BdmType.TENANTCORE))
		{
			if (!nwDDSubTableInfo.tableExists()) {
				nwDDSubTableInfo.createTable();
			}
			if (!nwDDIndexAudit.tableExists()) {
				nwDDIndexAudit.createTable();
			}
		}
	}
	
	/**
	 * Deletes from the header table only the rows matching the base lifecycle and tenant, then
	 * commits explicitly on an uncached connection. On failure the error is logged and rethrown,
	 * so auditMultipleLBs stops before scanning.
	 */
	private static void deleteExistingRecords(@NonNull NwContext nwCtx) throws NwException 
	/*
	 * This function is used to delete existing audit records for the base lifecycle and tenant
	 * */
	{
		Objects.requireNonNull(nwCtx);
		var query=new Document();
		query.put(LIFECYCLE, nwCtx.getZoneData().getBaseLife());
		query.put(TENANT_STRIPE, nwCtx.getTenant());
		try(var connect = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANTCORE))
		{
			new NwDbDeleteStatementLowLevelBuilder(nwCtx,  new AbstractMap.SimpleEntry<>(NW_TBL_INDEX_AUDIT,BdmType.TENANTCORE)).
			setFilterCriteriaAndFieldTypeMap(query, deleteFieldTypesMap).build().execute(connect);
			//If the delete function is successful
			connect.commit();
		}
		catch (NwException ex)
		{
			NwServerLogger.info(() -> "Unable to delete existing records in tables - " + NW_TBL_INDEX_AUDIT + ", " + NW_SUBTBL_INFO_SUBTABLE, ex);
			throw ex;
		}
	}
	/**
	 * Handles one action and then walks its branches recursively. QueryHeaderDetail gets a record
	 * only when it has a sort, with empty filter fields and no index match; other listed ids go
	 * through scanAction. Branch lists are walked whether or not the action itself was analyzed.
	 */
	private void processSingleLogicInstance(NwContext nwUserCtx, Document logicInstance) 
		throws	NwException  
	{
		// Returning here also skips the action's branches, so none of their entries are numbered.
		if (logicInstance.getBoolean("disabled", false)) return;
		//Process only actions are in the actionIDsToBeAnalyzed list
		String logicActionId = logicInstance.getString("LogicActionId");
		// isEmpty treats both null and "" as absent; the id must match a listed id exactly, case
		// included.
		if (!StringUtils.isEmpty(logicActionId) && this.actionIDsToBeAnalyzed.contains(logicActionId)) {
			String actionTableName = logicInstance.getString("logicSchema", "");
			//When the action is 'Query Header Detail' and the sort key has a value, then set containsSort to true.
			if (logicActionId.equalsIgnoreCase(LogicActionID.QueryHeaderDetail.getActionID())) {
				if (checkSort(logicInstance)) {
					//When the action is 'Query Header Detail, set containssort to `True`
					SubTableRecord singleSubTableRecord = new SubTableRecord(logicInstance.getString("DisplayName", ""), "", "",
							this.logicBlockName, actionTableName, false, this.actionNumber);
					singleSubTableRecord.setContainsSort(true);
					this.subTableInfo.add(singleSubTableRecord);
				}
			} else {
				scanAction(nwUserCtx, logicInstance, logicActionId);
			}
		}
		//Iterate through all logic instances within true and false blocks and perform analysis
		if (logicInstance.get("logicInstanceTrue") != null && logicInstance.get("logicInstanceTrue") instanceof List) {
			var trueLogicInstances = logicInstance.getDocumentList("logicInstanceTrue");
			for (var trueLogicInstance : trueLogicInstances) {
				var logicAction = (Document) trueLogicInstance.get("logicInstance");
				// Nested true and false branch actions share the same running counter, numbered
				// depth-first. A branch entry without a "logicInstance" gets a number here but is
				// then skipped.
				this.actionNumber++;
				if (logicAction != null) processSingleLogicInstance(nwUserCtx, logicAction);
			}
		}
		// False-branch entries are numbered after all true-branch entries of the same action.
		if (logicInstance.get("logicInstanceFalse") != null && logicInstance.get("logicInstanceFalse") instanceof List) {
			var falseLogicInstances = logicInstance.getDocumentList("logicInstanceFalse");
			for (var falseLogicInstance : falseLogicInstances) {
				var logicAction = (Document) falseLogicInstance.get("logicInstance");
				this.actionNumber++;
				if (logicAction != null) processSingleLogicInstance(nwUserCtx, logicAction);
			}
		}
	}



	/**
	 * Builds the filter field list from expressions whose ValueType is Field. Example: Field
	 * values A and B give "A|B|", chopped to "A|B". Any Dynamic expression stops the scan, and the
	 * record then has empty filters, no index match and the dynamic flag set. With no fields and
	 * no distinct fields, FilterFields is the marker NONE.
	 */
	private void scanAction(NwContext nwUserCtx, Document logicInstance, String logicActionId) 
		throws	NwException 
	{
		//filters contains filter code list seperated by `|`
		String filters = "";
		boolean assessFilters = true;
		boolean containsDynExpr = false;
		SubTableRecord singleSubTableRecord;
		String actionTableName = logicInstance.getString("logicSchema", "");
		var logicExpressions = logicInstance.getDocumentList("logicExpression");
		//Loop through all logic expressions within logicinstance and perform analysis
		for (var logicExpressionSingleMain : logicExpressions == null ? new ArrayList<Document>() : logicExpressions) {
			if (logicExpressionSingleMain.getString("ExpressionType","").equalsIgnoreCase("Dynamic")) {
				assessFilters = false;
				containsDynExpr = true;
				break;
			} else if(logicExpressionSingleMain.getString("ValueType", "").equalsIgnoreCase("Field")) {
				//Concatenate all filter codes seperated using `|`
				filters = filters + logicExpressionSingleMain.getString("Value", "") + "|";
			}
		}
		if (assessFilters) {
			boolean isFetchDistinct = false;
			// chop drops the trailing separator; an empty string stays empty.
			filters = StringUtils.chop(filters);//Remove the last `|` character
			String filterDistinct = "";
			if (logicActionId.equals(LogicActionID.FetchDistinct.getActionID())) {
				var distinctFields = NwDocumentUtils.safeTypeList(logicInstance.get("distinctFields"), String.class);
				filterDistinct = String.join("|", distinctFields);
				isFetchDistinct = true;
			}
			// The NONE marker later forces requiresReview in updateData.
			if (StringUtils.isEmpty(filters) && StringUtils.isEmpty(filterDistinct)) {
				singleSubTableRecord = new SubTableRecord(logicInstance.getString("DisplayName", ""), "NONE", "",
						this.logicBlockName, actionTableName, false, this.actionNumber);
			} else {
				singleSubTableRecord = matchFilters(nwUserCtx, filters, isFetchDistinct, filterDistinct, actionTableName,
						logicInstance.getString("DisplayName", ""));
			}
		} else {
			singleSubTableRecord = new SubTableRecord(logicInstance.getString("DisplayName", ""), "", "",
					this.logicBlockName, actionTableName, false, this.actionNumber);
			singleSubTableRecord.setContainsDynamicExpr(containsDynExpr);
		}
		// Sort and OR flags are set on every record built here, including dynamic ones.
		singleSubTableRecord.setContainsSort(checkSort(logicInstance));
		singleSubTableRecord.setContainsOR(checkOR(logicInstance));
		this.subTableInfo.add(singleSubTableRecord);
	}

	/**
	 * Matches by string prefix against each index's joined field list: filters "A|B" match an
	 * index "A|B|C" but not "B|A". Indices are checked with nwId and nwHeaderId first, then in
	 * HashMap order, and the first match wins. With no match, indexId and indexList stay "" and
	 * indicesMatch is false.
	 */
	private SubTableRecord matchFilters(NwContext nwUserCtx, String filters, boolean isFetchDistinct,
			String distinctFilter, String actionTableName, String displayName) throws	NwException{
		boolean indicesMatch = false;
		String indexId = "";
		String indexList = "";
			var allIndices = getIndexInformationForTable(nwUserCtx, actionTableName);
			if (!StringUtils.isEmpty(filters)) {
				for (IndexInfo index : allIndices) {
					if (index.getIndexList().startsWith(filters)) {
						indicesMatch = true;
						indexId = index.getIndexId();
						indexList = index.getIndexList();
						break;
					}
				}
			}
			// For FetchDistinct, the distinct fields are tried only when the filters found no
			// match, and they replace filters in the record even when they do not match either.
			if (!indicesMatch && isFetchDistinct) {
				filters = distinctFilter;
				for (IndexInfo index : allIndices) {
					if (index.getIndexList().startsWith(filters)) {
						indicesMatch = true;
						indexId = index.getIndexId();
						indexList = index.getIndexList();
						break;
					}
				}
			}
		SubTableRecord singleSubTableRecord = new SubTableRecord(displayName, filters, indexId, this.logicBlockName, actionTableName,
				indicesMatch, this.actionNumber);
		singleSubTableRecord.setIndexList(indexList);
		return singleSubTableRecord;
	}
	
	/**
	 * True when any logicQuery entry's QueryType contains lowercase "sort"; the test is
	 * case-sensitive.
	 */
	private static boolean checkSort(Document logicInstance) {
		var logicQueries = logicInstance.getDocumentList("logicQuery");
		if (logicQueries != null) {
			for (var logicQuerySingle : logicQueries) {
				if (logicQuerySingle.getString("QueryType", "").contains("sort")) return true;
			}
		}
	    return false;
	}

	/**
	 * A plain, case-sensitive substring test on the expression text, so any uppercase OR in it
	 * counts, as does a double pipe.
	 */
	private static boolean checkOR(Document logicInstance) {
		String complexExpression = logicInstance.getString("complexExpression", "");
		return complexExpression.contains("OR") || complexExpression.contains("||");
	}
		
	/**
	 * Returns the cached list for the table, building it on first request. Each list starts with
	 * single-field nwId and nwHeaderId entries, then one entry per IndexId with its fields joined
	 * by "|" in row order. Example: rows (IX1,A), (IX1,B), (IX2,C) give IX1 "A|B" and IX2 "C".
	 */
	private List<IndexInfo> getIndexInformationForTable(NwContext nwCtx, String actionTable) throws NwException{
		if(tablesWithIndices.isEmpty() || !tablesWithIndices.containsKey(actionTable))
		{
				var bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, actionTable);
				var indexList = new ArrayList<IndexInfo>();
				//All tables will have nwid and nwheaderid as indexes
				IndexInfo nwIdEntry = new IndexInfo("nwId", "nwId");
				indexList.add(nwIdEntry);
				IndexInfo nwHeaderIDEntry = new IndexInfo("nwHeaderId", "nwHeaderId");
				indexList.add(nwHeaderIDEntry);
				//Read BDM table indices from BDMProcessor
				//Create a list that contains all indexes along with their field lists
				if(bdmProcessor.getIndexFields() != null) {
					Map <String, List<String>> indicesWithId = new HashMap<>();
					for(var index : bdmProcessor.getIndexFields()) {
						String indexId = index.getString("IndexId");
						// Rows without an IndexId are ignored.
						if(indexId != null) {
							if(indicesWithId.containsKey(indexId)) {
								indicesWithId.get(indexId).add(index.getString("IndexFieldName"));
							}
							else {
								List<String> indexFieldList = new ArrayList<>();
								indexFieldList.add(index.getString("IndexFieldName"));
								indicesWithId.put(indexId, indexFieldList);
							}
						}
					}
					for(var entry : indicesWithId.entrySet()) {
						indexList.add(new IndexInfo(entry.getKey(), String.join("|", entry.getValue())));
					}
				}
				// Cached even when the table has no BDM index fields, so later calls skip the
				// BdmProcessor.
				tablesWithIndices.put(actionTable,indexList);
		}
		return tablesWithIndices.get(actionTable);
	}

	/**
	 * requiresReview becomes true at the first record with no index match, a sort, OR, a dynamic
	 * expression or NONE filters, and the loop stops there; an empty list gives false. The
	 * lifecycle stored is the base lifecycle, matching what deleteExistingRecords removes.
	 */
	private MainTableRecord updateData(Document logicBlockDoc, NwContext nwCtx)
	{
		boolean requiresReview = false;
		//Set requiresReview as `True` when a single subtable flag is `True`
		for (var singleSubTable : this.subTableInfo) {
			requiresReview = (!singleSubTable.indicesMatch || singleSubTable.containsSort || singleSubTable.containsOR
					|| singleSubTable.containsDynamicExpr);
			if (requiresReview || singleSubTable.filterFields.equalsIgnoreCase("NONE")) {
				requiresReview = true;
				break;
			}
		}
		return new MainTableRecord(this.logicBlockName, logicBlockDoc.getString("SystemGroup"), logicBlockDoc.getString("ProductModule"),
				nwCtx.getZoneData().getBaseLife(), requiresReview);
	}
	
	/**
	 * Converts each record to a Document in list order; persistData and auditOneLB both rely on
	 * this output.
	 */
	private List<Document> populateSubTable() throws NwException {
		List<Document> LogicBlockInformation = new ArrayList<>();
		for (var singleSubTable : this.subTableInfo) {
			Document subTableDoc = NwDataUtils.objectToDocument(singleSubTable);
			LogicBlockInformation.add(subTableDoc);
		}
		return LogicBlockInformation;
	}

	/**
	 * Inserts the header document with its children embedded, takes the generated nwId, then
	 * inserts each child into the child table with nwHeaderId set. All inserts share one uncached
	 * connection and a single commit at the end. Failures are logged and rethrown to the caller.
	 */
	private void persistData(NwContext nwCtx, MainTableRecord mainTable)throws NwException {
		//Convert data into document objects
		Document mainTableDoc = NwDataUtils.objectToDocument(mainTable);
		//Add subTableDoc as an array to the parent object
		var subTableData = populateSubTable();
		mainTableDoc.put(NW_SUBTBL_INFO_SUBTABLE, subTableData);
		//Persist data in nw storage
		try(var connect = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANTCORE)){
			NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<String,BdmType>(NW_TBL_INDEX_AUDIT,BdmType.TENANTCORE),
					mainTableDoc).build().execute(connect);
			String nwId = insertResult.getNwId();
			for(var singleSubTable : subTableData) {
				singleSubTable.put("nwHeaderId",nwId);
				new NwDbInsertStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<String,BdmType>(NW_SUBTBL_INFO_SUBTABLE,BdmType.TENANTCORE),
						singleSubTable).build().execute(connect);
			}
			connect.commit();
		}
		catch (NwException ex)
		{
			NwServerLogger.info(() -> "Error inserting records to table - " + NW_TBL_INDEX_AUDIT + ", " + 
				NW_SUBTBL_INFO_SUBTABLE + " for lb " + this.logicBlockName, ex);
			throw ex;
		}
	}

	/**
	 * One analyzed action of a logic block; the annotation keys name the child table's fields.
	 */
	@NwDataEnabled
	public static class SubTableRecord{
		@NwDataField(key = "ActionName", type = NwDataFieldType.TEXT)
		String actionName;
		@NwDataField(key = "ActionNumber", type = NwDataFieldType.NUMBER)
		int actionNumber;
		@NwDataField(key = "FilterFields", type = NwDataFieldType.TEXT)
		String filterFields;
		@NwDataField(key = "MatchesIndices", type = NwDataFieldType.TRUEFALSE)
		boolean indicesMatch;
		@NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
		String tableSchema;
		@NwDataField(key = "IndexId", type = NwDataFieldType.TEXT)
		String indexId;
		@NwDataField(key="IndexFieldsList", type = NwDataFieldType.TEXT)
		String indexFieldsList="";
		@NwDataField(key="LogicBlock", type = NwDataFieldType.TEXT)
		String logicBlock;
		/**
		 * Filled only on the Document copy in persistData, not on this object.
		 */
		@NwDataField(key="nwHeaderId", type = NwDataFieldType.ID)
		String nwHeaderId;
		@NwDataField(key="ContainsOR", type = NwDataFieldType.TRUEFALSE)
		boolean containsOR=false;
		@NwDataField(key="ContainsSort", type = NwDataFieldType.TRUEFALSE)
		boolean containsSort=false;
		@NwDataField(key="ContainsDynamicExpr", type = NwDataFieldType.TRUEFALSE)
		boolean containsDynamicExpr = false;

		public SubTableRecord() {
			
		}
		/**
		 * The actionId argument is stored as actionNumber, the depth-first position of the action.
		 */
		SubTableRecord(String actionName, String filterFields, String indexId, String logicBlock, String tableSchema, boolean indicesMatch, 
				int actionId) {
			this.actionName = actionName;
			this.actionNumber = actionId;
			this.filterFields = filterFields;
			this.indexId = indexId;
			this.indicesMatch = indicesMatch;
			this.logicBlock = logicBlock;
			this.tableSchema = tableSchema;
		}
		public void setIndexList(String indexList){
			this.indexFieldsList = indexList;
		}
		public void  setContainsSort(boolean value){
			this.containsSort = value;
		}
		public void  setContainsOR(boolean value){
			this.containsOR = value;
		}
		public void setContainsDynamicExpr(boolean value) {
			this.containsDynamicExpr = value;
		}		
	}

	/**
	 * Header row summarizing one logic block's audit.
	 */
	@NwDataEnabled
	static class MainTableRecord{
		@NwDataField(key = LOGIC_BLOCK, type = NwDataFieldType.TEXT)
		String lbName;
		@NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
		String systemGroup;
		@NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
		String productModule;
		@NwDataField(key = "RequiresReview", type = NwDataFieldType.TRUEFALSE)
		boolean requiresReview=false;
		@NwDataField(key = LIFECYCLE, type = NwDataFieldType.TEXT)
		String lifecycle; 
		@NwDataField(key = "DataCollectionDate", type = NwDataFieldType.DATETIME)
		String dataCollectionDate;

		public MainTableRecord(){

		}

		MainTableRecord(String lbName, String systemGrp, String prodModule, String lifeCycle, boolean reqReview) {
			this.lbName = lbName;
			this.systemGroup = systemGrp;
			this.productModule = prodModule;
			this.lifecycle = lifeCycle;
			// Stamped at construction, so each header records when its block was evaluated.
			this.dataCollectionDate = NwDateUtils.toISODateTimeNow();
			this.requiresReview = reqReview;
		}

	}
	
	/**
	 * Describes one index: its id and its field names joined by "|", compared by prefix in
	 * matchFilters.
	 */
	static class IndexInfo{
		IndexInfo(){
			this.indexId = "";
			this.indexList="";
		}
		String getIndexId() {return this.indexId;}
		String getIndexList() {return this.indexList;}
		IndexInfo(String index, String indices) {
			this.indexId = index;
			this.indexList = indices;
		}

		String indexId;
		String indexList;
	}
}
