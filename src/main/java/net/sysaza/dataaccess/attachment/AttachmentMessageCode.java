/*
 * Lists the attachment error codes. Each constant's code string is its resource-bundle key, and
 * every constant reports the same bundle name as its message type.
 */
package net.sysaza.dataaccess.attachment;

import net.sysaza.utilities.exceptions.MessageCode;

import org.checkerframework.checker.nullness.qual.NonNull;

enum AttachmentMessageCode implements MessageCode {

    FAILED_TO_COPY("ATT-00001"),
    FAILED_TO_DELETE("ATT-00002"),
    UNEXPECTED_TRANSFORM_ERROR("ATT-00003"),
    ERROR_UPDATING_RECORD_TRANSFORM("ATT-00004"),
    NO_RECORDS_UPDATED_TRANSFORM("ATT-00005"),
    UNSUPPORTED_TABLE_IN_TRANSFORM("ATT-00006");

    /**
     * Shared by every constant, so all codes must be defined in this one bundle.
     */
    static final String BUNDLE_NAME = "attachmentmessages";
    private final String code;

    AttachmentMessageCode(@NonNull String code) {
        this.code = code;
    }

    @Override
    public String getResourceBundleKey() {
        return code;
    }

    @Override
    public String getMessageType() {
        return BUNDLE_NAME;
    }
}
