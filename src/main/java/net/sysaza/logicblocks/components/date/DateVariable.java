package net.sysaza.logicblocks.components.date;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.logicblocks.components.numeric.DateAttribute;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a date variable. The date value is stored in a string, in mongodb Date format (eg.
 * 1970-01-01T00:00). "Variable" in this context means that its value cannot be calculated based on
 * the current execution state, thus must be set beforehand (from outside the Logic Block). Please
 * see {@link Date} for more information.
 */
public class DateVariable extends Date implements Variable {
    /**
     * The variable name.
     */

    private String name;

    private DateVariable(String name,NwContext nwContext) {
        // Starts with no value; it is set from outside the Logic Block before use.
        super(nwContext);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Factory for the DateVariable class.
     */
    public static class Factory extends BuilderChain {

        @Override
        public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
                @NonNull LogicBlockDSNProvider dsnProvider,LogicBlockComponentProvider componentProvider) {
            // Matches date or date-string variables without a date-attribute subtype; other
            // builders are handed to the next factory.
            if (StringUtils.equalsAnyIgnoreCase(builder.getDataType(),
                    Component.LBDataType.DATE.getDataType(), Component.LBDataType.DATESTRING.getDataType())
                    && StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(),
                            builder.getValueType())
                    && DateAttribute.DateSubType.enumValueOf(builder.getValueSubType()) == null) {
                // A variable must have a name to be set from outside the block, so an empty or
                // null name fails creation instead of passing down the chain.
                if (!StringUtils.isEmpty(builder.getName())) {
                    return new DateVariable(builder.getName(),nwCtx);
                } else {
                    throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.DATE_VARIABLE_CREATION);
                }
            } else {
                return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
            }
        }
    }
}
