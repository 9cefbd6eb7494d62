/*
 * Holds one weighted row that names a record generator and gives its share of generated records.
 * buildPercentage turns the stored fraction into a whole-number percentage after deserialization,
 * and getCachedRecordGenerator resolves the generator name once and then reuses the result.
 */
package net.sysaza.datagenerator.model;

import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

/**
 * Custom distribution info for subtables on a record to generate
 */
@NwDataEnabled
public class DataGeneratorSubtableDetailConfigRecordVariabilitiesSTRow {
    public static final String SUBTABLE_DETAIL_CONFIG_VARIABILITY_PERCENT_KEY = "DataGenSubtableDetailRecordVariabilityPercentage";
    public static final String SUBTABLE_DETAIL_CONFIG_RECORD_GENERATOR_KEY = "DataGenSubtableDetailRecordGenerator";

    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_VARIABILITY_PERCENT_KEY, type = NwDataFieldType.NUMBER, required = true, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Double storedPercentage;

    /**
     * Stored percentage multiplied by 100 and rounded, built after deserialization
     */
    private long percentage;

    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_RECORD_GENERATOR_KEY, type = NwDataFieldType.TEXT, required = true)
    private String recordGeneratorName;

    /**
     * Filled by the first getCachedRecordGenerator call and shared by later validation and
     * generation calls.
     */
    private RecordGenerator cachedRecordGenerator;

    // **********
    // Getters
    // **********

    public long getPercentage() {
        return percentage;
    }

    public String getRecordGeneratorName() {
        return recordGeneratorName;
    }

    // **********
    // Logic
    // **********

    public RecordGenerator getCachedRecordGenerator(NwContext nwCtx) throws DataGeneratorException {
        // Fetches only while the cache is empty, so a fetch that returns null is repeated on the
        // next call.
        if (cachedRecordGenerator == null) {
            cachedRecordGenerator = DataGeneratorUtils.fetchRecordGeneratorByName(recordGeneratorName, nwCtx);
        }
        return cachedRecordGenerator;
    }

    @NwDataPostDeserialization
    public void buildPercentage() {
        // Same scaling as the count rows, so 0.7 becomes 70 and 0.3 becomes 30, which sum to the
        // required 100.
        percentage = Math.round(storedPercentage * 100);
    }
}
