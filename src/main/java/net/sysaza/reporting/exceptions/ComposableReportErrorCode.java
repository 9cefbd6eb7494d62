/*
 * Enumerates composable-report failure codes, each pairing a CRPT resource bundle key with a log
 * severity, and reports all of them under the single error type "composablereport". Every constant
 * here uses the one-argument constructor, so each one logs at INFO. Keys are grouped by number
 * range: general batch and output errors in CRPT-00000 to CRPT-00019, dependent-data errors in
 * CRPT-005xx, and batch driver errors in CRPT-00601.
 */
package net.sysaza.reporting.exceptions;

import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Enum to define all the ErrorCodes
 */
public enum ComposableReportErrorCode implements NwReportingErrorCode {

    /**
     * Each constant's string is kept in value and returned unchanged by getResourceBundleKey, so
     * that string is the lookup key for the code.
     */
    MISSING_BATCH_PARAMETERS("CRPT-00000"),
    EMPTY_DRIVER_DOC_RESULT_SET("CRPT-00001"),
    ERROR_CREATING_TEMP_FILE("CRPT-00002"),
    ERROR_GENERATING_PDF_OUTPUT("CRPT-00003"),
    COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY("CRPT-00004"),
    ERROR_UPLOADING_TO_S3("CRPT-00005"),
    ERROR_INSERTING_DEPENDENT_REPORT_EXECUTION("CRPT-00006"),
    MISSING_DATA_SOURCES("CRPT-00007"),
    MORE_THAN_ONE_DATA_SOURCE("CRPT-00008"),
    ERROR_READING_DATA_ITEM_IN_FILTER("CRPT-00009"),
    ERROR_FETCHING_TL_VALUE_FOR_FILTER("CRPT-00010"),
    ERROR_RESOLVING_LOCALE("CRPT-00011"),
    BATCH_STEPS_FAILED("CRPT-00012"),
    INVALID_CONTENT_ITEM_IN_FOOTER("CRPT-00013"),
    INVALID_NUMBER_OF_FOOTER_CONTENT_ITEMS("CRPT-00014"),
    ERROR_PLACING_GLOBAL_PAGINATION("CRPT-00015"),
    ERROR_CONVERTING_TO_HTML("CRPT-00016"),
    ERROR_GENERATING_XLSX_OUTPUT("CRPT-00017"),
    ERROR_WRITING_XLSX_OUTPUT_TO_FILE("CRPT-00018"),
    ERROR_QUEUEING_BUSINESS_EVENT("CRPT-00019"),

    // ----------------------------------------------------------------- //
    // Below are error codes related to Composable Report Dependent Data //
    // ----------------------------------------------------------------- //
    MISSING_REPORT_ATTACHMENT("CRPT-00501"),
    MULTIPLE_REPORT_ATTACHMENTS("CRPT-00502"),
    ERROR_QUERYING_FOR_OWNINNG_IDS("CRPT-00503"),
    ERROR_PLACING_IMAGE_ONTO_PDF("CRPT-00504"),
    INVALID_EXTERNAL_LINK("CRPT-00505"),
    ERROR_READING_EXTERNAL_LINK("CRPT-00506"),
    INVALID_EXTERNAL_LINK_CONTENT_TYPE("CRPT-00507"),
    MISSING_EXTERNAL_LINK_CONTENT_TYPE("CRPT-00508"),
    INVALID_RESPONSE_CODE_FROM_EXTERNAL_LINK("CRPT-00509"),

    // ------------------------------------------------- //
    // Below are error codes for CUD Report Batch Driver //
    // ------------------------------------------------- //
    BATCH_STEP_PARAMETERS_MISSINNG("CRPT-00601");

    /**
     * Stored exactly as given; unlike the severity, it is not null-checked at runtime, and every
     * constant passes a literal.
     */
    private final String value;

    private final ErrorLogSeverity errorLogSeverity;

    /**
     * Delegates with INFO, which gives every constant that lists only a key the INFO severity.
     */
    ComposableReportErrorCode(@NonNull final String value) {

        this(value, ErrorLogSeverity.INFO);
    }

    ComposableReportErrorCode(@NonNull final String value,
                              @NonNull final ErrorLogSeverity errorLogSeverity) {

        this.value = value;
        // A null severity throws NullPointerException with this message while the enum constants
        // are being created.
        this.errorLogSeverity = Objects.requireNonNull(errorLogSeverity, "errorLogSeverity is required");
    }

    public String getResourceBundleKey() {

        return value;
    }

    @Override
    public String getErrorType() {

        // The same category string for every constant, which keeps these codes apart from
        // ReportBuilderErrorCode's "reportbuilder" codes.
        return "composablereport";
    }

    public ErrorLogSeverity getErrorLogSeverity() {

        return errorLogSeverity;
    }
}
