/*
 * Unchecked exception for report JSON that fails checks, keeping the validation issue text apart
 * from the error code arguments and logging that text at info level when built.
 */
package net.sysaza.reporting.reportbuilder;

import net.sysaza.reporting.exceptions.NwReportingErrorCode;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ReportBuilderValidationException extends NwReportingRuntimeException {

    private final String validationIssues;

    /**
     * The schema upgrader passes the report name as the only argument after the issue text.
     */
    public ReportBuilderValidationException(@NonNull NwReportingErrorCode errorCode, @NonNull String validationIssues, @Nullable String... args) {
        super(errorCode, args);
        this.validationIssues = validationIssues;
        // Logging sits in the constructor, so each instance writes a line even if the exception is
        // later caught.
        NwServerLogger.info(() -> "Invalid Report Json: " + validationIssues);
    }

    public String getValidationIssues() {
        return validationIssues;
    }
}
