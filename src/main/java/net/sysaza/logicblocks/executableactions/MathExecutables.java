/*
 * Carries out a logic block's arithmetic, rounding, random, date and time, FEEL expression,
 * auto-number and currency actions. Most methods resolve input components through inputs and the
 * first output component through output. They compute with LogicBlockRunTimeMath or
 * LogicBlockRunTimeHelpers, set or fill the output, and only then call updateDataSource; calling
 * it before the value is set would write the old value. round, dateTimeDecomposition and
 * convertCurrency write back several components. autoNumber puts its value straight into the doc
 * source record, and mathExpression hands the write to the helper that stores its result.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockFeelExpression;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeMath;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AutoNumber;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ConvertCurrency;
import net.sysaza.generationrules.buildercontracts.actioncontracts.DateTimeComposition;
import net.sysaza.generationrules.buildercontracts.actioncontracts.DateTimeDecomposition;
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
 * The calculations: each computes from its inputs into its outputs through LogicBlockRunTimeMath,
 * LogicBlockRunTimeHelpers or LogicBlockFeelExpression, and writes a field output back to its doc
 * source.
 */
public final class MathExecutables {

    private MathExecutables() {
    }

    static void sum(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Sum contract = ExecutableAction.safeContractCast(Sum.class, contractBase);
        final Component output = output(lb, contract);
        // Objects.toString turns a missing round attribute into "" rather than null before the
        // helper reads it.
        LogicBlockRunTimeMath.sumComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""));
        // The calculation fills only the component. This call carries the result back to its doc
        // source, so a field output stays unchanged in the record without it.
        output.updateDataSource(lb.getDsnProvider());
    }

    static void minus(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Minus contract = ExecutableAction.safeContractCast(Minus.class, contractBase);
        final Component output = output(lb, contract);
        // Subtraction also receives the date attribute, so dates can be subtracted. Both
        // attributes become "" when they are missing.
        LogicBlockRunTimeMath.subtractComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""),
                Objects.toString(contract.getDateAttribute(), ""));
        output.updateDataSource(lb.getDsnProvider());
    }

    static void multiply(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Multiply contract = ExecutableAction.safeContractCast(Multiply.class, contractBase);
        final Component output = output(lb, contract);
        // Multiplication follows the same sequence as sum: resolve, compute into the output, then
        // write back.
        LogicBlockRunTimeMath.multiplyComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""));
        output.updateDataSource(lb.getDsnProvider());
    }

    static void divide(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Divide contract = ExecutableAction.safeContractCast(Divide.class, contractBase);
        final Component output = output(lb, contract);
        // Division follows the same sequence. What happens on a zero divisor is left to
        // divideComponents.
        LogicBlockRunTimeMath.divideComponents(inputs(lb, contract), output, Objects.toString(contract.getRoundAttribute(), ""));
        output.updateDataSource(lb.getDsnProvider());
    }

    /**
     * Rounds its inputs in place.
     */
    static void round(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final Round contract = ExecutableAction.safeContractCast(Round.class, contractBase);
        final List<Component> inputs = inputs(lb, contract);
        // The round attribute is resolved as a Text component. The inputs serve as both source and
        // target, so the loop below writes each of them back.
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
        // At least two inputs are required, and a single input throws IndexOutOfBoundsException.
        // The output is passed as a one-element list to the helper that fills it.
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
        // The second input, the amount to move by, is optional and is passed as a component rather
        // than a value. The result is converted to the MongoDB date form before it is set.
        output.setValue(LogicBlockRunTimeHelpers.dateToMongoDBDate(LogicBlockRunTimeHelpers.dateMath(inputs.get(0).getValue(),
                contract.getMathOperation(), contract.getDateUnit(), inputs.size() > 1 ? inputs.get(1) : null)));
        output.updateDataSource(lb.getDsnProvider());
    }

    static void dateTimeMath(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final DateTimeMath contract = ExecutableAction.safeContractCast(DateTimeMath.class, contractBase);
        final Component output = output(lb, contract);
        // All inputs go to Datetime.executeOperation, and the ZonedDateTime it returns is stored
        // as a date time string.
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
        // There is no updateDataSource call here. The helper receives the DSN provider and the
        // currency code derived from the output and inputs, and stores the evaluated result
        // itself.
        LogicBlockRunTimeHelpers.updateComponentWithMathExpressionResult(lb.getDsnProvider(), output,
                LogicBlockFeelExpression.evaluateMathExpression(contract.getMathExpression(), inputs),
                LogicBlockRunTimeHelpers.getOutputCurrencyCode(output, inputs));
    }

    /**
     * A date time of its inputs: date, time (milliseconds of the day) and time zone.
     */
    static void dateTimeComposition(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final DateTimeComposition contract = ExecutableAction.safeContractCast(DateTimeComposition.class, contractBase);
        final List<Component> inputs = inputs(lb, contract);
        final Component output = output(lb, contract);
        // The date and time inputs are required. The time zone input is optional and becomes null
        // when only two inputs exist.
        output.setValue(LogicBlockRunTimeHelpers.dateTimeComposition(lb.getNwContext(), inputs.get(0).getValue(),
                inputs.get(1).getValue(), inputs.size() > 2 ? inputs.get(2).getValue() : null));
        output.updateDataSource(lb.getDsnProvider());
    }

    /**
     * Its input date time in the time zone of its second input, as date, time and time zone
     * outputs.
     */
    static void dateTimeDecomposition(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final DateTimeDecomposition contract = ExecutableAction.safeContractCast(DateTimeDecomposition.class, contractBase);
        final List<Component> inputs = inputs(lb, contract);
        // The helper returns a map keyed "date", "time" and "timeZone", which the loop below reads
        // by position.
        final Map<String, Object> values = LogicBlockRunTimeHelpers.dateTimeDecomposition(lb.getNwContext(), inputs.get(0).getValue(),
                inputs.get(1).getValue());
        final List<Component> outputs = ExecutableAction.getComponents(lb, contract.getLogicInstanceOutputs());
        final List<String> parts = List.of("date", "time", "timeZone");
        // Outputs are matched by position: the first gets the date, the second the time, the third
        // the time zone. Fewer outputs skip the later parts, and a fourth output would throw
        // IndexOutOfBoundsException from parts.get(3).
        for (int i = 0; i < outputs.size(); i++) {
            outputs.get(i).setValue(values.get(parts.get(i)));
            outputs.get(i).updateDataSource(lb.getDsnProvider());
        }
    }

    /**
     * Puts the next automatic number of its field, formatted when asked, into the record of its doc
     * source.
     */
    static void autoNumber(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final AutoNumber contract = ExecutableAction.safeContractCast(AutoNumber.class, contractBase);
        final LogicBlockDSNDocument dsn = lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName());
        // The helper returns both the plain and the formatted number. The format flag chooses
        // which key is stored.
        final Map<String, Object> number = LogicBlockRunTimeHelpers.getAutoNumber(lb.getNwContext(), dsn.getTableSchema(),
                contract.getDataItemName(), dsn.getDataDocument(), contract.isFormatAutoNumber());
        // The value goes straight into the record under the data item name; no component is
        // involved.
        dsn.put(contract.getDataItemName(), number.get(contract.isFormatAutoNumber() ? "autoNumberFormat" : "autoNumber"));
    }

    static void convertCurrency(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final ConvertCurrency contract = ExecutableAction.safeContractCast(ConvertCurrency.class, contractBase);
        final List<Component> outputs = ExecutableAction.getComponents(lb, contract.getLogicInstanceOutputs());
        // The target currency is required, while the exchange rate is resolved only when the
        // action names one and is null otherwise. The converted values land in the outputs, which
        // are written back below.
        LogicBlockRunTimeHelpers.convertCurrency(lb.getNwContext(), ExecutableAction.getComponent(lb, contract.getTargetCurrency()),
                contract.getExchangeRate() == null ? null : ExecutableAction.getComponent(lb, contract.getExchangeRate()),
                inputs(lb, contract), outputs);
        for (final Component output : outputs) {
            output.updateDataSource(lb.getDsnProvider());
        }
    }

    static List<Component> inputs(final MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        // Resolves every input variable of the action, in its order, to a component.
        return ExecutableAction.getComponents(lb, contract.getLogicInstanceInputs());
    }

    static Component output(final MetadataDrivenLogicBlock lb, final OutputActionContractBase contract) throws NwException {
        // Only the first output variable is used. An action with no outputs throws
        // IndexOutOfBoundsException.
        return ExecutableAction.getComponent(lb, contract.getLogicInstanceOutputs().get(0));
    }
}
