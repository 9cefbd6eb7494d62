/*
 * Error codes for rejected zone override records. Each code maps to a resource bundle key under
 * the zoneoverridemessages type and is logged at TRACE severity.
 */
package net.sysaza.zoneoverride;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum ZoneOverrideErrorCodes implements ErrorCodeBase {
    /**
     * The trigger passes the table name as this code's only message argument.
     */
    UNSUPPORTED_TABLE("ZO-00001"),
    /**
     * The trigger passes the comma-joined field names and then the table name.
     */
    UNSUPPORTED_FIELD("ZO-00002");

    private final String code;

    ZoneOverrideErrorCodes(@NonNull String code) {
        this.code = code;
    }

    public String getResourceBundleKey() {
        return code;
    }

    @Override
    public String getErrorType() {
        return "zoneoverridemessages";
    }

    public ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.TRACE;
    }

}
