/*
 * Loads decisions by name through the metadata fetching service and checks a decision before it is
 * used. validate runs in a fixed order and stops at the first failure. It resolves the target
 * table, checks each non-empty input and output against it, checks the type and hit policy, and
 * requires at least one rule. It then confirms the logic block of each QueueLogicBlock rule and
 * finally follows nextDecision links to reject cycles. Each failure is raised as an
 * NwDecisionValidationException with its own error code.
 */
package net.sysaza.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.decisions.exceptions.NwDecisionValidationException;
import net.sysaza.decisions.outputs.DecisionRuleAction;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class NwDecisionLoader {
	
	/**********************************************
	 * Constructors
	 */
	private NwDecisionLoader() {}
	
	/**********************************************
	 * Methods/Functions
	 */
	public static NwDecision loadViaName(NwContext nwCtx, String name) {
		MetadataFetchingService fs = MetadataService.getFetchingService();
		return fs.getObjectByName(nwCtx, NwDecision.class, name);
	}
	
	public static void validate(NwDecision nwDecision, NwContext nwCtx)
			throws NwException {
		BdmProcessor tableBdm;
		try {
			// Every later field check needs this processor, so a missing table fails first, with
			// the cause wrapped as TABLE_NOT_FOUND.
			tableBdm = BdmProcessor.createBdmProcessor(nwCtx, nwDecision.getTable());
		} catch (NwException e) {
			throw new NwDecisionValidationException(e,
					NwDecisionValidationException.ErrorCode.TABLE_NOT_FOUND,
					nwDecision.getTable());
		}
		if (StringUtils.isNotEmpty(nwDecision.getTable1Input1())) {
			validateDecisionInput(nwDecision, tableBdm, nwDecision.getTable1Input1());
		}
		if (StringUtils.isNotEmpty(nwDecision.getTable1Input2())) {
			validateDecisionInput(nwDecision, tableBdm, nwDecision.getTable1Input2());
		}
		if (StringUtils.isNotEmpty(nwDecision.getTable1Input3())) {
			validateDecisionInput(nwDecision, tableBdm, nwDecision.getTable1Input3());
		}
		if (StringUtils.isNotEmpty(nwDecision.getTable1Input4())) {
			validateDecisionInput(nwDecision, tableBdm, nwDecision.getTable1Input4());
		}
		// Outputs are checked only for presence on the table; unlike inputs, their data item type
		// is not checked.
		if (StringUtils.isNotEmpty(nwDecision.getTable1Output1())
				&& !tableBdm.containsField(nwDecision.getTable1Output1())) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.OUTPUT_FIELD_NOT_ON_TABLE,
					nwDecision.getTable1Output1(), nwDecision.getTable());
		}
		if (StringUtils.isNotEmpty(nwDecision.getTable1Output2())
				&& !tableBdm.containsField(nwDecision.getTable1Output2())) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.OUTPUT_FIELD_NOT_ON_TABLE,
					nwDecision.getTable1Output2(), nwDecision.getTable());
		}
		
		if (!EnumUtils.isValidEnum(DecisionType.class, nwDecision.getType().toString())) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.UNSUPPORTED_TYPE,
					nwDecision.getType().toString());
		}
		if (!EnumUtils.isValidEnum(DecisionHitPolicy.class, nwDecision.getHitPolicy().toString())) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.UNSUPPORTED_HIT_POLICY,
					nwDecision.getHitPolicy().toString());
		}
		// getRules builds a new copy on every call, so this null-or-empty test and the later loops
		// read separate lists with the same contents.
		if (nwDecision.getRules() == null || nwDecision.getRules().isEmpty()) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.NO_DECISION_RULES);
		}
		List<NwDecisionRule> rules = nwDecision.getRules();
		// Only rules whose action is QueueLogicBlock need a logic block lookup; rules with other
		// actions pass this step.
		NwStream.of(rules).filter(rule -> rule.getAction() == DecisionRuleAction.QueueLogicBlock)
				.forEach(rule -> validateDecisionRuleLogicBlock(rule, nwCtx));
		// The path starts with this decision's own name, so a rule pointing straight back to it is
		// caught at once.
		List<String> initialDecisionNames = new ArrayList<>();
		initialDecisionNames.add(nwDecision.getName());
		validateDecisionAgainstInfiniteRecursion(nwCtx, nwDecision, initialDecisionNames);
	}
	
	/**
	 * Depth-first walk over nextDecision links that loads each linked decision by name. Each
	 * branch gets its own copy of the path, so only names on the current path count, and two rules
	 * that reach the same decision without a loop both pass. Example: A links to B and B links to
	 * A; the walk reaches B with path [A, B], finds A on it and throws with A --> B.
	 */
	private static void validateDecisionAgainstInfiniteRecursion(NwContext nwCtx,
	                                                             NwDecision decision,
	                                                             List<String> decisionNamesAlreadyFound)
			throws NwException {
		for (NwDecisionRule rule : decision.getRules()) {
			String nextDecisionName = rule.getNextDecision();
			if (StringUtils.isNotEmpty(nextDecisionName)) {
				if (decisionNamesAlreadyFound.contains(nextDecisionName)) {
					throw new NwDecisionValidationException(
							NwDecisionValidationException.ErrorCode.INFINITE_RECURSION_DETECTED,
							String.join(" --> ", decisionNamesAlreadyFound));
				} else {
					NwDecision nextDecision = NwDecisionLoader.loadViaName(nwCtx, nextDecisionName);
					List<String> updatedDecisionNamesAlreadyFound = new ArrayList<>(decisionNamesAlreadyFound);
					updatedDecisionNamesAlreadyFound.add(nextDecisionName);
					validateDecisionAgainstInfiniteRecursion(nwCtx, nextDecision, updatedDecisionNamesAlreadyFound);
				}
			}
		}
	}
	
	/**
	 * Looks up the logic block named in the rule's actionDetails, not its logicBlockName field, in
	 * the tenant-core LogicBlocks collection, matching on the LogicBlock field and fetching at
	 * most one row.
	 */
	private static void validateDecisionRuleLogicBlock(NwDecisionRule rule, NwContext nwCtx)
			throws NwException {
		String logicBlockName = rule.getActionDetails();
		NwDbQueryStatement logicBlockQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx,
				Map.entry("LogicBlocks", BdmType.TENANTCORE))
				.setFilterCriteria(new Document("LogicBlock", logicBlockName))
				.setFieldTypeMap(Map.of("LogicBlock", NwDataFieldType.TEXT))
				.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build();
		// Try-with-resources closes the result set and then the connection, also when a validation
		// exception is thrown inside.
		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
				NwDbQueryResultSet results = logicBlockQuery.execute(nwDbConn)) {
			if (!results.hasNext()) {
				throw new NwDecisionValidationException(
						NwDecisionValidationException.ErrorCode.LOGIC_BLOCK_DOESNT_EXIST,
						logicBlockName);
			}
			Document logicBlockDocument = results.next();
			// Only background blocks (BACK) are accepted; any other block type is reported by its
			// name.
			LogicBlockType logicBlockType = LogicBlockType.getEnum(logicBlockDocument.getString("BlockType"));
			if (logicBlockType != LogicBlockType.BACK) {
				throw new NwDecisionValidationException(
						NwDecisionValidationException.ErrorCode.LOGIC_BLOCK_NOT_BACKGROUND,
						logicBlockType.toString());
			}
		}
	}
	
	/**
	 * Checks one input field: the two workflow state names pass without a table lookup; any other
	 * field must exist on the table and have a supported data item type.
	 */
	private static void validateDecisionInput(NwDecision nwDecision, BdmProcessor tableBdm,
			String inputFieldName)
			throws NwDecisionValidationException {
		// Workflow state inputs are accepted without a table check
		if (StringUtils.equalsAny(inputFieldName,
				"WorkflowCurrentState", "WorkflowCurrentStateType")) {
			return;
		}
		// Input field must exist on the table, first see if it is NOT on the table
		if (!tableBdm.containsField(inputFieldName) && !StringUtils.isEmpty(tableBdm.getHeaderSchema())) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.INPUT_FIELD_NOT_ON_TABLE_OR_HD,
					inputFieldName, nwDecision.getTable());
		}
		if (!tableBdm.containsField(inputFieldName)) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.INPUT_FIELD_NOT_ON_TABLE,
					inputFieldName, nwDecision.getTable());
		}
		// Need to validate the input field's data item type
		Map<String, DataDictBuilder> dataItems = tableBdm.getDictItems();
		// The field passed containsField above, so its dictionary entry is looked up under the
		// same name and its type string converted to a DataItemType.
		DataItemType inputFieldType = DataItemType.getEnum(dataItems.get(inputFieldName).getType());
		if (!DecisionUtilities.isSupportedDataItemType(inputFieldType)) {
			throw new NwDecisionValidationException(
					NwDecisionValidationException.ErrorCode.UNSUPPORTED_INPUT_DATA_ITEM_TYPE,
					inputFieldType.toString(), inputFieldName);
		}
	}
}
