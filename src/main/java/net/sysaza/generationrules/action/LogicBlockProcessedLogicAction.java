package net.sysaza.generationrules.action;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One action of a logic block as the builder met it: where it sits in the action tree and the
 * operands and expressions read from its definition. Actions are numbered from 0 in execution
 * order, disabled ones included; the function number is that number.
 */
public class LogicBlockProcessedLogicAction {

    /**
     * Position in the tree is fixed when the action is built. The action id and the customize
     * fields below are set afterwards.
     */
    private final String logicActionSubType;
    private final int levelNo;
    private final int seqNo;
    private final int parentActionNumber;
    private final int functionNo;
    private final boolean trueFalsePath;
    private final Document logicActionInstance;
    private final String guid;
    private String logicActionId;
    private String customizeLBId;
    private Document customizeDSNs;
    private Document customizeVariables;
    /**
     * These lists start empty, are returned live, and are filled by callers in place.
     */
    private final List<LogicBlockActionVariableDefinition> variableDefinitions = new ArrayList<>();
    private final List<LogicBlockConditionalExpression> conditionalExpressions = new ArrayList<>();
    private final List<LogicBlockRegularQueryExpression> regularQueryExpressions = new ArrayList<>();

    /**
     * @param logicActionSubType the contract type that reads the action
     * @param levelNo the nesting level, 1 for a top level action
     * @param seqNo the position in the list holding the action
     * @param parentActionNumber the number of the action it is nested in, -1 at the top level
     * @param functionNo the number of the action
     * @param trueFalsePath false when the action is on its parent's false path
     * @param logicActionInstance the stored definition
     * @param guid the action's guid
     */
    public LogicBlockProcessedLogicAction(@Nullable String logicActionSubType, int levelNo, int seqNo, int parentActionNumber,
                                          int functionNo, boolean trueFalsePath, @Nullable Document logicActionInstance,
                                          @Nullable String guid) {
        this.logicActionSubType = logicActionSubType;
        this.levelNo = levelNo;
        this.seqNo = seqNo;
        this.parentActionNumber = parentActionNumber;
        this.functionNo = functionNo;
        this.trueFalsePath = trueFalsePath;
        this.logicActionInstance = logicActionInstance;
        this.guid = guid;
    }

    /**
     * Orders actions by their number, which is execution order.
     */
    public static class SortByFunctionNo implements Comparator<LogicBlockProcessedLogicAction> {
        @Override
        public int compare(LogicBlockProcessedLogicAction a, LogicBlockProcessedLogicAction b) {
            // With equal numbers this gives 0, so a stable sort keeps such actions in their
            // current order.
            return Integer.compare(a.functionNo, b.functionNo);
        }
    }

    public @Nullable String getLogicActionSubType() {
        return logicActionSubType;
    }

    public int getLevelNo() {
        return levelNo;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public int getParentActionNumber() {
        return parentActionNumber;
    }

    public int getFunctionNo() {
        return functionNo;
    }

    /**
     * This is the same value as getFunctionNo. Both names are in use.
     */
    public int getActionNumber() {
        return functionNo;
    }

    public boolean isTrueFalsePath() {
        return trueFalsePath;
    }

    public @Nullable Document getLogicActionInstance() {
        return logicActionInstance;
    }

    public @Nullable String getGuid() {
        return guid;
    }

    /**
     * @return the doc source the action reads, writes or creates
     */
    public @Nullable String getDocSourceName() {
        // This is null when there is no stored definition or it has no docSourceName key.
        return logicActionInstance == null ? null : logicActionInstance.getString("docSourceName");
    }

    public @Nullable String getLogicActionId() {
        return logicActionId;
    }

    public void setLogicActionId(@Nullable String logicActionId) {
        this.logicActionId = logicActionId;
    }

    /**
     * @return the name of a customize statement
     */
    public @Nullable String getCustomizeLBId() {
        return customizeLBId;
    }

    public void setCustomizeLBId(@Nullable String customizeLBId) {
        this.customizeLBId = customizeLBId;
    }

    /**
     * @return the doc sources a customize statement exposes, with their access
     */
    public @Nullable Document getCustomizeDSNs() {
        return customizeDSNs;
    }

    public void setCustomizeDSNs(@Nullable Document customizeDSNs) {
        this.customizeDSNs = customizeDSNs;
    }

    /**
     * @return the variables a customize statement exposes, with their access
     */
    public @Nullable Document getCustomizeVariables() {
        return customizeVariables;
    }

    public void setCustomizeVariables(@Nullable Document customizeVariables) {
        this.customizeVariables = customizeVariables;
    }

    /**
     * @return the operands of the action; filled when it is built or validated
     */
    public @NonNull List<LogicBlockActionVariableDefinition> getVariableDefinitions() {
        // The list is live, so additions by the caller stay on this action.
        return variableDefinitions;
    }

    /**
     * @return the expressions of a condition or loop; filled when it is built or validated
     */
    public @NonNull List<LogicBlockConditionalExpression> getConditionalExpressions() {
        return conditionalExpressions;
    }

    /**
     * @return the filter expressions of any other action; filled when it is built or validated
     */
    public @NonNull List<LogicBlockRegularQueryExpression> getRegularQueryExpressions() {
        return regularQueryExpressions;
    }
}
