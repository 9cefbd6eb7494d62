/*
 * Validates a logic block document. Some checks throw on the first failure, and others collect
 * errors for display. validateLogicBlock first rejects asynchronous or new-transaction blocks on
 * header-detail tables. It then runs the block builder in validation-only mode, the data-transform
 * validator and a block-type check on every action. Next it walks the builder's processed actions
 * in function-number order, registering each data source name and variable as an action creates it
 * and flagging unknown references, duplicates and clashes between the two namespaces. Collected
 * errors are appended to a localized summary and attached to the document as interface hints,
 * using action definitions from a static cache keyed by action id.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.logicblocks.logicblockvalidationenums.LogicBlockValidationMessage;
import net.sysaza.generationrules.action.LogicBlockActionVariableDefinition;
import net.sysaza.generationrules.action.LogicBlockConditionalExpression;
import net.sysaza.generationrules.action.LogicBlockProcessedLogicAction;
import net.sysaza.generationrules.action.LogicBlockRegularQueryExpression;
import net.sysaza.generationrules.actiontype.exception.NwAppLBGenerationException;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.generationrules.main.LogicBlockValidationError;
import net.sysaza.logicblocks.datatransform.DataTransformValidator;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.logicblocks.specializations.LocalizationValidation;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Callers construct an instance, call validateLogicBlock, then read hasErrors,
 * getFinalErrorMessage or getLbValidationErrors; the getters only reflect what a
 * validateLogicBlock call has gathered.
 */
public class LogicBlockValidation {

    /**
     * Starts as an empty list and is replaced by the builder's own error list during validation,
     * and later checks add to that list; a draft-mode block returns before the replacement and
     * keeps this empty list.
     */
    private List<LogicBlockValidationError> lbValidationErrors = new ArrayList<>();
    /**
     * Begins with the localized final-error header, and validateLogicBlock appends one line per
     * collected error.
     */
    private final StringBuilder finalErrorMessage;
    /**
     * Maps each data source name in scope to the number of the action that created it, or -1 for
     * names standing for the driver document; it is never cleared, so an instance carries these
     * names from one validateLogicBlock call to the next.
     */
    private final Map<String, Integer> validDSNs = new HashMap<>();
    /**
     * Maps each variable name in scope to the action number that first defined it, or -1 for
     * planner placeholders; any name found here counts as defined for later references.
     */
    private final Map<String, Integer> validVariables = new HashMap<>();
    /**
     * Action definitions keyed by action id, assigned from the builder's static cache inside
     * validateLogicBlock; the private checks read it and rely on that assignment having happened.
     */
    private Map<String, Document> logicActions;

    /**
     * Sorted in place by function number before the name checks walk it.
     */
    private List<LogicBlockProcessedLogicAction> processedLogicActions = new ArrayList<>();

    public LogicBlockValidation(NwContext nwCtx) throws NwException {
        // The header is localized with the caller's locale and takes no arguments.
        finalErrorMessage = new StringBuilder(NwSysLBRunTimeException.ErrorCode.FINAL_ERROR_MSG.getErrorMessage(nwCtx.getLocale(), new String[] {}));
        // Loads with the system context rather than the caller's, and only queries when the shared
        // cache is empty.
        loadLogicActionValidationCache(NwSystemContext.getSysCtx());
    }

    /**
     * Runs the checks in a fixed order: the table-type rule, localization, a validation-only
     * build, data-transform checks, the block-type check per action, then the name checks that
     * need the builder's processed actions and errors. On success it modifies the caller's
     * document by writing the hints list into it when errors were found.
     */
    public void validateLogicBlock(NwContext nwCtx, Document logicBlockDoc) throws NwException {
        // Async blocks and blocks requiring a new transaction may not run on HD tables
        if (LogicBlockType.getEnum(logicBlockDoc.getString("BlockType")) == LogicBlockType.BACK || logicBlockDoc.getBoolean("LbRequireNewTxn", false)) {
            // The table type is only looked up in the two restricted cases, so other blocks skip
            // the schema lookup.
            BdmProcessor getTableInfo = BdmProcessor.createBdmProcessor(nwCtx, logicBlockDoc.getString("TableSchema"));
            if (getTableInfo.getTableType() == NwTableType.HeaderDetail) {
                // The block type is read again to pick the error code, so a block that is both
                // asynchronous and needs a new transaction gets the asynchronous code.
                if ( LogicBlockType.getEnum(logicBlockDoc.getString("BlockType")) == LogicBlockType.BACK) {
                    throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.LB_ASYNC_ON_HD);
                } else { 
                    throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.LB_NEWDB_TRANSACTION_ON_HD);
                }
            }
        }

        LocalizationValidation.validateLocalization(nwCtx, logicBlockDoc);

        // Configured to validate only: no Java source is produced, and the builder records
        // validation errors that are read back further down.
        LogicBlockBuilderMain lbbMain = new LogicBlockBuilderMain(null , nwCtx.getLocale());
        lbbMain.setGenerateJavaSourceCode(false);
        lbbMain.setValidateLogicBlock(true);
        // Read after the constructor has filled the shared cache, so the lookups by action id
        // below see the LogicActions rows.
        logicActions = LogicBlockBuilderMain.getLogicActions();
        // The SVO feature is enabled only for the build, and try-with-resources removes the local
        // setting even if the build throws.
        try (OptInUtility.RemoveLocalContext ignore = OptInUtility.setFeature(nwCtx, "SVO")) {
            lbbMain.buildRuleFromLogicBlock(logicBlockDoc);
        }
        if (lbbMain.getLogicBlockDraftMode())
            return; // Draft mode skips the remaining validation

        // The same document is also mapped to a LogicBlock object, which the data-transform
        // validator receives together with the builder's results.
        LogicBlock logicBlock = NwDataUtils.documentToObject(LogicBlock.class, logicBlockDoc);
        DataTransformValidator.validateLogicBlock(nwCtx, logicBlock, lbbMain);

        // Throws on the first action that is unknown or not allowed for this block type, so the
        // name checks below only run when every action passed.
        validateActionsValidForBlockType(nwCtx, lbbMain);

        // This adds a placeholder "dsn" that represents the driver document of the process
        if (lbbMain.getLogicBlockArchetype().equalsIgnoreCase("hd")) {
            if (lbbMain.getHdDetailTableSchema() != null) {
                validDSNs.put(lbbMain.getHdDetailTableSchema(), -1);
            }
            if (lbbMain.getHdHeaderTableSchema() != null) {
                validDSNs.put(lbbMain.getHdHeaderTableSchema(), -1);
            }
        } else {
            validDSNs.put("lbdriver", -1);
            if (lbbMain.getTableSchemaName() != null) {
                validDSNs.put(lbbMain.getTableSchemaName(), -1);
            }
        }

        // Planner logic blocks are called with placeholders for the following variables
        if (lbbMain.isPlannerLB()) {
            // Stored with -1, so a planner block that defines a variable with one of these names
            // gets a duplicate error.
            validVariables.put("planningVariableValue", -1);
            validVariables.put("planningVariableName", -1);
            validVariables.put("shadowVariableName", -1);
            validVariables.put("planningEntityId", -1);
            validVariables.put("logicBlockRole", -1);
        }

        // Both lists come from the builder, and the name checks add to the builder's error list
        // instead of keeping a separate one.
        processedLogicActions = lbbMain.getProcessedLogicActions();
        lbValidationErrors = lbbMain.getLbValidationErrors();
        // Relies on the names seeded above; a reference to anything neither seeded nor created
        // earlier is reported.
        validateLogicBlockVariablesAndDSNs(nwCtx);

        List<Document> lbUIValidationErrors = new ArrayList<>();
        // Each error adds one text line to the final message and one hint document; when there are
        // no errors the hints key is not written at all.
        if (!lbValidationErrors.isEmpty()) {
            for (LogicBlockValidationError lbValidationError : lbValidationErrors) {
                finalErrorMessage.append(lbValidationError.getValidationErrorText()).append("\n");
                lbUIValidationErrors.add(lbValidationError.getLogicBlockValidationErrorDoc());
            }
            logicBlockDoc.put("LogicBlockValidationUserInterfaceHints", lbUIValidationErrors);
        }
    }
    // Walks the processed logic actions and makes sure that the dsn and variable references are valid
    private void validateLogicBlockVariablesAndDSNs(NwContext nwCtx) {
        // Sorting by function number sets the order in which names come into scope, so a reference
        // to a name created by an action sorted later is reported as missing.
        processedLogicActions.sort(new LogicBlockProcessedLogicAction.SortByFunctionNo());
        for (LogicBlockProcessedLogicAction pla : processedLogicActions) {
            // New data source names are registered before any reference of this action is checked,
            // and new variables are registered inside the variable-definition check before the
            // conditional, query and insert-input checks, so an action's own new names count as
            // defined.
            addNewDSNs(nwCtx, pla);
            final Locale ctxLocale = nwCtx.getLocale();
            validateDSNVariableDefinitions(pla, ctxLocale);
            validateDSNConditionalExpressions(pla, ctxLocale);
            validateDSNQueryExpressions(pla, ctxLocale);

            validateVariableVariableDefinitions(nwCtx, pla);
            validateVariableConditionalExpressions(pla, ctxLocale);
            validateVariableQueryExpressions(pla, ctxLocale);
            validateVariableLogicInsertInputs(pla, ctxLocale);
        }
    }

    /**
     * Only actions whose cached definition has an ActionValidation document with a
     * NewDSNValidation key create a name. The first action to use a name records its number, and a
     * later one is a duplicate unless it is one of the four types allowed to reuse names. Either
     * way the name is then checked against the variables. Actions without an instance, id, cached
     * definition or non-empty name are skipped.
     */
    private void addNewDSNs(NwContext nwCtx, LogicBlockProcessedLogicAction pla) {
        Document logicInstance = pla.getLogicActionInstance();
        if (logicInstance != null) {
            String logicInstanceId = logicInstance.getString("LogicActionId");

            if (logicInstanceId != null && logicActions.get(logicInstanceId) != null) {
                Document logicActionValidation = logicActions.get(logicInstanceId).getDocument("ActionValidation");
                if (logicActionValidation != null && logicActionValidation.containsKey("NewDSNValidation")) {
                    String docSourceName = pla.getDocSourceName();
                    if (docSourceName != null && !docSourceName.isEmpty()) {
                        if (!validDSNs.containsKey(docSourceName)) {
                            validDSNs.put(docSourceName, pla.getActionNumber());
                        } else {
                            // For a driver-document name the stored value, and so this text, is
                            // -1.
                            String duplicateActionNumber = String.valueOf(validDSNs.get(docSourceName));
                            // insert, query hd, loop temp list and assert message actions may reuse a data source name
                            if ((!logicInstanceId.equalsIgnoreCase(LogicActionID.Insert.getActionID()) && (!logicInstanceId.equalsIgnoreCase(LogicActionID.QueryHeaderDetail.getActionID())) && (!logicInstanceId.equalsIgnoreCase(LogicActionID.LoopTempList.getActionID())) && (!logicInstanceId.equalsIgnoreCase(LogicActionID.AssertMessage.getActionID())))) {
                            String logicActionName = getLogicActionName(pla);
                            lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.DUPLICATE, logicActionName, pla.getActionNumber(), "Name", nwCtx.getLocale())
                                    .failedPropertyName(docSourceName)
                                    .additionalErrorMessage(LogicBlockValidationMessage.VAR_NAME_DUPLICATE_OF_CREATED_DSN_NAME.getErrorMessage(nwCtx.getLocale(), new String[] { duplicateActionNumber }))
                                    .build());
                            }
                        }
                        // Runs for first and repeated uses alike, which catches a data source name
                        // that reuses a variable defined by an earlier action.
                        validateDsnNameNotDuplicateOfVariableName(nwCtx, pla, docSourceName);
                    }
                }
            }
        }
    }

    /**
     * docSourceName is always in validDSNs when this runs, because addNewDSNs has just stored it
     * or found it there, so the message gets the number of the action that first created the data
     * source and never null.
     */
    private void validateDsnNameNotDuplicateOfVariableName(NwContext nwCtx, LogicBlockProcessedLogicAction pla, String docSourceName) {
        if (validVariables.containsKey(docSourceName)) {
            lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.DUPLICATE, getLogicActionName(pla), pla.getActionNumber(), "Name", nwCtx.getLocale())
                    .failedPropertyName(docSourceName)
                    .additionalErrorMessage(LogicBlockValidationMessage.DSN_NAME_DUPLICATE_OF_VARIABLE_NAME.getErrorMessage(nwCtx.getLocale(), new String[] { validDSNs.get(docSourceName).toString() }))
                    .build());
        }
    }

    // Make sure any references to Query Expressions refer to dsn's before field is referenced
    private void validateDSNQueryExpressions(LogicBlockProcessedLogicAction pla, Locale locale) {
        // The index counts only expressions whose compare-to type is field; with types value,
        // field, field the second field comparison gets index 1.
        int counter = 0;
        for (LogicBlockRegularQueryExpression queryExpression : pla.getRegularQueryExpressions()) {
            if ((queryExpression != null) && (StringUtils.equalsIgnoreCase(queryExpression.getCompareToValueType(), "field"))) {
                // A compare value referring to the same dsn as the value needs no check
                if (!StringUtils.equalsIgnoreCase(queryExpression.getDocSourceName(), queryExpression.getCompareToDocSourceName())) {

                    // check to see if the dsn created by the action was set
                    if (!validDSNs.containsKey(queryExpression.getCompareToDocSourceName())) {
                        // Also reached when the compare-to name is null but the value's name is
                        // not, since a null key is never stored in validDSNs.
                        final String logicActionName = getLogicActionName(pla);
                        lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "Name", locale)
                                .failedPropertyName(queryExpression.getCompareToDocSourceName())
                                .actionSection("RHS")
                                .actionSectionIndex(counter)
                                .build());
                    }
                }
                counter++;
            }
        }
    }

    /**
     * Checks both sides of each conditional expression typed field. An unknown compare-to name is
     * MISSING on the RHS, and an unknown value name is INVALID_DSN on the LHS, so one expression
     * can yield two errors; null or empty names are skipped.
     */
    private void validateDSNConditionalExpressions(LogicBlockProcessedLogicAction pla, Locale locale) {
        int counter = 0;
        for (LogicBlockConditionalExpression conditionalExpression : pla.getConditionalExpressions()) {
            if (conditionalExpression != null) {
                // For a field type compare value
                if (conditionalExpression.getCompareToValueType() != null) {
                    if (conditionalExpression.getCompareToValueType().equalsIgnoreCase("field") && conditionalExpression.getCompareToDocSourceName() != null && !conditionalExpression.getCompareToDocSourceName().isEmpty()) {
                        if (!validDSNs.containsKey(conditionalExpression.getCompareToDocSourceName())) {
                            final String logicActionName = getLogicActionName(pla);
                            lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "Name", locale)
                                    .failedPropertyName(conditionalExpression.getCompareToDocSourceName())
                                    .actionSection("RHS")
                                    .actionSectionIndex(counter)
                                    .build());
                        }
                    }
                }
                // For a field type value
                if (conditionalExpression.getValueType() != null) {
                    if (conditionalExpression.getValueType().equalsIgnoreCase("field") && conditionalExpression.getDocSourceName() != null && !conditionalExpression.getDocSourceName().isEmpty()) {
                        // check to see if the dsn created by the action was set
                        if (!validDSNs.containsKey(conditionalExpression.getDocSourceName())) {
                            final String logicActionName = getLogicActionName(pla);
                            lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.INVALID_DSN, logicActionName, pla.getActionNumber(), "Name", locale)
                                    .failedPropertyName(conditionalExpression.getDocSourceName())
                                    .actionSection("LHS")
                                    .actionSectionIndex(counter)
                                    .build());
                        }
                    }
                }
            }
            // Advances for null elements too, keeping the index equal to the expression's position
            // in the list.
            counter++;
        }
    }

    /**
     * For field-typed definitions, an unknown data source name is reported on the RHS with the
     * input index for var type i, on the LHS with the output index for o, and with index -1 and no
     * section for any other type. With definitions i, o, i all typed field, the third one gets RHS
     * index 1.
     */
    private void validateDSNVariableDefinitions(LogicBlockProcessedLogicAction pla, Locale locale) {
        int inputCounter = 0;
        int outputCounter = 0;
        for (LogicBlockActionVariableDefinition variable : pla.getVariableDefinitions()) {
            if (variable != null) {
                if (variable.getValueType() != null) {
                    if (variable.getValueType().equalsIgnoreCase("field")) {
                        if (variable.getDocSourceName() != null && !variable.getDocSourceName().isEmpty()) {

                            // check to see if the dsn created by the action was set
                            if (!validDSNs.containsKey(variable.getDocSourceName())) {
                                int counter = -1;
                                String actionSection = "";
                                if (variable.getVarType() != null) {
                                    if (variable.getVarType().equalsIgnoreCase("i")) {
                                        counter = inputCounter;
                                        actionSection = "RHS";
                                    } else if (variable.getVarType().equalsIgnoreCase("o")) {
                                        counter = outputCounter;
                                        actionSection = "LHS";
                                    }
                                }
                                final String logicActionName = getLogicActionName(pla);
                                lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.INVALID_DSN, logicActionName, pla.getActionNumber(), "Name", locale)
                                        .failedPropertyName(variable.getDocSourceName())
                                        .actionSection(actionSection)
                                        .actionSectionIndex(counter)
                                        .build());
                            }
                        }
                        // Counted whether or not the definition had a data source name, so
                        // definitions with an empty name still take an index slot.
                        if (variable.getVarType() != null) {
                            if (variable.getVarType().equalsIgnoreCase("i")) {
                                inputCounter++;
                            } else if (variable.getVarType().equalsIgnoreCase("o")) {
                                outputCounter++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each variable-typed side must name a registered variable: a compare-to side is reported as
     * MISSING on the RHS and a value side on the LHS, indexed by position with nulls counted. The
     * compare-to value is looked up as the object itself rather than its text, so only a String
     * value can match a stored name.
     */
    private void validateVariableQueryExpressions(LogicBlockProcessedLogicAction pla, Locale locale) {
        int counter = 0;
        for (LogicBlockRegularQueryExpression queryExpression : pla.getRegularQueryExpressions()) {
            if (queryExpression != null) {
                if (queryExpression.getCompareToValueType() != null) {
                    if (queryExpression.getCompareToValueType().equalsIgnoreCase("variable") && queryExpression.getCompareToValue() != null &&
                            !queryExpression.getCompareToValue().toString().isEmpty() && !validVariables.containsKey(queryExpression.getCompareToValue())) {
                        final String logicActionName = getLogicActionName(pla);
                        lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "variable", locale)
                                .failedPropertyName(queryExpression.getCompareToValue().toString())
                                .actionSection("RHS")
                                .actionSectionIndex(counter)
                                .build());
                    }
                }
                if (queryExpression.getValueType() != null) {
                    if (queryExpression.getValueType().equalsIgnoreCase("variable") && queryExpression.getValue() != null &&
                            !queryExpression.getValue().isEmpty() && !validVariables.containsKey(queryExpression.getValue())) {
                        final String logicActionName = getLogicActionName(pla);
                        lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "variable", locale)
                                .failedPropertyName(queryExpression.getValue())
                                .actionSection("LHS")
                                .actionSectionIndex(counter)
                                .build());
                    }
                }
            }
            counter++;
        }
    }

    /**
     * Applies the same rule to conditional expressions: variable-typed compare-to and value sides
     * must already be registered, otherwise MISSING is reported on the RHS or LHS with the
     * element's position, nulls counted, as index.
     */
    private void validateVariableConditionalExpressions(LogicBlockProcessedLogicAction pla, Locale locale) {
        int counter = 0;
        for (LogicBlockConditionalExpression conditionalExpression : pla.getConditionalExpressions()) {
            if (conditionalExpression != null) {
                if (conditionalExpression.getCompareToValueType() != null) {
                    if (conditionalExpression.getCompareToValueType().equalsIgnoreCase("variable") && conditionalExpression.getCompareToValue() != null &&
                            !conditionalExpression.getCompareToValue().toString().isEmpty() && !validVariables.containsKey(conditionalExpression.getCompareToValue())) {
                        final String logicActionName = getLogicActionName(pla);
                        lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "variable", locale)
                                .failedPropertyName(conditionalExpression.getCompareToValue().toString())
                                .actionSection("RHS")
                                .actionSectionIndex(counter)
                                .build());
                    }
                }
                if (conditionalExpression.getValueType() != null) {
                    if (conditionalExpression.getValueType().equalsIgnoreCase("variable") && conditionalExpression.getValue() != null &&
                            !conditionalExpression.getValue().toString().isEmpty() && !validVariables.containsKey(conditionalExpression.getValue())) {
                        final String logicActionName = getLogicActionName(pla);
                        lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "variable", locale)
                                .failedPropertyName(conditionalExpression.getValue().toString())
                                .actionSection("LHS")
                                .actionSectionIndex(counter)
                                .build());
                    }
                }
            }
            counter++;
        }
    }

    /**
     * For definitions typed variable, a new variable is first registered or flagged as a
     * duplicate, and then any name still not registered is reported as missing. Because
     * registration comes first, a newly defined name never reaches the missing report. The input
     * and output counters advance only for variable-typed definitions.
     */
    private void validateVariableVariableDefinitions(NwContext nwCtx, LogicBlockProcessedLogicAction pla) {
        int inputCounter = 0;
        int outputCounter = 0;
        for (LogicBlockActionVariableDefinition variable : pla.getVariableDefinitions()) {
            if (variable != null) {
                if (variable.getValueType() != null) {
                    if (variable.getValueType().equalsIgnoreCase("variable")) {
                        if (variable.getValue() != null && !variable.getValue().toString().isEmpty()) {
                            // register new variables and check them for duplicates
                            if (variable.isNewVariable()) {
                                checkForNewVariableVariableDefinitions(nwCtx, variable, pla, inputCounter, outputCounter);
                            }
                            // Check to make sure that the variable is a valid one
                            if (!validVariables.containsKey(variable.getValue().toString())) {
                                checkForValidVariableVariableDefinitions(variable, pla, inputCounter, outputCounter, nwCtx.getLocale());
                            }
                        }
                        // Counted even when the value was empty, so every variable-typed
                        // definition takes an index slot on its side.
                        if (variable.getVarType() != null) {
                            if (variable.getVarType().equalsIgnoreCase("i")) {
                                inputCounter++;
                            } else if (variable.getVarType().equalsIgnoreCase("o")) {
                                outputCounter++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The caller guarantees a non-null, non-empty value. Var type i maps to the RHS input index, o
     * to the LHS output index, and anything else to index -1 with no section.
     */
    private void checkForValidVariableVariableDefinitions(LogicBlockActionVariableDefinition variable, LogicBlockProcessedLogicAction pla, int inputCounter, int outputCounter, Locale locale) {
        int counter = -1;
        String actionSection = "";
        if(variable.getVarType() != null){
                if (variable.getVarType().equalsIgnoreCase("i")) {
                    counter = inputCounter;
                    actionSection = "RHS";
                } else if (variable.getVarType().equalsIgnoreCase("o")) {
                    counter = outputCounter;
                    actionSection = "LHS";
                }
            }
            final String logicActionName = getLogicActionName(pla);
            lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "variable", locale)
                    .actionSection(actionSection)
                    .failedPropertyName(variable.getValue().toString())
                    .actionSectionIndex(counter)
                    .build());
    }

    /**
     * Registers a newly defined variable under the current action number, or reports a DUPLICATE
     * when the name is already registered, planner placeholders included, and the first number is
     * kept. It then reports a second DUPLICATE when the name is also a data source name, so one
     * definition can produce two errors.
     */
    private void checkForNewVariableVariableDefinitions(NwContext nwCtx, LogicBlockActionVariableDefinition variable, LogicBlockProcessedLogicAction pla, int inputCounter, int outputCounter) {
        String varName = variable.getValue().toString();
        if (StringUtils.isNotEmpty(varName)) {
            if(validVariables.containsKey(varName)){
                int counter = -1;
                String actionSection = "";
                if (variable.getVarType() != null) {
                    if (variable.getVarType().equalsIgnoreCase("i")) {
                        counter = inputCounter;
                        actionSection = "RHS";
                    } else if (variable.getVarType().equalsIgnoreCase("o")) {
                        counter = outputCounter;
                        actionSection = "LHS";
                    }
                }
            final String logicActionName = getLogicActionName(pla);
            // The message argument is the current action's number.
            lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.DUPLICATE, logicActionName, pla.getActionNumber(), "variable", nwCtx.getLocale())
                    .failedPropertyName(varName)
                    .actionSection(actionSection)
                    .actionSectionIndex(counter)
                    .additionalErrorMessage(LogicBlockValidationMessage.DSN_NAME_DUPLICATE_OF_VARIABLE_NAME.getErrorMessage(nwCtx.getLocale(), new String[] {Integer.toString(pla.getActionNumber())}))
                    .build());
            }else {
                validVariables.put(variable.getValue().toString(), pla.getActionNumber());
            }
            if (validDSNs.containsKey(varName)) {
                String errMessage;
                // -1 marks a dsn of the driver document
                if (validDSNs.get(varName) == -1){
                    errMessage = LogicBlockValidationMessage.VAR_NAME_DUPLICATE_OF_DRIVERDOC_DSN_NAME.getErrorMessage(nwCtx.getLocale(), new String[] { });
                }else{
                    // For a name created by an action, the message cites that action's stored
                    // number.
                    errMessage = LogicBlockValidationMessage.VAR_NAME_DUPLICATE_OF_CREATED_DSN_NAME.getErrorMessage(nwCtx.getLocale(),
                            new String[] { validDSNs.get(varName).toString() });
                }
                // Here the builder's property argument is the variable name itself, where the
                // other errors pass Name or variable.
                lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.DUPLICATE, getLogicActionName(pla), pla.getActionNumber(), varName, nwCtx.getLocale())
                .failedPropertyName(varName)
                .additionalErrorMessage(errMessage)
                .build());

            }
        }
    }

    /**
     * Each input whose valueType is variable must name a registered variable. The index counts
     * every input in logicInsertInputs, and no action section is set. An input without a variable
     * key is looked up as null, which is never a stored name, so it is reported.
     */
    private void validateVariableLogicInsertInputs(LogicBlockProcessedLogicAction pla, Locale locale) {
        if(pla.getLogicActionInstance() != null) {
            if(pla.getLogicActionInstance().getDocumentList("logicInsertInputs") != null) {
                List<Document> logicInsertInputs = pla.getLogicActionInstance().getDocumentList("logicInsertInputs");
                int indexCounter = 0;
                for (Document input : logicInsertInputs) {
                    if(StringUtils.equalsIgnoreCase(input.getString("valueType"), "variable")){
                        if(!validVariables.containsKey(input.getString("variable"))){
                            final String logicActionName = getLogicActionName(pla);
                            lbValidationErrors.add(new LogicBlockValidationError.Builder(LogicBlockValidationError.ErrorCode.MISSING, logicActionName, pla.getActionNumber(), "variable", locale)
                                    .actionSectionIndex(indexCounter)
                                    .failedPropertyName(input.getString("variable"))
                                    .build());
                        }
                    }
                    indexCounter++;
                }
            }
        }
    }

    /**
     * Throws instead of collecting errors and stops at the first offending action. A hand-thrown
     * block fails as soon as it has any action, so one with no actions passes. Otherwise every
     * action id must be cached, and its BlockTypeMS list must contain the block type; a missing
     * list is read as empty and rejects the action.
     */
    private void validateActionsValidForBlockType(@NonNull NwContext nwCtx, @NonNull LogicBlockBuilderMain lbbMain) throws NwException {
        final LogicBlockType blockType = lbbMain.getLogicBlockType();
        for (LogicBlockProcessedLogicAction action : lbbMain.getProcessedLogicActions()) {
            // Hand thrown logic blocks may not contain actions
            if ((lbbMain.isHandThrown())){
                throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.INVALID_HAND_THROWN_ACTION, lbbMain.getLogicBlockName());
            }
            // The action must exist
            if (logicActions.containsKey(action.getLogicActionId())) {
                Document cachedLogicAction = logicActions.get(action.getLogicActionId());
                // if this cached action is blocked from the current block type
                List<String> validBlockTypes = DataUtils.getStringList(cachedLogicAction, "BlockTypeMS", new ArrayList<>());
                // List.contains compares exactly, so the cached entries must match the
                // LogicBlockType constant names, case included.
                if(!validBlockTypes.contains(blockType.name())) {
                    throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.INVALID_BLOCK_TYPE_ACTION, lbbMain.getLogicBlockName(), String.valueOf(action.getActionNumber()), LookupProcessor.getLookupDisplay(nwCtx, "BLockType", blockType.name()));
                }
            } else {
                throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.MISSING_ACTION_ID, String.valueOf(action.getActionNumber()));
            }
        }
    }

    /**
     * Prefers the cached definition's DisplayName, then the instance's own DisplayName, then the
     * fixed text Missing Display Name. Expects the action to have a logic action instance, because
     * getString is called on it directly.
     */
    private String getLogicActionName(LogicBlockProcessedLogicAction pla){
        String logicActionName = null;
        Document tempLogicInstance = pla.getLogicActionInstance();
        String logicActionId = tempLogicInstance.getString("LogicActionId");
        if (logicActions.get(logicActionId) != null  ){
            logicActionName = logicActions.get(logicActionId).getString("DisplayName");
        }
        if(logicActionName == null){
            logicActionName = tempLogicInstance.getString("DisplayName", "Missing Display Name");
        }
        return logicActionName;
    }

    /**
     * Fills the static map from LogicBlockBuilderMain.getLogicActions, which every instance
     * shares, by streaming the LogicActions rows and keying each by nwId, read as an ID-typed
     * field. Nothing is queried while the map holds any entry.
     */
    public static void loadLogicActionValidationCache(NwContext nwUserCtx) throws NwException {
        if (LogicBlockBuilderMain.getLogicActions().isEmpty()) {
            new NwDbQueryStatementLowLevelBuilder(nwUserCtx, new NwDbTableTypeEntry("LogicActions", BdmType.CLOUDCOREADMIN))
                    .setStreamMode(true)
                    .setFieldTypeMap(Map.of("nwId", NwDataFieldType.ID))
                    .build()
                    .executeForEach(object -> {
                        Document action = (Document) object;
                        LogicBlockBuilderMain.getLogicActions().put(action.getString("nwId"), action);
                    });
        }
    }

    /**
     * Only meaningful after validateLogicBlock, and exceptions from the hard checks are thrown
     * rather than counted here. On a fresh instance, a draft-mode block reports false.
     */
    public boolean hasErrors() {
        return !lbValidationErrors.isEmpty();
    }

    /**
     * Returns only the localized header when nothing was collected, otherwise the header followed
     * by one newline-terminated line per error.
     */
    public String getFinalErrorMessage() {
        return finalErrorMessage.toString();
    }

    /**
     * Returns the list itself, which after validation is the builder's list, so a caller's changes
     * show up in hasErrors.
     */
    public List<LogicBlockValidationError> getLbValidationErrors() {
		return lbValidationErrors;
	}
}
