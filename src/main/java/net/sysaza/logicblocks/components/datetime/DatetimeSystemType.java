package net.sysaza.logicblocks.components.datetime;

/**
 * System values of datetime components: the current instant, or the start of a date relative to
 * the tenant's today.
 */
public enum DatetimeSystemType {
    /**
     * The only value here with no counterpart in DateSystemType.
     */
    NOW("Now"),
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

    DatetimeSystemType(String type) {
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
    public static DatetimeSystemType getTypeName(String name) {
        for (DatetimeSystemType value : values()) {
            // Matches the written name only, ignoring case. "now" gives NOW, but
            // "LAST_DAY_OF_YEAR" gives null because its written name has no underscores. Null also
            // gives null.
            if (value.type.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
