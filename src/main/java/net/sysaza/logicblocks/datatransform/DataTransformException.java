/*
 * Defines the exception raised by the data transform execution code, together with its error
 * codes. Each code carries a resource bundle key such as "DT-100", which is passed with optional
 * message arguments to NwSysException.
 */
package net.sysaza.logicblocks.datatransform;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception class for execution plan processor.
 */
public class DataTransformException extends NwSysException {

        public DataTransformException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
                super(errorCode, args);
        }

        public DataTransformException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
                super(cause, errorCode, args);
        }

        /**
         * Error codes for this exception.
         */
        public enum ErrorCode implements ErrorCodeBase {
                MISSING_EXECUTION_NAME("DT-100"),
                NO_MATCHING_TENANTS("DT-101"),
                INVALID_TENANT_ZONE("DT-102"),
                MISSING_TEST_INPUT("DT-103"),
                EXCESSIVE_RECURSION_DEPTH("DT-104"),
                FAILED_TO_SUBMIT("DT-105");

                private String value;
                /**
                 * Never assigned beyond its null initial value, so getErrorLogSeverity returns
                 * null for every code.
                 */
                private ErrorLogSeverity errorLogSeverity = null;

                ErrorCode(String value) {
                        this.value = value;
                }

                public @NonNull String getResourceBundleKey() {
                        return value;
                }

                @Override
                public @NonNull String getErrorType() {
                        // The two getDeclaringClass steps go from the constant to ErrorCode and
                        // then to DataTransformException, so every code reports
                        // "datatransformexception".
                        return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
                }

                public @Nullable ErrorLogSeverity getErrorLogSeverity() {
                        return errorLogSeverity;
                }
        }
}
