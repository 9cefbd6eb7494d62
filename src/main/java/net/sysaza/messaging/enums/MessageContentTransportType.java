package net.sysaza.messaging.enums;

/**
 * Transport types for message content: email, notification or SMS.
 */
public enum MessageContentTransportType {
    Email,
    Notification,
    SMS
}
