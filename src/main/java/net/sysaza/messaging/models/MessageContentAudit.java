/*
 * Extends message content with audit details: the sender, whether an attachment was included, an
 * audit status and an error text. All setters except setMessageError return this, so calls chain,
 * e.g. new MessageContentAudit(type, title,
 * body).setMessageAuditFrom(from).setMessageAuditStatus(status). Equality covers only these four
 * audit fields.
 */
package net.sysaza.messaging.models;

import java.util.Objects;

import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class MessageContentAudit extends MessageContentBase {

    @NwDataField(key = "MessageAuditFrom",
                 type = NwDataFieldType.TEXT)
    private String messageAuditFrom;

    @NwDataField(key = "MessageIncludeAttachment",
                 type = NwDataFieldType.TRUEFALSE)
    private Boolean messageIncludeAttachment;

    @NwDataField(key = "MessageAuditStatus")
    private MessageAuditStatus messageAuditStatus;

    @NwDataField(key = "MessageError")
    private String messageError;

    /**
     * Leaves every inherited field null, since the base no-argument constructor sets nothing.
     */
    public MessageContentAudit() {
        super();
    }

    public MessageContentAudit(@NonNull MessageContentTransportType messageContentTransportType,
                               @Nullable String messageTitle, @NonNull String messageBody) {
        super(messageContentTransportType, messageTitle, messageBody);
    }

    public String getMessageAuditFrom() {
        return this.messageAuditFrom;
    }

    public MessageContentAudit setMessageAuditFrom(String messageAuditFrom) {
        this.messageAuditFrom = messageAuditFrom;
        return this;
    }

    public Boolean getMessageIncludeAttachment() {
        return this.messageIncludeAttachment;
    }

    public MessageContentAudit setMessageIncludeAttachment(Boolean messageIncludeAttachment) {
        this.messageIncludeAttachment = messageIncludeAttachment;
        return this;
    }

    public MessageAuditStatus getMessageAuditStatus() {
        return this.messageAuditStatus;
    }

    public MessageContentAudit setMessageAuditStatus(MessageAuditStatus messageAuditStatus) {
        this.messageAuditStatus = messageAuditStatus;
        return this;
    }

    public String getMessageError() {
        return this.messageError;
    }

    /**
     * Unlike the other setters this returns void, so in a chain it can only be the last call.
     */
    public void setMessageError(String messageError) {
        this.messageError = messageError;
    }

    /**
     * Transport, title and body from the base are not compared, so audits of different messages
     * with identical audit fields are equal; the getClass check keeps a plain MessageContent from
     * equalling an audit.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        MessageContentAudit that = (MessageContentAudit) o;
        return Objects.equals(this.messageAuditFrom, that.messageAuditFrom) &&
               Objects.equals(this.messageIncludeAttachment, that.messageIncludeAttachment) &&
               this.messageAuditStatus == that.messageAuditStatus &&
               Objects.equals(this.messageError, that.messageError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.messageAuditFrom, this.messageIncludeAttachment, this.messageAuditStatus,
                            this.messageError);
    }
}
