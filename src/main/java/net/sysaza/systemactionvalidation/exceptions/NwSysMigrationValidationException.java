/*
 * Defines the exception for migration validation and its five MIG-nnnnn error codes. Each code
 * exposes its resource bundle key and an error type taken from the outer class name. Unlike the
 * sibling exception classes, the class-level severity here is INFO, and the severity getter
 * returns only the per-constant value.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysMigrationValidationException extends NwSysException {
    public NwSysMigrationValidationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    // !ERROR DEFINITIONS!
    public enum ErrorCode implements ErrorCodeBase {
        EMPTY_ROW("MIG-00001"),
        DUPLICATE_ROW("MIG-00002"),
        INCLUDE_REF_MISSING_INCLUDE_TABLE("MIG-00003"),
        MISSING_ALL_MENU_FIELDS("MIG-00004"),
        MISSING_SOURCE_TARGET_TENANT("MIG-00005");

        private String value;

        /**
         * Not assigned in this class, and the getter below does not fall back to the class
         * constant.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull
        String getResourceBundleKey() {
            return this.value;
        }

        @Override
        public @NonNull
        String getErrorType() {
            // Gives "nwsysmigrationvalidationexception", the lowercased simple name of the
            // enclosing class.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable
        ErrorLogSeverity getErrorLogSeverity() {
            // No fallback to the class-level INFO happens here, so callers receive whatever the
            // per-constant field holds, which may be null.
            return this.errorLogSeverity;
        }
    }

    // !CONFIGURATION!
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;
}
