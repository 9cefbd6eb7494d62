package net.sysaza.utilities.exceptions.sys;

import java.util.List;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Failure of NwDataUtils to map between an object and its document. Failures about fields name the
 * document keys of those fields (getFieldsCausingFailure).
 */
public class NwSysDataUtilsException extends NwSysException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode implements ErrorCodeBase {
        /** Required fields are missing from the document. */
        DESERIALIZATION__MISSING_FIELD("NDU-00001"),
        /** Fields that may not be null are null in the document. */
        DESERIALIZATION__ILLEGALLY_NULL_FIELD("NDU-00002"),
        /** Values of the document do not fit the Java types of their fields. */
        DESERIALIZATION__UNSUPPORTED_DATA_TYPE("NDU-00003"),
        /** The class cannot be instantiated: {0}. */
        INSTANTIATION_FAILED("NDU-00004"),
        /** A field or hook method of {0} cannot be accessed. */
        REFLECTION_FAILED("NDU-00005"),
        /** A serialization hook of {0} failed. */
        HOOK_FAILED("NDU-00006"),
        /** The value {0} cannot be converted to {1}. */
        CONVERSION_FAILED("NDU-00007");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            // The code string, not the constant name, is the resource bundle key, so constants may
            // be renamed without touching messages.
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // getDeclaringClass on a constant gives the enum even when the constant has a body;
            // its own declaring class is the outer exception, so this gives
            // "nwsysdatautilsexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every mapping failure logs at ERROR.
            return ErrorLogSeverity.ERROR;
        }
    }

    private final List<String> fieldsCausingFailure;

    /**
     * A failure about fields: the keys of the failing fields are also the message arguments.
     */
    public NwSysDataUtilsException(@NonNull ErrorCode errorCode, @NonNull List<String> fieldsCausingFailure,
            @NonNull Class<?> clazz) {
        // The message arguments are the class name and the list's toString, so ["a", "b"] on Order
        // gives "Order" and "[a, b]".
        super(errorCode, clazz.getName(), fieldsCausingFailure.toString());
        // List.copyOf keeps the keys fixed against later changes to the caller's list and rejects
        // null elements.
        this.fieldsCausingFailure = List.copyOf(fieldsCausingFailure);
    }

    public NwSysDataUtilsException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
        // Failures not about fields report an empty list, never null.
        this.fieldsCausingFailure = List.of();
    }

    public NwSysDataUtilsException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
        // A wrapped cause is always shown as the caused-by.
        super(cause, true, errorCode, args);
        this.fieldsCausingFailure = List.of();
    }

    /** @return the document keys of the fields that failed, empty when the failure is not about fields */
    public @NonNull List<String> getFieldsCausingFailure() {
        return fieldsCausingFailure;
    }
}
