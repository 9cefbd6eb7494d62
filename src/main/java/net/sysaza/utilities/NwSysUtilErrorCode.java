package net.sysaza.utilities;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error codes of the utilities (NwSysUtilException, NwSysUtilRuntimeException).
 */
public enum NwSysUtilErrorCode implements ErrorCodeBase {
    /** Field {1} of table {0} is encrypted and cannot take a hidden value. */
    CANNOT_SAVE_HIDDEN_VALUE_IN_ENCRYPTED_FIELD("UTIL-00001"),
    /** The encrypted value of table {0} cannot be read. */
    ERROR_GETTING_ENCRYPTED_VALUE("UTIL-00002"),
    /** Field {1} of table {0} has a data type that cannot be encrypted. */
    BAD_ENCRYPTION_DATA_TYPE("UTIL-00003"),
    /** {0} is not a valid time zone. */
    INVALID_TIME_ZONE("UTIL-00004"),
    /** The encrypted value of field {0} ({1}) cannot be decrypted. */
    ERROR_GETTING_DECRYPTED_VALUE("UTIL-00005"),
    /** No jar whose name starts with {0} is on the class path. */
    JAR_NOT_FOUND("UTIL-00006");

    /**
     * This is the resource bundle key, so it must be unique and match a key in the bundle.
     * Renaming a constant does not change its key.
     */
    private final String value;

    NwSysUtilErrorCode(@NonNull String value) {
        this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    /** The codes share the bundle of the utilities exceptions, "nwsysutilexception". */
    @Override
    public @NonNull String getErrorType() {
        // Renaming NwSysUtilException changes the bundle that is looked up.
        return NwSysUtilException.class.getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        // Every code here is logged at ERROR severity.
        return ErrorLogSeverity.ERROR;
    }
}
