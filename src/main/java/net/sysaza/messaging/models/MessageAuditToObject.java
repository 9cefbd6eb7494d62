/*
 * Holds one audit recipient: an address string and the transport it went over, plus a status
 * stored through the inherited setStatus. getAddress exposes the address to code that works with
 * the base type. Equality is defined on address and transport alone. The data annotations tie each
 * field to a stored key.
 */
package net.sysaza.messaging.models;

import java.util.Objects;

import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public final class MessageAuditToObject extends MessageAuditBaseObject {

    @NwDataField(key = "MessageAuditTo",
                 type = NwDataFieldType.TEXT)
    private String messageAuditTo;

    @NwDataField(key = "MessageTransport",
                 type = NwDataFieldType.TEXT)
    private MessageContentTransportType messageTransport;

    public MessageAuditToObject() {
        super();
    }

    /**
     * Delegates with a null status, so setStatus is still called, with null as its argument.
     */
    public MessageAuditToObject(String messageAuditTo, MessageContentTransportType messageTransport) {
        this(messageAuditTo, messageTransport, null);
    }

    public MessageAuditToObject(String messageAuditTo, MessageContentTransportType messageTransport,
                                MessageAuditStatus status) {
        super();
        this.messageAuditTo = messageAuditTo;
        this.messageTransport = messageTransport;
        this.setStatus(status);
    }

    @Override
    public String getAddress() {
        return this.messageAuditTo;
    }

    public void setMessageAuditTo(String messageAuditTo) {
        this.messageAuditTo = messageAuditTo;
    }

    public MessageContentTransportType getMessageTransport() {
        return this.messageTransport;
    }

    public void setMessageTransport(MessageContentTransportType messageTransport) {
        this.messageTransport = messageTransport;
    }

    /**
     * Only address and transport are compared and no base-class state takes part, so two
     * recipients that differ only in status are equal; hashCode uses the same two fields to stay
     * consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        MessageAuditToObject that = (MessageAuditToObject) o;
        return Objects.equals(this.messageAuditTo, that.messageAuditTo) &&
               this.messageTransport == that.messageTransport;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.messageAuditTo, this.messageTransport);
    }
}
