/*
 * Runs a logic block's text actions. Each method casts the action contract and gets its input and
 * output components through MathExecutables. It computes a value with LogicBlockRunTimeHelpers and
 * sets it on the output. Only then does it pass the output to updateDataSource with the block's
 * doc source provider. stringOperations picks its helper by operation name, and convertToText
 * picks its helper by the type of the input component.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ConvertToText;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.stringoperations.StringOperationsAction;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.date.Date;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The text actions: string operations and conversions to text through LogicBlockRunTimeHelpers.
 */
public final class TextExecutables {

    private TextExecutables() {
    }

    static void stringOperations(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final StringOperationsAction contract = ExecutableAction.safeContractCast(StringOperationsAction.class, contractBase);
        final List<Component> inputs = MathExecutables.inputs(lb, contract);
        final Component output = MathExecutables.output(lb, contract);
        // Every operation reads the text of the first input. Inputs 1 and 2 are read only by the
        // cases that use them, so length, uppercase and lowercase need just one input.
        final String text = inputs.get(0).getTextValue();
        // The name is lowercased before matching, so "Split" and "SPLIT" both take the split case.
        // Any other name throws INVALID_MATH_OPERATION carrying the name as given.
        output.setValue(switch (contract.getStringOperation().toLowerCase()) {
            case "split" -> LogicBlockRunTimeHelpers.stringSplit(text, inputs.get(1).getTextValue(), inputs.get(2).getNumericValue());
            case "slice" -> LogicBlockRunTimeHelpers.stringSlice(text, inputs.get(1).getNumericValue(), inputs.get(2).getNumericValue());
            // The results of find and length are cast to double before being set as the output
            // value.
            case "find" -> (double) LogicBlockRunTimeHelpers.stringFind(text, inputs.get(1).getTextValue());
            case "replace" -> LogicBlockRunTimeHelpers.stringReplace(text, inputs.get(1).getTextValue(), inputs.get(2).getTextValue());
            case "length" -> (double) LogicBlockRunTimeHelpers.stringLength(text);
            case "uppercase" -> LogicBlockRunTimeHelpers.stringUpperCase(text);
            case "lowercase" -> LogicBlockRunTimeHelpers.stringLowerCase(text);
            case "trim" -> LogicBlockRunTimeHelpers.stringTrim(text, inputs.get(1).getTextValue(), inputs.get(2).getTextValue());
            default -> throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_MATH_OPERATION,
                    contract.getStringOperation());
        });
        // This runs only after setValue, so the doc source is given the newly computed value.
        output.updateDataSource(lb.getDsnProvider());
    }

    static void convertToText(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final ConvertToText contract = ExecutableAction.safeContractCast(ConvertToText.class, contractBase);
        final Component input = MathExecutables.inputs(lb, contract).get(0);
        final Component output = MathExecutables.output(lb, contract);
        // The first matching type wins. A Date uses the text format, a Numeric uses the display
        // precision, and a Currency takes no options. Any other component uses the text format,
        // padding and alignment.
        if (input instanceof Date) {
            output.setValue(LogicBlockRunTimeHelpers.convertToTextDate(input, contract.getTextFormat()));
        } else if (input instanceof Numeric) {
            output.setValue(LogicBlockRunTimeHelpers.convertToTextNumber(input, contract.getDisplayPrecision()));
        } else if (input instanceof Currency) {
            output.setValue(LogicBlockRunTimeHelpers.convertToTextCurrency(input));
        } else {
            output.setValue(LogicBlockRunTimeHelpers.convertToText(input, contract.getTextFormat(), contract.getPadWith(),
                    contract.isAlignRight()));
        }
        output.updateDataSource(lb.getDsnProvider());
    }
}
