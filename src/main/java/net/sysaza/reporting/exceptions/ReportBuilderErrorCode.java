/*
 * Enumerates report builder failure codes, each pairing an RB resource bundle key with the
 * severity it is logged at, and reports all of them under the shared "reportbuilder" error type.
 * The constants are grouped by key range: general report, crosstab and view problems in RB-00000
 * to RB-00022 plus RB-01118, params filter JSON errors in RB-005xx, composable structure at
 * RB-00600, and bucket calculator errors in RB-007xx. Only FIELD_MISSING_TABLE_REFERENCE overrides
 * the INFO default.
 */
package net.sysaza.reporting.exceptions;

import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum ReportBuilderErrorCode implements NwReportingErrorCode {

    INVALID_REPORT_JSON("RB-00000"),
    INVALID_FILTER_JSON("RB-00001"),
    INVALID_SORT_JSON("RB-00002"),
    MISSING_TABLE("RB-00003"),
    MISSING_JSON("RB-00004"),
    MAX_TABLE_LOOKUPS_EXCEEDED("RB-00005"),
    CALCULATION_NOT_SUPPORTED_FOR_SECTION("RB-00006"),
    NESTED_SUBREPORTS_NOT_SUPPORTED("RB-00007"),
    SUBREPORT_NOT_FOUND("RB-00008"),
    SUBREPORT_NOT_REPORT_BUILDER("RB-00009"),
    ERROR_GENERATING_SUBREPORT("RB-00010"),
    EMPTY_FORMULA_EXPRESSION("RB-00011"),
    FAILED_TO_RESOLVE_SYSTEM_VALUE("RB-00012"),
    /**
     * Uses the two-argument constructor to log at TRACE; it is the only constant in this enum that
     * sets its severity explicitly.
     */
    FIELD_MISSING_TABLE_REFERENCE("RB-00013", ErrorLogSeverity.TRACE),
    CROSSTAB_ELEMENT_MISSING_CONTENT_ID("RB-00014"),
    CROSSTAB_DUPLICATE_TOTAL_CELL("RB-00015"),
    CROSSTAB_DUPICATE_DETAIL_CELL("RB-00016"),
    ERROR_LOADING_BDM("RB-00017"),
    CROSSTAB_CURRENCY_CALCULATIONS_UNSUPPORTED("RB-00018"),
    INVALID_NW_QUERY_OBJECT_JSON("RB-00019"),
    NO_VIEW_INFORMATION_FOR_REPORT_BUILT_OVER_VIEW("RB-00020"),
    ERROR_BUILDING_VIEW_FIELDS("RB-00021"),
    VIEW_FIELD_REFERENCE_NOT_IN_TABLE("RB-00022"),
    /**
     * Its key, RB-01118, breaks the sequential numbering of this group, so the next free key
     * cannot be read off the previous constant.
     */
    MISSING_REPORT_LOCALE("RB-01118"),

    // --------------------------------------------------------------------------------------------------------------
    // Params Filter JSON related error codes
    // --------------------------------------------------------------------------------------------------------------
    IN_MISSING_RHS("RB-00500"),
    NIN_MISSING_RHS("RB-00501"),
    MULTI_MISSING_RHS("RB-00502"),
    MULTINI_MISSING_RHS("RB-00503"),
    MULTIAND_MISSING_RHS("RB-00504"),
    BAD_CONJUNCTION_RHS("RB-00505"),
    UNRECOGNIZED_KEYWORD("RB-00506"),
    ERROR_CREATING_QUERY("RB-00507"),
    UNRECOGNIZED_OPERATION("RB-00508"),
    UNRECOGNIZED_FILTER_VALUE("RB-00509"),
    ERROR_GENERATING_FROM_CLAUSE("RB-00510"),
    ERROR_GENERATING_WHERE_CLAUSE("RB-00511"),
    UNSUPPORTED_SYS_VALUE_IN_FILTER("RB-00512"),

    // --------------------------------------------------------------------------------------------------------------
    // Composable report structure error codes
    // --------------------------------------------------------------------------------------------------------------
    INVALID_COMPOSABLE_REPORT_JSON("RB-00600"),

    // --------------------------------------------------------------------------------------------------------------
    // Bucket Calculator - related error codes
    // --------------------------------------------------------------------------------------------------------------
    NO_BUCKET_COLUMN_FOR_BUCKET_LABEL("RB-00700"),
    NO_BUCKET_COLUMN_FOR_CALCULATION("RB-00701");

    private final String value;

    private final ErrorLogSeverity errorLogSeverity;

    /**
     * Delegates with INFO, the severity of every constant that names only a key.
     */
    ReportBuilderErrorCode(@NonNull final String value) {

        this(value, ErrorLogSeverity.INFO);
    }

    ReportBuilderErrorCode(@NonNull final String value,
                           @NonNull final ErrorLogSeverity errorLogSeverity) {

        this.value = value;
        // A null severity throws NullPointerException with this message during enum
        // initialization.
        this.errorLogSeverity = Objects.requireNonNull(errorLogSeverity, "errorLogSeverity is required");
    }

    public @NonNull String getResourceBundleKey() {

        return value;
    }

    public @NonNull ErrorLogSeverity getErrorLogSeverity() {

        return errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {

        // A fixed string, identical for every constant, that marks these codes as report builder
        // errors.
        return "reportbuilder";
    }
}
