/*
 * Holds one user notification as a chainable value object, whose fields are tied to document keys
 * through NwDataField annotations. Every key except Payload and PayloadType has a public constant,
 * giving other code the same key strings. The constructor fixes the status, the sender and the
 * creation time. The fluent setters return this, so a whole notification can be built in one
 * expression.
 */
package net.sysaza.dataaccess;

import java.time.Instant;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public final class NwNotification {
    /**
     * These are the key strings used in the NwDataField annotations below. TENANT_STRIPE_KEY holds
     * TenantID, the key of the tenantId field.
     */
    public static final String NOTIFICATION_STATUS_KEY = "NotificationStatus";
    public static final String NOTIFICATION_TYPE_KEY = "NotificationType";
    public static final String MESSAGE_DETAILS_KEY = "MessageDetails";
    public static final String MESSAGE_STATUS_KEY = "MessageStatus";
    public static final String MESSAGE_KEY = "Message";
    public static final String NOTIFICATION_DATE_KEY = "NotificationDate";
    public static final String SENDER_KEY = "Sender";
    public static final String TENANT_STRIPE_KEY = "TenantID";
    public static final String USER_NAME_KEY = "UserName";
    public static final String LINK_KEY = "Link";
    public static final String HIDE_FROM_USER_KEY = "HideFromUser";

    @NwDataField(key = NOTIFICATION_STATUS_KEY, description = "The batch job's status. I think this is currently unused.")
    private String notificationStatus;

    @NwDataField(key = NOTIFICATION_TYPE_KEY, description = "This is appended to the start of the message. This must be non-empty for your message to show up to the user.")
    private String notificationType;

    @NwDataField(key = MESSAGE_DETAILS_KEY, description = "This is the black text underneath the main message.")
    private String messageDetails;

    @NwDataField(key = MESSAGE_STATUS_KEY, description = "This is the severity of the message (which determines the color it prints in).")
    private String messageStatus;

    @NwDataField(key = MESSAGE_KEY, description = "The main notification message.")
    private String message;

    /**
     * Filled only by the constructor, as the ISO-8601 text of Instant.now(): a UTC instant ending
     * in Z.
     */
    @NwDataField(key = NOTIFICATION_DATE_KEY, description = "The date.")
    private String notificationDate;

    @NwDataField(key = SENDER_KEY, description = "Who's sending the message.")
    private String sender;

    @NwDataField(key = TENANT_STRIPE_KEY, description = "The tenant that this message is going to.")
    private String tenantId;

    @NwDataField(key = USER_NAME_KEY, description = "The user that this message is going to.")
    private String userName;

    @NwDataField(key = LINK_KEY, description = "This may include a link for the user to click to take them to another app/website.")
    private String link;

    /**
     * This field has no key constant; the literal Payload appears only here.
     */
    @NwDataField(key = "Payload", description = "Additional payload. It doesn't look like this is available to the user. I'm not sure how Client uses it.")
    private Document notificationPayload;

    @NwDataField(key = "PayloadType", description = "Standard, NATE, or Pending. Or something in NotificationPayloadType. This may pivot Client's handling of the message.")
    private String notificationPayloadType;

    /**
     * Declared as Boolean rather than boolean, so it stays null until setHideFromUser is called.
     */
    @NwDataField(key = HIDE_FROM_USER_KEY, description = "Whether this notification should be shown to the user or is just for Client.")
    private Boolean hideFromUser;

    /**
     * Status and sender have no setters, so they are fixed here. Every other field except the date
     * stays null until its setter runs.
     */
    public NwNotification(final String notificationStatus, final String sender) {
        this.notificationStatus = notificationStatus;
        this.notificationDate = Instant.now().toString();
        this.sender = sender;
    }

    /**
     * Each setter assigns its argument directly, without copying or checking it, and returns this
     * for chaining.
     */
    public NwNotification setNotificationType(final String notificationType) {
        this.notificationType = notificationType;
        return this;
    }

    public NwNotification setMessageDetails(final String messageDetails) {
        this.messageDetails = messageDetails;
        return this;
    }

    public NwNotification setMessageStatus(final String messageStatus) {
        this.messageStatus = messageStatus;
        return this;
    }

    public NwNotification setMessage(final String message) {
        this.message = message;
        return this;
    }

    public String getTenantId() { return tenantId; }

    public NwNotification setTenantId(final String tenantId) { this.tenantId = tenantId; return this; }

    public String getUserName() { return userName; }

    public NwNotification setUserName(final String userName) { this.userName = userName; return this;}

    public NwNotification setLink(final String link) { this.link = link; return this;}

    public Document getNotificationPayload() { return notificationPayload; }

    /**
     * Stores the given Document reference itself, so later changes made by the caller show through
     * getNotificationPayload.
     */
    public NwNotification setNotificationPayload(Document notificationPayload) {
        this.notificationPayload = notificationPayload;
        return this;
    }

    public String getNotificationPayloadType() { return notificationPayloadType; }

    public NwNotification setNotificationPayloadType(String notificationPayloadType) {
        this.notificationPayloadType = notificationPayloadType;
        return this;
    }

    public NwNotification setHideFromUser(final Boolean hideFromUser) { this.hideFromUser = hideFromUser; return this; }
}
