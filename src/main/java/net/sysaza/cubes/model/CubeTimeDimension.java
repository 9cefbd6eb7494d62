/*
 * Holds the extra settings of a time cube dimension: seven optional text aliases for extracted
 * date parts (year, quarter, month, week of year, day of year, day of month and day of week) and
 * two required numeric specifiers for roll-up and empty values. The NwData framework fills each
 * annotated field by its key, since nothing in this class assigns them. The class only exposes
 * them through getters and defines value equality over them.
 */
package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Contains specific properties for time cube dimension.
 *
 */
@NwDataEnabled
public class CubeTimeDimension extends CubeDimension {
    /** Data properties */
    // Extracted aliases
    public static final String EXTRACTED_YEAR_ALIAS_KEY = "CubeDimensionExtractedYearAlias";
    public static final String EXTRACTED_QUARTER_ALIAS_KEY = "CubeDimensionExtractedQuarterAlias";
    public static final String EXTRACTED_MONTH_ALIAS_KEY = "CubeDimensionExtractedMonthAlias";

    public static final String EXTRACTED_YEAR_WEEK_ALIAS_KEY = "CubeDimensionExtractedYearWeekAlias";

    public static final String EXTRACTED_YEAR_DAY_ALIAS_KEY = "CubeDimensionExtractedYearDayAlias";
    public static final String EXTRACTED_MONTH_DAY_ALIAS_KEY = "CubeDimensionExtractedMonthDayAlias";
    public static final String EXTRACTED_WEEK_DAY_ALIAS_KEY = "CubeDimensionExtractedWeekDayAlias";

    /**
     * Keys for the two numeric specifiers, the only fields in this class marked as required.
     */
    public static final String ROLL_UP_SPECIFIER_KEY = "CubeTimeDimensionRollUpSpecifier";
    public static final String EMPTY_SPECIFIER_KEY = "CubeTimeDimensionEmptySpecifier";
    // Default values of roll up and empty specifiers
    public static final Long DEFAULT_ROLL_UP_SPECIFIER = -1L;
    /**
     * The two defaults are distinct negative numbers (-1 for roll-up, -2 for empty). Nothing in
     * this class applies them; the matching fields are required and come from the data.
     */
    public static final Long DEFAULT_EMPTY_SPECIFIER = -2L;

    /** private members */
    // Time dimension aliases
    @NwDataField(key = EXTRACTED_YEAR_ALIAS_KEY, type = NwDataFieldType.TEXT)
    private String extractedYearAliasField;
    @NwDataField(key = EXTRACTED_QUARTER_ALIAS_KEY, type = NwDataFieldType.TEXT)
    private String extractedQuarterAliasField;
    @NwDataField(key = EXTRACTED_MONTH_ALIAS_KEY, type = NwDataFieldType.TEXT)
    private String extractedMonthAliasField;

    @NwDataField(key = EXTRACTED_YEAR_WEEK_ALIAS_KEY, type = NwDataFieldType.TEXT)
    private String extractedYearWeekAliasField;

    @NwDataField(key = EXTRACTED_YEAR_DAY_ALIAS_KEY, type = NwDataFieldType.TEXT)
    private String extractedYearDayAliasField;
    @NwDataField(key = EXTRACTED_MONTH_DAY_ALIAS_KEY, type = NwDataFieldType.TEXT)
    private String extractedMonthDayAliasField;
    @NwDataField(key = EXTRACTED_WEEK_DAY_ALIAS_KEY, type = NwDataFieldType.TEXT)
    private String extractedWeekDayAliasField;

    /**
     * Unlike the text aliases, both specifiers are required NUMBER fields declared with the
     * ATTEMPT_CONVERSION mismatch mode. They are boxed Long values, so their getters return null
     * on an instance whose fields were never filled.
     */
    @NwDataField(key = ROLL_UP_SPECIFIER_KEY, type = NwDataFieldType.NUMBER, required = true, mismatch= NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long rollUpSpecifier;
    @NwDataField(key = EMPTY_SPECIFIER_KEY, type = NwDataFieldType.NUMBER, required = true, mismatch= NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long emptySpecifier;

    // Getters
    public String getExtractedYearAliasField() {
        return extractedYearAliasField;
    }
    public String getExtractedYearWeekAliasField() {
        return extractedYearWeekAliasField;
    }
    public String getExtractedQuarterAliasField() {
        return extractedQuarterAliasField;
    }
    public String getExtractedMonthAliasField() {
        return extractedMonthAliasField;
    }
    public String getExtractedYearDayAliasField() {
        return extractedYearDayAliasField;
    }
    public String getExtractedMonthDayAliasField() {
        return extractedMonthDayAliasField;
    }
    public String getExtractedWeekDayAliasField() {
        return extractedWeekDayAliasField;
    }
    public Long getRollUpSpecifier() {
        return rollUpSpecifier;
    }
    public Long getEmptySpecifier() {
        return emptySpecifier;
    }

    /**
     * Equality covers only the nine fields declared in this class; state inherited from
     * CubeDimension is not compared. The getClass check means an instance of a subclass never
     * equals a plain CubeTimeDimension. Every comparison goes through Objects.equals, so two null
     * aliases count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CubeTimeDimension that = (CubeTimeDimension) o;
        return Objects.equals(extractedYearAliasField, that.extractedYearAliasField)
                && Objects.equals(extractedQuarterAliasField, that.extractedQuarterAliasField)
                && Objects.equals(extractedMonthAliasField, that.extractedMonthAliasField)
                && Objects.equals(extractedYearWeekAliasField, that.extractedYearWeekAliasField)
                && Objects.equals(extractedYearDayAliasField, that.extractedYearDayAliasField)
                && Objects.equals(extractedMonthDayAliasField, that.extractedMonthDayAliasField)
                && Objects.equals(extractedWeekDayAliasField, that.extractedWeekDayAliasField)
                && Objects.equals(rollUpSpecifier, that.rollUpSpecifier)
                && Objects.equals(emptySpecifier, that.emptySpecifier);
    }

    /**
     * Hashes exactly the nine fields that equals compares, so equal instances always produce equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(extractedYearAliasField, extractedQuarterAliasField, extractedMonthAliasField, extractedYearWeekAliasField, extractedYearDayAliasField,
                extractedMonthDayAliasField, extractedWeekDayAliasField, rollUpSpecifier, emptySpecifier);
    }
}
