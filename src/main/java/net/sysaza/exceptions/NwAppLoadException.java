/*
 * Exception for an object whose record cannot be found in its table. It carries a single error
 * code, whose key looks up the message in the resource bundle and which logs at INFO severity. The
 * factory fills the table and the criteria into the message's two placeholders.
 */
package net.sysaza.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An object could not be loaded from its table.
 */
public class NwAppLoadException extends NwAppException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode implements ErrorCodeBase {
        /** No record of table {0} matches {1}. */
        NO_SUCH_RECORD("LOAD-00001");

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
            // Uses the enum's enclosing class, so the type comes out as "nwapploadexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.INFO;
        }
    }

    public NwAppLoadException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * @param tableName the table searched
     * @param filterCriteria the criteria that matched no record, as text
     */
    public static @NonNull NwAppLoadException forNoSuchRecord(@NonNull String tableName, @NonNull String filterCriteria) {
        // Arguments follow placeholder order: the table fills {0} and the criteria fill {1}.
        return new NwAppLoadException(ErrorCode.NO_SUCH_RECORD, tableName, filterCriteria);
    }
}
