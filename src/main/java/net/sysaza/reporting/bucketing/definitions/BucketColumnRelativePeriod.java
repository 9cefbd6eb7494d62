/*
 * Represents one report bucket bounded by a fiscal year and period range given relative to a
 * starting point, and tests record values against it. calculateActualValues turns this object into
 * a document and hands it to a logic block, which works out the concrete low and high fiscal years
 * and periods; it then checks that those four values are numbers. The membership checks read the
 * actual bound fields, so those must be non-null by then or unboxing fails. getLabel works only
 * after setEvaluatedLabel has been called. Record values arrive as fiscal year, period and an
 * optional value to sum.
 */
package net.sysaza.reporting.bucketing.definitions;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.bucketing.BucketColumn;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;

@NwDataEnabled(table = BucketColumnRelativePeriod.BUCKET_BY_RELATIVE_PERIOD_SUBTABLE)
public class BucketColumnRelativePeriod implements BucketColumn, Serializable {

  public static final String BUCKET_BY_RELATIVE_PERIOD_SUBTABLE = "BucketByRelativePeriodSubtable";
  public static final String BUCKET_RELATIVE_PERIOD_LOW_KEY = "BucketRelativePeriodLow";
  public static final String BUCKET_RELATIVE_PERIOD_HIGH_KEY = "BucketRelativePeriodHigh";
  public static final String BUCKET_FISCAL_YEAR_START_KEY = "BucketFiscalYearStart";
  public static final String BUCKET_PERIOD_START_KEY = "BucketPeriodStart";
  public static final String BUCKET_COMPANY_KEY = "BucketCompany";
  public static final String BUCKET_LEDGER_KEY = "BucketLedger";
  public static final String BUCKET_AGGREGATE_ADJUSTMENT_PERIOD_KEY =
      "BucketAggregateAdjustmentPeriod";
  public static final String BUCKET_ACTUAL_FISCAL_YEAR_LOW_KEY = "BucketActualFiscalYearLow";
  public static final String BUCKET_ACTUAL_PERIOD_LOW_KEY = "BucketActualPeriodLow";
  public static final String BUCKET_ACTUAL_FISCAL_YEAR_HIGH_KEY = "BucketActualFiscalYearHigh";
  public static final String BUCKET_ACTUAL_PERIOD_HIGH_KEY = "BucketActualPeriodHigh";

  /**
   * Name of the logic block that calculateActualValues runs; getEvaluationLogicBlock exposes it to
   * the package.
   */
  private static final String COLUMN_EVALUATION_LOGIC_BLOCK = "BucketRelativePeriodEvaluator";

  @NwDataField(key = "BucketLabelMergeTextTemplate", type = NwDataFieldType.TEXT)
  private String labelMergeTextTemplate;
  @NwDataField(key = BUCKET_RELATIVE_PERIOD_LOW_KEY, type = NwDataFieldType.NUMBER)
  private Integer relativePeriodLow;
  @NwDataField(key = BUCKET_RELATIVE_PERIOD_HIGH_KEY, type = NwDataFieldType.NUMBER)
  private Integer relativePeriodHigh;
  @NwDataField(key = BUCKET_FISCAL_YEAR_START_KEY, type = NwDataFieldType.NUMBER,
      mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
  private Integer fiscalYearStart;
  @NwDataField(key = BUCKET_PERIOD_START_KEY, type = NwDataFieldType.NUMBER,
      mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
  private Integer periodStart;
  @NwDataField(key = BUCKET_COMPANY_KEY, type = NwDataFieldType.TEXT)
  private String company;
  @NwDataField(key = BUCKET_LEDGER_KEY, type = NwDataFieldType.TEXT)
  private String ledger;
  @NwDataField(key = BUCKET_AGGREGATE_ADJUSTMENT_PERIOD_KEY, type = NwDataFieldType.TRUEFALSE)
  private Boolean aggregateAdjustmentPeriod;
  @NwDataField(key = BUCKET_ACTUAL_FISCAL_YEAR_LOW_KEY, type = NwDataFieldType.NUMBER,
      mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
  private Integer actualFiscalYearLow;
  @NwDataField(key = BUCKET_ACTUAL_PERIOD_LOW_KEY, type = NwDataFieldType.NUMBER,
      mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
  private Integer actualPeriodLow;
  @NwDataField(key = BUCKET_ACTUAL_FISCAL_YEAR_HIGH_KEY, type = NwDataFieldType.NUMBER,
      mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
  private Integer actualFiscalYearHigh;
  @NwDataField(key = BUCKET_ACTUAL_PERIOD_HIGH_KEY, type = NwDataFieldType.NUMBER,
      mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
  private Integer actualPeriodHigh;
  /**
   * Has no data-field mapping, so it is not read from stored data; it stays null until
   * setEvaluatedLabel is called, and getLabel fails while it is null.
   */
  private String evaluatedLabel;

  public Integer getRelativePeriodLow() {
    return this.relativePeriodLow;
  }

  public Integer getRelativePeriodHigh() {
    return this.relativePeriodHigh;
  }

  public void setRelativePeriodLow(Integer relativePeriodLow) {
    this.relativePeriodLow = relativePeriodLow;
  }

  public void setRelativePeriodHigh(Integer relativePeriodHigh) {
    this.relativePeriodHigh = relativePeriodHigh;
  }

  public void setFiscalYearStart(Integer fiscalYearStart) {
    this.fiscalYearStart = fiscalYearStart;
  }

  public void setPeriodStart(Integer periodStart) {
    this.periodStart = periodStart;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public void setLedger(String ledger) {
    this.ledger = ledger;
  }

  public void setAggregateAdjustmentPeriod(Boolean aggregateAdjustmentPeriod) {
    this.aggregateAdjustmentPeriod = aggregateAdjustmentPeriod;
  }

  public void setEvaluatedLabel(String evaluatedLabel) {
    this.evaluatedLabel = evaluatedLabel;
  }

  @Override
  public String getLabel() {
    // A missing label is reported as an error instead of being returned as null.
    if (this.evaluatedLabel == null) {
      throw new NwReportingRuntimeException(ReportingErrorCode.BUCKET_LABEL_HAS_NOT_BEEN_EVALUATED);
    }
    return this.evaluatedLabel;
  }

  /**
   * Runs the evaluation logic block for this column and returns its driver document, with the four
   * actual bound keys replaced by Integer values. A conversion failure, a logic block failure, or
   * a bound that is missing or not a number ends in NwReportingRuntimeException. This method
   * itself does not assign the actual bound fields.
   */
  public Document calculateActualValues(NwContext nwCtx) {
    Document bucketColumn;

    try {
      // Converts the mapped fields into the document, so the relative bounds and the other
      // settings reach the logic block as its input.
      bucketColumn = NwDataUtils.objectToDocument(this);
    } catch (NwSysDataUtilsException ex) {
      throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_CONVERTING_BUCKET_COLUMN_TO_OBJECT);
    }

    ProcessLogicBlockRequest logicBlockRun;

    try {
      logicBlockRun = ProcessLogicBlockRequest.callLogicBlockDirect(nwCtx,
          getEvaluationLogicBlock(), BUCKET_BY_RELATIVE_PERIOD_SUBTABLE, bucketColumn.toJson());
      // On failure the logic block's data is logged and parsed. The ErrorDescription of each
      // ErrorMessages entry is joined into one detail string: two entries A and B give "[A;  B]",
      // and with no entries the detail stays empty.
      if (!logicBlockRun.getSuccess()) {
        String lbData = logicBlockRun.getData(nwCtx);
        NwServerLogger.info(() -> "Data: " + lbData);
        Document lbDataDoc = Document.parse(lbData);
        List<Document> lbErrors = lbDataDoc.getDocumentList("ErrorMessages");
        String lbError = "";
        if (!CollectionUtils.isEmpty(lbErrors)) {
          lbError = lbErrors.stream()
              .map(e -> e.getString("ErrorDescription", ""))
              .collect(Collectors.joining(";  ", "[", "]"));
        }
        throw new NwReportingRuntimeException(ReportingErrorCode.BUCKET_EVALUATION_LOGIC_BLOCK_FAILED, lbError);
      }
    } catch (NwException ex) {
      throw new NwReportingRuntimeException(ex, ReportingErrorCode.BUCKET_EVALUATION_LOGIC_BLOCK_FAILED, "Unknown "
          + "error");
    }

    // The actual bounds come back in the driver document, which is normalized in place before it
    // is returned.
    Document actualValuesDoc = logicBlockRun.getDriverDocument();
    BucketColumnRelativePeriod.validateActualValues(actualValuesDoc);

    return actualValuesDoc;
  }

  static String getEvaluationLogicBlock() {
    return COLUMN_EVALUATION_LOGIC_BLOCK;
  }

  /**
   * Replaces each actual bound entry with its Integer form, so callers get Integers whatever
   * numeric type the logic block produced. The first bound that is missing or not a number throws,
   * and the checks after it do not run.
   */
  private static void validateActualValues(Document actualValuesDoc) {
    actualValuesDoc.put(BUCKET_ACTUAL_FISCAL_YEAR_LOW_KEY,
        BucketColumnRelativePeriod.validateAndConvertActualValue(BUCKET_ACTUAL_FISCAL_YEAR_LOW_KEY,
            actualValuesDoc.get(BUCKET_ACTUAL_FISCAL_YEAR_LOW_KEY)));
    actualValuesDoc.put(BUCKET_ACTUAL_FISCAL_YEAR_HIGH_KEY,
        BucketColumnRelativePeriod.validateAndConvertActualValue(BUCKET_ACTUAL_FISCAL_YEAR_HIGH_KEY,
            actualValuesDoc.get(BUCKET_ACTUAL_FISCAL_YEAR_HIGH_KEY)));
    actualValuesDoc.put(BUCKET_ACTUAL_PERIOD_LOW_KEY,
        BucketColumnRelativePeriod.validateAndConvertActualValue(BUCKET_ACTUAL_PERIOD_LOW_KEY,
            actualValuesDoc.get(BUCKET_ACTUAL_PERIOD_LOW_KEY)));
    actualValuesDoc.put(BUCKET_ACTUAL_PERIOD_HIGH_KEY,
        BucketColumnRelativePeriod.validateAndConvertActualValue(BUCKET_ACTUAL_PERIOD_HIGH_KEY,
            actualValuesDoc.get(BUCKET_ACTUAL_PERIOD_HIGH_KEY)));
  }

  /**
   * Turns a value into an Integer; key is used only in the error messages. Null and values that
   * are not a Number throw. Any Number is truncated by intValue, so 2024L gives 2024 and 3.7 gives
   * 3, while the string "2024" is rejected.
   */
  private static Integer validateAndConvertActualValue(String key, Object actualValue) {
    if (actualValue == null) {
      throw new NwReportingRuntimeException(ReportingErrorCode.BUCKET_EVALUATION_ACTUAL_VALUE_IS_NOT_POPULATED, key);
    }
    if (actualValue instanceof Number actualValueNumber) {
      return actualValueNumber.intValue();
    } else {
      throw new NwReportingRuntimeException(ReportingErrorCode.BUCKET_EVALUATION_ACTUAL_VALUE_IS_NOT_NUMBER,
          String.valueOf(actualValue), key);
    }
  }

  /**
   * Compares the record's fiscal year and period with the actual bounds, treating the two end
   * years as partial. For low 2023/10 and high 2024/3: 2023/11 passes, 2023/2 fails the low-period
   * test, 2024/5 fails the high-period test, and 2022 or 2025 fails at once. A three-value record
   * whose third value is null is never in the bucket.
   */
  @Override
  public boolean isRecordInBucket(Object... recordValues) {
    boolean isValidRecordData = validateIncomingRecordData(recordValues);
    if (!isValidRecordData) {
      return false;
    }

    Integer fiscalYear = getRecordDataFiscalYear(recordValues);
    Integer period = getRecordDataPeriod(recordValues);
    boolean isInBucket;

    if (fiscalYear >= this.actualFiscalYearLow && fiscalYear <= this.actualFiscalYearHigh) {
      // When both bounds fall in the same year, both period limits apply; for example, 2024/1 to
      // 2024/6 accepts only periods 1 to 6.
      if (fiscalYear.equals(this.actualFiscalYearLow) && fiscalYear.equals(this.actualFiscalYearHigh)) {
        isInBucket = period >= this.actualPeriodLow && period <= this.actualPeriodHigh;
      } else if (fiscalYear > this.actualFiscalYearLow && fiscalYear < this.actualFiscalYearHigh) {
        isInBucket = true;
      } else if (fiscalYear.equals(this.actualFiscalYearLow)) {
        isInBucket = period >= this.actualPeriodLow;
      } else {
        isInBucket = period <= this.actualPeriodHigh;
      }
    } else {
      isInBucket = false;
    }

    return isInBucket;
  }

  @Override
  public boolean isRunningTotalRecordInBucket(Object... recordValues) {
    boolean isValidRecordData = validateIncomingRecordData(recordValues);
    if (!isValidRecordData) {
      return false;
    }

    Integer fiscalYear = getRecordDataFiscalYear(recordValues);
    Integer period = getRecordDataPeriod(recordValues);
    boolean isInBucket;

    if (fiscalYear > this.actualFiscalYearHigh) {
      isInBucket = false;
    } else if (fiscalYear < this.actualFiscalYearHigh) {
      isInBucket = true;
    } else {
      isInBucket = period <= this.actualPeriodHigh;
    }

    return isInBucket;
  }

  @Override
  public Object getRecordSummationValue(Object... recordValues) {
    boolean isValidRecordData = validateIncomingRecordData(recordValues);
    // A three-value record whose third value is null adds 0L instead of null.
    if (isValidRecordData) {
      return getRecordDataSummationValue(recordValues);
    } else {
      return 0L;
    }
  }

  /**
   * Accepts two values, or three values with a non-null third. Three values with a null third
   * return false, so the record is skipped. Any other count throws, reporting the expected counts
   * 2 and 3 and the actual count. The types of the first two values are checked later, when they
   * are converted.
   */
  private static boolean validateIncomingRecordData(Object... recordValues) {
    if (recordValues.length == 3) {
      return BucketColumnRelativePeriod.getRecordDataSummationValue(recordValues) != null;
    } else if (recordValues.length != 2) {
      throw new NwReportingRuntimeException(ReportingErrorCode.UNEXPECTED_NUMBER_OF_BUCKET_VALUES_FROM_REPORT_DATA,
          "2", "3", String.valueOf(recordValues.length));
    }
    return true;
  }

  /**
   * Position 0 holds the fiscal year; the label text appears only in the error raised when that
   * value is null or not a number.
   */
  private static Integer getRecordDataFiscalYear(Object... recordValues) {
    return BucketColumnRelativePeriod.validateAndConvertActualValue("Fiscal Year for "
        + "bucketed field data", recordValues[0]);
  }

  private static Integer getRecordDataPeriod(Object... recordValues) {
    return BucketColumnRelativePeriod.validateAndConvertActualValue("Period for bucketed field "
        + "data", recordValues[1]);

  }

  /**
   * Position 2 holds the value to sum, which is returned as is, with no conversion.
   */
  private static Object getRecordDataSummationValue(Object... recordValues) {
    return recordValues[2];
  }

}
