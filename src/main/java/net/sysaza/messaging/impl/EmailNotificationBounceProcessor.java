/*
 * Turns a bounce notification into status changes on the recipient audits of a message record. The
 * constructor reads the bounced recipients into an address-to-diagnostic map and keeps the bounce
 * type and subtype. The predicate picks audits whose address is in that map, and the consumer
 * marks each one delivered or bounced. For a bounce, the consumer looks up the record's message
 * definition and, if that names a bounced business event, queues one event per affected recipient
 * through the shared context.
 */
package net.sysaza.messaging.impl;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventDefinition;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.messaging.MessageUtils;
import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.messaging.models.MessageAuditBaseObject;
import net.sysaza.messaging.models.MessageDefinition;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class EmailNotificationBounceProcessor implements EmailNotificationTypeProcessor {
    private final Map<String, String> recipientMap;
    private final String bounceType;
    private final String bounceSubType;
    private final MessageRecord messageRecord;
    private final NwContext nwCtx;

    public EmailNotificationBounceProcessor(@NonNull final EmailNotification emailNotification,
                                            @NonNull final NwContext nwCtx,
                                            @NonNull final MessageRecord messageRecord) {
        // The notification must carry bounce details; they are read once here and the processor
        // keeps no reference to the notification itself.
        final EmailNotification.Bounce bounce = emailNotification.getBounce();
        // toUnmodifiableMap rejects null values, so a missing diagnostic code is stored as ""
        this.recipientMap = bounce.getBouncedRecipients().stream()
                .collect(Collectors.toUnmodifiableMap(EmailNotification.Recipient::getEmailAddress,
                                                                 recipient -> StringUtils.defaultString(recipient.getDiagnosticCode()),
                                                               (a, b) -> a + ", " + b));
        this.bounceType = bounce.getBounceType();
        this.bounceSubType = bounce.getBounceSubType();
        this.messageRecord = messageRecord;
        this.nwCtx = nwCtx;
    }

    @Override
    public Predicate<MessageAuditBaseObject> messageAuditPredicate() {
        // Matches on the exact address string whatever the audit's current status, so an audit
        // already marked delivered can still be turned into a bounce.
        return (ma) -> recipientMap.containsKey(ma.getAddress());
    }

    @Override
    public Consumer<MessageAuditBaseObject> messageAuditConsumer() {
        return (ma) -> {
            // Non-null for audits the predicate accepted; isBlank below also copes with null.
            final String diagnosticCode = recipientMap.get(ma.getAddress());
            // Only the Transient type with the General subtype counts as delivered; Transient with
            // any other subtype, or any other type, takes the bounced branch.
            if ("Transient".equals(bounceType) &&
                "General".equals(bounceSubType)) {
                ma.setStatus(MessageAuditStatus.DELIVERED);
                ma.setStatusInformation(StringUtils.isBlank(diagnosticCode) ? "Out of office" : diagnosticCode);
            } else {
                ma.setStatus(MessageAuditStatus.BOUNCED);
                // Without a code the type pair is recorded instead, e.g. type "Permanent" with
                // subtype "General" gives "bounceType = Permanent, bounceSubType = General".
                ma.setStatusInformation(StringUtils.isBlank(diagnosticCode) ?
                                        String.format("bounceType = %s, bounceSubType = %s", bounceType, bounceSubType) :
                                        diagnosticCode);
                // The definition is fetched inside the consumer, so a bounce listing three matched
                // recipients does three lookups and can queue three events.
                final MessageDefinition messageDefinition = MessageUtils.fetchMessageDefinition(nwCtx,
                                                                                                messageRecord.getMessageDefName());
                final String bouncedEventName = messageDefinition.getBouncedBusinessEventName();
                // A null or empty event name means no event is queued, and only the audit change
                // is kept.
                if (StringUtils.isNotEmpty(bouncedEventName)) {
                    final BusinessEventDefinition eventDefinition = BusinessEventService.getService().fetchBusinessEventDefinition(nwCtx,
                                                                                                                                   bouncedEventName);
                    final String payloadEntryName = eventDefinition.getFirstPayloadEntryName();

                    // The payload is a single top-level entry named by the event definition's
                    // first payload entry. It holds the new status label, the status text, the
                    // recipient address, the record id and a timestamp taken at this call.
                    final Document eventPayload = new Document(payloadEntryName,
                                                               new Document().append("ENPStatus",
                                                                                     ma.getStatus().getLabel())
                                                                             .append("ENPStatusInfo",
                                                                                     ma.getStatusInformation())
                                                                             .append("ENPRecipientEmail", ma.getAddress())
                                                                             .append("ENPMessageRecordId", messageRecord.getNwId())
                                                                             .append("ENPStatusChangedTimestamp",
                                                                                     NwDateUtils.toISODateTimeNow())
                                                              );
                    final BusinessEvent businessEvent = new BusinessEvent(bouncedEventName, eventPayload);
                    BusinessEventService.getService().queueBusinessEvent(nwCtx, businessEvent);
                }
            }
        };
    }
}
