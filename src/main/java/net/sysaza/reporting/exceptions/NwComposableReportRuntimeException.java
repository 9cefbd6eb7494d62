/*
 * Unchecked exception for composable report failures that passes an error code and optional
 * message arguments straight to NwReportingRuntimeException and adds no state of its own. Its
 * three constructors mirror the parent's: code only, code with a cause, and code with a cause plus
 * a displayCausedBy flag.
 */
package net.sysaza.reporting.exceptions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runtime exception for composable report errors
 */
public class NwComposableReportRuntimeException extends NwReportingRuntimeException {

    /**
     * Accepts any NwReportingErrorCode, so ReportBuilderErrorCode constants are accepted here as
     * well as ComposableReportErrorCode ones.
     */
    public NwComposableReportRuntimeException(@NonNull final NwReportingErrorCode errorCode,
                                              @Nullable final String... args) {

        super(errorCode, args);
    }

    public NwComposableReportRuntimeException(@NonNull final Throwable cause,
                                              @NonNull final NwReportingErrorCode errorCode,
                                              @Nullable final String... args) {

        super(cause, errorCode, args);
    }

    public NwComposableReportRuntimeException(@NonNull final Throwable cause,
                                              final boolean displayCausedBy,
                                              @NonNull final NwReportingErrorCode errorCode,
                                              @Nullable final String... args) {

        super(cause, displayCausedBy, errorCode, args);
    }
}
