/*
 * Defines validation error codes for logic blocks, each holding a resource bundle key and an
 * optional severity. Through ErrorCodeBase, callers read the key to look up message text and use
 * the enum's simple class name as the error type.
 */
package net.sysaza.dataaccess.logicblocks.logicblockvalidationenums;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum LogicBlockValidationMessage implements ErrorCodeBase {
    DEFAULT("LBVM-00000", null),
    DSN_NAME_DUPLICATE_OF_VARIABLE_NAME("LBVM-00001"),
    VAR_NAME_DUPLICATE_OF_CREATED_DSN_NAME("LBVM-00002"),
    VAR_NAME_DUPLICATE_OF_DRIVERDOC_DSN_NAME("LBVM-00003");

    private String value;
    private ErrorLogSeverity errorLogSeverity;

    /**
     * Constants built with this constructor leave the severity null, the same result DEFAULT gets
     * by passing null explicitly.
     */
    LogicBlockValidationMessage(@NonNull String value) {
        this.value = value;
    }

    LogicBlockValidationMessage(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
        this.value = value;
        this.errorLogSeverity = errorLogSeverity;
    }

    public @NonNull String getResourceBundleKey() {
        return value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
        return this.getClass().getSimpleName();
    }
}
