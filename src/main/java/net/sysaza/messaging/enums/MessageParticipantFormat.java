package net.sysaza.messaging.enums;

/**
 * Formats a message participant can take, such as directory or email.
 */
public enum MessageParticipantFormat {
    Directory,
    Email,
    UserGroup,
    LogicBlock
}
