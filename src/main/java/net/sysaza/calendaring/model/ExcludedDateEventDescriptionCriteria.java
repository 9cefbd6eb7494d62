/*
 * Matches an event when its entire description fits the inherited wildcard pattern,
 * case-insensitively; matches() needs the whole text to fit, not just a substring.
 */
package net.sysaza.calendaring.model;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Description based criteria.
 */
public class ExcludedDateEventDescriptionCriteria extends ExcludedDateEventTextCriteria {

    public ExcludedDateEventDescriptionCriteria(@NonNull String expression) {
        super(expression);
    }

    @Override
    public boolean checkForMatch(CalendarEventDefinition event) {
        Pattern pattern = getRegExPattern();
        return pattern.matcher(event.getDescription()).matches();
    }
}
