/*
 * Defines the exception raised for view synchronization errors, with an ErrorCode enum whose codes
 * carry resource bundle keys VSE-00001 through VSE-00023. Both constructors pass the code and the
 * optional message arguments to NwException, and one of them also passes a cause.
 */
package net.sysaza.nwdb.utilities;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ViewSyncException extends NwException {
    /**
     * This is the default severity for every ErrorCode, because no code sets its own.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public ViewSyncException(ErrorCode errorCode, @Nullable String... errorArgs) {
        super(errorCode, errorArgs);
    }

    public ViewSyncException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... errorArgs) {
        super(cause, errorCode, errorArgs);
    }

    public enum ErrorCode implements ErrorCodeBase {
        ERROR_CREATING_VIEW("VSE-00001"),
        NO_VIEW_EXISTS("VSE-00002"),
        ROW_AND_SEC_NULL("VSE-00003"),
        ALIAS_MAP_NULL("VSE-00004"),
        QUERY_EMPTY("VSE-00005"),

        MAIN_DB_SCHEMA_EMPTY("VSE-00006"),
        CORE_DB_SCHEMA_EMPTY("VSE-00007"),
        TABLE_QUERY_FORBIDDEN("VSE-00008"),
        QUERY_EMPTY_SQL_REPLACE("VSE-00009"),
        VIEW_NAME_EMPTY_SQL_REPLACE("VSE-00010"),
        DYNAMIC_VIEW_EMPTY_SQL_REPLACE("VSE-00011"),
        ALIAS_EMPTY_SQL_REPLACE("VSE-00012"),
        VIEW_LIST_EMPTY_SQL_REPLACE("VSE-00013"),
        ALIAS_EXISTING_VIEW("VSE-00014"),
        ALIAS_EXISTING_QUERY("VSE-00015"),
        INVALID_TRIGGER("VSE-00016"),
        TABLE_NOT_SPECIFIED("VSE-00017"),
        LIFECYCLE_EMPTY("VSE-00018"),
        VIEW_EMPTY("VSE-00019"),
        INVALID_CHARACTER("VSE-00020"),
        REMOVE_PREFIX("VSE-00021"),
        EMPTY_PARAMETERS("VSE-00022"),
        REPORT_EXEC_ID_INVALID("VSE-00023");


        private String value;
        /**
         * Nothing in the enum assigns this field, so it stays null and getErrorLogSeverity always
         * falls back to the class default ERROR.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * Returns the code string, e.g. VSE-00005 for QUERY_EMPTY, which is the key used to find
         * the message text.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull
        String getErrorType() {
            // The enum's declaring class is ViewSyncException, so every code reports the type
            // viewsyncexception.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable
        ErrorLogSeverity getErrorLogSeverity() {
            return (errorLogSeverity == null) ? ViewSyncException.errorLogSeverity : errorLogSeverity;
        }
    }
}
