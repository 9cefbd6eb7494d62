package net.sysaza.logicblocks;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Severity of a message a logic block gives the user (list lookup LBMessageSeverity). Stored as
 * the list lookup value, e.g. "Error".
 */
public enum LBMessageSeverity {
    ERROR("Error"),
    WARN("Warning"),
    INFO("Info"),
    SUCCESS("Success");

    /**
     * Written when stored; fromListLookupValue also accepts the constant name.
     */
    private final String listLookupValue;

    LBMessageSeverity(String listLookupValue) {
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
    public static LBMessageSeverity fromListLookupValue(String value) {
        for (LBMessageSeverity constant : values()) {
            // Null matches nothing, as equalsIgnoreCase(null) is false, and ends in null. Both
            // "Warning" and "warn" give WARN.
            if (constant.listLookupValue.equalsIgnoreCase(value) || constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
