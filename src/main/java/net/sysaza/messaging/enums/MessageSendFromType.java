package net.sysaza.messaging.enums;

/**
 * Sender source types for a message: directory entry or email address.
 */
public enum MessageSendFromType {
    Directory,
    Email
}
