/*
 * Matches an event when any of its extended properties equals the stored criterion, as judged by
 * that property type's equals.
 */
package net.sysaza.calendaring.model;

import net.sysaza.utilities.NwDebugUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Extended property based criteria.
 */
public class ExcludedDateEventExtendedPropertyCriteria implements ExcludedDateEventCriteria {

    private CalendarEventDefinitionExtendedProperty criteria;

    public ExcludedDateEventExtendedPropertyCriteria(@NonNull CalendarEventDefinitionExtendedProperty criteria) {
        NwDebugUtils.requireNonEmpty(criteria, "An extended property criteria must be specified.");
        this.criteria = criteria;
    }

    @Override
    public boolean checkForMatch(CalendarEventDefinition event) {
        // Returns on the first equal property; an event with no extended properties never matches.
        for (CalendarEventDefinitionExtendedProperty property : event.getExtendedProperties()) {
            if (property.equals(criteria)) {
                return true;
            }
        }
        return false;
    }
}
