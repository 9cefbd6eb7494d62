package net.sysaza.generationrules.buildercontracts.utilitycontracts;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An enum of the logic block contracts that is stored by its own text value rather than its name.
 */
public interface LBContractEnum {

    /**
     * @return the text stored in the contract document for this constant
     */
    String enumValueFrom();

    /**
     * Finds the constant whose stored text matches, ignoring case; null when none does.
     */
    static <E extends Enum<E> & LBContractEnum> @Nullable E fromValue(Class<E> clazz, @Nullable String value) {
        // A null value never matches, because equalsIgnoreCase(null) is false, so null input
        // returns null.
        for (E constant : clazz.getEnumConstants()) {
            // If two texts differed only in case, the constant declared first would always win.
            if (constant.enumValueFrom().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
