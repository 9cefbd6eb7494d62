package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that finds the busy slots of a calendar, each in turn. Its inputs: include
 * subscriptions, time zone (empty: the user's), start date time, end date time, search backwards.
 */
@NwDataEnabled
public class FindBusySlots extends CalendarSearchContractBase {

    /**
     * Adds no fields; the search settings are the base's inputs listed above.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
