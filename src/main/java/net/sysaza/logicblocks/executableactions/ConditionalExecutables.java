/*
 * Decides Conditional and Loop actions by their numbered expressions and runs their nested true or
 * false actions. holds compares every expression through compare and stores each outcome under its
 * 1-based number as a string. evaluate then reads the complex expression against those outcomes;
 * when there is none, complexExpression supplies "1 and 2 ...". loop checks again before each pass
 * and shares the block's exit-loop flag with its nested actions, clearing the flag when it ends.
 * QueryExecutables also uses complexExpression to build its fetch filters.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.action.LogicBlockConditionalExpression;
import net.sysaza.generationrules.actionvalidation.validatableactions.ActionValidationHelpers;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Conditional;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Loop;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@link Conditional} and {@link Loop} action implementations: their expressions compared by the
 * runtime comparisons of each data type and combined by the complex expression.
 */
public final class ConditionalExecutables {

    private ConditionalExecutables() {
    }

    /**
     * Runs the true actions when the expressions hold, the false actions otherwise.
     */
    static void conditional(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Conditional contract = ExecutableAction.safeContractCast(Conditional.class, contractBase);
        // The expressions are evaluated once, before either branch runs, so whatever the chosen
        // branch changes cannot switch it to the other branch.
        ExecutableAction.callNestedActions(lb, holds(lb, contract) ? contract.getLogicInstanceTrue() : contract.getLogicInstanceFalse());
    }

    /**
     * Runs the true actions while the expressions hold, or until an action asks the loop to exit.
     */
    static void loop(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Loop contract = ExecutableAction.safeContractCast(Loop.class, contractBase);
        // The exit flag is tested first, so once a nested action sets it the expressions are not
        // evaluated again. Because the expressions are checked again before every pass, the true
        // actions must change something they read or set the exit flag, or the loop does not end.
        while (!lb.getExitLoop() && holds(lb, contract)) {
            ExecutableAction.callNestedActions(lb, contract.getLogicInstanceTrue());
        }
        // Clearing the flag here keeps an exit request from also ending an enclosing loop or fetch
        // that tests the same flag.
        lb.setExitLoop(false);
    }

    /**
     * The complex expression of the action, or all its expressions joined by "and" when it has none.
     */
    static @NonNull String complexExpression(final @NonNull LBActionContractBase contract) {
        // Example: three expressions and no complex expression give "1 and 2 and 3". No
        // expressions give "", which evaluate treats as holding.
        return StringUtils.isNotEmpty(contract.getComplexExpression()) ? contract.getComplexExpression()
                : IntStream.rangeClosed(1, contract.getLogicExpressions().size()).mapToObj(String::valueOf)
                        .collect(Collectors.joining(" and "));
    }

    /**
     * Every expression is compared, even one the complex expression never names. Results are keyed
     * "1", "2", ... to match the number tokens of the complex expression.
     */
    private static boolean holds(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull LBActionContractBase contract)
            throws NwException {
        final Map<String, Boolean> results = new HashMap<>();
        for (int i = 0; i < contract.getLogicExpressions().size(); i++) {
            results.put(String.valueOf(i + 1), compare(lb, contract.getLogicExpressions().get(i)));
        }
        return evaluate(new StringTokenizer(complexExpression(contract), " "), results);
    }

    /**
     * Parses one parenthesised level as LogicBlockComplexFilter does: the operator last seen at the
     * level combines all its terms, and an empty level holds.
     */
    private static boolean evaluate(final StringTokenizer tokenizer, final Map<String, Boolean> results)
            throws NwSysLBRunTimeException {
        final List<Boolean> terms = new ArrayList<>();
        String operator = "";
        // Tokens are split on single spaces only, so brackets must stand apart: "( 1 or 2 ) and 3"
        // parses, but in "(1 or 2)" the token "(1" is looked up as an expression number and fails.
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            if ("(".equals(token)) {
                // The nested call consumes tokens up to its matching ")", and its result becomes
                // one term of this level.
                terms.add(evaluate(tokenizer, results));
            } else if (")".equals(token)) {
                // A ")" ends this level. At the top level it also ends the whole parse, and any
                // tokens after it are ignored.
                break;
            } else if (StringUtils.equalsAnyIgnoreCase(token, "&&", "and", "||", "or")) {
                // Only the last operator seen at a level counts, so "1 and 2 or 3" is evaluated as
                // 1 or 2 or 3.
                operator = token;
            } else {
                // A number that names no expression, such as "4" when there are three expressions,
                // throws a NullPointerException with this message.
                terms.add(Objects.requireNonNull(results.get(token), "No expression numbered " + token));
            }
        }
        // Two or more terms with no operator, such as "1 2", are rejected. A single term needs no
        // operator.
        if (terms.size() > 1 && operator.isEmpty()) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_OPERATOR);
        }
        // Example with {1=true, 2=false}: "1 or 2" gives true and "1 and 2" gives false. With no
        // terms, contains(false) is false, so the level holds.
        return StringUtils.equalsAnyIgnoreCase(operator, "||", "or") ? terms.contains(true) : !terms.contains(false);
    }

    /**
     * Compares the expression's value to its compare-to value by the comparison of its data type;
     * text types compare as text.
     */
    private static boolean compare(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull LogicBlockConditionalExpression expression)
            throws NwException {
        final Object value = ExecutableAction.getComponent(lb, expression.getOperand()).getValue();
        final String operator = expression.getConditionalOperator();
        // Emptiness checks need no compare-to value. Example: an empty value with "isnotempty"
        // gives true == false, which is false.
        if (StringUtils.equalsAnyIgnoreCase(operator, "isempty", "isnotempty")) {
            return LogicBlockRunTimeHelpers.isEmptyCheck(value) == "isempty".equalsIgnoreCase(operator);
        }
        // A missing compare-to operand reaches the typed comparisons as null.
        final Object compareTo = ActionValidationHelpers.isEmpty(expression.getCompareToOperand()) ? null
                : ExecutableAction.getComponent(lb, expression.getCompareToOperand()).getValue();
        // An absent or unrecognised data type is compared as TEXT.
        final Component.LBDataType dataType = Objects.requireNonNullElse(Component.LBDataType.get(expression.getDataType()),
                Component.LBDataType.TEXT);
        return switch (dataType) {
            case NUMBER -> LogicBlockRunTimeHelpers.numberTypeConditionalComparison(value, compareTo, operator);
            case TRUEFALSE -> LogicBlockRunTimeHelpers.trueFalseTypeConditionalComparison(value, compareTo, operator);
            case DATE -> LogicBlockRunTimeHelpers.dateCompare(value, compareTo, operator);
            case DATETIME -> LogicBlockRunTimeHelpers.dateTimeTypeConditionalComparison(value, compareTo, operator);
            // TIME is the only comparison that receives the context as well as the two values.
            case TIME -> LogicBlockRunTimeHelpers.timeTypeConditionalComparison(lb.getNwContext(), value, compareTo, operator);
            case CURRENCY -> LogicBlockRunTimeHelpers.currencyTypeConditionalComparison(value, compareTo, operator);
            default -> LogicBlockRunTimeHelpers.textConditionalComparison(value, compareTo, operator);
        };
    }
}
