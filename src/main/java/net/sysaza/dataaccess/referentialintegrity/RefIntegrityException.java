/*
 * Signals referential integrity failures through a system exception whose codes each map to a
 * resource bundle key. Every code reports RefIntegrityException as its error type and INFO as its
 * log severity, and the constructor forwards the code and message parameters unchanged to
 * NwSysException.
 */
package net.sysaza.dataaccess.referentialintegrity;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Use for abnormal referential integrity functions.
 *
 */
public class RefIntegrityException extends NwSysException {

    /**
     * Error type returned by every code, shared as the resource name for their bundle keys.
     */
    private static final String RESOURCE_FILE = "RefIntegrityException";

    /**
     * The REF_INT_0000x keys cover enforcement cases and the REF_INT_001xx keys cover modification
     * and validation cases.
     */
    public enum ErrorCode implements ErrorCodeBase {

        USER_DEFINED_ENFORCED("REF_INT_00000"),
        GENERATED_ENFORCED("REF_INT_00001"),
        GENERATED_ENFORCED_ROLES("REF_INT_00002"),
        MODIFYING_NON_USER_DEFINED("REF_INT_00100"),
        TOO_MANY_MAPPINGS("REF_INT_00101"),
        FIELD_NOT_ON_FOREIGN_TABLE("REF_INT_00102"),
        FIELD_NOT_ON_BASE_TABLE("REF_INT_00103"),
        COMPOSITE_ITEMS_NOT_SUPPORTED("REF_INT_00104"),
        CANNOT_FIND_REFERENTIAL_RECORD("REF_INT_00105"),
        INELIGIBLE_RECORD("REF_INT_00106");

        private final String value;

        private ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        @Override
        public @NonNull String getErrorType() {
            return RESOURCE_FILE;
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            // Reads the enclosing class's static field, so changing that one value changes the
            // severity of every code.
            return errorLogSeverity;
        }
    }

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * The params are nullable varargs passed straight to the superclass, presumably to fill the
     * message for the chosen code.
     */
    public RefIntegrityException(ErrorCode errorCode, @Nullable String... params) {
        super(errorCode, params);
    }

}
