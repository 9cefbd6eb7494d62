package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract base of the calendar searches: its calendars (text operands: the calendar searched, then
 * extra calendars) and its inputs, in the order each search names; what a search finds is held under
 * its doc source name as a record of its table (LBCalendarStartDateTime, LBCalendarStartDate,
 * LBCalendarStartTime, LBCalendarEndDateTime, LBCalendarEndDate, LBCalendarEndTime,
 * LBCalendarTimeZone) while its true actions run; its false actions run when it finds none.
 */
@NwDataEnabled
public abstract class CalendarSearchContractBase extends LBActionContractBase {

    @NwDataField(key = "calendars")
    private List<LogicBlockActionVariableContract> calendars;

    public @NonNull List<LogicBlockActionVariableContract> getCalendars() {
        // The first element is the calendar searched and any others are extra calendars. An absent
        // key gives an empty list, so check the size before reading the first.
        return calendars == null ? List.of() : calendars;
    }
}
