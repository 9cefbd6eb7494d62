package net.sysaza.generationrules.buildercontracts;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The stored definition of a logic block (its LogicBlockData) read into contracts: the actions it
 * calls, in order.
 *
 * @param calledActions the top level actions
 */
@NwDataEnabled
public record LogicBlockDataContract(
        @NwDataField(key = "LogicBlockActions") List<NestedLogicAction> calledActions) {

    @Override
    public @NonNull List<NestedLogicAction> calledActions() {
        // A missing LogicBlockActions key reads as an empty list, so callers loop without a null
        // check. A stored list is returned as is.
        return calledActions == null ? List.of() : calledActions;
    }
}
