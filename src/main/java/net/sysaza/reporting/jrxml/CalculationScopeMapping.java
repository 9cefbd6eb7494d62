/*
 * Maps report builder calculation names to Calculation constants and their JRXML names. It picks
 * the scope a calculation is computed over from the report section it appears in, and that section
 * is found from the prefix of the content path. Each scope carries a display name, its own section
 * (none for the report scope) and an expression evaluation time.
 */
package net.sysaza.reporting.jrxml;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class provides mappings between NextWorld calculation types, report sections and calculation scopes.
 */
class CalculationScopeMapping {

    /**
     * Holds only static members and nested enums, so it is never instantiated.
     */
    private CalculationScopeMapping() {
    }

    static CalculationScope getScopeForCalculation(@NonNull final Section section,
                                                   @NonNull final Calculation calculation) {
        // Totals and field labels use the report scope in any section.
        if (calculation == Calculation.TOTAL || calculation == Calculation.SHORT_FIELD_LABEL
                || calculation == Calculation.LONG_FIELD_LABEL) {
            // These calculations always use the report scope
            return CalculationScope.REPORT;
        }

        return switch (section) {
            case PAGE -> CalculationScope.PAGE;
            case GROUP -> CalculationScope.GROUP;
            case COLUMN -> CalculationScope.COLUMN;
            // In detail, only a subtotal runs per page; every other calculation there covers the
            // whole report. For example, SUBTOTAL gives PAGE in DETAIL and GROUP in GROUP, while
            // TOTAL gives REPORT in either.
            case DETAIL -> calculation == Calculation.SUBTOTAL ? CalculationScope.PAGE : CalculationScope.REPORT;
            // An option not mapped to any Scope,
            // TITLE, SUMMARY, NO_DATA, BACKGROUND
            default -> CalculationScope.REPORT;
        };
    }

    /**
     * Report sections, identified by the prefix of their path.
     */
    enum Section {
        BACKGROUND,
        TITLE,
        PAGE,
        DETAIL,
        SUMMARY,
        NO_DATA,
        COLUMN,
        GROUP;

        /**
         * Prefixes are matched in order. For example, "/groups/0/header" yields GROUP and
         * "/pageFooter" yields PAGE. A path with no known prefix returns null.
         */
        static @Nullable Section getSectionFromPath(@NonNull final String path) {
            if (path.startsWith("/title")) {
                return TITLE;
            }
            if (path.startsWith("/page")) {
                return PAGE;
            }
            if (path.startsWith("/detail")) {
                return DETAIL;
            }
            if (path.startsWith("/summary")) {
                return SUMMARY;
            }
            if (path.startsWith("/noData")) {
                return NO_DATA;
            }
            if (path.startsWith("/column")) {
                return COLUMN;
            }
            if (path.startsWith("/groups")) {
                return GROUP;
            }
            if (path.startsWith("/background")) {
                return BACKGROUND;
            }

            return null;
        }
    }

    enum CalculationScope {

        /**
         * The report scope has no section, so getSection returns null for it.
         */
        REPORT("Report", null, ExpressionEvaluationTime.REPORT),
        PAGE("Page", Section.PAGE, ExpressionEvaluationTime.PAGE),
        COLUMN("Column", Section.COLUMN, ExpressionEvaluationTime.COLUMN),
        GROUP("Group", Section.GROUP, ExpressionEvaluationTime.GROUP),;

        private final String value;
        private final Section section;
        private final ExpressionEvaluationTime evaluationTime;

        CalculationScope(@NonNull final String value,
                         @Nullable final Section section,
                         @NonNull final ExpressionEvaluationTime evaluationTime) {
            this.value = Objects.requireNonNull(value, "value must be specified.");
            this.section = section;
            this.evaluationTime = evaluationTime;
        }

        /**
         * Returns the display value, for example "Page", rather than the constant name.
         */
        @Override
        public String toString() {
            return this.value;
        }

        public @Nullable Section getSection() {
            return this.section;
        }

        public @NonNull ExpressionEvaluationTime getEvaluationTime() {
            return this.evaluationTime;
        }
    }

    /**
     * Calculation values used by NW Report Builder and their JRXML counterparts.
     */
    enum Calculation {
        FIELD_VALUE("fieldValue", "fieldValue"),
        SHORT_FIELD_LABEL("fieldLabel", "fieldLabel"),
        LONG_FIELD_LABEL("longFieldLabel", "longFieldLabel"),
        AVERAGE("average", "Average"),
        COUNT("count", "Count"),
        MAXIMUM("maximum", "Highest"),
        MINIMUM("minimum", "Lowest"),
        /**
         * Subtotal and total share the JRXML calculation "Sum" and differ only in scope.
         */
        SUBTOTAL("subtotal", "Sum"),
        TOTAL("total", "Sum"),
        PERCENT_OF_SUBTOTAL("percentOfSubtotal", "percentOfSubtotal"),
        PERCENT_OF_TOTAL("percentOfTotal", "percentOfTotal"),
        BUCKET_RUNNING_TOTAL("bucketRunningTotal", "Sum");

        private final String nwVal;
        private final String jrxmlVal;

        Calculation(@NonNull final String nwVal,
                    @NonNull final String jrxmlVal) {
            this.nwVal = nwVal;
            this.jrxmlVal = jrxmlVal;
        }

        @NonNull String getLowerCaseNwVal() {
            return this.nwVal.toLowerCase();
        }

        @NonNull String getNwVal() {
            return this.nwVal;
        }

        @NonNull String getJrxmlVal() {
            return this.jrxmlVal;
        }

        /**
         * toUnmodifiableMap throws on duplicate keys during class initialization, so each nwVal
         * must be unique. For the lowercase map, they must also stay unique ignoring case.
         */
        private static final Map<String, Calculation> NW_MAP = Stream.of(values())
                .collect(Collectors.toUnmodifiableMap(Calculation::getNwVal, e -> e));

        private static final Map<String, Calculation> LOWER_MAP = Stream.of(values())
                .collect(Collectors.toUnmodifiableMap(Calculation::getLowerCaseNwVal, e -> e));

        /**
         * Matching is case-sensitive, and an unknown value returns null.
         */
        static @Nullable Calculation getFromNwValue(@NonNull final String nwValue) {
            return NW_MAP.get(nwValue);
        }

        /**
         * The input is lowercased before lookup. For example, "PercentOfTotal" resolves to
         * PERCENT_OF_TOTAL.
         */
        static @Nullable Calculation getFromNwValueLowerCase(@NonNull final String val) {
            return LOWER_MAP.get(val.toLowerCase());
        }
    }
}
