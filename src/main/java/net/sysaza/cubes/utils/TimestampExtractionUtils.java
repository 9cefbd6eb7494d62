/*
 * Turns one date into the value choices a cube time dimension contributes to permutation. For each
 * extracted-field alias the dimension configures (year, quarter, month, ISO week, day of year, day
 * of month, day of week), it builds a PermutationVariable. That variable's values are the
 * dimension's roll-up specifier plus either that calendar field of the date or, for a null date,
 * the empty specifier. extractPermVarsForTimeDimension is the only public method: it calls one
 * private generator per configured alias and records the empty specifier under the same alias,
 * then hands both collections to DimensionVars. No state is kept between calls.
 */
package net.sysaza.cubes.utils;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.cubes.model.CubeTimeDimension;
import net.sysaza.cubes.structures.DimensionVars;
import net.sysaza.utilities.permutations.PermutationVariable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TimestampExtractionUtils {

    private TimestampExtractionUtils() {}

    /**
     * Aliases are checked in turn from year down to day of week, though the HashSet keeps no
     * order. Each configured alias contributes one variable and one map entry keyed by that alias,
     * so a dimension with no aliases yields an empty set and an empty map.
     */
    public static DimensionVars extractPermVarsForTimeDimension(@NonNull CubeTimeDimension dimension, @Nullable LocalDate fullTimestamp) {

        Set<PermutationVariable<String, Object>> dimensionVariables = new HashSet<>();
        Map<String, Object> dimensionEmptySpecifiers = new HashMap<>();

        // Both specifiers are unboxed into the generators' long parameters, so a null from the
        // dimension raises NullPointerException as soon as any alias is configured.
        Long rollUpSpecifier = dimension.getRollUpSpecifier();
        Long emptySpecifier = dimension.getEmptySpecifier();

        // StringUtils.isNotEmpty treats null and "" alike, so either leaves the year field out
        // entirely.
        if (StringUtils.isNotEmpty(dimension.getExtractedYearAliasField())) {
            dimensionVariables.add(generatePermVarForYear(dimension.getExtractedYearAliasField(),
                                                          fullTimestamp,
                                                          rollUpSpecifier,
                                                          emptySpecifier));

            // The empty specifier is recorded even when fullTimestamp is present, so the map lists
            // every configured alias whatever the date.
            dimensionEmptySpecifiers.put(dimension.getExtractedYearAliasField(), emptySpecifier);
        }

        if (StringUtils.isNotEmpty(dimension.getExtractedQuarterAliasField())) {
            dimensionVariables.add(generatePermVarForQuarter(dimension.getExtractedQuarterAliasField(),
                                                             fullTimestamp,
                                                             rollUpSpecifier,
                                                             emptySpecifier));

            dimensionEmptySpecifiers.put(dimension.getExtractedQuarterAliasField(), emptySpecifier);
        }

        if (StringUtils.isNotEmpty(dimension.getExtractedMonthAliasField())) {
            dimensionVariables.add(generatePermVarForMonth(dimension.getExtractedMonthAliasField(),
                                                           fullTimestamp,
                                                           rollUpSpecifier,
                                                           emptySpecifier));

            dimensionEmptySpecifiers.put(dimension.getExtractedMonthAliasField(), emptySpecifier);
        }

        if (StringUtils.isNotEmpty(dimension.getExtractedYearWeekAliasField())) {
            dimensionVariables.add(generatePermVarForYearWeek(dimension.getExtractedYearWeekAliasField(),
                                                              fullTimestamp,
                                                              rollUpSpecifier,
                                                              emptySpecifier));

            dimensionEmptySpecifiers.put(dimension.getExtractedYearWeekAliasField(), emptySpecifier);
        }

        if (StringUtils.isNotEmpty(dimension.getExtractedYearDayAliasField())) {
            dimensionVariables.add(generatePermVarForYearDay(dimension.getExtractedYearDayAliasField(),
                                                             fullTimestamp,
                                                             rollUpSpecifier,
                                                             emptySpecifier));

            dimensionEmptySpecifiers.put(dimension.getExtractedYearDayAliasField(), emptySpecifier);
        }

        if (StringUtils.isNotEmpty(dimension.getExtractedMonthDayAliasField())) {
            dimensionVariables.add(generatePermVarForMonthDay(dimension.getExtractedMonthDayAliasField(),
                                                              fullTimestamp,
                                                              rollUpSpecifier,
                                                              emptySpecifier));

            dimensionEmptySpecifiers.put(dimension.getExtractedMonthDayAliasField(), emptySpecifier);
        }

        if (StringUtils.isNotEmpty(dimension.getExtractedWeekDayAliasField())) {
            dimensionVariables.add(generatePermVarForWeekDay(dimension.getExtractedWeekDayAliasField(),
                                                             fullTimestamp,
                                                             rollUpSpecifier,
                                                             emptySpecifier));

            dimensionEmptySpecifiers.put(dimension.getExtractedWeekDayAliasField(), emptySpecifier);
        }

        return new DimensionVars(dimensionVariables, dimensionEmptySpecifiers);
    }

    /**
     * Set.of builds a two-element set and rejects duplicates with IllegalArgumentException, so the
     * roll-up specifier must differ from both the empty specifier and the extracted value. The
     * ternary mixes long and int, so the int branch is widened and every value in the set is a
     * Long.
     */
    private static PermutationVariable<String, Object> generatePermVarForYear(@NonNull String name,
                                                                              @Nullable LocalDate fullTimestamp,
                                                                              long rollUpSpecifier,
                                                                              long emptySpecifier) {

        // With an example roll-up of -1, the date 2024-05-17 gives {-1L, 2024L}. With a null date
        // and an example empty specifier of -2, it gives {-1L, -2L}.
        return new PermutationVariable<>(name, Set.of(rollUpSpecifier, fullTimestamp == null ? emptySpecifier : fullTimestamp.getYear()), rollUpSpecifier);

    }

    private static PermutationVariable<String, Object> generatePermVarForQuarter(@NonNull String name,
                                                                                 @Nullable LocalDate fullTimestamp,
                                                                                 long rollUpSpecifier,
                                                                                 long emptySpecifier) {

        // QUARTER_OF_YEAR yields 1 to 4; 2024-05-17 falls in quarter 2.
        return new PermutationVariable<>(name, Set.of(rollUpSpecifier, fullTimestamp == null ? emptySpecifier : fullTimestamp.get(IsoFields.QUARTER_OF_YEAR)), rollUpSpecifier);

    }

    private static PermutationVariable<String, Object> generatePermVarForMonth(@NonNull String name,
                                                                               @Nullable LocalDate fullTimestamp,
                                                                               long rollUpSpecifier,
                                                                               long emptySpecifier) {

        // Month runs 1 to 12; 2024-05-17 gives 5.
        return new PermutationVariable<>(name, Set.of(rollUpSpecifier, fullTimestamp == null ? emptySpecifier : fullTimestamp.getMonthValue()), rollUpSpecifier);

    }

    private static PermutationVariable<String, Object> generatePermVarForYearWeek(@NonNull String name,
                                                                                  @Nullable LocalDate fullTimestamp,
                                                                                  long rollUpSpecifier,
                                                                                  long emptySpecifier) {

        // This is the week of the ISO week-based year (1 to 53), which near New Year can disagree
        // with getYear. For example, 2021-01-01 gives week 53 while the year variable gives 2021.
        // The date 2024-05-17 gives week 20.
        return new PermutationVariable<>(name, Set.of(rollUpSpecifier, fullTimestamp == null ? emptySpecifier : fullTimestamp.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)), rollUpSpecifier);

    }

    private static PermutationVariable<String, Object> generatePermVarForYearDay(@NonNull String name,
                                                                                 @Nullable LocalDate fullTimestamp,
                                                                                 long rollUpSpecifier,
                                                                                 long emptySpecifier) {

        // Day of year runs 1 to 366; 2024-05-17 gives 31+29+31+30+17 = 138.
        return new PermutationVariable<>(name, Set.of(rollUpSpecifier, fullTimestamp == null ? emptySpecifier : fullTimestamp.getDayOfYear()), rollUpSpecifier);

    }

    private static PermutationVariable<String, Object> generatePermVarForMonthDay(@NonNull String name,
                                                                                  @Nullable LocalDate fullTimestamp,
                                                                                  long rollUpSpecifier,
                                                                                  long emptySpecifier) {

        // Day of month runs 1 to 31; 2024-05-17 gives 17.
        return new PermutationVariable<>(name, Set.of(rollUpSpecifier, fullTimestamp == null ? emptySpecifier : fullTimestamp.getDayOfMonth()), rollUpSpecifier);

    }

    private static PermutationVariable<String, Object> generatePermVarForWeekDay(@NonNull String name,
                                                                                 @Nullable LocalDate fullTimestamp,
                                                                                 long rollUpSpecifier,
                                                                                 long emptySpecifier) {

        // DayOfWeek.getValue numbers Monday 1 through Sunday 7; 2024-05-17 is a Friday, giving 5.
        return new PermutationVariable<>(name, Set.of(rollUpSpecifier, fullTimestamp == null ? emptySpecifier : fullTimestamp.getDayOfWeek().getValue()), rollUpSpecifier);

    }

}
