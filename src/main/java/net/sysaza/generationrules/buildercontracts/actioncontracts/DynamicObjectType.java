package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractEnum;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Whether an action builds a new dynamic object (sort, expression) or adds to one built earlier.
 */
public enum DynamicObjectType implements LBContractEnum {
    /**
     * These strings are what is stored. Changing one stops definitions stored with the old string
     * from reading back.
     */
    NEW("New"),
    EXISTING("Existing");

    private final String value;

    DynamicObjectType(String value) {
        this.value = value;
    }

    @Override
    @NwDataEnumValueFrom
    public String enumValueFrom() {
        // Writes the stored string, not the constant's name.
        return value;
    }

    @NwDataEnumValueOf
    public static DynamicObjectType enumValueOf(String value) {
        // Maps a stored string back to its constant through the shared enum lookup.
        return LBContractEnum.fromValue(DynamicObjectType.class, value);
    }
}
