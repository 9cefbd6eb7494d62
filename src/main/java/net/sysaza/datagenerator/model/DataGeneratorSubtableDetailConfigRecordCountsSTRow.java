/*
 * Holds one weighted row of a record-count distribution: a stored percentage and the number of
 * records to insert when that row is drawn. After deserialization, buildPercentage scales the
 * stored value into the whole-number percentage that validation and distribution drawing read.
 */
package net.sysaza.datagenerator.model;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

/**
 * Custom distribution info for subtables on a record to generate
 */
@NwDataEnabled
public class DataGeneratorSubtableDetailConfigRecordCountsSTRow {
    public static final String SUBTABLE_DETAIL_CONFIG_RECORD_COUNT_PERCENT_KEY = "DataGenSubtableDetailRecordCountPercentage";
    public static final String SUBTABLE_DETAIL_CONFIG_RECORD_COUNT_KEY = "DataGenSubtableDetailRecordCount";

    /**
     * The stored value is a fraction scaled by 100 later, so 0.25 becomes 25.
     */
    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_RECORD_COUNT_PERCENT_KEY, type = NwDataFieldType.NUMBER, required = true, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Double storedPercentage;

    /**
     * Stored percentage multiplied by 100 and rounded, built after deserialization
     */
    private long percentage;

    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_RECORD_COUNT_KEY, type = NwDataFieldType.NUMBER, required = true, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long numRecordsToInsert;

    // **********
    // Getters
    // **********

    public long getPercentage() {
        return percentage;
    }

    public Long getNumRecordsToInsert() {
        return numRecordsToInsert;
    }

    // **********
    // Logic
    // **********

    @NwDataPostDeserialization
    public void buildPercentage() {
        // Runs after deserialization; Math.round scales 0.333 to 33, and a null stored value would
        // fail on unboxing.
        percentage = Math.round(storedPercentage * 100);
    }
}
