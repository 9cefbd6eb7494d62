package net.sysaza.logicblocks;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Where the message of a create message action comes from: written in the action, or an existing
 * message reused. Stored as the list lookup value, e.g. "New".
 */
public enum LBMessageSourceType {
    NEW("New"),
    EXISTING("Existing");

    private final String listLookupValue;

    LBMessageSourceType(String listLookupValue) {
        this.listLookupValue = listLookupValue;
    }

    @NwDataEnumValueFrom
    public String getListLookupValue() {
        return listLookupValue;
    }

    /**
     * Matches the list lookup value or the constant name, ignoring case; anything else gives null.
     */
    @NwDataEnumValueOf
    public static LBMessageSourceType fromListLookupValue(String value) {
        for (LBMessageSourceType constant : values()) {
            // Null matches nothing, as equalsIgnoreCase(null) is false, and ends in null. "new",
            // "NEW" and "New" all give NEW, since value and name differ only in case.
            if (constant.listLookupValue.equalsIgnoreCase(value) || constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
