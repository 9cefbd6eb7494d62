/*
 * Checked validation exception whose error codes pair each constant with a resource bundle key and
 * an optional log severity. A code that has no severity of its own falls back to the class-level
 * ERROR constant.
 */
package net.sysaza.logicblocks.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwAppLBValidationFailure extends NwException {
    /**
     * Fallback severity read by ErrorCode.getErrorLogSeverity; the constants built with the
     * one-argument constructor leave their own severity null and so report ERROR.
     */
    protected final static ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * DEFAULT passes null explicitly, so it also reports ERROR, the same as the one-argument
         * constructor.
         */
        DEFAULT ("DEFAULT", null),
        LOCALIZATION_LB_IS_EXTENSION("LBVF-00100"),
        LOCALIZATION_LB_MISSING_BASE_LB("LBVF-00101"),
        LOCALIZATION_BASE_LB_NOT_LOCALIZABLE("LBVF-00102"),
        LOCALIZATION_BASE_LB_NOT_FOUND("LBVF-00103"),
        LOCALIZATION_BASE_LB_EMPTY("LBVF-00104"),
        LOCALIZATION_NEITHER_BEFORE_NOR_AFTER("LBVF-00105"),
        LOCALIZATION_BASE_LB_IS_SPECIALIZATION("LBVF-00106"),
        LOCALIZATION_TABLE_DOESNT_MATCH_BASE_TABLE("LBVF-00107");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // An enum constant's declaring class is ErrorCode, and that class's declaring class is
            // the outer exception, giving the lower-case type string nwapplbvalidationfailure.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwAppLBValidationFailure.errorLogSeverity : errorLogSeverity;
        }
    }

    /**
     * Accepts only this class's own ErrorCode, not any ErrorCodeBase.
     */
    public NwAppLBValidationFailure(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
