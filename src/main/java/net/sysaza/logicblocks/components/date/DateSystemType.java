package net.sysaza.logicblocks.components.date;

/**
 * System values of date components: dates relative to the tenant's today.
 */
public enum DateSystemType {
    TODAY("Today"),
    FIRST_DAY_OF_MONTH("FirstDayOfMonth"),
    LAST_DAY_OF_MONTH("LastDayOfMonth"),
    FIRST_DAY_OF_YEAR("FirstDayOfYear"),
    LAST_DAY_OF_YEAR("LastDayOfYear"),
    FIRST_DAY_OF_WEEK("FirstDayOfWeek"),
    LAST_DAY_OF_WEEK("LastDayOfWeek"),
    FIRST_DAY_OF_CALENDAR_QUARTER("FirstDayOfCalendarQuarter"),
    LAST_DAY_OF_CALENDAR_QUARTER("LastDayOfCalendarQuarter");

    private final String type;

    DateSystemType(String type) {
        this.type = type;
    }

    /**
     * @return the system value's name, as written in logic blocks
     */
    public String getType() {
        return type;
    }

    /**
     * @return the system value of the name, ignoring case, or null for an unknown name
     */
    public static DateSystemType getTypeName(String name) {
        for (DateSystemType value : values()) {
            // Matches the written name only: "firstdayofmonth" gives FIRST_DAY_OF_MONTH, but
            // "FIRST_DAY_OF_MONTH" gives null. Null also gives null, as equalsIgnoreCase(null) is
            // false.
            if (value.type.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
