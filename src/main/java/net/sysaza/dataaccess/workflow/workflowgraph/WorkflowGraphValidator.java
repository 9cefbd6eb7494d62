/*
 * Collects workflow validation rules once, at construction, and runs each of them against one
 * workflow graph when execute is called. The rule list is filled in a fixed order. First come
 * required-field rules parsed from a JSON classpath resource, then a fixed set of structural
 * rules. Only when the header is flagged as a customization are further rules added: these are
 * derived from the base tenant's production workflow for the same table schema and adjusted by
 * user-defined additions and skips stored in the WorkflowRules table. The graph, context and
 * header are kept for the object's lifetime, but execute validates with the context passed to it.
 */
package net.sysaza.dataaccess.workflow.workflowgraph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.AllStatesReachableRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.ConditionalDecisionRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.ConditionalLogicBlockRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.DefaultRuleGenerator;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.LoopingTransitionRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.NewInitStateRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.PendingApprovalRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.RequiredEdgeRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.RequiredFieldForQualifyingTransitionsRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.RequiredSequenceRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.TypeIsValidRule;
import net.sysaza.dataaccess.workflow.workflowgraph.rules.WorkflowRule;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowGraphValidator {

	/**
	 * Filled only by determineRules during construction; getRules hands out this same list, so
	 * changes a caller makes to it change what execute runs.
	 */
	private List<WorkflowRule> rules = new ArrayList<>();

	private WorkflowGraph graph;

	private NwContext nwCtx;

	private Document workflowDefHeader;

	/**
	 * Table and field typing for the low-level query on WorkflowRules, where the filter field
	 * WorkflowDefinition is compared as text.
	 */
	private static final Map.Entry<String, BdmType> WORKFLOW_RULES_TABLE_ENTRY = new NwDbTableTypeEntry(
			"WorkflowRules", BdmType.TENANTCOREADMIN);

	private static final Map<String, NwDataFieldType> WORKFLOW_RULES_TYPE_MAP = Map.of("WorkflowDefinition",
			NwDataFieldType.TEXT);

	public List<WorkflowRule> getRules() {
		return rules;
	}

	public WorkflowGraphValidator(NwContext nwCtx, Document workflowDefHeader, WorkflowGraph graph) throws NwException {
		this.graph = graph;
		this.nwCtx = nwCtx;
		this.workflowDefHeader = workflowDefHeader;
		// Must run after the three fields are set, because the customization path reads
		// workflowDefHeader and nwCtx.
		determineRules();
	}

	private void determineRules() throws NwException {
		rules.addAll(readInStandardRules());

		rules.addAll(getAdditionalStandardRules());

		if (CustomizationUtils.isCustomize(workflowDefHeader))
			rules.addAll(readInCustomizationRules());
	}

	/**
	 * Fetches, read-only, the WorkflowHeader whose TableSchema matches this header's, whose stripe
	 * is the base tenant and which is marked WorkflowProduction. It returns the first match's data
	 * document, or null when there is none; a header without TableSchema filters on the empty
	 * string.
	 */
	private Document getBaseWorkflow() throws NwException {
		String table = "WorkflowHeader";
		String workflowTable = workflowDefHeader.getString("TableSchema", "");
		Document queryDoc = new Document();
		queryDoc.put("TableSchema", workflowTable);
		queryDoc.put("nwTenantStripe", nwCtx.getBaseTenant());
		queryDoc.put("WorkflowProduction", true);
		NateService service = NateService.getService();
		FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(table).setFilterCriteria(queryDoc)
				.build();
		FetchOperation fetch = service.createFetchOperation(nwCtx, fetchSpec);
		fetch.setForUpdate(false);
		try (ResultSet resultSet = fetch.execute(false)) {
			if (resultSet.hasNext()) {
				NateRecord doc = resultSet.next();
				return doc.getDataDocument();
			}
			return null;
		}
	}

	/**
	 * Builds a graph from the base workflow's details and generates default rules from it. It then
	 * applies user edits from the WorkflowRules row keyed by this workflow's name. With no base
	 * workflow it throws NO_BASE_VERSION instead of returning.
	 */
	private List<WorkflowRule> readInCustomizationRules() throws NwException {
		String workflowName = workflowDefHeader.getString("WorkflowName", "");

		Document baseWorkflowDef = getBaseWorkflow();
		if (baseWorkflowDef != null) {
			List<Document> baseDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx,
					baseWorkflowDef.getString("nwId"));
			WorkflowGraph baseGraph = new WorkflowGraph(baseDetails);
			List<WorkflowRule> customizationRules = DefaultRuleGenerator.generateRules(baseGraph);
			try (
					NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
					NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwCtx, WORKFLOW_RULES_TABLE_ENTRY)
							.setFieldTypeMap(WORKFLOW_RULES_TYPE_MAP)
							.setFilterCriteria(new Document("WorkflowDefinition", workflowName))
							.setStreamMode(true)
							.build()
							.execute(conn);
			) {
				// Only the first matching row is used, and missing lists default to empty, so a
				// workflow with no stored edits keeps exactly the generated rules.
				if (query.hasNext()) {
					Document workflowRulesDoc = query.next();
					// generate the user provided rules
					List<Document> userDefRequiredSequences = DataUtils.getDocList(workflowRulesDoc, "WorkflowRulesRequiredSequencesUserDefined", new ArrayList<>());
					List<Document> userDefRequiredEdges = DataUtils.getDocList(workflowRulesDoc, "WorkflowRulesRequiredEdgesUserDefined", new ArrayList<>());
					// Sequences are applied before edges, and a SkipRule only removes rules
					// already in the list at that moment, including ones added by earlier NewRule
					// entries.
					for (Document requiredSequence : userDefRequiredSequences) {
						RequiredSequenceRule rule = RequiredSequenceRule.fromJson(requiredSequence);
						processUserDefinedRule(rule, requiredSequence, customizationRules);
					}
					for (Document requiredEdge : userDefRequiredEdges) {
						RequiredEdgeRule rule = RequiredEdgeRule.fromJson(requiredEdge);
						processUserDefinedRule(rule, requiredEdge, customizationRules);
					}
				}
			}
			return customizationRules;
		} else {
			throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.NO_BASE_VERSION, "WorkflowHeader", workflowName);
		}
	}

	/**
	 * A NewRule entry appends the parsed rule; a SkipRule entry removes every list element that
	 * equals it; any other or missing UserDefinedRuleType leaves the list untouched. For example,
	 * if three rules are generated and a SkipRule equals the second, two rules remain.
	 */
	private static void processUserDefinedRule(WorkflowRule rule, Document ruleDoc, List<WorkflowRule> customizationRules) {
		String userDefRuleType = ruleDoc.getString("UserDefinedRuleType", "");
		if (StringUtils.equals(userDefRuleType, "NewRule")) {
			customizationRules.add(rule);
		} else if (StringUtils.equals(userDefRuleType, "SkipRule")) {
			// Removing through the iterator is what allows deletion during the loop without a
			// ConcurrentModificationException.
			Iterator iter = customizationRules.iterator();
			while(iter.hasNext()) {
				WorkflowRule customizationRule =(WorkflowRule)iter.next();
				if(rule.equals(customizationRule)) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Fresh instances on each call; their order here is the order in which they validate, after
	 * the file-based rules.
	 */
	private static List<WorkflowRule> getAdditionalStandardRules() {
		List<WorkflowRule> additionalRules = new ArrayList<>();
		additionalRules.add(new NewInitStateRule());
		additionalRules.add(new ConditionalLogicBlockRule());
		additionalRules.add(new ConditionalDecisionRule());
		additionalRules.add(new AllStatesReachableRule());
		additionalRules.add(new PendingApprovalRule());
		additionalRules.add(new LoopingTransitionRule());
		additionalRules.add(new TypeIsValidRule());
		return additionalRules;
	}

	/**
	 * Loads workflowrules.json through the context class loader and decodes it with the platform
	 * default charset. Each entry of its Rules list whose RuleType is RequiredField becomes a
	 * rule; entries of any other type are skipped. A read failure is wrapped as
	 * CANT_READ_RULES_FILE.
	 */
	private static List<WorkflowRule> readInStandardRules() throws NwException {
		String filePath = "net/sysaza/dataaccess/workflow/workflowgraph/workflowrules.json";
		String jsonAsString;
		try {
			InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
			byte[] docIn = inStream.readAllBytes();
			jsonAsString = new String(docIn);
		} catch (IOException ex) {
			throw new WorkflowValidationException(ex, true,
					WorkflowValidationException.ErrorCode.CANT_READ_RULES_FILE);
		}
		Document rulesDoc = Document.parse(jsonAsString);
		List<Document> rulesList = rulesDoc.getDocumentList("Rules");
		List<WorkflowRule> standardRules = new ArrayList<>();
		for (Document rule : rulesList) {
			String ruleType = rule.getString("RuleType", "");
			if (StringUtils.equals(ruleType, "RequiredField")) {
				standardRules.add(createRequiredFieldRule(rule));
			}
		}
		return standardRules;
	}

	/**
	 * Missing QualifyingFields or RequiredFields sections default to empty documents and therefore
	 * to empty maps.
	 */
	private static WorkflowRule createRequiredFieldRule(Document rule) {
		Document qualifyingFields = DataUtils.getDocument(rule, "QualifyingFields", new Document());
		Document requiredFields = DataUtils.getDocument(rule, "RequiredFields", new Document());
		Map<String, List<String>> qualifyingMap = getRequiredFieldMapFromDoc(qualifyingFields);
		Map<String, List<String>> requiredMap = getRequiredFieldMapFromDoc(requiredFields);
		return new RequiredFieldForQualifyingTransitionsRule(qualifyingMap, requiredMap);
	}

	/**
	 * Maps each key to the string elements of its value. A non-list value gives an empty list and
	 * non-string elements are dropped. Example: {"Approved": ["Amount", 5, "Owner"], "Draft": "x"}
	 * gives Approved → [Amount, Owner] and Draft → [].
	 */
	private static Map<String, List<String>> getRequiredFieldMapFromDoc(Document fieldsDoc) {
		Map<String, List<String>> fieldsMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : fieldsDoc.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			List<String> valueAsList = new ArrayList<>();
			if (value instanceof List) {
				for (Object object : (List) value) {
					if (object instanceof String) {
						valueAsList.add((String) object);
					}
				}
			}
			fieldsMap.put(key, valueAsList);
		}
		return fieldsMap;
	}

	/**
	 * Validates with the rules in list order; the first rule that throws stops the loop, so later
	 * rules do not run.
	 */
	public void execute(NwContext nwCtx) throws NwException {
		for (WorkflowRule rule : rules) {
			rule.validate(graph, workflowDefHeader, nwCtx);
		}
	}

}
