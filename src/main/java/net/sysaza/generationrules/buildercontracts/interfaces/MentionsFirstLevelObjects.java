package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.Set;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An action that refers to first level objects, such as the doc sources it reads or writes.
 */
public interface MentionsFirstLevelObjects {

    @NonNull Set<FirstLevelObjectInfo> referencedFirstLevelObjects();

    /**
     * The first level objects the action refers to.
     */
    static @NonNull Set<FirstLevelObjectInfo> getObjectsReferencedInAction(@NonNull LBActionContractBase action) {
        // Works on any action contract, since the base declares referencedFirstLevelObjects; no
        // instanceof check is needed.
        return action.referencedFirstLevelObjects();
    }
}
