/*
 * Declares an unchecked lifecycle exception with a single error code, OLR-00001, for code paths
 * that cannot declare a checked exception. It sits under NwRuntimeException instead of
 * NwSysException. Its code reports ERROR severity, unlike the INFO of the checked lifecycle codes.
 */
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Unchecked failure of the object lifecycle, for code that cannot declare NwException.
 */
public class NwSysObjectLifecycleRTException extends NwRuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode implements ErrorCodeBase {
        NO_OBJECT_MANAGEMENT_SUPPORT("OLR-00001");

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
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    /**
     * This is the only constructor and it takes no cause, so a wrapped failure cannot be attached
     * through it.
     */
    public NwSysObjectLifecycleRTException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
