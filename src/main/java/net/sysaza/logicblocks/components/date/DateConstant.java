package net.sysaza.logicblocks.components.date;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.numeric.DateAttribute;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a constant date such as 1970-01-01T00:00. "Constant" in this context means that its
 * value cannot be changed by a formula. Please see {@link Date} for more information.
 */
public class DateConstant extends Date implements Constant {

    /**
     * The builder's value is stored as given, without the MongoDB date conversion that setValue
     * applies.
     */
    private DateConstant(String value,NwContext nwContext) {
        super(value,nwContext);
    }


    /**
     * Ignores the given value; the value of a constant is never changed.
     *
     * @param value Not used.
     */
    @Override
    public void setValue(Object value) {
        // Constants cannot be modified. Values are set only in the constructor.
    }

    /**
     * Factory for the DateConstant class.
     */
    public static class Factory extends BuilderChain {

        @Override
        public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
                @NonNull LogicBlockDSNProvider dsnProvider,LogicBlockComponentProvider componentProvider) {
            // Matches date or date-string constants whose value subtype is not a date attribute;
            // subtyped dates are left to later factories in the chain.
            if (StringUtils.equalsAnyIgnoreCase(builder.getDataType(),
                    Component.LBDataType.DATE.getDataType(), Component.LBDataType.DATESTRING.getDataType())
                    && StringUtils.equalsIgnoreCase(ValueType.CONSTANT.enumValueFrom(),
                            builder.getValueType())
                    && DateAttribute.DateSubType.enumValueOf(builder.getValueSubType()) == null) {
                return new DateConstant(builder.getValue(),nwCtx);
            } else {
                // Not a plain date constant, so the next factory in the chain gets the builder.
                return passDownChain(nwCtx,builder, dsnProvider, componentProvider);
            }
        }
    }
}
