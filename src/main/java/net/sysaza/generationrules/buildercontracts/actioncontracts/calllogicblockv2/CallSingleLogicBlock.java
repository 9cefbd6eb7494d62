package net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Call of a single record logic block: the record of a source doc source, or a new one, gets the
 * insert inputs and is passed to the called block.
 */
@NwDataEnabled
public class CallSingleLogicBlock extends CallLogicBlock {

    public @Nullable String getSourceDocSourceName() {
        return sourceDocSourceName;
    }

    /**
     * This is a primitive, so it is false when the stored definition omits requireNewTxn.
     */
    public boolean getRequireNewTxn() {
        return requireNewTxn;
    }
}
