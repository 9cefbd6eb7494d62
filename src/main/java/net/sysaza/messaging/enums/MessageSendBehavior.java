package net.sysaza.messaging.enums;

/**
 * Send behaviors for messages: to each recipient individually, or grouped.
 */
public enum MessageSendBehavior {
    Individual,
    Group
}
