/*
 * Holds the name of a referenced calendar as one required serialized field under the
 * CalendarDefinitionTL key. The no-argument constructor leaves the name null for deserialization
 * to fill, while the other constructor rejects a null or empty name.
 */
package net.sysaza.calendaring.model;

import net.sysaza.calendaring.utilities.CalendaringDataUtilities;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A reference to a calendar stored in the Zone.
 */
@NwDataEnabled
public class CalendarSubscription {

    @NwDataField(key = "CalendarDefinitionTL", required = true)
    private String calendarName;

    /*
     * Required by deserialization.
     */
    public CalendarSubscription() {
    }

    public CalendarSubscription(@NonNull String calendarName) {
        CalendaringDataUtilities.requireNonNullAndNonEmpty(calendarName);
        this.calendarName = calendarName;
    }

    public String getCalendarName() {
        return calendarName;
    }
}
