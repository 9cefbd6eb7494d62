/*
 * Abstract base for message content with a transport type, an optional title and a body. The
 * argument constructor enforces that transport and body are present. The no-argument constructor
 * leaves every field null.
 */
package net.sysaza.messaging.models;

import java.util.Objects;

import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A POJO that represents a message to send.
 */
@NwDataEnabled
public abstract class MessageContentBase {

    @NwDataField(key = "MessageTransport",
                 required = true)
    private MessageContentTransportType messageContentTransportType;

    @NwDataField(key = "MessageTitle",
                 nullable = true)
    private String messageTitle;

    @NwDataField(key = "MessageBody",
                 required = true)
    private String messageBody;

    public MessageContentBase() {
    }

    public MessageContentBase(@NonNull final MessageContentTransportType messageContentTransportType,
                              @Nullable String messageTitle, @NonNull String messageBody) {
        // Fails fast with a NullPointerException naming the missing field; the title may stay
        // null.
        Objects.requireNonNull(messageContentTransportType, "Transport type is not an optional field");
        Objects.requireNonNull(messageBody, "Message body is not an optional field");

        this.messageContentTransportType = messageContentTransportType;
        this.messageTitle = messageTitle;
        this.messageBody = messageBody;
    }

    public MessageContentTransportType getMessageContentTransportType() {
        return this.messageContentTransportType;
    }

    public @Nullable String getMessageTitle() {
        return this.messageTitle;
    }

    public String getMessageBody() {
        return this.messageBody;
    }

    /**
     * There is no setter for the transport, so code here can set it only through the constructor.
     */
    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    /**
     * Unlike the constructor, this does not reject null.
     */
    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }
}
