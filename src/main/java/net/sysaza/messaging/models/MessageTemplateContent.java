/*
 * Holds one content entry of a message template: title, body, transport type, sender type, and the
 * sender's email or directory contact id. Title, body and sender type are marked required, and the
 * getter for the sender type is marked @NonNull to match. Only title and body have setters, so
 * they are the only values that can be replaced after the object is populated. The sender email
 * key has the same string value as the email key of MessageRule, so both classes read that key
 * under one name.
 */
package net.sysaza.messaging.models;

import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.messaging.enums.MessageSendFromType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class MessageTemplateContent {

    public static final String MSG_TMP_CONTENT_TITLE_KEY = "MessageTitle";
    public static final String MSG_TMP_CONTENT_BODY_KEY = "MessageBody";
    public static final String MSG_TMP_CONTENT_TRANSPORT_KEY = "MessageTransport";
    public static final String MSG_TMP_CONTENT_SEND_FROM_TYPE_KEY = "MessageSendFromType";
    /**
     * Same string as MessageRule.MSG_RULE_EMAIL_KEY; a rename in one place does not carry over to
     * the other.
     */
    public static final String MSG_TMP_CONTENT_SEND_FROM_EMAIL_KEY = "MessageParticipantEmail";
    public static final String MSG_TMP_CONTENT_DIRECTORY_ENTRY_KEY = "MessageParticipantDirectoryEntry";

    @NwDataField(key = MSG_TMP_CONTENT_TITLE_KEY, type = NwDataFieldType.TEXT, required = true)
    private String messageTitle;
    @NwDataField(key = MSG_TMP_CONTENT_BODY_KEY, type = NwDataFieldType.TEXT, required = true)
    private String messageBody;
    @NwDataField(key = MSG_TMP_CONTENT_TRANSPORT_KEY, type = NwDataFieldType.TEXT)
    private MessageContentTransportType messageContentTransportType;
    @NwDataField(key = MSG_TMP_CONTENT_SEND_FROM_TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
    private MessageSendFromType messageSendFromType;
    /**
     * Typed as TEXT, unlike the rule's email field, which uses the EMAIL field type.
     */
    @NwDataField(key = MSG_TMP_CONTENT_SEND_FROM_EMAIL_KEY, type = NwDataFieldType.TEXT)
    private String emailAddress;
    /**
     * Uses the ID field type, so the value is an identifier of a directory contact, not an
     * address.
     */
    @NwDataField(key = MSG_TMP_CONTENT_DIRECTORY_ENTRY_KEY, type = NwDataFieldType.ID)
    private String directoryContactNwId;

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public MessageContentTransportType getMessageContentTransportType() {
        return messageContentTransportType;
    }

    public @NonNull MessageSendFromType getMessageSendFromType() {
        return messageSendFromType;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDirectoryContactNwId() {
        return directoryContactNwId;
    }

    /**
     * Title and body are mutable after loading, unlike every other field of this entry.
     */
    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }
}
