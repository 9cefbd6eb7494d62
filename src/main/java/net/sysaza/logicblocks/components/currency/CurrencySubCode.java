/*
 * Exposes the code part of a Currency as a Text component. Name, label and value are read from the
 * parent Currency, and data source loads and writes are forwarded to it. Setting a code needs a
 * parent that is already non-null, the opposite of the amount component, so filling an empty
 * currency means setting the amount first and the code after it. The nested Factory builds this
 * component for currency builders with the code sub type when the builder's parent is a Currency.
 */
package net.sysaza.logicblocks.components.currency;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrencySubCode extends Text {

    private Currency parent;

    /**
     * Private, so instances come only from the nested Factory, which supplies the Currency parent.
     */
    private CurrencySubCode(Currency parent) {
        super(null, null);
        this.parent = parent;
    }

    @Override
    public String getName() {
        return parent.getName() + ".code";
    }

    @Override
    public String getLabel(NwContext context) {
        return parent.getLabel(context);
    }

    @Override
    public String getDisplayValue() {
        return parent.getCode();
    }

    @Override
    public Double getNumericValue() {
        // A code has no numeric value, so this always returns null.
        return null;
    }

    @Override
    public String getValue() {
        return parent.getCode();
    }

    @Override
    public void setValue(Object value) throws NwSysLBRunTimeException {
        // Null or an empty string clears the currency through the parent. For example,
        // setValue("usd") on a filled currency calls setCode("usd"), but on a null currency it
        // throws NULL_CURRENCY_VALUE. The code ERR, in any case, is rejected with
        // NULL_CURRENCY_PROPERTY.
        if (value == null || StringUtils.isEmpty(value.toString())) {
            parent.setValue(null);
        } else if(parent.isNull()) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_CURRENCY_VALUE);
        } else if(value.toString().equalsIgnoreCase("ERR")) {
        	throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_CURRENCY_PROPERTY);
        } else {
            parent.setCode(value.toString());
        }
    }

    @Override
    public void setValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
        parent.setValueFromDSN(dsnProvider);
    }

    @Override
    public void updateDataSource(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
        parent.updateDataSource(dsnProvider);
    }

    public static class Factory extends BuilderChain {
        @Override
        public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
                @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
            if (StringUtils.equalsIgnoreCase(LBDataType.CURRENCY.getDataType(), builder.getDataType()) && StringUtils
                    .equalsIgnoreCase(LBValueSubType.CODE.getValueSubType(), builder.getValueSubType())) {
                // Without a Currency parent the matching builder is an error instead of being
                // passed down the chain.
                if (builder.getParent() instanceof Currency) {
                    return new CurrencySubCode((Currency) builder.getParent());
                }
                throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.CURRENCY_ATTRIBUTE_CREATION);
            }
            return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
        }
    }
}
