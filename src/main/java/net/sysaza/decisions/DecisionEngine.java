package net.sysaza.decisions;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.decisions.exceptions.NwDecisionException;
import net.sysaza.decisions.exceptions.NwDecisionException.ErrorCode;
import net.sysaza.decisions.outputs.ADecisionOutput;
import net.sysaza.decisions.outputs.ApprovalDecisionOutput;
import net.sysaza.decisions.outputs.DecisionRuleAction;
import net.sysaza.decisions.outputs.GenericDecisionOutput;
import net.sysaza.decisions.outputs.MessagingDecisionOutput;
import net.sysaza.decisions.outputs.TestDecisionOutput;
import net.sysaza.decisions.outputs.WorkflowDecisionOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.systemvalues.model.SystemValueDefinition;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.feel.NwDefaultCustomFunctionProvider;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.camunda.bpm.dmn.engine.DmnDecision;
import org.camunda.bpm.dmn.engine.DmnDecisionRuleResult;
import org.camunda.bpm.dmn.engine.DmnDecisionTableResult;
import org.camunda.bpm.dmn.engine.DmnEngine;
import org.camunda.bpm.dmn.engine.impl.DefaultDmnEngineConfiguration;
import org.camunda.bpm.engine.variable.VariableMap;
import org.camunda.bpm.engine.variable.Variables;
import org.camunda.bpm.model.dmn.Dmn;
import org.camunda.bpm.model.dmn.DmnModelInstance;
import org.camunda.bpm.model.dmn.HitPolicy;
import org.camunda.bpm.model.dmn.instance.Decision;
import org.camunda.bpm.model.dmn.instance.DecisionTable;
import org.camunda.bpm.model.dmn.instance.Definitions;
import org.camunda.bpm.model.dmn.instance.Input;
import org.camunda.bpm.model.dmn.instance.InputEntry;
import org.camunda.bpm.model.dmn.instance.InputExpression;
import org.camunda.bpm.model.dmn.instance.Output;
import org.camunda.bpm.model.dmn.instance.OutputEntry;
import org.camunda.bpm.model.dmn.instance.Rule;
import org.camunda.bpm.model.dmn.instance.Text;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Decision engine takes care about executing the setup decision and returning the selected decision outputs.<br>
 * System and table input values in the decision rules are specified in FEEL (Friendly Enough Expression Language).
 *
 */
@SuppressWarnings("javadoc")
public class DecisionEngine {
    private static final String DECISION_ID = "decision";
    private static DecisionEngine instance = null;

    /**
     * Lazily created process-wide singleton; synchronized so concurrent first calls still create
     * only one instance.
     */
    public static synchronized DecisionEngine getInstance() {
        if (instance == null) {
            instance = new DecisionEngine();
        }
        return instance;
    }

    private DecisionEngine() {
    }

    public <T extends ADecisionOutput> List<T> executeDecision(final NwContext nwCtx, final Map<String, Document> driverDocsByTable, final String decisionName, final Class<T> decisionOutputType) throws NwException {
        // Uses the current system values from the context; a fresh list starts cycle tracking for
        // this top-level call.
        return executeDecision(nwCtx, SystemValueManager.getMany(nwCtx), driverDocsByTable, decisionName, decisionOutputType, new ArrayList<>());
    }

    public <T extends ADecisionOutput> List<T> executeDecision(final NwContext nwCtx, final Map<String, Object> systemValues, final Map<String, Document> driverDocsByTable, final String decisionName, final Class<T> decisionOutputType) throws NwDecisionException {
        return executeDecision(nwCtx, systemValues, driverDocsByTable, decisionName, decisionOutputType, new ArrayList<>());
    }

    /**
     * Loads the named decision, builds a DMN table from it, evaluates it against the system values
     * and driver documents, and returns the outputs of matching rules plus those of any chained
     * decisions.
     */
    private static <T extends ADecisionOutput> List<T> executeDecision(
            final NwContext nwCtx,
            final Map<String, Object> systemValues,
            final Map<String, Document> driverDocsByTable,
            final String decisionName,
            final Class<T> decisionOutputType,
            final List<String> decisionsAlreadyRecursivelyCalled) throws NwDecisionException {

        // Check that there is a valid decision name specified.
        if (StringUtils.isEmpty(decisionName)) {
            throw new NwDecisionException(ErrorCode.DECISION_NAME_EMPTY_WHEN_EXECUTING);
        }

        // Load the decision to be executed from database.
        final NwDecision nwDecision;
        try {
            nwDecision = NwDecisionLoader.loadViaName(nwCtx, decisionName);
        } catch (final NwRuntimeException ex) {
            throw new NwDecisionException(ex, ErrorCode.FAILED_TO_LOAD_DECISION_FROM_DB, decisionName);
        }

        // Load the table (BDM) representation of the decision table as a BDM processor.
        final Map<String, BdmProcessor> bdms = new HashMap<>();
        try {
            bdms.put(nwDecision.getTable(), BdmProcessor.createBdmProcessor(nwCtx, nwDecision.getTable()));
        } catch (final NwException e) {
            throw new NwDecisionException(e, ErrorCode.FAILED_TO_LOAD_TABLE_INFORMATION, nwDecision.getTable());
        }
        final Map<String, DataDictBuilder> dataItems = bdms.get(nwDecision.getTable()).getDictItems();

        // Create DMN (Decision Model and Notation) representation of the decision, which will be used by the Camunda DMN engine.
        final DmnModelInstance model = createDmnModelInstance(nwCtx, nwDecision, dataItems);

        // Configure Camunda DMN engine with the custom FEEL functions.
        final DefaultDmnEngineConfiguration config = new DefaultDmnEngineConfiguration();
        // A new engine is built on every call so the custom FEEL functions are always registered.
        config.setFeelCustomFunctionProviders(List.of(new NwDefaultCustomFunctionProvider()));
        final DmnEngine dmnEngine = config.buildEngine();

        // Create Camunda-specific instance of the setup DMN model to be executed, together with the relevant DMN input data.
        final DmnDecision dmnDecision = dmnEngine.parseDecision(DECISION_ID, model);
        // The evaluated variables are built from a copy, so currency conversion and null padding
        // never alter the caller's documents; rule outputs below are still written to the caller's
        // originals.
        final Map<String, Document> deepCopyOfDriverDocs = createDeepCopyOfDriverDocs(driverDocsByTable);
        final VariableMap variables = createCamundaVariableMap(systemValues, deepCopyOfDriverDocs, dataItems);

        // Evaluate (execute) the setup DMN, getting the rules (with indices) in which the DMN data has led us to.
        final DmnDecisionTableResult decisionTableResults = dmnEngine.evaluateDecisionTable(dmnDecision, variables);

        // Compile the list of actions to be performed in the decisions output.
        List<T> actions = new ArrayList<>();
        final List<T> ownActions = new ArrayList<>();

        // With a COLLECT hit policy several rules can match, and each one is turned into an output
        // and may chain its own next decision, in rule order.
        for (final DmnDecisionRuleResult result : decisionTableResults) {

            // Create the decision output object of the rule(s) which had input conditions satisfied.
            final int ruleIndex = (int) result.getSingleEntry(); // This part of the Camunda API is directly dependent on the output format of the generated FEEL expression.
            final NwDecisionRule winningRule = nwDecision.getRules().get(ruleIndex);
            final T action = createDecisionOutputObject(nwDecision, winningRule, driverDocsByTable, decisionOutputType);
            if (action != null) {
                actions.add(action);
                ownActions.add(action);
            }

            // If the next decision (if specified) has not been executed previously in our recursion, execute it.
            final String nextDecision = winningRule.getNextDecision();
            if (StringUtils.isNotEmpty(nextDecision)) {
                // A decision already on the recursion path is rejected rather than re-entered,
                // which stops infinite chains such as A -> B -> A.
                if (decisionsAlreadyRecursivelyCalled.contains(nextDecision)) {
                    throw new NwDecisionException(ErrorCode.CYCLICAL_RECURSIVE_DECISION_SETUP_DETECTED, nextDecision, decisionName);
                }
                // The current decision is recorded, not the next one, and removed again once the
                // chained call returns, so the list holds only the current recursion path; two
                // matched rules in one decision naming the same next decision each run it.
                decisionsAlreadyRecursivelyCalled.add(decisionName);
                actions.addAll(executeDecision(nwCtx, systemValues, driverDocsByTable, winningRule.getNextDecision(), decisionOutputType, decisionsAlreadyRecursivelyCalled));
                decisionsAlreadyRecursivelyCalled.remove(decisionsAlreadyRecursivelyCalled.size() - 1);
            }
        }

        // Logic blocks are queued only after all rules have been collected, so a GENERIC decision
        // queues the outputs of its own rules in one pass; chained decisions queue their own.
        if (nwDecision.getType() == DecisionType.GENERIC) {
            // This cast assumes the caller asked for GenericDecisionOutput or a supertype; a
            // different output class would fail later when an element is read.
            queueLogicBlock(nwCtx, (List<GenericDecisionOutput>) ownActions);
        }

        return actions;
    }

    /**
     * Input columns are added in a fixed order: system input, then table inputs 1 to 4.
     * createCamundaRule adds input entries in the same order, so the two must change together or
     * entries will line up with the wrong column.
     */
    private static DmnModelInstance createDmnModelInstance(@NonNull final NwContext nwCtx, final NwDecision nwDecision, final Map<String, DataDictBuilder> dataItems) throws NwDecisionException {

        final String tableName = nwDecision.getTable();

        // Create an empty DMN model instance and set it up.
        final DmnModelInstance model = Dmn.createEmptyModel();

        final Definitions definitions = model.newInstance(Definitions.class);
        definitions.setNamespace("");
        definitions.setName("definitions");
        model.setDefinitions(definitions);

        final Decision decision = model.newInstance(Decision.class);
        decision.setId(DECISION_ID);
        decision.setName(DECISION_ID);
        definitions.addChildElement(decision);

        final DecisionTable decisionTable = model.newInstance(DecisionTable.class);
        // The hit policy name must match a Camunda HitPolicy constant exactly, otherwise valueOf
        // throws IllegalArgumentException.
        decisionTable.setHitPolicy(HitPolicy.valueOf(nwDecision.getHitPolicy().toString()));
        decision.addChildElement(decisionTable);

        // Append the system value input.
        try {
            if (nwDecision.isSystemInput1Provided()) {
                // The input expression is a path into the "$S" map built in
                // createCamundaVariableMap, e.g. system value Region becomes "$S.Region".
                final String systemValueInputName = "$S." + nwDecision.getSystemInput1();
                SystemValueDefinition sysValDef = SystemValueDefinition.load(nwCtx, nwDecision.getSystemInput1());
                decisionTable.addChildElement(createCamundaInput(model, DecisionUtilities.getCamundaDataTypeOfDataItemType(sysValDef.getDataItemType(nwCtx)), systemValueInputName));
            }
        } catch (NwException e) {
            throw new NwDecisionException(e, NwDecisionException.ErrorCode.SYSTEM_VALUE_RESOLVE_FAILURE, nwDecision.getSystemInput1());
        }


        // Append the table inputs to the new input table of the decision.
        if (nwDecision.isTable1Input1Provided()) {
            appendCamundaInputToDecisionTable(decisionTable, model, dataItems, tableName, nwDecision.getTable1Input1());
        }
        if (nwDecision.isTable1Input2Provided()) {
            appendCamundaInputToDecisionTable(decisionTable, model, dataItems, tableName, nwDecision.getTable1Input2());
        }
        if (nwDecision.isTable1Input3Provided()) {
            appendCamundaInputToDecisionTable(decisionTable, model, dataItems, tableName, nwDecision.getTable1Input3());
        }
        if (nwDecision.isTable1Input4Provided()) {
            appendCamundaInputToDecisionTable(decisionTable, model, dataItems, tableName, nwDecision.getTable1Input4());
        }

        // Add an output to the new output table of the decision. It will provide indices of the resulting (winning) rules.
        final Output output = createCamundaOutput(model);
        decisionTable.addChildElement(output);

        // Append rules to the output table of the decision.
        final List<NwDecisionRule> nwDecisionRules = nwDecision.getRules();
        for (int i = 0; i < nwDecisionRules.size(); i++) {
            final Rule rule = createCamundaRule(model, nwDecision, i);
            decisionTable.addChildElement(rule);
        }

        // Validate the final model.
        Dmn.validateModel(model);

        return model;
    }

    private static void appendCamundaInputToDecisionTable(final DecisionTable decisionTable, final DmnModelInstance model, final Map<String, DataDictBuilder> dataItems, final String tableName, final String fieldName) throws NwDecisionException {
        String inputFieldName;
        if (isSpeciallyHandledWorkflowField(fieldName)) {
            // Workflow state fields are read from the nested znwWorkflowInstance subdocument, e.g.
            // "$F.Orders.znwWorkflowInstance.WorkflowCurrentState".
            inputFieldName = "$F." + tableName + ".znwWorkflowInstance." + fieldName;
        } else {
            inputFieldName = "$F." + tableName + "." + fieldName;
        }

        String camundaDataType;
        if (isSpeciallyHandledWorkflowField(fieldName)) {
            // Workflow state fields are compared as strings inside the FEEL expressions.
            camundaDataType = "string";
        } else {
            // Throws NullPointerException if the field is not a data item of the decision table.
            camundaDataType = DecisionUtilities.getCamundaDataTypeOfDataItemType(DataItemType.getEnum(dataItems.get(fieldName).getType()));
        }

        decisionTable.addChildElement(createCamundaInput(model, camundaDataType, inputFieldName));
    }

    private static boolean isSpeciallyHandledWorkflowField(final String fieldName) {
        return StringUtils.equalsAny(fieldName, "WorkflowCurrentState", "WorkflowCurrentStateType");
    }

    private static Input createCamundaInput(final DmnModelInstance model, final String inputType, final String inputName) {
        final Input input = model.newInstance(Input.class);

        final InputExpression inputExpression = model.newInstance(InputExpression.class);
        inputExpression.setTypeRef(inputType);

        final Text text = model.newInstance(Text.class);
        text.setTextContent(inputName);
        inputExpression.setText(text);
        input.addChildElement(inputExpression);

        return input;
    }

    private static Output createCamundaOutput(final DmnModelInstance model) {
        final Output output = model.newInstance(Output.class);
        output.setTypeRef("integer");
        output.setName("ruleIndex");
        return output;
    }

    private static Rule createCamundaRule(final DmnModelInstance model, final NwDecision nwDecision, final Integer nwRuleIndex) {
        final Rule rule = model.newInstance(Rule.class);
        final NwDecisionRule nwRule = nwDecision.getRules().get(nwRuleIndex);

        if (nwDecision.isSystemInput1Provided()) {
            // An absent formula becomes an empty entry, which in a DMN decision table matches any
            // value.
            rule.addChildElement(createCamundaInputEntry(model, nwRule.getSystemInput1FeelObject() == null ? "" : nwRule.getSystemInput1FeelObject().getFormula()));
        }

        if (nwDecision.isTable1Input1Provided()) {
            rule.addChildElement(createCamundaInputEntry(model, nwRule.getTable1Input1FeelObject() == null ? "" : nwRule.getTable1Input1FeelObject().getFormula()));
        }
        if (nwDecision.isTable1Input2Provided()) {
            rule.addChildElement(createCamundaInputEntry(model, nwRule.getTable1Input2FeelObject() == null ? "" : nwRule.getTable1Input2FeelObject().getFormula()));
        }
        if (nwDecision.isTable1Input3Provided()) {
            rule.addChildElement(createCamundaInputEntry(model, nwRule.getTable1Input3FeelObject() == null ? "" : nwRule.getTable1Input3FeelObject().getFormula()));
        }
        if (nwDecision.isTable1Input4Provided()) {
            rule.addChildElement(createCamundaInputEntry(model, nwRule.getTable1Input4FeelObject() == null ? "" : nwRule.getTable1Input4FeelObject().getFormula()));
        }

        // The output entry carries the rule index, which identifies the winning rule.
        rule.addChildElement(createCamundaOutputEntry(model, nwRuleIndex.toString()));

        return rule;
    }

    private static InputEntry createCamundaInputEntry(final DmnModelInstance model, final String feelExpression) {
        final Text text = model.newInstance(Text.class);
        text.setTextContent(feelExpression);
        final InputEntry inputEntry = model.newInstance(InputEntry.class);
        inputEntry.addChildElement(text);
        return inputEntry;
    }

    private static OutputEntry createCamundaOutputEntry(final DmnModelInstance model, final String outputContent) {
        final OutputEntry outputEntry = model.newInstance(OutputEntry.class);
        final Text text = model.newInstance(Text.class);
        text.setTextContent(outputContent);
        outputEntry.addChildElement(text);
        return outputEntry;
    }

    private static VariableMap createCamundaVariableMap(final Map<String, Object> systemValues, final Map<String, Document> driverDocsByTable, final Map<String, DataDictBuilder> dataItems) throws NwDecisionException {

        for (final Document driverDoc : driverDocsByTable.values()) {
            for (final Map.Entry<String, Object> entry : driverDoc.entrySet()) {

                final String fieldName = entry.getKey();
                final Object fieldValue = entry.getValue();

                // If the field value/type is null, skip it.
                if (fieldValue == null || dataItems.get(fieldName) == null || StringUtils.isEmpty(dataItems.get(fieldName).getType())) {
                    continue;
                }

                final DataItemType fieldType = DataItemType.getEnum(dataItems.get(fieldName).getType());

                // If this is a currency document rather than a number, convert it to the compatible number.
                if (fieldValue instanceof Document && fieldType == DataItemType.Currency) {

                    @SuppressWarnings("unchecked")
                    final Document currencyDocument = (Document) fieldValue;

                    final NwCurrencyObject currencyObject;
                    try {
                        currencyObject = NwDataUtils.documentToObject(NwCurrencyObject.class, currencyDocument);
                    } catch (NwSysDataUtilsException e) {
                        throw new NwDecisionException(e, ErrorCode.BAD_CURRENCY_FORMAT, fieldName, currencyDocument.toString());
                    }

                    driverDoc.put(fieldName, currencyObject.getValue());
                }
            }

            // Make sure that the driver document(s) contain keys for all data items of the corresponding BDM (i.e. data type).
            for (final String dataItem : dataItems.keySet()) {
                if (!driverDoc.containsKey(dataItem)) {
                    driverDoc.put(dataItem, null);
                }
            }

            // Workflow state fields are not allowed at the top level of a driver document.
            if (driverDoc.containsKey("WorkflowCurrentState") || driverDoc.containsKey("WorkflowCurrentStateType")) {
                throw new NwDecisionException(ErrorCode.WORKFLOW_FIELD_DETECTED_TOP_LEVEL);
            }
        }

        // Convert the system value data map to a Camunda-friendly (String, Object) form.
        Map<String, Object> systemValuesForCamunda = new HashMap<>();
        for (Map.Entry<String, Object> entry : systemValues.entrySet()) {
            systemValuesForCamunda.put(entry.getKey(), entry.getValue());
        }

        final VariableMap variables = Variables
                .createVariables()
                .putValue("$S", systemValuesForCamunda)
                .putValue("$F", driverDocsByTable);

        return variables;
    }

    /**
     * Each copy loses object identity with the original, and values are limited to what the JSON
     * form of the Document can represent.
     */
    private static Map<String, Document> createDeepCopyOfDriverDocs(final Map<String, Document> originalDriverDocs) {

        final Map<String, Document> newDriverDocs = new HashMap<>();

        for (final Map.Entry<String, Document> entry : originalDriverDocs.entrySet()) {
            // Round-trip through JSON to get an independent copy of each driver document.
            newDriverDocs.put(entry.getKey(), Document.parse(entry.getValue().toJson()));
        }

        return newDriverDocs;
    }

    private static <T extends ADecisionOutput> @Nullable T createDecisionOutputObject(
            final NwDecision nwDecision,
            final NwDecisionRule nwDecisionRule,
            final Map<String, Document> driverDocsByTable,
            final Class<T> decisionOutputType) throws NwDecisionException {

        // Update the first two output values in the driver document if specified.
        if (nwDecision.isTable1Output1Provided() && nwDecisionRule.getTable1Output1Value() != null) {
            final Object valueToSet = nwDecisionRule.getTable1Output1Value().getValue();
            // Outputs are written into the caller's original driver document, not the evaluation
            // copy, so later rules in this evaluation do not see them but the caller does.
            driverDocsByTable.get(nwDecision.getTable()).put(nwDecision.getTable1Output1(), valueToSet);
        }
        if (nwDecision.isTable1Output2Provided() && nwDecisionRule.getTable1Output2Value() != null) {
            final Object valueToSet = nwDecisionRule.getTable1Output2Value().getValue();
            driverDocsByTable.get(nwDecision.getTable()).put(nwDecision.getTable1Output2(), valueToSet);
        }

        // Return null if the rule does not specify an action.
        if (!nwDecisionRule.isActionSpecified()) {
            return null;
        }

        // Create the decision criteria of this rule.
        final Map<String, String> decisionCriteria = new HashMap<>();
        if (nwDecision.isSystemInput1Provided() && nwDecisionRule.getSystemInput1FeelObject() != null) {
            decisionCriteria.put("$S." + nwDecision.getSystemInput1(), nwDecisionRule.getSystemInput1FeelObject().getFormula());
        }
        if (nwDecision.isTable1Input1Provided() && nwDecisionRule.getTable1Input1FeelObject() != null) {
            decisionCriteria.put("$F." + nwDecision.getTable() + "." + nwDecision.getTable1Input1(), nwDecisionRule.getTable1Input1FeelObject().getFormula());
        }
        if (nwDecision.isTable1Input2Provided() && nwDecisionRule.getTable1Input2FeelObject() != null) {
            decisionCriteria.put("$F." + nwDecision.getTable() + "." + nwDecision.getTable1Input2(), nwDecisionRule.getTable1Input2FeelObject().getFormula());
        }
        if (nwDecision.isTable1Input3Provided() && nwDecisionRule.getTable1Input3FeelObject() != null) {
            decisionCriteria.put("$F." + nwDecision.getTable() + "." + nwDecision.getTable1Input3(), nwDecisionRule.getTable1Input3FeelObject().getFormula());
        }
        if (nwDecision.isTable1Input4Provided() && nwDecisionRule.getTable1Input4FeelObject() != null) {
            decisionCriteria.put("$F." + nwDecision.getTable() + "." + nwDecision.getTable1Input4(), nwDecisionRule.getTable1Input4FeelObject().getFormula());
        }

        // Create the correct type of decision output object, depending of the decision type.
        final DecisionRuleAction action = nwDecisionRule.getAction();
        switch (nwDecision.getType()) {
            case APPROVAL -> {
                String approvalGroupName;
                // Action details serve as a fallback approval group name when no group name is
                // set.
                if (StringUtils.isEmpty(nwDecisionRule.getApprovalGroupName()) && StringUtils.isNotEmpty(nwDecisionRule.getActionDetails())) {
                    approvalGroupName = nwDecisionRule.getActionDetails();
                } else {
                    approvalGroupName = nwDecisionRule.getApprovalGroupName();
                }
                return decisionOutputType.cast(new ApprovalDecisionOutput(action, approvalGroupName, decisionCriteria));
            }
            case GENERIC -> {
                return decisionOutputType.cast(new GenericDecisionOutput(action, nwDecisionRule.getLogicBlockName(), decisionCriteria));
            }
            case MESSAGING -> {
                return decisionOutputType.cast(new MessagingDecisionOutput(action, nwDecisionRule.getMessageTemplateName(), decisionCriteria));
            }
            case TEST -> {
                return decisionOutputType.cast(new TestDecisionOutput(action, nwDecisionRule.getActionDetails(), decisionCriteria));
            }
            case WORKFLOW -> {
                return decisionOutputType.cast(new WorkflowDecisionOutput(action, nwDecisionRule.getWorkflowTransitionKey(), decisionCriteria));
            }
            default -> {
                // Throw an exception if an unsupported decision type has been detected.
                throw new NwDecisionException(ErrorCode.INVALID_DECISION_TYPE_DETECTED, nwDecision.getType().toString());
            }
        }
    }

    /**
     * Queue logic blocks.
     *
     * @param nwContext Execution context
     * @param decisionOutputs List of decision outputs, possibly with action set to {@link DecisionRuleAction#QueueLogicBlock} which can include the attached Logic Block name.
     * @throws NwDecisionException
     */
    private static void queueLogicBlock(NwContext nwContext, List<GenericDecisionOutput> decisionOutputs) throws NwDecisionException {
        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE)) {
            for (GenericDecisionOutput output : decisionOutputs) {
                if (output.getAction() == DecisionRuleAction.QueueLogicBlock) {

                    String lbName = output.getLogicBlockName();

                    // Find the LB in DB and its TableSchema to be passed to LogicBlockInput.
                    NwDbQueryStatementLowLevelBuilder lbQuery = new NwDbQueryStatementLowLevelBuilder(nwContext, new AbstractMap.SimpleEntry<>("LogicBlocks", BdmType.TENANTCORE))
                            .setFilterCriteria(new Document("LogicBlock", lbName))
                            .setFieldTypeMap(Map.of("LogicBlock", NwDataFieldType.TEXT))
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

                    String tableSchema;
                    try (NwDbQueryResultSet lbResult = lbQuery.build().execute(nwDbConn)) {
                        if (!lbResult.hasNext()) {
                            throw new NwDecisionException(ErrorCode.LB_DOESNT_EXIST, lbName);
                        }
                        Document lbDoc = lbResult.next();
                        tableSchema = lbDoc.getString("TableSchema");
                    }

                    if (tableSchema == null) {
                        throw new NwDecisionException(ErrorCode.NO_TABLE_SCHEMA, lbName);
                    }

                    // Queued asynchronously, so any failure inside the logic block itself is not
                    // reported here.
                    LogicBlockService.getService().queueAsync(
                            nwContext,
                            new LogicBlockInputDefault.Builder().setInputRecordSchemaName(tableSchema).build(),
                            new LogicBlockServiceOptions(lbName)
                    );
                }
            }
        } catch (NwException ex) {
            throw new NwDecisionException(ex, ErrorCode.QUEUE_LOGIC_BLOCK_FAILED);
        }
    }
}
