/*
 * Checked counterpart of NwReportingRuntimeException, so callers must declare or catch it. Both
 * constructors forward an NwReportingErrorCode and optional message arguments to NwException, and
 * one of them also passes a cause; there is no displayCausedBy variant.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwReportingException extends NwException {

    public NwReportingException(@NonNull final NwReportingErrorCode errorCode,
                                @Nullable final String... args) {

        super(errorCode, args);
    }

    public NwReportingException(@NonNull final Throwable cause,
                                @NonNull final NwReportingErrorCode errorCode,
                                @Nullable final String... args) {

        super(cause, errorCode, args);
    }
}
