package net.sysaza.logicblocks.executableactions;

import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockFeelExpression;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeMath;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Divide;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Minus;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Multiply;
import net.sysaza.generationrules.buildercontracts.actioncontracts.OutputActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.RandomNumber;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Round;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Sum;
import net.sysaza.generationrules.buildercontracts.actioncontracts.datemath.DateMath;
import net.sysaza.generationrules.buildercontracts.actioncontracts.datemath.DateTimeMath;
import net.sysaza.generationrules.buildercontracts.actioncontracts.mathexpression.MathExpression;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.datetime.Datetime;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The calculations: each computes from its inputs into its first output through
 * LogicBlockRunTimeMath, LogicBlockRunTimeHelpers or LogicBlockFeelExpression, and writes a field
 * output back to its doc source.
 */
public final class MathExecutables {

    private MathExecutables() {
    }

    static void sum(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Sum contract = ExecutableAction.safeContractCast(Sum.class, contractBase);
        final Component output = output(lb, contract);
        LogicBlockRunTimeMath.sumComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""));
        output.updateDataSource(lb.getDsnProvider());
    }

    static void minus(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Minus contract = ExecutableAction.safeContractCast(Minus.class, contractBase);
        final Component output = output(lb, contract);
        LogicBlockRunTimeMath.subtractComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""),
                Objects.toString(contract.getDateAttribute(), ""));
        output.updateDataSource(lb.getDsnProvider());
    }

    static void multiply(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Multiply contract = ExecutableAction.safeContractCast(Multiply.class, contractBase);
        final Component output = output(lb, contract);
        LogicBlockRunTimeMath.multiplyComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""));
        output.updateDataSource(lb.getDsnProvider());
    }

    static void divide(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Divide contract = ExecutableAction.safeContractCast(Divide.class, contractBase);
        final Component output = output(lb, contract);
        LogicBlockRunTimeMath.divideComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""));
        output.updateDataSource(lb.getDsnProvider());
    }

    /**
     * Rounds its inputs in place.
     */
    static void round(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Round contract = ExecutableAction.safeContractCast(Round.class, contractBase);
        final List<Component> inputs = inputs(lb, contract);
        LogicBlockRunTimeHelpers.roundComponents(inputs, ExecutableAction.getComponent(Text.class, lb, contract.getRoundAttribute()));
        for (final Component input : inputs) {
            input.updateDataSource(lb.getDsnProvider());
        }
    }

    /**
     * A random number between its two inputs.
     */
    static void randomNumber(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final RandomNumber contract = ExecutableAction.safeContractCast(RandomNumber.class, contractBase);
        final List<Component> inputs = inputs(lb, contract);
        final Component output = output(lb, contract);
        LogicBlockRunTimeHelpers.getRandomNumber(List.of(output), inputs.get(0), inputs.get(1));
        output.updateDataSource(lb.getDsnProvider());
    }

    /**
     * Its first input, a date, moved by its second input in its unit.
     */
    static void dateMath(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final DateMath contract = ExecutableAction.safeContractCast(DateMath.class, contractBase);
        final List<Component> inputs = inputs(lb, contract);
        final Component output = output(lb, contract);
        output.setValue(LogicBlockRunTimeHelpers.dateToMongoDBDate(LogicBlockRunTimeHelpers.dateMath(inputs.get(0).getValue(),
                contract.getMathOperation(), contract.getDateUnit(), inputs.size() > 1 ? inputs.get(1) : null)));
        output.updateDataSource(lb.getDsnProvider());
    }

    static void dateTimeMath(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final DateTimeMath contract = ExecutableAction.safeContractCast(DateTimeMath.class, contractBase);
        final Component output = output(lb, contract);
        output.setValue(LogicBlockRunTimeHelpers.convertZonedDateTimeToDateTimeString(
                Datetime.executeOperation(inputs(lb, contract), contract.getMathOperation(), contract.getDateElement())));
        output.updateDataSource(lb.getDsnProvider());
    }

    /**
     * Its FEEL expression over its inputs (fields as $F.doc source.field, variables as $I.name).
     */
    static void mathExpression(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final MathExpression contract = ExecutableAction.safeContractCast(MathExpression.class, contractBase);
        final List<Component> inputs = inputs(lb, contract);
        final Component output = output(lb, contract);
        LogicBlockRunTimeHelpers.updateComponentWithMathExpressionResult(lb.getDsnProvider(), output,
                LogicBlockFeelExpression.evaluateMathExpression(contract.getMathExpression(), inputs),
                LogicBlockRunTimeHelpers.getOutputCurrencyCode(output, inputs));
    }

    private static List<Component> inputs(final MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        return ExecutableAction.getComponents(lb, contract.getLogicInstanceInputs());
    }

    private static Component output(final MetadataDrivenLogicBlock lb, final OutputActionContractBase contract) throws NwException {
        return ExecutableAction.getComponent(lb, contract.getLogicInstanceOutputs().get(0));
    }
}
