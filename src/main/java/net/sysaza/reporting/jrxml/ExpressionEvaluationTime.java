package net.sysaza.reporting.jrxml;

import java.util.Objects;

/**
 * Indicates when in the report life cycle when a field's calculation expression should be evaluated.
 */
enum ExpressionEvaluationTime {
    /**
     * Each constant's value is the spelling returned by toString, for example GROUP gives "Group".
     */
    AUTO("Auto"), NOW("Now"), MASTER("Master"), REPORT("Report"), PAGE("Page"), COLUMN("Column"), GROUP("Group");

    private final String value;

    ExpressionEvaluationTime(String value) {
        this.value = Objects.requireNonNull(value, "value must be specified.");
    }

    @Override
    public String toString() {
        return value;
    }
}
