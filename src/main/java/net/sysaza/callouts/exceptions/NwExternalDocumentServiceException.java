/*
 * Runtime exception for the external document service whose constructors pass an endpoint error
 * code and message arguments straight to NwRuntimeException, optionally with a cause. Unlike the
 * endpoint exceptions, it takes no endpoint context and logs nothing itself.
 */
package net.sysaza.callouts.exceptions;

import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link NwExternalDocumentServiceException} is a parent class for all exceptions thrown in the ExternalDocumentService callout.
 */
public class NwExternalDocumentServiceException extends NwRuntimeException {

    public NwExternalDocumentServiceException(
            @NonNull NwEndpointErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwExternalDocumentServiceException(@NonNull Throwable cause,
            @NonNull NwEndpointErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * The displayCausedBy flag is forwarded unchanged, while the constructor above leaves that
     * choice to NwRuntimeException.
     */
    public NwExternalDocumentServiceException(@NonNull Throwable cause, boolean displayCausedBy,
            @NonNull NwEndpointErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
