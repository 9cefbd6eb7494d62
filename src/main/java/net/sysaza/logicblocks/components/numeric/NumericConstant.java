/*
 * A numeric literal parsed once from the builder's value text, with -1 for both precisions and an
 * optional lookup name. Assignments are ignored, so it keeps its parsed value. Its Factory claims
 * builders whose data type is number and whose value type is constant, ignoring case, and passes
 * all others down the chain.
 */
package net.sysaza.logicblocks.components.numeric;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NumericConstant extends Numeric implements Constant {
    /**
     * Passes the value to the five-argument Numeric constructor, so the PrecisionNumber exists
     * from construction on.
     */
    private NumericConstant(NwContext nwCtx, Double value, String lookupName) {
        super(nwCtx, value, -1, -1, lookupName);
    }

    /**
     * Empty body, so the constant's value cannot be reassigned after creation.
     */
    public void setValue(Object value) {
    }

    protected PrecisionNumber initializePrecisionNumber() {
        return new PrecisionNumber((Double)null, -1, -1);
    }

    public static class Factory extends BuilderChain {
        public Factory() {
        }

        public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
            if (StringUtils.equalsIgnoreCase(Component.LBDataType.NUMBER.getDataType(), builder.getDataType()) && StringUtils.equalsIgnoreCase(ValueType.CONSTANT.enumValueFrom(), builder.getValueType())) {
                try {
                    // Null or empty value text reaches getSafeNumber as null. A parse failure is
                    // rethrown unchecked as NUMERIC_PARSE_FAILURE.
                    return new NumericConstant(nwCtx, LogicBlockDataUtils.getSafeNumber(StringUtils.isEmpty(builder.getValue()) ? null : builder.getValue()), builder.getLookupName());
                } catch (NwSysLBRunTimeException e) {
                    throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.NUMERIC_PARSE_FAILURE);
                }
            } else {
                return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
            }
        }
    }
}
