package net.sysaza.websockets;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Base of the messages pushed to web socket clients: the payload type and the recipient (user and
 * tenant) that the socket server matches against its open sockets.
 */
@NwDataEnabled
public abstract class WebSocketMessage {

    /**
     * No setter: each subclass sets its own payload type.
     */
    @NwDataField(key = "PayloadType")
    protected WebSocketMessagePayloadType payloadType;

    @NwDataField(key = "UserName")
    protected String userName;

    /**
     * Matched together with the tenant against the open sockets; setters let the sender address a
     * message after building it.
     */
    @NwDataField(key = "RecipientNwId")
    protected String recipientNwId;

    @NwDataField(key = "TenantID")
    protected String tenantID;

    public WebSocketMessagePayloadType getPayloadType() {
        return payloadType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRecipientNwId() {
        return recipientNwId;
    }

    public void setRecipientNwId(String recipientNwId) {
        this.recipientNwId = recipientNwId;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }
}
