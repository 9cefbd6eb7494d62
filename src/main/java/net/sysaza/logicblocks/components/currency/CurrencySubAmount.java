/*
 * Exposes the amount part of a Currency as its own Numeric component. Name, label and value are
 * read from the parent Currency, and loading from or writing to a data source is passed to the
 * parent, so this component keeps no value of its own. Writes follow a one-way rule: null goes to
 * the parent's setValue, and a non-null amount is accepted only while the parent is still null.
 * The nested Factory is a link in the builder chain that creates this component for currency
 * builders with the amount sub type.
 */
package net.sysaza.logicblocks.components.currency;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.logicblocks.components.numeric.PrecisionNumber;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CurrencySubAmount extends Numeric {
    private final Currency parent;

    protected CurrencySubAmount(Currency parent) {
        // The base Numeric state set here is not what the value methods below report, since each
        // of them reads from the parent instead.
        super(null, 0d, -1, -1, null);
        this.parent = parent;
    }

    @Override
    public String getName() {
        // For a parent named total the name is total.amount.
        return parent.getName() + ".amount";
    }

    @Override
    public String getLabel(NwContext context) {
        return parent.getLabel(context);
    }

    @Override
    public String getDisplayValue() {
        return String.valueOf(parent.getAmount());
    }

    @Override
    @Nullable
    public String getTextValue() throws NwSysLBRunTimeException {
        return getDisplayValue();
    }

    @Override
    public Double getNumericValue() {
        return parent.getNumericValue();
    }

    @Override
    public Double getValue() {
        // Unlike getNumericValue, this maps a null currency to null instead of asking the parent
        // for its number.
        if (parent.isNull()) {
            return null;
        }
        return parent.getNumericValue();
    }
    
    @Override
    public void setValue(Object value) throws NwSysLBRunTimeException {
        // A non-null amount is stored only while the parent is null, so setting the amount twice
        // throws NON_NULL_CURRENCY_VALUE on the second call.
        if (value == null) {
            parent.setValue(null);
        } else if(parent.isNull()) {
            parent.setAmount(value);
        } else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NON_NULL_CURRENCY_VALUE);
        }
    }

    @Override
    protected PrecisionNumber initializePrecisionNumber() {
        return new PrecisionNumber(null, -1, -1);
    }

    @Override
    public void setValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
        // Loading and saving are handed to the parent, as this component holds no value of its
        // own.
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
                    .equalsIgnoreCase(LBValueSubType.AMOUNT.getValueSubType(), builder.getValueSubType())) {
                // A matching builder without a Currency parent, including a null parent, is an
                // error instead of being passed down the chain.
                if (builder.getParent() instanceof Currency) {
                    return new CurrencySubAmount((Currency) builder.getParent());
                }
                throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.CURRENCY_ATTRIBUTE_CREATION);
            }
            return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
        }
    }
}
