/*
 * Handler for one notification: the predicate chooses which recipient audits it applies to, and
 * the consumer updates each chosen audit.
 */
package net.sysaza.messaging.impl;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.sysaza.messaging.models.MessageAuditBaseObject;

public interface EmailNotificationTypeProcessor {
    Predicate<MessageAuditBaseObject> messageAuditPredicate();

    Consumer<MessageAuditBaseObject> messageAuditConsumer();
}
