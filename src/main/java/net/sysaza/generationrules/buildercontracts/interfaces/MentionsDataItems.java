package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.Set;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An action that names data items (fields).
 */
public interface MentionsDataItems {

    @NonNull Set<String> mentionedDataItems();

    /**
     * The data items the action names.
     */
    static @NonNull Set<String> getDataItems(@NonNull LBActionContractBase action) {
        // Works on any action contract, since the base declares mentionedDataItems; no instanceof
        // check is needed.
        return action.mentionedDataItems();
    }
}
