/*
 * Error codes for attachment failures, each holding its resource bundle key; every constant
 * reports the "attachmentmessages" error type and TRACE log severity.
 */
package net.sysaza.dataaccess.attachment;

import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum AttachmentErrorCode implements ErrorCodeBase {

    UNKNOWN_ATTACHMENT_TYPE("ATT-10000"),
    INPUT_STREAM_NOT_EMPTY("ATT-10001"),
    DOWNLOAD_EXTERNAL_ATTACHMENT("ATT-10002"),
    INVALID_SUB_TYPE("ATT-10003"),
    NO_RECORDS_UPDATED("ATT-10004");

    private final String value;

    /**
     * A null key would fail at class initialization with NullPointerException.
     */
    AttachmentErrorCode(final @NonNull String value) {
        this.value = Objects.requireNonNull(value, "value must not be null");
    }

    public String getResourceBundleKey() {
        return value;
    }

    @Override
    public String getErrorType() {
        return "attachmentmessages";
    }

    public ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.TRACE;
    }
}
