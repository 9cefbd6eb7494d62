package net.sysaza.calendaring.model;

/**
 * Implementations decide whether an event matches an exclusion criterion.
 */
public interface ExcludedDateEventCriteria {

    /**
     * Checks if the given event definition matches the criteria defined.
     *
     * @param event
     *            The event.
     * @return Whether or not the criteria matches.
     */
    boolean checkForMatch(CalendarEventDefinition event);
}
