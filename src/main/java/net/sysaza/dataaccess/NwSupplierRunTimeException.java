/*
 * Defines an unchecked exception for supplier-side failures, such as a null nwId in a delete or
 * update, or a failed fetch. Its nested ErrorCode enum supplies NwRuntimeException with resource
 * bundle keys of the form SUP-nnnnn, a log severity and an error type.
 */
package net.sysaza.dataaccess;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSupplierRunTimeException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {

        // Supplier exceptions SUP-00nnn
        NWID_NULL_IN_NWDELETE("SUP-00000"),
        NWID_NULL_IN_NWUPDATE("SUP-00001"),
        GENERATING_WORKFLOW_THREW_EXCEPTION("SUP-00004"),
        FETCH_THREW_EXCEPTION_IN_SUPPLIER("SUP-00005"),
        NWID_DOES_NOT_EXIST_IN_TABLE("SUP-00006");

        private String value;

        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        /**
         * Nothing assigns the per-code severity, so each code falls back to the class-level
         * constant and reports INFO.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return this.errorLogSeverity == null ? NwSupplierRunTimeException.errorLogSeverity : this.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Uses the enum's enclosing class. Every code therefore yields
            // nwsupplierruntimeexception, the simple name NwSupplierRunTimeException in lowercase.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Fallback severity read by ErrorCode.getErrorLogSeverity.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * The code and args are handed unchanged to NwRuntimeException. The second constructor also
     * keeps the cause.
     */
    public NwSupplierRunTimeException(final ErrorCode errorCode, @Nullable final String... args) {
        super(errorCode, args);
    }

    public NwSupplierRunTimeException(@NonNull final Throwable cause, final ErrorCode errorCode, @Nullable final String... args) {
        super(cause, errorCode, args);
    }

}
