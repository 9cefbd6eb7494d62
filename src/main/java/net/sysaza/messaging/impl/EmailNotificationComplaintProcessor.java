/*
 * Turns a complaint notification into status changes on the recipient audits of a message record.
 * The constructor copies the complained-about addresses into a set and keeps the complaint subtype
 * and feedback type. The predicate selects audits whose address is in the set, and the consumer
 * writes the status text and then marks the audit delivered or records the complaint. For a
 * recorded complaint it queues the definition's complaint business event, when one is named, once
 * per matched recipient.
 */
package net.sysaza.messaging.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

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

public class EmailNotificationComplaintProcessor implements EmailNotificationTypeProcessor {
    private final Set<String> recipientSet;
    private final String complaintSubType;
    private final String complaintFeedbackType;
    private final MessageRecord messageRecord;
    private final NwContext nwCtx;

    public EmailNotificationComplaintProcessor(@NonNull final EmailNotification emailNotification,
                                               @NonNull final NwContext nwCtx,
                                               @NonNull final MessageRecord messageRecord) {
        final EmailNotification.Complaint complaint = emailNotification.getComplaint();
        // Duplicate addresses collapse into one entry, and matching is by exact string.
        this.recipientSet = new HashSet<>(complaint.getEmailAddresses());
        this.complaintSubType = complaint.getComplaintSubType();
        this.complaintFeedbackType = complaint.getComplaintFeedbackType();
        this.messageRecord = messageRecord;
        this.nwCtx = nwCtx;
    }

    @Override
    public Predicate<MessageAuditBaseObject> messageAuditPredicate() {
        // No status check is made, so a complaint can override an audit that was already marked
        // delivered or bounced.
        return (ma) -> recipientSet.contains(ma.getAddress());
    }

    @Override
    public Consumer<MessageAuditBaseObject> messageAuditConsumer() {
        return (ma) -> {
            // Written before the status for every match. A null subtype with feedback type "abuse"
            // gives "complaintType = abuse", and subtype "x" gives "x, complaintType = abuse". A
            // null feedback type shows as "complaintType = null".
            ma.setStatusInformation((complaintSubType == null ? "" : complaintSubType + ", ") +
                                    "complaintType = " + complaintFeedbackType);
            // Only the exact "not-spam" feedback type counts as delivered, and it queues no event;
            // any other value, including null, records a complaint.
            if ("not-spam".equals(complaintFeedbackType)) {
                ma.setStatus(MessageAuditStatus.DELIVERED);
            } else {
                ma.setStatus(MessageAuditStatus.COMPLAINT_RECEIVED);
                // Looked up once per matched recipient, as in the bounce path.
                final MessageDefinition messageDefinition = MessageUtils.fetchMessageDefinition(nwCtx,
                                                                                                messageRecord.getMessageDefName());
                final String complaintEventName = messageDefinition.getComplaintReceivedBusinessEventName();
                // No event is queued when the definition names none.
                if (StringUtils.isNotEmpty(complaintEventName)) {
                    final BusinessEventDefinition eventDefinition = BusinessEventService.getService().fetchBusinessEventDefinition(nwCtx,
                                                                                                                                   complaintEventName);
                    final String payloadEntryName = eventDefinition.getFirstPayloadEntryName();

                    // Same five-field payload layout as the bounce event, under the event
                    // definition's first payload entry name; ENPStatus carries the complaint
                    // status label.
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
                    final BusinessEvent businessEvent = new BusinessEvent(complaintEventName, eventPayload);
                    BusinessEventService.getService().queueBusinessEvent(nwCtx, businessEvent);
                }
            }
        };
    }
}
