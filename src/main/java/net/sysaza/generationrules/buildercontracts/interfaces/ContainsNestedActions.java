package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.sysaza.generationrules.buildercontracts.NestedLogicAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An action that holds nested actions on a true and a false path (the body of a fetch or loop, the
 * branches of a condition); the lists are empty for actions with nothing nested.
 */
public interface ContainsNestedActions {

    /**
     * Must never return null: flattenActionHierarchy iterates both lists without a check.
     */
    @NonNull List<NestedLogicAction> getLogicInstanceTrue();

    @NonNull List<NestedLogicAction> getLogicInstanceFalse();

    /**
     * All actions of the tree in execution order: each action, then its true path, then its false
     * path.
     */
    static @NonNull List<LBActionContractBase> flattenActionHierarchy(@NonNull Collection<NestedLogicAction> nestedActions) {
        return flattenActionHierarchy(nestedActions, action -> true);
    }

    /**
     * Like {@link #flattenActionHierarchy(Collection)}, but an action the filter rejects is left
     * out together with everything nested in it.
     */
    static @NonNull List<LBActionContractBase> flattenActionHierarchy(@NonNull Collection<NestedLogicAction> nestedActions,
                                                                     @NonNull Predicate<LBActionContractBase> filter) {
        // Assumes a tree. An action nested inside itself would recurse without end.
        final List<LBActionContractBase> actions = new ArrayList<>();
        for (NestedLogicAction nestedAction : nestedActions) {
            final LBActionContractBase action = nestedAction.getAction();
            // An entry without an action is skipped. A rejected action prunes its whole subtree,
            // because the recursion below is never reached for it.
            if (action != null && filter.test(action)) {
                actions.add(action);
                // Depth-first, parent before children. For example, A with true [B] and false [C],
                // where B has true [D], gives A, B, D, C.
                actions.addAll(flattenActionHierarchy(action.getLogicInstanceTrue(), filter));
                actions.addAll(flattenActionHierarchy(action.getLogicInstanceFalse(), filter));
            }
        }
        return actions;
    }
}
