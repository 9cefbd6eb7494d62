/*
 * Message codes for the external endpoint framework; each constant supplies its own resource
 * bundle key, and every constant reports the same bundle name as its message type.
 */
package net.sysaza.callouts;

import net.sysaza.utilities.exceptions.MessageCode;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contains the messages specific to External Endpoint framework.
 *
 */
enum ExtEndptMessageCode implements MessageCode {

    EXTERNAL_DOC_STORE_RESPONSE("EMC-00001");

    private final String code;
    private static final String BUNDLE_NAME = "extendptmessagecode";

    private ExtEndptMessageCode(@NonNull String code) {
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
