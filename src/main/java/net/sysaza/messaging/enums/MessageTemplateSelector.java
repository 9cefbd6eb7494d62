package net.sysaza.messaging.enums;

/**
 * Template selection modes: through a decision engine or a template reference.
 */
public enum MessageTemplateSelector {
    DecisionEngine,
    TemplateReference
}
