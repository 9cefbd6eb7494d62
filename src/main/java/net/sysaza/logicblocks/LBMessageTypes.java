package net.sysaza.logicblocks;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * How a logic block message is shown (list lookup LBMessageTypes): as an alert, or sent on as
 * batch progress, batch summary or data transform detail. Stored as the list lookup value, e.g.
 * "Alert".
 */
public enum LBMessageTypes {
    ALERT("Alert"),
    PROGRESS("Progress"),
    SUMMARY("Summary"),
    DATA_TRANSFORM("Data Transform");

    /**
     * Written when stored, and can differ from the constant name by more than case.
     */
    private final String listLookupValue;

    LBMessageTypes(String listLookupValue) {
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
    public static LBMessageTypes fromListLookupValue(String value) {
        for (LBMessageTypes constant : values()) {
            // Null matches nothing and ends in null. "Data Transform" (with its space) and
            // "DATA_TRANSFORM" both give DATA_TRANSFORM, but "DataTransform" gives null.
            if (constant.listLookupValue.equalsIgnoreCase(value) || constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
