/*
 * Seeds the report columns of a relative-period bucket definition from the report's runtime
 * parameters. The definition stores the names of the parameters that hold the starting fiscal
 * year, starting period, company, ledger and adjustment-period flag. seedBucketColumns reads those
 * values and copies them into every configured relative-period column, filling in missing low or
 * high bounds. It then lets each column compute its actual values, rebuilds a column object from
 * the result, gives it a label and registers it through addBucketColumn.
 * getComparatorFieldReferences exposes the fiscal year and period data fields that records are
 * compared on.
 */
package net.sysaza.reporting.bucketing.definitions;

import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.bucketing.BucketColumn;
import net.sysaza.reporting.bucketing.BucketDefinition;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

@SuppressWarnings("unused")
@NwDataEnabled(table = "ReportBucketDefinitions", uniqueKey = "ReportBucketName")
public class BucketDefinitionRelativePeriod extends BucketDefinition {
    /**
     * These bounds are applied only when a column leaves its low or high relative period unset.
     * For example, a column configured with just a low of -3 is seeded with a high of 999.
     */
    private static final int DEFAULT_RELATIVE_PERIOD_LOW = -999;
    private static final int DEFAULT_RELATIVE_PERIOD_HIGH = 999;

    private static final String STARTING_FISCAL_YEAR_INPUT_KEY = "ReportBucketStartingFiscalYearField";
    private static final String STARTING_PERIOD_INPUT_KEY = "ReportBucketStartingPeriodField";
    private static final String COMPANY_INPUT_KEY = "ReportBucketCompanyField";
    private static final String LEDGER_INPUT_KEY = "ReportBucketLedgerField";
    private static final String AGGREGATE_ADJUSTMENT_PERIOD_INPUT_KEY = "ReportBucketAggregateAdjustmentPeriodInput";
    private static final String FISCAL_YEAR_DATA_FIELD = "ReportBucketFiscalYearField";
    private static final String PERIOD_DATA_FIELD = "ReportBucketPeriodField";
    /**
     * Built once from this class's annotated fields, so it reflects the keys and types declared
     * below.
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(BucketDefinitionRelativePeriod.class);

    @NwDataField(key = STARTING_FISCAL_YEAR_INPUT_KEY, type = NwDataFieldType.TEXT, required = true)
    private String startingFiscalYearInputField;

    @NwDataField(key = STARTING_PERIOD_INPUT_KEY, type = NwDataFieldType.TEXT, required = true)
    private String startingPeriodInputField;

    @NwDataField(key = COMPANY_INPUT_KEY, type = NwDataFieldType.TEXT)
    private String companyInputField;

    @NwDataField(key = LEDGER_INPUT_KEY, type = NwDataFieldType.TEXT)
    private String ledgerInputField;

    @NwDataField(key = AGGREGATE_ADJUSTMENT_PERIOD_INPUT_KEY, type = NwDataFieldType.TEXT)
    private String aggregateAdjustmentPeriodInputField;

    @NwDataField(key = FISCAL_YEAR_DATA_FIELD, type = NwDataFieldType.TEXT, required = true)
    private String fiscalYearDataField;

    @NwDataField(key = PERIOD_DATA_FIELD, type = NwDataFieldType.TEXT, required = true)
    private String periodDataField;

    /**
     * seedBucketColumns iterates this list directly, so it must be populated before seeding.
     */
    @NwDataField(key = "BucketByRelativePeriodSubtable", type = NwDataFieldType.TEXT)
    private List<BucketColumnRelativePeriod> relativePeriodColumns;

    @Override
    public void seedBucketColumns(NwContext nwCtx, Document reportParameters) {
        // The starting year and period are mandatory: getReportParameterAsInteger throws if either
        // parameter is missing or is not numeric.
        Integer startingFiscalYearInputValue = getReportParameterAsInteger(
                startingFiscalYearInputField, reportParameters.get(startingFiscalYearInputField)
        );
        Integer startingPeriodInputValue = getReportParameterAsInteger(
                startingPeriodInputField, reportParameters.get(startingPeriodInputField)
        );
        // Company and ledger are optional, and a missing key yields null. The adjustment flag
        // falls back to false when absent.
        String company = reportParameters.getString(companyInputField);
        String ledger = reportParameters.getString(ledgerInputField);
        boolean aggregateAdjustmentPeriod = reportParameters.getBoolean(aggregateAdjustmentPeriodInputField, false);

        // Every column receives the same starting values. Only the settings held by the column
        // itself vary from one column to the next.
        for (BucketColumnRelativePeriod periodColumn : relativePeriodColumns) {
            periodColumn.setFiscalYearStart(startingFiscalYearInputValue);
            periodColumn.setPeriodStart(startingPeriodInputValue);
            periodColumn.setCompany(company);
            periodColumn.setLedger(ledger);
            periodColumn.setAggregateAdjustmentPeriod(aggregateAdjustmentPeriod);

            if (periodColumn.getRelativePeriodLow() == null) {
                periodColumn.setRelativePeriodLow(DEFAULT_RELATIVE_PERIOD_LOW);
            }

            if (periodColumn.getRelativePeriodHigh() == null) {
                periodColumn.setRelativePeriodHigh(DEFAULT_RELATIVE_PERIOD_HIGH);
            }

            // The actual values must be calculated after the bounds are defaulted, because the
            // calculation reads the column's low and high bounds.
            Document evaluatedColumn = periodColumn.calculateActualValues(nwCtx);

            BucketColumnRelativePeriod seededColumn;
            try {
                // The column that gets registered is the one rebuilt from the evaluated document,
                // not the configured column from the subtable.
                seededColumn = NwDataUtils.documentToObject(
                        BucketColumnRelativePeriod.class, evaluatedColumn
                );
            } catch (NwSysDataUtilsException ex) {
                // A conversion failure aborts the whole seeding with a reporting error code, so no
                // partial column is added for that entry.
                throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_CONVERTING_BUCKET_COLUMN_TO_OBJECT);
            }

            // The label is evaluated against the computed document, and it is then set on the
            // rebuilt object.
            String label = BucketColumn.evaluateMergeTextLabel(nwCtx, evaluatedColumn);
            seededColumn.setEvaluatedLabel(label);

            addBucketColumn(seededColumn);
        }
    }

    @Override
    public List<String> getComparatorFieldReferences() {
        // Fiscal year comes first and period second.
        return List.of(fiscalYearDataField, periodDataField);
    }


    /**
     * Converts a parameter to an int or throws, passing the parameter name for the message. A null
     * value becomes "not populated". Any Number is narrowed with intValue, so a Long 2024 gives
     * 2024 and a Double 3.7 gives 3. Any other type, such as the String "2024", becomes "not a
     * number".
     */
    private static Integer getReportParameterAsInteger(String key, Object value) {
        if (value == null) {
            throw new NwReportingRuntimeException(ReportingErrorCode.BUCKET_PARAMETER_NOT_POPULATED, key);
        }

        if (value instanceof Number) {
            Number valueNumber = (Number) value;
            return valueNumber.intValue();
        }

        throw new NwReportingRuntimeException(ReportingErrorCode.BUCKET_PARAMETER_NOT_A_NUMBER, key);
    }
}
