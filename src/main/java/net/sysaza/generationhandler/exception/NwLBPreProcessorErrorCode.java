/*
 * Lists error codes for the logic block preprocessor, each mapping to a resource bundle key.
 * Severity and error type come from the enum itself rather than from an enclosing exception.
 */
package net.sysaza.generationhandler.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum NwLBPreProcessorErrorCode implements ErrorCodeBase {
    DATA_ITEM_FIELD_FORMAT("LBPP-DataItemFieldFormat");


    private String value;
    private ErrorLogSeverity errorLogSeverity;

    NwLBPreProcessorErrorCode(@NonNull String value) {
        this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
        return value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        // Falls back to ERROR when no severity was set, and no constructor shown sets one.
        return this.errorLogSeverity == null ? ErrorLogSeverity.ERROR : this.errorLogSeverity;
    }

    @Override
    @NonNull
    public String getErrorType() {
        // The enum is top level, so one getDeclaringClass call gives its own simple name,
        // lowercased to "nwlbpreprocessorerrorcode".
        return this.getDeclaringClass().getSimpleName().toLowerCase();
    }
}
