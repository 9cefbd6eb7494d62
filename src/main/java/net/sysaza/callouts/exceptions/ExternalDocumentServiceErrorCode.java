/*
 * Enumerates the error codes for the external document service callouts. Each constant carries a
 * resource bundle key and a log severity. Every constant here uses the one-argument constructor,
 * so each one logs at INFO, and all of them share a single error type string.
 */
package net.sysaza.callouts.exceptions;

import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * NwErrorCode source for ExternalDocumentService callouts specific error scenarios
 */
public enum ExternalDocumentServiceErrorCode implements NwEndpointErrorCode {

    UNABLE_TO_EXECUTE_EXTERNAL_ENDPOINT("EDSS-00000"),
    INVALID_NATE_CONFIGURATION("EDSS-00001"),
    INVALID_ENDPOINT_CONFIG_NAME("EDSS-00002"),
    UNABLE_TO_EXECUTE_DEFAULT_EXTERNAL_ENDPOINT("EDSS-00003"),
    INVALID_URL_FORMAT("EDSS-00004"),
    MULTIPLE_REGULAR_EXPRESSION_MATCHES("EDSS-00005"),
    INVALID_EXTERNAL_DOCUMENT_STORE_FETCH("EDSS-00006");

    private final String value;

    private final ErrorLogSeverity errorLogSeverity;

    ExternalDocumentServiceErrorCode(@NonNull String value) {
        this(value, ErrorLogSeverity.INFO);
    }

    ExternalDocumentServiceErrorCode(@NonNull String value, @NonNull ErrorLogSeverity errorLogSeverity) {
        this.value = value;
        // Only the severity is null-checked; the key is stored exactly as given.
        this.errorLogSeverity = Objects.requireNonNull(errorLogSeverity, "errorLogSeverity is required");
    }

    public String getResourceBundleKey() {
        return value;
    }

    @Override
    public String getErrorType() {
        // This type is a fixed literal, unlike the nested ErrorCode enums, which derive theirs
        // from the enclosing class name.
        return "externaldocumentservice";
    }

    public ErrorLogSeverity getErrorLogSeverity() {
        return errorLogSeverity;
    }
}
