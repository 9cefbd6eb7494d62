package net.sysaza.generationrules.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.generationrules.action.LogicBlockActionVariableDefinition;
import net.sysaza.generationrules.action.LogicBlockConditionalExpression;
import net.sysaza.generationrules.action.LogicBlockDisabledLogicAction;
import net.sysaza.generationrules.action.LogicBlockProcessedLogicAction;
import net.sysaza.generationrules.action.LogicBlockRegularQueryExpression;
import net.sysaza.generationrules.actionvalidation.validatableactions.ActionValidationHelpers;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Conditional;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Loop;
import net.sysaza.generationrules.buildercontracts.interfaces.CreatesFirstLevelObjectsVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.FirstLevelObjectInfo;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a logic block from its stored definition: walks its actions, numbering them in execution
 * order, reads their operands and expressions for validation, and writes the Java source of the
 * block, a MetadataDrivenLogicBlock subclass net.sysaza.br.&lt;logic block name&gt;.
 * <p>
 * STAND-IN: the generator of the product writes the code of each action type from the rule
 * snippets (resources snippets/br_*). This stand-in reads no snippets; the source it writes runs
 * the enabled actions in order through ExecutableAction.getAndRun, the runtime path of the
 * executable actions, after registering the components of each action's operands. An action type
 * that has no executable fails there with UNSUPPORTED_ACTION when it runs.
 */
public class LogicBlockBuilderMain {

    /** The LogicActions records by action ID, shared by all builders. */
    private static final Map<String, Document> LOGIC_ACTIONS = new ConcurrentHashMap<>();

    /** Actions only planner logic blocks use. */
    private static final Set<LogicActionID> PLANNER_ACTIONS = EnumSet.of(LogicActionID.ClearContextTable,
            LogicActionID.InsertToContextTable, LogicActionID.QueryContextTable, LogicActionID.QueryDataTable,
            LogicActionID.QueryEntityTable, LogicActionID.UpdateReturnValue, LogicActionID.UpdateScore);

    /** The longest text written as one string literal; longer texts are joined at run time. */
    private static final int LITERAL_CHUNK = 8000;

    /**
     * With neither flag set, building only numbers the actions and records the disabled ones.
     * Operands, created objects and source are skipped.
     */
    private boolean generateJavaSourceCode;
    private boolean validateLogicBlock;
    private String logicBlockName;
    private String tableSchemaName;
    private String hdHeaderTableSchema;
    private String hdDetailTableSchema;
    /**
     * Starts as "" and is kept non-null, because the getter promises a non-null archetype.
     */
    private String logicBlockArchetype = "";
    /**
     * TRANS is used when the block names no type or one LogicBlockType does not know.
     */
    private LogicBlockType logicBlockType = LogicBlockType.TRANS;
    private boolean handThrown;
    private boolean draftMode;
    /**
     * Set by |= and never reset. Like the action lists, it accumulates if buildRuleFromLogicBlock
     * is called again on the same builder, and action numbers continue from what is already held.
     */
    private boolean plannerLB;
    private String mainJavaClassSourceText;
    private final List<LogicBlockProcessedLogicAction> processedLogicActions = new ArrayList<>();
    private final List<LogicBlockDisabledLogicAction> disabledLogicActions = new ArrayList<>();
    private final List<LogicBlockValidationError> lbValidationErrors = new ArrayList<>();
    /**
     * Temporary table name mapped to the table it is shaped like. Filled only when validating.
     */
    private final Map<String, String> tempTables = new HashMap<>();
    /**
     * A later action creating the same doc source name replaces the earlier entry.
     */
    private final Map<String, DocumentScopeReference> documentScopeReferences = new HashMap<>();

    /**
     * A doc source created by an action of the block: its table and whether its records are kept
     * ("nate") or temporary ("temp").
     */
    public static final class DocumentScopeReference {
        /**
         * A table name, possibly one of the block's temporary tables.
         */
        private final String tableSchema;
        /**
         * Either "temp" or "nate", as set by registerCreatedObjects.
         */
        private final String persistenceType;

        DocumentScopeReference(String tableSchema, String persistenceType) {
            this.tableSchema = tableSchema;
            this.persistenceType = persistenceType;
        }

        public String getTableSchema() {
            return tableSchema;
        }

        public String getPersistenceType() {
            return persistenceType;
        }
    }

    /**
     * @param snippets the rule snippets; the stand-in does not read them
     * @param locale the locale of the user building the block
     */
    public LogicBlockBuilderMain(@Nullable Map<String, String> snippets, @Nullable Locale locale) {
        // The stand-in writes its source without snippets and reports no errors of its own.
    }

    /**
     * @return the LogicActions records by action ID, loaded by LogicBlockValidation
     */
    public static @NonNull Map<String, Document> getLogicActions() {
        // Returns the live shared map, not a copy. Changes, and clearLogicActions, affect every
        // builder on every thread.
        return LOGIC_ACTIONS;
    }

    public static void clearLogicActions() {
        LOGIC_ACTIONS.clear();
    }

    public void setGenerateJavaSourceCode(boolean generateJavaSourceCode) {
        this.generateJavaSourceCode = generateJavaSourceCode;
    }

    public void setValidateLogicBlock(boolean validateLogicBlock) {
        this.validateLogicBlock = validateLogicBlock;
    }

    /**
     * Builds the block. Operands, expressions and created doc sources are read when validating or
     * generating source; the source is written when generating.
     *
     * @param logicBlock the logic block record, or its LogicBlockData alone
     * @return this builder
     */
    public @NonNull LogicBlockBuilderMain buildRuleFromLogicBlock(@NonNull Document logicBlock) throws NwException {
        // Accepts the full record or LogicBlockData alone. The name, tables, archetype, type and
        // HandThrown are always read from the passed document, so with data alone they come out
        // null or defaulted unless the data holds them.
        final Document data = logicBlock.get("LogicBlockData") instanceof Document d ? d : logicBlock;
        logicBlockName = logicBlock.getString("LogicBlock");
        tableSchemaName = logicBlock.getString("TableSchema");
        hdHeaderTableSchema = logicBlock.getString("HDHeaderTableSchema");
        hdDetailTableSchema = logicBlock.getString("HDDetailTableSchema");
        // Objects.toString keeps the archetype "" when the key is missing.
        logicBlockArchetype = Objects.toString(logicBlock.getString("LogicBlockArchetype"), "");
        // Falls back to TRANS when getEnum yields null.
        logicBlockType = Objects.requireNonNullElse(LogicBlockType.getEnum(logicBlock.getString("BlockType")), LogicBlockType.TRANS);
        // A missing flag reads as false; a non-boolean value throws ClassCastException.
        handThrown = logicBlock.getBoolean("HandThrown", false);
        // Read from the data document, unlike HandThrown, which comes from the record.
        draftMode = data.getBoolean("draftMode", false);
        // Top-level actions start at level 1 with parent -1 on the true path. writeSource relies
        // on parent -1 to find the top-level calls.
        processActions(data.getList("LogicBlockActions", Document.class, List.of()), 1, -1, true);
        if (generateJavaSourceCode) {
            // Runs after every action is numbered and its operands read, because writeSource only
            // walks processedLogicActions.
            mainJavaClassSourceText = writeSource();
        }
        return this;
    }

    /**
     * Numbers the actions of a list and of everything nested in their enabled actions.
     */
    private void processActions(List<Document> actions, int levelNo, int parentActionNumber, boolean truePath) throws NwException {
        // seqNo is the position in the stored list and also counts entries skipped for lacking
        // logicInstance, so sequence numbers can have gaps.
        for (int seqNo = 0; seqNo < actions.size(); seqNo++) {
            final Document instance = actions.get(seqNo).get("logicInstance", Document.class);
            if (instance == null) {
                continue;
            }
            // Numbers count enabled and disabled actions together and are taken before the nested
            // lists are walked, giving depth-first pre-order. For example, [A{true:[B]}, C]
            // numbers A 0, B 1, C 2.
            final int actionNumber = processedLogicActions.size() + disabledLogicActions.size();
            final String actionID = instance.getString("LogicActionId");
            // An unknown ID gives a null type and a null subtype. The action is still recorded,
            // not rejected.
            final LogicActionID id = EnumUtils.getEnum(LogicActionID.class, actionID);
            final String subType = id == null ? null : id.getContractClass().getSimpleName();
            final String guid = instance.getString("guid");
            // The nested lists of a disabled action are not walked, so its children get no number
            // and appear in neither list.
            if (instance.getBoolean("disabled", false)) {
                final LogicBlockDisabledLogicAction disabled = new LogicBlockDisabledLogicAction(subType, levelNo, seqNo,
                        parentActionNumber, actionNumber, truePath, instance, guid);
                disabled.setLogicActionId(actionID);
                disabledLogicActions.add(disabled);
                continue;
            }
            final LogicBlockProcessedLogicAction pla = new LogicBlockProcessedLogicAction(subType, levelNo, seqNo,
                    parentActionNumber, actionNumber, truePath, instance, guid);
            pla.setLogicActionId(actionID);
            if (id == LogicActionID.CustomizeLB) {
                pla.setCustomizeLBId(instance.getString("customizeId"));
                // A missing customizeInputs reads as an empty document, leaving the doc sources
                // and variables null.
                final Document customizeInputs = instance.get("customizeInputs", new Document());
                pla.setCustomizeDSNs(customizeInputs.get("docSources", Document.class));
                pla.setCustomizeVariables(customizeInputs.get("variables", Document.class));
            }
            // EnumSet.contains(null) is false, so an unknown ID never marks the block as a planner
            // block.
            plannerLB |= PLANNER_ACTIONS.contains(id);
            if (validateLogicBlock || generateJavaSourceCode) {
                readOperands(pla, id);
            }
            // Created objects are read only for known IDs and only when validating.
            if (validateLogicBlock && id != null) {
                registerCreatedObjects(instance);
            }
            // Added before its children are walked, so list order matches number order.
            processedLogicActions.add(pla);
            // The true list is numbered before the false list. Both sit one level deeper, under
            // this action's number.
            processActions(instance.getList("logicInstanceTrue", Document.class, List.of()), levelNo + 1, actionNumber, true);
            processActions(instance.getList("logicInstanceFalse", Document.class, List.of()), levelNo + 1, actionNumber, false);
        }
    }

    /**
     * Reads the operands (inputs "i", outputs "o", insert inputs, the values an expression compares
     * and single operands such as a message's data item) and the expressions of an action. The
     * inputs and outputs of an assignment take each other's data type when theirs is missing, as
     * the assignment does when it runs.
     */
    private static void readOperands(LogicBlockProcessedLogicAction pla, @Nullable LogicActionID id) throws NwException {
        final Document instance = Objects.requireNonNull(pla.getLogicActionInstance());
        // Identity keys, because Document.equals compares contents. Two identical input documents
        // would share one key in a HashMap, and the AssignValue pairing would find the wrong
        // definition.
        final Map<Document, LogicBlockActionVariableDefinition> definitions = new IdentityHashMap<>();
        for (Map.Entry<String, Object> entry : instance.entrySet()) {
            final String key = entry.getKey();
            // A list value is walked item by item and a single value becomes a one-item list.
            // Items that are not documents are ignored.
            final List<?> values = entry.getValue() instanceof List<?> list ? list : Collections.singletonList(entry.getValue());
            for (Object value : values) {
                if (!(value instanceof Document doc)) {
                    continue;
                }
                if ("logicExpression".equals(key)) {
                    final LogicBlockConditionalExpression expression;
                    // Only Conditional and Loop expressions are conditions. Every other action, an
                    // unknown one included, reads its expressions as query expressions.
                    if (id != null && (id.getContractClass() == Conditional.class || id.getContractClass() == Loop.class)) {
                        expression = NwDataUtils.documentToObject(LogicBlockConditionalExpression.class, doc);
                        pla.getConditionalExpressions().add(expression);
                        // A condition compares two operands; a fetch compares a field of its table.
                        addOperand(pla, expression.getOperand(), null);
                    } else {
                        final LogicBlockRegularQueryExpression regular = NwDataUtils.documentToObject(LogicBlockRegularQueryExpression.class, doc);
                        pla.getRegularQueryExpressions().add(regular);
                        expression = regular;
                    }
                    // Both kinds of expression contribute their compare-to operand.
                    addOperand(pla, expression.getCompareToOperand(), null);
                } else if ("logicInsertInputs".equals(key)) {
                    // An insert input becomes its value-side operand; the target field itself is
                    // not registered.
                    addOperand(pla, NwDataUtils.documentToObject(LogicInsertInputs.class, doc).logicInsertInputToLBAVC(), null);
                } else if (doc.containsKey("ValueType")) {
                    // "i" for inputs, "o" for outputs, null for single operands under any other
                    // key.
                    final String varType = "logicInstanceInputs".equals(key) ? "i" : "logicInstanceOutputs".equals(key) ? "o" : null;
                    // Keyed by the stored document objects, which getList below returns again, so
                    // the identity lookups match.
                    definitions.put(doc, addOperand(pla, NwDataUtils.documentToObject(LogicBlockActionVariableContract.class, doc), varType));
                }
            }
        }
        if (id == LogicActionID.AssignValue) {
            // Inputs and outputs pair by their position in the stored lists, empty inputs included.
            final List<Document> inputs = instance.getList("logicInstanceInputs", Document.class, List.of());
            final List<Document> outputs = instance.getList("logicInstanceOutputs", Document.class, List.of());
            // Pairs only up to the shorter list; extra inputs or outputs keep their own types.
            for (int i = 0; i < Math.min(inputs.size(), outputs.size()); i++) {
                final LogicBlockActionVariableDefinition input = definitions.get(inputs.get(i));
                final LogicBlockActionVariableDefinition output = definitions.get(outputs.get(i));
                // Skips a pair whose input or output was empty, since addOperand gave null for it.
                if (input == null || output == null) {
                    continue;
                }
                // The output takes the input's type first. When both have one nothing changes, and
                // when neither does both stay empty. For example, input "Number" with output ""
                // sets the output to "Number".
                if (StringUtils.isEmpty(output.getDataType())) {
                    output.setDataType(input.getDataType());
                } else if (StringUtils.isEmpty(input.getDataType())) {
                    input.setDataType(output.getDataType());
                }
            }
        }
    }

    /**
     * @return the operand added, null for an empty one
     */
    private static @Nullable LogicBlockActionVariableDefinition addOperand(LogicBlockProcessedLogicAction pla,
            LogicBlockActionVariableContract contract, @Nullable String varType) {
        // An empty operand gets no definition and null is returned, so callers must allow null.
        if (ActionValidationHelpers.isEmpty(contract)) {
            return null;
        }
        final LogicBlockActionVariableDefinition definition = new LogicBlockActionVariableDefinition(contract, varType);
        pla.getVariableDefinitions().add(definition);
        return definition;
    }

    /**
     * Records the temporary tables and doc sources an action creates.
     */
    private void registerCreatedObjects(Document instance) throws NwException {
        // A shallow copy without the nested lists, so only this action's own objects are read. The
        // nested actions register theirs when walked, and the stored instance keeps its lists for
        // actionJson.
        final Document action = new Document(instance);
        action.remove("logicInstanceTrue");
        action.remove("logicInstanceFalse");
        final LBActionContractBase contract = NwDataUtils.documentToObject(LBActionContractBase.class, action);
        // Order matters: a temporary table registered by this or an earlier action lets a later
        // doc source over it be marked "temp".
        for (Pair<FirstLevelObjectInfo, String> created : contract.accept(CreatesFirstLevelObjectsVisitor.getInstance()).get()) {
            final String table = created.getRight();
            if (created.getLeft().getType() == FirstLevelObjectInfo.FirstLevelObjectType.TEMP_TABLE) {
                tempTables.put(created.getLeft().getName(), table);
            } else {
                // "temp" when the table is a temporary table created earlier or its name contains
                // "(temporary table)"; otherwise "nate".
                final boolean temp = tempTables.containsKey(table) || StringUtils.contains(table, "(temporary table)");
                documentScopeReferences.put(created.getLeft().getName(), new DocumentScopeReference(table, temp ? "temp" : "nate"));
            }
        }
    }

    /**
     * Writes the block's class: each enabled action becomes a method that registers the
     * components of its operands and runs the action; nested actions are registered as runnables
     * by guid for the action holding them, top level ones run in order.
     */
    private String writeSource() {
        final StringBuilder execute = new StringBuilder();
        final StringBuilder methods = new StringBuilder();
        // The lbdriver doc source is always registered over the input record. With no TableSchema
        // its table name is the literal null.
        execute.append("        final Document driver = lbInput.getInputRecordData();\n")
                .append("        dsnProvider.putDSN(\"lbdriver\", new LogicBlockDSNDocument(").append(literal(tableSchemaName))
                .append(", \"lbdriver\", driver));\n");
        // The same driver document is registered a second time under the table name, so both names
        // see the same record.
        if (tableSchemaName != null) {
            execute.append("        dsnProvider.putDSN(").append(literal(tableSchemaName)).append(", new LogicBlockDSNDocument(")
                    .append(literal(tableSchemaName)).append(", ").append(literal(tableSchemaName)).append(", driver));\n");
        }
        final StringBuilder topLevelCalls = new StringBuilder();
        for (LogicBlockProcessedLogicAction pla : processedLogicActions) {
            final int number = pla.getActionNumber();
            // Parent -1 marks a top-level action, called directly in number order. Nested actions
            // with a guid are reached through runnableActionMap by that guid.
            if (pla.getParentActionNumber() == -1) {
                topLevelCalls.append("        action").append(number).append("();\n");
            } else if (pla.getGuid() != null) {
                // The runnable registrations are emitted into execute before the top-level calls,
                // so they exist before any action runs.
                execute.append("        runnableActionMap.put(").append(literal(pla.getGuid())).append(", this::action").append(number).append(");\n");
            }
            // Methods are named action<number>, which stays unique because numbers are unique
            // within one build.
            methods.append("\n    private void action").append(number).append("() throws NwException {\n")
                    .append("        checkForCanceled();\n")
                    .append("        beginAction(getName(), ").append(number).append(");\n");
            // Components are registered before the action runs. The generated component method
            // registers a name only once, so a name shared by several actions keeps its first
            // definition.
            for (LogicBlockActionVariableDefinition operand : pla.getVariableDefinitions()) {
                methods.append("        ").append(component(operand)).append(";\n");
            }
            // The action's definition is embedded as JSON text, and literal splits it when it is
            // long.
            methods.append("        ExecutableAction.getAndRun(this, ").append(literal(actionJson(pla.getLogicActionInstance()))).append(");\n")
                    .append("        endAction(getName(), ").append(number).append(");\n")
                    .append("    }\n");
        }
        // logicBlockName goes into the source unescaped as the class and constructor name, so it
        // must be a valid Java identifier.
        return "package net.sysaza.br;\n\n"
                + "import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;\n"
                + "import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;\n"
                + "import net.sysaza.logicblocks.components.Component;\n"
                + "import net.sysaza.logicblocks.executableactions.ExecutableAction;\n"
                + "import net.sysaza.logicblocks.lbcaller.LogicBlockInput;\n"
                + "import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;\n"
                + "import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;\n"
                + "import net.sysaza.utilities.exceptions.NwException;\n\n"
                + "import org.bson.Document;\n\n"
                + "/** Logic block " + StringEscapeUtils.escapeJava(logicBlockName) + ", built by the LogicBlockBuilderMain stand-in. */\n"
                + "public class " + logicBlockName + " extends MetadataDrivenLogicBlock {\n\n"
                + "    public " + logicBlockName + "() {\n"
                + "        lbType = " + literal(logicBlockType.name()) + ";\n"
                + "    }\n\n"
                + "    @Override\n"
                + "    public LogicBlockOutput execute(LogicBlockInput lbInput) throws NwException {\n"
                + execute
                + topLevelCalls
                + "        return new LogicBlockOutputDefault.Builder()\n"
                + "                .setOutputRecordData(dsnProvider.getDocumentDSN(\"lbdriver\").getDataDocument())\n"
                + "                .setErrorMessages(logicBlockMessageListProvider.getMessageList(\"currentLB\"))\n"
                + "                .setUIHints(uiHints)\n"
                + "                .build();\n"
                + "    }\n"
                + methods
                + "\n    private Component component(String name, String valueType, String value, String dataType,\n"
                + "                                String valueSubType, String docSourceName, String lookupType, Component nestedInput) {\n"
                + "        if (!componentProvider.containsComponent(name)) {\n"
                + "            componentProvider.putComponent(name, new Component.Builder().setValueType(valueType).setValue(value)\n"
                + "                    .setDatatype(dataType).setValueSubType(valueSubType).setDocSourceName(docSourceName)\n"
                + "                    .setLookupType(lookupType).setName(value).setNestedInput(nestedInput)\n"
                + "                    .setDataItemName(\"Field\".equals(valueType) ? value : null)\n"
                + "                    .build(getNwContext(), dsnProvider, componentProvider));\n"
                + "        }\n"
                + "        return componentProvider.getComponent(name);\n"
                + "    }\n"
                + "}\n";
    }

    /**
     * The call registering an operand's component under its instance name, its nested input first.
     */
    private static String component(LogicBlockActionVariableDefinition operand) {
        // The instance name is unescaped before literal escapes it again, so escape sequences in
        // the stored name reach the runtime as the characters they stand for. The nested input's
        // call is an argument, so it registers before the outer component.
        return "component(" + literal(StringEscapeUtils.unescapeJava(operand.getInstanceName())) + ", "
                + literal(operand.getValueType()) + ", " + literal(operand.getValueText()) + ", "
                + literal(operand.getDataType()) + ", " + literal(operand.getDataSubType()) + ", "
                + literal(operand.getDocSourceName()) + ", " + literal(operand.getLookupType()) + ", "
                + (operand.getNestedInput() == null ? "null" : component(operand.getNestedInput())) + ")";
    }

    /**
     * The action's definition as it runs: the actions nested in it keep only what finds their
     * runnables (ID, guid, disabled flag), since they run from their own methods.
     */
    private static String actionJson(Document instance) {
        // Entries without a logicInstance are kept as they are. Nested actions keep only ID, guid
        // and disabled, with disabled defaulting to false.
        final Document action = new Document(instance);
        for (String path : List.of("logicInstanceTrue", "logicInstanceFalse")) {
            final List<Document> nested = new ArrayList<>();
            for (Document entry : instance.getList(path, Document.class, List.of())) {
                final Document nestedInstance = entry.get("logicInstance", Document.class);
                nested.add(nestedInstance == null ? entry : new Document("logicInstance",
                        new Document("LogicActionId", nestedInstance.get("LogicActionId"))
                                .append("guid", nestedInstance.get("guid"))
                                .append("disabled", nestedInstance.getBoolean("disabled", false))));
            }
            // Only lists the definition already holds are replaced, so a missing list is not added
            // as an empty one.
            if (action.containsKey(path)) {
                action.put(path, nested);
            }
        }
        return action.toJson();
    }

    /**
     * A Java expression for the text: null, a string literal, or for long texts a join of literals,
     * since one literal holds at most 64 KB.
     */
    private static String literal(@Nullable String text) {
        // Gives the Java literal null, not the text "null".
        if (text == null) {
            return "null";
        }
        if (text.length() <= LITERAL_CHUNK) {
            return "\"" + StringEscapeUtils.escapeJava(text) + "\"";
        }
        final StringBuilder join = new StringBuilder("String.join(\"\"");
        // For example, 20000 characters become three literals covering 0–8000, 8000–16000 and
        // 16000–20000.
        for (int start = 0; start < text.length(); start += LITERAL_CHUNK) {
            join.append(", ").append(literal(text.substring(start, Math.min(text.length(), start + LITERAL_CHUNK))));
        }
        return join.append(")").toString();
    }

    public @Nullable String getMainJavaClassSourceText() {
        return mainJavaClassSourceText;
    }

    public @Nullable String getLogicBlockName() {
        return logicBlockName;
    }

    public @Nullable String getTableSchemaName() {
        return tableSchemaName;
    }

    public @Nullable String getHdHeaderTableSchema() {
        return hdHeaderTableSchema;
    }

    public @Nullable String getHdDetailTableSchema() {
        return hdDetailTableSchema;
    }

    /**
     * @return the archetype ("single", "hd"), empty when the block names none
     */
    public @NonNull String getLogicBlockArchetype() {
        return logicBlockArchetype;
    }

    public @NonNull LogicBlockType getLogicBlockType() {
        return logicBlockType;
    }

    public boolean isHandThrown() {
        return handThrown;
    }

    public boolean getLogicBlockDraftMode() {
        return draftMode;
    }

    /**
     * @return whether the block uses planner actions
     */
    public boolean isPlannerLB() {
        return plannerLB;
    }

    public @NonNull List<LogicBlockProcessedLogicAction> getProcessedLogicActions() {
        // Returns the live list; changes made by callers show in later source writing.
        return processedLogicActions;
    }

    public @NonNull List<LogicBlockDisabledLogicAction> getDisabledLogicActions() {
        return disabledLogicActions;
    }

    /**
     * @return a new list of all actions, enabled and disabled
     */
    public @NonNull List<LogicBlockProcessedLogicAction> getProcessedAndDisabledLogicActions() {
        // Enabled actions come first, then disabled ones. The combined list is not in number
        // order.
        final List<LogicBlockProcessedLogicAction> actions = new ArrayList<>(processedLogicActions);
        actions.addAll(disabledLogicActions);
        return actions;
    }

    public @NonNull List<LogicBlockValidationError> getLbValidationErrors() {
        return lbValidationErrors;
    }

    /**
     * @return the table a temporary table created by the block is shaped like, null when the name
     *         is no such temporary table; filled when validating
     */
    public @Nullable String getTempTableInfo(@Nullable String tempTableName) {
        // A null or unknown name gives null.
        return tempTables.get(tempTableName);
    }

    /**
     * @return the doc sources created by the block's actions, by name; filled when validating
     */
    public @NonNull Map<String, DocumentScopeReference> getDocumentScopeReferences() {
        return documentScopeReferences;
    }
}
