package net.sysaza.exceptions;

import java.util.List;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An object failed its validation.
 */
public class NwAppValidationException extends NwAppException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode implements ErrorCodeBase {
        /** The {0} is built inconsistently: {1} does not allow {2}. */
        INCONSISTENT_CONSTRUCTION("VAL-00001"),
        /** The {0} lacks values for the fields {1}. */
        MISSING_OR_EMPTY_FIELDS("VAL-00002");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is this exception, so the type is
            // "nwappvalidationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // A failed validation is logged at INFO severity.
            return ErrorLogSeverity.INFO;
        }
    }

    public NwAppValidationException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param objectName what was validated, e.g. "Cube Query Drill Filter"
     * @param condition the condition that holds, e.g. "type == SUMMARY"
     * @param conflict what that condition does not allow, e.g. "value != null"
     */
    public static @NonNull NwAppValidationException forInconsistentConstruction(@NonNull String objectName,
            @NonNull String condition, @NonNull String conflict) {
        // The arguments fill {0}, {1} and {2} in this order, e.g. "Cube Query Drill Filter", "type
        // == SUMMARY", "value != null".
        return new NwAppValidationException(ErrorCode.INCONSISTENT_CONSTRUCTION, objectName, condition, conflict);
    }

    /**
     * @param objectName what was validated
     * @param fields the fields that are missing or empty
     */
    public static @NonNull NwAppValidationException forMissingOrEmptyFields(@NonNull String objectName,
            @NonNull List<String> fields) {
        // The fields are joined with ", ", e.g. [Name, Type] gives "Name, Type". An empty list
        // gives empty text.
        return new NwAppValidationException(ErrorCode.MISSING_OR_EMPTY_FIELDS, objectName, String.join(", ", fields));
    }
}
