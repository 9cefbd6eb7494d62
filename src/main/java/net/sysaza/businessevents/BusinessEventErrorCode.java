package net.sysaza.businessevents;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The errors of business events. The key strings are resource bundle keys.
 */
public enum BusinessEventErrorCode implements ErrorCodeBase {
    /** A handler failed to deliver an event. */
    DELIVERY_FAILED("BEE-100");

    /**
     * The value is the resource bundle key.
     */
    private final String value;

    BusinessEventErrorCode(String value) {
        this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    @Override
    public @NonNull String getErrorType() {
        // The type comes from the exception class's simple name, lower-cased, so renaming
        // BusinessEventException changes it.
        return BusinessEventException.class.getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.ERROR;
    }
}
