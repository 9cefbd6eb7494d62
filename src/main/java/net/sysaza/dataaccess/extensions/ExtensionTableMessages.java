/*
 * Defines the message codes used in extension table processing. Each constant is built through the
 * one-argument constructor, so every one logs at ERROR severity, and all of them report the same
 * fixed error type. It meets the ErrorCodeBase contract through NwSpecializationMessages.
 */
package net.sysaza.dataaccess.extensions;

import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;

@SuppressWarnings({"PMD.AvoidDuplicateLiterals", "PMD.TooManyFields"})
public enum ExtensionTableMessages implements NwSpecializationMessages {

    // Each constant passes its own name as its resource bundle key, so lookups use the constant
    // name verbatim; a new entry given a different string would be looked up by that string
    // instead.
    ERROR_NO_BASE_TABLE_REC_FOUND("ERROR_NO_BASE_TABLE_REC_FOUND"),
    ERROR_REC_NOT_TRANSFORMED("ERROR_REC_NOT_TRANSFORMED"),
    NO_EXTENSION_TABLES_FOUND("NO_EXTENSION_TABLES_FOUND"),
    ERROR_RETRIEVING_BASE_RECORD("ERROR_RETRIEVING_BASE_RECORD"),
    ERROR_TRANSFORMING_EXT_REC("ERROR_TRANSFORMING_EXT_REC"),
    UNKNOWN_ERROR_DURING_TRANSFORMATION("UNKNOWN_ERROR_DURING_TRANSFORMATION"),
    ERROR_SERIALIZING_DATA_MAPPER_OBJECT("ERROR_SERIALIZING_DATA_MAPPER_OBJECT"),
    ERROR_FETCHING_EXT_APPS("ERROR_FETCHING_EXT_APPS"),
    NO_RECORD_UPDATED_UPDATE_COUNT_ZERO("NO_RECORD_UPDATED_UPDATE_COUNT_ZERO"),
    NO_RECORD_UPDATED_ERROR("NO_RECORD_UPDATED_ERROR"),
    ERROR_FETCHING_TENANT_ZONES("ERROR_FETCHING_TENANT_ZONES"),
    ERROR_FETCHING_TEN_SOL_RECORD("ERROR_FETCHING_TEN_SOL_RECORD"),
    ERROR_PROCESSING_TRANSFORMED_TEN_SOL("ERROR_PROCESSING_TRANSFORMED_TEN_SOL"),
    ERROR_FETCHING_TEN_SOL_DETAILS("ERROR_FETCHING_TEN_SOL_DETAILS"),
    ERROR_FETCHING_TEN_LOC_DETAILS("ERROR_FETCHING_TEN_LOC_DETAILS"),
    ERROR_DELETING_OBSOLETE_TEN_SOL("ERROR_DELETING_OBSOLETE_TEN_SOL"),
    ERROR_PROCESSING_EXISTING_TEN_SOL("ERROR_PROCESSING_EXISTING_TEN_SOL"),
    ERROR_COMMITTING_CONTAINER("ERROR_COMMITTING_CONTAINER");

    private final String value;
    private final ErrorLogSeverity errorLogSeverity;
    // A fixed literal rather than a name derived from the class, so renaming the enum leaves the
    // reported error type unchanged.
    private static final String ERROR_TYPE = "extensiontablemessages";

    ExtensionTableMessages(final @NonNull String val) {
        this(val, ErrorLogSeverity.ERROR);
    }

    ExtensionTableMessages(final @NonNull String val, final @NonNull ErrorLogSeverity severity) {
        this.value = val;
        // Rejecting a null severity here lets getErrorLogSeverity keep its non-null promise for
        // every constant.
        this.errorLogSeverity = Objects.requireNonNull(severity, "errorLogSeverity is required");
    }

    public @NonNull String getResourceBundleKey() {
        return this.value;
    }

    public @NonNull ErrorLogSeverity getErrorLogSeverity() {
        return this.errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
        return ERROR_TYPE;
    }

}
