/*
 * Base for text criteria that turns a wildcard expression, in which * stands for any run of
 * characters, into a case-insensitive regex compiled on first use and cached.
 */
package net.sysaza.calendaring.model;

import java.util.regex.Pattern;

import net.sysaza.utilities.NwDebugUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Text based criteria.
 */
public abstract class ExcludedDateEventTextCriteria //
        implements ExcludedDateEventCriteria {

    protected String expression;

    private Pattern pattern;

    public ExcludedDateEventTextCriteria(@NonNull String expression) {
        NwDebugUtils.requireNonEmpty(expression, "An expression must be specified.");
        this.expression = expression;
    }

    protected Pattern getRegExPattern() {
        if (pattern == null) {
            // Quoting makes every character literal; each * is then replaced with \E.*\Q, which
            // closes the literal, matches anything and reopens it. Example: foo*bar becomes
            // \Qfoo\E.*\Qbar\E.
            String expressionEscaped = Pattern.quote(expression);
            String regex = expressionEscaped.replaceAll("\\*", "\\\\E.*\\\\Q");
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }
        return pattern;
    }
}
