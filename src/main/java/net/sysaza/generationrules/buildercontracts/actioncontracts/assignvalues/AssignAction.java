package net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractEnum;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * What an assignment does with its output.
 */
public enum AssignAction implements LBContractEnum {
    /** The output takes the input's value. */
    SET("Set"),
    /** The input's value is added to the output. */
    ADD("Add"),
    /** The input's value is removed from the output. */
    REMOVE("Remove"),
    /** The output is emptied; there is no input. */
    CLEAR("Clear");

    /**
     * This is the stored text of the constant. enumValueOf maps it back, so changing it stops
     * stored definitions from reading.
     */
    private final String value;

    AssignAction(String value) {
        this.value = value;
    }

    @Override
    @NwDataEnumValueFrom
    public String enumValueFrom() {
        return value;
    }

    @NwDataEnumValueOf
    public static AssignAction enumValueOf(String value) {
        // The lookup goes by stored text, not by constant name. For example, "Set" gives SET.
        return LBContractEnum.fromValue(AssignAction.class, value);
    }
}
