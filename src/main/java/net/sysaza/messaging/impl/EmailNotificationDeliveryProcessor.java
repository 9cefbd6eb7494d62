/*
 * Marks recipient audits delivered for a delivery notification and stores the notification's
 * single SMTP response as their status text.
 */
package net.sysaza.messaging.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.messaging.models.MessageAuditBaseObject;

import org.checkerframework.checker.nullness.qual.NonNull;

public class EmailNotificationDeliveryProcessor implements EmailNotificationTypeProcessor {
    private final Set<String> recipientSet;
    private final String smtpResponse;

    public EmailNotificationDeliveryProcessor(@NonNull final EmailNotification emailNotification) {
        final EmailNotification.Delivery delivery = emailNotification.getDelivery();
        this.recipientSet = new HashSet<>(delivery.getRecipients());
        this.smtpResponse = delivery.getSmtpResponse();
    }

    @Override
    public Predicate<MessageAuditBaseObject> messageAuditPredicate() {
        // Only audits still in SENT status are touched, so a delivery arriving after a bounce or
        // complaint leaves that status in place.
        return (ma) -> recipientSet.contains(ma.getAddress()) && ma.getStatus() == MessageAuditStatus.SENT;
    }

    @Override
    public Consumer<MessageAuditBaseObject> messageAuditConsumer() {
        return (ma) -> {
            // Every matched recipient gets the same response text, since the notification carries
            // one response for all of them.
            ma.setStatus(MessageAuditStatus.DELIVERED);
            ma.setStatusInformation(smtpResponse);
        };
    }
}
