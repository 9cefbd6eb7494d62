/*
 * Defines the exception that the object, object-id and schema-lookup handlers throw when a value
 * has the wrong type. Each ErrorCode holds its resource bundle key and uses the class-level INFO
 * severity unless its own is set. Every code reports "nwsysobjecthandlerexception" as its error
 * type.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysObjectHandlerException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_DATA_TYPE_OBJECT_OR_LIST("OHE-00000"),
        /**
         * SchemaLookupHandler also throws this code, even though it accepts an ObjectId as well as
         * a String.
         */
        INVALID_DATA_TYPE_STRING("OHE-00001"),
        INVALID_DATA_TYPE_OBJECT("OHE-00002");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysObjectHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * The handlers shown pass the field name as the only message argument.
     */
    public NwSysObjectHandlerException(NwSysObjectHandlerException.ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
