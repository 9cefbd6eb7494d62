package net.sysaza.messaging.enums;

/**
 * Rule outcomes: always continue or stop, or depending on found/not found.
 */
public enum MessageRuleNextAction {
    AlwaysContinue,
    AlwaysStop,
    IfFoundContinue,
    IfFoundStop,
    IfNotFoundContinue,
    IfNotFoundStop
}
