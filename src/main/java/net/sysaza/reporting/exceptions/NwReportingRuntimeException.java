/*
 * Base unchecked exception for reporting, which narrows NwRuntimeException's error code parameter
 * to NwReportingErrorCode and forwards everything else unchanged.
 * NwComposableReportRuntimeException extends it. Each of its three constructors maps one-to-one
 * onto a parent constructor with the same argument order.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwReportingRuntimeException extends NwRuntimeException {

    public NwReportingRuntimeException(@NonNull final NwReportingErrorCode errorCode,
                                       @Nullable final String... args) {

        super(errorCode, args);
    }

    public NwReportingRuntimeException(@NonNull final Throwable cause,
                                       @NonNull final NwReportingErrorCode errorCode,
                                       @Nullable final String... args) {

        super(cause, errorCode, args);
    }

    /**
     * displayCausedBy is handed to NwRuntimeException as it is; what the flag changes is decided
     * there.
     */
    public NwReportingRuntimeException(@NonNull final Throwable cause,
                                       final boolean displayCausedBy,
                                       @NonNull final NwReportingErrorCode errorCode,
                                       @Nullable final String... args) {

        super(cause, displayCausedBy, errorCode, args);
    }
}
