/*
 * Holds one deserialized configuration that decides how many child records to generate for a main,
 * sub or detail table, and which record generators build them. The two row lists each act as a
 * weighted distribution: recordCounts weights record totals and recordVariabilities weights
 * generator names. validate or recursivelyValidate should run before generation, because the
 * generate methods rely on both lists being non-empty and every generator name resolving. Each
 * generate call draws a record count once, then draws a generator name for each record and looks
 * it up in recordGenerators, a map that is filled lazily on first use.
 */
package net.sysaza.datagenerator.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.datagenerator.DataGenValidationContext;
import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Configuration for use by data generator
 */
@NwDataEnabled
public class DataGeneratorSubtableDetailConfig {
    /**
     * Keys that the NwDataField annotations below map to stored fields, so renaming one changes
     * which stored value is read.
     */
    public static final String SUBTABLE_DETAIL_CONFIG_NAME_KEY = "DataGenSubtableDetailConfigName";
    public static final String SUBTABLE_DETAIL_CONFIG_TABLE_NAME_KEY = "DataGenSubtableDetailConfigTableName";
    public static final String SUBTABLE_DETAIL_CONFIG_TABLE_TYPE_KEY = "DataGenSubtableDetailConfigTableType";
    public static final String SUBTABLE_DETAIL_CONFIG_SPECIFICATION_KEY = "Specification";
    public static final String SUBTABLE_DETAIL_CONFIG_RECORD_COUNTS_KEY = "DataGenSubtableDetailConfigRecordCounts";
    public static final String SUBTABLE_DETAIL_CONFIG_RECORD_VARIABILITIES_KEY = "DataGenSubtableDetailRecordVariabilities";

    /**
     * Name of this config, which recursivelyValidate also uses as the loop-detection key.
     */
    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String name;

    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_TABLE_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String tableName;

    /**
     * Only Detail, Main and Sub pass validate, and the record generators named in
     * recordVariabilities must share this type.
     */
    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_TABLE_TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
    private NwTableType tableType;

    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_SPECIFICATION_KEY, type = NwDataFieldType.TEXTEDITOR)
    private String specification;

    /**
     * Weighted choices for how many records one generate call produces; validate requires at least
     * one row and percentages summing to 100.
     */
    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_RECORD_COUNTS_KEY, type = NwDataFieldType.TEXT)
    private List<DataGeneratorSubtableDetailConfigRecordCountsSTRow> recordCounts;

    /**
     * Weighted choices of record generator per produced record; each named generator must target
     * the same table name and type as this config.
     */
    @NwDataField(key = SUBTABLE_DETAIL_CONFIG_RECORD_VARIABILITIES_KEY, type = NwDataFieldType.TEXT)
    private List<DataGeneratorSubtableDetailConfigRecordVariabilitiesSTRow> recordVariabilities;

    /**
     * Generators keyed by name, built from the rows' cached generators on the first generate call
     * and reused after that.
     */
    private Map<String, RecordGenerator> recordGenerators;

    // **********
    // Getters
    // **********

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public NwTableType getTableType() {
        return tableType;
    }

    public List<DataGeneratorSubtableDetailConfigRecordCountsSTRow> getRecordCounts() {
        return recordCounts;
    }

    public List<DataGeneratorSubtableDetailConfigRecordVariabilitiesSTRow> getRecordVariabilities() {
        return recordVariabilities;
    }

    // **********
    // Logic
    // **********

    public void validate(NwContext nwCtx) throws DataGeneratorException {
        // Rejects any table type other than the three supported ones before any row is inspected.
        if (tableType != NwTableType.Detail && tableType != NwTableType.Main && tableType != NwTableType.Sub) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_TABLE_TYPE_NOT_SUPPORTED, tableType.toString());
        }

        // An empty or null count list is rejected because determineNumRecordsToInsert would then
        // have no distribution to draw from.
        if (recordCounts == null || recordCounts.isEmpty()) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_RECORD_COUNT_EMPTY);
        }

        if (recordVariabilities == null || recordVariabilities.isEmpty()) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_RECORD_VARIABILITY_EMPTY);
        }

        // Sums the already-scaled percentages, so stored values of 0.5, 0.3 and 0.2 become 50, 30
        // and 20 and total exactly 100.
        long countPercentTotal = 0;
        for (DataGeneratorSubtableDetailConfigRecordCountsSTRow row : recordCounts) {
            long rowPercent = row.getPercentage();
            // Each scaled percentage must fall in 1..100, so a stored 0.004 rounds to 0 and fails
            // here.
            if (rowPercent < 1 || rowPercent > 100) {
                throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_COUNT_PERCENT_OUT_OF_BOUNDS);
            }
            countPercentTotal += rowPercent;

            // A zero count is allowed and yields no records; only negative counts fail.
            long numRecordsToInsert = row.getNumRecordsToInsert();
            if (numRecordsToInsert < 0) {
                throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_RECORD_COUNT_LESS_THAN_0);
            }
            // Only do this for subtable and main table; for details, there is no limit on number inserted
            if ((tableType == NwTableType.Sub || tableType == NwTableType.Main) && numRecordsToInsert > 700) {
                // Sub and Main tables cap each count row at 700, while Detail tables have no upper
                // bound; 700 is also passed as the message argument.
                throw new DataGeneratorException(
                    DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_RECORD_COUNT_OVER_MAX_SUBTABLE,
                    Integer.toString(700));
            }
        }
        // Checked after the loop, so per-row errors are reported before a bad total; 60 plus 30
        // would fail here.
        if (countPercentTotal != 100) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_COUNT_PERCENT_NOT_100);
        }

        // Same 1..100 and total-of-100 rules as the count rows, applied to generator weights.
        long variabilityPercentTotal = 0;
        for (DataGeneratorSubtableDetailConfigRecordVariabilitiesSTRow row : recordVariabilities) {
            long rowPercent = row.getPercentage();
            if (rowPercent < 1 || rowPercent > 100) {
                throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_VARIABILITY_PERCENT_OUT_OF_BOUNDS);
            }
            variabilityPercentTotal += rowPercent;
            // Fetches the generator by name for each row on every validation, not through the
            // row's cache.
            RecordGenerator rowRecordGenerator = DataGeneratorUtils.fetchRecordGeneratorByName(row.getRecordGeneratorName(), nwCtx);
            // A generator built for another table or table type would produce records that don't
            // fit this config, so a mismatch in either value fails.
            if (!StringUtils.equals(tableName, rowRecordGenerator.getTableName()) || (tableType != rowRecordGenerator.getTableType())) {
                throw new DataGeneratorException(
                    DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_VARIABILITY_RG_DIFFERENT_TABLE,
                    tableName, tableType.toString(),
                    rowRecordGenerator.getName(), rowRecordGenerator.getTableName(), rowRecordGenerator.getTableType().toString());
            }
        }
        if (variabilityPercentTotal != 100) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SDC_VARIABILITY_PERCENT_NOT_100);
        }
    }

    /**
     * Recursively validate, but ensure that config hasn't already been validated as an infinite loop prevention mechanism
     * @param nwCtx NextWorld context
     * @param validationCtx Validation context
     * @throws DataGeneratorException Thrown if anything about this config or its subcomponents is invalid
     */
    public void recursivelyValidate(NwContext nwCtx, DataGenValidationContext validationCtx) throws DataGeneratorException {
        // Prevent infinite loop; if this config has already been validated in this chain, fail
        if (validationCtx.getSubtableDetailConfigsAlreadyValidated().contains(name)) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.VALIDATION_DG_SD_CONFIG_INFINITE_LOOP_DETECTED,
                name);
        }
        // The name is recorded before validating children, so a child chain that leads back to
        // this config finds it in the set and throws.
        validationCtx.getSubtableDetailConfigsAlreadyValidated().add(name);

        // Runs the flat checks first, so child generators are only visited once this config's own
        // rows are valid.
        validate(nwCtx);
        for (DataGeneratorSubtableDetailConfigRecordVariabilitiesSTRow row : recordVariabilities) {
            RecordGenerator rg = row.getCachedRecordGenerator(nwCtx);
            // Each child gets a new context built from the current one rather than sharing one
            // set, so sibling generators that reuse the same config are judged on their own
            // chains.
            rg.recursivelyValidate(nwCtx, new DataGenValidationContext(validationCtx));
        }
    }

    /**
     * Generate detail records as a Nate record
     * @param nwCtx NextWorld context
     * @param recursionDepth Current recursion depth of the parent
     * @param parentRecordBeingGenerated Parent record that is calling this
     * @return Generated records
     * @throws DataGeneratorException Thrown on data generator failure
     */
    List<NateRecord> generateNateDetailRecords(NwContext nwCtx, int recursionDepth, Document parentRecordBeingGenerated) throws DataGeneratorException {
        // Lazy map build shared with generateSubtableRecords; whichever runs first fills it, using
        // each row's cached generator.
        if (recordGenerators  == null) {
            recordGenerators = new HashMap<>();
            for (DataGeneratorSubtableDetailConfigRecordVariabilitiesSTRow row : recordVariabilities) {
                recordGenerators.put(row.getRecordGeneratorName(), row.getCachedRecordGenerator(nwCtx));
            }
        }

        List<NateRecord> nateDetailRecords = new ArrayList<>();
        // One draw per call fixes how many records this parent gets, for example 2 or 5 from rows
        // weighted 60 and 40.
        long numRecordsToInsert = determineNumRecordsToInsert();
        for (long i=0; i<numRecordsToInsert; i++) {
            // A fresh draw for each record, so a single parent can receive records from different
            // generators.
            String chosenRecordGeneratorName = determineRecordGeneratorToUseAsTemplate();
            RecordGenerator chosenRecordGenerator = recordGenerators.get(chosenRecordGeneratorName);

            // Passes depth plus one so the chosen generator knows it is one level below the
            // parent.
            nateDetailRecords.add(chosenRecordGenerator.generateNateRecord(nwCtx, recursionDepth + 1, parentRecordBeingGenerated, false));
        }

        return nateDetailRecords;
    }

    /**
     * Generate subtable records
     * @param nwCtx NextWorld context
     * @param recursionDepth Current recursion depth of the parent
     * @param parentRecordBeingGenerated Parent record that is calling this
     * @return Generated records
     * @throws DataGeneratorException Thrown on data generator failure
     */
    List<Document> generateSubtableRecords(NwContext nwCtx, int recursionDepth, Document parentRecordBeingGenerated) throws DataGeneratorException {
        // Same lazy build as in generateNateDetailRecords; both methods fill and read the one map.
        if (recordGenerators  == null) {
            recordGenerators = new HashMap<>();
            for (DataGeneratorSubtableDetailConfigRecordVariabilitiesSTRow row : recordVariabilities) {
                recordGenerators.put(row.getRecordGeneratorName(), row.getCachedRecordGenerator(nwCtx));
            }
        }

        List<Document> subtableRecords = new ArrayList<>();
        long numRecordsToInsert = determineNumRecordsToInsert();
        for (long i=0; i<numRecordsToInsert; i++) {
            String chosenRecordGeneratorName = determineRecordGeneratorToUseAsTemplate();
            RecordGenerator chosenRecordGenerator = recordGenerators.get(chosenRecordGeneratorName);

            // Returns plain documents instead of Nate records, with the same depth-plus-one and
            // parent handoff as the detail path.
            subtableRecords.add(chosenRecordGenerator.generateRecordDocument(nwCtx, recursionDepth + 1, parentRecordBeingGenerated));
        }

        return subtableRecords;
    }

    /**
     * Using the configured custom distribution, determine how many records to insert as details
     * @return How many records to insert
     * @throws DataGeneratorException Thrown on failure to determine number of records to insert
     */
    long determineNumRecordsToInsert() throws DataGeneratorException {
        // Rebuilt from recordCounts on every call, pairing each row's scaled percentage with its
        // count, so (60, 2) and (40, 5) yield two pairs.
        Set<CustomDistPercentageValuePair<Long>> customDistPercentageValuePairs =
            recordCounts
                .stream()
                .map(recordCountsSTRow -> {
                    long percentage = recordCountsSTRow.getPercentage();
                    long recordCount = recordCountsSTRow.getNumRecordsToInsert();
                    return new CustomDistPercentageValuePair<Long>(percentage, recordCount);
                })
                .collect(Collectors.toSet());
        // The shared utility picks one count from the pairs according to their weights.
        return DataGeneratorUtils.determineValueGivenCustomDistribution(customDistPercentageValuePairs);
    }

    /**
     * Using the configured custom distribution, determine what record generator to use as a template to generate a record
     * @return Name of record generator to use
     * @throws DataGeneratorException Thrown on failure to determine
     */
    String determineRecordGeneratorToUseAsTemplate() throws DataGeneratorException {
        // Pairs each variability row's scaled percentage with its generator name, built fresh on
        // each call.
        Set<CustomDistPercentageValuePair<String>> customDistPercentageValuePairs =
            recordVariabilities
                .stream()
                .map(recordVariabilitiesSTRow -> {
                    long percentage = recordVariabilitiesSTRow.getPercentage();
                    String recordGeneratorName = recordVariabilitiesSTRow.getRecordGeneratorName();
                    return new CustomDistPercentageValuePair<String>(percentage, recordGeneratorName);
                })
                .collect(Collectors.toSet());
        // The returned name is the key used to look up the generator in recordGenerators.
        return DataGeneratorUtils.determineValueGivenCustomDistribution(customDistPercentageValuePairs);
    }
}
