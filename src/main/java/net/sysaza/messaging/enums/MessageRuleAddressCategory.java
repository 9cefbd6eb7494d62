package net.sysaza.messaging.enums;

/**
 * Address categories a message rule works with, including from, to, CC.
 */
public enum MessageRuleAddressCategory {
    From,
    To,
    InternalNotFound,
    EmailCC,
    EmailBCC,
    EmailReplyTo
}
