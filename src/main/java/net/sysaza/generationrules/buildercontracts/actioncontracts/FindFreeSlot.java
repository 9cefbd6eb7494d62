package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that finds a free slot in a calendar. Its inputs: include subscriptions,
 * time zone (empty: the user's), start date time, end date time, event duration (milliseconds),
 * reserve (the slot found is reserved for a while), duration is minimum, search backwards.
 */
@NwDataEnabled
public class FindFreeSlot extends CalendarSearchContractBase {

    /**
     * Adds no fields. The event duration is in milliseconds, so one hour is 3600000.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
