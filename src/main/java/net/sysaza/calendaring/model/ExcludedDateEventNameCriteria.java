/*
 * Matches an event when its entire name fits the inherited wildcard pattern, case-insensitively; a
 * partial match of the name is not enough.
 */
package net.sysaza.calendaring.model;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Name based criteria.
 */
public class ExcludedDateEventNameCriteria extends ExcludedDateEventTextCriteria {

    public ExcludedDateEventNameCriteria(@NonNull String expression) {
        super(expression);
    }

    @Override
    public boolean checkForMatch(CalendarEventDefinition event) {
        Pattern pattern = getRegExPattern();
        return pattern.matcher(event.getName()).matches();
    }
}
