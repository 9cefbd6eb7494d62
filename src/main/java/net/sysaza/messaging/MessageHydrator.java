package net.sysaza.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessageAddresses;
import net.sysaza.messaging.models.MessageAuditEmailObject;
import net.sysaza.messaging.models.MessageAuditToObject;
import net.sysaza.messaging.models.MessageContentAudit;
import net.sysaza.messaging.models.MessageDefinition;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.messaging.models.MessageRawAddrContact;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.messaging.models.MessageTemplate;
import net.sysaza.messaging.models.MessageTemplateContent;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ModifyForMessagingMultiTransportSupport;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Within the framework of the messaging library, message hydration is the term given to the process
 * of turning a MessageQueueRequest instance, and its associated template and addresses, into a MessageRecord,
 * which is used as the specification to send a message. The hydration process builds the MessageRecord
 * based on the data from the MessageDefinition, the message payload provided in the MessageQueueRequest,
 * the message addresses, and the content of the associated message template.
 *
 */
public class MessageHydrator {
    private final NwContext nwCtx;
    private final MessageQueueRequest req;
    private final MessageDefinition def;
    private final MessageAddresses addresses;
    private final MessageTemplate template;

    public MessageHydrator(NwContext nwCtx, MessageQueueRequest req,
                           MessageDefinition messageDefinition,
                           MessageAddresses addresses, MessageTemplate msgTemplate) {
        this.nwCtx = nwCtx;
        this.req = req;
        this.def = messageDefinition;
        this.addresses = addresses;
        this.template = msgTemplate;
    }

    /**
     * Hydrate the message via a call to the MessageInterpolator class. Before calling that, validate
     * the message's payload (payload may contain zero entries but there must be a readable table for each
     * of the entries) and templates.
     *
     * @return list containing the MessageRecord that will be used to send the message
     */
    public List<MessageRecord> hydrate() {
        String primarySourceRecordTable;
        String primarySourceRecordId;
        MessagePayload messagePayload = req.getMessagePayload();
        Locale locale;
        // With no payload entries, no interpolation is done and the template title and body are
        // used unchanged.
        boolean messagePayloadExists = !messagePayload.getPayloadEntries().isEmpty();
        if (messagePayloadExists) { // there is a message payload
            // find the primary source record table and ID...
            String firstPayloadEntryName = messagePayload.getFirstPayloadEntryName();
            // The first payload entry supplies the record's source table and ID; if it is absent,
            // the ID stays null.
            Document firstPayloadEntry = messagePayload.getPayloadEntries().get(firstPayloadEntryName);
            Map<String, String> payloadEntryTableNames = messagePayload.getPayloadEntryTableNames();
            primarySourceRecordTable = payloadEntryTableNames.get(firstPayloadEntryName);
            primarySourceRecordId = (firstPayloadEntry != null ? firstPayloadEntry.getString("nwId") : null);
            // validate source tables...
            for (String sourceTableName : payloadEntryTableNames.values()) {
                validateSourceTableExists(nwCtx, sourceTableName);
            }
            // determine locale...
            if (!addresses.getToAddresses().isEmpty() && addresses.getToAddresses().get(0).getLocale() != null) {
                locale = addresses.getToAddresses().get(0).getLocale();
            } else {
                locale = Locale.forLanguageTag(nwCtx.getTenantData().getDefaultLanguageTag());
            }
            // Locale.forLanguageTag does not return null, so this check only matters if a
            // recipient locale getter yields null elsewhere.
            if (locale == null) { // Throw an exception if there is no locale
                throw new MessageRuntimeException(MessageErrorCode.ERROR_LOCALE_NOT_FOUND, nwCtx.getTenant());
            }
            // extract optional parameter(s)...
            String reportExecutionId = req.getProperty(String.class, "ReportExecutionId");
            // interpolate and populate messageContentList...
            MessageInterpolator interpolator = new MessageInterpolator(nwCtx, messagePayload, reportExecutionId, locale);
            // Interpolation overwrites the title and body on the template's content objects in
            // place, so the template instance should not be reused for another request.
            for (MessageTemplateContent content : template.getMessageTemplateContentList()) {
                content.setMessageTitle(interpolator.interpolate(content.getMessageTitle()));
                content.setMessageBody(interpolator.interpolate(content.getMessageBody()));
            }
        } else { // no message payload
            primarySourceRecordTable = null;
            primarySourceRecordId = null;
            locale = Locale.forLanguageTag(nwCtx.getTenantData().getDefaultLanguageTag());
        }
        List<MessageContentTransportType> receivingMessageTypes = getReceivingTransportTypes();
        // Must run before addresses are set: it may append a default Email sender to the from list
        // that setMessageRecordAddresses then reads.
        validateAndSetDefaultsIfEmpty(receivingMessageTypes);
        MessageRecord.MessageRecordBuilder recordBuilder =
                createRecordBuilderFromDefinition(primarySourceRecordTable, primarySourceRecordId);
        setMessageRecordAddresses(recordBuilder, receivingMessageTypes);
        recordBuilder.setLanguageTag(locale.toLanguageTag());
        // Always returns exactly one record, even when there are several recipients and
        // transports.
        return List.of(recordBuilder.build());
    }

    /**
     * Turns any lookup failure into a messaging error that names the table.
     */
    static void validateSourceTableExists(@NonNull NwContext nwCtx, @NonNull String sourceTable) {
        try {
        // Create a BdmProcessor for this table, which will attempt to find the table
        // and raise if it cannot...
            BdmProcessor.createBdmProcessor(nwCtx, sourceTable);
        } catch (NwException ex) {
            throw new MessageRuntimeException(ex, MessageErrorCode.ERROR_MESSAGE_SOURCE_TABLE_COULD_NOT_BE_FOUND, sourceTable);
        }
    }

    private MessageTemplateContent findContentOfType(MessageContentTransportType type,
                                                     List<MessageTemplateContent> contentList) {
        for (MessageTemplateContent content : contentList) {
            if (content.getMessageContentTransportType() == type) {
                return content;
            }
        }
        // Reports the content type, definition name, tenant and zone so the missing template
        // content can be located.
        throw new MessageRuntimeException(MessageErrorCode.ERROR_FINDING_CONTENT_OF_TYPE, type.toString(), def.getMessageDefName(), nwCtx.getTenant(), nwCtx.getZone());
    }

    private MessageRawAddrContact findParticipantOfType(MessageContentTransportType type,
                                                        List<MessageRawAddrContact> contactList) {
        for (MessageRawAddrContact contact : contactList) {
            if (contact.getType() == type) {
                return contact;
            }
        }
        // Reuses the content-type error code; callers that treat a missing sender as optional
        // catch this exception.
        throw new MessageRuntimeException(MessageErrorCode.ERROR_FINDING_CONTENT_OF_TYPE, type.toString(), def.getMessageDefName(), nwCtx.getTenant(), nwCtx.getZone());
    }

    /**
     * Sets the from, to, cc, bcc, and replyTo addresses from using the stored lists of recipients and the
     * receiving message transport types and adds those values to the MessageRecordBuilder.
     *
     * @param builder To which addresses are added
     * @param receivingMessageTypes List of distinct MessageContentTransportType
     */
    private void setMessageRecordAddresses(MessageRecord.MessageRecordBuilder builder,
                                           List<MessageContentTransportType> receivingMessageTypes) {
        // One content audit entry per distinct receiving transport, each carrying that transport's
        // title, body and sender.
        List<MessageContentAudit> messageContentAuditList = new ArrayList<>();
        for (MessageContentTransportType type : receivingMessageTypes) {
            String transportAddress = null;
            try {
                // A transport without a sender leaves the from value null instead of failing.
                transportAddress = findParticipantOfType(type, addresses.getFromAddresses()).getAddress();
            } catch (MessageRuntimeException e) {
                //Do nothing. already taken care of via default transport address
            }
            MessageTemplateContent content = findContentOfType(type, template.getMessageTemplateContentList());
            messageContentAuditList.add(new MessageContentAudit(type, content.getMessageTitle(),
                    content.getMessageBody()).setMessageAuditStatus(MessageAuditStatus.SUBMITTED)
                    .setMessageAuditFrom(transportAddress));
        }
        builder.setMessageContent(messageContentAuditList);

        List<MessageRawAddrContact> toParticipants = addresses.getToAddresses();
        builder.setMessageAuditToList(
                toParticipants.stream()
                        .map(messageParticipant ->
                                new MessageAuditToObject(
                                        messageParticipant.getAddress(),
                                        messageParticipant.getType()))
                        .collect(Collectors.toList()));

        List<MessageRawAddrContact> ccParticipants = addresses.getCcAddresses();
        builder.setMessageAuditCC(
                ccParticipants.stream()
                        .map(messageParticipant -> (messageParticipant.getType()==MessageContentTransportType.Email)
                                ?new MessageAuditEmailObject(messageParticipant.getAddress()):null)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

        List<MessageRawAddrContact> bccParticipants = addresses.getBccAddresses();
        builder.setMessageAuditBCC(
                bccParticipants.stream()
                        .map(messageParticipant -> (messageParticipant.getType()==MessageContentTransportType.Email)
                                ?new MessageAuditEmailObject(messageParticipant.getAddress()):null)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

        List<MessageRawAddrContact> replyToParticipants = addresses.getReplyToAddresses();

        // Only one replyTo address is used, so only the first entry is taken,
        // and it must have a type of Email.
        if (!replyToParticipants.isEmpty()) {
            MessageRawAddrContact contact = replyToParticipants.get(0);

            // The model only supports email addresses.
            if (contact.getType() != MessageContentTransportType.Email) {
                // Unlike cc and bcc, a non-Email reply-to fails the whole hydration instead of
                // being skipped.
                throw new MessageRuntimeException(MessageErrorCode.ERROR_REPLYTO_MUST_BE_EMAIL, contact.getType().toString());
            }

            builder.setMessageAuditReplyTo(contact.getAddress());
        }
    }

    /**
     * Validate the receiving transport types against the content types in the message template. If any
     * content types are missing, throw an exception; otherwise populate defaults for missing from types.
     *
     * @param receivingMessageTypes types of medium that were defined as the recipients transport types
     * @throws MessageRuntimeException if a message content type cannot be found
     */
    private void validateAndSetDefaultsIfEmpty(List<MessageContentTransportType> receivingMessageTypes) {
        final List<MessageTemplateContent> messageContentList = template.getMessageTemplateContentList();
        final List<MessageContentTransportType> contentTransportTypes = messageContentList.stream()
                .map(MessageTemplateContent::getMessageContentTransportType)
                .collect(Collectors.toList());
        // Built from the template content list, the same source as contentTransportTypes, so any
        // type missing here also triggered the content-missing error above first.
        final List<MessageContentTransportType> fromTransportTypes = messageContentList.stream()
                .map(MessageTemplateContent::getMessageContentTransportType)
                .collect(Collectors.toList());
        final List<MessageContentTransportType> missingContentTypes = new ArrayList<>();
        final List<MessageContentTransportType> missingFromTypes = new ArrayList<>();
        for (MessageContentTransportType receivingTransportType : receivingMessageTypes) {
            if (!contentTransportTypes.contains(receivingTransportType)) {
                missingContentTypes.add(receivingTransportType);
            }
            if (!fromTransportTypes.contains(receivingTransportType)) {
                missingFromTypes.add(receivingTransportType);
            }
        }
        // Missing template content takes precedence; from defaults are considered only when every
        // receiving type has content.
        if (!missingContentTypes.isEmpty()) {
            throw new MessageRuntimeException(MessageErrorCode.ERROR_MISSING_CONTENT_TEMPLATE, missingContentTypes.toString());
        } else if (!missingFromTypes.isEmpty()) {
            populateMissingFromTypes(missingFromTypes, this.addresses.getFromAddresses());
        }
    }

    /**
     * Sets default from transport type addresses when not supplied in the messageRequest.
     * Missing email from addresses are populated with the default no-reply address.
     *
     * @param fromTypes List of missing transport types in the from address statement
     * @param fromParticipants List of existing from participants
     */
    @ModifyForMessagingMultiTransportSupport(reason = "We only populate missing types for email right now. This would make sense for SMS as well, among others.")
    private static void populateMissingFromTypes(List<MessageContentTransportType> fromTypes,
                                                 List<MessageRawAddrContact> fromParticipants) {
        // Mutates both lists: supplied from addresses gain a no-reply Email sender, and Email is
        // removed from the missing list.
        ListIterator<MessageContentTransportType> iter = fromTypes.listIterator();
        while (iter.hasNext()) {
            MessageContentTransportType type = iter.next();
            if (type == MessageContentTransportType.Email) {
                fromParticipants.add(new MessageRawAddrContact(
                        MessageContentTransportType.Email,
                        MessageConstants.DEFAULT_NEXTWORLD_NOREPLY_EMAIL,
                        null
                ));
                iter.remove();
            }
        }
        // Any missing non-Email sender type is fatal, as only Email has a default.
        if (!fromTypes.isEmpty()) {
            throw new MessageRuntimeException(MessageErrorCode.ERROR_MISSING_FROM_TRANSPORT, fromTypes.toString());
        }
    }

    private MessageRecord.MessageRecordBuilder createRecordBuilderFromDefinition(String sourceTable, String sourceRecordId) {
        return new MessageRecord.MessageRecordBuilder()
                .setMessageId(UUID.randomUUID().toString())
                .setMessageDefName(def.getMessageDefName())
                .setMessageSourceTable(sourceTable)
                .setMessageSourceRecordId(sourceRecordId)
                .setMessageAuditStatus(MessageAuditStatus.SUBMITTED)
                .setFamily(def.getFamily())
                .setModule(def.getModule());
    }

    /**
     * Based on the message addresses, create a list of unique MessageContentTransportType enums for
     * all recipients (to, internal, cc, bcc, and replyTo).
     *
     * @return List of MessageContentTransportType based on the message recipients
     */
    private List<MessageContentTransportType> getReceivingTransportTypes() {
        // Types from to, internal, cc, bcc and reply-to are merged; nulls are removed and
        // duplicates collapsed in first-seen order. For example, to [Email, Sms] and cc [Email]
        // give [Email, Sms].
        final List<MessageContentTransportType> types = new ArrayList<>();
        types.addAll(getUniqueReceivingTransportTypes(addresses.getToAddresses()));
        types.addAll(getUniqueReceivingTransportTypes(addresses.getInternalAddressesIfNotFound()));
        types.addAll(getUniqueReceivingTransportTypes(addresses.getCcAddresses()));
        types.addAll(getUniqueReceivingTransportTypes(addresses.getBccAddresses()));
        types.addAll(getUniqueReceivingTransportTypes(addresses.getReplyToAddresses()));
        return types.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /* Returns a list of unique MessageContentTransportType from a MessageRawAddrContact list */
    private static List<MessageContentTransportType> getUniqueReceivingTransportTypes(List<MessageRawAddrContact> addresses) {
        final List<MessageContentTransportType> types = new ArrayList<>();
        for (MessageRawAddrContact address : addresses) {
            // Linear contains check; fine for short address lists. A null type is kept here and
            // filtered by the caller.
            if (types.contains(address.getType())) {
                continue;
            }
            types.add(address.getType());
        }
        return types;
    }
}
