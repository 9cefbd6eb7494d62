/*
 * Builds one field's value for a generated record, using one of six strategies chosen by the
 * generator type: a constant, a random list lookup key, a weighted pick, a random number, date or
 * currency in a range, or a lookup pointer. The pointer is either queried from an existing table
 * or taken from a freshly inserted record. The instance is filled from a stored document through
 * the annotated fields. validate checks the configuration against the field's data item record,
 * and recursivelyValidate adds cycle detection through nested record generators. generateValue
 * dispatches to the matching strategy. The lazily cached record generator is shared by recursive
 * validation and insert-based generation.
 */
package net.sysaza.datagenerator.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.datagenerator.DataGenValidationContext;
import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.datagenerator.exceptions.DataGeneratorException.ErrorCode;
import net.sysaza.datagenerator.model.listlookups.FieldValueGeneratorTLFilterType;
import net.sysaza.datagenerator.model.listlookups.FieldValueGeneratorType;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * FieldValueGenerators populate a field for given DataGenerator
 *
 */
@NwDataEnabled
public class FieldValueGenerator {
    
    // Class variables
    public static final String FVG_NAME_KEY                      = "FieldValueGenName";
    /**
     * Each key below names the stored document entry that the matching annotated field is bound
     * to, so renaming a value changes which stored data the field reads.
     */
    public static final String FVG_FIELD_NAME_KEY                = "FieldValueGenFieldName";
    public static final String FVG_FIELD_TYPE_KEY                = "FieldValueGenFieldType";
    public static final String FVG_TYPE_KEY                      = "FieldValueGenType";
    public static final String FVG_SPECIFICATION_KEY             = "Specification";
    public static final String FVG_CONSTANT_VALUE_KEY            = "FieldValueGenConstantValue";
    public static final String FVG_CUSTOM_DISTRIBUTION_PERCENTAGES_KEY = "FieldValueGeneratorCustomDistPercentages";
    public static final String FVG_LOWER_BOUND_KEY               = "FieldValueGenLowerBound";
    public static final String FVG_UPPER_BOUND_KEY               = "FieldValueGenUpperBound";
    public static final String FVG_TABLE_LOOKUP_TABLE_KEY        = "FieldValueGenTLTable";
    public static final String FVG_TABLE_LOOKUP_FILTER_TYPE_KEY  = "FieldValueGenTLFilterType";
    public static final String FVG_TABLE_LOOKUP_FILTERS_KEY      = "FieldValueGeneratorTableLookupFilters";
    public static final String FVG_TABLE_LOOKUP_RECORD_GENERATOR_KEY = "FieldValueGenTLRecordGenerator";
    
    // Instance variables
    @NwDataField(key = FVG_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String name;

    /**
     * Name of the data item this generator fills. queryForDataItemRecord looks the data item
     * record up by this name, and it appears in most error messages.
     */
    @NwDataField(key = FVG_FIELD_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String fieldName;

    /**
     * Must equal the data item's own type or validate fails. RANDOM_LL also requires TEXT, both
     * table lookup types require SCHEMA_LOOKUP, and RANDOM_IN_RANGE accepts only NUMBER, DATE or
     * CURRENCY, which also picks its sub-strategy.
     */
    @NwDataField(key = FVG_FIELD_TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
    private NwDataFieldType fieldType;

    /**
     * Chooses the strategy in both validate and generateValue, so a new type needs a case in each
     * switch.
     */
    @NwDataField(key = FVG_TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
    private FieldValueGeneratorType type;

    @NwDataField(key = FVG_SPECIFICATION_KEY, type = NwDataFieldType.TEXTEDITOR)
    private String specification;

    /**
     * Returned unchanged by the CONSTANT strategy; when absent the generated value is null.
     */
    @NwDataField(key = FVG_CONSTANT_VALUE_KEY, type = NwDataFieldType.OBJECT)
    private NwChameleonObject constantValue;
    
    /**
     * Rows pairing a percentage with a value; validation requires each percentage within 1 to 100
     * and a total of exactly 100.
     */
    @NwDataField(key = FVG_CUSTOM_DISTRIBUTION_PERCENTAGES_KEY, type = NwDataFieldType.SUBTABLE)
    private List<FieldValueGeneratorCustomDistributionPercentagesSTRow> customDistributionPercentages;

    /**
     * Inclusive lower end of a RANDOM_IN_RANGE range. It holds an Integer, Long or Double for
     * NUMBER, a date string for DATE, or a currency document for CURRENCY. For NUMBER its data
     * precision sets the result's scale; for CURRENCY its code and decimals are copied into the
     * result.
     */
    @NwDataField(key = FVG_LOWER_BOUND_KEY, type = NwDataFieldType.OBJECT)
    private NwChameleonObject lowerBound;

    /**
     * Exclusive upper end of a RANDOM_IN_RANGE range: every strategy draws strictly below it, so
     * it is never produced itself. It must hold the same kind of value as lowerBound.
     */
    @NwDataField(key = FVG_UPPER_BOUND_KEY, type = NwDataFieldType.OBJECT)
    private NwChameleonObject upperBound;

    /**
     * Table queried by TABLE_LOOKUP_QUERY; validation requires it to equal the data item's
     * RelatedTableSchema.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_TABLE_KEY, type = NwDataFieldType.TEXT)
    private String tableLookupTable;

    /**
     * Decides whether the query strategy returns the first matching record or a random one; the
     * query validation rejects a null value.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_FILTER_TYPE_KEY, type = NwDataFieldType.TEXT)
    private FieldValueGeneratorTLFilterType tableLookupFilterType;
    
    /**
     * Each row names a field on the looked-up table and takes its filter value from at most one of
     * three sources: a field of the record being generated, a field of the parent record, or a
     * literal filter value.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_FILTERS_KEY, type = NwDataFieldType.SUBTABLE)
    private List<FieldValueGeneratorTableLookupFiltersSTRow> tableLookupFilters;
    
    /**
     * Record generator used by TABLE_LOOKUP_INSERT. Whenever it is non-empty, recursivelyValidate
     * also validates that generator, whatever this generator's type.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_RECORD_GENERATOR_KEY, type = NwDataFieldType.TEXT)
    private String tableLookupRecordGeneratorName;
    
    /**
     * Filled on first use by getCachedTableLookupRecordGenerator and never cleared, so later
     * validations and inserts reuse the same instance.
     */
    private RecordGenerator cachedTableLookupRecordGenerator;
    
    // Instance methods
    public String getName() {
        return name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public NwDataFieldType getFieldType() {
        return fieldType;
    }

    public FieldValueGeneratorType getType() {
        return type;
    }

    public NwChameleonObject getConstantValue() {
        return constantValue;
    }
    
    public List<FieldValueGeneratorCustomDistributionPercentagesSTRow> getCustomDistributionPercentages() {
        return customDistributionPercentages;
    }

    public NwChameleonObject getLowerBound() {
        return lowerBound;
    }

    public NwChameleonObject getUpperBound() {
        return upperBound;
    }

    public String getTableLookupTable() {
        return tableLookupTable;
    }
    
    public FieldValueGeneratorTLFilterType getTableLookupFilterType() {
        return tableLookupFilterType;
    }

    public List<FieldValueGeneratorTableLookupFiltersSTRow> getTableLookupFilters() {
        return tableLookupFilters;
    }

    public String getTableLookupRecordGeneratorName() {
        return tableLookupRecordGeneratorName;
    }
    
    /**
     * Fetches by name only while the cache is null. If the fetch throws, the field stays null and
     * the next call tries again.
     */
    public RecordGenerator getCachedTableLookupRecordGenerator(NwContext nwCtx) throws DataGeneratorException {
        if (cachedTableLookupRecordGenerator == null) {
            cachedTableLookupRecordGenerator = DataGeneratorUtils.fetchRecordGeneratorByName(tableLookupRecordGeneratorName, nwCtx);
        }
        
        return cachedTableLookupRecordGenerator;
    }
    
    /**
     * Validate the FieldValueGenerator by checking that its data item exists and has
     * the expected field type, then running the validation specific to its generator
     * type. If any check fails it throws an exception.
     * 
     * @param nwCtx
     *   The nextworld context.
     * @throws DataGeneratorException
     *   If an issue occurs during the validation process.
     */
    public void validate(NwContext nwCtx) throws DataGeneratorException {
        // Throws when the data item cannot be read or does not exist, so every later check can
        // rely on a non-null record.
        Document dataItemRecord = queryForDataItemRecord(nwCtx);
        // The record stores its type as a data type name, which is converted to an enum constant
        // so it can be compared with fieldType by identity.
        NwDataFieldType dataItemType = NwDataFieldType.valueOfDataTypeName(dataItemRecord.getString("DataItemType"));
        
        // A mismatch stops validation here, so the type-specific checks below can assume fieldType
        // matches the data item.
        if (dataItemType != fieldType) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_FIELD_TYPE_INCORRECT, fieldType.toString(), dataItemType.toString());
        }
        
        switch (type) {
            case CONSTANT:
                // No validation required for constant values.
                break;
            case RANDOM_LL:
                validateRandomLLType(nwCtx, dataItemRecord);
                break;
            case RANDOM_CUSTOM_DIST:
                validateRandomCustomDistributionType();
                break;
            case RANDOM_IN_RANGE:
                validateRandomInRangeType();
                break;
            case TABLE_LOOKUP_QUERY:
                validateTableLookupQueryType(nwCtx, dataItemRecord);
                break;
            case TABLE_LOOKUP_INSERT:
                validateTableLookupInsertType(nwCtx, dataItemRecord);
                break;
            // Reached only by an enum constant that has no case above.
            default:
                throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_UNKNOWN_TYPE, type.toString());
        }
    }

    
    /**
     * This function is used to validate the data at runtime. This involves checking for
     * the name of this field value generator against the set of already validated field value generators.
     * If it is already in the set, an infinite loop is reported; otherwise it is added and the simple
     * validate method described above is run.
     * 
     * The main difference between this and the regular simple validate method is that if there is a table lookup
     * insert, and therefore a new record generator, that record generator will be run through recursive validation 
     * with a new context that copies over its history of field value generators, including this one.
     * 
     * @param nwCtx
     *   The nextworld context.
     * @throws DataGeneratorException
     *   If an issue occurs during the validation process.
     */
    public void recursivelyValidate(NwContext nwCtx, DataGenValidationContext validationCtx) throws DataGeneratorException {
        // The set holds every generator name seen on the current chain of nested record
        // generators. Meeting this name again means the chain loops. For example, A inserts
        // through a record generator whose generator B inserts through one containing A, so the
        // second visit to A throws.
        if (validationCtx.getFieldValueGeneratorsAlreadyValidated().contains(this.name)) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_DG_FVG_INFINITE_LOOP_DETECTED, this.name);
        } else {
            // The name is recorded before validate runs and before the nested context is built, so
            // the nested record generator's context already contains it.
            validationCtx.getFieldValueGeneratorsAlreadyValidated().add(this.name);
        }
        
        // A failure here leaves the name in the set, but the exception ends validation of this
        // chain anyway.
        this.validate(nwCtx);
        
        if (StringUtils.isNotEmpty(this.tableLookupRecordGeneratorName)) {
            // Fetch the record generator by name unless it is already cached.
            RecordGenerator rg = getCachedTableLookupRecordGenerator(nwCtx);
            // The nested validation gets its own context built from the current one, so the record
            // generator's history does not flow back into this context.
            rg.recursivelyValidate(nwCtx, new DataGenValidationContext(validationCtx));
        }
    }

    private void validateRandomLLType(NwContext nwCtx, Document dataItemRecord) throws DataGeneratorException {
        // List lookup keys are strings, so only TEXT fields can take them.
        if (fieldType != NwDataFieldType.TEXT) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_LIST_LOOKUP_WRONG_FIELD_TYPE);
        }
        
        // The list lookup comes from the data item record, not from this generator's own
        // configuration.
        String listLookupName = dataItemRecord.getString("LookupName");
        
        if (StringUtils.isEmpty(listLookupName)) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_NO_LIST_LOOKUP, fieldName);
        }
        
        Set<String> allLookupValues;
        try {
            // Loading the keys here proves at validation time that the lookup can be read, which
            // is the same call generation makes later.
            allLookupValues = LookupProcessor.getLookupKeys(nwCtx, listLookupName);
        } catch (NwException e) {
            throw new DataGeneratorException(e, ErrorCode.FVG_RANDOM_LL_LIST_LOOKUP_QUERY_FAILED, fieldName, this.name);
        }
        
        // An empty key set would leave nothing to pick, so generation could never succeed.
        if (allLookupValues.isEmpty()) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_LIST_LOOKUP_HAS_NO_VALUES, listLookupName);
        }
    }
    
    private void validateRandomCustomDistributionType() throws DataGeneratorException {
        // Held in a long so the running sum cannot overflow while percentages are added.
        long percentTotal = 0L;
        
        // Validate that each percentage is within 1-100 and that they add up to 100.
        for (FieldValueGeneratorCustomDistributionPercentagesSTRow row : customDistributionPercentages) {
            long rowPercent = row.getPercentage();
            
            // Each row must be 1 to 100, so a zero-weight row is rejected rather than ignored.
            if (rowPercent < 1 || rowPercent > 100) {
                throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_CUSTOM_DIST_PERCENT_OUT_OF_BOUNDS);
            }
            
            percentTotal += row.getPercentage();
        }
        
        // An empty list totals 0 and is rejected. For example, 50 + 30 + 20 = 100 passes, while 60
        // + 50 = 110 fails here even though every row is in range.
        if (percentTotal != 100) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_CUSTOM_DIST_PERCENT_NOT_100);
        }
    }

    private void validateRandomInRangeType() throws DataGeneratorException {
        switch (fieldType) {
            case NUMBER: 
                validateRandomInRangeNumberType();
                break;
            case DATE:
                validateRandomInRangeDateType();
                break;
            case CURRENCY:
                validateRandomInRangeCurrencyType();
                break;
            default:
                throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_RANDOM_IN_RANGE_WRONG_FIELD_TYPE);
        }
    }
    
    private void validateRandomInRangeNumberType() throws DataGeneratorException {
        // Both bounds are needed to form a range; the same checks are repeated at generation time.
        if (lowerBound == null || upperBound == null) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_INVALID);
        }
        
        double min;
        double max;
        
        // Get the min value
        if (lowerBound.getValue() instanceof Integer) {
            min = (double)(Integer)lowerBound.getValue();
        } else if (lowerBound.getValue() instanceof Long) {
            min = (double)(Long)lowerBound.getValue();
        } else if (lowerBound.getValue() instanceof Double) {
            min = (Double)lowerBound.getValue();
        } else {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_INVALID);
        }
        
        // Get the max value
        if (upperBound.getValue() instanceof Integer) {
            max = (double)(Integer)upperBound.getValue();
        } else if (upperBound.getValue() instanceof Long) {
            max = (double)(Long)upperBound.getValue();
        } else if (upperBound.getValue() instanceof Double) {
            max = (Double)upperBound.getValue();
        } else {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_INVALID);
        }
        
        // Equal bounds are rejected too, because the random draw needs a non-empty range: lower 5
        // and upper 5 fails here.
        if (min >= max) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_BACKWARDS);
        }
    }
    
    private void validateRandomInRangeDateType() throws DataGeneratorException {
        // Date bounds must be stored as strings before they are parsed.
        if (lowerBound == null || upperBound == null || !(lowerBound.getValue() instanceof String) || !(upperBound.getValue() instanceof String)) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_DATE_BOUNDS_INVALID);
        }
        
        LocalDate minDate = NwDateUtils.toLocalDate(lowerBound.getValue());
        LocalDate maxDate = NwDateUtils.toLocalDate(upperBound.getValue());
        
        // A null result from the date parser means the string could not be read as a date, and the
        // error reports both raw strings.
        if (minDate == null || maxDate == null) {
            throw new DataGeneratorException(
                ErrorCode.FVG_RANDOM_IN_RANGE_DATE_BOUNDS_NOT_DATES,
                (String)lowerBound.getValue(), (String)upperBound.getValue());
        }
        
        // Counts whole days from minDate to maxDate; it is negative when the bounds are reversed.
        long range = ChronoUnit.DAYS.between(minDate, maxDate);
        
        // A range of 0 means both bounds are the same day, which is rejected because the generator
        // never returns the upper date.
        if (range <= 0) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_DATE_BOUNDS_BACKWARDS);
        }
    }
    
    private void validateRandomInRangeCurrencyType() throws DataGeneratorException {
        // Currency bounds must be stored as documents so they can be deserialized into currency
        // objects.
        if (lowerBound == null || upperBound == null || !(lowerBound.getValue() instanceof Document) || !(upperBound.getValue() instanceof Document)) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_INVALID);
        }
        
        try {
            NwCurrencyObject lowerCurrency = (NwCurrencyObject)NwDataUtils.documentToObject(NwCurrencyObject.class, (Document) lowerBound.getValue());
            NwCurrencyObject upperCurrency = (NwCurrencyObject)NwDataUtils.documentToObject(NwCurrencyObject.class, (Document) upperBound.getValue());
            
            // Only the raw long amounts are compared; the currency codes and decimals of the two
            // bounds are not checked against each other.
            long lowerValue = lowerCurrency.getValue();
            long upperValue = upperCurrency.getValue();
            
            // Upper must be strictly greater: lower 100 and upper 100 fails because the random
            // draw excludes the upper value.
            if (lowerValue >= upperValue) {
                throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_BACKWARDS);
            }
        } catch (NwSysDataUtilsException e) {
            throw new DataGeneratorException(e, ErrorCode.FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_DESERIALIZATION_ERROR, this.name);
        }
    }
    
    private void validateTableLookupQueryType(NwContext nwCtx, Document dataItemRecord) throws DataGeneratorException {
        // A query result is a record pointer, so only SCHEMA_LOOKUP fields can hold it. The filter
        // type must be set because generation branches on it.
        if (fieldType != NwDataFieldType.SCHEMA_LOOKUP) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_WRONG_FIELD_TYPE);
        } else if (tableLookupFilterType == null) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_FILTER_TYPE_MISSING);
        }
        
        // The data item's related table is the only table its pointer may reference.
        String tableLookupTableName = dataItemRecord.getString("RelatedTableSchema");
        
        if (StringUtils.isEmpty(tableLookupTableName)) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_NO_TABLE_LOOKUP, fieldName);
        }
        
        // The configured table must be that same table, or the generated pointer would reference
        // the wrong table.
        if (!StringUtils.equals(tableLookupTableName, tableLookupTable)) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_MISMATCH_ON_DATA_ITEM, fieldName, tableLookupTableName);
        }
        
        BdmProcessor bdm;
        
        try {
            // The processor describes the looked-up table and is used below to check each filter
            // field.
            bdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupTableName);
        } catch (NwException e) {
            throw new DataGeneratorException(e, ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_BDM_FAILED, tableLookupTableName);
        }
        
        for (FieldValueGeneratorTableLookupFiltersSTRow row : tableLookupFilters) {
            // Every filter must name a field that exists on the looked-up table.
            if (!bdm.containsField(row.getFilterField())) {
                throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_QUERY_FILTER_FIELD_NOT_ON_TABLE, row.getFilterField(), tableLookupTableName);
            }
            
            // A filter value counts as used only when it is present and holds a non-null value.
            boolean usingFilterValue = row.getFilterValue() != null && row.getFilterValue().getValue() != null;
            
            // An Integer zero is treated as no filter value, so a row holding 0 together with
            // another source passes this check.
            if (usingFilterValue && row.getFilterValue().getValue() instanceof Integer && ((Integer)row.getFilterValue().getValue()) == 0) {
                usingFilterValue = false;
            }
            
            boolean usingOtherFieldValue = StringUtils.isNotEmpty(row.getOtherFieldValue());
            boolean usingParentFieldValue = StringUtils.isNotEmpty(row.getParentFieldValue());
            
            // Any two sources set at once is rejected. A row with no source passes, and at
            // generation time it matches records whose field is empty.
            if ((usingFilterValue && usingOtherFieldValue) || (usingFilterValue && usingParentFieldValue) || (usingOtherFieldValue && usingParentFieldValue)) {
                throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_FILTER_INCORRECT, row.getFilterField());
            }
        }
    }
    
    private void validateTableLookupInsertType(NwContext nwCtx, Document dataItemRecord) throws DataGeneratorException {
        // The inserted record's id is stored as a pointer, so the field must be a SCHEMA_LOOKUP.
        if (fieldType != NwDataFieldType.SCHEMA_LOOKUP) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_WRONG_FIELD_TYPE);
        }
        
        String tableLookupTableName = dataItemRecord.getString("RelatedTableSchema");
        
        if (StringUtils.isEmpty(tableLookupTableName)) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_NO_TABLE_LOOKUP, fieldName);
        }
        
        // Check that the record generator targets the same table as the data item's related table.
        RecordGenerator recordGenerator = DataGeneratorUtils.fetchRecordGeneratorByName(tableLookupRecordGeneratorName, nwCtx);
        
        // The record generator must insert into the data item's related table, so the returned id
        // points where the field expects.
        if (!StringUtils.equals(recordGenerator.getTableName(), tableLookupTableName)) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_INSERT_MISMATCH_TABLES, recordGenerator.getTableName(), tableLookupTableName);
        }
        
        BdmProcessor bdm;
        try {
            bdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupTableName);
        } catch (NwException e) {
            throw new DataGeneratorException(e, ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_BDM_FAILED, tableLookupTableName);
        }
        
        // A table whose processor has an insert block is rejected for insert-based generation, and
        // the error names the block.
        if (bdm.getHasInsertBlock()) {
            throw new DataGeneratorException(ErrorCode.VALIDATION_FVG_TABLE_LOOKUP_INSERT_HAS_ACTION_BLOCK, tableLookupTableName, bdm.getInsertBlock());
        }
    }

    /**
     * recordBeingGenerated and parentRecordBeingGenerated feed only the query strategy's
     * field-based filters, and recursionDepth feeds only the insert strategy.
     */
    Object generateValue(Document recordBeingGenerated, int recursionDepth, Document parentRecordBeingGenerated, NwContext nwCtx) throws DataGeneratorException {
        switch (type) {
            case CONSTANT:
                return generateConstantValue();
            case RANDOM_LL:
                return generateRandomListLookupValue(nwCtx);
            case RANDOM_CUSTOM_DIST:
                return generateCustomDistributionValue();
            case RANDOM_IN_RANGE:
                return generateRandomValueInRange();
            case TABLE_LOOKUP_QUERY:
                return generateTableLookupQueryValue(recordBeingGenerated, parentRecordBeingGenerated, nwCtx);
            case TABLE_LOOKUP_INSERT:
                return generateTableLookupInsertValue(nwCtx, recursionDepth);
            default:
                // Reached only by an enum constant without a case above.
                throw new DataGeneratorException(ErrorCode.FVG_UNKNOWN_TYPE, type.toString(), fieldName);
        }
    }
    
    public Object generateValue(NwContext nwCtx) throws DataGeneratorException {
        // Called with no surrounding record, so it passes empty documents and depth 1. Query
        // filters that read other or parent fields then find nothing and match empty values.
        return generateValue(new Document(), 1, new Document(), nwCtx);
    }
    
    /**
     * Obtain a constant value.
     *
     * @return A constant value for this field.
     */
    private Object generateConstantValue() {
        // The null check keeps a missing constant from throwing and yields null instead.
        return constantValue == null? null : constantValue.getValue();
    }
    
    private Object generateRandomValueInRange() throws DataGeneratorException {
        // Dispatches on the field type, mirroring the checks in validateRandomInRangeType.
        switch (fieldType) {
            case NUMBER: 
                return generateRandomNumberValueInRange();
            case DATE:
                return generateRandomDateValueInRange();
            case CURRENCY:
                return generateRandomCurrencyValueInRange();
            default:
                // Reports the field name and its type, which has no range strategy.
                throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_WRONG_TYPE, this.fieldName, this.fieldType.toString());
        }
    }
    
    /**
     * Generate a random double between min and max bounds and rounds
     * the value to the precision defined by fvg.lowerbound.
     * 
     * @return 
     *  The generated double.
     */
    private double generateRandomNumberValueInRange() throws DataGeneratorException {
        // The bound checks repeat validateRandomInRangeNumberType, so generation is guarded even
        // when validate was never called.
        if (lowerBound == null || upperBound == null) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_INVALID);
        }
        
        double min;
        double max;
        
        // Get the min value
        if (lowerBound.getValue() instanceof Integer) {
            min = (double)(Integer)lowerBound.getValue();
        } else if (lowerBound.getValue() instanceof Long) {
            min = (double)(Long)lowerBound.getValue();
        } else if (lowerBound.getValue() instanceof Double) {
            min = (Double)lowerBound.getValue();
        } else {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_INVALID);
        }
        
        // Get the max value
        if (upperBound.getValue() instanceof Integer) {
            max = (double)(Integer)upperBound.getValue();
        } else if (upperBound.getValue() instanceof Long) {
            max = (double)(Long)upperBound.getValue();
        } else if (upperBound.getValue() instanceof Double) {
            max = (Double)upperBound.getValue();
        } else {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_INVALID);
        }
        
        if (min >= max) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_BACKWARDS);
        }
        
        // Floor the values to the precision specified in the Lower bound chameleon object.
        double randomValue = ThreadLocalRandom.current().nextDouble(min, max);
        // Building the BigDecimal from the shortest decimal string avoids the long binary
        // expansion the constructor would give for the raw double.
        BigDecimal bd = new BigDecimal(Double.toString(randomValue));
        // FLOOR rounds toward negative infinity at lowerBound's precision. With precision 2,
        // 3.14159 becomes 3.14 and -2.345 becomes -2.35. A precision of 0 gives whole numbers.
        bd = bd.setScale(lowerBound.getDataPrecision().intValue(), RoundingMode.FLOOR);
        
        // Converting back to double can reintroduce binary representation error in the last
        // digits.
        return bd.doubleValue();
    }
    
    /**
     * Generate a random date between min and max bounds.
     * 
     * @return 
     *  The generated date string.
     */
    private String generateRandomDateValueInRange() throws DataGeneratorException {
        // The bound checks repeat the date validation, so a bad configuration fails here too.
        if (lowerBound == null || upperBound == null || !(lowerBound.getValue() instanceof String) || !(upperBound.getValue() instanceof String)) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_DATE_BOUNDS_INVALID);
        }
        LocalDate minDate = NwDateUtils.toLocalDate(lowerBound.getValue());
        LocalDate maxDate = NwDateUtils.toLocalDate(upperBound.getValue());
        
        if (minDate == null || maxDate == null) {
            throw new DataGeneratorException(
                ErrorCode.FVG_RANDOM_IN_RANGE_DATE_BOUNDS_NOT_DATES, 
                (String)lowerBound.getValue(), 
                (String)upperBound.getValue());
        }
        
        // Gives the number of whole days between the bounds, which is the size of the set of
        // possible offsets.
        long range = ChronoUnit.DAYS.between(minDate, maxDate);
        
        if (range <= 0) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_DATE_BOUNDS_BACKWARDS);
        }
        
        // The offset lies in 0 to range - 1, so the upper date itself is never produced. With
        // bounds three days apart, range is 3 and the result is the lower date or one of the next
        // two days.
        long daysToAddToMin = ThreadLocalRandom.current().nextLong(range);
        // The chosen date is returned as an ISO date string, the same stored form the bounds use.
        return NwDateUtils.toISOSimpleDate(minDate.plusDays(daysToAddToMin));
    }
    
    /**
     * Generate a random currency between min and max bounds.
     * 
     * @return 
     *  The generated currency document.
     */
    private Document generateRandomCurrencyValueInRange() throws DataGeneratorException {
        // The bound checks repeat the currency validation; here a deserialization failure has its
        // own catch rather than sharing one with the comparison.
        if (lowerBound == null || upperBound == null || !(lowerBound.getValue() instanceof Document) || !(upperBound.getValue() instanceof Document)) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_INVALID);
        }
        
        NwCurrencyObject lowerCurrency;
        NwCurrencyObject upperCurrency;
        
        try {
            lowerCurrency = (NwCurrencyObject)NwDataUtils.documentToObject(NwCurrencyObject.class, (Document) lowerBound.getValue());
            upperCurrency = (NwCurrencyObject)NwDataUtils.documentToObject(NwCurrencyObject.class, (Document) upperBound.getValue());
        } catch (NwSysDataUtilsException e) {
            throw new DataGeneratorException(e, ErrorCode.FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_DESERIALIZATION_ERROR, this.name);
        }
        
        long lowerValue = lowerCurrency.getValue();
        long upperValue = upperCurrency.getValue();
        
        if (lowerValue >= upperValue) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_BACKWARDS);
        }
        
        // The amount is at least lowerValue and strictly below upperValue: bounds 100 and 500 give
        // 100 to 499 in the raw long units.
        long randomValue = ThreadLocalRandom.current().nextLong(lowerValue, upperValue);
        // The code and decimals are copied from the lower bound only, so the result follows the
        // lower bound's currency format.
        NwCurrencyObject randomCurrencyValue = new NwCurrencyObject(lowerCurrency.getCode(), randomValue, lowerCurrency.getDecimals());
        
        try {
            // Converted back to a document so the value can be stored like any other currency
            // field.
            return NwDataUtils.objectToDocument(randomCurrencyValue);
        } catch (NwSysDataUtilsException e) {
            throw new DataGeneratorException(e, ErrorCode.FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_SERIALIZATION_ERROR, this.name);
        }
    }
    
    /**
     * Look up the list lookup related to this field's data item and return a
     * random value from its list of values.
     *
     * @param nwCtx
     *     The NwContext.
     * @return A random value from a list lookup with given attributes.
     */
    private String generateRandomListLookupValue(NwContext nwCtx) throws DataGeneratorException {
        // The data item is read again on every call, so each generated value costs a data item
        // read plus a lookup read.
        Document dataItemRecord = queryForDataItemRecord(nwCtx);
        
        // Unlike validation, there is no check for a missing lookup name here; the lookup call
        // decides what happens with it.
        String listLookupName = dataItemRecord.getString("LookupName");
        
        Set<String> allLookupValues;
        try {
            allLookupValues = LookupProcessor.getLookupKeys(nwCtx, listLookupName);
        } catch (NwException e) {
            throw new DataGeneratorException(e, ErrorCode.FVG_RANDOM_LL_LIST_LOOKUP_QUERY_FAILED, this.fieldName, this.name);
        }
        
        // Checked again at generation time because lookup keys may have changed since validation.
        if (allLookupValues.isEmpty()) {
            throw new DataGeneratorException(ErrorCode.FVG_RANDOM_LL_LIST_LOOKUP_HAS_NO_VALUES, this.fieldName, this.name);
        }

        // The index is uniform over the set size, so each key is equally likely whatever order the
        // set iterates in.
        int randomIndex = ThreadLocalRandom.current().nextInt(allLookupValues.size());
        Iterator<String> iterator = allLookupValues.iterator();
        
        // A Set has no index access, so the iterator is advanced past randomIndex keys: with 4
        // keys and index 2, two keys are skipped and the third is returned.
        for (int i = 0; i < randomIndex; i++) {
            iterator.next();
        }

        return iterator.next();
    }
    
    private Document queryForDataItemRecord(NwContext nwCtx) throws DataGeneratorException {
        Document dataItemRecord;
        
        try {
            // The data item is read by fieldName within the context's lifecycle. A read error is
            // wrapped, and a missing record comes back as null.
            dataItemRecord = DataItemUtilities.readDataItemIfExists(nwCtx, fieldName, nwCtx.getLifecycle());
        } catch (NwSysDataAccessException e) {
            throw new DataGeneratorException(e, ErrorCode.FVG_QUERYING_DATA_ITEM_TABLE_FAILED, this.fieldName, this.name);
        }
        
        // Turning a missing record into an exception means callers always get a non-null document.
        if (dataItemRecord == null) {
            throw new DataGeneratorException(ErrorCode.FVG_FAILED_TO_FIND_DATA_ITEM, this.fieldName, this.name);
        }
        
        return dataItemRecord;
    }
    
    /**
     * Determine which of some various values to return based on the field's custom 
     * distribution percentages.
     * 
     * @return The datatype-variable value that was determined by the percentage distributions.
     * @throws DataGeneratorException
     *      Custom DataGeneratorException with detailed error message.
     */
    private Object generateCustomDistributionValue() throws DataGeneratorException {
        // Each row becomes a percentage and value pair. A row without a value contributes null, so
        // null can be a weighted outcome.
        Set<CustomDistPercentageValuePair<Object>> customDistPercentageValuePairs = 
                customDistributionPercentages.stream().map(customDistPercentage -> {
                    long percentage = customDistPercentage.getPercentage();
                    Object value = customDistPercentage.getValue() == null ? null : customDistPercentage.getValue().getValue();
                    return new CustomDistPercentageValuePair<>(percentage, value);
                }).collect(Collectors.toSet());
        
        // The weighted choice among the pairs is made entirely by the utility method.
        return DataGeneratorUtils.determineValueGivenCustomDistribution(customDistPercentageValuePairs);
    }
    
    
    /**
     * Query the tableLookupTable to find record(s) matching the criteria in the
     * FieldValueGeneratorTableLookupFilters rows to establish a lookup pointer. A filter value is taken
     * from a field of the record being generated, from a field of the parent record, or from the explicit
     * filter value, in that order. If no value is found, the filter matches empty values.
     *
     * The function then performs a `fetch` operation for the matching records in the `tableLookupTable`
     * and returns either the first or a randomly selected NwID from the resulting records, depending on
     * the filter type.
     *
     * @param recordBeingGenerated
     *      The record that is currently being generated.
     * @param parentRecordBeingGenerated
     *      The parent of the current document if this document is in a subtable.
     * @param nwCtx
     *      The NextWorldContext.
     * @return An NwID corresponding to the filtered records in the `tableLookupTable`.
     * @throws DataGeneratorException
     *      Custom DataGeneratorException with detailed error message.
     */
    private String generateTableLookupQueryValue(Document recordBeingGenerated, Document parentRecordBeingGenerated, NwContext nwCtx) throws DataGeneratorException {
        // Filled with one entry per filter row and used as the fetch's whole filter.
        Document filterCriteria = new Document();

        for (FieldValueGeneratorTableLookupFiltersSTRow row : this.tableLookupFilters) {
            Object filterValue = null;
            // Only the first non-empty source is read, so a row with several sources uses the
            // other field, then the parent field, then the literal value.
            if (StringUtils.isNotEmpty(row.getOtherFieldValue())) {
                filterValue = recordBeingGenerated.get(row.getOtherFieldValue());
            } else if (StringUtils.isNotEmpty(row.getParentFieldValue())) {
                filterValue = parentRecordBeingGenerated.get(row.getParentFieldValue());
            } else if (row.getFilterValue() != null && row.getFilterValue().getValue() != null) {
                filterValue = row.getFilterValue().getValue();
            }

            // A missing source or a field absent from the record gives null, which becomes a
            // filter for empty values rather than one for null.
            if (filterValue == null) {
                // List values become a multi-value filter, so a record matches if its field equals
                // any of the list's elements.
                filterValue = new Document("$empty", null);
            } else if (filterValue instanceof List) {
                // Cast as object list for use with multi-select.
                List<Object> multiSelectValues = NwDocumentUtils.safeTypeList(filterValue, Object.class);

                filterValue = new Document("$multi", multiSelectValues);
            }
            
            // Keyed by filter field, so two rows naming the same field leave only the later row's
            // filter.
            filterCriteria.put( row.getFilterField(), filterValue);
        }

        // Only the table and the filter are set, so the fetch uses the service's default ordering
        // and limits.
        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable(tableLookupTable)
                .setFilterCriteria(filterCriteria)
                .build();

        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, fetchSpec);

        // The try-with-resources closes the result set on every path, including the early returns.
        try (ResultSet results = fetchOp.execute()) {
            // Only the first record is read, so the result depends on the order in which the fetch
            // returns records.
            if (tableLookupFilterType == FieldValueGeneratorTLFilterType.FIRST_FROM_RESULTS) {
                if (results.hasNext()) {
                    NateRecord record = results.next();
                    return record.getNwId();
                }
            } else if (tableLookupFilterType == FieldValueGeneratorTLFilterType.RANDOM_FROM_RESULTS) {
                // Every matching id is collected first because the result set can only be walked
                // forward and its size is not known in advance.
                List<String> tableLookupNwIds = new ArrayList<>();

                while (results.hasNext()) {
                    NateRecord record = results.next();
                    tableLookupNwIds.add(record.getNwId());
                }

                if (!tableLookupNwIds.isEmpty()) {
                    // Each id has the same chance of being chosen.
                    return tableLookupNwIds.get(new Random().nextInt(tableLookupNwIds.size()));
                }
            }
        } catch (NwException ex) {
            // Fetch errors are wrapped with this generator's name.
            throw new DataGeneratorException(ex, true, ErrorCode.FVG_TL_QUERY_QUERY_FAILED, name);
        }

        // Reached when no record matched, or when the filter type is neither FIRST_FROM_RESULTS
        // nor RANDOM_FROM_RESULTS, for example null.
        throw new DataGeneratorException(ErrorCode.FVG_TL_QUERY_NO_RECORDS, name);
    }

    /**
     * Create and insert a pending record using the table lookup record generator of this field value generator.
     *
     * @param nwCtx
     *      The NextWorldContext.
     * @param recursionDepth
     *      The current depth count of current tableLookupInsert iterations.
     * @return
     *      The NextWorldId of the newly inserted record.
     * @throws DataGeneratorException
     *      Custom DataGeneratorException with detailed error message.
     */
    private String generateTableLookupInsertValue(NwContext nwCtx, int recursionDepth) throws DataGeneratorException {
        // Uses the shared cache, so the record generator is fetched at most once per instance
        // unless a fetch fails.
        RecordGenerator tableLookupRecursiveRG = this.getCachedTableLookupRecordGenerator(nwCtx);
        // The depth is increased by one before the nested record generator builds and inserts its
        // pending record, so each nesting level sees a larger value.
        NateRecord recursivelyGeneratedNateRecord = tableLookupRecursiveRG.generateAndInsertPendingNateRecord(nwCtx, recursionDepth + 1);

        // Only the new record's id is returned, and it becomes this field's pointer value.
        return recursivelyGeneratedNateRecord.getNwId();
    }
}
