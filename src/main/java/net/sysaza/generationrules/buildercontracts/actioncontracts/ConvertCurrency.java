package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that converts its input currencies into the target currency (at the
 * exchange rate, when given; it takes the rate used) into its outputs.
 */
@NwDataEnabled
public class ConvertCurrency extends OutputActionContractBase {

    @NwDataField(key = "targetCurrency")
    private LogicBlockActionVariableContract targetCurrency;

    /**
     * The rate is optional, so this getter may return null. isEmpty takes a contract that is not
     * null, so check the getter for null first.
     */
    @NwDataField(key = "exchangeRate")
    private LogicBlockActionVariableContract exchangeRate;

    public @Nullable LogicBlockActionVariableContract getTargetCurrency() {
        return targetCurrency;
    }

    public @Nullable LogicBlockActionVariableContract getExchangeRate() {
        return exchangeRate;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
