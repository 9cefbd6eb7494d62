/*
 * One column of a relative-date bucket, holding relative low and high offsets, a date unit, a
 * label template name and concrete start, low and high dates. Dates are persisted as strings and
 * mirrored into transient LocalDate fields by the post-deserialization and pre-serialization
 * hooks. Each record arrives as either [date] or [date, summation value]. isRecordInBucket accepts
 * dates in the inclusive low-to-high range, isRunningTotalRecordInBucket accepts any date up to
 * high, and getRecordSummationValue returns the second value or 0L. setEvaluatedLabel must be
 * called before getLabel.
 */
package net.sysaza.reporting.bucketing.definitions;

import static net.sysaza.reporting.exceptions.ReportingErrorCode.BUCKET_DATE_DATA_FIELD_IS_NOT_DATE;
import static net.sysaza.reporting.exceptions.ReportingErrorCode.BUCKET_LABEL_HAS_NOT_BEEN_EVALUATED;
import static net.sysaza.reporting.exceptions.ReportingErrorCode.UNEXPECTED_NUMBER_OF_BUCKET_VALUES_FROM_REPORT_DATA;
import static net.sysaza.utilities.NwDateUtils.toLocalDate;
import static net.sysaza.utilities.data.NwDataFieldType.DATE;
import static net.sysaza.utilities.data.NwDataFieldType.NUMBER;
import static net.sysaza.utilities.data.NwDataFieldType.TEXT;

import java.io.Serializable;
import java.sql.Date;
import java.time.LocalDate;

import net.sysaza.reporting.bucketing.BucketColumn;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled(table = BucketColumnRelativeDate.BUCKET_BY_RELATIVE_DATE_SUBTABLE)
public class BucketColumnRelativeDate implements BucketColumn, Serializable {

    public static final String BUCKET_BY_RELATIVE_DATE_SUBTABLE = "BucketByRelativeDateSubtable";
    public static final String BUCKET_RELATIVE_DATE_LOW_KEY = "BucketRelativeDateLow";
    public static final String BUCKET_RELATIVE_DATE_HIGH_KEY = "BucketRelativeDateHigh";
    static final String BUCKET_START_DATE_KEY = "BucketActualStartDate";
    static final String BUCKET_ACTUAL_DATE_LOW_KEY = "BucketActualDateLow";
    static final String BUCKET_ACTUAL_DATE_HIGH_KEY = "BucketActualDateHigh";

    @SuppressWarnings("unused")
    @NwDataField(key = BucketColumn.BUCKET_LABEL_MERGE_TEXT_TEMPLATE_KEY, type = TEXT)
    private String labelMergeTextTemplate;

    @SuppressWarnings("unused")
    @NwDataField(key = BUCKET_RELATIVE_DATE_LOW_KEY, type = NUMBER)
    private Integer relativeDateLow;

    @SuppressWarnings("unused")
    @NwDataField(key = BUCKET_RELATIVE_DATE_HIGH_KEY, type = NUMBER)
    private Integer relativeDateHigh;

    @SuppressWarnings("unused")
    @NwDataField(key = BUCKET_START_DATE_KEY, type = DATE)
    private String startDateRaw;

    @SuppressWarnings("unused")
    @NwDataField(key = BUCKET_ACTUAL_DATE_LOW_KEY, type = DATE)
    private String actualDateLowRaw;

    @SuppressWarnings("unused")
    @NwDataField(key = BUCKET_ACTUAL_DATE_HIGH_KEY, type = DATE)
    private String actualDateHighRaw;

    @SuppressWarnings("unused")
    @NwDataField(key = "ReportBucketDateUnit", type = TEXT)
    private BucketDateUnitType dateUnitType;

    /**
     * Stays null until setEvaluatedLabel is called; getLabel throws while it is null.
     */
    private String evaluatedLabel;

    /**
     * Working copy of startDateRaw; the two hooks below keep it in step with the raw string, and
     * Java serialization skips it.
     */
    private transient LocalDate startDate;

    private transient LocalDate actualDateLow;

    private transient LocalDate actualDateHigh;

    @SuppressWarnings("unused")
    @NwDataPostDeserialization
    private void postDeserialize() {

        // Only non-null raw strings are parsed, so a missing stored date leaves the matching
        // LocalDate null instead of failing.
        if (startDateRaw != null) {
            startDate = toLocalDate(startDateRaw);
        }

        if (actualDateLowRaw != null) {
            actualDateLow = toLocalDate(actualDateLowRaw);
        }

        if (actualDateHighRaw != null) {
            actualDateHigh = toLocalDate(actualDateHighRaw);
        }
    }

    @SuppressWarnings("unused")
    @NwDataPreSerialization
    private void preSerialize() {

        // LocalDate.toString writes ISO yyyy-MM-dd text; a null date leaves the matching raw
        // string as it was.
        if (startDate != null) {
            startDateRaw = startDate.toString();
        }

        if (actualDateLow != null) {
            actualDateLowRaw = actualDateLow.toString();
        }

        if (actualDateHigh != null) {
            actualDateHighRaw = actualDateHigh.toString();
        }
    }

    public Integer getRelativeDateLow() {
        return relativeDateLow;
    }

    public Integer getRelativeDateHigh() {
        return relativeDateHigh;
    }

    public LocalDate getActualDateLow() {
        return actualDateLow;
    }

    public LocalDate getActualDateHigh() {
        return actualDateHigh;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setEvaluatedLabel(final String evaluatedLabel) {
        this.evaluatedLabel = evaluatedLabel;
    }

    public void setStartDate(final LocalDate startDate) {
        this.startDate = startDate;
    }

    public void setActualDateLow(final LocalDate actualDateLow) {
        this.actualDateLow = actualDateLow;
    }

    public void setActualDateHigh(final LocalDate actualDateHigh) {
        this.actualDateHigh = actualDateHigh;
    }

    public void setDateUnitType(final BucketDateUnitType dateUnitType) {
        this.dateUnitType = dateUnitType;
    }

    @Override
    public String getLabel() {

        if (evaluatedLabel == null) {
            throw new NwReportingRuntimeException(BUCKET_LABEL_HAS_NOT_BEEN_EVALUATED);
        }

        return evaluatedLabel;
    }

    @Override
    public boolean isRecordInBucket(final Object ... recordData) {

        // Only a two-value record whose summation value is null is invalid, and it counts as
        // outside every bucket.
        final boolean isValidRecordData = validateIncomingRecordData(recordData);

        if (!isValidRecordData) {
            return false;
        }

        final LocalDate date = getRecordDataDate(recordData);

        // Both ends are inclusive: with low on day 1 and high on day 7, days 1 and 7 are in and
        // day 8 is out. Both bounds must be set first, because LocalDate comparisons reject null.
        return date != null && !date.isBefore(actualDateLow) && !date.isAfter(actualDateHigh);
    }

    @Override
    public boolean isRunningTotalRecordInBucket(final Object ... recordData) {

        final boolean isValidRecordData = validateIncomingRecordData(recordData);

        if (!isValidRecordData) {
            return false;
        }

        final LocalDate date = getRecordDataDate(recordData);

        // There is no lower bound, so every dated record up to and including high counts, which
        // carries earlier buckets' records into a running total.
        return date != null && (date.isBefore(actualDateHigh) || date.isEqual(actualDateHigh));
    }

    @Override
    public Object getRecordSummationValue(final Object ... recordData) {

        final boolean isValidRecordData = validateIncomingRecordData(recordData);

        if (isValidRecordData) {
            return getRecordDataSummationValue(recordData);
        }

        // Reached only for a two-value record with a null summation value; a Long zero keeps the
        // result numeric for summing.
        return 0L;
    }

    private static boolean validateIncomingRecordData(final Object ... recordData) {

        // Two values are valid only if the second is non-null, and one value is always valid. Any
        // other count throws, including zero, with the accepted counts 1 and 2 and the actual
        // count.
        if (recordData.length == 2) {
            return getRecordDataSummationValue(recordData) != null;
        }

        if (recordData.length != 1) {
            throw new NwReportingRuntimeException(
                UNEXPECTED_NUMBER_OF_BUCKET_VALUES_FROM_REPORT_DATA, "1", "2", String.valueOf(recordData.length)
            );
        }

        return true;
    }

    private static @Nullable LocalDate getRecordDataDate(final Object ... recordData) {

        final Object actualValue = recordData[0];

        // A null date makes both membership tests return false.
        if (actualValue == null) {
            return null;
        }

        // Only java.sql.Date is accepted; a value of any other type, including a LocalDate,
        // throws.
        if (actualValue instanceof final Date date) {
            return date.toLocalDate();
        }

        throw new NwReportingRuntimeException(
            BUCKET_DATE_DATA_FIELD_IS_NOT_DATE, String.valueOf(actualValue)
        );
    }

    private static Object getRecordDataSummationValue(final Object ... recordData) {
        return recordData[1];
    }
}
