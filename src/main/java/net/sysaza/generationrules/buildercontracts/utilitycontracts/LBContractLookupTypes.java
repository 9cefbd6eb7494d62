/*
 * Maps the two stored lookup texts to constants: enumValueFrom gives the text written to the
 * contract, and enumValueOf matches stored text ignoring case through LBContractEnum.fromValue,
 * returning null when nothing matches.
 */
package net.sysaza.generationrules.buildercontracts.utilitycontracts;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Lookup kinds of a logic block operand.
 */
public enum LBContractLookupTypes implements LBContractEnum {
    SINGLE("Single"),
    MULTIPLE("Multiple");

    private final String value;

    LBContractLookupTypes(String value) {
        this.value = value;
    }

    @Override
    @NwDataEnumValueFrom
    public String enumValueFrom() {
        return value;
    }

    @NwDataEnumValueOf
    public static LBContractLookupTypes enumValueOf(String value) {
        return LBContractEnum.fromValue(LBContractLookupTypes.class, value);
    }
}
