package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.Collection;
import java.util.List;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Helpers over lists of action contracts.
 */
public final class LBInterfaceUtils {

    private LBInterfaceUtils() {
    }

    /**
     * The actions that are instances of the given class or interface, in their order.
     */
    public static <T> @NonNull List<T> filterToInterfaceImplementors(@NonNull Class<T> clazz,
                                                                    @NonNull Collection<? extends LBActionContractBase> actions) {
        // Keeps the input order and drops nulls, since isInstance is false for null. The result is
        // unmodifiable, as Stream.toList gives.
        return actions.stream().filter(clazz::isInstance).map(clazz::cast).toList();
    }
}
