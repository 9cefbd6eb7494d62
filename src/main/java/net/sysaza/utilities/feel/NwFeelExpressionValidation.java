package net.sysaza.utilities.feel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads the inputs named in a logic block FEEL expression: variables as $I.name, fields as
 * $F.docSource.dataItem.
 */
public final class NwFeelExpressionValidation {

    /**
     * A call summation(expression, lower bound, upper bound); the arguments may hold one level of
     * parentheses.
     */
    public static final Pattern SUMMATION_CUSTOM_FUNCTION_PATTERN =
            Pattern.compile("summation\\((?:[^()]|\\([^()]*\\))*\\)");

    /**
     * \w stops at anything but a letter, digit or underscore, so "$I.rate-2" yields "rate".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$I\\.(\\w+)");
    /**
     * Only the first two parts are read: "$F.a.b.c" gives doc source "a" and data item "b".
     */
    private static final Pattern FIELD = Pattern.compile("\\$F\\.(\\w+)\\.(\\w+)");

    private NwFeelExpressionValidation() {
    }

    /**
     * @return the names of the variables ($I.name) in the expression
     */
    public static @NonNull Set<String> getVariableNames(@NonNull String feelExpression) {
        // A set, so a variable named twice is reported once; an expression without $I. gives an
        // empty set.
        final Set<String> names = new HashSet<>();
        final Matcher matcher = VARIABLE.matcher(feelExpression);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    /**
     * @return the data items of the fields ($F.docSource.dataItem) in the expression, by doc source
     */
    public static @NonNull Map<String, Set<String>> getDataItemWithTableNames(@NonNull String feelExpression) {
        final Map<String, Set<String>> fields = new HashMap<>();
        final Matcher matcher = FIELD.matcher(feelExpression);
        while (matcher.find()) {
            // "$F.orders.amount + $F.orders.tax" gives {orders=[amount, tax]}; repeated fields
            // collapse into one entry.
            fields.computeIfAbsent(matcher.group(1), docSource -> new HashSet<>()).add(matcher.group(2));
        }
        return fields;
    }
}
