/*
 * Unchecked exception for report building failures that hands a report builder error code,
 * optional message arguments and, in the second constructor, a cause straight to
 * NwReportingRuntimeException.
 */
package net.sysaza.reporting.reportbuilder;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ReportBuilderGenerationException extends NwReportingRuntimeException {

    public ReportBuilderGenerationException(@NonNull ReportBuilderErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public ReportBuilderGenerationException(@NonNull Throwable cause, @NonNull ReportBuilderErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
